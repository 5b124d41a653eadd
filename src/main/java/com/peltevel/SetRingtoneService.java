/*
 * Works on the IntentService thread. It copies the track from the AUDIO_ITEM extra into the public
 * external folder for its ringtone type, then inserts that file into MediaStore.Audio with flags
 * matching the type. The returned content URI becomes the system default for that type. Success
 * broadcasts RINGTONE_SET with type and title. An IOException, a SecurityException or a null
 * insert result broadcasts ERROR with type, title and a message. copyTrack must finish before
 * addToMediaStore, because the new row points at the written file.
 */
package com.peltevel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the external storage folder of its kind, registers it in MediaStore
 * and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.peltevel.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.peltevel.SetRingtoneService.AUDIO_FOLDER");
        // TYPE_RINGTONE is the default type here and also the default branch of getDirectory.
        int type = intent.getIntExtra("com.peltevel.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.getTitle(), type);
            if (uri == null) {
                // A null URI means the provider created no row. It is reported as an error, so no
                // default is set to null.
                broadcastError(type, item.getTitle(), "MediaStore refused " + file.getPath());
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastRingtoneSet(type, item.getTitle());
        } catch (IOException e) {
            // The exception's message may be null, and it is passed on as it is.
            broadcastError(type, item.getTitle(), e.getMessage());
        } catch (SecurityException e) {
            // No WRITE_SETTINGS grant
            broadcastError(type, item.getTitle(), e.getMessage());
        }
    }

    // Copies the asset or the remote file into the public folder of its kind
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_ALARM gives the public Alarms folder. The result of mkdirs is not
        // used, because it is also false when the folder already exists. A folder that cannot be
        // made surfaces as a FileOutputStream failure below.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        // The name is the URI's last path segment, so a remote ".../x/song.mp3" and the asset
        // "song.mp3" both give song.mp3. An existing file with that name is overwritten.
        File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.getUri());
        } else {
            connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // The finally below only covers a stream that opened, so a failed open disconnects
                // here before rethrowing.
                connection.disconnect();
                throw e;
            }
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input is closed and the connection dropped even when writing fails. The output
            // stream has already been closed by the inner finally.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) {
        ContentValues values = new ContentValues();
        // The row points at the copied file by its absolute path, and its MIME type is always
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one of these flags is true. Any other type value sets
        // all three false, while its file still goes to Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getDirectory(int type) {
        // Notification and alarm types map to their own public folders, and every other value maps
        // to Ringtones.
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcastRingtoneSet(int type, String title) {
        Intent i = new Intent("com.peltevel.SetRingtoneService.RINGTONE_SET");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.peltevel.SetRingtoneService.RINGTONE_TYPE", type);
        i.putExtra("com.peltevel.SetRingtoneService.TITLE", title);
        sendBroadcast(i);
    }

    private void broadcastError(int type, String title, String message) {
        Intent i = new Intent("com.peltevel.SetRingtoneService.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.peltevel.SetRingtoneService.RINGTONE_TYPE", type);
        i.putExtra("com.peltevel.SetRingtoneService.TITLE", title);
        i.putExtra("com.peltevel.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }
}

/*
 * Drives Audio45900's track context menu under Robolectric and checks what each choice leaves
 * behind: a track copied into the public notifications folder, registered in MediaStore and made
 * the default notification sound, an error toast when the copy or storage fails, and a share
 * intent. start() gives each test a fresh ServiceHost and activity, and any step that starts a
 * service must be followed by host.run(), because Robolectric only records started services.
 */
package com.peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private ServiceHost host;
    private Audio45900 activity;

    @Before
    public void start() {
        // Built before the activity, so the binders it registers for AudioService and
        // AudioCacheService are already in place if the activity binds while it is set up.
        this.host = new ServiceHost();
        this.activity = Robolectric.buildActivity(Audio45900.class).setup().get();
        // Runs the services the activity started during setup, so each test begins with that work
        // finished.
        this.host.run();
    }

    // Long-presses track `position` and chooses the context menu item of `group`
    private void choose(int group, int position) {
        // The item id carries the track index and the group id picks the action that
        // onContextItemSelected carries out.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.activity.onContextItemSelected(item);
    }

    @Test
    public void setsTheNotificationSoundAndToastsIt() {
        // Without a mounted state the activity only toasts an error, as
        // withoutExternalStorageNoServiceStarts shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(2, 0);
        this.host.run();

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "silence.mp3");
        assertTrue(file.isFile());
        List<InsertStatement> inserts = shadowOf(this.activity.getContentResolver()).getInsertStatements();
        // Only the newest insert is checked, so inserts made earlier do not affect the result.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION);
        // The trailing slash requires a row URI under the external audio table, not the table URI
        // itself.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("Silence is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedToastsTheError() {
        // Track 1 is a remote file whose server (127.0.0.1:8001) is absent
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(2, 1);
        this.host.run();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the notification sound: "));
        // Null shows that no default was written after the failed copy.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutExternalStorageNoServiceStarts() {
        choose(2, 0);

        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // No recorded service start means the storage check happens before any service is asked to
        // do the copy.
        assertNull(shadowOf(this.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void sharesATrack() {
        choose(4, 0);

        // Sharing starts an activity directly, so no host.run() is needed before reading it.
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Silence", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Moves a playlist to and from JSON in the app's private files. The constructor that takes a
 * Playlist copies its id, name, header, tracks, sections and extras; write stamps the current time
 * and emits one JSON object with those keys, and load reads that same shape back for
 * Playlist(PlaylistFile, Context) to rebuild. The state follows a load: RUNNING while reading,
 * DONE on success, ERROR on bad content.
 */
package com.peltevel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist as kept in a JSON file of the app's files.
 */
final class PlaylistFile {

    /**
     * volatile, so a thread polling isCancelled sees a change made by another thread.
     */
    volatile TaskState state = TaskState.PENDING;
    // When the file was written
    long timestamp;

    String id;
    String name;
    JSONObject header;
    List<AudioItem> tracks;
    String[] sections;
    Map<String, String> extras;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.id = playlist.getId();
        this.name = playlist.getName();
        this.header = playlist.getHeader();
        // The lists and arrays are the playlist's own, not copies.
        this.tracks = playlist.getTracks();
        this.sections = playlist.getSections();
        this.extras = playlist.getExtras();
    }

    boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    // Throws FileNotFoundException when there is no such file
    void load(Context context, String fileName) throws IOException {
        this.state = TaskState.RUNNING;
        // Opened before the try, so a missing file throws FileNotFoundException and leaves no
        // stream to close.
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads in 4096-byte chunks until read returns -1; the bytes are decoded only once all
            // are in, so a multi-byte character split across chunks stays whole.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Every key is required: getLong, getString and the others throw JSONException when
            // one is missing, which ends in ERROR.
            this.timestamp = json.getLong("timestamp");
            this.id = json.getString("id");
            this.name = json.getString("name");
            this.header = json.getJSONObject("header");
            this.tracks = new ArrayList<AudioItem>();
            JSONArray array = json.getJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                this.tracks.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), TrackType.valueOf(track.getString("type")),
                        track.getString("album"), track.getString("artist"), track.getString("year")));
            }
            array = json.getJSONArray("sections");
            this.sections = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                this.sections[i] = array.getString(i);
            }
            this.extras = new HashMap<String, String>();
            JSONObject extrasJson = json.getJSONObject("extras");
            for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                this.extras.put(key, extrasJson.getString(key));
            }
            this.state = TaskState.DONE;
        } catch (JSONException | IllegalArgumentException e) {
            this.state = TaskState.ERROR;
            throw new IOException(e);
        } finally {
            // The stream closes on success and on every failure.
            in.close();
        }
    }

    void write(DataOutputStream os) throws IOException {
        // The timestamp is set before serializing, so it changes even when writing then fails.
        this.timestamp = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray();
            for (AudioItem item : this.tracks) {
                array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().name())
                        .put("album", item.getAlbum()).put("artist", item.getArtist()).put("year", item.getYear()));
            }
            // The key names must equal those that load reads, or files written here could not be
            // read back.
            JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", this.id)
                    .put("name", this.name).put("header", this.header).put("tracks", array)
                    .put("sections", new JSONArray(java.util.Arrays.asList(this.sections)))
                    .put("extras", new JSONObject(this.extras));
            // The stream is written but not closed or flushed here, because the caller owns it.
            os.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

/*
 * Collects a header, tracks, sections and extras through chained adders, then build turns them
 * into a Playlist. Its state goes from PENDING to RUNNING to DONE, or to CANCELLED after cancel;
 * build checks for cancellation before and after constructing the playlist and returns null in
 * that case.
 */
package com.peltevel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a playlist from an existing one's parts and rows of track data.
 */
final class PlaylistExpander {

    private final String id;
    private final String name;
    private JSONObject header = new JSONObject();
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final List<String> sections = new ArrayList<String>();
    private final Map<String, String> extras = new HashMap<String, String>();
    /**
     * volatile, so a cancel from another thread is seen by build.
     */
    private volatile TaskState state = TaskState.PENDING;

    PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistExpander withHeader(JSONObject header) {
        this.header = header;
        return this;
    }

    PlaylistExpander add(List<AudioItem> tracks) {
        // Appends in order, so repeated calls add up rather than replace.
        this.tracks.addAll(tracks);
        return this;
    }

    PlaylistExpander add(String[] sections) {
        Collections.addAll(this.sections, sections);
        return this;
    }

    PlaylistExpander add(Map<String, String> extras) {
        // With putAll, a repeated key keeps the later value.
        this.extras.putAll(extras);
        return this;
    }

    // Each row of the arrays becomes a track
    PlaylistExpander addSources(String[] files, String[] titles, String[] descriptions, String[] types) {
        // For example, a type of "file" becomes FILE; a name outside TrackType makes valueOf throw
        // IllegalArgumentException and stops the loop midway, with the earlier rows already added.
        for (int i = 0; i < files.length; i++) {
            this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                    TrackType.valueOf(types[i].toUpperCase(Locale.US))));
        }
        return this;
    }

    // The expanded playlist, or null when cancelled
    Playlist build() {
        if (isCancelled()) {
            return null;
        }
        this.state = TaskState.RUNNING;
        // The Playlist keeps this very tracks list and extras map, so adding to the expander
        // afterwards changes the built playlist too.
        Playlist playlist = new Playlist(this.id, this.name, this.header, this.tracks,
                this.sections.toArray(new String[0]), this.extras);
        if (isCancelled()) {
            return null;
        }
        this.state = TaskState.DONE;
        return playlist;
    }

    void cancel() {
        this.state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }
}

/*
 * Collects header settings through chained setters and hands them to Playlist.header. The path
 * serves as the playlist's id and folder, and the owner as both its name and its owner field.
 */
package com.peltevel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sets up a playlist: with a context its tracks are read from the app's track arrays,
 * without one it is left empty for Audio45900_PlaylistManager to expand.
 */
final class PlaylistBuilder {

    /**
     * Defaults: empty path and owner, AUTOMATIC loading, SEQUENTIAL play, no repeat.
     */
    private String path = "";
    private Context context;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayMode playMode = PlayMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner = "";

    /**
     * The argument is not kept; only setContext supplies the context that build reads.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    PlaylistBuilder setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    Playlist build() {
        JSONObject header = Playlist.header(this.path, this.owner, this.loadMode, this.playMode, this.repeatMode);
        if (this.context == null) {
            // Without a context there are no tracks, sections or extras.
            return new Playlist(this.path, this.owner, header, new ArrayList<AudioItem>(), new String[0], new HashMap<String, String>());
        }
        Resources resources = this.context.getResources();
        // The four arrays are read row by row up to the length of the files array, so each must
        // have at least as many entries.
        return new PlaylistExpander(this.path, this.owner)
                .withHeader(header)
                .addSources(resources.getStringArray(R.array.Audio45900_track_files),
                        resources.getStringArray(R.array.Audio45900_track_titles),
                        resources.getStringArray(R.array.Audio45900_track_descriptions),
                        resources.getStringArray(R.array.Audio45900_track_types))
                .build();
    }
}

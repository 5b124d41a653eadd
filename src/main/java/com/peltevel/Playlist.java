/*
 * Holds a playlist's tracks, its header settings and its playback position. The constructor reads
 * folder, owner and the three modes from the header JSON, and getHeader writes the same keys back,
 * so a header survives a round trip through PlaylistFile. Navigation works on positions in a play
 * order: in SHUFFLE mode a permutation array maps positions to track indices, otherwise a position
 * and an index are the same, and moveToPosition wraps past either end only under ALL_TRACKS. The
 * tracks list and the arrays are kept as given, not copied.
 */
package com.peltevel;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of a playlist with its current track and its play and repeat modes.
 */
public final class Playlist {

    private final String id;
    private final String name;
    private final String folder;
    private final String owner;
    private final PlaylistLoadMode loadMode;
    private final List<AudioItem> tracks;
    private final String[] sections;
    private final Map<String, String> extras;
    private PlayMode playMode;
    private RepeatMode repeatMode;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * -1 means no current track; getCurrentItem then returns null, and the next move starts at
     * position 0.
     */
    private int currentIndex = -1;
    // Order of the track indices while shuffling
    private int[] order;

    Playlist(String id, String name, JSONObject header, List<AudioItem> tracks, String[] sections, Map<String, String> extras) {
        this.id = id;
        this.name = name;
        this.folder = header.optString("folder");
        this.owner = header.optString("owner");
        // Missing keys fall back to the defaults, but a present, unknown name makes valueOf throw
        // IllegalArgumentException.
        this.loadMode = PlaylistLoadMode.valueOf(header.optString("loadMode", PlaylistLoadMode.AUTOMATIC.name()));
        this.playMode = PlayMode.valueOf(header.optString("playMode", PlayMode.SEQUENTIAL.name()));
        this.repeatMode = RepeatMode.valueOf(header.optString("repeatMode", RepeatMode.OFF.name()));
        this.tracks = tracks;
        this.sections = sections;
        this.extras = extras;
        if (this.playMode == PlayMode.SHUFFLE) {
            // The current index is still -1 here, so the order is a plain random permutation with
            // no track pinned first.
            shuffle();
        }
    }

    // A playlist read back from its file
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.header, file.tracks, file.sections, file.extras);
    }

    // The playlist can be refreshed when its data names a track that lives outside the app
    static boolean isExpandable(Context context) {
        // For example, types {"asset", "file"} give "FILE", which is not ASSET, so the result is
        // true, while all assets give false. Locale.US keeps the uppercasing independent of the
        // device language.
        for (String type : context.getResources().getStringArray(R.array.Audio45900_track_types)) {
            if (!TrackType.valueOf(type.toUpperCase(Locale.US)).equals(TrackType.ASSET)) {
                return true;
            }
        }
        return false;
    }

    String getId() {
        return this.id;
    }

    String getName() {
        return this.name;
    }

    // The playlist's settings: its folder, owner, load mode, play mode and repeat mode
    JSONObject getHeader() {
        return header(this.folder, this.owner, this.loadMode, this.playMode, this.repeatMode);
    }

    static JSONObject header(String folder, String owner, PlaylistLoadMode loadMode, PlayMode playMode, RepeatMode repeatMode) {
        try {
            return new JSONObject().put("folder", folder).put("owner", owner).put("loadMode", loadMode.name())
                    .put("playMode", playMode.name()).put("repeatMode", repeatMode.name());
        } catch (JSONException e) {
            // Wraps the checked JSONException so callers need no handler; the keys here are fixed
            // strings.
            throw new IllegalStateException(e);
        }
    }

    List<AudioItem> getTracks() {
        return this.tracks;
    }

    String[] getSections() {
        return this.sections;
    }

    Map<String, String> getExtras() {
        return this.extras;
    }

    String getFolder() {
        return this.folder;
    }

    int getCount() {
        return this.tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < this.tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? this.tracks.get(index) : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < this.tracks.size(); i++) {
            if (AudioItem.isSameTrack(this.tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < this.tracks.size(); i++) {
            // Returns the first track with this URI, so a later duplicate is never found.
            if (this.tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // The key of a track in the audio cache
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index outside the list, for example -1 when nothing is current.
        return item != null ? item.getUri() : null;
    }

    void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == this.currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    private boolean isShuffled() {
        // A stale order, for example one built for 5 tracks when there are now 6, is ignored, and
        // navigation falls back to list order.
        return this.playMode == PlayMode.SHUFFLE && this.order != null && this.order.length == this.tracks.size();
    }

    // Position of the current track in the play order
    private int currentPosition() {
        // A linear search for the current index in the order; -1 when it is absent, including when
        // nothing is current.
        if (isShuffled()) {
            for (int i = 0; i < this.order.length; i++) {
                if (this.order[i] == this.currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return this.currentIndex;
    }

    private boolean moveToPosition(int position) {
        int count = this.tracks.size();
        if (count == 0) {
            return false;
        }
        // Past either end only ALL_TRACKS wraps: with 5 tracks, position 5 gives (5+5)%5 = 0 and
        // position -1 gives (-1+5)%5 = 4. Other repeat modes return false and leave the current
        // index alone.
        if (position < 0 || position >= count) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + count) % count;
        }
        // In shuffle mode the position picks a track index from the order: order [2,0,1] and
        // position 1 give index 0.
        this.currentIndex = isShuffled() ? this.order[position] : position;
        return true;
    }

    boolean moveToNext(AdvanceReason reason) {
        // ONE_TRACK repeats only when a track ended by itself, so a MANUAL skip still moves on;
        // returning true leaves the current index as it was.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            // Play the same track again
            return true;
        }
        // With nothing current the position is -1, so +1 lands on position 0.
        return moveToPosition(currentPosition() + 1);
    }

    boolean moveToPrevious() {
        int position = currentPosition();
        // With nothing current, previous goes to the last position; from position 0 it asks for
        // -1, which wraps to the end only under ALL_TRACKS.
        return moveToPosition(position == -1 ? this.tracks.size() - 1 : position - 1);
    }

    void setPlayMode(PlayMode mode) {
        // Builds no order: SHUFFLE plays in list order until shuffle runs, as setPlaybackSettings
        // makes it do.
        this.playMode = mode;
    }

    PlayMode getPlayMode() {
        return this.playMode;
    }

    // Makes a new random play order that starts at the current track
    void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < this.tracks.size(); i++) {
            indices.add(i);
        }
        // For example, 4 tracks, current 2 and a shuffle of [3,0,2,1]: removing 2 and putting it
        // first gives [2,3,0,1], so the current track holds position 0 and the rest follow at
        // random.
        Collections.shuffle(indices);
        if (isValidIndex(this.currentIndex)) {
            // Integer.valueOf makes remove drop that value, not the element at that position.
            indices.remove(Integer.valueOf(this.currentIndex));
            indices.add(0, this.currentIndex);
        }
        this.order = new int[indices.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = indices.get(i);
        }
    }

    void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
    }

    RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    PlayerState getPlayerState() {
        return this.playerState;
    }

    void setPlayerState(PlayerState state) {
        this.playerState = state;
    }

    void setPlaybackSettings(PlaybackSettings settings) {
        this.repeatMode = settings.repeatMode;
        this.playMode = settings.playMode;
        // An existing order of the right length is kept, so reapplying the settings does not
        // reshuffle.
        if (this.playMode == PlayMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
    }

    // The same playlist, whatever its tracks
    boolean isSameAs(Playlist other) {
        return other != null && this.id.equals(other.id);
    }

    // The same tracks in the same order
    boolean hasSameItems(Playlist other) {
        // The size check comes first so the loop can index both lists.
        if (other == null || other.tracks.size() != this.tracks.size()) {
            return false;
        }
        for (int i = 0; i < this.tracks.size(); i++) {
            if (!AudioItem.isSameTrack(this.tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean matches(Playlist other) {
        // True only when both the id and the whole track list agree.
        return isSameAs(other) && hasSameItems(other);
    }
}

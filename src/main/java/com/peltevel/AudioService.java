/*
 * Plays the current Playlist through one MediaPlayer, driven by start commands and by the player's
 * own callbacks. The service moves through the states Stopped, Preparing, Playing and Paused, and
 * every change goes through setState, which copies it into the playlist and broadcasts
 * STATE_CHANGED. play loads a track and prepares it asynchronously. onPrepared starts it, and
 * onCompletion either advances the playlist or stops. Audio focus is requested before each start
 * and abandoned on stop, and a transient focus loss pauses with a flag so that a later gain can
 * resume. Screens bind through ServiceBinder and read position, duration and settings through the
 * final getters.
 */
package com.peltevel;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist and tells the screen what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Created lazily by prepare and released and set to null by stop, so it is null before the
     * first play and after every stop.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Changed only through setState, so the playlist and the screens see each transition.
     */
    private PlayerState state = PlayerState.Stopped;
    // Resume when audio focus comes back after a pause the service made itself
    private boolean autoResume = true;
    /**
     * Set only by a transient focus loss while playing, and cleared either by a permanent loss or
     * by the focus gain that consumes it.
     */
    private boolean pausedForFocus;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current index is used. Without a playlist
            // the index is -1, and play then returns at once because it has no item to load.
            int index = intent.getIntExtra("com.peltevel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : -1);
            // A PLAY for the same track that is paused continues from the paused position. Any
            // other track, or any state other than Paused, reloads from the start through play.
            if (isPaused() && this.playlist != null && AudioItem.isSameTrack(this.playlist.getItem(index), this.currentItem)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The track changes only when the playlist reports that it moved. If moveToPrevious
            // returns false, playback is left exactly as it was.
            if (this.playlist != null && this.playlist.moveToPrevious()) {
                play(this.playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.moveToNext(AdvanceReason.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    final String getPlayAction() {
        return "com.peltevel.audio.action.PLAY";
    }

    final String getPauseAction() {
        return "com.peltevel.audio.action.PAUSE";
    }

    final String getStopAction() {
        return "com.peltevel.audio.action.STOP";
    }

    final String getPreviousAction() {
        return "com.peltevel.audio.action.PREVIOUS";
    }

    final String getNextAction() {
        return "com.peltevel.audio.action.NEXT";
    }

    private void play(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index and currentItem are set before loading, so the TRACK_CHANGED broadcast and any
        // error message below already refer to the new track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        prepare();
        // The player may still hold the previous track, and setDataSource is only allowed from the
        // idle state that reset returns it to.
        this.mediaPlayer.reset();
        try {
            if (item.isAsset()) {
                // Asset tracks are resolved under the playlist's folder: folder "tracks" with URI
                // "a.mp3" opens "tracks/a.mp3". Other items are handed to the player as their URI
                // string.
                AssetFileDescriptor afd = getAssets().openFd(this.playlist.getFolder() + "/" + item.getUri());
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                this.mediaPlayer.setDataSource(item.getUri());
            }
        } catch (IOException e) {
            // After a failed load, stop releases the player and reports Stopped, so the next play
            // starts again from a new player.
            broadcastError();
            stop();
            return;
        }
        setState(PlayerState.Preparing);
        broadcastTrack();
        // prepareAsync returns at once. Playback begins later in onPrepared, or onError reports
        // the failure.
        this.mediaPlayer.prepareAsync();
    }

    private void resume() {
        if (isPaused()) {
            // Focus is asked for again because a permanent focus loss or another app may have
            // taken it while the track was paused.
            requestAudioFocus();
            this.mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // A pause during Preparing does nothing, so the track still starts once onPrepared runs.
        if (isPlaying()) {
            this.mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // With no player, stop only abandons focus and broadcasts Stopped again.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        ((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
    }

    private void requestAudioFocus() {
        ((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        requestAudioFocus();
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist tell an automatic advance from a user's one. When it reports
        // no next track, the player is released and focus dropped.
        if (this.playlist != null && this.playlist.moveToNext(AdvanceReason.COMPLETED)) {
            play(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError();
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses only while playing and remembers that it did. A permanent loss
        // clears the flag, so the later gain branch will not resume the track.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
            pause();
            this.pausedForFocus = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Another app keeps the focus: no resuming by itself
            this.pausedForFocus = false;
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && this.pausedForFocus) {
            this.pausedForFocus = false;
            // With autoResume false the flag is still consumed, so the track stays paused after
            // this gain.
            if (this.autoResume) {
                resume();
            }
        }
    }

    final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly attached playlist receives the current state at once instead of waiting for
            // the next change.
            playlist.setPlayerState(this.state);
        }
    }

    final Playlist getPlaylist() {
        return this.playlist;
    }

    final AudioItem getCurrentItem() {
        return this.currentItem;
    }

    final String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.getTitle() : getString(R.string.no_track);
    }

    final PlayerState getState() {
        return this.state;
    }

    final boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    final boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    final boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    // A track is loaded
    final boolean isPrepared() {
        // Preparing and Stopped both count as not prepared, so the getters below return -1 instead
        // of querying a player with no loaded track.
        return isPlaying() || isPaused();
    }

    final int getCurrentPosition() {
        return isPrepared() ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    final int getDuration() {
        return isPrepared() ? this.mediaPlayer.getDuration() : -1;
    }

    final void seekTo(int position) {
        // Ignored unless a track is loaded. POSITION_CHANGED lets screens move their seek bar
        // right after the seek.
        if (isPrepared()) {
            this.mediaPlayer.seekTo(position);
            Intent intent = newBroadcast("com.peltevel.broadcast.POSITION_CHANGED");
            intent.putExtra("com.peltevel.extra.POSITION", position);
            sendBroadcast(intent);
        }
    }

    final void setRepeatMode(RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
    }

    final RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has nothing to
        // store the mode in.
        return this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
    }

    final PlayMode getPlayMode() {
        return this.playlist != null ? this.playlist.getPlayMode() : PlayMode.SEQUENTIAL;
    }

    final PlaybackSettings getPlaybackSettings() {
        // Builds a new snapshot on every call from the two getters, so it reflects the playlist at
        // the time of the call.
        return new PlaybackSettings(getPlayMode(), getRepeatMode());
    }

    final void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // Makes sure there is a player to load a track into
    final void prepare() {
        // The listeners are attached once, when the player is created, and a player reused across
        // tracks keeps them.
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
        }
    }

    // Tells a newly bound screen the state, the track and what is playing
    final void refresh() {
        // The state is always sent, but track and text are sent only once a track has been chosen.
        broadcastState();
        if (this.currentItem != null) {
            broadcastTrack();
        }
    }

    // A screen bound in its initial state lets the service resume by itself again
    final void configure(boolean initial) {
        // initial true turns automatic resume on and false turns it off, which onAudioFocusChange
        // checks on a focus gain.
        setAutoResume(initial);
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.setPlayerState(state);
        }
        // Broadcasts even when the state is unchanged, so repeated stop calls each send Stopped.
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = newBroadcast("com.peltevel.broadcast.STATE_CHANGED");
        intent.putExtra("com.peltevel.extra.STATE", this.state.name());
        sendBroadcast(intent);
    }

    private void broadcastTrack() {
        Intent intent = newBroadcast("com.peltevel.broadcast.TRACK_CHANGED");
        // The index goes in one broadcast and the title in a second one. The title falls back to
        // the no_track string when no item is set.
        intent.putExtra("com.peltevel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : -1);
        sendBroadcast(intent);
        intent = newBroadcast("com.peltevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.peltevel.extra.TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private void broadcastError() {
        Intent intent = newBroadcast("com.peltevel.broadcast.ERROR");
        intent.putExtra("com.peltevel.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

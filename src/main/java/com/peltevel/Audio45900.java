/*
 * Shows a playlist as a list screen and drives playback by sending intents to a bound audio
 * service, with a bound cache service for downloads and cached files. The playlist is either built
 * directly or, when expandable, loaded, expanded and saved by a background playlist manager that
 * receives playlists through a static setter and whose broadcasts this screen listens for. onStart
 * binds both services and registers three receivers, and onStop undoes each of these steps, so the
 * two must stay paired. Shuffle and repeat modes persist in shared preferences, the list position
 * in activity preferences, and dialog state in the saved-instance bundle.
 */
package com.peltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio tracks and buttons to control playback
 * of those tracks.
 */
public class Audio45900 extends SherlockListActivity implements View.OnClickListener {

    static boolean initialState = true;

    /**
     * Static, so one helper is shared by every instance in the process; onCreate asks it for the
     * action bar style registered under the key "classic".
     */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Display rotation read at the end of onCreate; it stays -1 if the display is unavailable.
     */
    private int lastRotation = -1;

    /**
     * Last title passed to setTrackTitle, kept so onSaveInstanceState can store it as StatusText
     * and onCreate can put it back on screen after recreation.
     */
    String statusText;
    /**
     * onStop unbinds only while these flags are true and then resets them to false, so a later
     * onStart binds again.
     */
    boolean cacheServiceBound;
    boolean serviceBound = false;
    /**
     * Null until a service connects and again after onDestroy; the methods that use these check
     * for null first, directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * True only when onCreate ran without saved state; refreshListAdapter uses it once to start
     * track 0 and then clears it, so a rotation never restarts playback.
     */
    boolean needsInitialSync;
    /**
     * The playlist behind the list adapter; it can be null while the background manager is still
     * loading. The audio service keeps its own playlist, and the two are compared with isSameAs.
     */
    Playlist playlist;
    /**
     * Chooses between loading through the playlist manager and building the playlist directly in
     * onCreate, and enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item from the options menu; null before the menu is created or when the refresh
     * action is removed, in which case progress display is deferred through refreshPending.
     */
    private MenuItem refreshMenuItem;
    CacheMap pendingLoader;
    private View trackInfoView;
    /**
     * True while the track info dialog is showing; saved with the instance state so its content
     * and scroll position can be restored.
     */
    boolean showingTrackInfo;
    boolean currentTimeHidden = false;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Replaced in onStart by the value from PodcastPreferences each time the activity becomes
     * visible.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Set true in onRetainNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * List view state held from onRestoreInstanceState until onResume applies it, after which it
     * is cleared so it is applied only once.
     */
    private Parcelable listState;
    /**
     * Added to list positions to turn them into playlist indexes for clicks and context menu
     * items; with 0, list position 3 maps to playlist index 3.
     */
    private int listOffset;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress should show before the refresh item exists; onCreateOptionsMenu calls
     * showRefreshProgress once the item is found, and the value survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    // Track info lookup
    AsyncTask<?, ?, ?> asyncTask;
    /**
     * Item whose track info is being looked up; saved as GettingTrackInfo so the lookup dialog can
     * restart after recreation.
     */
    AudioItem pendingItem;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop when not null.
     */
    private AsyncTask<?, ?, ?> infoTask;

    private ImageView backgroundImage;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so a stale view is not
     * kept across stop and start.
     */
    SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Theme
    int themeId = -1;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, each of these flags gates both adding its context menu entry
     * in onCreateContextMenu and acting on it in onContextItemSelected; showShareAction decides
     * whether the share action provider stays in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set when a bind to the audio service has been started and cleared in onStop, so onStart and
     * playTrack do not issue a second bind while the first is still connecting.
     */
    private boolean bindRequested = false;

    /**
     * Created with the activity on the thread that constructs it; onPrepareDialog posts its
     * error-display tasks through it.
     */
    private final Handler handler = new Handler();

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, showing a toast and returning at the first failure; it
     * then hands the work to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast is caught
     * by the receiver registered in onStart.
     */
    private void setAsRingtone(int position, int type) {
        // Check if external storage is available
        final String state = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, stops here,
        // and the toast names the requested sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio45900.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (this.playlist != null) {
            // An out-of-range position leaves item null, which is reported by the check below
            // instead of throwing.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
        } else {
            Toast.makeText(Audio45900.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for errors
        if (item == null) {
            Toast.makeText(Audio45900.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file to install as a sound, so they are refused for every
        // type.
        if (item.getType().isLiveStream()) {
            Toast.makeText(Audio45900.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can only be set on devices with telephony
        if (isNotInCall() || type != RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm types always reach this branch; the ringtone type only does
            // when isNotInCall returns true, meaning no TelephonyManager or a phone type other
            // than PHONE_TYPE_NONE. The item, the playlist folder and the type travel in the
            // intent extras.
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.peltevel.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.peltevel.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            setRingtoneIntent.putExtra("com.peltevel.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            // Reached only for TYPE_RINGTONE when the device reports PHONE_TYPE_NONE.
            Toast.makeText(Audio45900.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both connection objects receive this activity, and the audio service and cache service
     * fields are filled from them.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    // Makes the current time label blink
    BlinkTimer blinkTimer = new BlinkTimer(new VisibilityToggler(this));

    /**
     * Asks the playlist manager service to load the saved playlist file; the max age is handed
     * through unchanged, and onCreate passes one day normally and 0 when track info was showing or
     * pending.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.peltevel.Audio45900.PlaylistManager.action.LOAD", null, this, Audio45900_PlaylistManager.class);
        intent.putExtra("com.peltevel.PlaylistManager.extra.FILENAME", "Audio45900_playlist.json");
        intent.putExtra("com.peltevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the share text "listening to ..." for one item: title plus an optional parenthesised
     * list of album, artist and year with empty parts left out, then a shareable URI if the item
     * has one. With no title, the URI alone is used, and a null item gives empty details.
     */
    private String buildTrackLabel(AudioItem item) {
        String detailsStr = "";

        if (item != null) {
            detailsStr = item.getTitle();
            if (detailsStr != null && detailsStr.length() > 0) {
                // Add album, artist and year to details string
                final String albumStr = item.getAlbum();
                final String artistStr = item.getArtist();
                final String yearStr = item.getYear();
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // Example: title "Intro", empty album, artist "Trio" and a year give "Intro (Trio,
                // year)"; with only a title no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    detailsStr += " (";
                    if (hasAlbum) {
                        detailsStr += albumStr;

                        if (hasArtist) {
                            detailsStr += ", " + artistStr;
                        }

                        if (hasYear) {
                            detailsStr += ", " + yearStr;
                        }
                    } else if (hasArtist) {
                        detailsStr += artistStr;

                        if (hasYear) {
                            detailsStr += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        detailsStr += yearStr;
                    }
                    detailsStr += ")";
                }

                // The URI is appended after a space only on the titled path; the untitled path
                // below already uses the URI as the whole text.
                if (item.hasShareableUri()) {
                    if (detailsStr.length() > 0) {
                        detailsStr += " ";
                    }
                    detailsStr += item.getUri();
                }
            } else {
                // A null or empty URI becomes "", so the format string below never receives null
                // from this branch.
                detailsStr = item.getUri();
                if (detailsStr == null || detailsStr.length() <= 0) {
                    detailsStr = "";
                } else {
                    detailsStr = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, detailsStr);
    }

    /**
     * Creates the adapter on the first call and afterwards just swaps the playlist into it, so
     * list views keep their adapter across reloads. It then restores the scroll position saved by
     * savePlaylistState and, on a fresh launch only, starts playback.
     */
    void refreshListAdapter(ListView lv) {
        if (lv == null) {
            return;
        }

        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, this.playlist));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Reads the position written by savePlaylistState; a first run gets index 0 with offset 0,
        // the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }

        // Sync list with service playlist
        if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
            // isSameAs tells whether the service is already working on this activity's playlist
            // rather than one from another screen.
            boolean audioBelongsToPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

            // Track 0 starts when the service is stopped, or when it is paused on another
            // playlist; a service paused on this playlist or playing anything is left alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !audioBelongsToPlaylist)) {
                playTrack(0);
            }
            // Cleared only after the service and playlist were both available, so an early call
            // with either still null keeps the sync for a later call.
            this.needsInitialSync = false;
        }
    }

    /**
     * The default label sits before SEQUENTIAL, so any mode other than SHUFFLE shows the
     * shuffle-off icon.
     */
    private void updateShuffleIndicator(PlayMode shuffle) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffle) {
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * persists the mode name, and shows the message if one is given. Shuffling happens at once
     * when SHUFFLE is chosen.
     */
    private void setPlaylistMode(PlayMode mode, String message) {
        Playlist audioServicePlaylist = null;

        if (this.playlist != null) {
            this.playlist.setPlayMode(mode);
            if (mode == PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        // Null when the service is unbound or has no playlist, in which case only the local
        // playlist changes.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayMode(mode);
            if (mode == PlayMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When the service playlist holds the same items as the local one, it is not
                    // shuffled a second time here; a service playlist with different items is
                    // shuffled.
                    if (!audioServicePlaylist.hasSameItems(this.playlist)) {
                        // Only shuffle if service playlist is not the same as list adapter playlist
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    // Playlist doesn't exist yet, so shuffle anyway
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Set shuffle preference
        SharedPreferences prefs = getSharedPreferences("com.peltevel.AudioActivity", MODE_PRIVATE);
        // Stored in the shared "com.peltevel.AudioActivity" file, which getPlaylistMode and
        // getRepeatMode read back, so the choice outlives this activity.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator taps pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unknown values fall to the same branch as OFF, so the repeat-off icon is the fallback.
     */
    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeat) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist independently, so either may be
     * missing; the icon and the stored preference change regardless.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // Set repeat preference
        SharedPreferences prefs = getSharedPreferences("com.peltevel.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast instance is reused and only its text replaced, so rapid taps on the mode
     * indicators update a single toast instead of stacking new ones.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the caller says audio is playing and the service's playlist
     * is this activity's; in every other case the play button shows, so playing another screen's
     * playlist still offers play here.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the local playlist to the index, hands the playlist to the service and asks it to play
     * that index through a start intent. The index is set before the item check, so an index with
     * no item still moves the cursor.
     */
    private void playTrack(int index) {
        // Set playlist index
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Check if item is valid
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        // No playback request is sent for an index the adapter has no item for.
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            // The service is given this playlist and prepared before the play intent, and
            // auto-resume is turned off for this explicit choice.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.prepare();
            this.audioService.setAutoResume(false);
            Intent nextIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            nextIntent.putExtra("com.peltevel.extra.TRACK_INDEX", index);
            startService(nextIntent);
            // Dropping the cached title view makes the next updateSeekBar see it as null and
            // refresh the title from the service's now-playing text.
            this.trackTitleView = null;

            // Bind to player if we haven't already
            if (!this.serviceBound) {
                // Binding here covers a track tapped before onStart's bind finished; once bound,
                // the seek bar is refreshed at once instead.
                this.bindRequested = true;
                bindService(nextIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; does nothing if the layout has no time_total view.
     */
    private void setTotalTime(String lableStr) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(lableStr);
        }
    }

    /**
     * Maps the three RingtoneManager sound types to display names and throws
     * IllegalArgumentException for any other value; setAsRingtone is called only with those three
     * from the context menu.
     */
    String getRingtoneTypeName(int type) {
        String title = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            title = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            title = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            title = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return title;
    }

    /**
     * Like setTotalTime, looks the view up lazily; resetSeekBar and the seek bar updates write
     * through here.
     */
    void setCurrentTime(String lableStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(lableStr);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the title can still be
     * saved and restored.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a fresh playlist from the bundled path with the stored shuffle and repeat modes,
     * gives it to the playlist manager, and starts the manager's expand action with the track
     * resource arrays. Progress shows until the manager reports back.
     */
    final void expandPlaylist() {
        // Perform expand in a background service so it doesn't impact the UI
        Intent intent = new Intent("com.peltevel.Audio45900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio45900_PlaylistManager.class);

        // Set up new playlist
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setPath("Audio45900/playlist_383284_408968_45900")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        // When the builder returns null, the existing playlist stays and the adapter is refreshed
        // with it.
        if (newPlaylist != null) {
            // The intent carries only resource ids and a filename, so the playlist object itself
            // is passed through this static setter before the service starts.
            Audio45900_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.peltevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45900_track_files);
            intent.putExtra("com.peltevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45900_track_titles);
            intent.putExtra("com.peltevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45900_track_descriptions);
            intent.putExtra("com.peltevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45900_track_types);
            intent.putExtra("com.peltevel.PlaylistManager.extra.FILENAME", "Audio45900_playlist.json");
            // The manager is asked to write the expanded playlist to the same JSON file
            // loadPlaylist reads.
            intent.putExtra("com.peltevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu is not built yet, this only sets refreshPending for
            // onCreateOptionsMenu to act on.
            showRefreshProgress();
        } else {
            // Fall back to previous playlist
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. valueOf either returns a constant
     * or throws for an unknown name, so the playlist, service and OFF fallbacks below run only
     * when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.peltevel.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, with SEQUENTIAL as the stored default and the same
     * fallback order of local playlist, then service, then SEQUENTIAL.
     */
    final PlayMode getPlaylistMode() {
        PlayMode playMode = null;
        SharedPreferences prefs = getSharedPreferences("com.peltevel.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playMode = PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
        }
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.getPlayMode();
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Saves the first visible row and its pixel offset so refreshListAdapter can return the list
     * to the same spot, plus the player state and current index when a playlist exists.
     */
    private void savePlaylistState() {
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        // The first child's top is usually zero or negative when the row is partly scrolled off;
        // an empty list keeps offset 0.
        final View topView = getListView().getChildAt(0);
        if (topView != null) {
            listTop = topView.getTop();
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service holds this same
     * playlist; it does not look at whether audio is actually playing.
     */
    final boolean isPlayingPlaylist() {
        boolean ret = false;

        if (this.audioService != null && this.playlist != null) {
            ret = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return ret;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE; onCreateContextMenu and setAsRingtone use it to decide whether ringtones
     * are offered.
     */
    private boolean isNotInCall() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds plain-text share content from the best available source: the service's now-playing
     * text and shareable URI when the service is prepared, else the label of the playlist's
     * current item, else the theme title.
     */
    private Intent createShareIntent() {
        String currentTrackTitle = "";

        if (this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();

            // The "no track" placeholder text is treated like an empty title, so it is never
            // shared as a track name.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                currentTrackTitle = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
                if (currentTrackTitle.length() > 0) {
                    currentTrackTitle += " ";
                }
                currentTrackTitle += currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            // Used only when the service is missing or not prepared and the playlist has a current
            // index other than -1.
            currentTrackTitle = buildTrackLabel(this.playlist.getCurrentItem());
        }

        // Reached when every source gave an empty string, so the shared text is never empty.
        if (currentTrackTitle.length() == 0) {
            currentTrackTitle = getString(R.string.listening_to, ThemeHelper.getThemeTitle(this, this.themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);

        return shareIntent;
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise remembers the request in
     * refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }
    
    /**
     * Clears refreshPending too, so a spinner requested before the menu existed will not appear
     * later.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshPending = false;
    }

    // Updates the seek bar while playing
    Runnable seekRunnable = new ProgressUpdater(this);

    /**
     * Re-reads the seek bar and syncs it, the time labels, the title and the play/pause buttons
     * with the service. The bar is disabled unless the service is playing this activity's
     * playlist, and the one-second updater is posted only while audio is playing.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // Set enabled based on whether media is initialized
            if (this.audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    // Duration in the service's units becomes the bar's maximum, so progress
                    // values below use the same units as getCurrentPosition.
                    int duration = this.audioService.getDuration();
                    seekBar.setMax(duration);

                    // Only refreshed when the cached view was dropped, as playTrack and onStop do,
                    // to avoid resetting the title on every update.
                    if (this.trackTitleView == null) {
                        // Update title
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    // A position of -1 is treated as unknown and shown as the start, 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start updater only if playing
                    if (this.audioService.isPlaying()) {
                        // Posted on the seek bar itself, so the updater runs on the UI thread one
                        // second later.
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call, and the buttons are synced only when
                // the bar is enabled.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Saves through the playlist manager's SAVE action to the same JSON file that loadPlaylist
     * reads.
     */
    final void savePlaylist() {
        // Perform save in a background service so it doesn't impact the UI
        Intent intent = new Intent("com.peltevel.Audio45900.PlaylistManager.action.SAVE", null, this, Audio45900_PlaylistManager.class);
        intent.putExtra("com.peltevel.PlaylistManager.extra.FILENAME", "Audio45900_playlist.json");
        // Hand the playlist to the manager
        Audio45900_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The playlist object goes through the static setter just above because the intent only
        // names the file.
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for that URI.
     */
    static boolean isCached(Audio45900 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Gives the service a newly loaded playlist when its current playlist matches the activity's
     * old one or is the same as the new one, carrying over the current track and playback
     * settings. If the service playlist is neither, the method returns and the service keeps it.
     * With no service playlist, the new one is set directly.
     */
    static void syncServicePlaylist(Audio45900 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Example: service playlist matches the old local one and is not the same as the
                // new one, so the index search is skipped and the new playlist is set below; if it
                // matches neither, the return below runs.
                if (!audioServicePlaylist.matches(activity.playlist) || audioServicePlaylist.isSameAs(newPlaylist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the track the service is
                    // actually on; otherwise the track is searched for in the new playlist, first
                    // as an item, then by URI.
                    if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Settings are copied from the service before it switches, so the new playlist
                // does not reset them.
                newPlaylist.setPlaybackSettings(activity.audioService.getPlaybackSettings());
            }
            // The new playlist is prepared right after being set, as playTrack also does before it
            // sends a play intent.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.prepare();
        }
    }

    /**
     * Cancels the pending blink step and marks the timer stopped, then forces the time label
     * visible so it never stays hidden mid-blink. Does nothing until the current time view has
     * been looked up.
     */
    static void stopTimeBlink(Audio45900 activity) {
        if (activity.blinkTimer != null && activity.currentTimeView != null) {
            BlinkTimer timer = activity.blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00, looking the bar up first if it was cleared.
     */
    static void resetSeekBar(Audio45900 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Posts the first blink step after the timer's delay; the running flag keeps repeated calls
     * from posting a second chain.
     */
    static void startTimeBlink(Audio45900 activity) {
        if (activity.blinkTimer != null) {
            BlinkTimer timer = activity.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Refreshes both icons from the stored preferences rather than from the playlist.
     */
    static void updateModeIndicators(Audio45900 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Managed dialog ids passed to showDialog; 0 is handled separately in onCreateDialog through
     * DialogFactory.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_LOOKUP = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * NavigationHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        NavigationHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play, pause and stop always go to
     * the service as intents; previous and next do so only while the service plays this playlist,
     * otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Start at track in playlist
                    this.audioService.setPlaylist(this.playlist);
                    // The service gets this playlist and is prepared before the play intent, so
                    // play always starts this screen's playlist, at its current index or at 0
                    // without a playlist.
                    this.audioService.prepare();
                    Intent nextIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    nextIntent.putExtra("com.peltevel.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    nextIntent.putExtra("com.peltevel.extra.PLAYER_TYPE", 0);
                    startService(nextIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent nextIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent nextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, the local cursor moves instead, and the
                // adapter is told to redraw so the list shows the new current row.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();

                    BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio45900.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceReason.MANUAL);

                    BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Reads the stored mode instead of the playlist's, so the toggle works even before
                // a playlist exists.
                if (getPlaylistMode() == PlayMode.SEQUENTIAL) {
                    setPlaylistMode(PlayMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlayMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Change repeat mode and update view
                RepeatMode repeat = getRepeatMode();
                // Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Dispatches context menu entries by group id: 1 to 3 set sounds, 4 shares, 6 looks up track
     * info, 11 to 13 download or cancel, 14 and 15 play, 16 and 17 pause or stop the current
     * track, 18 resets progress and 19 deletes a cached file. Item ids hold list positions.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = true;

        final int id = item.getItemId();
        if (id != -1) {
            int type = -1;
            // Item ids are list positions, so the list offset is added to get the playlist index.
            int i = this.listOffset + id;

            switch (item.getGroupId()) {
                case 1:
                {
                    if (this.ringtoneEnabled) {
                        type = RingtoneManager.TYPE_RINGTONE;
                        setAsRingtone(i, type);
                    }
                    break;
                }
                case 2:
                {
                    if (this.notificationEnabled) {
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        setAsRingtone(i, type);
                    }
                    break;
                }
                case 3:
                {
                    if (this.alarmEnabled) {
                        type = RingtoneManager.TYPE_ALARM;
                        setAsRingtone(i, type);
                    }
                    break;
                }
                case 4:
                {
                    // Shares one selected track rather than the playing one, using the same label
                    // builder and theme-title fallback as createShareIntent.
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(i);
                            if (selectedItem != null) {
                                String currentTrackTitle = buildTrackLabel(selectedItem);
                                if (currentTrackTitle.length() == 0) {
                                    currentTrackTitle = getString(R.string.listening_to, ThemeHelper.getThemeTitle(this, this.themeId));
                                }
        
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                            } else {
                                Toast.makeText(Audio45900.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    // The item is kept in pendingItem because onPrepareDialog starts the lookup
                    // for it when the dialog shows.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(i);
                        if (selectedItem != null) {
                            this.pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_LOOKUP);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(i);
                        if (selectedItem != null) {
                            // Only cacheable, non-live items are downloaded; the bound service is
                            // used directly when available, otherwise a start intent carries the
                            // URI and the autoplay flag so the download still runs.
                            if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                                // Group 11 asks for autoplay when the download completes; group 12
                                // below uses the same path without it.
                                if (this.audioCacheService != null) {
                                    // Download the requested URI (auto-play on completion)
                                    this.audioCacheService.downloadFile(selectedItem.getUri(), false, true);
                                } else {
                                    // Download the requested URI asynchronously (auto-play on completion)
                                    Intent downloadIntent = new Intent("com.peltevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.peltevel.extra.FROM_URI", selectedItem.getUri());
                                    downloadIntent.putExtra("com.peltevel.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(i);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    // Download the requested URI
                                    this.audioCacheService.downloadFile(selectedItem.getUri(), false, false);
                                } else {
                                    // Download the requested URI asynchronously
                                    Intent downloadIntent = new Intent("com.peltevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.peltevel.extra.FROM_URI", selectedItem.getUri());
                                    downloadIntent.putExtra("com.peltevel.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(i);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both just play the track at this index.
                    playTrack(i);
                    break;
                }
                case 15:
                {
                    playTrack(i);
                    break;
                }
                case 16:
                {
                    if (this.audioService != null && this.playlist != null) {
                        // Pausing or stopping is sent only when this index is the current track of
                        // the playlist the service is playing, so other rows cannot affect
                        // playback.
                        boolean allowDelete = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i);
    
                        if (allowDelete) {
                            this.audioService.prepare();
                            this.audioService.setAutoResume(false);
                            Intent nextIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (this.audioService != null && this.playlist != null) {
                        boolean allowDelete = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i);
    
                        if (allowDelete) {
                            this.audioService.prepare();
                            this.audioService.setAutoResume(false);
                            Intent nextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    break;
                }
                case 18:
                {
                    // If track is the currently playing one, stop it first
                    if (this.audioService != null && this.playlist != null) {
                        // Saved progress for the row is reset to 0 whenever the cache service is
                        // bound; when the row is also the playing track, the player is sought back
                        // to the start as well.
                        boolean allowDelete = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i);
                        boolean refreshPlaylist = false;
    
                        if (allowDelete) {
                            this.audioService.prepare();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
    
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemKey(i), 0);
                            }
                            refreshPlaylist = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemKey(i), 0);
                            refreshPlaylist = true;
                        }
    
                        if (refreshPlaylist) {
                            BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(i);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service when present, otherwise
                            // through a DELETE start intent carrying the URI.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selectedItem.getUri());
                            } else {
                                // Delete the cached URI asynchronously
                                Intent deleteIntent = new Intent("com.peltevel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.peltevel.extra.FROM_URI", selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown group ids, and items with id -1 below, go to the default handler.
                default:
                {
                    ret = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Builds the controls, wires listeners and theme, restores saved dialog and refresh state,
     * then either starts a background playlist load or builds the playlist directly. When the
     * manager is already loading or expanding, neither happens, and progress is shown if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inject controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflating the stub swaps in the music controls layout; NO_ID keeps the stub's id off the
        // inflated view.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView titleTextView = (TextView)inflatedControls.findViewById(R.id.track_title);
                if (titleTextView != null) {
                    try {
                        // Expand short color forms such as "#rgb" to "#rrggbb"
                        final String titleColor = "#bebebe";
                        String colorString;
                        // Short forms are doubled per character: "#abc" (length 4) becomes
                        // "#aabbcc" and "#argb" (length 5) becomes "#aarrggbb"; the 7-character
                        // value here is used unchanged.
                        if (titleColor.charAt(0) == '#') {
                            switch (titleColor.length()) {
                            case 4:
                            case 5:
                                colorString = "#";
                                for (int i = 1; i < titleColor.length(); i++) {
                                    char ch = titleColor.charAt(i);
                                    colorString = colorString + ch + ch;
                                }
                                break;
                            default:
                                colorString = titleColor;
                                break;
                            }
                        } else {
                            colorString = titleColor;
                        }
                        // parseColor throws IllegalArgumentException for text it cannot read,
                        // which the catch turns into keeping the layout's color.
                        titleTextView.setTextColor(Color.parseColor(colorString));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
                    }
                }
            }
        }

        // Play and pause views are cached in fields because updatePlayPauseButtons toggles their
        // visibility later.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Wire shuffle indicator to handler
        View indicatorView = findViewById(R.id.indicator_shuffle_box);
        if (indicatorView != null) {
            indicatorView.setOnClickListener(this);
        }

        // Wire repeat indicator to handler
        indicatorView = findViewById(R.id.indicator_repeat_box);
        if (indicatorView != null) {
            indicatorView.setOnClickListener(this);
        }

        // Initialize theme and action bar
        if (this.themeId == -1) {
            // Only resolved when not already set, so an existing theme id is kept.
            this.themeId = ThemeHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.getStyle(this, "classic"));
            ThemeHelper.applyTheme(this, actionBar, this.themeId);
        }

        // Initialize list view
        final ListView listView = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Set background image
        this.backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageUtils.loadImage(this.backgroundImage, getResources(), R.drawable.audio45900_background_image);
        }
        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB color with alpha 0x7F, about half opaque, laid over the background image.
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote, keyed by the same names.
        if (savedInstanceState != null) {
            // Check if track info is showing or being fetched
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as pending track info, as does an open info dialog.
            trackInfoPending = this.pendingItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a launch without saved state lets refreshListAdapter auto-start track 0.
        this.needsInitialSync = savedInstanceState == null;

        // When the manager is busy, its broadcasts will deliver the playlist, so no second load is
        // started.
        if (!Audio45900_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day max age is passed normally, 0 when track info was showing or being
                // fetched.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create playlist using builder
                this.playlist = new PlaylistBuilder(this)
                        .setPath("Audio45900/playlist_383284_408968_45900")
                        .setContext(this)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                // A directly built playlist is available at once, so the adapter is filled
                // immediately.
                refreshListAdapter(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation these flags came from the bundle; on a fresh start they are
                // computed here.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }

            // Show progress indicator if we're currently loading
            if (Audio45900_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        NavigationHelper.onCreate(this);

        StartupHelper.onCreate(this);

        // Store current rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, which leaves lastRotation at -1.
        if (disp != null) {
            this.lastRotation = disp.getRotation();
        }
    }

    /**
     * Builds the menu for one row only when its index is valid in the playlist; entries use the
     * group ids onContextItemSelected dispatches on and the list position as item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int index = info.position + this.listOffset;

        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // Track info is offered only when the row has an item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotInCall to return true; the notification and alarm
            // entries depend only on their flags.
            if (this.ringtoneEnabled && isNotInCall()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds dialogs for the managed-dialog mechanism; content is filled in onPrepareDialog, which
     * runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0: {
            dialog = DialogFactory.create(this);
            break;
        }
        case DIALOG_TRACK_INFO: {
            // Inflate the layout for the dialog
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickHandler(this))
                    .setOnCancelListener(new DialogCancelHandler(this))
                    .create();
            break;
        }
        case DIALOG_TRACK_LOOKUP: {
            // Show a progress dialog
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog goes to TrackLookupCancelHandler, which receives this
            // activity.
            progress.setOnCancelListener(new TrackLookupCancelHandler(this));
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }

        return dialog;
    }

    /**
     * Inflates the screen menu then the default one, sets up the share provider with the current
     * share text, and keeps or removes the refresh item based on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Fetch share action provider
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                // Set file with share history to the provider and set share intent
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Inject default menu
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Add refresh button if the playlist can be refreshed
        if (this.needRefreshAction) {
            // The item reference lets later calls show or hide progress; a spinner requested
            // before the menu existed is shown now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            // Keeping refreshMenuItem null makes showRefreshProgress only record refreshPending.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track info task, drops the lookup item and the service reference, and clears the
     * background image so its drawable is not held by the view.
     */
    @Override
    protected void onDestroy() {
        NavigationHelper.onDestroy(this);

        super.onDestroy();

        if (this.asyncTask != null) {
            this.asyncTask.cancel(true);
            this.asyncTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        // Free background image
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Plays the tapped row's track; negative indexes from a negative offset are skipped.
     */
    @Override
    protected void onListItemClick(final ListView lv, View v, int position, long id) {
        int offsetIndex = this.listOffset + position;

        // Play audio only if the offset index is valid
        if (offsetIndex >= 0) {
            // Play track
            playTrack(offsetIndex);
        }

        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Handles stop, refresh, share, mode selection and go-to-track; anything left with ret false
     * is offered to ThemeHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case R.id.stop: {
            if (this.audioService != null) {
                Intent nextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            }
            ret = true;
            break;
        }
        case R.id.refresh: {
            // The list position is saved before expanding so the refreshed list can return to the
            // same row.
            savePlaylistState();
            expandPlaylist();
            ret = true;
            break;
        }
        case R.id.share: {
            startActivity(createShareIntent());
            ret = true;
            break;
        }
        // The two shuffle cases leave ret false, so the item is still passed on to ThemeHelper and
        // the superclass.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(PlayMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(PlayMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Each repeat choice is applied only when a playlist exists; otherwise ret stays false
            // and the item is passed on.
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                ret = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                ret = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                ret = true;
            }
            break;
        }
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track: {
            Toast.makeText(Audio45900.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            ret = true;
            break;
        }
        default:
            break;
        }

        if (!ret) {
            // Check with theme chooser
            ret = ThemeHelper.handleOptionsItem(this, item);
            if (!ret) {
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so refreshListAdapter
     * can restore it later.
     */
    @Override
    protected void onPause() {
        NavigationHelper.onPause(this);

        super.onPause();

        // Update playlist state
        savePlaylistState();

        // We're not retaining activity
        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog from the saved track fields, or, for the lookup dialog, starts the
     * right loader for pendingItem. The lookup branch runs on each showing, so every display
     * starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each field below shows its heading, divider and text only when the value is
            // non-empty; empty values hide all three.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // Set title
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Example: a null artist hides the artist heading, line and text, while a
                // non-empty one sets the text and shows all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide unused artist tags
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide unused album tags
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Set year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide unused year tags
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide labels
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to last position
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Run scroll in a runnable, because dialog needs to finish setting up first
                            scrollView.post(new ScrollRestorer(this, scrollView));
                        }
                    }
                } else {
                    // Hide labels
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_LOOKUP) {
            // Three lookup paths: live streams go to StreamInfoTask, bundled assets to
            // MetadataLoader, and other URIs to UriInfoTask; each task is stored in asyncTask so
            // onDestroy can cancel it.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // Query track info for live stream
                    this.pendingItem = item;
                    MetadataResultHandler resultHandler = new MetadataResultHandler(this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                    this.asyncTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.getUri()});
                } else {
                    this.pendingItem = item;
                    MetadataCallback metadataCallback = new MetadataCallback(this, item);
                    // Fetch track info
                    if (item.isAsset()) {
                        // Query track info for local asset
                        MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
                        this.asyncTask = metadataLoader;
                        try {
                            String uri = item.getUri();
                            String audioFolder = this.playlist.getFolder();
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.asyncTask = null;
                            this.pendingItem = null;

                            // Notify user of error
                            if (this.handler != null) {
                                this.handler.post(new ClearDisplayTask(this, item));
                            }
                        }
                    } else {
                        // Query track info for URI
                        UriInfoTask uriLoader = new UriInfoTask(metadataCallback);
                        this.asyncTask = uriLoader;
                        uriLoader.execute(new String[]{item.getUri()});
                    }
                }
            } else if (this.handler != null) {
                // Notify user of error
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle radio button
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks shuffle-off; any other mode checks shuffle-on.
                MenuItem radioButton = submenu.findItem((getPlaylistMode() == PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Check repeat radio button
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int repeatItemId = R.id.repeat_mode_off;

                // Unknown values fall to the OFF item, matching updateRepeatIndicator.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem radioButton = submenu.findItem(repeatItemId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, acts on the status the manager last recorded: EXPANDED triggers
     * a new expand, SAVED a reload with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            NavigationHelper.onRestart();

            PlaylistStatus result = Audio45900_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The state is only stored here and applied in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Store for later
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore list state
        if (this.listState != null) {
            // Applied once, then cleared so a later resume does not jump the list back.
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        NavigationHelper.onResume(this);
    }

    /**
     * Marks that a configuration change is retaining the instance before returning the default
     * retained object.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores list state, lookup and dialog state, track info texts, refresh flags and the status
     * text under the keys onCreate and onRestoreInstanceState read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept in the field as well, so the same state is on hand for onResume.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);

        // Save track info lookup state
        if (this.pendingItem != null) {
            // Written only when a lookup is pending; onCreate reads a missing key as null.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save scroll position if dialog is showing
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The scroll offset is captured only while the dialog is showing; otherwise the last
            // stored value is saved.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Carries a spinner request across recreation when the menu was not yet built.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services, registers the three receivers, refreshes theme and
     * playback type, then updates the seek bar; onStop reverses the binds and receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        NavigationHelper.onStart(this);

        // Update action bar theme
        ThemeHelper.updateActionBar(getSupportActionBar(), this.themeId);

        // Store playback type
        this.playbackType = PodcastPreferences.getPlaybackType(this);

        // serviceBound is not set here, so bindRequested keeps a second bind from starting while
        // the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            // Bind to audio service
            Intent playerIntent = new Intent("com.peltevel.audio.action.START", null, this, AudioService.class);
            // Player type 0 is also what the play button sends.
            playerIntent.putExtra("com.peltevel.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind is guarded only by cacheServiceBound.
        if (!this.cacheServiceBound) {
            // Bind to audio cache service
            bindService(new Intent("com.peltevel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for incoming broadcasts
        if (this.audioServiceReceiver == null) {
            // Service state, title, position, track and error broadcasts go to one receiver that
            // holds this activity.
            IntentFilter filter = new IntentFilter("com.peltevel.broadcast.STATE_CHANGED");
            filter.addAction("com.peltevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peltevel.broadcast.POSITION_CHANGED");
            filter.addAction("com.peltevel.broadcast.TRACK_CHANGED");
            filter.addAction("com.peltevel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Start listening for incoming broadcasts
        if (this.ringtoneReceiver == null) {
            // Results of the SetRingtoneService started from setAsRingtone arrive here.
            IntentFilter filter = new IntentFilter("com.peltevel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peltevel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Start listening for incoming broadcasts
        if (this.playlistManagerReceiver == null) {
            // Load, save, expand and error results from the playlist manager arrive here.
            IntentFilter filter = new IntentFilter("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peltevel.Audio45900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Update UI components
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * info task, unbinds both services, unregisters the three receivers and drops cached views,
     * undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second write of the same
        // file.
        if (this.playlistExpandable && !Audio45900_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless the manager already did
            savePlaylist();
        }

        // End track info lookup if it's pending and we're leaving
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if (this.serviceBound) {
            // Unbind from audio service
            unbindService(this.playerConnection);
            this.serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            // Unbind from audio cache service
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Stop listening for broadcasts
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release UI views
        this.trackTitleView = null;
        // Both are looked up again on the next updateSeekBar or setTrackTitle call.
        this.seekBar = null;

        // Also clears refreshPending, so the spinner is not shown after the activity comes back.
        hideRefreshProgress();

        NavigationHelper.onStop(this);
    }

    /**
     * Empty body, so leaving through the home key runs nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. Each step writes a status to shared preferences through
 * setStatus, so the static helpers can report progress to other components that only hold a
 * context. Results go out as broadcasts that carry file name, playlist id or status extras. The
 * loaded or expanded playlist is kept in a static field that callers can also read and set, and
 * EXPAND and SAVE work on that field, so a LOAD or setCurrentPlaylist call must come first. CANCEL
 * is handled in onStartCommand, which sets volatile fields that the running task reads.
 */
package com.peltevel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order on the worker thread, so a LOAD sent before
 * an EXPAND finishes before the EXPAND starts.
 */
public class Audio45900_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is null until a load, expand or set stores a
     * playlist.
     */
    private static Playlist  currentPlaylist;

    // Last status of the manager, also kept in the shared preferences.
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistFile           playlistFile;
    /**
     * Only onStartCommand sets this, on a CANCEL intent; a new service instance starts with it
     * false.
     */
    private volatile boolean                cancelled;
    private volatile PlaylistExpander       expander;

    public Audio45900_PlaylistManager() {

        // The name passed to super names the worker thread.
        super("Audio45900_PlaylistManager");
    }

    // The (currently loaded or being worked on) playlist can be accessed directly.
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    // Loads the playlist from the given file; returns null if it is missing, stale or unreadable.
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist        pl = null;
        long            now;
        long            age;

        // A fresh file object is stored in the field before loading so a CANCEL arriving mid-load
        // can mark it cancelled.
        playlistFile = new PlaylistFile();

        if ( playlistFile != null )
        {
            try
            {
                // The time is taken before loading, so time spent reading the file is not counted
                // toward its age.
                now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled file or one in ERROR state returns null without a new status, which
                // leaves the status at LOADING.
                if ( ! playlistFile.isCancelled()  &&  playlistFile.state != TaskState.ERROR )
                {
                    age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns off the check. With the one-day default of
                    // 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000, so it
                    // is STALE and null is returned.
                    if ( maxAge > 0L  &&  ( age < 0L  ||  age > maxAge ))
                    {
                        // The file is too old, or its timestamp lies in the future.
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        pl = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    // Read from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        SharedPreferences   sp;
        PlaylistStatus      status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences name and key that setStatus writes, so the status persists
        // across service instances and can be read from any component.
        sp = wrapper.getSharedPreferences(
                                    "com.peltevel.Audio45900.PlaylistManager",
                                    Context.MODE_PRIVATE);
        // If the key was never written, the result is UNKNOWN.
        if ( sp != null  &&  sp.contains("STATUS") )
        {
            status = PlaylistStatus.valueOf(
                            sp.getString("STATUS",
                                         PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // The (currently loaded or being worked on) playlist can be accessed directly.
    static void setCurrentPlaylist(Playlist pl) {

        // Lets callers install a playlist that EXPAND or SAVE will then work on.
        currentPlaylist = pl;
    }

    /**
     * Reports success with SAVED and a saved broadcast. A null playlist, a null or empty name, or
     * an IOException leads to ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist pl, String fileName) {

        boolean         cancelled = false;
        DataOutputStream os;

        try
        {
            if ( pl != null  &&  fileName != null  &&  !"".equals(fileName) )
            {
                setStatus(PlaylistStatus.SAVING);

                // Create a new PlaylistFile from the Playlist object passed in
                playlistFile = new PlaylistFile(pl);
                if ( playlistFile != null )
                {
                    // The file state moves from RUNNING to DONE on success or to ERROR on failure.
                    playlistFile.state = TaskState.RUNNING;
                    os = null;
                    try
                    {
                        // openFileOutput with MODE_PRIVATE writes to the app's private storage and
                        // replaces any existing file of that name.
                        os = new DataOutputStream(
                                        new BufferedOutputStream(
                                                openFileOutput(fileName, MODE_PRIVATE)));

                        playlistFile.write(os);
                        playlistFile.state = TaskState.DONE;
                    } catch (IOException e)
                    {
                        playlistFile.state = TaskState.ERROR;
                        // The exception is rethrown so the outer catch turns it into ERROR_SAVING.
                        throw e;
                    }
                    finally
                    {
                        // The nested finally makes close run even if flush throws.
                        if ( os != null )
                        {
                            try
                            {
                                os.flush();
                            } finally
                            {
                                os.close();
                            }
                        }
                    }
                    // This is reached only after the write, flush and close have all returned.
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(fileName);
                }
            } else
                cancelled = true;
        } catch (IOException e)
        {
            e.printStackTrace();
            cancelled = true;
        }
        if ( cancelled )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Save errors carry only the file name; the playlist id extra is left out.
            broadcastError(fileName, null);
        }
    }

    // Set status and write to shared preferences.
    private void setStatus(PlaylistStatus s) {

        // The in-memory copy feeds the status extra of broadcasts; the preference copy serves
        // other components.
        this.status = s;

        SharedPreferences spreferences;
        SharedPreferences.Editor editor;

        spreferences =
            getSharedPreferences("com.peltevel.Audio45900.PlaylistManager",
                                Context.MODE_PRIVATE);
        if ( spreferences != null  &&  (editor = spreferences.edit()) != null )
        {
            editor.putString("STATUS", s.name());
            // commit writes synchronously, so the status is stored before any broadcast sent after
            // this call.
            editor.commit();
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.peltevel.Audio45900.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status current at the time of the call, so callers set the status first.
        i.putExtra("com.peltevel.PlaylistManager.extra.STATUS", status.name());
        if ( fileName != null )
            i.putExtra("com.peltevel.PlaylistManager.extra.FILENAME", fileName);
        if ( playlistId != null )
            i.putExtra("com.peltevel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }

    // Let the app know the playlist has been loaded.
    private void sendPlaylistLoadedBroadcast(Playlist pl, String fileName) {

        Intent i = new Intent();


        i.setAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishes the playlist before broadcasting, so receivers that call getCurrentPlaylist
        // see the new one.
        currentPlaylist = pl;
        i.putExtra("com.peltevel.PlaylistManager.extra.FILENAME",
                            fileName);
        sendBroadcast(i);
    }

    // Let the app know the playlist has been expanded.
    private void sendPlaylistExpandedBroadcast(Playlist pl) {

        Intent i = new Intent();


        i.setAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before receivers are told.
        currentPlaylist = pl;
        i.putExtra("com.peltevel.PlaylistManager.extra.PLAYLIST_ID",
                            pl.getId());
        sendBroadcast(i);
    }

    // Let the app know the playlist has been saved.
    private void sendPlaylistSavedBroadcast(String fileName) {

        Intent i = new Intent();


        i.setAction("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.peltevel.PlaylistManager.extra.FILENAME",
                            fileName);
        sendBroadcast(i);
    }

    // Is the playlist expanding?
    static boolean isExpanding(ContextWrapper wrapper) {

        // Each of these helpers reads preferences afresh, so it reflects the last persisted status
        // even from outside this service.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Is the playlist loading or expanding?
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus      status;


        status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    // Is the playlist saving or expanding?
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus      status;


        status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While saving, the file state is left alone. Otherwise a pending or running file is
        // marked cancelled, as is a pending or running expander below.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( playlistFile != null  &&  ( playlistFile.state == TaskState.PENDING ||
                                        playlistFile.state == TaskState.RUNNING ))
            {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ( expander != null  &&  ( expander.isPending() ||
                                     expander.isRunning() ))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String             action;
        String             source;
        long               maxAge;
        Playlist           current;
        Playlist           playlist;
        Resources          resources;
        String[]           source_files;
        String[]           source_titles;
        String[]           source_descriptions;
        String[]           source_track_types;
        int                source_filesResId;
        int                source_titlesResId;
        int                source_descriptionsResId;
        int                source_trackTypesResId;
        String             targetFileName;
        String             targetId;
        boolean            doSave;
        Intent             i;

        // Null intents are ignored.
        if ( intent != null )
        {
            action = intent.getAction();
            if ( "com.peltevel.Audio45900.PlaylistManager.action.LOAD".equals(action) )
            {
                // LOADING is stored before work starts, so isLoadingOrExpanding returns true
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                source = intent.getStringExtra("com.peltevel.PlaylistManager.extra.FILENAME");
                // Default maximum age: one day.
                maxAge = intent.getLongExtra(
                                "com.peltevel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if ( source != null  &&  !"".equals(source) )
                {
                    playlist = loadPlaylist(source, maxAge);
                    // Three signals count as cancellation: the instance flag, a file marked
                    // cancelled, or a cancelled expander, which may remain from an earlier EXPAND
                    // in this same instance.
                    if ( !cancelled  &&
                            (playlistFile == null  ||  !playlistFile.isCancelled())  &&
                            (expander == null  ||  !expander.isCancelled()) )
                    {
                        // A null result leaves the status that loadPlaylist set: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the file reported an error.
                        if ( playlist != null )
                        {
                            sendPlaylistLoadedBroadcast(playlist, source);
                        } else
                        {
                            // Playlist could not be loaded -- just send the current status back.
                            i = new Intent();
                            i.setAction(
                                    "com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.peltevel.PlaylistManager.extra.STATUS",
                                    status.name());
                            i.putExtra("com.peltevel.PlaylistManager.extra.FILENAME",
                                       source);
                            sendBroadcast(i);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(source, null);
                    }
                } else
                {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(source, null);
                }

            } else if ( "com.peltevel.Audio45900.PlaylistManager.action.EXPAND".equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot of the static field, so a later setCurrentPlaylist
                // call does not change what this expansion reads.
                current = currentPlaylist;
                if ( current != null )
                {
                    targetId = current.getId();
                    // Store the resource ids of the string arrays used to expand the playlist.
                    source_filesResId = intent.getIntExtra(
                            "com.peltevel.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource id extra defaults to 0.
                    source_titlesResId = intent.getIntExtra(
                            "com.peltevel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    source_descriptionsResId = intent.getIntExtra(
                            "com.peltevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    source_trackTypesResId = intent.getIntExtra(
                            "com.peltevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    targetFileName = intent.getStringExtra(
                                        "com.peltevel.PlaylistManager.extra.FILENAME");
                    // A null name is not equal to "", so a null name with the flag set still gives
                    // doSave true, and savePlaylist then reports ERROR_SAVING.
                    doSave = !"".equals(targetFileName)  &&
                             intent.getBooleanExtra(
                                     "com.peltevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                     false);

                    playlist = null;
                    // Checks the flag before any work starts; a CANCEL received earlier in this
                    // instance stops the expansion at once.
                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if ( current != null )
                    {
                        resources = this.getResources();
                        if ( resources != null )
                        {
                            // Stored in the field so CANCEL or onDestroy can cancel the expander
                            // while it builds.
                            expander = new PlaylistExpander(
                                                current.getId(), current.getName());
                            if ( expander != null )
                            {
                                // Retrieve the source data.
                                source_files = resources.getStringArray(source_filesResId);
                                // The four arrays go to addSources in the order files, titles,
                                // descriptions, track types.
                                source_titles = resources.getStringArray(source_titlesResId);
                                source_descriptions = resources.getStringArray(
                                                                source_descriptionsResId);
                                source_track_types = resources.getStringArray(source_trackTypesResId);

                                // Expand the playlist with the source data retrieved.
                                playlist = expander.withHeader(current.getHeader())
                                           .add(current.getTracks())
                                           .add(current.getSections())
                                           .add(current.getExtras())
                                           .addSources(source_files, source_titles,
                                               source_descriptions, source_track_types)
                                           .build();
                            }
                        }
                    }
                    // Cancellation wins over a playlist that was built anyway.
                    if ( expander != null  &&  expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetId);
                    } else if ( playlist != null )
                    {
                        // EXPANDED is stored and broadcast before any save, so receivers get the
                        // expanded playlist even if saving fails; the save then moves the status
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        sendPlaylistExpandedBroadcast(playlist);

                        // Save the expanded playlist right away if requested.
                        if ( doSave )
                            savePlaylist(playlist, targetFileName);
                    } else
                    {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetId);
                    }
                } else
                {
                    // There isn't a current playlist! Report the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a file name nor an id is known here, so both extras are left out.
                    broadcastError(null, null);
                }

            } else if ( "com.peltevel.Audio45900.PlaylistManager.action.SAVE".equals(action) )
            {
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.peltevel.PlaylistManager.extra.FILENAME"));

            } else if ( "com.peltevel.Audio45900.PlaylistManager.action.CANCEL".equals(action) )
            {
                // Cancelling is handled in onStartCommand.

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // CANCEL can act while the worker is busy with an earlier intent.
        if ( intent != null  &&
             "com.peltevel.Audio45900.PlaylistManager.action.CANCEL".equals(
                                                                            intent.getAction()) )
        {
            // The flag, the file state and the expander cancel are all set, so whichever step the
            // worker is in sees the cancellation.
            cancelled = true;
            if ( playlistFile != null )
            {
                playlistFile.state = TaskState.CANCELLED;
            }
            if ( expander != null )
            {
                expander.cancel();
            }
            // stopSelf stops the service, and onDestroy then runs.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}

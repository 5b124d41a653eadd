/*
 * Tests the Audio45900 playlist from end to end and the Playlist model on its own. The screen
 * tests start with no saved JSON file, a fresh one or a stale one, then check what the list shows,
 * what is saved and the status the playlist manager records; others cover the refresh menu item,
 * leaving and returning, and a manager cancelled before loading. The model tests build playlists
 * through PlaylistExpander and check moves under the repeat and shuffle modes, how matching
 * differs from same-playlist and same-items checks, and a round trip through a file.
 */
package com.peltevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The saved playlist in the app's private files, read and written by both the screen and these
     * tests.
     */
    private static final String FILE = "Audio45900_playlist.json";
    /**
     * The default tracks after expansion, in list order.
     */
    private static final String[] APP_TITLES = {"Silence", "Remote file", "Live stream"};
    /**
     * Freshness is measured against a day: half a day old counts as fresh, two days as stale.
     */
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceHost host;
    private ActivityController<Audio45900> controller;
    private Audio45900 activity;

    private void start() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio45900.class).setup();
        activity = controller.get();
        // Lets the services finish what the screen's start asked for, so the list and the file are
        // settled.
        host.run();
    }

    // The titles the list view shows
    private String[] shown() {
        ListAdapter adapter = activity.getListView().getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter build each row anew; the row's text is the
            // title shown.
            titles[i] = ((TextView) adapter.getView(i, null, activity.getListView())).getText().toString();
        }
        return titles;
    }

    // The titles in the saved playlist file
    private String[] saved() throws Exception {
        PlaylistFile file = new PlaylistFile();
        file.load(app, FILE);
        String[] titles = new String[file.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = file.tracks.get(i).getTitle();
        }
        return titles;
    }

    // A playlist file of one track "Fresh", written age ms ago
    private void writeFile(long age) throws Exception {
        // The timestamp is age ms before now, which is how a test picks a fresh or a stale file.
        String json = "{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"id\":\"x\",\"name\":\"n\","
                + "\"header\":{},\"sections\":[],\"extras\":{},\"tracks\":[{\"uri\":\"http://127.0.0.1:8001/f.mp3\","
                + "\"title\":\"Fresh\",\"description\":\"\",\"type\":\"FILE\",\"album\":\"\",\"artist\":\"\",\"year\":\"\"}]}";
        try (OutputStream os = app.openFileOutput(FILE, 0)) {
            os.write(json.getBytes("UTF-8"));
        }
    }

    private static Playlist playlist(String id, String... titles) {
        List<AudioItem> tracks = new ArrayList<>();
        for (String title : titles) {
            // URI and description come from the title, so two playlists with the same titles hold
            // matching tracks.
            tracks.add(new AudioItem("http://127.0.0.1:8001/" + title, title, "about " + title, TrackType.FILE, "al", "ar", "1999"));
        }
        // Every playlist gets the same name, so only the id and the titles vary.
        return new PlaylistExpander(id, "n").add(tracks).build();
    }

    @Test
    public void startWithoutFileListsExpandedTracksAndSavesThem() throws Exception {
        start();
        assertArrayEquals(APP_TITLES, shown());
        assertArrayEquals(APP_TITLES, saved());
        // SAVED, because with no file the expansion was written out.
        assertEquals(PlaylistStatus.SAVED, Audio45900_PlaylistManager.readStatus(app));
        // The builder's path, for an app whose playlist is not expandable, gives the same playlist
        assertTrue(activity.playlist.matches(new PlaylistBuilder(activity).setContext(activity)
                .setPath("Audio45900/playlist_383284_408968_45900").build()));
    }

    @Test
    public void startLoadsFreshFile() throws Exception {
        // Half a day old: loaded as it stands, with no expansion.
        writeFile(DAY / 2);
        start();
        assertArrayEquals(new String[] {"Fresh"}, shown());
        assertEquals(PlaylistStatus.FRESH, Audio45900_PlaylistManager.readStatus(app));
    }

    @Test
    public void startReexpandsStaleFile() throws Exception {
        // Two days old: replaced by the expansion, which is then saved over it.
        writeFile(2 * DAY);
        start();
        assertArrayEquals(APP_TITLES, shown());
        assertArrayEquals(APP_TITLES, saved());
    }

    @Test
    public void refreshExpandsSavesAndShows() throws Exception {
        // A file from just now would be kept, so any change must come from the refresh.
        writeFile(0);
        start();
        MenuBuilder menu = new MenuBuilder(activity);
        // The menu must be built before the refresh item can be found in it.
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView()); // the refresh progress
        host.run();
        // The progress view is removed once host.run completes the refresh.
        assertNull(refresh.getActionView());
        assertArrayEquals(APP_TITLES, shown());
        assertArrayEquals(APP_TITLES, saved());
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrent() {
        start(); // the initial sync plays track 0
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        host.run();
        // Next must land on index 1, showing the refresh kept track 0 current.
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void leavingSavesAndComingBackReloads() throws Exception {
        start();
        // Deleted first, so any file found afterwards was written by the save on stop.
        app.deleteFile(FILE);
        controller.stop();
        host.run();
        assertArrayEquals(APP_TITLES, saved());

        // A fresh one-track file is written while stopped, so the restart must reload it.
        writeFile(0);
        controller.restart();
        host.run();
        assertArrayEquals(new String[] {"Fresh"}, shown());
    }

    @Test
    public void cancelledManagerReportsLoadCancelled() {
        host = new ServiceHost();
        // Cancel is sent before the load; the last broadcast must be an ERROR with status
        // CANCELLED_LOADING.
        app.startService(new Intent("com.peltevel.Audio45900.PlaylistManager.action.CANCEL", null, app, Audio45900_PlaylistManager.class));
        app.startService(new Intent("com.peltevel.Audio45900.PlaylistManager.action.LOAD", null, app, Audio45900_PlaylistManager.class)
                .putExtra("com.peltevel.PlaylistManager.extra.FILENAME", FILE));
        host.run();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.peltevel.Audio45900.PlaylistManager.broadcast.ERROR", last.getAction());
        assertEquals("CANCELLED_LOADING", last.getStringExtra("com.peltevel.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void sequentialMovesFollowRepeatMode() {
        Playlist p = playlist("p", "a", "b", "c");
        p.setCurrentIndex(1);
        // Under the starting repeat mode, a manual next from 1 reaches 2, a completed last track
        // does not wrap, and previous from 0 fails.
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and a completed 2 moves on to 0.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats only on completion; a manual next still moves from 0 to 1.
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.moveToNext(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenStops() {
        Playlist p = playlist("p", "a", "b", "c", "d", "e");
        p.setPlayMode(PlayMode.SHUFFLE);
        // shuffle() builds the order that moveToNext then follows.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        int[] walk = new int[5];
        for (int i = 0; i < 5; i++) {
            assertTrue(p.moveToNext(AdvanceReason.COMPLETED));
            walk[i] = p.getCurrentIndex();
            seen.add(walk[i]);
        }
        // Five moves visit all five indices, none twice, and a sixth move returns false.
        assertEquals(5, seen.size());
        assertFalse(p.moveToNext(AdvanceReason.COMPLETED));
        // Previous steps back along the shuffled walk to the fourth track visited, not to the
        // index one lower.
        assertTrue(p.moveToPrevious());
        assertEquals(walk[3], p.getCurrentIndex());
    }

    @Test
    public void matchesNeedsSamePlaylistAndSameItems() {
        Playlist p = playlist("p", "a", "b");
        Playlist other = playlist("q", "a", "b");
        Playlist reordered = playlist("p", "b", "a");
        // matches needs both isSameAs and hasSameItems: other has a different id, reordered has
        // the same tracks in another order.
        assertTrue(p.matches(playlist("p", "a", "b")));
        assertTrue(p.hasSameItems(other));
        assertFalse(p.isSameAs(other));
        assertFalse(p.matches(other));
        assertTrue(p.isSameAs(reordered));
        assertFalse(p.hasSameItems(reordered));
        assertFalse(p.matches(reordered));
    }

    @Test
    public void fileRoundTripKeepsTracksAndModes() throws Exception {
        Playlist p = playlist("p", "a", "b");
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        try (DataOutputStream os = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            // Written through PlaylistFile.write into the private file, then read back with load.
            new PlaylistFile(p).write(os);
        }
        PlaylistFile file = new PlaylistFile();
        file.load(app, FILE);
        // A Playlist rebuilt from the loaded file and the app context.
        Playlist loaded = new Playlist(file, app);
        assertTrue(loaded.matches(p));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        AudioItem item = loaded.getItem(1);
        // Joins four fields so one comparison checks them all against the values playlist() set.
        assertEquals("about b|al|ar|1999", item.getDescription() + "|" + item.getAlbum() + "|" + item.getArtist() + "|" + item.getYear());
    }
}

/*
 * Checks the track info flow of Audio45900: the group 6 menu item starts a lookup in an AsyncTask
 * while a progress dialog shows, and the result fills an info dialog that hides empty fields. The
 * tags come from Robolectric's MediaMetadataRetriever shadow, seeded in each test, and a live
 * stream's status comes from a small local HTTP server. Other tests cover an asset that cannot be
 * opened, a lookup with no pending item, cancelling, and recreating the activity with the dialog
 * open, and StreamInfoTask.parse is also called directly.
 */
package com.peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio45900> controller;
    private Audio45900 activity;

    @Before
    public void start() {
        ServiceHost host = new ServiceHost();
        // Background work runs on the test's thread, its results on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the executor override, so any task started during setup also runs inline.
        this.controller = Robolectric.buildActivity(Audio45900.class).setup();
        this.activity = this.controller.get();
        host.run();
    }

    // Long-presses track `position`, chooses Track info and lets the lookup come back
    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        this.activity.onContextItemSelected(item);
        // Runs the onPostExecute that the lookup posted to the main looper, which swaps the
        // progress dialog for the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The info dialog shows these texts; null: the field is hidden
    private static void assertShown(String title, String artist, String album, String year, String shoutcast,
            String description) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Proves the lookup finished: the newest dialog must be the info dialog, not the progress
        // dialog.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        // Kept parallel to ids, so index i pairs each view with its expected text.
        String[] texts = {artist, album, year, shoutcast, description};
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) dialog.findViewById(ids[i]);
            if (texts[i] == null) {
                assertEquals(View.GONE, view.getVisibility());
            } else {
                assertEquals(View.VISIBLE, view.getVisibility());
                assertEquals(texts[i], view.getText().toString());
            }
        }
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // Robolectric keys a FileDescriptor source by the descriptor object, which the app opens itself:
        // key it by the asset's place in the package instead, the same for every descriptor of the asset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.activity.getAssets().openFd(this.activity.playlist.getFolder() + "/silence.mp3");
        // With the transform set above, this source's key becomes "asset@" plus the offset, the
        // same key the app's own descriptor of the asset maps to.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(0);

        // The description comes from the playlist entry, not from the tags, and no status is set
        // for an asset, so that field stays hidden.
        assertShown("Silence", "Nobody", "Quiet", "2001", null, "A short silent track");
        // After a finished lookup the activity clears both the pending item and the task
        // reference.
        assertNull(this.activity.pendingItem);
        assertNull(this.activity.asyncTask);
    }

    @Test
    public void remoteFileShowsItsTagsWithTheAlbumArtistForMissingArtist() {
        String url = "http://127.0.0.1:8001/remote.mp3";
        // Keyed by the URL string itself; no artist key is set, so the artist field must fall back
        // to this value.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(1);

        // No album was seeded, so the album field is hidden.
        assertShown("Remote file", "Band", null, "1999", null, "A file from the local server");
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Binds loopback port 8000; create throws if the port is already in use.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            // Traced against the expected text: 12 listeners, status 1 shown as online, peak 30,
            // max 100, 9 unique, 128 kbps, and everything after the sixth comma kept as the song
            // title.
            byte[] body = "<html><body>12,1,30,100,9,128,Song, with commas</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The executor runs inline and trackInfo idles the looper, so the request is answered
            // before the server stops.
            trackInfo(2);
        } finally {
            // Stops at once and frees the port even when the lookup throws.
            server.stop(0);
        }

        assertShown("Live stream\n\nSong, with commas", null, null, null,
                "Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                "A stream from the local server");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleAlone() {
        // No such asset ships with the app, and the empty description must leave that field
        // hidden.
        AudioItem missing = new AudioItem("missing.mp3", "Gone", "", TrackType.ASSET);
        // Replaces the playlist so position 0 is this one item.
        this.activity.playlist = new Playlist("p", "p", new JSONObject(), Collections.singletonList(missing),
                new String[0], new HashMap<String, String>());

        trackInfo(0);

        assertShown("Gone", null, null, null, null, null);
        assertNull(this.activity.pendingItem);
    }

    @Test
    public void aLookupWithoutItemToastsTheError() {
        // Robolectric's removeDialog drops the progress dialog without dismissing it, so only the toast shows
        this.activity.showDialog(Audio45900.DIALOG_TRACK_LOOKUP);
        shadowOf(Looper.getMainLooper()).idle();

        // Shown with no pending item, the lookup fails at once and only toasts.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // Queues tasks without running them, so the lookup is still running when the dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(0);
        AsyncTask<?, ?, ?> task = this.activity.asyncTask;

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the held background work only after the cancel, so its result arrives for a task
        // that is already cancelled.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(this.activity.asyncTask);
        assertNull(this.activity.pendingItem);
        // Cancelling resets every piece of lookup state, including the flag that the info dialog
        // is showing.
        assertFalse(this.activity.showingTrackInfo);
    }

    @Test
    public void turningTheScreenKeepsTheDialogAndItsScroll() {
        // Sixty NUL characters each become "line\n", giving 60 lines, enough that the scroll view
        // can scroll.
        String description = new String(new char[60]).replace("\0", "line\n");
        AudioItem item = new AudioItem("missing.mp3", "Long", description, TrackType.ASSET);
        this.activity.playlist = new Playlist("p", "p", new JSONObject(), Collections.singletonList(item),
                new String[0], new HashMap<String, String>());
        trackInfo(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);

        // recreate() builds a new activity instance, so the field must point at it before any
        // later check.
        this.activity = this.controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertShown("Long", null, null, null, null, description);
        // The scroll offset of 40 set before the recreate must survive in the new dialog.
        assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusBodyNeedsSevenNumericFields() {
        // Three fields are too few, and the shared empty instance is returned, which assertSame
        // checks.
        assertSame(MetadataResult.empty(), StreamInfoTask.parse("<html><body>12,1,30</body></html>"));
        // A non-numeric value among the first seven fields also yields the empty result.
        assertSame(MetadataResult.empty(), StreamInfoTask.parse("12,1,x,100,9,128,Song"));
        // A body without the html wrapper is parsed as well; the title keeps its comma and stops
        // at the newline, so it reads "A, B".
        MetadataResult result = StreamInfoTask.parse("0,0,3,50,2,64,A, B\nrest");
        assertEquals(0, result.getStatus());
        assertEquals("A, B", result.getSongTitle());
    }
}

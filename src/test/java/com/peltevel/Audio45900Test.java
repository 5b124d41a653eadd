/*
 * Drives the Audio45900 player screen against a live AudioService through ServiceHost, advancing
 * the main looper by hand so playback time, bar updates and blinking move in exact steps. Every
 * test starts the same way: the screen is built and host.run() lets its initial sync start track
 * 0. Helpers click views, advance the clock and read back text and visibility, and assertPlaying
 * and assertStopped check the service and the screen together. Covered are list taps and seeking,
 * pause and resume, loss of audio focus, the stop menu item, next and previous, track completion,
 * mode toggles with their stored values, playback errors and TimeFormatter.
 */
package com.peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio45900Test {
    private ServiceHost host;
    private Audio45900 activity;
    private AudioService service;

    // Starts the screen; its initial sync plays track 0
    @Before
    public void start() {
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio45900.class).setup().get();
        // The service is fetched only after host.run, once the screen's start requests have been
        // handled.
        host.run();
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by host.run so the service has acted on what the click sent
        // before any assertion reads it.
        host.run();
    }

    private void idle(long millis) {
        // Advances the paused main looper by simulated time, firing posted callbacks that fall
        // due; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    // The service plays track `index` of the screen's playlist, and the screen shows it
    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getCurrentItem().getTitle());
        // The screen prefixes the track title with "Listening to ".
        assertEquals("Listening to " + title, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Play and pause swap, so only pause is visible while playing.
        assertEquals(View.GONE, visibility(R.id.play));
    }

    private void assertStopped() {
        assertTrue(service.isStopped());
        // Stopping resets both the bar and the time text to zero.
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void tappedTrackPlaysAndTheBarFollows() {
        // List position 1 is the second track, "Remote file".
        shadowOf(activity.getListView()).performItemClick(1);
        host.run();
        assertPlaying(1, "Remote file");
        idle(2500);
        // After 2500 ms of looper time the progress is in milliseconds, so 2500 / 1000 gives 2 by
        // integer division; the max of 5000 is the 5 s track length.
        assertEquals(2, seekBar().getProgress() / 1000);
        assertEquals(5000, seekBar().getMax());
        // The time text truncates too: 2.5 s shows as 0:02, and 5000 ms as 0:05.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        // Dragging the bar seeks
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 4000, true);
        idle(0);
        assertEquals(4, service.getCurrentPosition() / 1000);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        // Two seconds in, so the resumed position can be checked against the paused one.
        idle(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Paused time blinks every 500 ms: hidden at 500, shown at 1000, hidden again at 1500.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertPlaying(0, "Silence");
        // Resumed where it paused, the time shown steadily
        assertEquals(2, service.getCurrentPosition() / 1000);
        idle(1500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // 2 s plus 1.5 s gives 3.5 s, shown truncated as 0:03; the text stays visible because the
        // blinking stopped on resume.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void anotherAppTakingTheFocusForGoodPauses() {
        // AUDIOFOCUS_LOSS is the lasting loss; the service is expected to pause, not stop.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void stopFromTheMenuResetsTheBar() {
        idle(2000);
        // The stop item reaches the handler through the ActionBarSherlock wrapper around a
        // Robolectric menu item; true means the screen handled it.
        assertTrue(activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.stop))));
        host.run();
        assertStopped();
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrMoveTheList() {
        click(R.id.next);
        assertPlaying(1, "Remote file");
        click(R.id.prev);
        assertPlaying(0, "Silence");
        // The service plays no playlist of this screen: only the list's current track moves
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, activity.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, activity.playlist.getCurrentIndex());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals("Silence", service.getCurrentItem().getTitle());
    }

    @Test
    public void anEndedTrackHandsOnAndTheLastStopsWithRepeatOff() {
        // 5100 ms is just past the 5000 ms length the bar showed, so each idle ends one track: 0
        // hands on to 1, 1 to 2, and with repeat off the last one stops.
        idle(5100);
        assertPlaying(1, "Remote file");
        idle(5100);
        assertPlaying(2, "Live stream");
        idle(5100);
        assertStopped();
    }

    @Test
    public void modeIndicatorsCycleWithToastsAndPersist() {
        // The modes are read back from the preferences file with this literal name, not one named
        // after Audio45900.
        SharedPreferences prefs = activity.getSharedPreferences("com.peltevel.AudioActivity", 0);
        String[][] shuffle = {{"SHUFFLE", "Shuffle is on."}, {"SEQUENTIAL", "Shuffle is off."}};
        // Each click moves one step, SEQUENTIAL to SHUFFLE and back; after every step the toast,
        // the stored value and the service's playlist must agree.
        for (String[] step : shuffle) {
            click(R.id.indicator_shuffle_box);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("PLAYLIST_MODE", null));
            assertEquals(step[0], service.getPlaylist().getPlayMode().name());
        }
        String[][] repeat = {{"ONE_TRACK", "Repeating the current song"},
                {"ALL_TRACKS", "Repeating all songs"}, {"OFF", "Repeat is off"}};
        // Starting from OFF, repeat cycles to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        for (String[] step : repeat) {
            click(R.id.indicator_repeat_box);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
            assertEquals(step[0], service.getPlaylist().getRepeatMode().name());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // Registered before the tap, so the shadow player throws IOException for that track's URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8001/remote.mp3"), new IOException("gone"));
        shadowOf(activity.getListView()).performItemClick(1);
        host.run();

        // The error toast names the track, and playback ends stopped.
        assertEquals("Unable to play Remote file", ShadowToast.getTextOfLatestToast());
        assertStopped();
    }

    @Test
    public void timeFormatterEdges() {
        // Milliseconds are truncated to whole seconds: 59999 gives 0:59, 60000 gives 1:00, and a
        // negative value gives 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("0:00", TimeFormatter.format(-5000));
    }
}

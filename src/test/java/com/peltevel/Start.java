/*
 * Builds the activity with ServiceHost in place, clicks the first list row, and lets host.run()
 * hand the started intents to their services. It then advances the main looper clock so delayed
 * posts run, and collects the list adapter's items, the player state and several widgets into a
 * text report. Last, it renders the decor view into a bitmap, which the NATIVE graphics mode makes
 * real pixels.
 */
package com.peltevel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the real Audio45900 with the shipped data under Robolectric, taps the first track,
 * prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio45900 activity = Robolectric.buildActivity(Audio45900.class).setup().get();
        host.run();
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(0);
        host.run();
        // Runs every delayed post due within the next 2 s on the paused main looper; the 5 s
        // duration ServiceHost gives every source has not yet passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        StringBuilder out = new StringBuilder("Tracks:\n");
        for (int i = 0; i < list.getCount(); i++) {
            AudioItem item = (AudioItem) list.getItemAtPosition(i);
            out.append("  ").append(i).append(". ").append(item.getTitle()).append("  (").append(item.getType())
                    .append(' ').append(item.getUri()).append(")\n");
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Progress and max are read from the same SeekBar, so the report shows how far it has
        // moved within its range.
        out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n')
                .append("Player: ").append(activity.audioService.getState()).append(", time ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(", seek bar ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n')
                .append("Buttons: play ").append(shown(activity, R.id.play)).append(", pause ").append(shown(activity, R.id.pause))
                .append("; shuffle ").append(activity.getPlaylistMode()).append(", repeat ").append(activity.getRepeatMode()).append('\n');
        System.out.println(out);

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static CharSequence text(Audio45900 activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static String shown(Audio45900 activity, int id) {
        // INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}

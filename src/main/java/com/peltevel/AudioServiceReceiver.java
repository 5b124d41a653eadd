/*
 * Handles AudioService broadcasts on the main thread and shows them on the owning Audio45900
 * screen. A state change restarts the seek bar updates and starts or stops the time blink, and
 * Stopped also resets the seek bar. Track and position changes restart the seek bar and redraw the
 * list. The now-playing text becomes the track title, and errors show a long toast.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Shows on the screen what AudioService broadcasts.
 */
final class AudioServiceReceiver extends BroadcastReceiver {
    final Audio45900 owner;

    AudioServiceReceiver(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.peltevel.broadcast.STATE_CHANGED".equals(action)) {
            updateSeekBar();
            // The state arrives as its enum name from AudioService.broadcastState, and valueOf
            // throws on a missing or unknown name. Preparing matches no branch below, so the blink
            // stays as it was.
            PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.peltevel.extra.STATE"));
            if (state == PlayerState.Playing) {
                Audio45900.stopTimeBlink(this.owner);
            } else if (state == PlayerState.Paused) {
                Audio45900.startTimeBlink(this.owner);
            } else if (state == PlayerState.Stopped) {
                Audio45900.stopTimeBlink(this.owner);
                Audio45900.resetSeekBar(this.owner);
            }
        } else if ("com.peltevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            this.owner.setTrackTitle(this.owner.getString(R.string.listening_to, intent.getStringExtra("com.peltevel.extra.TEXT")));
        } else if ("com.peltevel.broadcast.TRACK_CHANGED".equals(action)
                || "com.peltevel.broadcast.POSITION_CHANGED".equals(action)) {
            updateSeekBar();
            // Skipped while the screen has no list adapter yet. Otherwise the adapter redraws its
            // rows from its current data.
            BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.peltevel.broadcast.ERROR".equals(action)) {
            Toast.makeText(this.owner, intent.getStringExtra("com.peltevel.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
        }
    }

    // updateSeekBar starts a new round of seek bar updates while playing: end the running one first
    private void updateSeekBar() {
        if (this.owner.seekBar != null) {
            // The removal is skipped while the owner has no seek bar, but owner.updateSeekBar is
            // still called.
            this.owner.seekBar.removeCallbacks(this.owner.seekRunnable);
        }
        this.owner.updateSeekBar();
    }
}

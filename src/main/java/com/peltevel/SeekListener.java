/*
 * Seek bar listener that, for user drags only, moves playback in the owner's audio service and
 * updates the shown time.
 */
package com.peltevel;

import android.widget.SeekBar;

final class SeekListener
implements SeekBar.OnSeekBarChangeListener {
    final Audio45900 owner;

    SeekListener(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so updating the bar does not trigger a seek.
        if (fromUser) {
            this.owner.audioService.seekTo(progress);
            this.owner.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

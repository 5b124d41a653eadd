/*
 * Moves the seek bar and time label to the service's playback position and, while the service is
 * playing, posts the owner's seekRunnable again after 1000 ms.
 */
package com.peltevel;

final class ProgressUpdater
implements Runnable {
    final Audio45900 owner;

    ProgressUpdater(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void run() {
        if (this.owner.audioService == null) return;
        if (this.owner.seekBar != null) {
            int position = this.owner.audioService.getCurrentPosition();
            // A position of -1 still sets the bar to -1, but the label shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                this.owner.seekBar.setProgress(position);
                this.owner.setCurrentTime(TimeFormatter.format(position));
            } else {
                this.owner.seekBar.setProgress(position);
                this.owner.setCurrentTime("0:00");
            }
            // Stopping or pausing ends the cycle, because nothing is reposted unless isPlaying is
            // true.
            if (this.owner.audioService.isPlaying()) {
                this.owner.seekBar.postDelayed(this.owner.seekRunnable, 1000L);
            }
        }
    }
}

/*
 * Closes the track lookup dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.peltevel;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable {
    final Audio45900 owner;

    TrackInfoErrorTask(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio45900.DIALOG_TRACK_LOOKUP);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

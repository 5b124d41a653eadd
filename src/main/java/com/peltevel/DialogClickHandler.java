/*
 * Clears the owner's showingTrackInfo flag when any dialog button is pressed, whichever button it
 * is.
 */
package com.peltevel;

import android.content.DialogInterface;

final class DialogClickHandler
implements DialogInterface.OnClickListener {
    final Audio45900 owner;

    DialogClickHandler(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.owner.showingTrackInfo = false;
    }
}

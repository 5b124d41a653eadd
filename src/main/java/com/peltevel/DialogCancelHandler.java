/*
 * Clears the owner's showingTrackInfo flag when the dialog is cancelled, for example by the back
 * key.
 */
package com.peltevel;

import android.content.DialogInterface;

final class DialogCancelHandler
implements DialogInterface.OnCancelListener {
    final Audio45900 owner;

    DialogCancelHandler(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.owner.showingTrackInfo = false;
    }
}

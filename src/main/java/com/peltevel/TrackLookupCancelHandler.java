/*
 * Dialog cancel listener that stops the owner's async task, if one is set, and clears its pending
 * item.
 */
package com.peltevel;

import android.content.DialogInterface;

final class TrackLookupCancelHandler
implements DialogInterface.OnCancelListener {
    final Audio45900 owner;

    TrackLookupCancelHandler(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task set, cancelling only clears the pending item.
        if (this.owner.asyncTask != null) {
            this.owner.asyncTask.cancel(true);
            // cancel(true) may interrupt the worker thread; the field is then cleared so the owner
            // keeps no cancelled task.
            this.owner.asyncTask = null;
        }
        this.owner.pendingItem = null;
    }
}

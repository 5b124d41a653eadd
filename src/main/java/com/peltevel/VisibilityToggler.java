/*
 * Flips the owner's current time label between visible and invisible on each run, tracking the
 * state in currentTimeHidden.
 */
package com.peltevel;

import android.view.View;

final class VisibilityToggler
implements Runnable {
    final Audio45900 owner;

    VisibilityToggler(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void run() {
        if (this.owner.currentTimeView == null) return;
        if (this.owner.currentTimeHidden) {
            this.owner.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
            this.owner.currentTimeView.setVisibility(View.INVISIBLE);
        }
        this.owner.currentTimeHidden = !this.owner.currentTimeHidden;
    }
}

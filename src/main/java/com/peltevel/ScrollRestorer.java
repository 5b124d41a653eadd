/*
 * Runnable that scrolls a ScrollView to the vertical offset its owner has stored.
 */
package com.peltevel;

import android.widget.ScrollView;

final class ScrollRestorer
implements Runnable {
    final Audio45900 owner;
    final ScrollView scrollView;

    ScrollRestorer(Audio45900 audio45900, ScrollView scrollView) {
        this.owner = audio45900;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The offset is read when run() executes, not at construction.
        this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
    }
}

/*
 * Starts an animation on a view when the runnable runs later, holding the view weakly so a pending
 * run does not keep it alive.
 */
package com.peltevel;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Returns quietly if the view has been collected, no animation was given, or the view is
        // GONE.
        View view = this.viewRef.get();
        if (view == null) return;
        if (this.animation == null) return;
        if (view.getVisibility() == View.GONE) return;
        view.startAnimation(this.animation);
    }
}

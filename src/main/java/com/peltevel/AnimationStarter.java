package com.peltevel;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View)this.viewRef.get();
        Animation animation = this.animation;
        if (view == null) return;
        if (animation == null) return;
        if (view.getVisibility() == 8) return;
        view.startAnimation(animation);
    }
}

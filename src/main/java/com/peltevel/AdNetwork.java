/*
 * Base for one ad network: a subclass loads an ad alone or into a view group, shows it, reports
 * whether it is available and names its view and layout ids.
 */
package com.peltevel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

abstract class AdNetwork {
    AdEventListener eventListener;
    boolean fallbackMode;

    public abstract boolean loadAd(Activity activity);

    public abstract boolean loadAdIntoGroup(Activity activity, ViewGroup viewGroup, AdCallback adCallback);

    protected abstract boolean showAd(Activity activity, View view);

    protected abstract boolean isAvailable();

    protected abstract int getViewId();

    protected abstract int getLayoutId();

    /**
     * The lifecycle hooks do nothing unless a network overrides them.
     */
    void onActivityStarted(Activity activity) {
    }

    void onActivityResumed(Activity activity) {
    }

    void onActivityStopped(Activity activity) {
    }
}

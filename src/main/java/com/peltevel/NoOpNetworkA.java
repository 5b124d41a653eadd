package com.peltevel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder network: it never loads or shows, every call returns false, and both ids are 0.
 */
public final class NoOpNetworkA
extends AdNetwork
{
    @Override
    public final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    public final boolean loadAdIntoGroup(Activity activity, ViewGroup viewGroup, AdCallback adCallback) {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity, View view) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getViewId() {
        return 0;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }
}

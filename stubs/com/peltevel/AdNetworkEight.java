// Stand-in for an outside ad network SDK adapter: it loads and shows no ad
package com.peltevel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AdNetworkEight extends AdNetwork {
    public boolean loadAd(Activity activity) { return false; }
    public boolean loadAdIntoGroup(Activity activity, ViewGroup viewGroup, AdCallback adCallback) { return false; }
    protected boolean showAd(Activity activity, View view) { return false; }
    protected boolean isAvailable() { return false; }
    protected int getViewId() { return 0; }
    protected int getLayoutId() { return 0; }
}

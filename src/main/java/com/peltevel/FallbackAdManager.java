/*
 * Chooses the next fallback ad network for a view and forwards activity lifecycle events to each
 * adapter it holds. All state is static, so every instance shares one fallback cursor and one set
 * of adapters. resetFallbackIndex rewinds the cursor, and getNextFallbackNetwork advances it
 * before scanning the remaining slots up to maxFallbackIndex. A picked adapter is given this
 * manager as its listener, flagged as a fallback, and shown in the child view its id names. The
 * three onActivity methods skip every adapter slot that is still null.
 */
package com.peltevel;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements AdEventListener {
    /**
     * Shared cursor into the fallback order. It is 0 after a reset, and each
     * getNextFallbackNetwork call with a view raises it by one before scanning.
     */
    private static int currentFallbackIndex = 0;
    /**
     * Lazily created adapters, one per slot. Only fallbackAdapter6 is assigned in this class; the
     * lifecycle methods skip any slot that is still null.
     */
    private static AdNetworkOne fallbackAdapter1;
    private static AdNetworkTwo fallbackAdapter2;
    private static AdNetworkThree fallbackAdapter3;
    private static AdNetworkFour fallbackAdapter4;
    private static AdNetworkFive fallbackAdapter5;
    private static AdNetworkSix fallbackAdapter6;
    private static AdNetworkSeven fallbackAdapter7;
    private static NoOpNetworkC fallbackAdapter8;
    private static AdNetworkEight fallbackAdapter9;
    private static NoOpNetworkD fallbackAdapter10;
    private static AdNetworkNine fallbackAdapter11;
    private static NoOpNetworkB fallbackAdapter12;
    private static NoOpNetworkA fallbackAdapter13;
    private static AdNetworkTen fallbackAdapter14;
    /**
     * Last slot the scan visits, inclusive; set once in the static block.
     */
    private static final int maxFallbackIndex;
    private static final boolean debugEnabled = false;
    private static final boolean testMode = false;
    /**
     * Per-network slot numbers. Each starts at -1 except networkIndex6, which starts at 0.
     */
    private static int networkIndex1 = -1;
    private static int networkIndex2 = -1;
    private static int networkIndex3 = -1;
    private static int networkIndex4 = -1;
    private static int networkIndex5 = -1;
    private static int networkIndex6 = 0;
    private static int networkIndex7 = -1;
    private static int networkIndex8 = -1;
    private static int networkIndex9 = -1;
    private static int networkIndex10 = -1;
    private static int networkIndex11 = -1;
    private static int networkIndex12 = -1;
    private static int networkIndex13 = -1;
    private static int networkIndex14 = -1;
    private static int networkIndex15 = -1;
    private static int networkIndex16 = -1;
    private static int networkIndex17 = -1;
    private static int networkIndex18 = -1;
    private static int networkIndex19 = -1;
    private static int networkIndex20 = -1;
    private static int networkIndex21 = -1;
    private static int networkIndex22 = -1;
    private static int networkIndex23 = -1;
    private static int networkIndex24 = -1;
    private static int networkIndex25 = -1;
    private static int networkIndex26 = -1;
    private static int networkIndex27 = -1;
    private static int networkIndex28 = -1;
    private static boolean loadPending = false;

    static {
        // Both branches lose to 9: with debugEnabled false this is max(0, 9) = 9, and with true it
        // would be max(1, 9) = 9.
        maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);
    }

    /**
     * Rewinds the shared cursor, so the next getNextFallbackNetwork call scans from slot 1 again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Does nothing for a null view. Otherwise the cursor is advanced first, so slots already tried
     * are skipped. After a reset the first call scans slots 1 to 9 and the second scans 2 to 9;
     * once the cursor passes 9, the loop body no longer runs.
     */
    @Override
    public final void getNextFallbackNetwork(Activity activity, View view) {
        if (view != null) {
            currentFallbackIndex = currentFallbackIndex + 1;
            AdNetwork network = null;
            for (int i = currentFallbackIndex; i <= maxFallbackIndex; ++i) {
                // LeadBolt is the only fallback candidate
                if (!debugEnabled || i != -1) continue;
                // Created on first selection and kept in the static slot, so later fallbacks and
                // the lifecycle methods reuse the same adapter object.
                if (fallbackAdapter6 == null) {
                    fallbackAdapter6 = new AdNetworkSix();
                }
                network = fallbackAdapter6;
                break;
            }
            if (network != null) {
                // Sets this manager as the adapter's listener and marks it as running in fallback
                // mode before anything is shown.
                network.eventListener = this;
                network.fallbackMode = true;
            }
            if (network != null) {
                // The adapter's own view id locates its ad container inside the given view. If no
                // such child exists, nothing is shown and the cursor stays advanced.
                View adView = ViewUtils.findView(view, network.getViewId());
                if (adView != null) {
                    network.showAd(activity, adView);
                    return;
                }
            }
        }
    }

    static void initNetworks() {
    }

    /**
     * Forwards the resume event to each adapter that has been created, in slot order 1 to 14. A
     * null slot is skipped rather than instantiated, so calling this before any fallback touches
     * nothing.
     */
    static void onActivityResume(Activity activity) {
        if (fallbackAdapter1 != null) {
            fallbackAdapter1.onActivityResumed(activity);
        }
        if (fallbackAdapter2 != null) {
            fallbackAdapter2.onActivityResumed(activity);
        }
        if (fallbackAdapter3 != null) {
            fallbackAdapter3.onActivityResumed(activity);
        }
        if (fallbackAdapter4 != null) {
            fallbackAdapter4.onActivityResumed(activity);
        }
        if (fallbackAdapter5 != null) {
            fallbackAdapter5.onActivityResumed(activity);
        }
        if (fallbackAdapter6 != null) {
            fallbackAdapter6.onActivityResumed(activity);
        }
        if (fallbackAdapter7 != null) {
            fallbackAdapter7.onActivityResumed(activity);
        }
        if (fallbackAdapter8 != null) {
            fallbackAdapter8.onActivityResumed(activity);
        }
        if (fallbackAdapter9 != null) {
            fallbackAdapter9.onActivityResumed(activity);
        }
        if (fallbackAdapter10 != null) {
            fallbackAdapter10.onActivityResumed(activity);
        }
        if (fallbackAdapter11 != null) {
            fallbackAdapter11.onActivityResumed(activity);
        }
        if (fallbackAdapter12 != null) {
            fallbackAdapter12.onActivityResumed(activity);
        }
        if (fallbackAdapter13 != null) {
            fallbackAdapter13.onActivityResumed(activity);
        }
        if (fallbackAdapter14 != null) {
            fallbackAdapter14.onActivityResumed(activity);
        }
    }

    /**
     * Uses the same null-skipping fan-out as onActivityResume, for the start event and in the same
     * slot order.
     */
    static void onActivityStart(Activity activity) {
        if (fallbackAdapter1 != null) {
            fallbackAdapter1.onActivityStarted(activity);
        }
        if (fallbackAdapter2 != null) {
            fallbackAdapter2.onActivityStarted(activity);
        }
        if (fallbackAdapter3 != null) {
            fallbackAdapter3.onActivityStarted(activity);
        }
        if (fallbackAdapter4 != null) {
            fallbackAdapter4.onActivityStarted(activity);
        }
        if (fallbackAdapter5 != null) {
            fallbackAdapter5.onActivityStarted(activity);
        }
        if (fallbackAdapter6 != null) {
            fallbackAdapter6.onActivityStarted(activity);
        }
        if (fallbackAdapter7 != null) {
            fallbackAdapter7.onActivityStarted(activity);
        }
        if (fallbackAdapter8 != null) {
            fallbackAdapter8.onActivityStarted(activity);
        }
        if (fallbackAdapter9 != null) {
            fallbackAdapter9.onActivityStarted(activity);
        }
        if (fallbackAdapter10 != null) {
            fallbackAdapter10.onActivityStarted(activity);
        }
        if (fallbackAdapter11 != null) {
            fallbackAdapter11.onActivityStarted(activity);
        }
        if (fallbackAdapter12 != null) {
            fallbackAdapter12.onActivityStarted(activity);
        }
        if (fallbackAdapter13 != null) {
            fallbackAdapter13.onActivityStarted(activity);
        }
        if (fallbackAdapter14 != null) {
            fallbackAdapter14.onActivityStarted(activity);
        }
    }

    /**
     * Stop counterpart of onActivityStart; adapters receive the event in the same slot order and
     * null slots are skipped.
     */
    static void onActivityStop(Activity activity) {
        if (fallbackAdapter1 != null) {
            fallbackAdapter1.onActivityStopped(activity);
        }
        if (fallbackAdapter2 != null) {
            fallbackAdapter2.onActivityStopped(activity);
        }
        if (fallbackAdapter3 != null) {
            fallbackAdapter3.onActivityStopped(activity);
        }
        if (fallbackAdapter4 != null) {
            fallbackAdapter4.onActivityStopped(activity);
        }
        if (fallbackAdapter5 != null) {
            fallbackAdapter5.onActivityStopped(activity);
        }
        if (fallbackAdapter6 != null) {
            fallbackAdapter6.onActivityStopped(activity);
        }
        if (fallbackAdapter7 != null) {
            fallbackAdapter7.onActivityStopped(activity);
        }
        if (fallbackAdapter8 != null) {
            fallbackAdapter8.onActivityStopped(activity);
        }
        if (fallbackAdapter9 != null) {
            fallbackAdapter9.onActivityStopped(activity);
        }
        if (fallbackAdapter10 != null) {
            fallbackAdapter10.onActivityStopped(activity);
        }
        if (fallbackAdapter11 != null) {
            fallbackAdapter11.onActivityStopped(activity);
        }
        if (fallbackAdapter12 != null) {
            fallbackAdapter12.onActivityStopped(activity);
        }
        if (fallbackAdapter13 != null) {
            fallbackAdapter13.onActivityStopped(activity);
        }
        if (fallbackAdapter14 != null) {
            fallbackAdapter14.onActivityStopped(activity);
        }
    }

    static void validateNetworks() {
    }

    static void refreshNetworks() {
    }
}

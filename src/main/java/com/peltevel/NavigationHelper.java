/*
 * Static activity hooks: navigate starts the wrapped intent from the given activity, and start,
 * resume and stop pass the activity to the matching FallbackAdManager call. Every other hook is
 * empty, so calling it at any point does nothing.
 */
package com.peltevel;

import android.app.Activity;

final class NavigationHelper {
    static void prepare() {
    }

    static void navigate(Activity activity, IntentWrapper intentWrapper) {
        activity.startActivity(intentWrapper.intent);
    }

    static void onBackPressed(Activity activity) {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
        FallbackAdManager.onActivityStart(activity);
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
        FallbackAdManager.onActivityResume(activity);
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
        FallbackAdManager.onActivityStop(activity);
    }

    static void onDestroy(Activity activity) {
    }
}

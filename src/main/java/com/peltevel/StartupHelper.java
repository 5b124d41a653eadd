package com.peltevel;

import android.app.Activity;

/**
 * Holds only a static hook; the class is final and keeps no state.
 */
final class StartupHelper {
    // Hook for work at the screen's start; the app has none
    static void onCreate(Activity activity) {
    }
}

package com.peltevel;

import android.content.Context;

final class ActionBarHelper {
    // The app keeps no other style than the one asked for
    String getStyle(Context context, String defaultStyle) {
        return defaultStyle;
    }
}

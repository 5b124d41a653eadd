/*
 * Fallback hooks that an AdNetwork keeps as eventListener, to reset or advance.
 */
package com.peltevel;

import android.app.Activity;
import android.view.View;

interface AdEventListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View view);
}

/*
 * Static wrapper around View.findViewById for looking up a child view.
 */
package com.peltevel;

import android.view.View;

final class ViewUtils {
    static View findView(View view, int id) {
        return view.findViewById(id);
    }
}

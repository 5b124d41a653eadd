/*
 * Shows a drawable resource in an image view, fetched with no theme applied.
 */
package com.peltevel;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageUtils {
    static void loadImage(ImageView imageView, Resources resources, int resId) {
        imageView.setImageDrawable(resources.getDrawable(resId, null));
    }
}

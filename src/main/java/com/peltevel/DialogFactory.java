package com.peltevel;

import android.app.Activity;
import android.app.Dialog;

final class DialogFactory {
    // Dialog 0: nothing shows it, so a plain dialog
    static Dialog create(Activity activity) {
        return new Dialog(activity);
    }
}

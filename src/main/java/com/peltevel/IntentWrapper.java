/*
 * Pairs an activity with an intent; NavigationHelper.navigate starts the held intent.
 */
package com.peltevel;

import android.app.Activity;
import android.content.Intent;

final class IntentWrapper {
    final Activity activity;
    final Intent intent;

    IntentWrapper(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}

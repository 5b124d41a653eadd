/*
 * Starts screens for the app, either from a ready Intent or from a class name resolved inside the
 * app's package. Both Activity paths call NavigationHelper.prepare before
 * NavigationHelper.navigate and wrap the Intent together with the source activity. A name that
 * resolves to a class that is not an Activity is instead instantiated, and its runIntent methods
 * are called reflectively.
 */
package com.peltevel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
    /**
     * Prepares navigation first, then hands the intent, wrapped with its activity, to the helper.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        NavigationHelper.prepare();
        NavigationHelper.navigate(activity, new IntentWrapper(activity, intent));
    }

    public static void launchActivityByName(Activity sourceActivity, String className, String newActivityName) {
        // The class name is relative to the package name: for package com.example and className
        // Player, the lookup is com.example.Player.
        String fullClassName = sourceActivity.getPackageName() + "." + className;
        try {
            Class<?> targetClass = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(sourceActivity, targetClass);
                // CLEAR_TOP reuses an existing instance of the target in the back stack and
                // removes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavigationHelper.prepare();
                NavigationHelper.navigate(sourceActivity, new IntentWrapper(sourceActivity, intent));
            } else {
                // Other classes are instantiated and every runIntent method is invoked with the activity
                Object instance = targetClass.newInstance();
                for (Method method : targetClass.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // Each runIntent is invoked with the activity as its single argument.
                            // An exception thrown inside it is printed, and the loop moves on to
                            // the next matching method.
                            method.invoke(instance, sourceActivity);
                        }
                        catch (InvocationTargetException invocationTargetException) {
                            invocationTargetException.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException classNotFoundException) {
            // newActivityName is used only in this log message.
            String message = "Unknown class '" + fullClassName + "' for '" + newActivityName + "' activity.";
            Log.e("ActivityLauncher", message);
        }
        catch (InstantiationException | IllegalAccessException exception) {
            // Construction failures are printed, not rethrown, so the caller gets no signal that
            // nothing was launched.
            exception.printStackTrace();
        }
    }

}

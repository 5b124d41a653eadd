package com.peltevel;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

final class ThemeHelper {
    // The app's own theme, from the manifest
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    static String getThemeTitle(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    // The app's one style, classic: icon and title
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String style) {
        int options = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
        actionBar.setDisplayOptions(homeAsUp ? options | ActionBar.DISPLAY_HOME_AS_UP : options);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getThemeTitle(activity, themeId));
    }

    static void updateActionBar(ActionBar actionBar, int themeId) {
        actionBar.setTitle(getThemeTitle(actionBar.getThemedContext(), themeId));
    }

    // No menu item of the app is a theme item
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}

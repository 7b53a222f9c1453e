package com.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Status and navigation bar looks. A light bar has dark icons, for a light background behind it.
 * The spacer views stand in the layout where the system bars draw over the content.
 */
public class StatusBarUtil {

    private StatusBarUtil() {
    }

    public static void setLightStatusBar(Window window, boolean light) {
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public static void setLightMode(Window window, boolean light) {
        setLightStatusBar(window, light);
    }

    // dark: dark status bar icons.
    public static void setStatusBarDarkMode(Window window, boolean dark) {
        setLightStatusBar(window, dark);
    }

    public static void setStatusBarStyle(Window window, boolean light) {
        setLightStatusBar(window, light);
    }

    public static void setLightNavigationBar(Context context, Window window, boolean light) {
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }

    public static void setBarViewColor(View barView, int color) {
        if (barView != null) {
            barView.setBackgroundColor(color);
        }
    }
}

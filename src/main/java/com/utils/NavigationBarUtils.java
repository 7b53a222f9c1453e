/*
 * Classifies system navigation as three-button, two-button or gesture. On API 29 and above it
 * first reads the secure "navigation_mode" setting. If the API is older, or that value is missing
 * or out of range, it falls back to the root view's navigation-bar insets.
 */
package com.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class NavigationBarUtils {
    // 三键导航
    public static final int NAV_THREE_BUTTON = 0;
    // 两键导航
    public static final int NAV_TWO_BUTTON = 1;
    // 手势导航
    public static final int NAV_GESTURE = 2;
    // 未知
    public static final int NAV_UNKNOWN = -1;

    public static int getNavigationMode(Context context, View view) {
        // 优先 API 29 方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(), "navigation_mode");
                // 0:三键, 1:两键, 2:手势
                if (mode == NAV_THREE_BUTTON || mode == NAV_TWO_BUTTON || mode == NAV_GESTURE) {
                    return mode;
                }
            } catch (Settings.SettingNotFoundException e) {
                // 找不到设置项
            }
        }

        // 如果没有，再用 WindowInsetsCompat 检测
        if (view != null) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            if (insets != null) {
                int bottomSize = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom; // 手势模式下底部导航高度为0
                // A zero bottom inset is taken as gesture mode and any other height as
                // three-button, so this path never reports two-button. Insets are null for a view
                // not attached to a window, which gives NAV_UNKNOWN.
                if (bottomSize == 0) {
                    return NAV_GESTURE;
                } else {
                    return NAV_THREE_BUTTON;
                }
            }
        }

        return NAV_UNKNOWN;
    }

    // 判断是否是手势导航
    public static boolean isGestureNavigation(Context context, View rootView) {
        return getNavigationMode(context, rootView) == NAV_GESTURE;
    }
}

package com.utils.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * 图片占位样式
 */
public class ImageStyleUtils {

    /**
     * 纯色圆角占位图
     *
     * @param color  颜色（0 为透明）
     * @param radius 圆角半径 px
     */
    public static Drawable create(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}

/*
 * Static factories that build GradientDrawable rectangles and ovals, a layered shadow card and
 * StateListDrawable selectors in code. Nearly every public method delegates to a few private
 * builders. shape makes a solid rectangle from either one radius with an optional stroke or an
 * 8-value radii array; gradientShape makes a left-to-right gradient; states pairs a pressed
 * drawable with a normal one; and getCornerRadii builds the radii arrays. dp scales by screen
 * density. Each call builds new drawables; the only shared state is the constant state arrays.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 代码生成背景（圆角、描边、渐变、按压态）的工具类
 * <p>
 * 约定：带 Context 的方法里圆角半径是 dp（名字或调用处写明 px 的除外），描边宽度是 px；
 * 只带颜色和 float[] 的方法，float[] 是 GradientDrawable 的 8 个圆角半径（px）。
 */
public class DrawableUtils {

    /** 圆角的位置 */
    public enum CornerPosition {
        /**
         * TOP_ALL and BOTTOM_ALL round both corners of one edge; each of the last four rounds a
         * single corner.
         */
        ALL, TOP_ALL, BOTTOM_ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /** 圆角的位置（cornerRadii 的另一种写法） */
    public enum Corners {
        /**
         * The names must match constants in CornerPosition, because cornerRadii converts between
         * them by name.
         */
        ALL, TOP_ALL, BOTTOM_ALL
    }

    /**
     * Pressed and selected both lead to the same pressed drawable in states.
     */
    private static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED = new int[]{android.R.attr.state_selected};
    /**
     * An empty state set matches every state, so it has to be the last entry added to a
     * StateListDrawable.
     */
    private static final int[] STATE_NORMAL = new int[]{};

    /**
     * Multiplies by the display density: 8dp at density 2.75 gives 22.0px.
     */
    private static float dp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** 按压态颜色：比原色暗一些，透明度不变 */
    private static int pressedColor(int color) {
        // Each colour channel is scaled to nine tenths with integer division, so red 200, green
        // 100 and blue 250 become 180, 90 and 225. A fully transparent colour gets alpha 0x20 so
        // the pressed state is still visible; any other alpha is kept.
        return Color.argb(Color.alpha(color) == 0 ? 0x20 : Color.alpha(color),
                Color.red(color) * 9 / 10, Color.green(color) * 9 / 10, Color.blue(color) * 9 / 10);
    }

    private static GradientDrawable shape(int color, float radiusPx, int strokeColor, int strokeWidthPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        // A width of 0 or less means no stroke, and strokeColor is then ignored.
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    private static GradientDrawable shape(int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // Null radii leave square corners.
        if (radii != null) {
            drawable.setCornerRadii(radii);
        }
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry that matches, so pressed and selected are added
     * before the catch-all normal entry.
     */
    private static StateListDrawable states(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_PRESSED, pressed);
        drawable.addState(STATE_SELECTED, pressed);
        drawable.addState(STATE_NORMAL, normal);
        return drawable;
    }

    private static GradientDrawable gradientShape(int[] colors, float[] radii) {
        // Colours are spread evenly from left to right.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        drawable.setShape(GradientDrawable.RECTANGLE);
        if (radii != null) {
            drawable.setCornerRadii(radii);
        }
        return drawable;
    }

    // ---------------------------------------------------------------- 圆角数组

    /**
     * 按位置生成 8 个圆角半径
     *
     * @param radius 半径 dp
     */
    public static float[] getCornerRadii(Context context, int radius, CornerPosition position) {
        // Radius is in dp and converted once here; it is the same for every rounded corner.
        float r = dp(context, radius);
        boolean tl = false, tr = false, br = false, bl = false;
        switch (position) {
            case ALL:
                tl = tr = br = bl = true;
                break;
            case TOP_ALL:
                tl = tr = true;
                break;
            case BOTTOM_ALL:
                br = bl = true;
                break;
            case TOP_LEFT:
                tl = true;
                break;
            case TOP_RIGHT:
                tr = true;
                break;
            case BOTTOM_LEFT:
                bl = true;
                break;
            case BOTTOM_RIGHT:
                br = true;
                break;
        }
        // GradientDrawable reads the radii as x, y pairs for top-left, top-right, bottom-right and
        // bottom-left in that order. A 10dp radius at density 2 with TOP_ALL gives {20, 20, 20,
        // 20, 0, 0, 0, 0}.
        float a = tl ? r : 0, b = tr ? r : 0, c = br ? r : 0, d = bl ? r : 0;
        return new float[]{a, a, b, b, c, c, d, d};
    }

    /**
     * Same radii as getCornerRadii.
     */
    public static float[] cornerRadii(Context context, int radius, CornerPosition position) {
        return getCornerRadii(context, radius, position);
    }

    public static float[] cornerRadii(Context context, int radius, Corners corners) {
        // Converts by constant name, so ALL, TOP_ALL and BOTTOM_ALL give the same arrays as their
        // CornerPosition counterparts.
        return getCornerRadii(context, radius, CornerPosition.valueOf(corners.name()));
    }

    /**
     * Same result as getCornerRadii.
     */
    public static float[] createCornerRadii(Context context, int radius, CornerPosition position) {
        return getCornerRadii(context, radius, position);
    }

    /**
     * Returns the radii array from getCornerRadii, not a drawable.
     */
    public static float[] createCornerDrawable(Context context, int radius, CornerPosition position) {
        return getCornerRadii(context, radius, position);
    }

    // ---------------------------------------------------------------- 纯色圆角（半径 dp）

    public static GradientDrawable createRoundDrawable(Context context, int color, int radius) {
        // Radius in dp and no stroke. At density 3, a radius of 6 gives 18px corners.
        return shape(color, dp(context, radius), 0, 0);
    }

    /**
     * Every method from here to createColorBackground returns createRoundDrawable's result for the
     * same arguments.
     */
    public static GradientDrawable createRoundedBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    /**
     * Same as createRoundDrawable; the five-argument createBackground takes radius first instead.
     */
    public static GradientDrawable createBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable getRoundDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createRoundRectDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createRoundRect(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    /**
     * Same as createRoundDrawable; the array form of createSolidBackground takes radii already in
     * px.
     */
    public static GradientDrawable createSolidBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable roundRectDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createRoundBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable roundRect(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable roundedBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable getRoundRectDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable getRoundedDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createFillDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable roundDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createSolidDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createRoundSolid(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    /**
     * Same as createRoundDrawable: solid colour, dp radius, no stroke.
     */
    public static GradientDrawable createShape(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createFilledDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createSolidRoundDrawable(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    public static GradientDrawable createColorBackground(Context context, int color, int radius) {
        return createRoundDrawable(context, color, radius);
    }

    /** 纯色圆角，半径已是 px */
    public static GradientDrawable createSolidRadiusBackground(Context context, int color, int radiusPx) {
        // The radius is used as given, with no density scaling, so a radius of 6 is 6px on every
        // screen.
        return shape(color, radiusPx, 0, 0);
    }

    // ---------------------------------------------------------------- 描边圆角（半径 dp，描边 px）

    public static GradientDrawable createStrokeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        // Radius is scaled to px; stroke width is used as given. At density 3, radius 4 and stroke
        // 2 give 12px corners and a 2px line.
        return shape(color, dp(context, radius), strokeColor, strokeWidth);
    }

    /**
     * In this five-argument form the radius comes before the colour, the reverse of the
     * three-argument createRoundDrawable.
     */
    public static GradientDrawable createRoundDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundedBackground(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundedDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    /**
     * Every method from here to getStrokeRectDrawable returns createStrokeDrawable's result for
     * the same arguments.
     */
    public static GradientDrawable createBackground(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundRectDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable roundRectDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundBackground(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    /**
     * Same as createStrokeDrawable: dp radius, px stroke.
     */
    public static GradientDrawable getStrokeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeRoundRect(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundStroke(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable getRoundStrokeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundStrokeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokedRoundRect(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable getStrokeRoundDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeBackground(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundRectStrokeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable strokeRoundRect(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    /**
     * Same as createStrokeDrawable; passing a stroke width of 0 leaves the fill without a border.
     */
    public static GradientDrawable createShapeDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeRoundRectDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createBorderedDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStrokeRect(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable createBorderBackground(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable strokeRoundDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable roundedBackgroundWithStroke(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    public static GradientDrawable getStrokeRectDrawable(Context context, int radius, int color, int strokeColor, int strokeWidth) {
        return createStrokeDrawable(context, radius, color, strokeColor, strokeWidth);
    }

    /** 1px 描边的圆角 */
    public static GradientDrawable createRoundedRectDrawable(Context context, int radius, int color, int strokeColor) {
        // The stroke is a fixed 1px at any density; only the radius is scaled.
        return createStrokeDrawable(context, radius, color, strokeColor, 1);
    }

    /** 圆点（小红点）：size dp 为直径 */
    public static GradientDrawable createDotDrawable(Context context, int size, int color, int strokeColor, int strokeWidth) {
        // The shape starts as an unrounded rectangle and is then switched to OVAL. setSize gives
        // it an intrinsic size, so 8dp at density 2 measures 16x16.
        GradientDrawable drawable = shape(color, 0, strokeColor, strokeWidth);
        drawable.setShape(GradientDrawable.OVAL);
        int px = (int) dp(context, size);
        drawable.setSize(px, px);
        return drawable;
    }

    /** 带阴影的圆角卡片：阴影色画在底层，内容层向内缩 shadowSize dp */
    public static Drawable getShadowDrawable(Context context, int radius, int color, int shadowColor, int shadowSize) {
        // The shadow layer's radius is the card radius plus the inset, so its curve follows the
        // card's corners from outside.
        float r = dp(context, radius);
        int inset = (int) dp(context, shadowSize);
        GradientDrawable shadow = shape(shadowColor, r + inset, 0, 0);
        GradientDrawable content = shape(color, r, 0, 0);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadow, content});
        // The content layer is inset by the full shadow on the left and right, by half on top and
        // by one and a half below, so the shadow shows mostly under the card. With an 8px inset
        // that is 8, 4, 8 and 12.
        drawable.setLayerInset(1, inset, inset / 2, inset, inset + inset / 2);
        return drawable;
    }

    /** 起止两色的渐变背景，带第三色 1dp 描边，圆角 8dp */
    public static GradientDrawable createGradientBackground(Context context, int startColor, int endColor, int strokeColor) {
        // Built with the gradient constructor instead of shape, so the shape stays
        // GradientDrawable's default rectangle. The radius is a fixed 8dp and the stroke a fixed
        // 1dp, which is 3px at density 3.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        drawable.setCornerRadius(dp(context, 8));
        drawable.setStroke((int) dp(context, 1), strokeColor);
        return drawable;
    }

    // ---------------------------------------------------------------- 纯色 + 圆角数组

    public static GradientDrawable createCornerDrawable(int color, float[] radii) {
        // The radii array is passed straight to GradientDrawable in px and should hold the 8
        // values built by getCornerRadii.
        return shape(color, radii);
    }

    /**
     * Every method from here to createCornerMask returns shape(color, radii).
     */
    public static GradientDrawable createRoundDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createRoundedBackground(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createRoundedDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createBackground(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createSolidBackground(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable getCornerDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    /**
     * Same as shape(color, radii); null radii give square corners.
     */
    public static GradientDrawable createDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createWithRadii(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable createRadiiDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable solidRoundedDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable cornerRect(int color, float[] radii) {
        return shape(color, radii);
    }

    public static GradientDrawable shapeDrawable(int color, float[] radii) {
        return shape(color, radii);
    }

    /**
     * Same solid rectangle as the other array forms.
     */
    public static GradientDrawable createCornerMask(int color, float[] radii) {
        return shape(color, radii);
    }

    // ---------------------------------------------------------------- 渐变

    public static GradientDrawable createGradient(int[] colors, float[] radii) {
        // Every gradient method here returns gradientShape(colors, radii).
        return gradientShape(colors, radii);
    }

    public static GradientDrawable gradient(int[] colors, float[] radii) {
        return gradientShape(colors, radii);
    }

    public static GradientDrawable createGradientDrawable(int[] colors, float[] radii) {
        return gradientShape(colors, radii);
    }

    public static GradientDrawable gradientBackground(int[] colors, float[] radii) {
        return gradientShape(colors, radii);
    }

    /**
     * Builds a new drawable; nothing is applied to an existing view.
     */
    public static GradientDrawable applyGradient(int[] colors, float[] radii) {
        return gradientShape(colors, radii);
    }

    // ---------------------------------------------------------------- 按压 / 选中态

    /** 按下（或选中）时用 pressedColor，平时用 normalColor */
    public static StateListDrawable createPressedDrawable(int normalColor, int pressedColor, float[] radii) {
        // Both states share one radii array, so the pressed look changes only the colour.
        return states(shape(pressedColor, radii), shape(normalColor, radii));
    }

    /**
     * Same as createPressedDrawable; the Context overload below darkens one colour instead.
     */
    public static StateListDrawable createStateBackground(int normalColor, int pressedColor, float[] radii) {
        return createPressedDrawable(normalColor, pressedColor, radii);
    }

    /** 纯色圆角（dp），按下时颜色变暗 */
    public static StateListDrawable createStateBackground(Context context, int color, int radius) {
        // The radius is converted once and used by both drawables.
        float r = dp(context, radius);
        return states(shape(pressedColor(color), r, 0, 0), shape(color, r, 0, 0));
    }

    /**
     * Same as the Context form of createStateBackground.
     */
    public static StateListDrawable createStateListDrawable(Context context, int color, int radius) {
        return createStateBackground(context, color, radius);
    }

    public static StateListDrawable createSelectorDrawable(Context context, int color, int radius) {
        return createStateBackground(context, color, radius);
    }

    /** 纯色圆角（半径 px），按下时颜色变暗 */
    public static StateListDrawable createSolidStateDrawable(Context context, int color, int radiusPx) {
        // Like createStateBackground, but the radius is used as given in px.
        return states(shape(pressedColor(color), radiusPx, 0, 0), shape(color, radiusPx, 0, 0));
    }

    /**
     * Same as createSolidStateDrawable; the radius is px.
     */
    public static StateListDrawable createSolidSelector(Context context, int color, int radiusPx) {
        return createSolidStateDrawable(context, color, radiusPx);
    }

    /** 描边圆角（半径、描边都是 px），按下时底色变暗 */
    public static StateListDrawable createStrokeStateDrawable(Context context, int radiusPx, int color, int strokeColor, int strokeWidth) {
        // Both states keep the same stroke; only the fill is darkened when pressed. Neither radius
        // nor stroke is density-scaled here.
        return states(shape(pressedColor(color), radiusPx, strokeColor, strokeWidth),
                shape(color, radiusPx, strokeColor, strokeWidth));
    }

    /**
     * Same as createStrokeStateDrawable.
     */
    public static StateListDrawable createStrokeSelector(Context context, int radiusPx, int color, int strokeColor, int strokeWidth) {
        return createStrokeStateDrawable(context, radiusPx, color, strokeColor, strokeWidth);
    }

    /**
     * Same as createStrokeStateDrawable, with px radius and px stroke.
     */
    public static StateListDrawable createStateDrawable(Context context, int radiusPx, int color, int strokeColor, int strokeWidth) {
        return createStrokeStateDrawable(context, radiusPx, color, strokeColor, strokeWidth);
    }
}

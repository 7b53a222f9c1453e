/*
 * One selectable row: an icon, a text column (title, subtitle, jump note) and a right-aligned
 * price column (price, struck-out original price, "Subsidised", "Limited"), with a divider below.
 * Every text view starts hidden. The style setters fill a view and set whether it shows: title and
 * subtitle always show, price and original price show as the caller says. The other setters only
 * toggle visibility or change text. Icon and padding sizes are given in dp and turned into pixels
 * with the density. setAmount, setOriginalAmount and setImageSize just pass their arguments on to
 * setPrice, setOriginalPrice and setIconSize.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One answer of a notice question: its radio or check icon, title and subtitle, price (with
 * the struck-out original when subsidised), the "subsidised" and "limited" marks, the note of
 * where the answer jumps to, and a divider below.
 */
public class CustomSelectButton extends LinearLayout {

    /**
     * Read once from the display metrics; dp() uses it for every size conversion.
     */
    private final float density;
    private final ImageView icon;
    private final TextView title, subtitle, price, originalPrice, support, numberLimit, skipTips;
    private final View divider;
    private final LinearLayout row;

    public CustomSelectButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        density = context.getResources().getDisplayMetrics().density;
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        // The icon starts as a 23 dp square until setIcon or setIconSize replaces its layout
        // params.
        row.addView(icon, new LayoutParams(dp(23), dp(23)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(8), dp(8), dp(8), dp(8));
        title = text(texts);
        subtitle = text(texts);
        skipTips = text(texts);
        skipTips.setTextColor(Color.parseColor("#F5A623"));
        // Width 0 with weight 1 gives the text column all the space left in the row, which pushes
        // the price column to the right edge.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout prices = new LinearLayout(context);
        prices.setOrientation(VERTICAL);
        prices.setGravity(Gravity.END);
        price = text(prices);
        originalPrice = text(prices);
        // Adds the strike-through to the flags already set; style() never changes paint flags, so
        // the line stays through every restyle.
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        support = text(prices);
        support.setText("Subsidised");
        numberLimit = text(prices);
        numberLimit.setText("Limited");
        row.addView(prices);
        addView(row);
        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
        // The divider is 1 pixel tall, not 1 dp.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    private int dp(float v) {
        return (int) (v * density);
    }

    /**
     * Each view starts GONE, so only what a setter makes visible takes up space.
     */
    private TextView text(LinearLayout parent) {
        TextView t = new TextView(getContext());
        t.setVisibility(GONE);
        parent.addView(t);
        return t;
    }

    /**
     * The color must be a string Color.parseColor accepts, such as "#282828", or the call throws
     * IllegalArgumentException. Size is in sp. A null typeface with the style keeps the default
     * family.
     */
    private static void style(TextView view, String text, String color, int size, boolean bold, boolean visible) {
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(size);
        view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(String text, String color, int size, boolean bold) {
        style(title, text, color, size, bold, true);
    }

    public void setSubtitle(String text, String color, int size, boolean bold) {
        style(subtitle, text, color, size, bold, true);
    }

    public void setPrice(String text, String color, int size, boolean bold, boolean visible) {
        style(price, text, color, size, bold, visible);
    }

    public void setAmount(String text, String color, int size, boolean bold, boolean visible) {
        setPrice(text, color, size, bold, visible);
    }

    public void setOriginalPrice(String text, String color, int size, boolean bold, boolean visible) {
        style(originalPrice, text, color, size, bold, visible);
    }

    public void setOriginalAmount(String text, String color, int size, boolean bold, boolean visible) {
        setOriginalPrice(text, color, size, bold, visible);
    }

    public void setIcon(int resId, int width, int height) {
        icon.setImageResource(resId);
        setIconSize(width, height);
    }

    public void setIconSize(int width, int height) {
        // Width and height are in dp, for example 20 at density 3 gives 60 px.
        icon.setLayoutParams(new LayoutParams(dp(width), dp(height)));
    }

    public void setImageSize(int width, int height) {
        setIconSize(width, height);
    }

    public ImageView getImageView() {
        return icon;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        row.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * This only changes the text; the note stays hidden until setSkipTipsVisibility(true) is
     * called.
     */
    public void setSkipTipsText(String text) {
        skipTips.setText(text);
    }

    public void setSkipTipsVisibility(boolean visible) {
        skipTips.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSupportVisibility(boolean visible) {
        support.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNumberLimitVisibility(boolean visible) {
        numberLimit.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE, GONE), unlike the boolean setters
     * above.
     */
    public void setDriverVisibility(int visibility) {
        divider.setVisibility(visibility);
    }
}

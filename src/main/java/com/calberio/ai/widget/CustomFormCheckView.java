/*
 * Builds a horizontal row in code: a hidden left icon, a text that takes the spare width, and a
 * check icon. The checked state is held in the view. When clicks are enabled, a tap flips it and
 * then passes the new value to the listener, while setCheck changes the state and image without
 * notifying. setContent, init, setup and setData do the same thing.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;

/**
 * A check row of the recipient pickers: an optional icon, the name, and the check mark. A tap
 * flips the check and reports it; setCheck only shows a state.
 */
public class CustomFormCheckView extends LinearLayout {

    public interface CheckChangeListener {
        void onCheckChanged(boolean isChecked);
    }

    private final ImageView leftIcon;
    private final TextView contentText;
    private final ImageView checkIcon;
    private boolean checked;
    private boolean clickEnable = true;
    private CheckChangeListener listener;

    public CustomFormCheckView(Context context) {
        this(context, null);
    }

    public CustomFormCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 10dp in pixels, used as padding; the two icons are twice this, 20dp square.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        leftIcon = new ImageView(context);
        leftIcon.setVisibility(GONE);
        addView(leftIcon, new LayoutParams(pad * 2, pad * 2));
        contentText = new TextView(context);
        contentText.setTextSize(15);
        contentText.setTextColor(Color.parseColor("#282828"));
        contentText.setPadding(pad, 0, pad, 0);
        addView(contentText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkIcon = new ImageView(context);
        addView(checkIcon, new LayoutParams(pad * 2, pad * 2));
        // Shows the off image from the start, so the check icon is never empty.
        setCheck(false);
        setOnClickListener(v -> {
            // With clicks disabled a tap does nothing: no flip and no listener call.
            if (!clickEnable) {
                return;
            }
            setCheck(!checked);
            if (listener != null) {
                // Reports the value after the flip, so a first tap reports true.
                listener.onCheckChanged(checked);
            }
        });
    }

    /** Shows text; an icon resource other than 0 shows as the left icon. */
    public void setContent(Context context, int iconRes, String text) {
        contentText.setText(text);
        // An iconRes of 0 leaves the icon as it was and does not hide an icon shown earlier.
        if (iconRes != 0) {
            leftIcon.setImageResource(iconRes);
            leftIcon.setVisibility(VISIBLE);
        }
    }

    public void init(Context context, int iconRes, String text) {
        setContent(context, iconRes, text);
    }

    public void setup(Context context, int iconRes, String text) {
        setContent(context, iconRes, text);
    }

    public void setData(Context context, int iconRes, String text) {
        setContent(context, iconRes, text);
    }

    public void setCheck(boolean checked) {
        this.checked = checked;
        checkIcon.setImageResource(checked ? R.drawable.form_check_on_blue : R.drawable.form_check_off);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setClickEnable(boolean enable) {
        clickEnable = enable;
    }

    public void setIsCheckListener(CheckChangeListener listener) {
        this.listener = listener;
    }

    public void setLeftIconVisibility(int visibility) {
        // Lets callers hide or show the icon directly, for example hiding one that setContent made
        // visible.
        leftIcon.setVisibility(visibility);
    }

    public void setRootViewWidth(int width) {
        LayoutParams params = (LayoutParams) contentText.getLayoutParams();
        params.width = width;
        // Weight 0 stops the text from stretching, so the given pixel width holds and the check
        // icon sits right after the text.
        params.weight = 0;
        contentText.setLayoutParams(params);
    }

    public TextView getContentTextView() {
        return contentText;
    }
}

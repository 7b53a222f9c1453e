/*
 * A loading dialog: a spinner on a rounded, mostly opaque dark box, with an optional message
 * below. The window's own background is made transparent so only the box shows. The dim flag
 * chooses between a 50% dimmed screen behind the dialog and no dimming. The message line stays
 * hidden until setMessage gets some text.
 */
package com.calberio.ai.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The spinner shown while a request runs. The light one keeps the screen behind it as it is;
 * the other (dim = true) darkens it.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean dim) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp of padding; the corner radius below is half of that, 8 dp.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // Alpha CC is about 80% opacity over dark grey.
        background.setColor(Color.parseColor("#CC333333"));
        background.setCornerRadius(padding / 2f);
        box.setBackground(background);
        box.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setVisibility(View.GONE);
        box.addView(messageView);
        setContentView(box);
        Window window = getWindow();
        if (window != null) {
            // Without a transparent window background, the rounded corners of the box would sit on
            // the dialog's default background.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(dim ? 0.5f : 0f);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // Null or "" hides the line, which leaves only the spinner.
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}

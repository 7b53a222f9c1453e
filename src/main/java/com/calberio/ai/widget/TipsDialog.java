/*
 * Builds a rounded white card in code with a message and an OK text that acts as the button. The
 * type is an index into TIPS. OK dismisses the dialog and then calls the confirm listener. Back or
 * a touch outside cancels the dialog, which calls the cancel listener. A plain dismiss does not
 * trigger the cancel callback, so OK never reaches the cancel listener.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The first-use tip of a screen: 1 the diary tab, 2 the agenda tab, 4 the usage statement for
 * students, 5 the teacher's attendance. Its button confirms; closing it otherwise cancels.
 */
public class TipsDialog extends Dialog {

    public interface OnTipsConfirmListener {
        void onClick();
    }

    public interface OnTipsCancelListener {
        void onClick();
    }

    /**
     * This array is indexed directly by type.
     */
    private static final String[] TIPS = {
            "",
            "Write down today's growth diary here.",
            "Your agenda: notices, homework and replies, newest first.",
            "",
            "Please read the usage statement to the end and accept it to continue.",
            "Tap a student to mark attendance, or mark all present at once.",
    };

    public TipsDialog(Activity activity, int type, OnTipsConfirmListener confirmListener, OnTipsCancelListener cancelListener) {
        super(activity);
        // This is requested before setContentView, which the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * d);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * d);
        box.setBackground(bg);
        TextView text = new TextView(activity);
        text.setTextSize(15);
        text.setTextColor(Color.parseColor("#282828"));
        // A type below 0 or past the end of TIPS shows an empty message instead of throwing.
        text.setText(type >= 0 && type < TIPS.length ? TIPS[type] : "");
        box.addView(text);
        TextView ok = new TextView(activity);
        ok.setText(activity.getString(android.R.string.ok));
        ok.setTextSize(16);
        ok.setTextColor(Color.parseColor("#64A5F4"));
        ok.setGravity(Gravity.END);
        ok.setPadding(0, pad, 0, 0);
        box.addView(ok);
        setContentView(box);
        if (getWindow() != null) {
            // The transparent window background lets the card's rounded corners show instead of
            // the default dialog frame.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ok.setOnClickListener(v -> {
            // The dialog is dismissed before the confirm callback runs, so the callback sees it
            // already closed.
            dismiss();
            if (confirmListener != null) {
                confirmListener.onClick();
            }
        });
        // This runs only when the dialog is cancelled, by back or a touch outside, not on OK.
        setOnCancelListener(dialog -> {
            if (cancelListener != null) {
                cancelListener.onClick();
            }
        });
    }

    public void showTips() {
        show();
    }

    public void showDialog() {
        show();
    }
}

/*
 * Shows a message dialog around the dialog_msg_customer layout: an optional title, a body message,
 * and one or two bottom buttons whose rounded backgrounds depend on which button texts are set.
 * The constructors and setters only store fields. onCreate, run by the first show(), reads those
 * fields once, so they must be set before showing. Each button runs its listener, if any, and then
 * closes the dialog. showCentered makes back presses and outside touches leave the dialog open.
 */
package com.calberio.ai.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.DensityUtils;

public class CustomerMsgDialog extends AlertDialog{
    private Context context;
    private static int styleId = R.style.AwardDialog;//自定义style

    private String title;

    private String message;
    private String leftText;
    private String rightText;

    private final int whiteColor = Color.parseColor("#ffffff");
    private final int pressedColor = Color.parseColor("#e5e5e5");
    /**
     * Every constructor sets this from 5 passed through DensityUtils.toPixels, and every
     * background built below shares it.
     */
    private float cornerRadius;

    public CustomerMsgDialog(Context context) {
        super(context);
        this.context = context;
        cornerRadius = DensityUtils.toPixels(context, 5.0F);
    }

    public CustomerMsgDialog(Context context,  String msg) {
        super(context, styleId);
        this.message = msg;
        this.context = context;
        cornerRadius = DensityUtils.toPixels(context, 5.0F);
    }

    public CustomerMsgDialog(Context context, String title, String msg) {
        super(context, styleId);
        this.title = title;
        this.message = msg;
        this.context = context;
        cornerRadius = DensityUtils.toPixels(context, 5.0F);
    }

    public CustomerMsgDialog(Context context, String title, String left, String right, String msg) {
        super(context, styleId);
        this.title = title;
        this.message = msg;
        this.rightText = right;
        this.leftText = left;
        this.context = context;
        cornerRadius = DensityUtils.toPixels(context, 5.0F);
    }

    public interface OnLeftClickListener {
        void onClick();
    }
    public interface OnRightClickListener {
        void onClick();
    }

    private OnLeftClickListener leftListener;
    public void setLeftListener(OnLeftClickListener listener) {
        this.leftListener = listener;
    }
    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }
    public void setBodyMessage(String message) {
        this.message = message;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }
    private OnRightClickListener rightListener;
    public void setRightListener(OnRightClickListener listener) {
        this.rightListener = listener;
    }
    public void setDialogTitle(String title) {
        this.title = title;
    }
    /**
     * Panel background with all four corners rounded. It has only an enabled state, so it shows no
     * pressed color.
     */
    private StateListDrawable makeRoundedBackground() {
        StateListDrawable background = new StateListDrawable();

        float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(whiteColor);
        normal.setCornerRadii(radii);
        background.addState(new int[]{android.R.attr.state_enabled}, normal);

        return background;
    }
    /**
     * Background for a lone button, rounding both bottom corners. Radii come in x,y pairs for
     * top-left, top-right, bottom-right and bottom-left, so the first four zeros keep the top
     * square.
     */
    private StateListDrawable makeBottomBackground() {
        StateListDrawable background = new StateListDrawable();

        float[] radii = {0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(whiteColor);
        normal.setCornerRadii(radii);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadii(radii);

        // Pressed is added before enabled because a StateListDrawable uses the first state set
        // that matches, and a pressed button is also enabled; in the other order the pressed color
        // would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{android.R.attr.state_enabled}, normal);

        return background;
    }

    private StateListDrawable makeBottomLeftBackground() {
        StateListDrawable background = new StateListDrawable();

        // Only the last pair, the bottom-left corner, is rounded, to fit the left half of a
        // two-button row.
        float[] radii = {0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius};

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(whiteColor);
        normal.setCornerRadii(radii);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadii(radii);

        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{android.R.attr.state_enabled}, normal);

        return background;
    }

    private StateListDrawable makeBottomRightBackground() {
        StateListDrawable background = new StateListDrawable();

        // Only the third pair, the bottom-right corner, is rounded, to fit the right half of a
        // two-button row.
        float[] radii = {0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0};

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(whiteColor);
        normal.setCornerRadii(radii);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadii(radii);

        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{android.R.attr.state_enabled}, normal);

        return background;
    }
    public void showCentered() {
        try {
            Window dialogWindow = this.getWindow();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            this.show();

            // From here on, back presses and outside touches do not close the dialog, so tapping a
            // button is the only way to close it.
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent, so the layout has no layout params until setContentView
        // attaches it.
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.dialog_msg_customer, null);
        layout.setBackground(makeRoundedBackground());
        setContentView(layout);

        // Multiplying before dividing keeps integer precision: a 1080-pixel screen gives 1080 * 4
        // / 5 = 864, whereas 4 / 5 alone would be 0.
        int dialogWidth = context.getResources().getDisplayMetrics().widthPixels * 4 /5;
        // The cast relies on setContentView having given the layout FrameLayout params from the
        // dialog's content frame; if read before that call, the params would be null.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        params.width = dialogWidth;
        layout.setLayoutParams(params);

        TextView left = (TextView)findViewById(R.id.left_btn);
        TextView right = (TextView)findViewById(R.id.right_btn);
        View centerLine = findViewById(R.id.center_line);

        // There are four outcomes. Both texts give a split row with the center line. Left only or
        // right only gives one full-width button with both bottom corners rounded. Neither gives a
        // single left button labelled with the confirm string.
        if (this.leftText != null) {
            if (rightText != null) {//left, right, center
                left.setVisibility(View.VISIBLE);
                left.setBackground(makeBottomLeftBackground());
                centerLine.setVisibility(View.VISIBLE);
                right.setVisibility(View.VISIBLE);
                right.setBackground(makeBottomRightBackground());
            } else {
                left.setVisibility(View.VISIBLE);
                left.setBackground(makeBottomBackground());
                centerLine.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
            }
            left.setText(leftText);
            left.setOnClickListener(clickListener);
        }

        if (this.rightText != null) {
            // When both texts are set, the first block has already laid out the split row, so only
            // the right text and listener are left to set.
            if (leftText != null) {//both  left,right,center line
                centerLine.setVisibility(View.VISIBLE);
            } else {
                right.setVisibility(View.VISIBLE);
                right.setBackground(makeBottomBackground());
                centerLine.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
            }
            right.setText(rightText);
            right.setOnClickListener(clickListener);
        }
        if (leftText == null && rightText == null) {
            left.setVisibility(View.VISIBLE);
            left.setBackground(makeBottomBackground());
            centerLine.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            left.setText(context.getString(R.string.confirm));
            left.setOnClickListener(clickListener);
        }

        TextView dialog_title = (TextView)findViewById(R.id.title);
        if (title != null) {
            dialog_title.setVisibility(View.VISIBLE);
            dialog_title.setText(title);
            findViewById(R.id.title_line).setVisibility(View.VISIBLE);
        } else {
            dialog_title.setVisibility(View.GONE);
            findViewById(R.id.title_line).setVisibility(View.GONE);
        }

        TextView body_msg = (TextView)findViewById(R.id.message);
        // A null message leaves the body view at whatever visibility the layout gives it.
        if (message != null) {
            body_msg.setVisibility(View.VISIBLE);
            body_msg.setText(message);
        }
    }

    /**
     * Each button closes the dialog after its listener runs, and closes it even when no listener
     * is set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.left_btn:
                    if (leftListener != null) {
                        leftListener.onClick();
                    }
                    cancel();
                    break;
                case R.id.right_btn:
                    if (rightListener != null) {
                        rightListener.onClick();
                    }
                    cancel();
                    break;
            }
        }
    };
}

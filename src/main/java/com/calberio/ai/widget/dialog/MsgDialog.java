/*
 * Builds a message dialog with a title, a scrollable message and up to two buttons. Which buttons
 * appear, and how their corners are rounded, depends on the listeners and texts that were set.
 * Callers construct it, optionally set confirm and cancel listeners and texts, and then call show
 * or showCentered. The setters must run before the first show, because onCreate reads them once to
 * lay out the buttons. Both buttons share one click handler that runs the matching listener and
 * then cancels the dialog.
 */
package com.calberio.ai.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;

import com.utils.DensityUtils;

public class MsgDialog extends AlertDialog {
    public interface ConfirmListener {void onClick();}
    public interface CancelListener {void onClick();}
    /**
     * When singleButtonText is non-empty, the dialog switches to one confirm button showing that
     * text and hides the title.
     */
    private String title, message, cancelText, confirmText, singleButtonText;
    private Context context;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;
    /**
     * Applied by the two constructors that take texts; the context-only constructor uses the
     * default dialog theme.
     */
    private static int theme = R.style.AwardDialog;
    private final int whiteColor = Color.parseColor("#ffffff");
    private final int grayColor = Color.parseColor("#e5e5e5");
    /**
     * Corner radius in pixels, 5 dp. It stays 0 when the dialog is built with the context-only
     * constructor, which gives square corners.
     */
    private float cornerRadius;

    public MsgDialog(Context context, String singleButtonText, String title, String content) {
        super(context, theme);
        this.title = title;
        this.message = content;
        this.singleButtonText = singleButtonText;
        this.context = context;
        this.cornerRadius = DensityUtils.dp2px(context, 5.0F);
    }

    private StateListDrawable createRoundedBackground() {
        StateListDrawable d = new StateListDrawable();
        float r = cornerRadius;
        // GradientDrawable takes four x,y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left; setting all eight to r rounds every corner.
        float[] radii = new float[] {r,r,r,r,r,r,r,r};
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(whiteColor);
        normal.setCornerRadii(radii);
        d.addState(new int[]{android.R.attr.state_enabled}, normal);
        return d;
    }

    private StateListDrawable createBottomRoundedBackground() {
        StateListDrawable d = new StateListDrawable();
        float r = cornerRadius;
        // Only the last two pairs are set, which rounds just the bottom corners, for a button
        // spanning the full width.
        float[] radii = new float[] {0,0, 0,0, r,r, r,r};
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(whiteColor);
        pressed.setCornerRadii(radii);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(grayColor);
        normal.setCornerRadii(radii);
        // A StateListDrawable uses the first entry that matches. The pressed state (gray) must
        // therefore be added before the enabled state (white); in the other order a pressed,
        // enabled button would stay white.
        d.addState(new int[]{android.R.attr.state_pressed}, normal);
        d.addState(new int[]{android.R.attr.state_enabled}, pressed);
        return d;
    }

    private StateListDrawable createBottomLeftBackground() {
        StateListDrawable d = new StateListDrawable();
        float r = cornerRadius;
        // Rounds only the bottom-left corner; this is the confirm button's background when both
        // buttons show.
        float[] radii = new float[] {0,0, 0,0, 0,0, r,r};
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(whiteColor);
        pressed.setCornerRadii(radii);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(grayColor);
        normal.setCornerRadii(radii);
        d.addState(new int[]{android.R.attr.state_pressed}, normal);
        d.addState(new int[]{android.R.attr.state_enabled}, pressed);
        return d;
    }

    private StateListDrawable createBottomRightBackground() {
        StateListDrawable d = new StateListDrawable();
        float r = cornerRadius;
        // Rounds only the bottom-right corner; this is the cancel button's background when both
        // buttons show.
        float[] radii = new float[] {0,0, 0,0, r,r, 0,0};
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(whiteColor);
        pressed.setCornerRadii(radii);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(grayColor);
        normal.setCornerRadii(radii);
        d.addState(new int[]{android.R.attr.state_pressed}, normal);
        d.addState(new int[]{android.R.attr.state_enabled}, pressed);
        return d;
    }

    public void setCancelListener(CancelListener cancelListener){this.cancelListener = cancelListener;}

    public void setCancelText(String cancelText) {this.cancelText = cancelText;}

    public void setConfirmListener(ConfirmListener confirmListener) {this.confirmListener = confirmListener;}

    public void setConfirmText(String confirmText) {this.confirmText = confirmText;}

    /**
     * Sets the window gravity to center and allows outside taps to cancel before showing. Any
     * exception from the window or from show is printed and swallowed.
     */
    public void showCentered(){
        try {
            Window dialogWindow = this.getWindow();
            android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            this.setCanceledOnTouchOutside(true);
            show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        LinearLayout layout = (LinearLayout) LinearLayout.inflate(context, R.layout.msg_dialog, null);
        layout.setBackgroundDrawable(createRoundedBackground());
        this.setContentView(layout);
        // messageLeftAligned is set only by the five-argument constructor.
        if (messageLeftAligned) {
            TextView messageView = findViewById(R.id.message);
            messageView.setGravity(Gravity.LEFT);
        }
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // After setContentView, the layout's params come from the dialog's content frame, hence
        // the FrameLayout cast. The width is 4/5 of the screen, e.g. 1080 px gives 864 px.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) params;
        p.width = width * 4 / 5;
        layout.setLayoutParams(p);
        TextView confirmBtn = findViewById(R.id.confirm_btn);
        confirmBtn.setBackgroundDrawable(createBottomLeftBackground());
        TextView cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setBackgroundDrawable(createBottomRightBackground());
        // Visibility is resolved in steps. First, each missing listener hides its button. Then
        // each of the three cases with at least one listener missing gives the remaining visible
        // button the bottom-rounded background. With both listeners set, the split left and right
        // backgrounds stay.
        if (confirmListener == null) {
            confirmBtn.setVisibility(View.GONE);
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }
        if (cancelListener == null) {
            cancelBtn.setVisibility(View.GONE);
            findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
        // With no listeners at all, a confirm button is still shown so the dialog can be closed.
        if (confirmListener == null && cancelListener == null) {
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setBackgroundDrawable(createBottomRoundedBackground());
            cancelBtn.setVisibility(View.GONE);
        }
        if (confirmListener == null && cancelListener != null) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setBackgroundDrawable(createBottomRoundedBackground());
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }
        if (confirmListener != null && cancelListener == null) {
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setBackgroundDrawable(createBottomRoundedBackground());
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        } else findViewById(R.id.title).setVisibility(View.GONE);
        if (message != null) {
            ((TextView) findViewById(R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
            ((TextView) findViewById(R.id.message)).setText(message);
        }
        // A non-empty single-button text overrides the listener-based layout above. Confirm shows
        // that text at full width, and cancel, the title and the divider are hidden even when a
        // title was given.
        if (singleButtonText != null && singleButtonText.length() > 0) {
            confirmBtn.setText(singleButtonText);
            confirmBtn.setBackgroundDrawable(createBottomRoundedBackground());
            cancelBtn.setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.GONE);
            findViewById(R.id.center_line).setVisibility(View.GONE);
        } else {
            // Custom texts apply only when non-empty; otherwise the layout's default texts stay.
            if (!TextUtils.isEmpty(confirmText)) confirmBtn.setText(confirmText);
            if (!TextUtils.isEmpty(cancelText)) cancelBtn.setText(cancelText);
        }
        confirmBtn.setOnClickListener(buttonClickListener);
        cancelBtn.setOnClickListener(buttonClickListener);
    }

    private boolean messageLeftAligned = false;

    public MsgDialog(Context context, String singleButtonText, String title, String content, boolean leftAligned) {
        super(context, theme);
        this.title = title;
        this.message = content;
        this.singleButtonText = singleButtonText;
        this.context = context;
        this.messageLeftAligned = leftAligned;
        this.cornerRadius = DensityUtils.dp2px(context, 5.0F);
    }

    /**
     * Shared by both buttons. It runs the listener, if any, and then calls cancel(), so the dialog
     * closes even without a listener.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.confirm_btn:
                    if (confirmListener!=null)confirmListener.onClick();
                    cancel();
                    break;
                case R.id.cancel_btn:
                    if (cancelListener!=null)cancelListener.onClick();
                    cancel();
                    break;
            }
        }
    };

    /**
     * Leaves title, message and the texts null and cornerRadius at 0; onCreate then hides the
     * title and keeps the layout's message text.
     */
    public MsgDialog(Context context) {super(context); this.context = context;}
}

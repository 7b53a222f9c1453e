/*
 * Shows a confirmation dialog which, for the dialog_atte layout, displays a title and a
 * pre-checked box above two bottom buttons. onCreate, run by the first show(), fills and styles
 * those views. The shared clickListener then sends the left button to the confirm listener and the
 * right button to the check listener along with the box state. Either button closes the dialog.
 */
package com.calberio.ai.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;

public class AtteDialog extends AlertDialog {
    /**
     * Used to build the button and panel backgrounds in onCreate; the one-argument constructor
     * sets only this, so layoutId stays 0 and no content view is set.
     */
    private Context context;
    // 传入的布局id
    private int layoutId;
    private String title;

    public AtteDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AtteDialog(Context context, int layoutId, String title) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.title = title;
    }

    public interface OnConfirmListener {
        void onClick();
    }

    public interface OnCheckListener {
        void onCheckChanged(boolean check);
    }

    private OnConfirmListener confirmListener;

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    private OnCheckListener checkListener;

    public void setCheckListener(OnCheckListener listener) {
        this.checkListener = listener;
    }

    /**
     * onCreate runs inside the first show() and sets outside-touch cancelling to false, so the
     * true is set here after show().
     */
    public void showCentered() {
        Window dialogWindow = this.getWindow();
        // A fresh params object replaces the window's attributes, and gravity is the only field
        // set on it here.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        this.show();
        this.setCanceledOnTouchOutside(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId != 0) {
            setContentView(layoutId);
        }

        // Only dialog_atte gets its views filled and wired; any other layout is shown as inflated,
        // with no click handling from this class.
        if (layoutId == R.layout.dialog_atte) {
            ((CheckBox)(findViewById(R.id. checkBox))).setChecked(true);
            ((TextView) findViewById(R.id.text_title)).setText(title);
            // Both buttons share one listener that branches on the view id.
            findViewById(R.id.btn_r_summary_x).setOnClickListener(clickListener);
            findViewById(R.id.btn_r_summary_y).setOnClickListener(clickListener);
            findViewById(R.id.btn_r_summary_x)
                    .setBackground(DrawableUtils.createStateBackground(Color.parseColor("#e5e5e5"), Color
                                    .parseColor("#cccccc"), DrawableUtils.createCornerRadii(context, 3,
                            DrawableUtils.CornerPosition.BOTTOM_LEFT)));
            findViewById(R.id.btn_r_summary_y)
                    .setBackground(DrawableUtils.createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor
                                    ("#049DA3"), DrawableUtils.createCornerRadii(context, 3,
                            DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
            findViewById(R.id.content_layout).setBackground(
                    DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 3));
        }
        this.setCanceledOnTouchOutside(false);
    }
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_r_summary_x:
                    if (confirmListener != null) {
                        confirmListener.onClick();
                    }
                    // cancel() runs whether or not a listener was set, so this button always
                    // closes the dialog.
                    cancel();
                    break;
                case R.id.btn_r_summary_y:

                    // The box is read at tap time, so the listener gets its current state: true
                    // unless the user unchecked it, since onCreate checks it. The lookup is
                    // skipped when no listener is set.
                    if (checkListener != null) {
                        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
                        checkListener.onCheckChanged(checkBox.isChecked());
                    }

                    cancel();
                    break;
            }
        }
    };
}

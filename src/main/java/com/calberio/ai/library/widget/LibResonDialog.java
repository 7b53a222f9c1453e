/*
 * A modal dialog that collects a free-text reason and hands it to a listener when the confirm view
 * is tapped. The content view is inflated in the constructor, but it is only attached and wired in
 * onCreate, which Dialog runs on the first show. showCentered then passes 320dp in pixels and
 * center gravity to DialogUtils for the window. Touching outside and pressing back do not close
 * the dialog; only the close button dismisses it.
 */
package com.calberio.ai.library.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

public class LibResonDialog extends Dialog {

    private Context context;
    private View contentView;

    public LibResonDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        this.contentView = View.inflate(context, R.layout.layout_lib_reson_dialog, null);
    }

    /**
     * Read at tap time, so it may be set before or after the dialog is shown.
     */
    private ResonConfirmListener confirmListener;

    public void setConfirmListener(ResonConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void showCentered() {
        // Showing is skipped when the context is an activity that is finishing, since its window
        // is going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The window attributes are applied after show, once the window exists and onCreate has
        // attached the content.
        show();
        DialogUtils.setWindowAttributes(this, context, DensityUtils.dip2px(context, 320f), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }

    private void initViews() {
        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.getRoundDrawable(context, Color.WHITE, 10));
        View resonLayout = contentView.findViewById(R.id.reson_layout);
        resonLayout.setBackground(DrawableUtils.getStrokeDrawable(context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        EditText resonEdit = (EditText) contentView.findViewById(R.id.reson_edit);
        contentView.findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming does not dismiss the dialog. The listener gets the text as typed,
                // possibly empty, and decides what happens next.
                if (confirmListener != null) {
                    confirmListener.onClick(resonEdit.getText().toString());
                }
            }
        });
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public interface ResonConfirmListener {
        void onClick(String reason);
    }
}

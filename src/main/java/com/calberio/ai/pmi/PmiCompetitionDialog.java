/*
 * Modal dialog that collects one text entry and passes it to a caller-supplied listener. The
 * layout is inflated in the constructor, but it is attached and wired only in onCreate, which runs
 * on the first show. Callers register an OnConfirmListener with setListener and open the dialog
 * with showCentered. Confirm hands the field's text to the listener without closing the dialog,
 * while the close button dismisses it.
 */
package com.calberio.ai.pmi;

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

public class PmiCompetitionDialog extends Dialog {
    private Context context;
    private OnConfirmListener listener;
    private View dialogView;

    public PmiCompetitionDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);
        // Back presses and outside taps are both ignored, so among the dialog's own controls only
        // the close button calls dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        // Inflated with a null parent and held until onCreate attaches it; initViews finds every
        // child through this view.
        dialogView = View.inflate(context, R.layout.layout_pmi_competition_dialog, null);

    }


    private void initViews() {
        dialogView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundRect(context, Color.WHITE, 10));
        dialogView.findViewById(R.id.competition_layout).setBackground(DrawableUtils.createStrokedRoundRect(context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        EditText competitionEdit = (EditText) dialogView.findViewById(R.id.competition_edit);
        // The listener field is read at click time, so setListener works before or after showing;
        // an empty field reaches the listener as an empty string.
        dialogView.findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(competitionEdit.getText().toString());
                }
            }
        });
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void showCentered() {
        // A dialog shown on a finishing Activity's window can fail, so the call returns without
        // showing anything.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        // Width is applied after show() so that onCreate has already attached the content; 320 dp
        // is converted to pixels for the current screen density.
        DialogUtils.setWidthAndGravity(this, context, DensityUtils.dp2px(context, 320.0F), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaching the view here defers it to the first show; initViews must follow because it
        // styles and wires this attached view.
        setContentView(dialogView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }

    public interface OnConfirmListener {
        void onClick(String totalNumber);
    }
}

/*
 * Modal dialog that asks for a number of assets to return. Touching outside it or pressing back
 * does not close it; only the cancel button calls dismiss. The content view is inflated in the
 * constructor, so setNum works before the dialog is shown, while the button listeners are attached
 * in onCreate. Confirm passes the raw text of the edit field to the listener and leaves the dialog
 * open, so closing it is up to the listener.
 */
package com.calberio.ai.assetsmanage.weight;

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

public class AssetsReturnDialog extends Dialog {




    /**
     * Receives the field's text exactly as typed, which may be empty; nothing here parses or
     * checks it.
     */
    public interface ConfirmListener {
        void onClick(String num);
    }

    private final Context context;
    private final View contentView;
    private ConfirmListener confirmListener;


    public AssetsReturnDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);
        // With both of these off, the cancel button is the only way the dialog closes itself.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.context = context;
        // Inflated here rather than in onCreate, so setNum can fill the field before showDialog is
        // called.
        contentView = View.inflate(context, R.layout.layout_assets_returnnum_dialog, null);
    }


    private void initListeners() {

        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#f2f2f2"),10));
        contentView.findViewById(R.id.num_edit).setBackground(DrawableUtils.createStrokeDrawable(context,5, Color.WHITE,Color.parseColor("#E9EAED"),2));
        EditText numEdit = contentView.findViewById(R.id.num_edit);
        contentView.findViewById(R.id.confirm_tv).setOnClickListener(v -> {

            // With no listener set, tapping confirm does nothing.
            if(confirmListener != null){
                confirmListener.onClick(numEdit.getText().toString());
            }
        });
        contentView.findViewById(R.id.cancel_tv).setOnClickListener(v -> {
            dismiss();
        });
    }
    public void setNum(String num){
        EditText numEdit = contentView.findViewById(R.id.num_edit);
        numEdit.setText(num);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Does nothing if the host activity is finishing. The 320dp centred width is applied after
     * show, once onCreate has set the content view.
     */
    public void showDialog() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        this.show();
        DialogUtils.setDialogWidthAndGravity(this, context, DensityUtils.dpToPx(context, 320), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content fills the dialog window, whose width showDialog then sets.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initListeners();
    }
}

/*
 * A closable prompt that offers to open VerifySetActivity. The constructor only inflates the
 * layout, and onCreate sets it as content and wires the buttons, so the dialog is meant to be
 * shown through showCentered. Back presses and outside touches close it.
 */
package com.calberio.ai.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

public class VerifyFirstDialog extends Dialog {
    private Context context;
    private View contentView;

    public VerifyFirstDialog(Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        this.context = context;
        contentView = View.inflate(context, R.layout.layout_verify_first_dialog, null);


    }
    /**
     * The close button only dismisses. The settings link starts VerifySetActivity and then
     * dismisses.
     */
    private void initViews() {
        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.WHITE, 10));
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View goVerifySetTv = contentView.findViewById(R.id.go_verify_set);
        goVerifySetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, VerifySetActivity.class));
                dismiss();
            }
        });
    }

    /**
     * Skips showing when the hosting Activity is finishing; otherwise it passes 320 dp in pixels
     * and centre gravity to DialogUtils.setDialogPosition.
     */
    public void showCentered(){
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        DialogUtils.setDialogPosition(this, context,  DensityUtils.dpToPx(context, 320.0F), Gravity.CENTER);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }
}

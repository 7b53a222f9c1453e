/*
 * Wraps a PopupWindow that shows a given content view against an anchor view in one of three
 * placements, and restores the host window's alpha when it closes. Each show method creates a new
 * PopupWindow, replaces the one stored in the field and attaches PopupDismissListener. dismiss and
 * isShowing act on that stored window, so a show method must run first. Hosts of type
 * EShopGoodsDetailActivity are left untouched by the alpha logic.
 */
package com.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;

public class PopupWindowHelper {

    private View contentView;
    private View anchorView;
    private PopupWindow popupWindow;
    private Activity activity;

    public PopupWindowHelper(BaseActivity activity, View contentView, View anchorView) {
        this.contentView = contentView;
        this.anchorView = anchorView;
        this.activity = activity;
    }

    /**
     * Sets the host window's alpha. For EShopGoodsDetailActivity it returns before applying
     * anything; otherwise it adds FLAG_DIM_BEHIND and writes the attributes back.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (activity instanceof EShopGoodsDetailActivity) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    public class PopupDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            if (activity instanceof EShopGoodsDetailActivity) {
                return;
            }
            // Puts the host window back at full opacity after any placement closes.
            setBackgroundAlpha(1.0f);
        }

    }

    public void dismiss() {
        if(popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showAtCenter() {
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        popupWindow.setFocusable(true);
        // 0xb0000000 is black at alpha 0xb0, 176 of 255 or about 69% opaque, filling the
        // full-screen popup behind its content.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        popupWindow.setOnDismissListener(new PopupWindowHelper.PopupDismissListener());
    }

    public void showAsDropDown() {
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // No background drawable is set for the drop-down placement, unlike the other two.
        popupWindow.setFocusable(true);

        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAsDropDown(anchorView);

        popupWindow.setOnDismissListener(new PopupWindowHelper.PopupDismissListener());
    }

    public void showAtBottom() {
        // Full width but content height, shown at the bottom with a transparent background and its
        // own animation style.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        popupWindow.setOnDismissListener(new PopupWindowHelper.PopupDismissListener());
    }

}

/*
 * Wraps a plain Dialog that shows a menu layout at full width along the bottom of the screen and
 * reports which item was tapped. The constructor builds the dialog at once, inflating the given
 * layout or a default one, and gives each direct TextView child of the root a click handler. A tap
 * passes the tapped view's id to the OnItemSelectListener, if one is set, and then cancels the
 * dialog. The Context passed in must be an Activity, since its window manager is read for
 * positioning.
 */
package com.calberio.ai.calendar.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;

/**
 * 底部菜单
 */

public class CommonBottomMenuDialog {
    private Dialog dialog;
    private OnItemSelectListener itemSelectListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * 0 means the default layout; only the two-argument constructor sets another value.
     */
    private int layoutResId;

    public CommonBottomMenuDialog(Context context) {
        createDialog(context);
    }

    public CommonBottomMenuDialog(Context context, int resId) {
        // Assigned before createDialog, which reads it to choose the layout.
        layoutResId = resId;
        createDialog(context);
    }

    private void createDialog(Context context) {
        LayoutInflater inflater= LayoutInflater.from(context);
        int id = layoutResId == 0 ? R.layout.dialog_buttom : layoutResId;
            // The root must be a LinearLayout or the cast fails; only its direct TextView children
            // become items, so nested views get no handler.
            LinearLayout layout = (LinearLayout) inflater.inflate(id, null);
        dialog = new Dialog(context, R.style.transparentFrameWindowStyle);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // y is set to the display height to push the window to the bottom edge; the cast requires
        // an Activity context.
        lp.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);

        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
                view.setOnClickListener(new ItemClickListener());
            }
        }
        if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
        }
    }

    /**
     * Uses cancel rather than dismiss, so a registered cancel listener also fires after an item
     * tap or when show replaces a visible dialog.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        // the dialog already exists once constructed, so apply the listener to it directly
        if (dialog != null) {
            dialog.setOnCancelListener(cancelListener);
        }
    }

    public void show() {
        // Cancels first, so calling show on a visible menu hides it, runs the cancel listener, and
        // shows it again.
        dismiss();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (itemSelectListener != null) {
                // Callers match the returned view id against ids in the menu layout to tell which
                // item was chosen.
                itemSelectListener.onItemSelected(v.getId());
            }
            dismiss();
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(int selectedId);
    }
}

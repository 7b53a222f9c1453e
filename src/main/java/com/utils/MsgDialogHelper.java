/*
 * Thin wrappers that build a MsgDialog with a message, attach only the non-null confirm and cancel
 * listeners, optionally set a title or button labels, and show it centred. Each one catches and
 * prints any exception, so a failure leaves the caller with no dialog and no error.
 */
package com.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;

public class MsgDialogHelper {

    /**
     * Same as showMsgDialog, but the confirm label is always replaced with the R.string.argee
     * text.
     */
    public static void showConfirmMsgDialog(Context context, String msg, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null,
                    msg);
            if (cb != null)
                msgDialog.setConfirmListener(cb);
            if (cb2 != null)
                msgDialog.setCancelListener(cb2);
            msgDialog.setConfirmText(context.getString(R.string.argee));
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMsgDialog(Context context, String msg, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null,
                    msg);
            if (cb != null)
                msgDialog.setConfirmListener(cb);
            if (cb2 != null)
                msgDialog.setCancelListener(cb2);
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes title as the constructor's third argument, where the other helpers pass null.
     */
    public static void showTitledMsgDialog(Context context, String msg, String title, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, title,
                    msg);
            if (cb != null)
                msgDialog.setConfirmListener(cb);
            if (cb2 != null)
                msgDialog.setCancelListener(cb2);
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null or empty yes or no keeps the dialog's default label; each non-empty one replaces only
     * its own button's text.
     */
    public static void showButtonMsgDialog(Context context, String msg, String yes, String no, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null,
                    msg);
            if (cb != null)
                msgDialog.setConfirmListener(cb);
            if (cb2 != null)
                msgDialog.setCancelListener(cb2);
            if (!TextUtils.isEmpty(yes))
                msgDialog.setConfirmText(yes);
            if (!TextUtils.isEmpty(no))
                msgDialog.setCancelText(no);
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message with confirm and cancel buttons; yes and no, when non-empty, replace their labels.
     */
    public static void showConfirmDialog(Context context, String msg, String yes, String no, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        showButtonMsgDialog(context, msg, yes, no, cb, cb2);
    }

    /**
     * Passing null for no keeps the default cancel label, so only the confirm text can change.
     */
    public static void showConfirmDialog(Context context, String msg, String yes, MsgDialog.ConfirmListener cb, MsgDialog.CancelListener cb2) {
        showButtonMsgDialog(context, msg, yes, null, cb, cb2);
    }
}

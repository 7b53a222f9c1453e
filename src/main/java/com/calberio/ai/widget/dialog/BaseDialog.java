/*
 * An AlertDialog subclass whose constructor only passes the context to the superclass, leaving
 * both fields unset.
 */
package com.calberio.ai.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class BaseDialog extends AlertDialog {

    private Context context;
    private View contentView;

    protected BaseDialog(Context context) {
        super(context);
    }

}

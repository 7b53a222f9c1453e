/*
 * Shows a full-width text input bar pinned to the bottom of the screen with a send button, and
 * opens the soft keyboard shortly after the bar is built. The owner can read the text in two ways:
 * TextSubmitListener receives the whole text after every edit, or the send button can be wired
 * with setSendClickListener and the text read with getInputText. All views are set up in the
 * constructor, so listeners can be attached before or after the dialog is shown.
 */
package com.calberio.ai.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.R;

public class CalendarSendPushDialog extends Dialog {

    private EditText barEdit;
    private TextView sendTv;
    private TextSubmitListener listener;
    private Activity activity;

    public CalendarSendPushDialog(final Activity context){
        super(context, R.style.ReplyDialogStyle);
        this.activity = context;
        initViews();
    }

    private void initViews(){
        setContentView(R.layout.layout_cal_send_push_dialog);

        Window window = this.getWindow();
        // Bottom gravity together with MATCH_PARENT width stretches the dialog edge to edge along
        // the bottom; the changed width only takes effect once it is written back through
        // setAttributes.
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.AnimBottomNone);

        barEdit = findViewById(R.id.bar_edit);
        sendTv = findViewById(R.id.send_tv);

        barEdit.setFocusable(true);
        barEdit.setFocusableInTouchMode(true);
        barEdit.requestFocus();
        // The keyboard is requested 300 ms later instead of at once, which gives the dialog window
        // time to appear; the Handler runs on the looper of the thread that ran the constructor.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(barEdit,0);
            }
        },300);


        barEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Any back key event on the field closes the dialog, and returning false still
                // passes the event on to default handling.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    CalendarSendPushDialog.this.dismiss();
                }
                return false;
            }
        });

        barEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This fires on every change, not only on send, and passes the full current text;
                // when no listener is set, the edit is ignored.
                if(listener != null) {
                    listener.onSend(editable.toString());
                }
            }
        });
    }

    public String getInputText(){
        return barEdit.getText().toString();
    }

    public CalendarSendPushDialog setSendClickListener(View.OnClickListener listener){
        sendTv.setOnClickListener(listener);
        return this;
    }

    public void setListener(TextSubmitListener listener) {
        this.listener = listener;
    }

    public interface TextSubmitListener{
        void onSend(String text);
    }
}

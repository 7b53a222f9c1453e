/*
 * A bottom-anchored, full-width reply box: a head image, a text field and a send button. The text
 * field gets focus and the soft keyboard as soon as the dialog is built. Callers chain setText,
 * setHint, setHeadImage and setSendListener, then read the text with getText when send is tapped.
 * Edits are forwarded to an optional TextChangeListener. Closing the dialog, or pressing back in
 * the field, also hides the keyboard.
 */
package com.calberio.ai.vod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class ReplyDialog extends Dialog {
    private Activity activity;
    private ImageView headImg;
    private EditText barEdit;
    private TextView sendTv;
    private LinearLayout replyLayout;

    /**
     * Receives the full field text after every edit; null means edits are not reported.
     */
    private TextChangeListener listener;

    /**
     * All views are built in the constructor, so the chained setters can run before show().
     */
    public ReplyDialog(Activity activity) {
        super(activity, R.style.ReplyDialogStyle);
        this.activity = activity;
        initViews();
    }

    private ReplyDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.layout_bar_reply_dialog);
        Window window = getWindow();
        // Anchors the window to the bottom edge and stretches it to the full screen width.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.AnimBottomNone);
        headImg = findViewById(R.id.head_img);
        barEdit = findViewById(R.id.bar_edit);
        sendTv = findViewById(R.id.send_tv);
        replyLayout = findViewById(R.id.reply_layout);

        replyLayout.setBackground(DrawableUtils.createStateDrawable(activity, 50, Color.parseColor("#ffffff"),
                Color.parseColor("#6f90a2"), DensityUtils.dp2px(activity, 1f)));
        // For user type 3 the avatar comes from the "user" object of the stored user info;
        // otherwise it comes from the current user. If neither yields an object, the layout's
        // default image stays.
        JSONObject user = null;
        if (RequestParams.getInstance(activity).getUserType() == 3) {
            JSONObject info = RequestParams.getInstance(activity).loadUserInfo();
            if (info != null) {
                user = info.optJSONObject("user");
            }
        } else {
            user = RequestParams.getInstance(activity).getCurrentUser();
        }

        if (user != null) {
            ImageLoader2.loadImage(user.optString("head_img"), headImg, ImageLoader2.STYLE_HEAD);
        }

        barEdit.setFocusable(true);
        barEdit.setFocusableInTouchMode(true);
        barEdit.requestFocus();
        // The keyboard request is posted 300 ms later because this code runs in the constructor,
        // before show() has attached the window the field lives in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(barEdit, 0);
            }
        }, 300);

        barEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back in the field closes the dialog, and dismiss() also hides the keyboard.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returning false leaves the key event unconsumed, so normal handling continues
                // after the dismiss.
                return false;
            }
        });

        barEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });

    }

    public String getText() {
        return barEdit.getText().toString();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Hides the keyboard after the window is gone, so it does not stay open over the activity.
        CommonUtils.hideKeyboard(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Puts the cursor after the given text so typing continues at the end; null or empty text
     * skips setSelection.
     */
    public ReplyDialog setText(String text) {
        barEdit.setText(text);
        if (!TextUtils.isEmpty(text)) {
            barEdit.setSelection(text.length());
        }
        return this;
    }

    public ReplyDialog setHeadImage(String url) {
        ImageLoader2.loadImage(url, headImg, ImageLoader2.STYLE_HEAD);
        return this;
    }

    public ReplyDialog setHint(String text) {
        barEdit.setHint(text);
        return this;
    }

    /**
     * The dialog does not read or clear the field itself; the click listener is expected to call
     * getText and dismiss.
     */
    public ReplyDialog setSendListener(View.OnClickListener listener) {
        sendTv.setOnClickListener(listener);
        return this;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit in the middle of a setter
     * chain.
     */
    public void setListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }
}

/*
 * Shows a screen that asks the user to confirm a verification for the url passed in the launching
 * Intent, with the username from the same Intent shown masked in the tip. Confirming shows a
 * loading dialog and starts a request built from that url, the stored token and the current time,
 * with this activity as the callback. The reply comes back in onResult2, which closes the dialog
 * and, based on the returned code, shows a success, redirect or error message. onCreate must call
 * readIntentExtras before initView, because initView masks the username that readIntentExtras
 * stores.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginVerifyWebActivity extends BaseActivity {
    private TextView tipText, confirmButton, cancelButton;
    private String url;
    private String uuid;
    private String username;

    private void initView() {
        String userName;
        tipText = this.findViewById(R.id.tip_tv);
        confirmButton = this.findViewById(R.id.confirm_tv);
        cancelButton = this.findViewById(R.id.cancel_tv);
        tipText.setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE, 8));
        confirmButton.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1890FF"), 8));
        cancelButton.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#33000000"), 8));
        userName = maskUsername(this.username);
        tipText.setText(getString(R.string.login_qrcode_tip, userName));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmVerify(LoginVerifyWebActivity.this);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Static helper for the confirm listener; it only forwards to submitVerify on the given
     * activity.
     */
    private static void confirmVerify(LoginVerifyWebActivity webActivity) {
        webActivity.submitVerify();
    }

    // Keeps only the first and last character; null and empty input are returned unchanged
    public static String maskUsername(String username) {
        String mask = username;
        try {
            if (username != null && !username.isEmpty()) {
                char firstLetter = username.charAt(0);
                char lastLetter = username.charAt(username.length() - 1);
                // Example: "alice" becomes "a****e", and a one-character name "x" becomes
                // "x****x", since its first and last characters are the same.
                mask = firstLetter + "****" + lastLetter;
            }

        } catch (Exception e) {
            // Any exception gives an empty mask, so the raw name is not shown.
            mask = "";
        }
        return mask;
    }

    private void readIntentExtras() {
        this.url = this.getIntent().getStringExtra("url");
        this.uuid = this.getIntent().getStringExtra("uuid");
        this.username = this.getIntent().getStringExtra("username");
    }

    private void submitVerify() {
        // Dialog id 1000 must match the removeDialog(DIALOG_LOADING) call in onResult2, or the loading
        // dialog stays up.
        showLoading(DIALOG_LOADING);
        // The timestamp is the current time in milliseconds as a decimal string, and the token is
        // read from the RequestParams singleton.
        HashMap<String, Object> params = RequestParams.buildScanVerifyCodeParams(url, RequestParams.getInstance(this).getToken(), System.currentTimeMillis() + "");
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Dismissed before any early return, so null, error and JSON results all clear the loading
        // dialog.
        removeDialog(DIALOG_LOADING);
        if (result == null) return;
        // An Error result only hands its message to openNoticeLink; no code-based branch runs.
        if (result instanceof Error) {
            Error error = (Error) result;
            this.openNoticeLink(error.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        // Results that are neither Error nor JSONObject are ignored after the dialog is closed.
        if (jsonObject == null) return;

        switch (taskType) {
            case TaskType_User_Scan_Verify_Code:
                // A missing "code" reads as 0 and falls into the generic message branch.
                int code = jsonObject.optInt("code");
                // Only 200 is a success. 509 shows the server "msg", and confirming it opens
                // LoginActivity without finishing this screen; any other code shows the "msg".
                if (code == 509) {
                    showMessageDialog(jsonObject.optString("msg"), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(LoginVerifyWebActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                            // Cancelling the 509 dialog closes this screen, while confirming it
                            // leaves this screen open.
                            finish();
                        }
                    });
                } else if (code == 200) {
                    String successText = getString(R.string.login_success);
                    showMessageDialog(successText, new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            // The success dialog has no cancel listener; confirming it closes this
                            // screen.
                            finish();
                        }
                    }, null);
                } else {
                    this.openNoticeLink(jsonObject.optString("msg"));
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify_web);

        // Must run before initView, which reads the stored username.
        readIntentExtras();
        initView();
    }
}

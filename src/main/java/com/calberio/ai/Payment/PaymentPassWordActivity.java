/*
 * Collects a pay password, clears the field and sends the password to the server for checking,
 * then carries on according to the "type" extra. Replies come back into onResult2. A successful
 * check either ends the page with RESULT_OK or starts a card-unbind request, whose success ends
 * the page the same way. An error from either request closes the loading dialog and leaves the
 * page open. The forgotten-password link opens another page without waiting for a result.
 */
package com.calberio.ai.Payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.ForgetPwdActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;

import java.util.HashMap;

/**
 * The pay password page of the card screens. The server checks the password; only then does the
 * page answer RESULT_OK. With "type" 1 (adding a card) the caller goes on to bind the card; with
 * "type" 2 (unbinding) this page unbinds the card "cardid" itself before answering.
 */
public class PaymentPassWordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "type" extra. Any value other than 2, or no extra at all, is handled as adding
     * a card.
     */
    public static final int TYPE_ADD_CARD = 1;
    public static final int TYPE_RELIEVE_CARD = 2;

    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_password);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_password_pay));
        passwordEdit = findViewById(R.id.password_edit);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.password_submit_btn).setOnClickListener(this);
        findViewById(R.id.password_put_forget_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.password_submit_btn:
                String pwd = passwordEdit.getText().toString();
                // Anything shorter than six characters, empty included, stops here with a prompt;
                // longer passwords pass.
                if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                    ToastUtils.showRes(R.string.pay_enter_password);
                    return;
                }
                // The field is cleared before sending, so after a wrong password the user has to
                // type it again in full.
                passwordEdit.setText("");
                showLoading(DIALOG_LOADING);
                HashMap<String, Object> params = RequestParams.checkPayPwdParams(pwd);
                RequestParams.getInstance(this).startTask(params, this);
                break;
            case R.id.password_put_forget_password:
                Intent intent = new Intent(this, ForgetPwdActivity.class);
                // pageType 3 is passed to the forgot-password page, and this page does not wait
                // for it to finish.
                intent.putExtra("pageType", 3);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        if (result instanceof Error) {
            // An error from either request closes the dialog and sets no result, so the caller
            // gets nothing until the page finishes another way.
            removeDialog(DIALOG_LOADING);
            ToastUtils.showText(((Error) result).getMessage());
            return;
        }
        switch (taskType) {
            case TaskOrMethod_Check_Pay_Pwd:
                // Because the default is TYPE_ADD_CARD, a missing extra finishes with RESULT_OK
                // right after the check.
                if (getIntent().getIntExtra("type", TYPE_ADD_CARD) == TYPE_RELIEVE_CARD) {
                    HashMap<String, Object> params = RequestParams.buildRelieveCardParams(getIntent().getStringExtra("cardid"));
                    // The loading dialog stays up through this second request and is removed when
                    // TaskType_Relieve_Card answers or fails.
                    RequestParams.getInstance(this).startTask(params, this);
                } else {
                    removeDialog(DIALOG_LOADING);
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case TaskType_Relieve_Card:
                removeDialog(DIALOG_LOADING);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
}

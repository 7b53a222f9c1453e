/*
 * Binds a third-party identity, given as "th_type" and "th_code" in the launching intent, to an
 * existing account entered by user name and password. submitBind checks the inputs, builds the
 * bind request and adds any stored phone code before starting the task. onResult2 handles the
 * reply. On code "200" it stores the returned user, saves it as the last user, and moves to
 * LimitedActivity on first use or to MainActivity otherwise. Any other reply shows the server's
 * "msg" through openNoticeLink.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.LastUser;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

public class BindTeacherActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;//标题

    private EditText userNameInput;
    private EditText passwordInput;

    private void initView() {
        titleText = findViewById(R.id.text_title);
        userNameInput = findViewById(R.id.login_user_name);
        passwordInput = findViewById(R.id.login_user_pass);

        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);

        titleText.setText(getString(R.string.bind));
    }


    /**
     * After the loading dialog is removed, a null result is ignored and an Error is shown as a
     * message. Only the bind task type is handled, and only when the result is a JSONObject.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING);

        if (obj == null) {
            return;
        } else if (obj instanceof Error) {
            Error err = (Error) obj;
            showMessageDialog(err.getMessage(), null, null);
            return;
        }

        JSONObject response = obj instanceof JSONObject ? (JSONObject) obj : null;

        switch (taskType) {
            case TaskType_Bind_Account_th_user: {
                if (response != null) {
                    String info = "";
                    if (response.has("code") && response.optString("code").equals("200")) {
                        // The notice text depends on whether the returned user already carries
                        // both th_code and th_type.
                        if (response.optJSONObject("data").optJSONObject("user").has("th_code")
                                && response.optJSONObject("data").optJSONObject("user").has("th_type")) {
                            info = getString(R.string.th_bing_tips6);
                        } else {
                            info = getString(R.string.th_bing_tips7);
                        }


                        // The user data is stored first and then read back through loadUserInfo,
                        // so the last-user record is built from the stored copy.
                        RequestParams.getInstance(this).setUserInfo(response.optJSONObject("data"));

                        JSONObject userModel = RequestParams.getInstance(this).loadUserInfo();
                        int userType = userModel.optJSONObject("user").optInt("type");
                        String account = userModel.optJSONObject("user").optString("account");
                        String thCode = userModel.optJSONObject("user").optString("th_code");
                        String thType = userModel.optJSONObject("user").optString("th_type");
                        saveLastUser(userType, account, thCode, thType);

                        int userId = RequestParams.getInstance(this).getLoginUserId();
                        FirstUse firstUse = new AppPreferenceStore().getFirstUse(this, userId);

                        // The cleared flag is persisted only when the user type is not 5, so for
                        // type 5 the stored flag keeps its old value. This path returns early and
                        // skips openNoticeLink.
                        if (firstUse.firstLimit) {
                            /*已经显示过后，下次不在显示*/
                            firstUse.firstLimit = false;
                            startActivity(new Intent(this, LimitedActivity.class));
                            finish();
                            if (5 != RequestParams.getInstance(this).getUserType()) {
                                new AppPreferenceStore().saveFirstUse(this, firstUse);
                            }
                            RequestParams.getInstance(this).refreshData(this);
                            return;
                        } else {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        }
                    } else {
                        if (response.has("msg"))
                            info = response.optString("msg");
                    }
                    // Reached after the MainActivity route or after a non-200 reply; when the
                    // reply has no "msg", info stays empty.
                    openNoticeLink(info);
                }
                break;
            }

            default: {

            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.btn_help: {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", com.model.AppConfig.local("https://help.example/"));
                startActivity(intent);
                break;
            }

            case R.id.btn_bind: {
                submitBind();
                break;
            }

            case R.id.btn_back: {
                // This is the last case, so it needs no break.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_execute);
        initView();
    }

    /*  保存上一次登录的用户信息  */
    protected void saveLastUser(int userType, String userName, String th_code, String th_type) {
        LastUser lastUser = new LastUser();
        lastUser.userName = userName;
        lastUser.userType = userType;
        lastUser.th_code = th_code;
        lastUser.th_type = th_type;
        AppPreferenceStore store = new AppPreferenceStore();
        store.saveLastUser(this, lastUser);
    }

    /**
     * The account is checked before the password, and each empty field shows its own toast. When
     * "pwdNeedFormat" is false, the caller's preformatted "mFormatPwd" is sent instead of the
     * typed password, although the typed one must still be non-empty to get this far. The phone
     * code is added only when the stored last user has a non-empty one.
     */
    protected void submitBind() {
        String userAccount = userNameInput.getText().toString();
        if (TextUtils.isEmpty(userAccount)) {
            Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
            return;
        }

        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }

        String thType = getIntent().getStringExtra("th_type");
        String thCode = getIntent().getStringExtra("th_code");
        String opType = getIntent().getStringExtra("op_type");
        String userType = getIntent().getStringExtra("user_type");
        boolean pwdNeedFormat = getIntent().getBooleanExtra("pwdNeedFormat", true);
        String mFormatPwd = password;
        if (!pwdNeedFormat) {
            mFormatPwd = getIntent().getStringExtra("mFormatPwd");
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildBindThUserParams(thType, thCode, opType, userAccount, mFormatPwd, pwdNeedFormat, userType);
        if (!TextUtils.isEmpty(new AppPreferenceStore().getLastUser(this).phoneCode)) {
            params.put("params_phone_code", new AppPreferenceStore().getLastUser(this).phoneCode);
        }
        RequestParams.getInstance(this).startTask(params, this);
    }
}

/*
 * Runs a password-reset flow across several instances of this same activity, chosen by the
 * "pageType" extra. Page 1 takes the account and phone and requests a verification code; page 2
 * takes the new password; page 3 is a parent variant that hands the code to
 * ParentRegisterActivity. setupPage inflates the layout for the page type and attaches text
 * watchers, and onClick routes taps to sendVcode, verifyVcode, goToParentRegister or
 * resetPassword. Requests go through RequestParams.startTask with this activity as listener, and
 * onResult2 handles each task type. The stored code-request result gates moving on from pages 1
 * and 3.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.InputValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {
    /**
     * Values of the "pageType" extra, read in setupPage and checked in sendVcode and onClick.
     */
    public static final int PAGE_VCODE = 1;
    public static final int PAGE_CONFIRM_PWD = 2;
    public static final int PAGE_PARENT_RESET = 3;
    /**
     * Stays 0 when the extra is missing; then no branch of setupPage runs and no layout is set.
     */
    private int pageType = 0; //1:获取重置密码身份验证码页2:重置密码
    /**
     * Labels for the country picker, index-aligned with countryList. An entry stays null where the
     * matching JSON object is null.
     */
    private String[] countryNames;
    /**
     * Dialing code currently selected, set by the picker, by the default in setupPage, or by the
     * logged-in user's info. It is sent with the code request and used for phone validation.
     */
    private String countryCode;
    private JSONArray countryList;
    /**
     * Filled only from the result of request 1006 in onActivityResult.
     */
    private String schoolName, schoolNo;
    /**
     * Response of a successful code request. Its presence is the gate in verifyVcode and
     * goToParentRegister, and its "user_id" is carried to the password page.
     */
    private JSONObject vcodeResult;


    /**
     * Collects and checks the inputs, then requests a reset code. The "userType" extra defaults to
     * 3. For 3, the phone field doubles as the user name; for any other type the account field
     * must be filled.
     */
    protected void sendVcode() {

        String userName = "";
        int userType = this.getIntent().getIntExtra("userType", 3);
        if (userType != 3) {
            //非家长账号需要填写对应的账号
            EditText userNameText = (EditText) this.findViewById(R.id.login_user_name);
            userName = userNameText.getText().toString().trim();
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(this, getString(R.string.reset_pwd_username_tip), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            EditText userNameText = (EditText) this.findViewById(R.id.phone_num);
            userName = userNameText.getText().toString().trim();
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(this, getString(R.string.reset_pwd_input_vcode), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // On the parent page, whatever was typed is replaced by the account from the locally
        // stored user info.
        if (pageType == PAGE_PARENT_RESET) {
            JSONObject userInfoJson = RequestParams.getInstance(this).loadUserInfo();
            JSONObject userInfo = userInfoJson.optJSONObject("user");
            userName = userInfo.optString("account");
        }

        EditText phoneText = (EditText) this.findViewById(R.id.phone_num);
        String phone = phoneText.getText().toString().trim();
        if (phone.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.reset_pwd_phone_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // The validator gets the selected country code, so the same digits may pass for one
        // country and fail for another.
        if (!InputValidator.validatePhone(this, countryCode, phone)) {
            return;
        }

        // The loading dialog is removed at the top of onResult2 for every task result. The answer
        // to this request arrives there as TaskType_ResetPwdVcode.
        showLoading(DIALOG_LOADING_FINISHABLE);
        RequestParams.getInstance(this).startTask(RequestParams.buildResetPasswordCodeParams(null, userName, phone, userType, countryCode), this);

    }


    /**
     * Receives every task result. An Error response shows its message. Otherwise the response is
     * handled by task type only when it is a JSONObject; any other type leaves result null, so no
     * branch acts.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object response) {
        super.onResult2(taskType, response);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        if (response != null) {
            if (response instanceof Error) {
                Error error = (Error) response;


                this.showMessageDialog(error.getMessage(), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                    }
                }, null);


            } else {
                JSONObject result = null;
                if (response instanceof JSONObject) {
                    result = (JSONObject) response;
                }

                switch (taskType) {
                    case TaskType_ResetPwdVcode:
                        if (result != null) {
                            //验证码发送成功
                            vcodeResult = result;
                            // Storing the result is what lets verifyVcode or goToParentRegister
                            // proceed; the code itself is never checked locally.
                            this.showMessageDialog(getString(R.string.reset_pwd_vcode_send), null, null);

                        }
                        break;
                    case TaskType_UserModifyPwd:
                        // Any "code" other than "200", including a missing one (optString yields
                        // ""), shows the server's "msg". Only "200" counts as success.
                        if (result != null && !result.optString("code").equalsIgnoreCase("200")) {
                            this.showMessageDialog(result.optString("msg"), null, null);
                        } else if (result != null) {
                            //修改密码成功
                            this.showMessageDialog(getString(R.string.reset_pwd_modify_success), new MsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    // Closes this password page, then gives this class name to the
                                    // application's finishActivityByClassName. The earlier code
                                    // page is also an instance of this class.
                                    ForgetPwdActivity.this.finish();
                                    ((CalberioApp) ForgetPwdActivity.this.getApplication()).finishActivityByClassName(ForgetPwdActivity.class.getName());
                                }
                            }, null);
                        }
                        break;
                    case TaskType_UserResetPwd:
                        if (result != null) {

                            // A reset result without "code", or with any value other than "200",
                            // is ignored with no message.
                            if (result.has("code")) {
                                if (result.optString("code").equalsIgnoreCase("200")) {
                                    //业务层面重置密码成功
                                    this.showMessageDialog(getString(R.string.login_tips32), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            ForgetPwdActivity.this.finish();
                                        }
                                    }, null);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1006 returns schoolName and schoolNo. Only the name is shown, in the
        // login_school_no view.
        if (requestCode == 1006) {
            if (resultCode == RESULT_OK && data != null) {
                schoolName = data.getStringExtra("schoolName");
                TextView schoolNameView = (TextView) this.findViewById(R.id.login_school_no);
                schoolNameView.setText(schoolName);
                schoolNo = data.getStringExtra("schoolNo");

            }
        }
    }


    /**
     * Routes taps by view id. check_vcode_btn and send_msg both request a code. The next button
     * takes the parent path on page 3 and code verification on the other pages.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent_pwd_reset:
                resetPassword();
                break;
            case R.id.check_vcode_btn:
                sendVcode();
                break;
            case R.id.send_msg:
                sendVcode();
                break;
            case R.id.forget_next_btn:
                if (pageType == PAGE_PARENT_RESET) {
                    goToParentRegister();
                } else {
                    verifyVcode();
                }
                break;
            case R.id.phone_layout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A picked position indexes countryList directly, which works because countryNames
                // was built in the same order.
                builder.setCancelable(true).setItems(countryNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (countryList != null && countryList.length() > 0) {
                            JSONObject country = countryList.optJSONObject(position);
                            if (country != null) {
                                countryCode = country.optString("code");

                                // The labels are looked up under the tapped view v, so
                                // phone_address_code and area_code_text must be children of
                                // phone_layout.
                                TextView addressCodeView = (TextView) v.findViewById(R.id.phone_address_code);
                                addressCodeView.setText(country.optString("name"));

                                TextView codeView = (TextView) v.findViewById(R.id.area_code_text);
                                codeView.setText("+" + countryCode);

                            }
                        }
                    }
                }).create().show();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The country list is loaded before setupPage so the default country can be chosen from
        // it. If the list is null or empty, countryNames stays null and the picker has no items.
        countryList = RequestParams.getInstance(this).getPhoneCodes();
        if (countryList != null) {
            if (countryList.length() > 0) {
                countryNames = new String[countryList.length()];
                for (int i = 0; i < countryList.length(); i++) {
                    JSONObject country = countryList.optJSONObject(i);
                    if (country != null) {
                        countryNames[i] = country.optString("name");
                    }
                }
            }

        }

        setupPage();

    }

    /**
     * Reads "userType" (default 3) and "pageType" (default 0), then inflates and wires the
     * matching layout. Each branch calls setContentView before any findViewById.
     */
    public void setupPage() {
        int userType = this.getIntent().getIntExtra("userType", 3);
        pageType = this.getIntent().getIntExtra("pageType", 0);
        // Password page: a watcher on the new-password field updates the strength bar as the user
        // types.
        if (pageType == PAGE_CONFIRM_PWD) {
            setContentView(R.layout.activity_forget_pwd_confirm);
            TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
            titleView.setText(getString(R.string.login_tips23));

            final EditText newPassText = (EditText) this.findViewById(R.id.new_pwd);
            final View v = this.findViewById(R.id.pass_strong);

            newPassText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String pwd = newPassText.getText().toString();
                    // A strength from 0 to 3 picks a drawable; any other value leaves the previous
                    // background in place.
                    int strenth = InputValidator.getPasswordStrength(pwd);

                    switch (strenth) {
                        case 0:
                            v.setBackgroundResource(R.drawable.pw_strong_0);
                            break;
                        case 1:
                            v.setBackgroundResource(R.drawable.pw_strong_1);
                            break;
                        case 2:
                            v.setBackgroundResource(R.drawable.pw_strong_2);
                            break;
                        case 3:
                            v.setBackgroundResource(R.drawable.pw_strong_3);
                            break;
                    }

                }
            });

        } else if (pageType == PAGE_VCODE) {

            setContentView(R.layout.activity_forget_pwd);

            if (countryList != null && countryList.length() > 0) {
                // The default is the entry at index 1, the second country. With a one-entry list
                // optJSONObject(1) returns null, so no default is applied and countryCode stays
                // unset until the picker is used.
                JSONObject country = countryList.optJSONObject(1);
                if (country != null) {
                    countryCode = country.optString("code");

                    TextView addressCodeView = (TextView) this.findViewById(R.id.phone_address_code);
                    addressCodeView.setText(country.optString("name"));

                    TextView codeView = (TextView) this.findViewById(R.id.area_code_text);
                    codeView.setText("+" + countryCode);
                }
            }


            // When opened from a signed-in state, the phone, dialing code and account are
            // prefilled from the "userInfo" JSON extra. A JSONException is only logged and leaves
            // the fields as they were.
            boolean isLogin = this.getIntent().getBooleanExtra("isLogin", false);
            if (isLogin) {
                try {

                    JSONObject userInfo = new JSONObject(this.getIntent().getStringExtra("userInfo"));

                    TextView phoneNumText = (TextView) this.findViewById(R.id.phone_num);
                    phoneNumText.setText(userInfo.optString("phone"));

                    countryCode = userInfo.optString("phone_code");

                    // Scans for the matching code to show its country name. With duplicate codes
                    // the last match wins. A missing "phone_code" gives "", which matches nothing
                    // and shows just "+".
                    if (countryList != null) {
                        for (int i = 0; i < countryList.length(); i++) {
                            if (countryCode.equals(countryList.optJSONObject(i).optString("code"))) {
                                TextView t = (TextView) this.findViewById(R.id.phone_address_code);
                                t.setText(countryList.optJSONObject(i).optString("name"));

                            }
                        }
                    }

                    TextView codeText = (TextView) this.findViewById(R.id.area_code_text);
                    codeText.setText("+" + countryCode);

                    TextView nameView = (TextView) this.findViewById(R.id.login_user_name);
                    nameView.setText(userInfo.optString("account"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
            titleView.setText(getString(R.string.login_tips23));
            TextView hint = (TextView) this.findViewById(R.id.title_hint);
            // Parent accounts (type 3) hide the school and name rows and get the parent hint.
            if (userType == 3) {
                this.findViewById(R.id.school_layout).setVisibility(View.GONE);
                this.findViewById(R.id.name_layout).setVisibility(View.GONE);
                hint.setText(getString(R.string.reset_pwd_hint_parent));
            } else {
                hint.setText(getString(R.string.reset_pwd_hint));
            }

            final EditText phoneTextView = (EditText) this.findViewById(R.id.phone_text);
            final TextView num1 = (TextView) this.findViewById(R.id.phone_num1);
            final TextView num2 = (TextView) this.findViewById(R.id.phone_num2);
            final TextView num3 = (TextView) this.findViewById(R.id.phone_num3);
            final TextView num4 = (TextView) this.findViewById(R.id.phone_num4);
            // Mirrors the first four characters of the code field into four boxes. For example,
            // "72" puts '7' in num1 and '2' in num2 and clears num3 and num4. Beyond four
            // characters the default branch leaves the boxes unchanged.
            phoneTextView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = phoneTextView.getText().toString();
                    int len = str.length();
                    switch (len) {
                        case 4:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText(str.substring(2, 3));
                            num4.setText(str.substring(3, 4));
                            break;
                        case 3:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText(str.substring(2, 3));
                            num4.setText("");
                            break;
                        case 2:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText("");
                            num4.setText("");
                            break;
                        case 1:
                            num1.setText(str.substring(0, 1));
                            num2.setText("");
                            num3.setText("");
                            num4.setText("");
                            break;
                        case 0:
                            num1.setText("");
                            num2.setText("");
                            num3.setText("");
                            num4.setText("");
                            break;
                        default:
                            break;
                    }
                }
            });


            TextView nextBtn = (TextView) this.findViewById(R.id.send_msg);
            // Setting the flags this way replaces the paint's existing flags with just the
            // underline flag.
            nextBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线;
        } else if (pageType == PAGE_PARENT_RESET) {
            // Parent page: same layout as page 1, with the same default country and digit boxes,
            // but no signed-in prefill and the hint hidden.
            setContentView(R.layout.activity_forget_pwd);
            if (countryList != null && countryList.length() > 0) {
                JSONObject country = countryList.optJSONObject(1);
                if (country != null) {
                    countryCode = country.optString("code");

                    TextView addressCodeView = (TextView) this.findViewById(R.id.phone_address_code);
                    addressCodeView.setText(country.optString("name"));

                    TextView codeView = (TextView) this.findViewById(R.id.area_code_text);
                    codeView.setText("+" + countryCode);
                }
            }

            TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
            titleView.setText(getString(R.string.login_tips23));
            TextView hint = (TextView) this.findViewById(R.id.title_hint);
            hint.setVisibility(View.GONE);
            if (userType == 3) {
                this.findViewById(R.id.school_layout).setVisibility(View.GONE);
                this.findViewById(R.id.name_layout).setVisibility(View.GONE);
            }

            // Same four-box mirroring as on page 1.
            final EditText phoneTextView = (EditText) this.findViewById(R.id.phone_text);
            final TextView num1 = (TextView) this.findViewById(R.id.phone_num1);
            final TextView num2 = (TextView) this.findViewById(R.id.phone_num2);
            final TextView num3 = (TextView) this.findViewById(R.id.phone_num3);
            final TextView num4 = (TextView) this.findViewById(R.id.phone_num4);
            phoneTextView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = phoneTextView.getText().toString();
                    int len = str.length();
                    switch (len) {
                        case 4:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText(str.substring(2, 3));
                            num4.setText(str.substring(3, 4));
                            break;
                        case 3:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText(str.substring(2, 3));
                            num4.setText("");
                            break;
                        case 2:
                            num1.setText(str.substring(0, 1));
                            num2.setText(str.substring(1, 2));
                            num3.setText("");
                            num4.setText("");
                            break;
                        case 1:
                            num1.setText(str.substring(0, 1));
                            num2.setText("");
                            num3.setText("");
                            num4.setText("");
                            break;
                        case 0:
                            num1.setText("");
                            num2.setText("");
                            num3.setText("");
                            num4.setText("");
                            break;
                        default:
                            break;
                    }
                }
            });


            TextView nextBtn = (TextView) this.findViewById(R.id.send_msg);
            nextBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线;

        }

    }

    protected void verifyVcode() {

        // Requires a non-empty code and a previously sent code, then opens a new instance of this
        // activity as the password page. That instance carries the typed code and the server's
        // user_id, which resetPassword later reads back from its intent.
        EditText phoneText = (EditText) this.findViewById(R.id.phone_text);
        String code = phoneText.getText().toString();


        if (code.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.reset_pwd_input_vcode), Toast.LENGTH_SHORT).show();
            return;
        }

        if (vcodeResult == null) {
            Toast.makeText(this, getString(R.string.reset_pwd_vcode_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // the server checks the code with the new password (user/modify_pwd)
        Intent intent = new Intent(this, ForgetPwdActivity.class);
        intent.putExtra("page", 1);
        intent.putExtra("vcode", code);
        intent.putExtra("user_id", vcodeResult.optString("user_id"));
        intent.putExtra("pageType", PAGE_CONFIRM_PWD);
        startActivity(intent);

    }

    //家长重置密码,验证验证码
    protected void goToParentRegister() {

        // The parent path needs at least four characters, for example "123" is rejected, and a
        // previously sent code.
        EditText phoneText = (EditText) this.findViewById(R.id.phone_text);
        String code = phoneText.getText().toString();


        if (code.equalsIgnoreCase("") || code.length() < 4) {
            Toast.makeText(this, getString(R.string.reset_pwd_input_vcode), Toast.LENGTH_SHORT).show();
            return;
        }

        if (vcodeResult == null) {
            Toast.makeText(this, getString(R.string.reset_pwd_vcode_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Hands the code to ParentRegisterActivity with type_tag 7. It then finishes this page, so
        // Back from there does not return here.
        Intent intent = new Intent(this, ParentRegisterActivity.class);
        intent.putExtra("type_tag", 7);
        intent.putExtra("code", code);
        startActivity(intent);
        this.finish();

    }

    //重置密码,提交密码
    protected void resetPassword() {

        // Checks in order that the new password is non-empty and at least 8 characters, that the
        // confirmation is non-empty, and that both match exactly. For example, "abc12345" and
        // "ABC12345" are rejected as different. The first failure shows a toast and stops.
        EditText newPass = (EditText) this.findViewById(R.id.new_pwd);
        String pass1 = newPass.getText().toString();

        EditText confirmPass = (EditText) this.findViewById(R.id.confirm_pass);
        String pass2 = confirmPass.getText().toString();

        if (pass1.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips38), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pass1.length() < 8) {
            Toast.makeText(this, getString(R.string.login_tips40), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pass2.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips38), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!pass1.equals(pass2)) {
            Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
            return;
        }

        // user_id and vcode come from the intent built in verifyVcode. The server checks the code
        // together with the new password, and its answer arrives as TaskType_UserModifyPwd.
        String userId = this.getIntent().getStringExtra("user_id");
        String vcode = this.getIntent().getStringExtra("vcode");
        showLoading(DIALOG_LOADING_FINISHABLE);
        CalberioApp.isPushEnabled = true;
        RequestParams.getInstance(this).startTask(RequestParams.userModifyPwdParams(null, pass1, userId, vcode), this);

    }


}

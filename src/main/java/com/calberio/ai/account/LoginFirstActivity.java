/*
 * Runs a first-login wizard that a signed-in user moves through one page at a time. onCreate reads
 * the current user, and initView builds a list of page views that depends on the user type. For
 * types 1 and 2 the pages are password change, phone check, email check and user info; type 3 gets
 * only the info page. Swiping is turned off, so the page changes only from onClick (skip buttons)
 * or from onResult2 when a server reply has code "200". Handlers find the visible page's inputs
 * through pageViews at viewPager.getCurrentItem(), and they share the area-code state set up in
 * initView.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.LoginViewPager;
import com.calberio.ai.widget.LoopPagerAdapter;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.InputValidator;
import com.utils.widget.DrawableUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFirstActivity extends BaseActivity {

    /**
     * Index into areaCodes for the chosen dialing region. initView sets it to 1 and the region
     * picker replaces it; both the send-code and confirm-phone requests read it.
     */
    private int selectedAreaIndex;
    /**
     * Region list from RequestParams, an array of objects with "name" and "code" keys; may be
     * null, and every reader checks for that.
     */
    private JSONArray areaCodes;
    private LoginViewPager viewPager;
    /**
     * Pages in display order; the pager's current item indexes into this list to find the inputs
     * of the page on screen.
     */
    private ArrayList<View> pageViews;
    /**
     * Current user from RequestParams; initView runs only when it is non-null and reads its
     * "head_img" and "name" keys.
     */
    private JSONObject userInfo;
    /**
     * User type read in initView; chooses which pages are built and is saved with the last user
     * after a password change.
     */
    private int loginUserType;
    /**
     * Region names shown in the picker, at the same indexes as areaCodes; an entry stays null when
     * its JSON element is not an object, and the array stays null when the list is null or empty.
     */
    private String[] areaNames;

    /**
     * Shows the cancellable loading dialog before starting the request; onResult2 removes it when
     * any result arrives.
     */
    private void sendPhoneVcode(String code, String phone) {
        showLoading(DIALOG_LOADING_FINISHABLE);
        RequestParams.getInstance(this).startTask(RequestParams.buildPhoneVcodeParams(code, phone, "0"), this);

    }

    /**
     * Builds every page and fills the pager. Requires userInfo to be non-null, because the
     * header-image step reads it directly.
     */
    private void initView() {


        // Hiding the back button, together with dispatchKeyEvent swallowing the back key, keeps
        // the user inside the wizard until it finishes.
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        pageViews = new ArrayList<>();
        // Read before the pages are built, because the switch near the end decides from it which
        // pages go into the pager.
        loginUserType = RequestParams.getInstance(this).getUserType();
        View page2 = View.inflate(this, R.layout.login_first_page2, null);

        // Rounded top corners on the card and rounded bottom corners on its button, both radius 3,
        // so the two join into one card.
        page2.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), DrawableUtils.getCornerRadii(context, 3,
                DrawableUtils.CornerPosition.TOP_ALL)));
        page2.findViewById(R.id.login_page2_next_btn).setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        EditText newPwdInput = (EditText) page2.findViewById(R.id.new_pwd);
        View passStrongView = page2.findViewById(R.id.login_page2_pass_strong);


        // Updates the strength bar after every edit of the new password.
        newPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Strength 0 to 3 each selects its own drawable; any other value leaves the
                // previous background in place.
                int power = InputValidator.getPasswordStrength(newPwdInput.getText().toString());
                switch (power) {
                    case 0:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_0);
                        break;
                    case 1:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_1);
                        break;
                    case 2:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_2);
                        break;
                    case 3:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_3);
                        break;

                }
            }
        });

        /******************* 提交手机号码界面**************/
        View checkPhonePage = View.inflate(this, R.layout.layout_check_phone, null);
        // Starting state of the phone page: the next view is hidden and the ignore text is shown
        // until a 4-character code is typed.
        checkPhonePage.findViewById(R.id.view_select).setVisibility(View.INVISIBLE);
        checkPhonePage.findViewById(R.id.page1_top).setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), DrawableUtils.getCornerRadii(context, 3,
                DrawableUtils.CornerPosition.TOP_ALL)));

        checkPhonePage.findViewById(R.id.parent_check_btn).setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"),
                DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        checkPhonePage.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
        checkPhonePage.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);
        // Defaults to the second region in the list, not the first.
        selectedAreaIndex = 1;

        areaCodes = RequestParams.getInstance(this).getPhoneCodes();
        final TextView phoneCodeText = checkPhonePage.findViewById(R.id.phone_code_text);
        final TextView areaCodeText = checkPhonePage.findViewById(R.id.area_code_text);
        // With no regions, areaNames stays null and both labels keep the text from the layout.
        if (areaCodes != null && areaCodes.length() > 0) {
            areaNames = new String[areaCodes.length()];
            for (int i = 0; i < areaCodes.length(); i++) {
                JSONObject areaObject = areaCodes.optJSONObject(i);
                if (areaObject != null) {
                    String areaName = areaObject.optString("name");
                    areaNames[i] = areaName;
                }
            }
            // Shows the default region, for example an entry with code "86" makes the code label
            // read "+86".
            JSONObject areaObject = areaCodes.optJSONObject(selectedAreaIndex);
            if (areaObject != null) {
                phoneCodeText.setText(areaObject.optString("name"));
                areaCodeText.setText("+" + areaObject.optString("code"));
            }
        }


        // The single hidden code field is mirrored into four one-character boxes.
        EditText checkCodeInput = (EditText) checkPhonePage.findViewById(R.id.parent_check_code);

        checkCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change first clears all four boxes, greys the button and hides the next
                // view, then refills by length. For "12", box 1 gets "1" and box 2 gets "2". Only
                // a length of exactly 4 turns the button teal and shows the next view; a longer
                // text matches no case, so the boxes stay empty.
                String inputStr = checkCodeInput.getText().toString();
                ((TextView) checkPhonePage.findViewById(R.id.check_phone_num1)).setText("");
                ((TextView) checkPhonePage.findViewById(R.id.check_phone_num2)).setText("");
                ((TextView) checkPhonePage.findViewById(R.id.check_phone_num3)).setText("");
                ((TextView) checkPhonePage.findViewById(R.id.check_phone_num4)).setText("");
                checkPhonePage.findViewById(R.id.parent_check_btn)
                        .setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"),
                                DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                checkPhonePage.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
                checkPhonePage.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);
                switch (inputStr.length()) {
                    case 0:
                        break;
                    case 1:

                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num1))
                                .setText(inputStr.substring(0, 1));
                        break;
                    case 2:
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num1))
                                .setText(inputStr.substring(0, 1));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num2))
                                .setText(inputStr.substring(1, 2));
                        break;
                    case 3:
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num1))
                                .setText(inputStr.substring(0, 1));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num2))
                                .setText(inputStr.substring(1, 2));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num3))
                                .setText(inputStr.substring(2, 3));
                        break;
                    case 4:
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num1))
                                .setText(inputStr.substring(0, 1));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num2))
                                .setText(inputStr.substring(1, 2));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num3))
                                .setText(inputStr.substring(2, 3));
                        ((TextView) checkPhonePage.findViewById(R.id.check_phone_num4))
                                .setText(inputStr.substring(3, 4));
                        checkPhonePage.findViewById(R.id.check_phone_next_view).setVisibility(View.VISIBLE);
                        checkPhonePage.findViewById(R.id.check_phone_ignore_text).setVisibility(View.GONE);
                        checkPhonePage.findViewById(R.id.parent_check_btn)
                                .setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                                        DrawableUtils.getCornerRadii(LoginFirstActivity.this.context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        break;

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView) checkPhonePage.findViewById(R.id.bind_parent_send_again)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


        /******************************* 邮箱验证界面***********************/
        View emailPage = View.inflate(this, R.layout.page_first_login_email, null);
        emailPage.findViewById(R.id.page_top).setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), DrawableUtils.getCornerRadii(context, 3,
                DrawableUtils.CornerPosition.TOP_ALL)));

        // The ignore and next buttons share the card's bottom edge, so one gets the bottom-left
        // corner and the other the bottom-right corner.
        emailPage.findViewById(R.id.btn_email_ignore).setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#e5e5e5"), Color.parseColor("#777777"),
                DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
        emailPage.findViewById(R.id.btn_email_next).setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));

        /********************* 用户信息页*******************************/
        View page1 = View.inflate(this, R.layout.login_first_page1, null);
        page1.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.TOP_ALL)));
        page1.findViewById(R.id.login_page1_next_btn).setBackground(DrawableUtils.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        ((TextView) page1.findViewById(R.id.login_page1_school_name)).setText(getIntent().getStringExtra("schoolName"));

        // Loads the head image only when the key exists and is not empty; otherwise the default
        // student drawable is decoded and passed to resizeBitmap with 150.
        if (userInfo.has("head_img") && !(userInfo.optString("head_img").equalsIgnoreCase(""))) {
            ImageLoader2.loadImage(userInfo.optString("head_img"), (ImageView) page1.findViewById(R.id.login_user_header), 2);
        } else {
            ((ImageView) page1.findViewById(R.id.login_user_header)).setImageBitmap(ImageLoader2.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_student), 150));
        }

        // Types 1 and 2 build the same four pages and differ only in the identity string placed in
        // the titles. Type 3 shows only the info page with its second title visible. Any other
        // value leaves pageViews empty.
        switch (loginUserType) {
            case 1:
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_admin)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));
                ((TextView) checkPhonePage.findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_admin)));
                ((TextView) emailPage.findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_admin)));

                // The order matters: skip buttons and successful replies move forward by one page,
                // so the flow runs password, phone, email, then info.
                pageViews.add(page2);
                pageViews.add(checkPhonePage);
                pageViews.add(emailPage);
                pageViews.add(page1);
                break;
            case 2:
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_student)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));
                ((TextView) checkPhonePage.findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_student)));
                ((TextView) emailPage.findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_student)));
                pageViews.add(page2);
                pageViews.add(checkPhonePage);
                pageViews.add(emailPage);
                pageViews.add(page1);
                break;
            case 3:
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_parent)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));
                page1.findViewById(R.id.login_first_page1_title2).setVisibility(View.VISIBLE);
                pageViews.add(page1);
                break;
        }

        viewPager = (LoginViewPager) findViewById(R.id.view_pager);
        viewPager.setmDuration(300);
        // 页面不能滑动切换
        viewPager.setScrollble(false);
        viewPager.setAdapter(new LoopPagerAdapter(pageViews));
        // The first page is the password page for types 1 and 2 and the info page for type 3.
        viewPager.setCurrentItem(0);


    }

    /**
     * Handles every request this screen starts. Both loading dialogs are removed because requests
     * show one or the other.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            // An Error result only shows its message; the page stays where it is.
            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(), null, null);
            } else {
                // A result that is not a JSONObject leaves resultObj null, and then every branch
                // below does nothing.
                JSONObject resultObj = null;
                if (result instanceof JSONObject) {
                    resultObj = (JSONObject) result;
                }
                switch (taskType) {
                    case TaskType_UserConfirmEmail:
                        // A successful email check shows a toast and moves from the email page to
                        // the info page.
                        if (resultObj != null && resultObj.optString("code").equalsIgnoreCase("200")) {
                            Toast.makeText(this, getString(R.string.login_tips33), Toast.LENGTH_SHORT).show();
                            viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                        }
                        break;
                    case TaskType_UserPhoneVcode:
                        // A successful code send only shows a notice; the user stays on the phone
                        // page to type the code.
                        if (resultObj != null && resultObj.has("code")) {
                            if (resultObj.optString("code").equalsIgnoreCase("200")) {
                                showMessageDialog(getString(R.string.login_tips32), null, null);
                            }
                        }
                        break;
                    case TaskType_UserConfirmPhone:
                        // A successful phone check moves from the phone page to the email page.
                        if (resultObj != null && resultObj.optString("code").equalsIgnoreCase("200")) {
                            viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                        }
                        break;
                    case TaskType_UserModifyPwd:
                        // After a successful password change, the last-user record is saved with
                        // the md5 of the new password.
                        if (resultObj != null && resultObj.optString("code").equalsIgnoreCase("200")) {
                            LastUser lastUser = new LastUser();
                            // The new password is read from the page on screen, so the pager must
                            // still be on the password page when this reply arrives.
                            String pwd = ((EditText) pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.new_pwd)).getText().toString();
                            pwd = RequestParams.md5Sign(pwd);
                            lastUser.pwd = pwd;
                            lastUser.userName = getIntent().getStringExtra("userName");
                            lastUser.userType = loginUserType;
                            // The phone code is carried over from the previously saved last user,
                            // not from this screen's region choice.
                            lastUser.phoneCode = new AppPreferenceStore().getLastUser(this).phoneCode;
                            new AppPreferenceStore().saveLastUser(this, lastUser);
                            // Moves from the password page to the phone page.
                            viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                        }

                        break;

                }

            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed; its up event and all other keys go to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
//           在登录界面不能返回
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Dispatches on the id of the clicked view; each case reads inputs from the page currently
     * shown.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_page1_next_btn:
                // The info page's button opens LimitedActivity and finishes this screen, which
                // ends the wizard.
                startActivity(new Intent(this, LimitedActivity.class));
                finish();
                break;

            /*邮箱邮件发送验证码*/
            case R.id.btn_email_next:

                // The email is read from the field with id login_new_pass on the email page. An
                // empty value shows a toast and sends nothing.
                String email = ((EditText) pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.login_new_pass)).getText().toString();
                if (email.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.login_input_email_tip), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(this).startTask(RequestParams.userConfirmEmailParams(email), this);
                }
                break;

            // Skips email confirmation and goes straight to the info page.
            case R.id.btn_email_ignore:
                viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                break;

            // Both send buttons use the same path: take the chosen region's code, check the number
            // with InputValidator.checkPhone, then request a code.
            case R.id.bind_parent_check_num_btn:
            case R.id.bind_parent_send_again:
                // With no region list, or no object at the chosen index, the click does nothing.
                JSONObject areaCodeObject = areaCodes != null ? areaCodes.optJSONObject(selectedAreaIndex) : null;
                if (areaCodeObject == null) {
                    break;
                }
                String areaCode = areaCodeObject.optString("code");
                String bindPhone = ((EditText) pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.bind_parent_phone)).getText().toString();

                if (!InputValidator.checkPhone(this, areaCode, bindPhone)) {
                    break;
                }
                sendPhoneVcode(areaCode, bindPhone);
                break;
            case R.id.parent_check_btn:

                // An empty code skips phone confirmation and moves on. A code of 1 to 3 characters
                // shows a toast. A code of 4 or more characters is sent with the phone number and
                // region code.
                View pageView = pageViews.get(viewPager.getCurrentItem());
                String phone = ((EditText) pageView.findViewById(R.id.bind_parent_phone)).getText().toString();
                String checkCode = ((EditText) pageView.findViewById(R.id.parent_check_code)).getText().toString();
                if (checkCode.equalsIgnoreCase("")) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    break;
                }
                if ((checkCode.length() < 4)) {
                    Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The request is sent only when the chosen region has a non-empty code; otherwise
                // the click does nothing.
                String areaCode2 = "";
                if (areaCodes != null && areaCodes.length() > 0) {
                    JSONObject areaObject = areaCodes.optJSONObject(selectedAreaIndex);

                    if (areaObject != null) {
                        areaCode2 = areaObject.optString("code");
                    }

                }
                // Prints the region code to standard output.
                System.out.println("===" + areaCode2);
                if (areaCode2.equalsIgnoreCase("")) {
                    break;
                }
                showLoading(DIALOG_LOADING_FINISHABLE);
                RequestParams.getInstance(this).startTask(RequestParams.userConfirmPhoneParams(phone, checkCode, areaCode2), this);
                break;


            // Checks run in this order: old, new and confirm must each be non-empty (same message
            // for all three), new must equal confirm exactly, new must differ from old ignoring
            // case, and new must have at least 8 characters. For example, old "ABCD1234" and new
            // "abcd1234" is rejected by the case-insensitive check.
            case R.id.login_page2_next_btn:
                pageView = pageViews.get(viewPager.getCurrentItem());
                String oldPwdStr = ((EditText) pageView.findViewById(R.id.login_page2_new_pass)).getText().toString();
                String newPwdStr = ((EditText) pageView.findViewById(R.id.new_pwd)).getText().toString();
                if (oldPwdStr.equalsIgnoreCase("")) {
                    showMessageDialog(getString(R.string.login_tips38), null, null);
                    break;
                }
                if (newPwdStr.equalsIgnoreCase("")) {
                    showMessageDialog(getString(R.string.login_tips38), null, null);
                    break;
                }
                String confirmPwdStr = ((EditText) pageView.findViewById(R.id.login_page2__confirm_pass)).getText().toString();
                if (confirmPwdStr.equalsIgnoreCase("")) {
                    showMessageDialog(getString(R.string.login_tips38), null, null);
                    break;
                }
                if (!newPwdStr.equals(confirmPwdStr)) {
                    showMessageDialog(getString(R.string.login_tips29), null, null);
                    break;
                }

                if (newPwdStr.equalsIgnoreCase(oldPwdStr)) {
                    showMessageDialog(getString(R.string.login_tips39), null, null);
                    break;
                }

                if (newPwdStr.length() < 8) {
                    showMessageDialog(getString(R.string.login_tips40), null, null);
                    break;
                }

                showLoading(DIALOG_LOADING_FINISHABLE);
                // Sends the old and new passwords with two null arguments; the reply moves the
                // pager forward in onResult2.
                RequestParams.getInstance(this).startTask(RequestParams.userModifyPwdParams(oldPwdStr, newPwdStr, null, null), this);

                break;

            //点击选择区号
            case R.id.phone_code_text:
                // Region picker built from areaNames. Picking an item stores its index, writes the
                // region name into the clicked label and writes "+code" into the current page's
                // code label.
                new AlertDialog.Builder(this).setTitle(getString(R.string.bind_parent_select_area)).setCancelable(true).setItems(areaNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedAreaIndex = which;
                        if (areaCodes != null && areaCodes.length() > 0) {
                            JSONObject areaObject = areaCodes.optJSONObject(selectedAreaIndex);
                            if (areaObject != null) {
                                ((TextView) v).setText(areaObject.optString("name"));
                                ((TextView) pageViews.get(viewPager.getCurrentItem())
                                        .findViewById(R.id.area_code_text)).setText("+" + areaObject.optString("code"));
                            }
                        }
                    }
                }).create().show();
                break;
        }

    }

    /**
     * The content view must be set before initView, because initView looks up view_pager in it.
     * Without a current user, initView is skipped and the pager gets no pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_first);

        userInfo = RequestParams.getInstance(this).getCurrentUser();
        if (userInfo != null) {
            initView();
        }


    }
}

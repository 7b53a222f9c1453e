/*
 * Runs the sign-in screen: three looping pages built from the login_parent, login_student and
 * login_teacher layouts select mUserType 3, 2 or 1, and typing, QR scans, saved-account picks and
 * third-party sign-in fill or submit credentials. submitLogin and the third-party result both
 * start a request with this activity as listener. onResult2 routes the reply by task type and
 * status code to unlock, registration, binding, second verification or onLoginSuccess, which
 * stores the session, last user and saved account list and opens the next screen. Base data
 * requested in onCreate supplies areaList and areaNames for the parent page's phone area.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.biometrics.VerifyLoginActivity;
import com.calberio.ai.share.ShareHelper;
import com.calberio.ai.share.ShareUserInfo;
import com.calberio.ai.widget.LoginViewPager;
import com.calberio.ai.widget.LoopPagerAdapter;
import com.calberio.ai.widget.SecondVerifyDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.tencent.qcloud.tuicore.TUILogin;
import com.utils.InputValidator;
import com.utilslibrary.CodecUtils;
import com.utilslibrary.DialogUtils;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private View headerBg;
    private TextView parentTab;
    private TextView studentTab;
    private TextView teacherTab;
    private ImageView triangleImage;
    private LoginViewPager viewPager;
    /**
     * Created at the start of onCreate, before initView, because initView already reads the saved
     * account list through it.
     */
    private AppPreferenceStore loginStore;

    /**
     * Filled from the default display in initView; moveIndicator splits its widthPixels evenly
     * among the pages.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Pages in fixed order: index 0 from login_parent, 1 from login_student, 2 from login_teacher.
     * Pager positions can run past 2, so lookups reduce them modulo size().
     */
    private ArrayList<View> pages;
    /**
     * One flag per page type (3, 2 and 1 in this order). It is set when a password is put into the
     * field from the saved list or the launch intent, cleared by the password watcher once the
     * text differs from filledPassword, and read to choose pwdNeedFormat in submitLogin and
     * onLoginSuccess.
     */
    private boolean parentPwdFilled = false; //密码是否有过填写
    private boolean teacherPwdFilled = false;
    private boolean studentPwdFilled = false;
    /**
     * Index into areaList for the parent page's phone area, starting at 1. Index 1 gives the name
     * field the login_hk_phone_hit hint and an 8-character limit; any other index gives
     * login_phone_hit and 11.
     */
    private int areaIndex = 1;
    private String schoolName;// 学校名称
    private String schoolCode;
    /**
     * Names parallel to areaList. Both are built when the base data reply arrives and are null
     * before that; the area picker dialog lists these names.
     */
    private String[] areaNames;
    private JSONArray areaList;

    /**
     * Set in submitLogin from the code of areaList[areaIndex] for user type 3, then sent with the
     * login request, passed to the unlock page and saved in LastUser.
     */
    private String phoneCode;
    private String password;
    /**
     * Text last placed in the password field from a saved account or the intent; the watcher
     * compares the field against it, ignoring case.
     */
    private String filledPassword;
    private String userName;
    /**
     * Set only from the intent's passWord extra. When it starts with the entered password, the
     * whole value is sent and treated as already formatted; e.g. stored "abcd" with field "ab"
     * sends "abcd".
     */
    private String originalPassword;
    /**
     * Third-party state from request code 222: the type is "1", "5" or "3" for Facebook, Wechat or
     * Google, and the code is the encoded platform uid. A non-null code sends a 303 reply to
     * registration or binding instead of a notice.
     */
    private String thirdPartyType;
    private String thirdPartyCode;
    /**
     * Last login reply accepted by onResult2; onLoginSuccess reads the user object and token from
     * it, and when reached through TaskOrMethod_User_Maintain_Flag it uses whatever this already
     * holds.
     */
    private JSONObject loginResponse;
    private String thirdPartyName;
    private String thirdPartyHeadImg;

    String opType = "1";

    /**
     * Opens BindTeacherActivity after a 303 reply for user types 1 and 2, passing the third-party
     * type and code and whether the password still needs formatting, decided by the same
     * startsWith rule as submitLogin.
     */
    private void openBindTeacher() {
        boolean pwdNeedFormat = true;
        if(originalPassword != null && originalPassword.startsWith(password)) {
            pwdNeedFormat = false;
            password = originalPassword;
        }
        Intent intent = new Intent(LoginActivity.this, BindTeacherActivity.class);
        intent.putExtra("th_type", thirdPartyType);
        intent.putExtra("th_code", thirdPartyCode);
        intent.putExtra("op_type", opType);
        intent.putExtra("user_type", mUserType+"");
        intent.putExtra("pwdNeedFormat", pwdNeedFormat);
        intent.putExtra("mFormatPwd", originalPassword);
        startActivity(intent);
    }


    /**
     * Most recent saved-account popup; each showAccountPopup call that finds matches replaces it,
     * and ConfirmDeleteListener dismisses it before a rebuild.
     */
    PopupWindow userPopup;

    /**
     * Receives replies for tasks started with this activity as listener. Both loading dialogs are
     * removed, whichever was shown. An Error shows its message, and a reply that is not a
     * JSONObject leaves result null, so the base data and login cases do nothing.
     */
    @Override
    public void onResult2(ApiTask.TaskType t, Object o) {
        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);
        if (o != null) {
            if (o instanceof Error) {
                Error error = (Error) o;
                showMessageDialog(error.getMessage(), null, null);
            } else {
                JSONObject result = null;
                if (o instanceof JSONObject) {
                    result = (JSONObject) o;
                }
                switch (t) {
                    // This task type goes straight to onLoginSuccess with the loginResponse
                    // already stored.
                    case TaskOrMethod_User_Maintain_Flag: {
                        onLoginSuccess();
                    }
                    break;
                    case TaskType_BaseData:
                        if (result != null) {
                            // Base data is saved before the phone codes are read. Names are copied
                            // in order, and a null entry leaves a null name at that index.
                            loginStore.saveBaseData(this, result);
                            areaList = RequestParams.getInstance(this).getPhoneCodes();
                            if (areaList != null && areaList.length() > 0) {
                                areaNames = new String[areaList.length()];
                                for (int i = 0; i < areaList.length(); i++) {
                                    JSONObject object = areaList.optJSONObject(i);
                                    if (object != null) {
                                        areaNames[i] = object.optString("name");
                                    }
                                    // Index 1 becomes the default area: page 0 gets its name, the
                                    // login_hk_phone_hit hint and an 8-character limit, matching
                                    // the initial areaIndex.
                                    if(i == 1) {
                                        areaIndex = i;
                                        ((TextView) pages.get(0).findViewById(R.id.area_text)).setText(object.optString("name"));
                                        ((EditText) pages.get(0).findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                        ((EditText) pages.get(0).findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                    }
                                }
                            }
                        }
                        break;

                    case TaskType_UserSecondLogin:
                        if (result != null) {
                            // Code 305 offers to open BlankActivity's UNLOCK_PAGE for this account
                            // with request code 10021, whose OK result clears the password.
                            // Returning here skips the session handling below.
                            if (result.has("code") && result.optInt("code") == 305) {
                                try {
                                    CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(LoginActivity.this, null,
                                            getString(R.string.cancel), getString(R.string.confirm),
                                            result.optString("msg"));
                                    customerMsgDialog.setLeftListener(null);
                                    customerMsgDialog.setRightListener(new CustomerMsgDialog.OnRightClickListener() {
                                        @Override
                                        public void onClick() {
                                            Intent sendSmsIntent = new Intent(LoginActivity.this, BlankActivity.class);
                                            sendSmsIntent.putExtra("type", BlankActivity.UNLOCK_PAGE);
                                            sendSmsIntent.putExtra("account", userName);
                                            sendSmsIntent.putExtra("userType", mUserType);
                                            sendSmsIntent.putExtra("phone_code", phoneCode);
                                            startActivityForResult(sendSmsIntent, 10021);
                                        }
                                    });
                                    customerMsgDialog.showCentered();
                                } catch (Exception e) {

                                }
                                return;
                            }
                            // Code 303 with a third-party code opens ParentRegisterActivity,
                            // prefilled from the third-party profile, for type 3, or
                            // BindTeacherActivity for types 1 and 2. Without a third-party code,
                            // the message is shown through openNoticeLink.
                            if(result.has("code") && result.optInt("code") == 303) {
                                if (mUserType == 3 && thirdPartyCode != null) {
                                    Intent intent = new Intent(LoginActivity.this, ParentRegisterActivity.class);
                                    intent.putExtra("type_tag", 0);
                                    intent.putExtra("th_type", thirdPartyType);
                                    intent.putExtra("th_code", thirdPartyCode);
                                    intent.putExtra("name", thirdPartyName);
                                    intent.putExtra("isTh", "1");
                                    intent.putExtra("head_img", thirdPartyHeadImg);
                                    intent.putExtra("isRegister", true);
                                    startActivity(intent);
                                }else if (mUserType == 1 && thirdPartyCode != null) {
                                    openBindTeacher();
                                }else if (mUserType == 2 && thirdPartyCode != null) {
                                    openBindTeacher();
                                }else {
                                    openNoticeLink(result.optString("msg"));
                                }
                                return;
                            }else {
                                // Any other code except 200 is shown as a notice; a reply with no
                                // code field goes on as a success.
                                if(result.has("code") && result.optInt("code") != 200) {
                                    openNoticeLink(result.optString("msg"));
                                    return;
                                }
                            }
                            loginResponse = result;
                            // The session id from maintain_msg is set before the secondVerify
                            // check, so it is in place whether or not the extra dialog is needed.
                            RequestParams.getInstance(this).setSessionId(result.optString("maintain_msg"));
                            // With secondVerify true, onLoginSuccess waits for the dialog's
                            // success callback instead of running now.
                            if (loginResponse != null && loginResponse.optBoolean("secondVerify")) {
                                showSecondVerifyDialog();
                                return;
                            }
                            onLoginSuccess();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The success listener is the route from this dialog back into onLoginSuccess; the dialog is
     * dismissed after that call returns.
     */
    private void showSecondVerifyDialog() {
        SecondVerifyDialog dialog = new SecondVerifyDialog(context);
        dialog.setOnVerifySuccessListener(new SecondVerifyDialog.OnVerifySuccessListener() {
            @Override
            public void onSuccess() {
                onLoginSuccess();
                dialog.dismiss();
            }
        });
        dialog.showAtCenter();
    }

    /**
     * Builds the tabs, the looping pager with its three pages and, on every page, the listeners
     * that open the saved-account popup and guard a filled-in password. loginStore must already be
     * set.
     */
    private void initView() {
        triangleImage = (ImageView) findViewById(R.id.login_triangle);
        headerBg = findViewById(R.id.header_bg);
        parentTab = (TextView) findViewById(R.id.tv_parents_item);
        studentTab = (TextView) findViewById(R.id.tv_student_item);
        teacherTab = (TextView) findViewById(R.id.tv_teacher_item);
        // Maps a tab to page 0, 1 or 2 and moves the pager by the difference within the current
        // loop cycle; e.g. position 7 with 3 pages is page 1, so tapping the teacher tab (page 2)
        // goes to 7 + 2 - 1 = 8.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectIndex = 0;
                switch (v.getId()) {
                    case R.id.tv_parents_item:
                        selectIndex = 0;
                        break;
                    case R.id.tv_student_item:
                        selectIndex = 1;
                        break;
                    case R.id.tv_teacher_item:
                        selectIndex = 2;
                        break;
                }
                int orginIndex = viewPager.getCurrentItem();
                int currentIndex = orginIndex % (pages.size());
                if (selectIndex == currentIndex) {
                    return;
                }
                int newIndex = orginIndex + selectIndex - currentIndex;
                Log.i("TAG","orginIndex="+orginIndex+ "selectIndex="+newIndex);
                viewPager.setCurrentItem(newIndex);
            }
        };
        parentTab.setOnClickListener(onClickListener);
        studentTab.setOnClickListener(onClickListener);
        teacherTab.setOnClickListener(onClickListener);
        // Metrics are read here, before onCreate calls moveIndicator, which divides widthPixels by
        // the page count.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        viewPager = (LoginViewPager) findViewById(R.id.view_pager);
        pages = new ArrayList<>();
        pages.add(View.inflate(this, R.layout.login_parent, null));
        pages.add(View.inflate(this, R.layout.login_student, null));
        pages.add(View.inflate(this, R.layout.login_teacher, null));
        viewPager.setmDuration(300);
        viewPager.setScrollble(true);
        // LoopPagerAdapter gets the three views; pager positions are reduced modulo pages.size()
        // to find the page.
        viewPager.setAdapter(new LoopPagerAdapter(pages));
        for (int i = 0; i < pages.size(); i++) {
            TextView verifyTV = ((TextView) pages.get(i).findViewById(R.id.verify_login_tv));
            // The quick-verify link shows on each page only when isFirstLogin holds and the last
            // saved account's VerifyBean reports isLogin. The last entry is the newest, because
            // onLoginSuccess appends each login after dropping its duplicates.
            if (RequestParams.getInstance(this).isFirstLogin()
                    && loginStore.getUserList(this).length() > 0) {
                JSONArray userArray = loginStore.getUserList(this);
                JSONObject user = userArray.optJSONObject(userArray.length() - 1);
                VerifyBean verifyBean = loginStore.getVerifyBean(context, user.optString("account"));
                if (verifyBean.isLogin()) {
                    verifyTV.setVisibility(View.VISIBLE);
                    verifyTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, VerifyLoginActivity.class);
                            intent.putExtra("not_intent", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                        }
                    });
                }
            }

            final EditText userNameEdit = (EditText) pages.get(i).findViewById(R.id.login_user_name);
            EditText userPwdEdit = (EditText) pages.get(i).findViewById(R.id.login_user_pass);
            // Focus on an empty name field opens the saved-account popup after 250 ms, anchored to
            // the field.
            userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus && TextUtils.isEmpty(userNameEdit.getText().toString())) {//获得焦点
                        (new android.os.Handler()).postDelayed(new Runnable() {
                            public void run() {
                                showAccountPopup(v);
                            }
                        }, 250);

                    }
                }
            });
            // A tap on a field that already has focus fires no focus change, so a click on an
            // empty field opens the popup as well.
            userNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
                        showAccountPopup(v);
                    }
                }
            });

            userNameEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Clearing the name field, by deleting text or by setText(""), reopens the popup.
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        showAccountPopup(userNameEdit);
                    }
                }
            });

            userPwdEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // A filled password can't be partly edited. The first change that makes the text
                // differ from filledPassword (ignoring case) clears the current type's flag and
                // empties the field, so the next login marks the retyped password for formatting.
                // The nested setText("") finds the flag already false and stops there.
                @Override
                public void afterTextChanged(Editable s) {
                    switch (mUserType) {
                        case 1:
                            if (teacherPwdFilled && !s.toString().equalsIgnoreCase(filledPassword)) {
                                teacherPwdFilled = false;
                                userPwdEdit.setText("");
                            }
                            break;
                        case 2:
                            if (studentPwdFilled && !s.toString().equalsIgnoreCase(filledPassword)) {
                                studentPwdFilled = false;
                                userPwdEdit.setText("");
                            }
                            break;
                        case 3:
                            if (parentPwdFilled && !s.toString().equalsIgnoreCase(filledPassword)) {
                                parentPwdFilled = false;
                                userPwdEdit.setText("");
                            }
                            break;

                        default:
                            break;

                    }

                }

            });
        }
    }

    /**
     * Builds a popup of saved accounts matching mUserType and shows it just above the anchor view.
     * With no matches it returns before creating anything, leaving userPopup as it was.
     */
    private void showAccountPopup(final View v) {
        final JSONArray userArray = loginStore.getUserList(LoginActivity.this);
        //筛选
        final JSONArray pops = new JSONArray();
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject object = userArray.optJSONObject(i);
            int userType = object.optInt("user_type");
            // Stored type 5 is listed with type 3; e.g. saved types [1, 5, 3] with mUserType 3
            // give two rows.
            if (userType == 5) userType = 3;
            if (userType == mUserType) {
                pops.put(object);
            }
        }
        if (pops.length() == 0) return;
        View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.layout_choose_userinfo_popup, null);
        userPopup = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView lv = null;
        // More than three rows use the scrolling list, and later a popup three measured heights
        // tall. Three or fewer rows use the non-scrolling list at its natural height.
        if(pops.length() > 3) {
            lv = (ListView)view.findViewById(R.id.scroll_listview);
            lv.setVisibility(View.VISIBLE);
            view.findViewById(R.id.noscroll_listview).setVisibility(View.GONE);
        } else {
            lv = (ListView)view.findViewById(R.id.noscroll_listview);
            lv.setVisibility(View.VISIBLE);
            view.findViewById(R.id.scroll_listview).setVisibility(View.GONE);
        }

        // The list is 284 dp wide for types 1 and 2 and 224 dp for type 3; other types keep the
        // layout's width.
        if(mUserType == 1 || mUserType == 2){
            lv.getLayoutParams().width = DensityUtils.dp2px(LoginActivity.this,284);
        }else if(mUserType == 3){
            lv.getLayoutParams().width =DensityUtils.dp2px(LoginActivity.this,224);
        }

        // The adapter shows the filtered rows, while deletion rewrites the full list and reopens
        // the popup at the same anchor.
        lv.setAdapter(new AccountAdapter(this,pops,userArray,v));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each type fills its own page: type 1 page 2, type 2 page 1, type 3 page 0. The
                // flag and filledPassword are set before setText, so the password watcher sees
                // matching text and keeps the flag.
                switch (mUserType) {
                    case 1:
                        teacherPwdFilled = true;
                        filledPassword = pops.optJSONObject(position).optString("password");
                        ((EditText) pages.get(2).findViewById(R.id.login_user_name)).setText(pops.optJSONObject(position).optString("account"));
                        ((EditText) pages.get(2).findViewById(R.id.login_user_pass)).setText(pops.optJSONObject(position).optString("password"));
                        break;
                    case 2:
                        studentPwdFilled = true;
                        filledPassword = pops.optJSONObject(position).optString("password");
                         ((EditText) pages.get(1).findViewById(R.id.login_user_name)).setText(pops.optJSONObject(position).optString("account"));
                         ((EditText) pages.get(1).findViewById(R.id.login_user_pass)).setText(pops.optJSONObject(position).optString("password"));
                        break;
                    case 3:
                        // For type 3, the account's saved user_area becomes areaIndex, and the
                        // active page's area name, hint and length limit follow it the same way as
                        // in the area picker.
                        areaIndex = pops.optJSONObject(position).optInt("user_area");
                        if (areaList != null && areaList.length() > 0) {
                            JSONObject object = areaList.optJSONObject(areaIndex );
                            if (object != null) {
                                ((TextView) getActivePageView().findViewById(R.id.area_text)).setText(object.optString("name"));
                                if(areaIndex  == 1)  {
                                    ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                    ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                } else {
                                    ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setHint(R.string.login_phone_hit);
                                    ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                }

                            }
                        }
                        parentPwdFilled = true;
                        filledPassword = pops.optJSONObject(position).optString("password");
                        ((EditText) pages.get(0).findViewById(R.id.login_user_name)).setText(pops.optJSONObject(position).optString("account"));
                        ((EditText) pages.get(0).findViewById(R.id.login_user_pass)).setText(pops.optJSONObject(position).optString("password"));

                        break;
                }
                userPopup.dismiss();
            }
        });

        // measure(0, 0) passes UNSPECIFIED for both sizes and gives the content's natural height,
        // which sets both the popup height and its upward offset.
        view.measure(0, 0);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if(pops.length() > 3) {
            userPopup.setHeight(height * 3);
        }

        int[] location = new int[2];
        userPopup.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击popupwindow之外推出popupwindow。这里是整个屏幕之外
        userPopup.setOutsideTouchable(true);
        v.getLocationOnScreen(location);
        // Puts the popup's bottom edge at the anchor's top edge; e.g. an anchor top at 900 px and
        // a height of 120 px give y = 780, or 900 - 360 = 540 with more than three rows.
        int y = location[1] - height;

        if(pops.length() > 3) {
            y = location[1] - height * 3;
        }

        int x = location[0];
        final int showY = y;
        userPopup.setAnimationStyle(android.R.style.Animation_Dialog);
          (new android.os.Handler()).postDelayed(new Runnable() {
              public void run() {
                  userPopup.showAtLocation(v, Gravity.NO_GRAVITY, x, showY);
              }
          }, 100);

    }

    /**
     * Maps the pager position to its page; e.g. position 4 with three pages is page 1, the
     * login_student view.
     */
    private View getActivePageView() {
        return pages.get(viewPager.getCurrentItem() % pages.size());
    }

    /**
     * Sets the header background and status bar color for page 0, 1 or 2; any other index falls
     * back to page 0's look.
     */
    private void applyTheme(int i) {
        int imageId;
        String statusColor = "#C877C1";
        switch (i) {
            case 0: {
                imageId = R.drawable.login_base;
            }
            break;
            case 1: {
                imageId = R.drawable.login_base_2;
                statusColor = "#2FC4CB";
            }
            break;
            case 2: {
                imageId = R.drawable.login_base_3;
                statusColor = "#64A5F4";
            }
            break;
            default: {
                imageId = R.drawable.login_base;
            }
        }
        headerBg.setBackgroundResource(imageId);
        setTopPaddingHeight(Color.parseColor(statusColor));
    }

    /**
     * Centers the triangle under tab i and slides it with the scroll offset. E.g. 1080 px width
     * and 3 pages give tabWidth 360; with a 40 px triangle, i = 1 and offset 0.5 the margin is 360
     * + 160 + 180 = 700.
     */
    private void moveIndicator(int i, float positionOffset) {
        int tabWidth = displayMetrics.widthPixels / pages.size();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) triangleImage.getLayoutParams();
        params.leftMargin = (int) (i * tabWidth + (tabWidth - params.width) / 2 + positionOffset * tabWidth);
        triangleImage.setLayoutParams(params);
    }

    /**
     * Reads the active page's name and password and stops with a toast if either is empty. It then
     * works out pwdNeedFormat and, for type 3, the phone code, and starts the login request; the
     * reply comes back to onResult2.
     */
    protected void submitLogin( ) {
        DialogUtils.hideSoftInput(this);
        View activePageView = getActivePageView();
        userName = ((EditText) activePageView.findViewById(R.id.login_user_name)).getText().toString().trim();

        if (mUserType == 3) {
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The password is taken as typed, unlike the trimmed name.
        password = ((EditText) activePageView.findViewById(R.id.login_user_pass)).getText().toString();
        if (password.equalsIgnoreCase("")) {
            Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored location address goes into the login parameters.
        String address = AppPreferenceStore.getLocationAddress(this);
        boolean pwdNeedFormat = true;//是否需要md5
        // A password that came from a saved account or the intent for the current type is sent as
        // is; a typed one is marked for formatting.
        switch (mUserType) {
            case 1:
                pwdNeedFormat = !teacherPwdFilled;
                break;
            case 2:
                pwdNeedFormat = !studentPwdFilled;
                break;
            case 3:
                pwdNeedFormat = !parentPwdFilled;
                break;
        }
        // This is the same startsWith rule as in openBindTeacher: the intent password replaces the
        // entered one and is not formatted again.
        if(originalPassword != null && originalPassword.startsWith(password)) {
            pwdNeedFormat = false;
            password = originalPassword;
        }
        if(mUserType == 3) {
            // phoneCode comes from the selected area. If the area list has not loaded, the
            // previous phoneCode stays, and InputValidator.checkPhone decides whether the number
            // can be sent.
            if (areaList != null && areaList.length() > 0) {
                JSONObject object = areaList.optJSONObject(areaIndex);
                if (object != null) {
                    phoneCode = object.optString("code");
                }
            }
            if(!InputValidator.checkPhone(LoginActivity.this,phoneCode,userName)) {
                return;
            }
            showLoading(DIALOG_LOADING_FINISHABLE);
            RequestParams.getInstance(this).startTask(RequestParams.buildLoginParams(null, userName, password, pwdNeedFormat,
                    mUserType, phoneCode, address), LoginActivity.this);

        } else {
            showLoading(DIALOG_LOADING_FINISHABLE);
            // Other types send no phone code.
            RequestParams.getInstance(this).startTask(RequestParams.buildLoginParams(null, userName, password, pwdNeedFormat, mUserType, null, address), LoginActivity.this);
        }

    }

    /**
     * 登录成功后的处理
     */
    private void onLoginSuccess() {
        Bundle bundle = new Bundle();
        // The analytics event is logged on every call, before loginResponse is checked.
        logFirebaseEvent("login", bundle);
        JSONObject user_info = null;
        if (loginResponse != null) {
            user_info = loginResponse.optJSONObject("user");

            // With a token, the reply becomes the stored user info and the heartbeat is triggered.
            // IM is logged out when hasIm is false, or for user type 2 with IM off; otherwise an
            // IM user signature is requested. A video config request follows either way.
            if (loginResponse.has("token")) {
                RequestParams.getInstance(context).setUserInfo(loginResponse);
                CalberioApp.getInstance().triggerHeartbeat();
                if (RequestParams.getInstance(context).hasIm()) {
                    if (RequestParams.getInstance(context).getUserType() == 2 && !RequestParams.getInstance(context).isImOn()) {
                        TUILogin.logout(null);
                    } else {
                        RequestParams.getInstance(context).startTask(RequestParams.buildImUserSigParams(), null);
                    }
                } else {
                    TUILogin.logout(null);
                }
                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
            }

        }
        // Everything below needs the reply's user object; without it the activity stays open.
        if (user_info != null ) {
            boolean pwdNeedFormat = true;//是否需要md5
            switch (mUserType) {
                case 1:
                    pwdNeedFormat = !teacherPwdFilled;
                    break;
                case 2:
                    pwdNeedFormat = !studentPwdFilled;
                    break;
                case 3:
                    pwdNeedFormat = !parentPwdFilled;
                    break;

            }
            // This uses equals, not startsWith: submitLogin has already swapped in
            // originalPassword, so the two match in that case.
            if (originalPassword != null && originalPassword.equals(password)) {
                pwdNeedFormat = false;
            }
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(), null);
            int userType = user_info.optInt("type");
            LastUser user = new LastUser();
            user.schoolCode = schoolCode;
            user.schoolName = schoolName;
            // userName is set only by submitLogin; when it is empty, the reply's account is saved
            // instead.
            if(TextUtils.isEmpty(userName)) {
                user.userName = user_info.optString("account");
            } else {
                user.userName = userName;
            }
            user.userType = userType;
            if(password != null) {
                // LastUser keeps the md5Sign form of a typed password and the stored form of a
                // filled one, so a password taken back from storage is not signed twice.
                user.pwd = pwdNeedFormat ? RequestParams.md5Sign(password) : password;
            }
            user.th_code = thirdPartyCode;
            user.th_type = thirdPartyType;
            user.phoneCode = phoneCode;
            loginStore.saveLastUser(this, user);
            VerifyBean verifyBean = new AppPreferenceStore().getCurrentVerifyBean(this);
            verifyBean.isGestureLock = false;//重置手势密码
            new AppPreferenceStore().saveVerifyBean(this,verifyBean);
            // The saved account list changes only when a password is known.
            if(!TextUtils.isEmpty(password)) {
                JSONArray userArray = loginStore.getUserList(this);

                /**
                 * 如果帐号列表中有userName ，删除它
                 */
                JSONArray users = new JSONArray();
                // Drops every entry whose account equals userName, ignoring case, then appends the
                // new entry, so the newest login is last and appears once; e.g. [A, b] after
                // logging in as B becomes [A, B].
                for(int i = 0; i < userArray.length(); i ++){
                    if(!(userArray.optJSONObject(i).optString("account").equalsIgnoreCase(userName))){
                        users.put(userArray.optJSONObject(i));
                    }
                }

                JSONObject newUser = new JSONObject();
                try {
                    newUser.put("account", userName);
                    newUser.put("password", pwdNeedFormat ? RequestParams.md5Sign(password) : password);
                    newUser.put("user_type", userType);
                    newUser.put("user_img", user_info.optString("head_img"));
                    // areaIndex is saved for every type, so a later pick of this account on the
                    // parent page restores its area.
                    newUser.put("user_area", areaIndex);
                    newUser.put("name_zh", user_info.optString("name_zh"));
                    newUser.put("name_en", user_info.optString("name_en"));
                    users.put(newUser);
                    loginStore.saveUserList(this, users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // For any type other than 1, the current user's school_code is stored.
            if (userType != 1) {
                JSONObject info = RequestParams.getInstance(this).getCurrentUser();
                if (info != null) {
                    RequestParams.getInstance(this).saveSchoolCode(info.optString("school_code"));
                }
            }
            // A first login for types other than 3 goes to LoginFirstActivity, and this screen
            // closes.
            if (user_info.optInt("firstlogin") == 1 && userType != 3) {
                Intent intent = new Intent(this, LoginFirstActivity.class);
                intent.putExtra("schoolCode", schoolCode);
                intent.putExtra("schoolName", schoolName);
                intent.putExtra("userName", userName);
                startActivity(intent);
                finish();
                RequestParams.getInstance(this).refreshData(this);

            } else {
                int uid = RequestParams.getInstance(this).getLoginUserId();
                // firstLimit is kept per user id. While it is true, LimitedActivity opens, the
                // flag is cleared and saved, and this screen closes.
                FirstUse first = loginStore.getFirstUse(this, uid);
                if (first.firstLimit) {
                    first.firstLimit = false;
                    Intent intent = new Intent(this, LimitedActivity.class);
                    if (user_info.optInt("firstlogin") == 1 && user_info.optInt("type") != 3) {
                        intent.putExtra("isFirstLogin", true);
                        intent.putExtra("schoolCode", schoolCode);
                        intent.putExtra("schoolName", schoolName);
                        intent.putExtra("baseData", getIntent().getStringExtra("baseData"));
                    }
                    startActivity(intent);
                    finish();
                    loginStore.saveFirstUse(this, first);
                    RequestParams.getInstance(this).refreshData(this);
                } else {
                    // Otherwise MainActivity opens, and the app's activity tracking closes both
                    // this screen and StartupActivity.
                    RequestParams.getInstance(this).refreshData(this);
                    startActivity(new Intent(this, MainActivity.class));
                    ((CalberioApp) getApplication()).finishActivityByClassName(LoginActivity.class.getName());
                    ((CalberioApp) getApplication()).finishActivityByClassName(StartupActivity.class.getName());
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key down clears the saved intent detail and closes the screen, as btn_back does,
        // and consumes the event; other keys pass through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppPreferenceStore.saveIntentDetail(this, null);
            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 222 carries the third-party user info; a result other than OK only removes the
        // loading dialog.
        if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                ShareUserInfo userInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
                if (userInfo != null) {
                    // An unrecognised platform leaves thirdPartyType at its previous value.
                    switch (userInfo.getPlatform()) {
                        case "Facebook":
                            thirdPartyType = "1";
                            break;
                        case "Wechat":
                            thirdPartyType = "5";
                            break;
                        case "Google":
                            thirdPartyType = "3";
                            break;
                    }
                    thirdPartyName = userInfo.getName();
                    thirdPartyHeadImg = userInfo.getHeadImg();
                    String loginInfo = userInfo.getLoginInfo();

                    // Reset first, so a failed encode leaves the code null rather than holding the
                    // previous account's code.
                    thirdPartyCode = null;
                    try {
                        thirdPartyCode = CodecUtils.encode(userInfo.getUid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showLoading(DIALOG_LOADING);
                    HashMap<String, Object> map = RequestParams.buildThirdLoginParams(thirdPartyType, thirdPartyCode, mUserType, loginInfo);
                    RequestParams.getInstance(LoginActivity.this).startTask(map, LoginActivity.this);
                }
            } else {
                removeDialog(DIALOG_LOADING);
            }
        }

        // Only RESULT_OK reaches the switch, since it already differs from RESULT_CANCELED.
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1005:
                    // The QR text must start with calberio_login_name:, and the rest becomes the
                    // active page's account name; e.g. calberio_login_name:abc fills abc.
                    if (data != null && data.getExtras() != null) {    //扫秒二维码返回登录用户名
                        Bundle bundle = data.getExtras();
                        String qrcode = bundle.getString("result");
                        System.out.println("===qr code > " + qrcode);
                        String loginType = "calberio_login_name:";
                        if (qrcode != null && qrcode.startsWith(loginType)) {
                            qrcode = qrcode.substring(loginType.length(), qrcode.length());
                            ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setText(qrcode);
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // The forgot-password result fills the school name on page 1 and records
                // schoolCode, which later goes into LastUser and the first-login screen.
                case 1006:
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            schoolName = data.getStringExtra("schoolName");
                            ((TextView) pages.get(1).findViewById(R.id.login_school_no)).setText(schoolName);
                            ((TextView) pages.get(1).findViewById(R.id.login_school_no)).setTextColor(Color.parseColor("#282828"));
                            schoolCode = data.getStringExtra("schoolNo");
                            System.out.println("===code " + schoolCode);
                        }
                    }
                    break;
                // After the unlock page the password field is emptied; if it had been filled, the
                // watcher sees the change and clears that type's flag.
                case 10021:
                    ((EditText) getActivePageView().findViewById(R.id.login_user_pass)).setText("");
                    break;
            }
        }
    }

    /**
     * Routes clicks by view id; both login buttons submit the active page's credentials.
     */
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_user_login:
            case R.id.btn_parent_login:
                submitLogin();
                break;

            case R.id.btn_back:
                AppPreferenceStore.saveIntentDetail(this, null);
                finish();
                break;

            // The area picker sets areaIndex from the tapped row, and the active page's area name,
            // hint and length limit follow, as in onResult2 and the account popup. areaNames is
            // null until base data arrives.
            case R.id.area_text:
                new AlertDialog.Builder(LoginActivity.this)
                        .setCancelable(true)
                        .setItems(areaNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                areaIndex = which;
                                if (areaList != null && areaList.length() > 0) {
                                    JSONObject object = areaList.optJSONObject(areaIndex);
                                    if (object != null) {
                                        ((TextView) getActivePageView().findViewById(R.id.area_text)).setText(object.optString("name"));
                                        if(areaIndex  == 1)  {
                                            ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                            ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                        } else {
                                            ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setHint(R.string.login_phone_hit);
                                            ((EditText) getActivePageView().findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                        }

                                    }
                                }
                            }
                        }).create().show();
                break;
            // Third-party buttons pass the platform name to ShareHelper.startLogin; the platform
            // switch in onActivityResult matches the same three names.
            case R.id.login_facebook:
                ShareHelper.startLogin(LoginActivity.this, "Facebook");
                break;
            case R.id.login_wechat:
                ShareHelper.startLogin(LoginActivity.this, "Wechat");
                break;
            case R.id.login_google:
                ShareHelper.startLogin(LoginActivity.this, "Google");
                break;
            // The scanned name returns under request 1005.
            case R.id.qr_scan:
                intent = new Intent(LoginActivity.this, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getLoginName", true);
                intent.putExtra("userType", mUserType);
                startActivityForResult(intent, 1005);
                break;
            case R.id.btn_qustion:
                intent = new Intent(this, BaseWebViewActivity.class);
                System.out.println("====mUserType=" + mUserType);

                if (mUserType == 3) {
                    intent.putExtra("url", com.model.AppConfig.local("https://support.example/"));
                    startActivity(intent);
                } else if (mUserType == 2) {
                    intent.putExtra("url", com.model.AppConfig.local("https://support.example/"));
                    startActivity(intent);
                } else {
                    intent.putExtra("url", com.model.AppConfig.local("https://support.example/"));
                    startActivity(intent);
                }
                break;
            // Forgot password opens with request code 1006, so its school selection returns to
            // onActivityResult.
            case R.id.tv_forgot_pwd:
                intent = new Intent(this, ForgetPwdActivity.class);
                intent.putExtra("baseData", getIntent().getStringExtra("baseData"));
                intent.putExtra("userType", mUserType);
                intent.putExtra("pageType", 1);
                startActivityForResult(intent, 1006);
                break;
            case R.id.theach_register:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", com.model.AppConfig.local("https://app.example/html/teacher_apply.html"));
                startActivity(intent);
                break;

            case R.id.identify_visitor:
                intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra("isRegister",true);
                startActivity(intent);
                break;
        }

    }

    /**
     * 1, 2 or 3 for the login_teacher, login_student and login_parent pages. It is set from the
     * identify extra in onCreate and then on each page selection; the popup filter and
     * AccountAdapter read it.
     */
    int mUserType;

    /**
     * Order matters: loginStore exists before initView, the page listener is set before the
     * starting page is chosen, and fillFromIntent runs after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginStore = new AppPreferenceStore();
        setContentView(R.layout.activity_login_first);
        setTopPaddingHeight(Color.parseColor("#C877C1"));
        Intent intent = getIntent();
        // Unless this is a relogin after a network failure or an account switch, the stored user
        // info and intent detail are cleared.
        if (!intent.getBooleanExtra("loginOnNetworkFail", false) && !getIntent().getBooleanExtra("isSwitchAccount", false)) {
            RequestParams.getInstance(this).setUserInfo(null);
            AppPreferenceStore.saveIntentDetail(context, null);
        }
        initView();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the indicator along with the drag.
                int currentPosition = position % pages.size();
                moveIndicator(currentPosition, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 selects type 3, page 1 type 2 and page 2 type 1, following the order of
                // pages.
                int currentPosition = position % pages.size();
                applyTheme(currentPosition);
                switch (currentPosition){
                    case 0:
                        mUserType =3;
                        break;
                    case 1:
                        mUserType =2;
                        break;
                    case 2:
                        mUserType =1;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Base data is requested right away; onResult2 fills areaList, areaNames and the parent
        // page's area when the reply arrives.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.buildBaseDataParams(), LoginActivity.this);
        // identify defaults to 3 and picks the starting page: 1 gives page 2, 2 gives page 1, and
        // 3, 0 or any other value give page 0.
        int identify = getIntent().getIntExtra("identify", 3);
        mUserType = identify;
        int currentIndex = 0;
        switch (identify) {
            case 0:
                currentIndex = 0;
                break;
            case 1:
                currentIndex = 2;
                break; // 老师
            case 2:
                currentIndex = 1;
                break; // 学生
            case 3:
                currentIndex = 0;
                break; // 家长
        }
        moveIndicator(currentIndex, 0);
        applyTheme(currentIndex);
        // The page listener is already set, so moving to another page runs onPageSelected, which
        // updates mUserType and the theme.
        viewPager.setCurrentItem(currentIndex);
        fillFromIntent();
        // With isFirstLogin and a non-empty saved list, VerifyLoginActivity opens over this
        // screen.
        if (RequestParams.getInstance(this).isFirstLogin()
                && loginStore.getUserList(this).length() > 0) {
            startActivity(new Intent(this, VerifyLoginActivity.class));
            overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
        }

    }

    /**
     * Prefills the current page from the intent after a network-failure relogin. getCurrentItem is
     * still 0 to 2 here, so it indexes pages directly.
     */
    private void fillFromIntent() {
        if (getIntent().getBooleanExtra("loginOnNetworkFail", false)
                && getIntent().hasExtra("userName")) {
            int currentIndex = viewPager.getCurrentItem();
            ((TextView) pages.get(currentIndex).findViewById(R.id.login_user_name)).setText(getIntent().getStringExtra("userName"));
            if (getIntent().hasExtra("passWord")) {
                switch (mUserType) {
                    case 1:
                        teacherPwdFilled = true;
                        break;
                    case 2:
                        studentPwdFilled = true;
                        break;
                    case 3:
                        parentPwdFilled = true;
                        break;
                }
                // The flag and filledPassword are set before the password text, so the watcher
                // keeps the flag.
                filledPassword = getIntent().getStringExtra("passWord");
                originalPassword = getIntent().getStringExtra("passWord");
                ((TextView) pages.get(currentIndex).findViewById(R.id.login_user_pass)).setText(originalPassword);
            }
        }
    }

    /**
     * Static accessors let AccountAdapter and ConfirmDeleteListener reach private state and the
     * popup builder.
     */
    static JSONArray getAreaList(LoginActivity activity) {
        return activity.areaList;
    }

    static AppPreferenceStore getLoginStore(LoginActivity activity) {
        return activity.loginStore;
    }

    static void showAccountPopupFor(LoginActivity activity, View view) {
        activity.showAccountPopup(view);
    }

    @Override
    protected void onDestroy() {
        // Also removes this activity from the app's activity tracking.
        super.onDestroy();
        ((CalberioApp) getApplication()).removeActivity(this);
    }
}

/*
 * Walks a parent through linking to a student account in a pager that the user cannot swipe. It
 * then either binds an account that is already logged in, or registers or binds a separate parent
 * account. initView picks the pages from two facts settled before it runs: whether stored user
 * info holds a token, and whether a qr_code extra arrived. onClick validates each page's input and
 * starts a RequestParams task. Every reply comes back through onResult2, which fills loginUser,
 * phoneConfirmed and the area fields and moves the pager on. Area code, phone, password and
 * relation index are shared fields: pages and dialogs write them, and the binding request reads
 * them.
 */
package com.calberio.ai.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.LoginViewPager;
import com.calberio.ai.widget.LoopPagerAdapter;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.InputValidator;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.utils.widget.DrawableUtils.createCornerRadii;
import static com.utils.widget.DrawableUtils.createRoundedBackground;
import static com.utils.widget.DrawableUtils.createSolidBackground;
import static com.utils.widget.DrawableUtils.createStateBackground;

/**
 * onResult2 is an inherited callback. Every task started with startTask(..., this) reports back
 * through it, so each request below has a matching branch there.
 */
public class BindParentActivity extends BaseActivity{
    /**
     * Scrolling is switched off in initView, so the page changes only through setCurrentItem or
     * setCurrentPage calls in this class.
     */
    private LoginViewPager viewPager;
    /**
     * The order depends on login state and QR start. Handlers reach neighbouring pages by offset
     * from the current index (+1, +2), so these offsets only hold for the orders built in
     * initView.
     */
    private ArrayList<View> pageViews;

    /**
     * Each entry is an object with "name" and "code". phoneCodeNames holds the names at the same
     * indexes, so the index a dialog returns also selects the matching entry here.
     */
    private JSONArray phoneCodeList;
    private String[] phoneCodeNames;
    /**
     * Labels for the parent's relation to the student. The index the user picks is kept in
     * identifyIndex and sent to the server as index + 1.
     */
    private String[] relationTypes;
    /**
     * Non-null only when the activity was started with a qr_code extra. It is set in onCreate
     * before initView, because the page list depends on it.
     */
    private String qrCode;

    /**
     * The student object from the verify-login reply. The identify confirm button does nothing
     * until it has been received.
     */
    private JSONObject loginUser;
    /**
     * Decided once in initView, from whether stored user info contains a "token" key. It picks
     * both the page list and the binding path.
     */
    private boolean isLoggedIn;

    /**
     * Filled from the school picker result (request code 1006) and sent with the username/password
     * verify request in submitLogin.
     */
    private String schoolNo;
    private String schoolName;

    /**
     * Index into relationTypes. It is set to 1 when a student is verified and changed by the
     * relation dialog.
     */
    private int identifyIndex;
    /**
     * The selected calling code and its label. initView defaults them to the phone-code entry at
     * index 1, and the area dialogs and the 601 binding reply change them.
     */
    private String areaCode, areaName;

    /**
     * Set true only when the confirm-phone request returns code 200. It is reset on back
     * navigation and when the user skips the code, and it is sent with every binding request built
     * in submitBinding.
     */
    private boolean phoneConfirmed = false;

    /**
     * Written by submitBinding from the phone number and password it sends. saveLastUser and the
     * 601/602 reply handlers read them later.
     */
    private String userName;
    private String password;
    private String phone;
    /**
     * True when the verify reply reports "parent_num" as 0. It then opens the BlankActivity tips
     * screen during binding.
     */
    private boolean noParentBound;

    /**
     * Package-level static accessors read or write the fields of the given instance. The reply
     * handlers below call getUserName and getPhone with BindParentActivity.this.
     */
    static String getUserName(BindParentActivity instance) {
        return instance.userName;
    }

    static boolean isLoggedIn(BindParentActivity instance) {
        return instance.isLoggedIn;
    }

    static LoginViewPager getViewPager(BindParentActivity instance) {
        return instance.viewPager;
    }

    static ArrayList getPageViews(BindParentActivity instance) {
        return instance.pageViews;
    }

    static JSONArray getPhoneCodeList(BindParentActivity instance) {
        return instance.phoneCodeList;
    }

    static String getAreaName(BindParentActivity instance) {
        return instance.areaName;
    }

    static String getAreaCode(BindParentActivity instance) {
        return instance.areaCode;
    }

    static String getPhone(BindParentActivity instance) {
        return instance.phone;
    }

    static String[] getRelationTypes(BindParentActivity instance) {
        return instance.relationTypes;
    }

    static void setAreaName(BindParentActivity instance, String areaName) {
        instance.areaName = areaName;
    }

    static void setAreaCode(BindParentActivity instance, String areaCode) {
        instance.areaCode = areaCode;
    }

    static void setIdentifyIndex(BindParentActivity instance, int identifyIndex) {
        instance.identifyIndex = identifyIndex;
    }

    static void setPhoneConfirmed(BindParentActivity instance, boolean phoneConfirmed) {
        instance.phoneConfirmed = phoneConfirmed;
    }


    /**
     * Loads the phone codes, starts the QR verify request if one was passed, then builds the
     * pages. qrCode must be assigned before initView runs, because it decides the page list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_first);

        phoneCodeList = RequestParams.getInstance(this).getPhoneCodes();
        if(phoneCodeList!=null && phoneCodeList.length()>0){
            // The names array has one slot per list entry. A slot whose entry is not a JSON object
            // stays null. An empty or missing list leaves phoneCodeNames null.
            phoneCodeNames = new String[phoneCodeList.length()];
            for(int i=0; i< phoneCodeList.length(); i++){
                JSONObject obj = phoneCodeList.optJSONObject(i);
                if(obj!=null)
                    phoneCodeNames[i] = obj.optString("name");
            }
        }
        relationTypes = getResources().getStringArray(R.array.relationTypes);
        // QR start: the verify request uses mode 3 with only the scanned code and the last user's
        // phone code. Its reply shows the student on the identify page, which is already first in
        // this case.
        if(getIntent().hasExtra("qr_code")) {
            showLoading(DIALOG_LOADING_FINISHABLE);
            ((TextView)findViewById(R.id.text_title)).setText(getString(R.string.login_parent_register_hint2));
            qrCode = getIntent().getStringExtra("qr_code");
            LastUser lastUser = new AppPreferenceStore().getLastUser(this);
            RequestParams.getInstance(this).startTask(RequestParams.createLoginOnlyVerifyParams(null, null, null, qrCode, 3, lastUser.phoneCode), this);
        }
        // initView runs even while the QR request is still pending. The reply handler only fills
        // views on pages that already exist.
        initView();
    }

    /**
     * Removes this activity from the application's list of open activities when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CalberioApp)getApplication()).removeActivity(this);
    }

    /**
     * Builds every page view, styles them, picks which of them go into the pager, sets the default
     * area code and attaches the adapter.
     */
    protected void initView(){
        findViewById(R.id.top_bar).setBackgroundColor(Color.parseColor("#C779C0"));
        // A "title" extra replaces the header text, including the QR hint that onCreate set just
        // before.
        if(getIntent().hasExtra("title")) {
            ((TextView) findViewById(R.id.text_title)).setText(getIntent().getStringExtra("title"));
        }
        pageViews = new ArrayList<View>();
        // Page for the student's username and password. Its tick button calls submitLogin.
        View viewPage0 = View.inflate(this, R.layout.bind_parent_step_input, null);
        viewPage0.findViewById(R.id.content_layout).setBackground(createSolidBackground(Color.parseColor("#ffffff"), createCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
        viewPage0.findViewById(R.id.input_x_btn).setBackground(createStateBackground(Color.parseColor("#e5e5e5"), Color.parseColor("#cccccc"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
        viewPage0.findViewById(R.id.input_tick_btn).setBackground(createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
        // Page that shows the verified student and lets the parent pick a relation.
        View viewPage1 = View.inflate(this, R.layout.bind_parent_identify_confirm, null);
        viewPage1.findViewById(R.id.content_layout).setBackground(createRoundedBackground(context, Color.WHITE, 3));
        viewPage1.findViewById(R.id.identify_x_btn).setBackground(createStateBackground(Color.parseColor("#e5e5e5"), Color.parseColor("#cccccc"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
        viewPage1.findViewById(R.id.identify_tick_btn).setBackground(createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));

        // Page for the parent's phone and SMS code. The "next" view stays hidden until exactly
        // four code characters are typed.
        View viewPage2 = View.inflate(this, R.layout.layout_check_phone, null);
        viewPage2.findViewById(R.id.page1_top).setBackground(createSolidBackground(Color.parseColor("#ffffff"), createCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
        viewPage2.findViewById(R.id.parent_check_btn).setBackground(createStateBackground(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        viewPage2.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
        ((TextView)viewPage2.findViewById(R.id.bind_parent_send_again)).getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG);
        EditText etxt = (EditText)viewPage2.findViewById(R.id.parent_check_code);
        // Each change first clears the four digit boxes, greys the button and shows the skip text,
        // then fills in whatever the switch below matches.
        etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read from the field, not from s, so the boxes always match what is
                // shown in the EditText.
                String code = etxt.getText().toString();
                ((TextView)viewPage2.findViewById(R.id.check_phone_num1)).setText("");
                ((TextView)viewPage2.findViewById(R.id.check_phone_num2)).setText("");
                ((TextView)viewPage2.findViewById(R.id.check_phone_num3)).setText("");
                ((TextView)viewPage2.findViewById(R.id.check_phone_num4)).setText("");
                viewPage2.findViewById(R.id.parent_check_btn).setBackground(createStateBackground(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                viewPage2.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
                viewPage2.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);
                // Only a length of exactly 4 shows "next" and turns the button teal. For example,
                // "372" fills boxes 1 to 3 and leaves the button grey, while 0 or more than 4
                // characters leave every box empty.
                switch (code.length()) {
                    case 1:
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num1)).setText(code.substring(0,1));
                        break;
                    case 2:
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num1)).setText(code.substring(0,1));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num2)).setText(code.substring(1,2));
                        break;
                    case 3:
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num1)).setText(code.substring(0,1));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num2)).setText(code.substring(1,2));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num3)).setText(code.substring(2,3));
                        break;
                    case 4:
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num1)).setText(code.substring(0,1));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num2)).setText(code.substring(1,2));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num3)).setText(code.substring(2,3));
                        ((TextView)viewPage2.findViewById(R.id.check_phone_num4)).setText(code.substring(3,4));
                        viewPage2.findViewById(R.id.check_phone_next_view).setVisibility(View.VISIBLE);
                        viewPage2.findViewById(R.id.check_phone_ignore_text).setVisibility(View.GONE);

                        viewPage2.findViewById(R.id.parent_check_btn).setBackground(createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Registration page for a new parent account: name, password with strength meter, and
        // confirmation.
        View viewPage3 = View.inflate(this, R.layout.bind_parent_register, null);
        viewPage3.findViewById(R.id.top_layout).setBackground(createSolidBackground(Color.parseColor("#ffffff"), createCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));

        // Page that binds an existing parent account by phone and password. parent_check_btn and
        // the 601 binding reply prefill it.
        View loginLayout = View.inflate(this, R.layout.bind_parent_check, null);
        loginLayout.findViewById(R.id.top_layout).setBackground(createSolidBackground(Color.parseColor("#ffffff"), createCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));

        View loginPage1View = View.inflate(this, R.layout.login_first_page1, null);
        loginPage1View.findViewById(R.id.content_layout).setBackground(createSolidBackground(Color.parseColor("#ffffff"), createCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
        loginPage1View.findViewById(R.id.login_page1_next_btn).setBackground(createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"), createCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        // The user counts as logged in only when stored user info exists and has a "token" key.
        JSONObject userInfo = RequestParams.getInstance(this).loadUserInfo();
        if( userInfo!=null && userInfo.has("token")){
            isLoggedIn = true;
        }
        // Resulting orders: logged in without QR gives [input, identify]; logged in with QR gives
        // [identify]. Not logged in without QR gives six pages: input, identify, check phone
        // (index 2), register (3), check (4), login page 1. With QR every index is one lower.
        if(isLoggedIn){
            if(qrCode==null) {
                pageViews.add(viewPage0);
                pageViews.add(viewPage1);
            }else{
                pageViews.add(viewPage1);
            }
        }else {
            if(qrCode==null)
                pageViews.add(viewPage0);
            pageViews.add(viewPage1);
            pageViews.add(viewPage2);
            pageViews.add(viewPage3);
            pageViews.add(loginLayout);
            pageViews.add(loginPage1View);
        }
        // The password strength meter is wired to the register page, whether or not that page ends
        // up in the pager.
        setupPasswordStrength(viewPage3);
        // The default area is the entry at index 1, the second one. With a single-entry list
        // optJSONObject(1) returns null, and areaCode and the labels stay unset.
        if(phoneCodeNames!=null && phoneCodeNames.length>0 && phoneCodeList!=null && phoneCodeList.length()>0){
            JSONObject phoneObj = phoneCodeList.optJSONObject(1);
            if(phoneObj!=null){
                areaName= phoneObj.optString("name");
                areaCode = phoneObj.optString("code");
                ((TextView)viewPage2.findViewById(R.id.phone_code_text)).setText(phoneObj.optString("name"));
                ((TextView)viewPage2.findViewById(R.id.area_code_text)).setText("+"+phoneObj.optString("code"));
                ((TextView)loginLayout.findViewById(R.id.check_area_text)).setText(phoneObj.optString("name"));
                ((TextView)loginLayout.findViewById(R.id.area_code_text)).setText("+"+phoneObj.optString("code"));
            }
        }
        // A 300 ms page animation, no swiping, and page 0 as the start page.
        viewPager = (LoginViewPager)findViewById(R.id.view_pager);
        viewPager.setmDuration(300);
        viewPager.setScrollble(false);
        viewPager.setAdapter(new LoopPagerAdapter(pageViews));
        viewPager.setCurrentItem(0);
    }

    /**
     * The phone entered on the check-phone page. The register button sends it, since the register
     * page has no phone field of its own.
     */
    private String registerPhone;
    /**
     * Validates and sends a binding request. from is 1 for the existing-account page, 2 for the
     * register page, and 0 for the logged-in identify path. type is the relation index + 1.
     */
    protected void submitBinding(String name, String phoneNumber, String pwd, int from, int type){
        // Checks run in this order: phone not blank, password not blank, then
        // InputValidator.validate, which is given the current areaCode. Each failure shows its own
        // toast or returns.
        if(phoneNumber.trim().equalsIgnoreCase("")){
            Toast.makeText(this, getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
            return;
        }
        if(pwd.trim().equalsIgnoreCase("")){
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!InputValidator.validate(this, areaCode, phoneNumber))
            return;
        // These are stored before the request so that saveLastUser and the 601/602 handlers can
        // read them after the reply.
        userName = phoneNumber;
        password = pwd;
        phone = phoneNumber;
        // The loading dialog is shown before the area check, so that failing branch has to remove
        // it again.
        showLoading(DIALOG_LOADING_FINISHABLE);
        // The uid is the logged-in user's id when logged in, otherwise the id of the student
        // verified into loginUser.
        String uid ="";
        if(isLoggedIn) {
            JSONObject userObject = RequestParams.getInstance(this).getCurrentUser();
            if(userObject!=null){
                uid = userObject.optString("id");
            }
        }else{
            uid = loginUser.optString("id");
        }
        // Without a login an area must be chosen: both an empty code and "0" count as not chosen.
        if(!isLoggedIn  && (areaCode.equalsIgnoreCase("") || areaCode.equalsIgnoreCase("0")) ){
            removeDialog(DIALOG_LOADING_FINISHABLE);
            Toast.makeText(this, getString(R.string.bind_select_area), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams.getInstance(this).startTask(RequestParams.userBindingParams(name, uid, ""+type, areaCode, phoneNumber, pwd, from, phoneConfirmed), this);
    }

    /**
     * Verifies a student by username and password (mode 2, with the school chosen through request
     * 1006). A successful reply moves the pager to the identify page.
     */
    protected void submitLogin(){
        EditText userNameEdit = (EditText)findViewById(R.id.login_user_name);
        String userName = userNameEdit.getText().toString().trim();
        // The username is trimmed before the blank check and sent trimmed. The password is sent
        // exactly as typed.
        if(userName.equalsIgnoreCase("")){
            Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText passEdit = (EditText)findViewById(R.id.login_user_pass);
        String pass = passEdit.getText().toString();
        if(pass.equalsIgnoreCase("")){
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading(DIALOG_LOADING_FINISHABLE);
        LastUser lastUser = new AppPreferenceStore().getLastUser(this);
        RequestParams.getInstance(this).startTask(RequestParams.createLoginOnlyVerifyParams(schoolNo, userName, pass, null, 2, lastUser.phoneCode), this);
    }

    /**
     * Saves the new parent as last user with type 3 and an encoded password. It relies on userName
     * and password from submitBinding, so it only makes sense after a binding has been sent.
     */
    protected void saveLastUser(){
        LastUser lastUser = new LastUser();
        lastUser.userName = userName;
        lastUser.userType = 3;
        lastUser.pwd = RequestParams.encodePassword(password);
        new AppPreferenceStore().saveLastUser(this, lastUser);
    }

    /**
     * Single click handler for every page. Views are looked up through pageViews at the current
     * pager index, or at offsets from it.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.register_text:
                // register_text and bind_text switch between the neighbouring register and
                // existing-account pages, one step back or forward.
                viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
                break;
            case R.id.bind_text:
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                break;
            // Back from page 0 closes the activity and from page 1 returns to page 0. From deeper
            // pages it clears phoneConfirmed and steps down to page 0.
            case R.id.btn_back:
                System.out.println("====back "+viewPager.getCurrentItem());
                if(viewPager.getCurrentItem()==0)
                    finish();
                else if(viewPager.getCurrentItem()==1)
                    viewPager.setCurrentItem(0);
                else {
                    phoneConfirmed = false;
                    int count = viewPager.getCurrentItem();
                    System.out.println("=====count"+count);
                    // Steps one page at a time instead of jumping. For example, from page 4 it
                    // sets 3, 2, 1 and then 0.
                    if(count>1) {
                        for(int i=count;i>0;i--) {
                        viewPager.setCurrentItem(i - 1);}
                    }
                }
                System.out.println("====back "+viewPager.getCurrentItem());
                break;
            // Both scan buttons use request code 1005. Their result is read in onActivityResult
            // and must start with "calberio_login_name:".
            case R.id.btn_to_qr_login:
                Intent troubleIntent = new Intent(this, MipcaActivityCapture.class);
                troubleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                troubleIntent.putExtra("aboutAccount", true);
                startActivityForResult(troubleIntent, 1005);
                break;
            case R.id.qr_scan:
                Intent scanIntent = new Intent();
                scanIntent.setClass(this, MipcaActivityCapture.class);
                scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                scanIntent.putExtra("getLoginName", true);
                startActivityForResult(scanIntent, 1005);
                break;
            // Area picker for the existing-account page. The labels are looked up under the
            // clicked view v itself.
            case R.id.login_phonecode:
                AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).setItems(phoneCodeNames,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(BindParentActivity.this.phoneCodeList!=null && BindParentActivity.this.phoneCodeList.length()>0) {
                            JSONObject obj = BindParentActivity.this.phoneCodeList.optJSONObject(which);
                            if (obj != null) {
                                areaName = obj.optString("name");
                                areaCode = obj.optString("code");
                                ((TextView) v.findViewById(R.id.check_area_text)).setText(obj.optString("name"));
                                ((TextView) v.findViewById(R.id.area_code_text)).setText("+"+obj.optString("code"));
                            }
                        }
                    }
                }).create();
                dialog.show();
                break;
            // Area picker on the check-phone page. From there, with index i, it updates i, the
            // register page at i + 1 and the existing-account page at i + 2. For example, i = 2
            // updates pages 2, 3 and 4.
            case R.id.phone_code_text:
                AlertDialog dialog2 = new AlertDialog.Builder(this).setCancelable(true).setItems(phoneCodeNames,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(BindParentActivity.this.phoneCodeList!=null && BindParentActivity.this.phoneCodeList.length()>0) {
                            JSONObject obj = BindParentActivity.this.phoneCodeList.optJSONObject(which);
                            if (obj != null) {
                                areaName = obj.optString("name");
                                areaCode = obj.optString("code");
                                ((TextView) v).setText(obj.optString("name"));
                                ((TextView) pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.area_code_text)).setText("+"+obj.optString("code"));
                                ((TextView) pageViews.get(viewPager.getCurrentItem()+1).findViewById(R.id.area_code_text)).setText("+"+obj.optString("code"));
                                ((TextView) pageViews.get(viewPager.getCurrentItem()+2).findViewById(R.id.check_area_text)).setText(obj.optString("name"));
                                ((TextView) pageViews.get(viewPager.getCurrentItem()+2).findViewById(R.id.area_code_text)).setText("+"+obj.optString("code"));
                            }
                        }
                    }
                }).create();
                dialog2.show();
                break;
            // Validates the phone, then either offers to skip the SMS code or sends it for
            // confirmation.
            case R.id.parent_check_btn:
                View page2 = pageViews.get(viewPager.getCurrentItem());
                String phone = ((EditText)page2.findViewById(R.id.bind_parent_phone)).getText().toString();
                if(phone.equalsIgnoreCase("")){
                    Toast.makeText(this, getString(R.string.bind_input_phone_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!InputValidator.validate(this, areaCode, phone))
                    return;
                // The phone is kept for registration and copied into the existing-account page two
                // positions ahead, so either later path already has it.
                registerPhone = phone;
                ((EditText)pageViews.get(viewPager.getCurrentItem()+2).findViewById(R.id.login_phone_text)).setText(phone);
                String checkNum = ((EditText)page2.findViewById(R.id.parent_check_code)).getText().toString();
                // An empty code opens a dialog. Its left (confirm) button moves on to the register
                // page with phoneConfirmed false.
                if(checkNum.equalsIgnoreCase("")){
                    CustomerMsgDialog msgDialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.bind_ignore_tip));
                    msgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                        @Override
                        public void onClick() {
                            phoneConfirmed = false;
                            viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                        }
                    });
                    msgDialog.showCentered();
                }else{
                    // A code shorter than 4 characters only shows a toast. With 4 or more, an
                    // empty areaCode returns silently before the loading dialog appears.
                    if(checkNum.length()<4){
                        Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
                    }else{
                        System.out.println("==="+areaCode);
                        if(areaCode.equalsIgnoreCase(""))
                            return;

                        showLoading(DIALOG_LOADING_FINISHABLE);
                        RequestParams.getInstance(this).startTask(RequestParams.userConfirmPhoneParams(phone, checkNum, areaCode), this);
                    }
                }
                break;
            case R.id.input_x_btn:
                finish();
                break;
            // Input page tick: verifies the student by username and password.
            case R.id.input_tick_btn:
                submitLogin();
                break;
            case R.id.identify_x_btn:
                finish();
                break;
            // Does nothing until a student has been verified. When logged in, it binds straight
            // away with the last user's phone code as area, from 0 and unconfirmed, and returns
            // without moving the pager.
            case R.id.identify_tick_btn:
                if(loginUser==null)
                    return;
                if(isLoggedIn){
                    showLoading(DIALOG_LOADING_FINISHABLE);
                    LastUser lastUser = new AppPreferenceStore().getLastUser(this);
                    RequestParams.getInstance(this).startTask(RequestParams.userBindingParams(null, loginUser.optString("id"), "" + (1 + identifyIndex), lastUser.phoneCode, null, null, 0, false), this);
                    return;
                }else{
                    // When not logged in, a student with no parent yet also opens the tips screen.
                    // The pager still advances to the check-phone page, whose phone field is
                    // cleared.
                    if(noParentBound){
                        Intent addChildrenIntent = new Intent(this, BlankActivity.class);
                        addChildrenIntent.putExtra("type", BlankActivity.TIPS_MASTER);
                        startActivity(addChildrenIntent);
                    }
                }

                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                ((EditText)pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.bind_parent_phone)).setText("");
                break;
            case R.id.btn_identify_select:
                // Relation picker: stores the chosen index and shows its label on the current
                // (identify) page.
                AlertDialog dialog1 = new AlertDialog.Builder(this).setItems(relationTypes,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        identifyIndex = which;
                        ((TextView) pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.text_confirm_identify)).setText(relationTypes[which]);
                    }
                }).create();
                dialog1.show();
                break;
            // Requests an SMS code for the phone on the current page. The countdown starts only
            // when the reply returns code 200.
            case R.id.bind_parent_send_again:
            case R.id.bind_parent_check_num_btn:
                View currentView = pageViews.get(viewPager.getCurrentItem());
                String phoneNumber = ((EditText)currentView.findViewById(R.id.bind_parent_phone)).getText().toString();
                if(!InputValidator.validate(this, areaCode, phoneNumber))
                    return;
                registerPhone = phoneNumber;
                showLoading(DIALOG_LOADING_FINISHABLE);
                RequestParams.getInstance(this).startTask(RequestParams.buildPhoneVcodeParams(areaCode, phoneNumber, "0"), this);
                break;
            // Existing-account page: binds with the phone and password typed there, using from 1.
            case R.id.bind_parent_check_btn:
                currentView = pageViews.get(viewPager.getCurrentItem());
                String phone1 = ((EditText)currentView.findViewById(R.id.login_phone_text)).getText().toString();
                String pwd1 = ((EditText)currentView.findViewById(R.id.parent_pwd)).getText().toString();
                submitBinding(null, phone1, pwd1, 1,identifyIndex+1 );
                break;
            // Register page checks, in order: name not empty, password at least 8 characters,
            // confirmation not empty, and both passwords equal. It then binds with the phone kept
            // from the check-phone page and from 2.
            case R.id.bind_parent_register_btn:
                currentView = pageViews.get(viewPager.getCurrentItem());
                String pass1 = ((EditText)currentView.findViewById(R.id.bind_pwd)).getText().toString();
                String pass2 = ((EditText)currentView.findViewById(R.id.bind_pwd_confirm)).getText().toString();
                String userName = ((EditText)currentView.findViewById(R.id.register_name_etext)).getText().toString();
                if(userName.equalsIgnoreCase("")){
                    Toast.makeText(this, getString(R.string.bind_register_input_name_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(pass1.length()<8){
                    Toast.makeText(this, getString(R.string.login_tips40), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(pass2.equalsIgnoreCase("")){
                    Toast.makeText(this, getString(R.string.login_tips28), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!pass1.equals(pass2)){
                    Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
                    return;
                }
                submitBinding(userName, registerPhone , pass1, 2, identifyIndex+1);
                break;
        }
    }

    /**
     * Mirrors a code field into four single-digit boxes after each edit. Each case also clears the
     * boxes past the typed length, and more than 4 characters leave the boxes as they were.
     */
    protected void setupCodeInput(View view){
        EditText etxt = (EditText)view.findViewById(R.id.login_page3_msg_input);
        TextView textView1 = (TextView)view.findViewById(R.id.login_page3_num1);
        TextView textView2 = (TextView)view.findViewById(R.id.login_page3_num2);
        TextView textView3 = (TextView)view.findViewById(R.id.login_page3_num3);
        TextView textView4 = (TextView)view.findViewById(R.id.login_page3_num4);
        etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = etxt.getText().toString();
                switch (code.length()) {
                    case 0:
                        textView1.setText("");
                        textView2.setText("");
                        textView3.setText("");
                        textView4.setText("");
                        break;
                    case 1:
                        textView1.setText(code.substring(0,1));
                        textView2.setText("");
                        textView3.setText("");
                        textView4.setText("");
                        break;
                    case 2:
                        textView1.setText(code.substring(0,1));
                        textView2.setText(code.substring(1,2));
                        textView3.setText("");
                        textView4.setText("");
                        break;
                    case 3:
                        textView1.setText(code.substring(0,1));
                        textView2.setText(code.substring(1,2));
                        textView3.setText(code.substring(2,3));
                        textView4.setText("");
                        break;
                    case 4:
                        textView1.setText(code.substring(0,1));
                        textView2.setText(code.substring(1,2));
                        textView3.setText(code.substring(2,3));
                        textView4.setText(code.substring(3,4));
                        break;
                }
            }
        });
    }

    /**
     * Updates the strength drawable on the given page after each password edit.
     */
    protected void setupPasswordStrength(View view){
        EditText pwdInput = (EditText)view.findViewById(R.id.bind_pwd);
        View strengthView = view.findViewById(R.id.pw_strong);
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = pwdInput.getText().toString();
                // Strength values 0 to 3 map to their drawables. Any other value leaves the
                // previous background.
                switch (InputValidator.passwordStrength(pwd)){
                    case 0:
                        strengthView.setBackgroundResource(R.drawable.pw_strong_0);
                        break;
                    case 1:
                        strengthView.setBackgroundResource(R.drawable.pw_strong_1);
                        break;
                    case 2:
                        strengthView.setBackgroundResource(R.drawable.pw_strong_2);
                        break;
                    case 3:
                        strengthView.setBackgroundResource(R.drawable.pw_strong_3);
                        break;
                }
            }
        });
    }

    /**
     * Handles two results: QR scans (1005), which fill the username on the current page, and the
     * school picker (1006).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1005:
                if(data!=null && data.getExtras()!=null) {
                    String result = data.getExtras().getString("result");
                    System.out.println("===qr code > "+result);
                    if(result!=null && result.startsWith("calberio_login_name:")){
                        // Everything after the prefix becomes the login name. For example,
                        // "calberio_login_name:ab12" fills in "ab12".
                        String userName = result.substring("calberio_login_name:".length(), result.length());
                        EditText original = (EditText)pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.login_user_name);
                        original.setText(userName);
                    }else{
                        Toast.makeText(this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // The school picker result is used only with RESULT_OK. It writes the school name onto
            // page 0, and submitLogin later sends schoolNo.
            case 1006:
                if(resultCode==Activity.RESULT_OK && data!=null){
                    schoolNo = data.getStringExtra("schoolNo");
                    schoolName = data.getStringExtra("schoolName");
                    ((TextView)pageViews.get(0).findViewById(R.id.login_school_no)).setText(schoolName);
                }
                break;
        }
    }

    /**
     * countdownSeconds is the starting value. remainingSeconds is lowered once per tick by
     * CountdownTick and put back to countdownSeconds when it reaches 0.
     */
    int countdownSeconds = 60;
    int remainingSeconds = 60;

    /**
     * Greys and disables the send-code button on the current page, then starts the per-second
     * ticks. It touches views, so it must run on the UI thread, as it does when called from
     * onResult2.
     */
    protected void startCountdown(){
        TextView checkNumBtn = (TextView)pageViews.get(viewPager.getCurrentItem()).findViewById(R.id.bind_parent_check_num_btn);
        checkNumBtn.setText(String.format(getString(R.string.login_tips47), ""));
        checkNumBtn.setEnabled(false);
        checkNumBtn.setTextColor(Color.parseColor("#A3A3A7"));
        checkNumBtn.setBackgroundResource(R.drawable.check_sms_wait);
        // A daemon timer: the first tick comes after 1 s and then every 1 s. Starting from 60, the
        // 60th tick reaches 0, re-enables the button and cancels the timer.
        Timer timer = new Timer(true);
        timer.schedule(new CountdownTask<>(this, checkNumBtn, timer), 1000, 1000);
    }

    /**
     * Routes every task reply by its task type. Errors show a dialog, and JSON replies update
     * fields, pages and navigation.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        // The loading dialog is removed for every reply first, including null and error replies.
        removeDialog(DIALOG_LOADING_FINISHABLE);
        if(obj==null)
            return;
        // A failed QR verification shows the error, and its confirm button closes the activity.
        // Other errors show the message only.
        if(obj instanceof Error){
            if(type==ApiTask.TaskType.TaskType_UserLoginOnlyVerify && getIntent().hasExtra("qr_code")){
                showMessageDialog(((Error) obj).getMessage(), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
            }else
                showMessageDialog(((Error)obj).getMessage(), null, null);
        }else {
            JSONObject object = obj instanceof JSONObject ?
                    (JSONObject) obj : null;
            if (object != null) {
                switch (type) {
                    case TaskType_UserLoginOnlyVerify:
                        // A missing "parent_num" is read as 0, so it also counts as no parent
                        // bound.
                        noParentBound = object.optInt("parent_num")==0;
                        loginUser = object.optJSONObject("user");
                        if (loginUser != null) {
                            // Without QR the identify page follows the input page, so the pager
                            // advances. With QR the identify page is already current.
                            if(qrCode==null)
                                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                            View pageView = pageViews.get(viewPager.getCurrentItem());
                            ImageView headerView = (ImageView)pageView.findViewById(R.id.user_header);
                            if(loginUser.has("head_img") && !loginUser.optString("head_img").equalsIgnoreCase("")){
                                ImageLoader2.loadImage(loginUser.optString("head_img"), headerView, 2);
                            }else
                                headerView.setImageBitmap(ImageLoader2.toRoundBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_student), 150));
                            // The default relation is the label at index 1, sent later as type 2.
                            if(relationTypes!=null && relationTypes.length>0){
                                identifyIndex = 1;
                                ((TextView)pageView.findViewById(R.id.text_confirm_identify)).setText(relationTypes[identifyIndex]);
                            }
                            // The name follows the app locale, with the class appended when
                            // present. For example, a name N and class "5B" show as "N - 5B".
                            String name = "";
                            if(RequestParams.isChineseLocale(this)){
                                name = loginUser.optString("name_zh");
                            }else
                                name = loginUser.optString("name_en");
                            if(!loginUser.optString("class_shortname").equalsIgnoreCase(""))
                                name+=" - "+loginUser.optString("class_shortname");
                            ((TextView)pageView.findViewById(R.id.user_name)).setText(name);
                            ((TextView)pageView.findViewById(R.id.school_name)).setText(loginUser.optString("school_name"));
                        }
                        break;
                    // Code "200" shows a tip and starts the countdown. Code "601" opens a dialog
                    // whose left button closes the activity. Any other code changes nothing.
                    case TaskType_UserPhoneVcode:
                        if(object.optString("code").equalsIgnoreCase("200")){
                            showMessageDialog(getString(R.string.login_tips33), null, null);
                            startCountdown();
                        }else if(object.optString("code").equalsIgnoreCase("601")){
                            CustomerMsgDialog msgDialog = new CustomerMsgDialog(this, null, getString(R.string.login), getString(R.string.cancel), object.optString("msg"));
                            msgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                            msgDialog.showCentered();
                        }
                        break;
                    // Binding replies are handled only when the object has a "code" key.
                    case TaskType_UserBinding:
                        if(object.has("code")){
                            switch (object.optInt("code")){
                                case 200:
                                    // Success saves the returned user info and posts an update
                                    // event, but only when "data" is a JSON object.
                                    JSONObject dataObj = object.optJSONObject("data");
                                    if (dataObj != null) {
                                        final JSONObject finalDataObj = dataObj;
                                        RequestParams.getInstance(this).setUserInfo(dataObj);
                                        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
                                        // The logged-in path may open the tips screen, then shows
                                        // success and returns RESULT_OK to the caller.
                                        if(isLoggedIn) {
                                            if(noParentBound){
                                                Intent addChildrenIntent = new Intent(this, BlankActivity.class);
                                                addChildrenIntent.putExtra("type", BlankActivity.TIPS_MASTER);
                                                startActivity(addChildrenIntent);
                                            }
                                            showMessageDialog(getString(R.string.bind_parent_bind_success), new MsgDialog.ConfirmListener() {
                                                @Override
                                                public void onClick() {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }, null);
                                        }else{
                                            // The registration path waits for the dialog. If the
                                            // reply has a "user" object, it then closes all
                                            // activities and saves the last user. It opens
                                            // LoginFirstActivity if "firstlogin" is 1, else
                                            // LimitedActivity if the stored first-use flag says
                                            // so, else MainActivity.
                                            showMessageDialog(getString(R.string.bind_parent_register_success), new MsgDialog.ConfirmListener() {
                                                @Override
                                                public void onClick() {
                                                    JSONObject userObj = finalDataObj.optJSONObject("user");
                                                    if(userObj!=null){
                                                        ((CalberioApp)getApplication()).finishAllActivities();
                                                        saveLastUser();
                                                        AppPreferenceStore store = new AppPreferenceStore();
                                                        FirstUse firstUse = store.getFirstUse(BindParentActivity.this, userObj.optInt("id"));
                                                        if(userObj.optInt("firstlogin")==1){
                                                            Intent firstIntent = new Intent(BindParentActivity.this, LoginFirstActivity.class);
                                                            startActivity(firstIntent);
                                                        }else if (firstUse!=null && firstUse.firstLimit){
                                                            Intent limitIntent = new Intent(BindParentActivity.this, LimitedActivity.class);
                                                            startActivity(limitIntent);
                                                        }else {
                                                            Intent intent = new Intent(BindParentActivity.this, MainActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }
                                            }, null);
                                        }
                                    }
                                    break;
                                // Code 601 closes the activity when logged in. Otherwise the page
                                // after the current (register) page is the existing-account page,
                                // and it is prefilled before the pager moves there.
                                case 601:
                                    showMessageDialog(object.optString("msg"), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            if(isLoggedIn){
                                                finish();
                                            }else{
                                                View currentView = pageViews.get(viewPager.getCurrentItem()+1);
                                                if(phoneCodeList!=null && phoneCodeList.length()>0){
                                                    // The loop finds the entry whose code equals
                                                    // areaCode and copies its name. It also fills the
                                                    // phone and the password typed on the register page.
                                                    for(int i=0;i<phoneCodeList.length();i++){
                                                        JSONObject obj = phoneCodeList.optJSONObject(i);
                                                        if(obj!=null && obj.optString("code").equalsIgnoreCase(areaCode)){
                                                            areaName = obj.optString("name");
                                                            areaCode = obj.optString("code");
                                                            ((TextView)currentView.findViewById(R.id.check_area_text)).setText(areaName);
                                                            ((TextView)currentView.findViewById(R.id.area_code_text)).setText("+"+areaCode);
                                                            ((TextView)currentView.findViewById(R.id.login_phone_text)).setText(getPhone(BindParentActivity.this));
                                                            View page0 = pageViews.get(viewPager.getCurrentItem());
                                                            TextView userNameEdit = (TextView)page0.findViewById(R.id.bind_pwd);
                                                            ((TextView)currentView.findViewById(R.id.parent_pwd)).setText(userNameEdit.getText().toString());
                                                        }
                                                    }
                                                }
                                                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                                            }
                                        }
                                    }, null);
                                    break;
                                // Code 602 closes the activity when logged in. Otherwise it closes
                                // any open LoginActivity and starts a new one with the phone as
                                // username and identify 3.
                                case 602:
                                    showMessageDialog(object.optString("msg"), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            if(isLoggedIn) {
                                                finish();

                                            }else {
                                                ((CalberioApp) getApplication()).finishActivityByClassName(LoginActivity.class.getName());
                                                Intent intent = new Intent(BindParentActivity.this, LoginActivity.class);
                                                intent.putExtra("userName", getUserName(BindParentActivity.this));
                                                intent.putExtra("identify", 3);
                                                startActivity(intent);
                                            }
                                        }
                                    }, null);
                                    break;
                                default:
                                    showMessageDialog(object.optString("msg"), null, null);
                                    break;
                            }
                        }
                        break;
                    // Only code "200" marks the phone confirmed and moves on to the register page.
                    // Other codes leave the page as it is.
                    case TaskType_UserConfirmPhone:
                        if(object.optString("code").equalsIgnoreCase("200")) {
                            phoneConfirmed = true;
                            viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                        }
                        break;
                }
            }
        }
    }

}

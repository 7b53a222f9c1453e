/*
 * Hosts many small screens and dialogs in one activity, picked by the int extra "type" that
 * initView matches against the constants below. onCreate loads the phone area codes, then builds
 * the view for the requested type and wires its buttons. Each button either closes the screen or
 * starts a RequestParams task with this activity as the callback. onResult2 then routes each reply
 * by TaskType to update the views, save data or finish with a result Intent. Fields such as
 * areaIndex, cateId, causeId and phone carry a user's choice from the tap that makes it to the
 * request or reply that uses it later.
 */
package com.calberio.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.widget.LoginViewPager;
import com.calberio.ai.widget.LoopPagerAdapter;
import com.calberio.ai.widget.ScrollWheelView;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.InputValidator;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlankActivity extends BaseActivity{
    /**
     * Values of the "type" extra; initView switches on them to choose the layout, and onCreate and
     * onResult2 read the same extra again to vary their behavior.
     */
    public static final int PAIR_PARENT = 1;
    public static final int LOGIN_PAGER = 2;
    public static final int EMAIL_PAGE = 3;
    public static final int PHONE_PAGE = 4;
    public static final int PASSWORD_PAGE = 5;
    public static final int DUTY_COMING_SOON = 6;
    public static final int ACHIEVEMENT_COMING_SOON = 7;
    public static final int UNLOCK_PAGE = 8;
    public static final int DIARY_QUESTION_ADD = 9;
    public static final int TIPS_MASTER = 10;
    public static final int USER_SUMMARY = 11;
    public static final int EDIT_NAME = 12;
    public static final int HOMEWORK_COUNT_DIALOG = 13;
    public static final int ATTE_REMARK_DIALOG = 14;
    public static final int PARENT_JOIN_DIALOG = 15;
    /**
     * Wrapper made only for the email, phone and password pages; when it is set, initView makes a
     * tap on it close the activity.
     */
    private FrameLayout container;
    /**
     * Seconds left before the pairing QR code may be requested again; set to 60 when a code
     * arrives and counted down once a second on the UI thread.
     */
    private int countdown;
    /**
     * The two pages of the LOGIN_PAGER view pager: index 0 is the school pairing page and index 1
     * is the identity confirmation page.
     */
    private ArrayList<View> pages;
    private LoginViewPager viewPager;
    /**
     * Display names built in onCreate, one per entry of areaCodes and at the same index, so a
     * choice in the area picker indexes both arrays.
     */
    private String[] areaNames;
    /**
     * Area code entries, each read for its "name" and "code" fields; may be null or empty, in
     * which case no area code can be resolved.
     */
    private JSONArray areaCodes;
    /**
     * Index into areaCodes of the chosen area; the phone page sets it from the stored user phone
     * code or to 1, and the area picker overwrites it.
     */
    private int areaIndex;
    /**
     * New phone number kept when the confirm request is sent, so the TaskType_UserConfirmPhone
     * reply can write the same number into the cached user info.
     */
    private String phone;
    /**
     * Question being edited, parsed from the "itemObj" extra; stays null when that extra is absent
     * or not valid JSON, and then the confirm request goes out with no question id.
     */
    private JSONObject questionItem;
    /**
     * Id of the question type now chosen; starts as the first id from "questionTypeIds" and
     * changes when the user picks from the type list.
     */
    private String cateId;
    /**
     * Absence causes from the TaskType_AtteAbsenceCauseList reply; null until that reply arrives,
     * and the cause popup shows no rows while it is null.
     */
    private JSONArray causeList;
    /**
     * Chosen absence cause id; stays null until a cause is picked or preselected, and the remark
     * confirm button refuses to submit while it is null.
     */
    private String causeId;
    /**
     * Single click dispatcher for the views of every screen type; each case either closes the
     * activity, opens a picker, or checks input and starts a request whose reply is handled in
     * onResult2.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.question_add_cancel:
            case R.id.atte_remark_cancel:
            case R.id.btn_text_master:
            case R.id.finish_btn:{
                finish();
                break;
            }
            case R.id.tv_atte_session:{
                // Fixed choices "1" through "15"; the string picked is written into
                // tv_atte_session, and the confirm case later reads it back as the session value.
                final String[] dataList = new String[]{"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
                new AlertDialog.Builder(BlankActivity.this).setCancelable(true).setItems(dataList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView)findViewById(R.id.tv_atte_session)).setText(dataList[which]);
                    }
                }).create().show();
                break;
            }
            case R.id.tv_atte_remark:{
                showCauseList(view);
                break;
            }
            case R.id.atte_remark_confirm:{
                // The cause must be chosen first, either from the popup list or preselected from
                // the "cause_id" extra; the remark text may be empty.
                if(causeId == null){
                    Toast.makeText(this,getString(R.string.atte_cause_input), Toast.LENGTH_SHORT).show();
                    return;
                }
                String remark = ((EditText) findViewById(R.id.etext_remark)).getText().toString().trim();
                String session = ((TextView) findViewById(R.id.tv_atte_session)).getText().toString();
                // Sends the "atteid" extra with the cause, the trimmed remark and the session
                // text; the TaskType_AtteSaveRemark reply then returns these same values to the
                // caller.
                RequestParams.getInstance(this).startTask(RequestParams.atteSaveRemarkParams(getIntent().getStringExtra("atteid"), causeId,remark,session), this);
                break;
            }
            case R.id.btn_diary_question_type:{
                showQuestionTypeList(view);
                break;
            }
            case R.id.question_add_confirm:{
                String question = ((EditText)findViewById(R.id.etext_question)).getText().toString().trim();
                // A question that is empty after trimming is rejected before any loading dialog is
                // shown, so nothing needs to be dismissed.
                if(question.equalsIgnoreCase("")){
                    Toast.makeText(this,getString(R.string.addquestion_question_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading(DIALOG_LOADING);
                String sid = "" + RequestParams.getInstance(this).getUserId();
                // The "cateId" extra (cid) is sent alongside the cateId field chosen in the type
                // list; the two are separate values.
                String cid = getIntent().getStringExtra("cateId");
                String qid = null;
                // Only when editing an existing question is its id sent; for a new question qid
                // stays null.
                if(questionItem !=null )qid = questionItem.optString("id");
                RequestParams.getInstance(this).startTask(RequestParams.diaryQuestionEditParams(qid,cateId,cid,question,sid), this);
                break;
            }
            case R.id.tick_btn:{
                // Moves to the identity confirmation page and resets its titles and name fields so
                // values from an earlier visit are not shown.
                viewPager.setCurrentItem(1);
                ((TextView) pages.get(1).findViewById(R.id.title)).setText(getString(R.string.account_set_pair_school));
                ((TextView) pages.get(1).findViewById(R.id.title2)).setText(getString(R.string.account_set_pair_school_confirm));
                pages.get(1).findViewById(R.id.title2).setVisibility(View.VISIBLE);
                ((TextView) pages.get(1).findViewById(R.id.school_name)).setText("");
                ((TextView) pages.get(1).findViewById(R.id.user_name)).setText("");
                break;
            }
            case R.id.time:
                // The button stays disabled until the countdown started by the TaskType_GenQrCode
                // reply reaches zero and enables it again.
                view.setEnabled(false);
                requestPairCode();
                break;
            case R.id.identify_tick_btn:
                finish();
                break;
            case R.id.identify_x_btn:
                // Goes back from the confirmation page to the school pairing page at index 0.
                viewPager.setCurrentItem(0);
                break;
            case R.id.btn_parent_join_x:{
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this)
                        .startTask(RequestParams.buildBindingAudiParams(getIntent().getStringExtra("psId"), "2"), this);

                break;
            }
            case R.id.btn_parent_join_y:{
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this)
                        .startTask(RequestParams.buildBindingAudiParams(getIntent().getStringExtra("psId"), "1"), this);
                break;
            }
            case R.id.send_again_unlock_login:{
                resendUnlockCode();
                break;
            }
            case R.id.login_page2_next_btn:{
                // The view with id login_page2_new_pass holds the old password: on the password
                // page initView gives it the update_old_pwd hint.
                String oldPwd = ((TextView) findViewById(R.id.login_page2_new_pass)).getText().toString();
                if(oldPwd.equalsIgnoreCase("")){
                    Toast.makeText(this,getString(R.string.update_input_old_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }
                String newPassword = ((TextView) findViewById(R.id.new_pwd)).getText().toString();
                if(newPassword.equalsIgnoreCase("")){
                    Toast.makeText(this,getString(R.string.update_input_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }
                // New passwords must be at least 8 characters, so "abc12345" passes and "abc1234"
                // is rejected.
                if(newPassword.length()<8){
                    Toast.makeText(this,getString(R.string.update_pwd_num), Toast.LENGTH_SHORT).show();
                    return;
                }
                String confirmPassword = ((TextView) findViewById(R.id.login_page2__confirm_pass)).getText().toString();
                if(confirmPassword.equalsIgnoreCase("")){
                    Toast.makeText(this,getString(R.string.update_input_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Confirmation must match exactly, case included, while the check against the old
                // password that follows ignores case.
                if(!newPassword.equals(confirmPassword)){
                    Toast.makeText(this,getString(R.string.update_pwd_diff), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Because the comparison ignores case, a new "Abcdefgh" with old "abcdefgh" is
                // rejected as the same password.
                if(newPassword.equalsIgnoreCase(oldPwd)){
                    Toast.makeText(this,getString(R.string.update_pwd_same), Toast.LENGTH_SHORT).show();
                    return;
                }
                RequestParams.getInstance(this).startTask(RequestParams.userModifyPwdParams(oldPwd,newPassword,null,null), this);
                break;
            }
            case R.id.login_page3_send_again:
            // Both the send and the resend button request a fresh SMS code for the number typed
            // into login_new_pass.
            case R.id.login_page3_check_num_btn:{
                String phone = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                // The area code comes from the entry at areaIndex; it stays empty when the list is
                // null or empty or when that entry is not a JSON object.
                JSONArray codeList= areaCodes;
                String phoneCode = "";
                if(codeList!=null && codeList.length()>0){
                    JSONObject areaObj = codeList.optJSONObject(areaIndex);
                    if(areaObj != null)phoneCode = areaObj.optString("code");
                }
                // When the validator rejects the code and number pair, no loading dialog is shown
                // and no request is started.
                if(!InputValidator.isValidPhone(this,phoneCode,phone))return;
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this).startTask(RequestParams.userPhoneVcodeParams(phoneCode,phone,"0"), this);
                break;
            }
            case R.id.phone_check_btn:{
                String newPhone = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                String  vcode = ((EditText) findViewById(R.id.login_page3_msg_input)).getText().toString();
                 // Codes shorter than 4 characters are refused, which also covers the empty case.
                 if(vcode.equalsIgnoreCase("") || vcode.length()<4){
                     Toast.makeText(this,getString(R.string.update_input_vcode_lenght), Toast.LENGTH_SHORT).show();
                     return;
                 }
                // Stored before the request so that the reply handler saves the number that was
                // actually sent, even if the field is edited in the meantime.
                this.phone = newPhone;
                JSONArray codeList= areaCodes;
                String phoneCode = "";
                if(codeList!=null && codeList.length()>0){
                    JSONObject areaObj = codeList.optJSONObject(areaIndex);
                    if(areaObj != null)phoneCode = areaObj.optString("code");
                }
                System.out.println("==="+ phoneCode);
                // With no area code resolved the method returns quietly, with no message and no
                // request.
                if(phoneCode.equalsIgnoreCase("")){
                    return;
                }
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this).startTask(RequestParams.userConfirmPhoneParams(newPhone,vcode,phoneCode), this);
                break;
            }
            case R.id.login_page4_next_btn: {
                String newEmail = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                if(newEmail.equalsIgnoreCase("")){
                    Toast.makeText(this,getString(R.string.update_input_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                RequestParams.getInstance(this).startTask(RequestParams.userConfirmEmailParams(newEmail), this);
                break;
            }
            case R.id.phone_layout:{
                // Items come from areaNames, so the index picked also selects the matching entry
                // in areaCodes; both labels are refreshed from that entry.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.bind_parent_select_area)).setCancelable(true).setItems(areaNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                areaIndex = which;
                                if(areaCodes!=null && areaCodes.length()>0){
                                    JSONObject codeObj = areaCodes.optJSONObject(areaIndex);
                                    if(codeObj!=null){
                                        ((TextView)findViewById(R.id.phone_code_text)).setText(codeObj.optString("name"));
                                        ((TextView)findViewById(R.id.area_code_text)).setText("+" +codeObj.optString("code"));
                                    }
                                }
                            }
                        }).create();
                dialog.show();
                break;
            }
            default:
                break;
        }
    }
    /**
     * Requests a pairing QR code for the current user, using the "relationType" extra and "1" when
     * it is absent; the reply is drawn and timed in the TaskType_GenQrCode branch of onResult2.
     */
    protected void requestPairCode() {
        showLoading(DIALOG_LOADING);
        String relation = getIntent().getStringExtra("relationType");
        if(relation == null)relation = "1";
        RequestParams.getInstance(this).startTask(RequestParams.genQrCodeParams(""+
                RequestParams.getInstance(this).getUserId(),
                relation)
                , BlankActivity.this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Both loading dialogs are removed because resendUnlockCode shows the finishable one while
        // the other requests show the plain one.
        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        if (result != null) {
            if(result instanceof Error){
                showMessageDialog(((Error)result).getMessage(),null,null);
                return;
            }
            JSONObject obj = null;
            // Replies that are neither Error nor JSONObject leave obj null; branches that check
            // obj then do nothing, and branches that do not check it still finish.
            if(result instanceof JSONObject) {
                obj = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_userLoginUnlock:
                    // Success here needs the reply's "code" to be 200; any other code leaves the
                    // screen open without a message.
                    if (obj!=null && obj.optInt("code")==200) {
                        showMessageDialog(getString(R.string.login_gen_unlock_success),
                                new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                }, null);

                    }
                    break;
                case TaskType_userGenVcode:
                    // The "vcode" field is a Base64 image of the verification code; when it is
                    // empty the previous image is kept.
                    if (obj != null) {
                        String vCode = obj.optString("vcode");
                        if(!vCode.equalsIgnoreCase("")) {
                            byte[] bis = Base64.decode(vCode, Base64.DEFAULT);
                            ImageView vsImage = (ImageView) findViewById(R.id.imageView);
                            // BitmapFactory returns null for bytes that are not a decodable image,
                            // and the ImageView then shows nothing.
                            vsImage.setImageBitmap(BitmapFactory.decodeByteArray(bis, 0, bis.length));
                        }
                    }
                    break;
                case TaskType_UserConfirmEmail:
                    // This branch does not read the reply body: any non-Error reply counts as
                    // success and closes the page with RESULT_OK.
                    Toast.makeText(this,getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case TaskType_GenQrCode:
                    if(obj!=null){
                        String imgBase64 = obj.optString("qrcode");
                        // The QR image is decoded with NO_WRAP here, while the verification code
                        // image above is decoded with DEFAULT.
                        byte[] bis = Base64.decode(imgBase64,Base64.NO_WRAP);
                        ImageView vsImage = (ImageView) findViewById(R.id.qr_image);
                        vsImage.setImageBitmap(BitmapFactory.decodeByteArray(bis, 0, bis.length));
                        removeDialog(DIALOG_LOADING);
                        countdown = 60;
                        // The daemon flag keeps this timer thread from holding the process open.
                        final Timer timer = new Timer(true);
                        // one-second countdown until the QR code can be requested again
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // The timer runs on its own thread, so each tick is posted to the
                                // UI thread before views or countdown are touched.
                                BlankActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        countdown --;
                                        ((TextView)findViewById(R.id.time)).setText("0:"+( countdown<10?  ("0"+countdown): countdown));
                                        // At zero the timer is cancelled, the label switches to
                                        // the get-again text and the button is enabled again for
                                        // requestPairCode.
                                        if(countdown==0){
                                            timer.cancel();
                                            ((TextView)findViewById(R.id.time)).setText(getString(R.string.account_set_pair_get_again));
                                            findViewById(R.id.time).setEnabled(true);
                                        }
                                    }
                                });
                            }
                        };
                        // First tick after one second, then one every second, giving 60 ticks from
                        // 60 down to 0.
                        timer.schedule(task,1000,1000);
                    }
                    break;
                // Reply to both the summary save and the name change; the "type" extra decides
                // which follow-up runs.
                case TaskType_UserModify:
                    if(obj!=null) {
                        // 12 equals EDIT_NAME: the trimmed name is read again from the field and
                        // broadcast through EventBus instead of being returned as an activity
                        // result.
                        if(getIntent().getIntExtra("type",0) == 12){
                            String name = ((EditText) findViewById(R.id.etext_name)).getText().toString().trim();
                            EventBus.getDefault().post(new EventMessage(EventType.Event_Update_User_Name,name));
                            finish();
                        }else {
                            Toast.makeText(this, getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                    break;
                case TaskType_UserPhoneVcode:{
                    if(obj!=null && obj.optInt("code") == 200){
                        Toast.makeText(this,getString(R.string.update_send_success), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case TaskType_UserConfirmPhone:{
                    if(obj!=null && obj.optInt("code") == 200){
                        // Updates the cached user record in place so later reads of the phone
                        // field see the new number without reloading from the server.
                        JSONObject user = RequestParams.getInstance(this).loadUserInfo();
                        try {
                            // Uses the phone field saved when the confirm request was sent, not
                            // the current text of the input.
                            user.optJSONObject("user").put("phone",phone);
                            RequestParams.getInstance(this).setUserInfo(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(this, getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
                }
                case TaskType_AtteSaveRemark:{
                    Toast.makeText(this, getString(R.string.atte_save_success), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // Sends back the attendance id, remark, session and cause so the caller can
                    // update its row without fetching it again.
                    intent.putExtra("atteid",getIntent().getStringExtra("atteid"));
                    intent.putExtra("remark",((TextView)findViewById(R.id.etext_remark)).getText().toString().trim());
                    intent.putExtra("session",((TextView)findViewById(R.id.tv_atte_session)).getText().toString().trim());
                    intent.putExtra("cause_id",causeId);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                    break;
                }
                case TaskType_BindingAudi:
                    // The binding reply closes the dialog whatever its content, for both the
                    // accept and reject buttons.
                    finish();
                    break;
                case TaskType_UserModifyPwd:{
                    if(obj!=null && obj.optInt("code")==200){
                        // After a successful change the stored password hash is replaced so saved
                        // logins use the new one.
                        LastUser user = new AppPreferenceStore().getLastUser(this);
                        String password = ((TextView)findViewById(R.id.new_pwd)).getText().toString();
                        // The new password is read again from the field at reply time and hashed
                        // with RequestParams.md5Sign before it is stored.
                        user.pwd = RequestParams.md5Sign(password);
                        new AppPreferenceStore().saveLastUser(this,user);
                        JSONArray userList = new AppPreferenceStore().getUserList(this);
                        // Every saved account whose "account" equals the last user's name gets the
                        // new hash; if none matches the list is saved unchanged.
                        for(int i = 0; i< userList.length(); i++){
                            if(userList.optJSONObject(i).optString("account").equals(user.userName)) {
                                try {
                                    userList.optJSONObject(i).put("password",user.pwd);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        new AppPreferenceStore().saveUserList(this,userList);
                        // Only after the user confirms does the screen close, open LoginActivity
                        // and log out, in that order.
                        showMessageDialog("修改成功，請重新登錄！", new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                finish();
                                startActivity(new Intent(BlankActivity.this, LoginActivity.class));
                                CalberioApp.getInstance().logout();
                            }
                        },null);
                    }
                    break;
                }
                case TaskType_DiaryQuestionEdit:{
                    System.out.println("====obj "+obj);
                    if(obj!=null){
                        Intent intent = new Intent();
                        // Returns the whole reply as a string plus the type id chosen here, so the
                        // caller can place the question under the right type.
                        intent.putExtra("question",obj.toString());
                        intent.putExtra("questionCateId",cateId);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                    break;
                }
                case TaskType_AtteAbsenceCauseList:{
                    if(obj!=null) {
                        // Stored for the popup list; a missing "list" leaves causeList null and
                        // the popup empty.
                        causeList = obj.optJSONArray("list");
                        String cause = getIntent().getStringExtra("cause_id");
                        // Preselects the cause named by the "cause_id" extra by matching ids
                        // without regard to case; causeId is set only when a match is found, so
                        // confirm stays blocked otherwise.
                        if(cause != null && causeList!=null && causeList.length()>0) {
                            for (int i = 0; i < causeList.length(); i++) {
                                JSONObject causeItem = causeList.optJSONObject(i);
                                if (causeItem!=null && causeItem.optString("id").equalsIgnoreCase(cause)) {
                                    causeId = cause;
                                    ((TextView) findViewById(R.id.tv_atte_remark)).setText(causeItem.optString("name"));
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Sends the typed unlock code for the "account" extra; for "userType" values 3 and 5 the
     * "phone_code" extra is added to the parameters. The reply is handled in the
     * TaskType_userLoginUnlock branch.
     */
    protected void submitVerifyCode(){
        String vCode = ((EditText)findViewById(R.id.vcode_text)).getText().toString().trim();
        if(vCode.equalsIgnoreCase("")) {
            Toast.makeText(BlankActivity.this, getString(R.string.login_gen_input_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = RequestParams. createLoginUnlockParams(
                getIntent().getStringExtra("account"),
                vCode);
        int type = getIntent().getIntExtra("userType",0);
        if(type == 3 || type == 5){
            params.put("params_phone_code",getIntent().getStringExtra("phone_code"));
        }
        RequestParams.getInstance(this).startTask(params,this);
    }
    /**
     * Asks for a new verification code image for the "account" extra, adding the phone code for
     * the same user types as submitVerifyCode; it shows the finishable loading dialog, unlike the
     * other requests.
     */
    protected void resendUnlockCode() {
        showLoading(DIALOG_LOADING_FINISHABLE);
        HashMap<String,Object> params = RequestParams.userGenVcodeParams(getIntent().getStringExtra("account"));
        int type = getIntent().getIntExtra("userType",0);
        if(type == 3 || type == 5){
            params.put("params_phone_code",getIntent().getStringExtra("phone_code"));
        }
        RequestParams.getInstance(this).startTask(params,this);
    }

    /**
     * Builds the homework count picker: a wheel with an ignore entry followed by 1 to 30, and
     * buttons that close the dialog or return the choice as the "count" extra.
     */
    protected void setupHomeworkCountView() {
        findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE,3));
        findViewById(R.id.btn_homework_count_x).setBackground(DrawableUtils.createPressedDrawable(
                Color.parseColor("#e5e5e5"),
                Color.parseColor("#cccccc"),
                DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
        findViewById(R.id.btn_homework_count_y).setBackground(DrawableUtils.createPressedDrawable(
                Color.parseColor("#08B8BF"),
                Color.parseColor("#049DA3"),
                DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
        final ArrayList<String> items = new ArrayList<String>();
        // 31 entries: list index 0 is the ignore text and indexes 1 to 30 hold the numbers "1" to
        // "30".
        for(int i = 0; i<31; i++){
            if(i==0)items.add(getString(R.string.ignore));
            else items.add(""+i);
        }
        ScrollWheelView wheelView = (ScrollWheelView) findViewById(R.id.scroll_wv);
        // With an offset of 1 the wheel's reported index is one higher than the list index, which
        // the listener below undoes.
        wheelView.setOffset(1);
        wheelView.setTextSizes(15, 20);
        wheelView.setTextColors(Color.parseColor("#363636"), Color.parseColor("#5008B8BF"));
        wheelView.setLineColor(Color.parseColor("#5008B8BF"));
        wheelView.setItems(items);
        wheelView.setSeletion(0);
        wheelView.setOnWheelViewListener(new ScrollWheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // the wheel index is shifted by the offset; index 1 is the "ignore" entry
                if(selectedIndex == 1){
                    selectedCount = null;
                }else {
                    // Example: picking "5", at list index 5, reports 6, and items.get(6 - 1) gives
                    // "5".
                    selectedCount = items.get(selectedIndex - 1);
                }
            }
        });
        findViewById(R.id.btn_homework_count_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlankActivity.this.finish();
            }
        });
        findViewById(R.id.btn_homework_count_y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // selectedCount is null when ignore was chosen, and also when the wheel listener
                // never ran, so the "count" extra is null in both cases.
                intent.putExtra("count",selectedCount);
                setResult(RESULT_OK,intent);
                BlankActivity.this.finish();
            }
        });
    }

    /**
     * Latest wheel choice as text, or null for the ignore entry; read only by the confirm button.
     */
    private String selectedCount;

    /**
     * Chooses and fills the layout for the "type" extra; the two coming-soon types return early,
     * and for types not listed no content view is set here.
     */
    protected void initView() {
        int type = getIntent().getIntExtra("type",0);
        if(type == DUTY_COMING_SOON){
            setContentView(R.layout.activity_function_black);
            ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.graphic_task_coming_soon);
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_duty));
            ((TextView) findViewById(R.id.msg)).setText(getString(R.string.function_duty_tip));
            return;
        }
        if(type == ACHIEVEMENT_COMING_SOON){
            setContentView(R.layout.activity_function_black);
            ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.graphic_score_coming_soon);
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_achievement));
            ((TextView) findViewById(R.id.msg)).setText(getString(R.string.function_achievement_tip));
            return;
        }
        // The identity label is only resolved for the email and phone pages; user types other than
        // 1, 2 and 3 leave it empty.
        String identity = "";
        int userType;
        if(type == EMAIL_PAGE || type == PHONE_PAGE){
             userType = RequestParams.getInstance(this).getUserType();
             if(userType==1) identity = getString(R.string.identify_admin);
             else if(userType==2) identity = getString(R.string.identify_student);
             else if(userType ==3) identity = getString(R.string.identify_parent);
        }
        switch (type) {
            case PAIR_PARENT:
                setContentView(R.layout.dialog_pair_parent);
                // Disabled before the first QR request so the countdown alone enables it later.
                findViewById(R.id.time).setEnabled(false);
                requestPairCode();
                findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE,3));
                findViewById(R.id.tip_img).setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#C779C0"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
                findViewById(R.id.finish_btn).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            case LOGIN_PAGER:
                setContentView(R.layout.activity_login_first);
                // Page order matters: the tick_btn and identify_x_btn cases in onClick move
                // between index 0 and 1 of this list.
                pages = new ArrayList<View>();
                pages.add(View.inflate(this,R.layout.dialog_pair_school,null));
                pages.add(View.inflate(this,R.layout.bind_parent_identify_confirm,null));
                viewPager = (LoginViewPager) findViewById(R.id.view_pager);
                viewPager.setBackgroundColor(Color.parseColor("#50000000"));
                viewPager.setmDuration(300);
                // Swiping is turned off, so pages change only through setCurrentItem in the click
                // handlers.
                viewPager.setScrollble(false);
                LoopPagerAdapter pagerAdapter = new LoopPagerAdapter(pages);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(0);
                break;
            case EMAIL_PAGE:{
                // The page is wrapped in a FrameLayout so a tap outside the form reaches the
                // container, which closes the screen.
                container = new FrameLayout(this);
                View view = View.inflate(this, R.layout.login_first_page4,null);
                container.addView(view);
                setContentView(container);
                // Setting a listener makes the view clickable even when the listener is null, so
                // taps on the form are consumed and do not reach the closing container.
                findViewById(R.id.content_layout).setOnClickListener(null);
                JSONObject user = RequestParams.getInstance(this).getLoginUserInfo();
                // The email field is prefilled from the login user info when it exists.
                if(user!=null)((EditText)findViewById(R.id.login_new_pass)).setText(user.optString("email"));
                ((TextView)findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8),identity));
                ((TextView) findViewById(R.id.login_page4_next_btn)).setText(getString(R.string.update_send));
                findViewById(R.id.page1_top).setBackground(
                        DrawableUtils.createCornerDrawable(Color.parseColor("#ffffff"),DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
                findViewById(R.id.login_page4_next_btn).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            }
            case PHONE_PAGE:{

                container = new FrameLayout(this);
                View view = View.inflate(this, R.layout.login_first_page3,null);
                container.addView(view);
                setContentView(container);
                findViewById(R.id.content_layout).setOnClickListener(null);
                ((TextView)findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8),identity));
                final EditText checkNumView = ((EditText) findViewById(R.id.login_page3_msg_input));
                // -1 marks that no area matched yet; the loop below looks for the stored user's
                // phone code.
                areaIndex = -1;
                JSONObject user = RequestParams.getInstance(this).loadUserInfo().optJSONObject("user");
                if(user!=null){
                    ((EditText)findViewById(R.id.login_new_pass)).setText(user.optString("phone"));
                    JSONArray codeList = areaCodes;
                    if(codeList!=null && codeList.length()>0){
                        for(int i = 0;i<codeList.length();i++){
                            JSONObject codeObj = codeList.optJSONObject(i);
                            // Compares codes without regard to case; when several entries match,
                            // the last one wins.
                            if(codeObj!=null && codeObj.optString("code").equalsIgnoreCase(user.optString("phone_code"))){
                                areaIndex = i;
                                ((TextView)findViewById(R.id.phone_code_text)).setText(codeObj.optString("name"));
                                ((TextView)findViewById(R.id.area_code_text)).setText("+" +codeObj.optString("code"));
                            }
                        }
                    }
                }

                if(areaIndex == -1) {
                    // Falls back to the second entry, index 1; with fewer than two entries the
                    // labels stay unchanged while areaIndex stays 1, and the phone_code lookup in
                    // onClick then comes back empty.
                    areaIndex = 1;
                    JSONArray codeList = areaCodes;
                    if (codeList != null && codeList.length() > 0) {
                        JSONObject codeObj = codeList.optJSONObject(areaIndex);
                        if (codeObj != null) {
                            ((TextView) findViewById(R.id.phone_code_text)).setText(codeObj.optString("name"));
                            ((TextView) findViewById(R.id.area_code_text)).setText("+" + codeObj.optString("code"));
                        }
                    }
                }
                final View statusView = findViewById(R.id.status_check);
                statusView.setVisibility(View.INVISIBLE);
                checkNumView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // show each typed digit of the code in its own box
                        String input = checkNumView.getText().toString();
                        // Mirrors the input into four single-character boxes; for example "72"
                        // fills box 1 with "7", box 2 with "2" and clears boxes 3 and 4. Lengths
                        // above 4 leave the boxes unchanged.
                        switch (input.length()){
                            case 0:{
                                ((TextView)findViewById(R.id.login_page3_num1)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num2)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            }
                            case 1:{
                                ((TextView)findViewById(R.id.login_page3_num1)).setText(input.substring(0,1));
                                ((TextView)findViewById(R.id.login_page3_num2)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            }
                            case 2:{
                                ((TextView)findViewById(R.id.login_page3_num1)).setText(input.substring(0,1));
                                ((TextView)findViewById(R.id.login_page3_num2)).setText(input.substring(1,2));
                                ((TextView)findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView)findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            }
                            case 3:{
                                ((TextView)findViewById(R.id.login_page3_num1)).setText(input.substring(0,1));
                                ((TextView)findViewById(R.id.login_page3_num2)).setText(input.substring(1,2));
                                ((TextView)findViewById(R.id.login_page3_num3)).setText(input.substring(2,3));
                                ((TextView)findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            }
                            case 4:{
                                ((TextView)findViewById(R.id.login_page3_num1)).setText(input.substring(0,1));
                                ((TextView)findViewById(R.id.login_page3_num2)).setText(input.substring(1,2));
                                ((TextView)findViewById(R.id.login_page3_num3)).setText(input.substring(2,3));
                                ((TextView)findViewById(R.id.login_page3_num4)).setText(input.substring(3,4));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                findViewById(R.id.page1_top).setBackground(
                        DrawableUtils.createCornerDrawable(Color.parseColor("#ffffff"),DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
                findViewById(R.id.phone_check_btn).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            }
            case PASSWORD_PAGE: {
                container = new FrameLayout(this);
                View view = View.inflate(this, R.layout.login_first_page2,null);
                container.addView(view);
                setContentView(container);
                findViewById(R.id.content_layout).setOnClickListener(null);
                ((TextView)findViewById(R.id.top_hint)).setText(getString(R.string.account_set_modify_pwd));
                findViewById(R.id.new_pwd_line).setVisibility(View.VISIBLE);
                final View strongView = findViewById(R.id.login_page2_pass_strong);
                final TextView newPwdView = ((TextView) findViewById(R.id.new_pwd));
                newPwdView.setVisibility(View.VISIBLE);
                newPwdView.setHint(getString(R.string.update_new_pwd));
                newPwdView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String txt = newPwdView.getText().toString();
                        // Strength 0 to 3 selects the matching meter drawable; any other value
                        // keeps the current one.
                        switch (InputValidator.getPasswordStrength(txt)){
                            case 0:{
                                strongView.setBackgroundResource(R.drawable.pw_strong_0);
                                break;
                            }
                            case 1:{
                                strongView.setBackgroundResource(R.drawable.pw_strong_1);
                                break;
                            }
                            case 2:{
                                strongView.setBackgroundResource(R.drawable.pw_strong_2);
                                break;
                            }
                            case 3:{
                                strongView.setBackgroundResource(R.drawable.pw_strong_3);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                ((TextView)findViewById(R.id.login_page2_new_pass)).setHint(getString(R.string.update_old_pwd));
                findViewById(R.id.top_layout).setBackground(
                        DrawableUtils.createCornerDrawable(Color.parseColor("#ffffff"),DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.TOP_ALL)));
                findViewById(R.id.login_page2_next_btn).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            }
            case UNLOCK_PAGE:
                setContentView(R.layout.activity_login_unlock);
                ((TextView) findViewById(R.id.send_again_unlock_login)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // The first code image is requested as soon as the page opens, not only when the
                // resend link is tapped.
                resendUnlockCode();
                break;
            case DIARY_QUESTION_ADD:{
                setContentView(R.layout.layout_diary_question_add);
                findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE,3));
                findViewById(R.id.question_add_cancel).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#e5e5e5"),
                        Color.parseColor("#cccccc"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
                findViewById(R.id.question_add_confirm).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
                String[] typeNames = getIntent().getStringArrayExtra("questionTypes");
                String[] typeIds = getIntent().getStringArrayExtra("questionTypeIds");
                // The first type is the default, so a new question goes to typeIds[0] unless the
                // user picks another type.
                cateId = typeIds[0];
                ((TextView)findViewById(R.id.btn_diary_question_type)).setText(typeNames[0]);
                try {
                    questionItem = new JSONObject(getIntent().getStringExtra("itemObj"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // When editing, the type whose id equals the item's "parentId" is selected and the
                // question text is filled in; with no match the first type stays selected.
                if(questionItem!=null && typeNames.length>0){
                    for(int i = 0; i< typeIds.length; i++){
                        if(typeIds[i].equalsIgnoreCase(questionItem.optString("parentId"))){
                            cateId = typeIds[i];
                            ((TextView)findViewById(R.id.btn_diary_question_type)).setText(typeNames[i]);
                        }
                    }
                    ((EditText) findViewById(R.id.etext_question)).setText(questionItem.optString("question"));
                }

                break;
            }
            case TIPS_MASTER:{
                View view = View.inflate(this,R.layout.layout_tips_master,null);
                setContentView(view);
                findViewById(R.id.btn_text_master).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            }
            case USER_SUMMARY: {
                setContentView(R.layout.dialog_record_user_summary);
                final EditText summaryInput = (EditText) findViewById(R.id.etext_summary);
                JSONObject data = null;
                try {
                    data = new JSONObject(getIntent().getStringExtra("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Prefills the summary from the "data" extra's "summary" field; an extra that does
                // not parse leaves the field empty.
                if(data!=null) summaryInput.setText(data.optString("summary"));
                findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE,3));
                findViewById(R.id.btn_r_summary_x).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#e5e5e5"),
                        Color.parseColor("#cccccc"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
                findViewById(R.id.btn_r_summary_x).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BlankActivity.this.finish();
                    }
                });
                findViewById(R.id.btn_r_summary_y).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
                findViewById(R.id.btn_r_summary_y).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = "" + RequestParams.getInstance(BlankActivity.this).getUserId();
                        String summary = summaryInput.getText().toString().trim();
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("summary", summary);
                        showLoading(DIALOG_LOADING);
                        // The summary goes out through userModifyParams with the current user id;
                        // the TaskType_UserModify reply returns RESULT_OK because the type is not
                        // EDIT_NAME.
                        RequestParams.getInstance(BlankActivity.this).startTask(RequestParams.userModifyParams(userId, params), BlankActivity.this);
                    }
                });
                break;
            }
            case EDIT_NAME:{
                setContentView(R.layout.activity_edit_name);
                ((EditText) findViewById(R.id.etext_name)).setText(getIntent().getStringExtra("name"));
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.edit_name_title));
                TextView rightTextBtn = (TextView) findViewById(R.id.navbar_top_right_text);
                rightTextBtn.setText(getString(R.string.finish));
                rightTextBtn.setTextColor(Color.parseColor("#4590E3"));
                break;
            }
            case HOMEWORK_COUNT_DIALOG:
                setContentView(R.layout.dialog_select_homework_count);
                setupHomeworkCountView();
                break;
            case ATTE_REMARK_DIALOG:{
                setContentView(R.layout.layout_atte_remark_dialog);
                findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE,3));
                findViewById(R.id.atte_remark_cancel).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#e5e5e5"),
                        Color.parseColor("#cccccc"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_LEFT)));
                findViewById(R.id.atte_remark_confirm).setBackground(DrawableUtils.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        DrawableUtils.getCornerRadii(context,3, DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
                EditText text = (EditText) findViewById(R.id.etext_remark);
                text.setText(getIntent().getStringExtra("remark"));
                // Puts the cursor after the prefilled remark.
                text.setSelection(getIntent().getStringExtra("remark").length());
                ((TextView)findViewById(R.id.tv_atte_session)).setText(getIntent().getStringExtra("session_num"));
                ((EditText)findViewById(R.id.etext_leave_remark)).setText(getIntent().getStringExtra("leave_remark"));
                showLoading(DIALOG_LOADING);
                // The cause list is loaded on open; its reply fills causeList and may preselect
                // the cause from the "cause_id" extra.
                RequestParams.getInstance(this)
                        .startTask(RequestParams.atteAbsenceCauseListParams(),this);
                // Without the "hasEdit" extra set to true, the confirm button is hidden and the
                // dialog is view-only.
                if(getIntent().getBooleanExtra("hasEdit", false))
                    findViewById(R.id.atte_remark_confirm).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.atte_remark_confirm).setVisibility(View.GONE);
                break;
            }
            case PARENT_JOIN_DIALOG:{
                setContentView(R.layout.dialog_main_parent_join);
                JSONObject data = null;
                try {
                    data = new JSONObject(getIntent().getStringExtra("dataObj"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(data!=null) {
                    int relationType = data.optInt("relation_type");
                    // The "relation_type" field is turned into a relation name by RequestParams
                    // and put before the join tip text.
                    String relaName = RequestParams.getInstance(this).getParentRelaName(relationType);
                    ((TextView) findViewById(R.id.content_text)).setText(relaName+ getString(R.string.bind_main_parent_join_tip));
                }
                break;
            }
            default:
                break;
        }
        // Only the email, phone and password pages create the container, so only they close on an
        // outside tap.
        if(container!=null){
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
    /**
     * Sends the unlock code through submitVerifyCode; its (View) signature fits an android:onClick
     * binding.
     */
    public void rightFinishBtn(View view){
        submitVerifyCode();
    }
    public void leftCancelBtn(View view){
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A result for this request code with RESULT_OK and data puts the returned
            // "schoolName" into school_no.
            case 1006:
                if(resultCode == Activity.RESULT_OK && data!=null){
                    ((TextView)findViewById(R.id.school_no)).setText(data.getStringExtra("schoolName"));
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Area codes must be loaded before initView, because the phone page reads areaCodes and
        // areaIndex while it is being built.
        JSONArray codeList = RequestParams.getInstance(this).getPhoneCodes();
        this.areaCodes = codeList;
        if(areaCodes!=null){
            // For an empty list areaNames stays null; entries that are not JSON objects leave null
            // names at their index.
            if(codeList.length() > 0) {
                areaNames = new String[areaCodes.length()];
                for(int i = 0; i< areaCodes.length(); i++){
                    JSONObject t = areaCodes.optJSONObject(i);
                    if(t!=null){
                        areaNames[i] = t.optString("name");
                    }
                }
            }
        }
        initView();
        int type = getIntent().getIntExtra("type",0);
        // Only the name editor and the unlock page keep the top and bottom bars; every other type
        // hides them.
        if(type !=EDIT_NAME && type!=UNLOCK_PAGE) {
            setTopViewVisible(false);
            setBottomViewVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CalberioApp)getApplication()).removeActivity(this);
        CalberioApp.isLoggedIn = false;
    }
    /**
     * Handles the right navbar text: for EDIT_NAME it rejects an empty trimmed name and sends it
     * as "name_zh" with a null user id.
     */
    public void onRightTextClick(View view){
        int type = getIntent().getIntExtra("type",0);
        if(type == EDIT_NAME){
            String name = ((EditText) findViewById(R.id.etext_name)).getText().toString().trim();
            if(name.equalsIgnoreCase("")){
                Toast.makeText(this,getString(R.string.edit_name_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            showLoading(DIALOG_LOADING);
            HashMap<String,Object> params = new HashMap<>();
            params.put("name_zh",name);
            RequestParams.getInstance(this).startTask(RequestParams.userModifyParams(null,params),this);
        }
    }
    /**
     * Shows the absence causes in a dropdown under the tapped view; a pick writes its name into
     * that view and sets causeId.
     */
    private void showCauseList(final View attendance) {
        ListView list = new ListView(BlankActivity.this);
        list.setBackgroundColor(Color.WHITE);
        Drawable dr = new ColorDrawable(Color.parseColor("#cccccc"));
        list.setDivider(dr);
        list.setAdapter(new BaseListAdapter() {
            @Override
            public int getCount() {
                // Zero rows until the cause list reply has set causeList.
                if (causeList == null) return 0;
                return causeList.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView line;
                if (view == null) {
                    line = new TextView(BlankActivity.this);
                    line.setTextSize(16);
                    line.setTextColor(Color.parseColor("#2a2a2a"));
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    int p = DensityUtils.dp2px(BlankActivity.this, 10);
                    line.setPadding(p, p, p, p);
                    LinearLayout lay = new LinearLayout(BlankActivity.this);
                    lay.setOrientation(LinearLayout.VERTICAL);
                    View div = new View(BlankActivity.this);
                    div.setBackgroundColor(Color.parseColor("#cccccc"));
                    lay.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(BlankActivity.this, 0.7f)));
                    lay.addView(line);
                    view = lay;
                } else {
                    // Recycled rows keep the divider at child 0 and the text at child 1, matching
                    // the order they were added in.
                    line = (TextView) ((ViewGroup) view).getChildAt(1);
                }
                JSONObject cause = causeList.optJSONObject(i);
                if (cause != null) {
                    line.setText(cause.optString("name"));
                }
                return view;
            }
        });
        final View arrowView = findViewById(R.id.arrow_diary_question);
        arrowView.setBackgroundResource(R.drawable.icon_list_arrow_down);
        int w = attendance.getWidth();
        // Same width as the anchor view and 200 dp tall.
        final PopupWindow popupWindow = new PopupWindow(list, w, DensityUtils.dp2px(BlankActivity.this, 200));
        popupWindow.setFocusable(true);
        // A non-null background lets the popup react to outside touches and back presses so it can
        // be dismissed.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // The arrow points down while the list is open and goes back to the next arrow on any
        // dismissal.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowView.setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        popupWindow.showAsDropDown(attendance);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                JSONObject cause = causeList.optJSONObject(i);
                if (cause != null) {
                    ((TextView) attendance).setText(cause.optString("name"));
                    causeId = cause.optString("id");
                }
                popupWindow.dismiss();
            }
        });
    }
    /**
     * Shows the question types from the "questionTypes" extra in a dropdown; a pick sets the label
     * and cateId from the same index of "questionTypeIds", so the two arrays must line up.
     */
    private void showQuestionTypeList(final View attendance) {
        final String[] typeNames = getIntent().getStringArrayExtra("questionTypes");
        final String[] typeIds = getIntent().getStringArrayExtra("questionTypeIds");
        ListView list = new ListView(BlankActivity.this);
        list.setBackgroundColor(Color.WHITE);
        Drawable dr = new ColorDrawable(Color.parseColor("#cccccc"));
        list.setDivider(dr);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A missing "questionTypes" extra gives an empty list.
                if (typeNames == null) return 0;
                return typeNames.length;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView line;
                if (view == null) {
                    line = new TextView(BlankActivity.this);
                    line.setTextSize(16);
                    line.setTextColor(Color.parseColor("#2a2a2a"));
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    line.setPadding(DensityUtils.dp2px(BlankActivity.this, 10), DensityUtils.dp2px(BlankActivity.this, 10),
                            0, DensityUtils.dp2px(BlankActivity.this, 10));
                    LinearLayout lay = new LinearLayout(BlankActivity.this);
                    lay.setOrientation(LinearLayout.VERTICAL);
                    View div = new View(BlankActivity.this);
                    div.setBackgroundColor(Color.parseColor("#cccccc"));
                    lay.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(BlankActivity.this, 0.7f)));
                    lay.addView(line);
                    view = lay;
                } else {
                    line = (TextView) ((ViewGroup) view).getChildAt(1);
                }
                line.setText(typeNames[i]);
                return view;
            }
        });
        final View arrowView = findViewById(R.id.arrow_diary_question);
        arrowView.setBackgroundResource(R.drawable.icon_list_arrow_down);
        int w = attendance.getWidth();
        final PopupWindow popupWindow = new PopupWindow(list, w, DensityUtils.dp2px(BlankActivity.this, 200));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowView.setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        popupWindow.showAsDropDown(attendance);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) attendance).setText(typeNames[i]);
                // The chosen id is what the question confirm request later sends as cateId.
                cateId = typeIds[i];
                popupWindow.dismiss();
            }
        });
    }
}

/*
 * Shows the saved accounts as a list and switches the app to the one the user taps.
 * loadAccountList turns the stored user list into list rows, newest first, and adds a final
 * add-account row; the adapter built in initView picks a layout per row type, and
 * ListItemHolder.bind fills that layout. Tapping an account either returns it to the calling
 * screen as the result, or stores its credentials in fields and starts a second-login request.
 * onResult2 receives the reply and keeps it in response. switchUser then applies the session,
 * updates the saved accounts and opens MainActivity, after a second verification dialog when the
 * reply asks for one.
 */
package com.calberio.ai.biometrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.SecondVerifyDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.TUILogin;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifySwitchUserActivity  extends BaseActivity {
    private ListView listView;
    private BaseAdapter adapter ;
    /**
     * Rows shown by the adapter and rebuilt by loadAccountList; each row is a JSON object whose
     * item_type selects its layout.
     */
    private JSONArray items;
    /**
     * Last accepted second-login reply, set in onResult2 before either switchUser or the second
     * verification dialog reads it.
     */
    private JSONObject response;
    /**
     * Credentials of the tapped row, set in the click handler before the login request and read
     * again by switchUser and the unlock path once the reply arrives.
     */
    private String account;
    private String password;
    /**
     * Index into the phone-code array from RequestParams, not a code itself; an index with no
     * entry there yields no phone code.
     */
    private int userArea;
    /**
     * Account type of the tapped row; it decides whether a phone code is sent and is passed on to
     * the unlock page.
     */
    private int userType7;

    /**
     * Applies the login reply in two stages: a reply carrying a token sets up the session and IM
     * state, and a reply carrying a user object remembers the account and opens MainActivity. A
     * reply with a user but no token still runs the second stage.
     */
    private void switchUser() {
        JSONObject user = null;
        if (response != null) {
            user = response.optJSONObject("user");
            // Only a token-bearing reply replaces the stored user info; the heartbeat, IM setup
            // and video config requests all follow that new session.
            if (response.has("token")) {
                RequestParams requestParams = RequestParams.getInstance(context);
                requestParams.setUserInfo(response);
                CalberioApp.getInstance().triggerHeartbeat();
                if (requestParams.hasIm()) {
                    boolean bIM = true;
                    // With IM available, a type 2 user whose IM is switched off is logged out of
                    // TUI and gets no user-sig request; every other user requests a fresh sig.
                    if (requestParams.getUserType() == 2 && !requestParams.isImOn()) {
                        bIM = false;
                        TUILogin.logout(null);
                    }
                    if (bIM) {
                        requestParams.startTask(RequestParams.buildImUserSigParams(), null);
                    }
                } else {
                    // This account has no IM, so any IM session left from the previous account is
                    // ended.
                    TUILogin.logout(null);
                }

                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
            }
        }

        // The second stage needs the user object; without it nothing is saved and MainActivity is
        // not opened.
        if (user != null) {
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(),null);
            
            int userType = user.optInt("type");

            String phone_code = null;
            JSONArray phoneCodes = RequestParams.getInstance(this).getPhoneCodes();
            if (phoneCodes != null && phoneCodes.length() > 0) {
                // userArea indexes the array. For example, userArea 2 picks the third entry's
                // code, and an index past the end leaves phone_code null.
                JSONObject phoneCode = phoneCodes.optJSONObject(userArea);
                if (phoneCode != null) {
                    phone_code = phoneCode.optString("code");
                }
            }

            LastUser _lastUser = new LastUser();
            _lastUser.userName = account;
            _lastUser.phoneCode = phone_code;
            _lastUser.userType = userType;
            if (password != null)   _lastUser.pwd = password;

            AppPreferenceStore appPreferenceStore = new AppPreferenceStore();
            appPreferenceStore.saveLastUser(this, _lastUser);


            // Only accounts logged in with a password are added to the saved list. The old entry
            // for the same account is dropped, matched case-insensitively, and the fresh entry is
            // appended at the end, so a list [a, B, c] switched to b becomes [a, c, b].
            if (!TextUtils.isEmpty(password)) {
                AppPreferenceStore userListStore = new AppPreferenceStore();
                JSONArray items = userListStore.getUserList(this);
                JSONArray updatedItems = new JSONArray();
                for (int i = 0; i < items.length(); i ++) {
                    if (!items.optJSONObject(i).optString("account").equalsIgnoreCase(account)) {
                        updatedItems.put(items.optJSONObject(i));
                    }
                }

                JSONObject item = new JSONObject();
                try {
                    item.put("account", account);
                    item.put("password", password);
                    item.put("user_type", userType);
                    item.put("user_img", user.optString("head_img"));
                    item.put("user_area", userArea);
                    item.put("name_zh", user.optString("name_zh"));
                    item.put("name_en", user.optString("name_en"));

                    updatedItems.put(item);

                    JSONArray _items = new JSONArray();

                    for (int i = updatedItems.length() - 1; i >= 0; i --) {
                        _items.put(updatedItems.optJSONObject(i));
                    }
                    // The saved list stays oldest first; loadAccountList walks it backwards for
                    // display.
                    userListStore.saveUserList(this, updatedItems);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only types other than 1 save the school code of the now-current user; type 1
            // accounts skip this step.
            if (userType != 1) {
                JSONObject activeUserInfo = RequestParams.getInstance(this).getCurrentUser();
                if (activeUserInfo != null) {
                    RequestParams.getInstance(this).saveSchoolCode(activeUserInfo.optString("school_code"));
                }
            }

            // Runs after the new user info and school code are stored, just before MainActivity is
            // started.
            RequestParams.getInstance(this).refreshData(this);

            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
        }
    }

    /**
     * Rebuilds items from the saved user list and ends with the add-account row, then refreshes
     * the list through the adapter.
     */
    private void loadAccountList() {
        items = new JSONArray();
        JSONObject itemNotice = new JSONObject();

        JSONObject itemHeader = new JSONObject();
        JSONObject itemSetting = new JSONObject();
        JSONObject itemAdd = new JSONObject();
        try {
            AppPreferenceStore appPreferenceStore = new AppPreferenceStore();
            JSONArray userList = appPreferenceStore.getUserList(this);
            if (userList != null) {
                // Walks the stored list from the end so the most recently saved account comes
                // first; a stored [a, c, b] shows as b, c, a.
                for (int i = userList.length() - 1; i >= 0; i --) {
                    JSONObject item = new JSONObject();
                    item.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_ACCOUNT);
                    item.put("account", userList.optJSONObject(i).optString("account"));
                    item.put("password", userList.optJSONObject(i).optString("password"));
                    item.put("user_type", userList.optJSONObject(i).optInt("user_type"));
                    item.put("user_img", userList.optJSONObject(i).optString("user_img"));
                    // user_area is copied as a string; bind reads it back with optInt, which
                    // converts a numeric string, so "2" becomes 2.
                    item.put("user_area", userList.optJSONObject(i).optString("user_area"));
                    item.put("name_zh", userList.optJSONObject(i).optString("name_zh"));
                    item.put("name_en", userList.optJSONObject(i).optString("name_en"));

                    items.put(item);
                }
            }


            // The add-account row is always last and is present even when no accounts are saved. A
            // JSONException earlier in the block skips this row but keeps the account rows already
            // added.
            itemAdd.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_ADD_ACCOUNT);
            items.put(itemAdd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Notifies even after an exception, so the list shows whatever rows were built; initView
        // must already have created adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * switchUser runs only from the dialog's success callback, using the response that onResult2
     * stored.
     */
    private void showSecondVerify() {
        SecondVerifyDialog dialog = new SecondVerifyDialog(context);
        dialog.setOnVerifySuccessListener(new SecondVerifyDialog.OnVerifySuccessListener() {
            @Override
            public void onSuccess() {
                //执行切换账号
                switchUser();
                //关闭弹窗
                dialog.dismiss();
            }
        });
        dialog.showAtCenter();
    }

    /**
     * Sets the title and a rounded white list, and binds an adapter that reads items directly, so
     * items can be replaced and notified without creating a new adapter.
     */
    private void initView() {
        TextView title_tv = (TextView) findViewById(R.id.toolbar_title);
        title_tv.setText(R.string.verify_switch_account);

        listView = findViewById(R.id.listView);
        listView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 10));


        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // Null and empty items both give zero rows.
                return (items == null || items.length() == 0) ? 0 : items.length();
            }

            @Override
            public int getViewTypeCount() {
                // Item types run from 1 to 4, and missing or out-of-range rows map to 0, so five
                // view types cover every value getItemViewType returns.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                // Out-of-range positions and rows without an object report type 0; the separator
                // check in getView relies on this for the row after the last one.
                if (items != null) {
                    if (position < items.length()) {
                        JSONObject obj = items.optJSONObject(position);
                        if (obj != null) {
                            return obj.optInt("item_type");
                        }
                    }
                }
                return 0;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject obj = items.optJSONObject(position);

                if (obj != null) {
                    int itemType = obj.optInt("item_type");

                    // ListView reuses views by getItemViewType, so a non-null convertView already
                    // matches this row's type and only new views need inflating.
                    if (convertView == null) {
                        switch (itemType) {
                            case ListItemHolder.TYPE_HEADER: {
                                convertView = new ListItemHolder(VerifySwitchUserActivity.this, R.layout.item_list_header).createView();
                                break;
                            }
                            case ListItemHolder.TYPE_ACCOUNT: {
                                convertView = new ListItemHolder(VerifySwitchUserActivity.this, R.layout.item_account_verify).createView();
                                break;
                            }
                            case ListItemHolder.TYPE_SET_MSG: {
                                convertView = new ListItemHolder(VerifySwitchUserActivity.this, R.layout.item_account_set_msg).createView();
                                break;
                            }
                            case ListItemHolder.TYPE_ADD_ACCOUNT: {
                                convertView = new ListItemHolder(VerifySwitchUserActivity.this, R.layout.item_account_add).createView();
                                break;
                            }
                        }
                    }

                    // The holder comes from the view's tag, so each layout created above must
                    // carry its ListItemHolder there.
                    ListItemHolder holder = (ListItemHolder) convertView.getTag();
                    // A separator is drawn only when the next row has the same type. For rows
                    // [account, account, add] this gives true, false, false; the last is false
                    // because position 3 is out of range and reports type 0.
                    boolean needSepraterLine = (getItemViewType(position + 1) == itemType);
                    holder.bind(position, obj, needSepraterLine);
                }

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }


    /**
     * Handles replies to the second-login request started from an account row. Both loading
     * dialogs are removed for any result, and an Error result is shown as a message.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);

        if (result != null) {
            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(),null,null);
            } else {
                JSONObject json = null;
                // A result that is not JSON leaves json null, so the login case below does nothing
                // with it.
                if (result instanceof JSONObject) {
                    json = (JSONObject) result;
                }
                switch (taskType) {
                    case TaskType_UserSecondLogin: {
                        if (json != null) {
                            // Code 305 offers the unlock page for this account. The page receives
                            // the account, its type and the phone code found by userArea, or an
                            // empty string when none is found. This reply is not stored and no
                            // switch happens.
                            if (json.optInt("code") == 305) {
                                try {
                                    CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.cancel), getString(R.string.confirm), json.optString("msg"));
                                    dialog.setLeftListener(null);
                                    dialog.setRightListener(new CustomerMsgDialog.OnRightClickListener() {
                                        @Override
                                        public void onClick() {
                                            Intent intent = new Intent(VerifySwitchUserActivity.this, BlankActivity.class);
                                            intent.putExtra("type", BlankActivity.UNLOCK_PAGE);
                                            intent.putExtra("account", account);
                                            intent.putExtra("userType", userType7);
                                            JSONObject phoneCode = null;
                                            JSONArray phoneCodes = RequestParams.getInstance(context).getPhoneCodes();
                                            if (phoneCodes != null && phoneCodes.length() > 0) {
                                                phoneCode = phoneCodes.optJSONObject(userArea);
                                            }
                                            String code = phoneCode != null ? phoneCode.optString("code") : "";
                                            intent.putExtra("phone_code", code);
                                            startActivityForResult(intent, 10021);
                                        }
                                    });
                                    dialog.showCentered();
                                } catch (Exception ignored) {
                                }
                            } else if (json.has("code") && json.optInt("code") != 200) {
                                // Any code other than 200 is shown through openNoticeLink, and the
                                // user stays on this screen.
                                openNoticeLink(json.optString("msg"));
                            } else {
                                // A reply without a code field, or with code 200, counts as a
                                // successful login and is kept for switchUser.
                                response = json;

                                // The session id is taken from the reply's maintain_msg field
                                // before any switching.
                                RequestParams.getInstance(this).setSessionId(json.optString("maintain_msg"));

                                // When secondVerify is set, switching waits for the verification
                                // dialog; otherwise it happens at once.
                                if (response != null && response.optBoolean("secondVerify")) {
                                    showSecondVerify();
                                } else {
                                    switchUser();
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * initView must run before loadAccountList, because loadAccountList notifies the adapter that
     * initView creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_switch_user);
        setTopPaddingHeight(Color.parseColor("#f1f5fa"));
        initView();

        loadAccountList();
    }

    /**
     * Binds one row according to its item_type; the constants are also the values stored in items
     * and returned as view types.
     */
    class ListItemHolder extends BaseCellHolder {
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ACCOUNT = 2;
        public static final int TYPE_SET_MSG = 3;
        public static final int TYPE_ADD_ACCOUNT = 4;
        public static final String KEY_ITEM_TYPE = "item_type";

        public ListItemHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        public void bind(int position, final JSONObject item, boolean needSepraterLine) {
            if (item != null) {
                int itemType = item.optInt("item_type");
                // Clearing the listener first stops a recycled view from keeping the click handler
                // of the row it showed before.
                itemView.setOnClickListener(null);

                switch (itemType) {
                    case TYPE_HEADER: {
                        TextView title_tv = itemView.findViewById(R.id.title);
                        title_tv.setText(item.optString("title"));
                        break;
                    }
                    case TYPE_ACCOUNT: {
                        ImageView head_img = itemView.findViewById(R.id.head_img);
                        TextView account_tv = itemView.findViewById(R.id.account_tv);
                        TextView type_tv = itemView.findViewById(R.id.type_tv);

                        ImageLoader2.loadImage(  item.optString("user_img"), head_img, ImageLoader2.STYLE_HEAD);


                        account_tv.setText(item.optString("account"));
                        int user_type = item.optInt("user_type");
                        // Types other than 1, 2, 3 and 5 leave type_tv unchanged, so a recycled
                        // view keeps its previous text.
                        switch (user_type) {
                            case 1: {//老师
                                type_tv.setText(R.string.account_set_teacher);
                                break;
                            }
                            case 3: {//家长
                                type_tv.setText(R.string.addnew_msg_patriarch);
                                break;
                            }
                            case 2: {//学生
                                type_tv.setText(R.string.addnew_msg_student);
                                break;
                            }
                            case 5: {//游客
                                type_tv.setText(R.string.user_type_visitor);
                                break;
                            }
                        }

                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Confirming starts the switch; cancelling does nothing.
                                showMessageDialog(getString(R.string.account_switch_tip), new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        //判断是否登录
                                        AppPreferenceStore appPreferenceStore = new AppPreferenceStore();
                                        VerifyBean verifyBean = appPreferenceStore.getVerifyBean(context, item.optString("account"));
                                        // An account already logged in with a nonzero verification
                                        // type is not logged in again here. Its row JSON goes back
                                        // to the caller as the result and this screen closes.
                                        if (verifyBean.isLogin() && verifyBean.getVerifyType() != 0) {
                                            //返回验证页面
                                            Intent intent = new Intent(context, VerifyLoginActivity.class);
                                            intent.putExtra("userInfo", item.toString());
                                            setResult(RESULT_OK, intent);
                                            finish();
                                            return;
                                        }

                                        // These fields must be set before the request, because
                                        // switchUser and the 305 path read them when the reply
                                        // arrives.
                                        account = item.optString("account");

                                        password = item.optString("password");
                                        userArea = item.optInt("user_area");
                                        userType7 = item.optInt("user_type");

                                        String locationAddress = AppPreferenceStore.getLocationAddress(VerifySwitchUserActivity.this);
                                        // Only types 3 and 5 send a phone code, looked up by
                                        // userArea as in switchUser; other types send null. Both
                                        // branches pass this activity as the callback, so the
                                        // reply reaches onResult2.
                                        if (userType7 == 3 || userType7 == 5) {
                                            JSONObject phoneCode = null;
                                            JSONArray phoneCodes = RequestParams.getInstance(VerifySwitchUserActivity.this).getPhoneCodes();
                                            if (phoneCodes != null && phoneCodes.length() > 0) {
                                                phoneCode = phoneCodes.optJSONObject(userArea);
                                            }
                                            String code = phoneCode != null ? phoneCode.optString("code") : null;

                                            showLoading(DIALOG_LOADING_FINISHABLE);
                                            RequestParams.getInstance(VerifySwitchUserActivity.this).startTask(
                                                    RequestParams.buildSecondLoginParams(null, account, password, false, userType7, code, locationAddress), VerifySwitchUserActivity.this);
                                        } else {
                                            showLoading(DIALOG_LOADING_FINISHABLE);
                                            RequestParams.getInstance(VerifySwitchUserActivity.this).startTask(
                                                    RequestParams.buildSecondLoginParams(null, account, password, false, userType7, null, locationAddress), VerifySwitchUserActivity.this);
                                        }
                                    }
                                }, new MsgDialog.CancelListener(){

                                    @Override
                                    public void onClick() {

                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Add-account returns to the caller with isFinish set rather than opening a
                    // login form here.
                    case TYPE_ADD_ACCOUNT: {
                        ImageView img = itemView.findViewById(R.id.add_img);
                        img.setImageResource(R.drawable.icon_account_add_ver);
                        TextView account_tv = itemView.findViewById(R.id.text_tv);
                        account_tv.setTextColor(Color.parseColor("#282828"));
                        account_tv.setText(R.string.verify_order_account);
                        itemView.setBackgroundColor(Color.WHITE);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(VerifySwitchUserActivity.this, VerifyLoginActivity.class);
                                intent.putExtra("isFinish", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                    default:

                        break;
                }
            }
        }
    }
}

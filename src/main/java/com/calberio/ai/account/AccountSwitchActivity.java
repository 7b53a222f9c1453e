/*
 * Shows the accounts cached on this device as a list and lets the user switch to one, delete one,
 * add one or log out. buildItemList turns the stored account list into row objects tagged by
 * item_type, and the adapter built in initView maps each tag to an AccountItemHolder layout.
 * editMode decides whether account rows show a check mark or a delete button. Tapping a
 * non-default account goes through AccountItemClickListener and SwitchConfirmListener, which fill
 * account, password, userArea and switchUserType and start the second-login request. onResult2
 * then keeps the response in loginData and either asks for a second verification or calls
 * switchAccount, which saves the session and cache and opens MainActivity.
 */
package com.calberio.ai.account;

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
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSwitchActivity extends BaseActivity {
    /**
     * Toggled by onRightTextClick. buildItemList reads it for the header title, and bindItem reads
     * it for each account row.
     */
    private int editMode = 0;//0 not;1 all del
    private ListView listView;
    private TextView titleText, rightText;
    private BaseAdapter adapter;
    /**
     * Rows in display order: a header, the cached accounts newest first, the add row, the logout
     * header and the exit button. The whole array is replaced each time buildItemList runs.
     */
    private JSONArray items;
    /**
     * Set by SwitchConfirmListener from the tapped row, and passed on to the unlock page when the
     * login response leads there.
     */
    int switchUserType;
    /**
     * The last login response taken as successful. switchAccount reads its token and user object,
     * so it must be set before switchAccount or showSecondVerify runs.
     */
    private JSONObject loginData;
    /**
     * Name of the last saved user, read once in initView. The account row matching it, compared
     * without case, is marked default, and AccountItemClickListener ignores taps on that row.
     */
    private String defaultAccount;

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);
        if (obj != null) {
            if (obj instanceof Error) {
                Error err = (Error) obj;
                showMessageDialog(err.getMessage(), null, null);
            } else {
                JSONObject root = null;
                if (obj instanceof JSONObject) {
                    root = (JSONObject) obj;
                }
                switch (taskType) {
                    case TaskType_UserSecondLogin:
                        if (null != root) {
                            // A code of 305 does not switch accounts. Instead it offers a dialog
                            // whose right side opens the unlock page for the same account and user
                            // type.
                            if (null != root && root.optInt("code") == 305) {
                                try {
                                    CustomerMsgDialog dialog = new CustomerMsgDialog(AccountSwitchActivity.this,
                                            null, getString(R.string.cancel), getString(R.string.confirm), root.optString("msg"));
                                    // With a null left listener, the cancel side has no action of
                                    // its own.
                                    dialog.setLeftListener(null);
                                    dialog.setRightListener(new CustomerMsgDialog.OnRightClickListener() {
                                        @Override
                                        public void onClick() {
                                            Intent intent = new Intent(AccountSwitchActivity.this, BlankActivity.class);
                                            intent.putExtra("type", BlankActivity.UNLOCK_PAGE);
                                            intent.putExtra("account", account);
                                            intent.putExtra("userType", switchUserType);
                                            // Starts empty rather than null, so the extra is
                                            // always a string. userArea is used as an index into
                                            // the phone code list: userArea 1 picks the second
                                            // entry's code, and an index with no entry leaves the
                                            // code empty.
                                            String phoneCode = "";
                                            JSONArray pcodes = RequestParams.getInstance(context).getPhoneCodes();
                                            if (pcodes != null && pcodes.length() > 0) {
                                                JSONObject jcode = pcodes.optJSONObject(userArea);
                                                if (jcode != null) {
                                                    phoneCode = jcode.optString("code");
                                                }
                                            }
                                            intent.putExtra("phone_code", phoneCode);
                                            startActivityForResult(intent, 10021);

                                        }
                                    });
                                    dialog.showCentered();
                                } catch (Exception e) {
                                    // the dialog could not be shown; nothing else is done for this result
                                }
                            } else {
                                // A response with code 200, or with no code field at all, is taken
                                // as a successful login. Any other code passes its msg to
                                // openNoticeLink.
                                if (root.has("code")) {
                                    if (root.optInt("code") == 200) {
                                        loginData = root;
                                        // The session id from maintain_msg is stored before
                                        // switchAccount starts its follow-up requests.
                                        RequestParams.getInstance(this).setSessionId(root.optString("maintain_msg"));
                                        // When secondVerify is true, switchAccount waits until
                                        // SecondVerifyDialog reports success. Otherwise the switch
                                        // happens at once.
                                        if (loginData != null && loginData.optBoolean("secondVerify")) {
                                            showSecondVerify();
                                        } else {
                                            switchAccount();
                                        }

                                    } else {
                                        String errInfo = root.optString("msg");
                                        openNoticeLink(errInfo);
                                    }
                                } else {
                                    // The same success path as code 200, for responses that carry
                                    // no code field.
                                    loginData = root;
                                    RequestParams.getInstance(this).setSessionId(root.optString("maintain_msg"));
                                    if (loginData != null && loginData.optBoolean("secondVerify")) {
                                        showSecondVerify();
                                    } else {
                                        switchAccount();
                                    }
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

    /**
     * Applies loginData as the current session and then opens MainActivity. The session step runs
     * only when a token is present. Everything after it, including navigation, runs only when
     * loginData has a user object, so with neither the method does nothing.
     */
    private void switchAccount() {
        JSONObject userInfo = null;
        if (loginData != null) {
            if (loginData.has("token")) {
                RequestParams mr = RequestParams.getInstance(context);
                // The IM checks below read from RequestParams after the new user info has been set
                // into it.
                mr.setUserInfo(loginData);
                CalberioApp.getInstance().triggerHeartbeat();
                // The IM user signature is requested only when IM is available and the user is not
                // a type-2 user with IM switched off; every other case logs out of TUILogin. For
                // example, type 2 with IM off logs out, while type 2 with IM on requests the
                // signature.
                if (mr.hasIm()) {
                    if (mr.getUserType() == 2 && !mr.isImOn()) {
                        TUILogin.logout(null);
                    } else {
                        mr.startTask(RequestParams.buildImUserSigParams(), null);
                    }
                } else {
                    TUILogin.logout(null);
                }
                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
            }

            userInfo = loginData.optJSONObject("user");
        }
        int sType = 0;
        if (null != userInfo) {
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(), null);
            // sType is the type reported in the response's user object, not switchUserType from
            // the tapped row, and it is what gets saved for the last user and the cache.
            sType = userInfo.optInt("type");
            // Starts as null, unlike the unlock path, so an area with no matching phone code entry
            // saves a last user without a phone code.
            String phoneCode = null;
            JSONArray pcodes = RequestParams.getInstance(this).getPhoneCodes();
            if (pcodes != null && pcodes.length() > 0) {
                JSONObject jcode = pcodes.optJSONObject(userArea);
                if (jcode != null) {
                    phoneCode = jcode.optString("code");
                }
            }
            AppPreferenceStore savePs = new AppPreferenceStore();
            LastUser lastUser = new LastUser();
            lastUser.userName = account;
            lastUser.phoneCode = phoneCode;
            lastUser.userType = sType;
            // password comes from the tapped row and can be empty. It is saved as the last user's
            // pwd whenever it is not null.
            if (password != null) {
                lastUser.pwd = password;
            }
            savePs.saveLastUser(AccountSwitchActivity.this, lastUser);
            // The account cache is rewritten only when a password is known. Any entry with the
            // same account, ignoring case, is removed and the new one is appended at the end, so
            // buildItemList, which reads from the end, lists it first. For example, a cache of a,
            // b, c becomes a, c, b after switching to b.
            if (!TextUtils.isEmpty(password)) {
                AppPreferenceStore ps = new AppPreferenceStore();
                //cache used account
                JSONArray accountArray = ps.getUserList(AccountSwitchActivity.this);
                JSONArray tempArray = new JSONArray();
                for (int i = 0; i < accountArray.length(); i++) {
                    if (!accountArray.optJSONObject(i).optString("account").equalsIgnoreCase(account)) {
                        tempArray.put(accountArray.optJSONObject(i));
                    }
                }
                JSONObject cachedAccount = new JSONObject();
                try {
                    cachedAccount.put("account", account);
                    cachedAccount.put("password", password);
                    cachedAccount.put("user_type", sType);
                    cachedAccount.put("user_img", userInfo.optString("head_img"));
                    // userArea is stored as a number here. buildItemList reads it back with
                    // optString, and SwitchConfirmListener uses optInt, which accepts the numeric
                    // string.
                    cachedAccount.put("user_area", userArea);
                    cachedAccount.put("name_zh", userInfo.optString("name_zh"));
                    cachedAccount.put("name_en", userInfo.optString("name_en"));

                    tempArray.put(cachedAccount);
                    JSONArray cachedUsers = new JSONArray();
                    for (int i = tempArray.length() - 1; i >= 0; i--) {
                        cachedUsers.put(tempArray.optJSONObject(i));
                    }
                    // tempArray keeps the oldest entry first, which is the order buildItemList
                    // expects when it walks from the end.
                    ps.saveUserList(AccountSwitchActivity.this, tempArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // For any type other than 1, the school code of the current user, as RequestParams now
            // holds it, is saved.
            if (sType != 1) {
                JSONObject currentUser = RequestParams.getInstance(AccountSwitchActivity.this).getCurrentUser();
                if (currentUser != null) {
                    RequestParams.getInstance(AccountSwitchActivity.this).saveSchoolCode(currentUser.optString("school_code"));
                }
            }
            // refreshData runs before MainActivity is started, and this activity is not finished
            // here.
            RequestParams.getInstance(this).refreshData(AccountSwitchActivity.this);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds items from the stored account list and then notifies the adapter, so it must run
     * after initView has created the adapter. A JSONException stops adding rows, but the adapter
     * is still notified with the rows added so far.
     */
    private void buildItemList() {
        items = new JSONArray();
        JSONObject headerObj = new JSONObject();
        JSONObject addObj = new JSONObject();
        JSONObject btnObj = new JSONObject();
        JSONObject logoutObj = new JSONObject();
        try {
            // The header reads as account switch in normal mode and as account manage in edit
            // mode.
            if (editMode == 0) {
                headerObj.put("title", getString(R.string.account_switch));
            } else {
                headerObj.put("title", getString(R.string.account_manage));
            }
            headerObj.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_HEADER);
            items.put(headerObj);

            //all account for some mobile
            JSONArray accountArray = new AppPreferenceStore().getUserList(AccountSwitchActivity.this);
            if (accountArray != null) {
                // Walks the stored list from its end, so the most recently saved account appears
                // right under the header.
                for (int j = accountArray.length() - 1; j >= 0; j--) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_ACCOUNT);
                    itemObj.put("account", accountArray.optJSONObject(j).optString("account"));
                    itemObj.put("password", accountArray.optJSONObject(j).optString("password"));
                    itemObj.put("user_type", accountArray.optJSONObject(j).optInt("user_type"));
                    itemObj.put("user_img", accountArray.optJSONObject(j).optString("user_img"));
                    itemObj.put("user_area", accountArray.optJSONObject(j).optString("user_area"));
                    itemObj.put("name_zh", accountArray.optJSONObject(j).optString("name_zh"));
                    itemObj.put("name_en", accountArray.optJSONObject(j).optString("name_en"));
                    // equalsIgnoreCase returns false for a null defaultAccount, so in that case no
                    // row is marked default.
                    if (accountArray.optJSONObject(j).optString("account").equalsIgnoreCase(defaultAccount)) {
                        itemObj.put("isdefault", 1);
                    } else {
                        itemObj.put("isdefault", 0);
                    }
                    items.put(itemObj);
                }
            }

            // The fixed rows follow the accounts in this order. The exit button is last, which
            // getView's divider check depends on.
            addObj.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_ADD);
            items.put(addObj);

            // The logout title reuses the header row type and its layout.
            logoutObj.put("title", getString(R.string.account_logout));
            logoutObj.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_HEADER);
            items.put(logoutObj);

            btnObj.put("leftText", getString(R.string.account_exit));
            btnObj.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_BUTTON);
            items.put(btnObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_switch);
        initView();
        buildItemList();
    }

    /**
     * Sets up the navigation bar, builds the adapter over items and reads defaultAccount. It must
     * run before buildItemList, which calls the adapter.
     */
    private void initView() {
        titleText = findViewById(R.id.navbar_top_title);
        rightText = findViewById(R.id.navbar_top_right_text);
        titleText.setText(getString(R.string.account_manage));
        rightText.setText(getString(R.string.edit));
        rightText.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.listView);

        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // A null or empty items gives zero rows.
                return (items != null && items.length() != 0) ? items.length() : 0;
            }

            @Override
            public int getItemViewType(int position) {
                // Returns the row's item_type, or 0 past the end or for a missing row. getView
                // relies on the 0 returned past the end.
                if (items != null) {
                    if (position >= items.length()) {
                        return 0;
                    }
                    JSONObject itemData = items.optJSONObject(position);
                    if (itemData != null) {
                        return itemData.optInt(AccountItemHolder.ITEM_TYPE_KEY);
                    }
                }

                return 0;
            }

            @Override
            public int getViewTypeCount() {
                // Android requires every view type to be below this count. The types used are 0 to
                // 4, so 5 covers them.
                return 5;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject item = items.optJSONObject(position);
                if (null != item) {
                    int itemType = item.optInt(AccountItemHolder.ITEM_TYPE_KEY);
                    AccountItemHolder holder;
                    if (convertView == null) {
                        switch (itemType) {
                            case AccountItemHolder.TYPE_HEADER:
                                convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_list_header).getView();
                                break;
                            case AccountItemHolder.TYPE_ACCOUNT:
                                convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_manage).getView();
                                break;
                            case AccountItemHolder.TYPE_BUTTON:
                                convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_set_msg).getView();
                                break;
                            case AccountItemHolder.TYPE_ADD:
                                convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_add).getView();
                                break;
                        }
                    }
                    // The cast relies on each inflated view carrying its AccountItemHolder as its
                    // tag. Recycled views match the row's type because getItemViewType returns
                    // item_type.
                    holder = (AccountItemHolder) convertView.getTag();
                    // The flag is true only when the next row has the same type as this one. For
                    // the exit button, the last row, the next position is past the end, so
                    // getItemViewType returns 0, which is not 3, and the divider is hidden.
                    holder.bindItem(position, item, getItemViewType(position + 1) == itemType);
                }
                return convertView;
            }

        };
        listView.setAdapter(adapter);

        // Read after the adapter is set but before buildItemList runs, so the first build already
        // marks the default row.
        defaultAccount = new AppPreferenceStore().getLastUser(this).userName;
    }

    /**
     * These three fields and switchUserType are filled by SwitchConfirmListener before the
     * second-login request, then read by onResult2 and switchAccount. userArea is an index into
     * the phone code list.
     */
    String account;
    String password;
    int userArea;

    /**
     * Toggles between normal and edit mode, swaps the label between edit and finish, and rebuilds
     * all rows so the header and the account rows change with it.
     */
    public void onRightTextClick(View view) {
        if (editMode == 0) {
            rightText.setText(R.string.finish);
            editMode = 1;
        } else {
            rightText.setText(R.string.edit);
            editMode = 0;
        }

        buildItemList();
    }

    /**
     * switchAccount runs only after the dialog reports a successful verification, and the dialog
     * is dismissed after that.
     */
    private void showSecondVerify() {
        SecondVerifyDialog dialog = new SecondVerifyDialog(context);
        dialog.setOnVerifySuccessListener(new SecondVerifyDialog.OnVerifySuccessListener() {
            @Override
            public void onSuccess() {
                switchAccount();
                dialog.dismiss();
            }
        });
        dialog.showAtCenter();
    }

    /**
     * Binds one row according to its item_type. The same holder class serves all four layouts that
     * getView picks.
     */
    class AccountItemHolder extends BaseCellHolder {
        public static final String ITEM_TYPE_KEY = "item_type";

        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ACCOUNT = 2;
        public static final int TYPE_BUTTON = 3;
        public static final int TYPE_ADD = 4;

        public AccountItemHolder(Context act, int layout_id) {
            super(act, layout_id);
        }

        /**
         * Clears the root click listener first because views are recycled. Header rows then keep
         * no action, while the other types set their own below.
         */
        public void bindItem(int position, final JSONObject item, boolean isLastItem) {
            if (null != item) {
                int itemType = item.optInt(ITEM_TYPE_KEY);
                rootView.setOnClickListener(null);
                switch (itemType) {
                    case TYPE_HEADER:
                        TextView title = (TextView) rootView.findViewById(R.id.title);
                        title.setText(item.optString("title"));
                        break;
                    case TYPE_ACCOUNT:
                        ImageView headIv = rootView.findViewById(R.id.head_img);
                        ImageView delIv = rootView.findViewById(R.id.delete_img);
                        ImageView checkIv = rootView.findViewById(R.id.check_img);
                        TextView accTv = rootView.findViewById(R.id.account_tv);
                        TextView typeTv = rootView.findViewById(R.id.type_tv);
                        // Normal mode shows a check mark, pressed for the default account, and
                        // hides delete. Edit mode shows delete and hides the check mark.
                        if (editMode == 0) {
                            delIv.setVisibility(View.GONE);
                            checkIv.setVisibility(View.VISIBLE);
                            if (item.optInt("isdefault") == 1) {
                                checkIv.setImageResource(R.drawable.icon_check_account_press);
                            } else {
                                checkIv.setImageResource(R.drawable.icon_check_account_normal);
                            }

                        } else {
                            delIv.setVisibility(View.VISIBLE);
                            // The delete listener is set only in edit mode. In normal mode the
                            // delete button is hidden, so a listener left on a recycled row cannot
                            // be reached.
                            delIv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMessageDialog(getString(R.string.account_delete_tip), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            // Removes every stored entry whose account matches,
                                            // ignoring case, and saves the rest. It then rebuilds
                                            // the rows and saves a VerifyBean that carries the
                                            // removed account name.
                                            JSONArray accountArray = new AppPreferenceStore().getUserList(AccountSwitchActivity.this);
                                            JSONArray tempArray = new JSONArray();
                                            for (int i = 0; i < accountArray.length(); i++) {
                                                if (!item.optString("account").equalsIgnoreCase(accountArray.optJSONObject(i).optString("account"))) {
                                                    tempArray.put(accountArray.optJSONObject(i));
                                                }
                                            }
                                            new AppPreferenceStore().saveUserList(context, tempArray);
                                            buildItemList();

                                            VerifyBean vs = new VerifyBean();
                                            vs.setUserName(item.optString("account"));
                                            new AppPreferenceStore().saveVerifyBean(context, vs);
                                        }
                                    }, new MsgDialog.CancelListener() {
                                        @Override
                                        public void onClick() {
                                        }
                                    });
                                }
                            });
                            checkIv.setVisibility(View.GONE);
                        }
                        String imgUrl = item.optString("user_img");
                        ImageLoader2.loadImage(imgUrl, headIv, ImageLoader2.STYLE_HEAD);
                        accTv.setText(item.optString("account"));
                        int type = item.optInt("user_type");
                        // User types 1, 2, 3 and 5 have labels. Any other value leaves whatever
                        // text the recycled view already had.
                        switch (type) {
                            case 1:
                                typeTv.setText(R.string.account_set_teacher);
                                break;
                            case 2:
                                typeTv.setText(R.string.addnew_msg_student);
                                break;
                            case 3:
                                typeTv.setText(R.string.addnew_msg_patriarch);
                                break;
                            case 5:
                                typeTv.setText(R.string.user_type_visitor);
                                break;
                        }
                        // Account rows get the switch listener in both modes. That listener
                        // ignores the default row.
                        rootView.setOnClickListener(new AccountItemClickListener(AccountSwitchActivity.this, item));
                        break;
                    case TYPE_BUTTON:
                        View lineView = rootView.findViewById(R.id.line);
                        // The divider shows only when the next row is also a button, so with the
                        // single exit button it stays invisible.
                        lineView.setVisibility(isLastItem ? View.VISIBLE : View.INVISIBLE);

                        ((TextView) rootView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));
                        rootView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        rootView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                        rootView.findViewById(R.id.right_check).setVisibility(View.GONE);
                        rootView.findViewById(R.id.user_header).setVisibility(View.GONE);
                        ((TextView) rootView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));

                        ((TextView) rootView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                        ((TextView) rootView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                        ((TextView) rootView.findViewById(R.id.center_text)).setText(item.optString("centerText"));
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Here the left side is labelled confirm and the right side
                                // cancel, the reverse of the dialog in onResult2. Only the left
                                // side has an action.
                                CustomerMsgDialog dialog =
                                        new CustomerMsgDialog(AccountSwitchActivity.this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
                                dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                                    @Override
                                    public void onClick() {
                                        // Returns RESULT_OK to whatever started this activity. No
                                        // session data is cleared here.
                                        AccountSwitchActivity.this.setResult(RESULT_OK);
                                        AccountSwitchActivity.this.finish();
                                    }
                                });
                                dialog.showCentered();
                            }
                        });
                        break;
                    case TYPE_ADD:
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the login screen flagged as an account switch. This
                                // activity stays open underneath it.
                                Intent intent = new Intent(AccountSwitchActivity.this, LoginActivity.class);
                                intent.putExtra("isSwitchAccount", true);
                                startActivity(intent);
                            }
                        });
                        break;
                }
            }
        }
    }

}

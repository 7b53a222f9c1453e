/*
 * Shows the account settings screen as a ListView whose rows are JSONObjects that buildItems
 * assembles from the cached user info, push flags and language list. Each row's item_type picks a
 * layout in the adapter, and ItemViewHolder.bindItem fills that layout and wires its click. Row
 * clicks either open other screens or start server tasks through RequestParams with this activity
 * as the listener, so answers come back through onResult2. onResult2 updates cached state, then
 * calls buildItems and notifyDataSetChanged. Flows that span two callbacks share fields:
 * thBindType for third-party binding, langCode for language saving, and dailyPushPending for
 * keeping the daily and push settings in step.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.bean.DailyConfig;
import com.calberio.ai.biometrics.VerifySetActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.share.ShareHelper;
import com.calberio.ai.share.ShareUserInfo;
import com.calberio.ai.widget.CustomBottomDialog;
import com.calberio.ai.widget.SwitchButton;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.hjq.permissions.XXPermissions;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.CodecUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.FileSizeUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Rows in display order. buildItems replaces this array as a whole and the adapter reads it on
     * every call, so every rebuild must be followed by notifyDataSetChanged or the list shows
     * stale rows.
     */
    private JSONArray items;
    private JSONObject user;
    /**
     * Set in buildItems from the user's th_type (1 Facebook, 5 WeChat, 3 Google). The bind clicks
     * read these flags to refuse starting a login for one platform while another is bound.
     */
    private boolean facebookBound, wechatBound;
    private String langCode;
    /**
     * Bind mode sent with the third-party login result in onActivityResult request 222. The bind
     * click sets "2" when the tapped platform is already bound and "1" otherwise, and a successful
     * bind result sets it again from the returned user.
     */
    String thBindType = "1";
    private boolean googleBound = false;
    /**
     * Set only when the daily-setting result starts a follow-up push status request. It makes the
     * push status result take its value from the daily config instead of flipping the stored flag,
     * and that result clears it.
     */
    private boolean dailyPushPending = false;

    int clickWindowSize = 5;//测试服和正式服点击次数
    long clickIntervalMs = 1000;
    /**
     * Uptime stamps of the last clickWindowSize version-row taps, oldest first. recordTap shifts
     * the array left and writes the newest stamp at the end; the initial zeros never count as
     * recent taps.
     */
    long[] clickTimes = new long[clickWindowSize];

    /**
     * Binds one row of items to its inflated layout. The int constants are the values buildItems
     * writes under item_type and itemId, and the click switch in bindItem reads the same values
     * back.
     */
    class ItemViewHolder extends BaseCellHolder{

        public static final String KEY_ITEM_TYPE = "item_type";
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_USER = 2;
        public static final int TYPE_SETTING = 3;
        public static final int TYPE_ACCOUNT_ACTIONS = 4;

        public static final int ITEM_CLEAR_CACHE = 101;
        public static final int ITEM_USE_AGREEMENT = 102;
        /**
         * This id sits outside the 101 to 125 run, but only equality in the click switch matters,
         * so a new id just has to differ from the others.
         */
        public static final int ITEM_REPORT_STATEMENT = 1021;
        public static final int ITEM_QUESTION_REPORT = 103;
        public static final int ITEM_USE_DESC = 104;
        public static final int ITEM_VERSION_INFO = 105;
        public static final int ITEM_DAILY_PUSH = 106;
        public static final int ITEM_FACEBOOK_BIND = 107;
        public static final int ITEM_WECHAT_BIND = 108;
        public static final int ITEM_GOOGLE_BIND = 109;
        public static final int ITEM_LANG_FIRST = 110;
        public static final int ITEM_LANG_SECOND = 111;
        public static final int ITEM_LANG_THIRD = 112;
        public static final int ITEM_LANGUAGE = 113;
        public static final int ITEM_FEEDBACK = 114;
        public static final int ITEM_EXPORT_REPORT = 115;
        public static final int ITEM_AREA = 116;
        public static final int ITEM_PUSH_ACCEPT = 117;
        public static final int ITEM_VERIFY = 118;
        public static final int ITEM_IM_PUSH = 119;
        public static final int ITEM_SHARE_SWITCH = 120;
        public static final int ITEM_IM_SWITCH = 121;
        public static final int ITEM_VOD_BARRAGE_SWITCH = 122;
        public static final int ITEM_DAILY_COMMENT_SWITCH = 123;
        public static final int ITEM_DIARY_ADD_SWITCH = 124;
        public static final int ITEM_DIARY_REPLY_SWITCH = 125;

        public ItemViewHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * isLast is true when the following row has the same item_type (see getView), and the user
         * and setting rows show their divider line only then. For example, a setting row followed
         * by a header row hides its line.
         */
        public void bindItem(int position, final JSONObject item, boolean isLast) {

            if (item != null) {
                int itemType = item.optInt(KEY_ITEM_TYPE);
                // Header and account action rows end up with no row-level click; only the user and
                // setting branches set one below.
                itemView.setOnClickListener(null);

                if (itemType == TYPE_HEADER) {
                    ((TextView) itemView.findViewById(R.id.title)).setText(item.optString("title"));
                }
                else if (itemType == TYPE_USER) {

                    itemView.findViewById(R.id.line).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);

                    TextView nameText = (TextView) itemView.findViewById(R.id.name);
                    TextView schoolText = (TextView) itemView.findViewById(R.id.school);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.user_header);

                    // buildItems adds identify to the user row it builds. A row without identify
                    // falls through to the add-child prompt with the plus icon and blue text.
                    if (item.has("identify")) {

                        itemView.findViewById(R.id.school).setVisibility(View.VISIBLE);
                        ImageLoader2.loadImage(item.optString("head_img"), imageView, ImageLoader2.STYLE_HEAD);

                        int identify = item.optInt("identify");
                        String name;
                        // A Chinese locale always shows name_zh. Otherwise name_en is used unless
                        // it is empty, so name_en "" with name_zh set shows name_zh.
                        if(RequestParams.isChineseLocale(context)){
                            name = item.optString("name_zh");
                        }else {
                            if(item.optString("name_en").equalsIgnoreCase("")){
                                name = item.optString("name_zh");
                            }else {
                                name = item.optString("name_en");
                            }
                        }
                        // identify holds the user type. 5 shows the plain name key with a visitor
                        // label, 2 appends class_name to the name and shows the school, 1 and 3
                        // show a role label, and any other value leaves both texts as the layout
                        // set them.
                        switch (identify) {
                            case 5:
                                nameText.setText(item.optString("name"));
                                schoolText.setText(getString(R.string.user_type_visitor));
                                break;
                            case 2:
                                nameText.setText(name + " - " + item.optString("class_name"));
                                schoolText.setText(item.optString("school_name"));
                                break;
                            case 1:
                                nameText.setText(name);
                                schoolText.setText(getString(R.string.account_set_teacher));
                                break;
                            case 3:
                                nameText.setText(name);
                                schoolText.setText(getString(R.string.identify_parent));
                                break;
                        }
                        nameText.setTextColor(Color.parseColor("#2A2A2A"));
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        itemView.findViewById(R.id.qrcode_img).setVisibility(View.VISIBLE);
                        // In this branch the arrow is replaced by a QR icon whose own click opens
                        // the account QR screen, separate from the row click below.
                        itemView.findViewById(R.id.qrcode_img).setOnClickListener(v -> startActivity(new Intent(context, AccountQrCodeActivity.class)));
                    }
                    else {
                        schoolText.setVisibility(View.GONE);
                        itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                        imageView.setImageResource(R.drawable.listadd_user);
                        nameText.setText(getString(R.string.account_set_link_child));
                        nameText.setTextColor(Color.parseColor("#67A7F1"));
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }

                    // User type 3 opens the account page for the userid stored on this row; every
                    // other type opens the page for the signed-in user's own id.
                    itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(AccountSetActivity.this, MyAccountActivity.class);
                        if (RequestParams.getInstance(AccountSetActivity.this).getUserType() == 3) {
                            intent.putExtra("userid", item.optInt("userid"));
                        } else {
                            intent.putExtra("userid", RequestParams.getInstance(AccountSetActivity.this).getUserId());
                        }

                        startActivity(intent);
                    });
                }
                else if (itemType == TYPE_SETTING) {

                    itemView.findViewById(R.id.line).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);

                    ((TextView) itemView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));
                    itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    itemView.findViewById(R.id.user_header).setVisibility(View.GONE);
                    ((TextView) itemView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));
                    ((TextView) itemView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                    ((TextView) itemView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                    ((TextView) itemView.findViewById(R.id.center_text)).setText(item.optString("centerText"));

                    // The switch starts hidden, and only the daily, push and IM push rows reveal
                    // it. It is disabled right after being checked, so taps reach the row
                    // listener, which sends the request and enables it again.
                    SwitchButton switchButton = (SwitchButton) itemView.findViewById(R.id.switchview);
                    switchButton.setVisibility(View.GONE);

                    int id = item.optInt("itemId");
                    if (id == ITEM_DAILY_PUSH) {
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchButton.setVisibility(View.VISIBLE);
                        switchButton.setChecked(item.optBoolean("isOpen"));
                        switchButton.setEnabled(false);
                    }
                    if (id == ITEM_PUSH_ACCEPT) {
                        switchButton.setEnabled(true);
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchButton.setVisibility(View.VISIBLE);
                        switchButton.setChecked(item.optBoolean("isOpen"));
                        switchButton.setEnabled(false);
                    }
                    if (id == ITEM_IM_PUSH) {
                        switchButton.setEnabled(true);
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchButton.setVisibility(View.VISIBLE);
                        switchButton.setChecked(item.optBoolean("isOpen"));
                        switchButton.setEnabled(false);
                    }
                    // Language-list rows never show an arrow and show a check mark only when opt
                    // is 1. All other rows show the arrow only when no rightText key was set, so
                    // value rows like the bind rows show text instead.
                    if (id == ITEM_LANG_FIRST || id == ITEM_LANG_SECOND || id == ITEM_LANG_THIRD) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        if (item.optInt("opt") == 1) {
                            itemView.findViewById(R.id.language_check).setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                        }
                    } else {
                        itemView.findViewById(R.id.right_arrow).setVisibility(item.has("rightText") ? View.GONE : View.VISIBLE);
                        itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                    }
                    // Language and area override the rule above: the arrow is always shown, and
                    // the current value appears in grey 14dp text moved 22dp in from the right
                    // edge so it clears the arrow.
                    if (id == ITEM_LANGUAGE || id == ITEM_AREA) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                        TextView textView = (TextView) itemView.findViewById(R.id.right_text);
                        textView.setVisibility(View.VISIBLE);
                        ViewGroup.MarginLayoutParams rightTextParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                        rightTextParams.setMargins(0, 0, DensityUtils.dpToPx(AccountSetActivity.this, 22), 0);
                        textView.setLayoutParams(rightTextParams);
                        textView.setTextColor(Color.parseColor("#D8D8D8"));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    }
                    // The version row has only centerText, so the rule above would show an arrow;
                    // it is hidden again here.
                    if (item.optInt("itemId") == ITEM_VERSION_INFO) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }
                    // itemId is read again when the row is clicked, from the same JSONObject that
                    // was bound. Each case either opens another screen or starts a server task
                    // whose answer arrives in onResult2.
                    itemView.setOnClickListener(v -> {
                        int fileId = item.optInt("itemId");
                        boolean isOpen, isAccept, isImAccept;
                        Intent intent;

                        switch (fileId) {
                            case ITEM_CLEAR_CACHE:

                                // After confirmation, CacheClearTask empties fileUrl (the image
                                // directory) and the app cache directory off the main thread, then
                                // sets this row's size text to zero.
                                showMessageDialog(context.getString(R.string.account_set_clean_confirm), () -> {
                                    showLoading(DIALOG_LOADING_FINISHABLE);
                                    new CacheClearTask(item).execute(item.optString("fileUrl"), getCacheDir().getPath());
                                }, () -> {});
                                break;
                            case ITEM_LANG_FIRST:
                            case ITEM_LANG_SECOND:
                            case ITEM_LANG_THIRD:
                                // applyLangCode starts the save request before the chooser opens;
                                // the chooser's own result, request 10031, saves again through the
                                // same method.
                                applyLangCode(item.optString("lang_code"));
                                // falls through to open the language chooser
                            case ITEM_LANGUAGE:
                                intent = new Intent(AccountSetActivity.this, ChooseLangActivity.class);
                                startActivityForResult(intent, 10031);
                                break;
                            case ITEM_AREA:
                                startActivityForResult(new Intent(AccountSetActivity.this, SelectAreaActivity.class), 10033);

                                break;
                            case ITEM_USE_AGREEMENT:
                                intent = new Intent(context, WebViewActivity.class);
                                // The agreement and statement pages pick the Chinese or English
                                // URL from AppConfig by locale; the row's leftText becomes the
                                // page title, as in the other web rows.
                                if(RequestParams.isChineseLocale(context)){
                                    intent.putExtra("url", AppConfig.sysmUrl);
                                }else {
                                        intent.putExtra("url", AppConfig.sysmEnUrl);
                                }
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);


                                break;
                            case ITEM_USE_DESC:
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", com.model.AppConfig.local("http://www.company.example/help/"));
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);


                                break;
                            case ITEM_QUESTION_REPORT:
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", com.model.AppConfig.local("https://social.example/company"));
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);
                                break;

                            case ITEM_REPORT_STATEMENT:
                                intent = new Intent(context, WebViewActivity.class);
                                if(RequestParams.isChineseLocale(context)){
                                    intent.putExtra("url", AppConfig.stateUrl);
                                }else {
                                    intent.putExtra("url", AppConfig.stateEnUrl);
                                }
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);
                                break;
                            case ITEM_VERSION_INFO:
                                // Taps count toward the server dialog only when
                                // RequestParams.isSupported() is true; otherwise the version row
                                // does nothing.
                                if (RequestParams.isSupported()) {
                                    recordTap();
                                }
                                break;
                            case ITEM_DAILY_PUSH:
                                // isOpen is the current daily state. When daily is open and push
                                // acceptance is 1, a confirmation dialog comes first; when daily
                                // is closed or push is anything else, the request goes out at
                                // once.
                                isOpen = !RequestParams.getInstance(context).buildDailyConfig().isCloseDaily();
                                if (!isOpen || RequestParams.getInstance(context).getIsPush() != 1) {
                                    showLoading(DIALOG_LOADING);
                                    RequestParams.getInstance(context).startTask(RequestParams.dailySettingParams(isOpen), AccountSetActivity.this);
                                    switchButton.setEnabled(true);
                                } else {
                                    showMessageDialog(getString(R.string.account_push_tip2), () -> {
                                        showLoading(DIALOG_LOADING);
                                        RequestParams.getInstance(context).startTask(RequestParams.dailySettingParams(isOpen), AccountSetActivity.this);
                                        switchButton.setEnabled(true);
                                    }, () -> {});
                                }
                                break;
                            case ITEM_WECHAT_BIND:
                                // Only one third-party account is allowed: if Facebook or Google
                                // is bound, a notice is shown instead of a WeChat login. WeChat
                                // also needs its app installed, checked by package name.
                                if (facebookBound || googleBound) {
                                    openNoticeLink(context.getString(R.string.th_bing_tips4));
                                } else {
                                    if (!CommonUtils.isPackageInstalled(context, "com.tencent.mm")) {
                                        ToastUtils.show(getString(R.string.not_instanll_wechat));
                                        return;
                                    }
                                    showLoading(DIALOG_LOADING);
                                    // Records a fresh bind ("1") or an already-bound platform
                                    // ("2") for onActivityResult to send along with the login
                                    // result.
                                    thBindType = item.optBoolean("isbind") ? "2" : "1";
                                    ShareHelper.startLogin(context, "Wechat");
                                }
                                break;

                            case ITEM_FACEBOOK_BIND:
                                if (wechatBound || googleBound) {
                                    openNoticeLink(context.getString(R.string.th_bing_tips4));
                                } else {
                                    showLoading(DIALOG_LOADING);
                                    thBindType = item.optBoolean("isbind") ? "2" : "1";
                                    ShareHelper.startLogin(context, "Facebook");
                                }
                                break;
                            case ITEM_GOOGLE_BIND:
                                if (wechatBound || facebookBound) {
                                    openNoticeLink(context.getString(R.string.th_bing_tips4));
                                } else {
                                    showLoading(DIALOG_LOADING);
                                    thBindType = item.optBoolean("isbind") ? "2" : "1";
                                    ShareHelper.startLogin(context, "Google");
                                }
                                break;
                            case ITEM_FEEDBACK:
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", AppConfig.helpCenterUrl);
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);
                                break;
                            case ITEM_EXPORT_REPORT:
                                intent = new Intent(context, ExportReportActivity.class);
                                intent.putExtra("url", AppConfig.growingRemitUrl);
                                intent.putExtra("title", item.optString("leftText"));
                                startActivity(intent);
                                break;

                            case ITEM_PUSH_ACCEPT:
                                // The target status is the opposite of the stored flag: stored 1
                                // sends 2, anything else sends 1. The only refusal is when daily
                                // is closed and push is 2, so switching push from 2 to 1 needs
                                // daily to be open first.
                                isAccept = RequestParams.getInstance(context).getIsPush() == 1;
                                if (!RequestParams.getInstance(context).buildDailyConfig().isCloseDaily() || RequestParams.getInstance(context).getIsPush() != 2) {
                                    showLoading(DIALOG_LOADING);
                                    RequestParams.getInstance(context).startTask(RequestParams.buildUpdatePushStatusParams(isAccept ? 2 : 1), AccountSetActivity.this);
                                    switchButton.setEnabled(true);
                                } else {
                                    openNoticeLink(getString(R.string.account_push_tip1));
                                }
                                break;
                            //验证设置
                            case ITEM_VERIFY:
                                startActivity(new Intent(AccountSetActivity.this, VerifySetActivity.class));
                                break;
                            case ITEM_IM_PUSH:
                                // Flips IM push by the same rule, stored 1 sending 2 and anything
                                // else sending 1, together with the current token. The stored flag
                                // itself is flipped only when the server answers in onResult2.
                                isImAccept = RequestParams.getInstance(context).getImPush() == 1;
                                showLoading(DIALOG_LOADING);
                                int imPushStatus = isImAccept ? 2 : 1;
                                RequestParams.getInstance(context).startTask(RequestParams.updateImPushStatusParams(imPushStatus, RequestParams.getInstance(context).getToken()), AccountSetActivity.this);
                                switchButton.setEnabled(true);
                                break;
                            case ITEM_SHARE_SWITCH:
                                // Each switch row opens the same screen and passes a distinct mode
                                // number from 1 to 6.
                                startActivity(ShareImSwitchActivity.createIntent(context, 1));
                                break;
                            case ITEM_IM_SWITCH:
                                startActivity(ShareImSwitchActivity.createIntent(context, 2));
                                break;
                            case ITEM_VOD_BARRAGE_SWITCH:
                                startActivity(ShareImSwitchActivity.createIntent(context, 3));
                                break;
                            case ITEM_DAILY_COMMENT_SWITCH:
                                startActivity(ShareImSwitchActivity.createIntent(context, 4));
                                break;
                            case ITEM_DIARY_ADD_SWITCH:
                                startActivity(ShareImSwitchActivity.createIntent(context, 5));
                                break;
                            case ITEM_DIARY_REPLY_SWITCH:
                                startActivity(ShareImSwitchActivity.createIntent(context, 6));
                                break;
                            default:
                                break;
                        }
                    });
                } else if (itemType == TYPE_ACCOUNT_ACTIONS) {

                    // Uses the same rule as the user row: type 3 opens the row's userid, other
                    // types the signed-in user's id.
                    itemView.findViewById(R.id.account_setting_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AccountSetActivity.this, MyAccountActivity.class);
                            if (RequestParams.getInstance(AccountSetActivity.this).getUserType() == 3) {
                                intent.putExtra("userid", item.optInt("userid"));
                            } else {
                                intent.putExtra("userid", RequestParams.getInstance(AccountSetActivity.this).getUserId());
                            }
                            startActivity(intent);
                        }
                    });

                    itemView.findViewById(R.id.account_switch_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request 10032: a RESULT_OK return from the switch screen triggers a
                            // logout in onActivityResult.
                            Intent intent = new Intent(AccountSetActivity.this, AccountSwitchActivity.class);
                            startActivityForResult(intent, 10032);
                        }
                    });

                    itemView.findViewById(R.id.account_logout_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the confirm button has a listener. It shows a finishable loader
                            // and sends the logout request, and onResult2 handles the answer.
                            CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(AccountSetActivity.this, null, context.getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
                            customerMsgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                                @Override
                                public void onClick() {
                                    showLoading(DIALOG_LOADING_FINISHABLE);
                                    RequestParams.getInstance(AccountSetActivity.this).startTask(RequestParams.createLogoutParams(), AccountSetActivity.this);
                                }
                            });
                            customerMsgDialog.showCentered();
                        }
                    });
                }
            }
        }

    }

    /**
     * Opens the server dialog after five version-row taps fall within one second.
     */
    private void recordTap() {
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        // The dialog opens only when the oldest of the five stamps is within 1000 ms of now. For
        // taps at 0, 200, 400, 600 and 900 ms, oldest 0 is not below 900 − 1000 = −100, so it
        // opens. With the initial zeros, fewer than five taps never pass, because uptime is far
        // above 1000 ms.
        if (clickTimes[0] < SystemClock.uptimeMillis() - clickIntervalMs) return;
        //测试服和正式服点击次数
        clickTimes = new long[clickWindowSize];
        // Because the array is reset to zeros first, another full window of five quick taps is
        // needed before the dialog can open again.
        showServerDialog();
    }

    /**
     * Both branches use ACTION_APP_NOTIFICATION_SETTINGS. API 26 and later names the app with
     * EXTRA_APP_PACKAGE, while older systems get app_package and app_uid extras. NEW_TASK lets the
     * call also come from the permission callback.
     */
    void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing when notifications are already enabled. Otherwise, after confirmation, systems
     * below API 33 go straight to the settings page, because POST_NOTIFICATIONS is a runtime
     * permission only from API 33. Newer systems request it, and NotificationPermissionCallback
     * opens settings if it is denied.
     */
    public void checkNotificationPermission() {
        if (RequestParams.isNotificationEnabled(this)) return;
        AccountSetActivity activity = this;
        showMessageDialog(getString(R.string.system_push_close_tip), () -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                activity.openNotificationSettings();
                return;
            }
            XXPermissions.with(activity.context)
                    .permission("android.permission.POST_NOTIFICATIONS")
                    .request(new NotificationPermissionCallback(activity));
        }, () -> {});
    }

    /**
     * Reads the langCode field, so applyLangCode must set it first. The same field is compared
     * again in the TaskType_Save_Lang result to mark which language is chosen.
     */
    private void requestSaveLang() {
        showLoading(DIALOG_LOADING);

        HashMap<String, Object> params = RequestParams.saveLangParams(langCode, RequestParams.getInstance(this).getUserId());
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void applyLangCode(String langCode) {
        this.langCode = langCode;
        requestSaveLang();
    }

    /**
     * Builds a bottom sheet with three server types (1, 2, 3) and a cancel row (0). Picking a
     * server type saves it and restarts the app.
     */
    private void showServerDialog() {
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#ededed"));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        CustomBottomDialog dialog = new CustomBottomDialog(context, listView);
        com.utils.widget.BaseAdapter adapter = new com.utils.widget.BaseAdapter(context) {

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView textView;
                if (view == null) {
                    FrameLayout frameLayout = new FrameLayout(context);
                    view = frameLayout;
                    textView = new TextView(context);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context,45));
                    // Margins are fixed when a row view is first created. The last row, cancel,
                    // gets a 3dp gap above it and the others a 1dp gap below, and the grey list
                    // background shows through those gaps as separators between the white rows.
                    if(i == dataArray.length()-1){
                        params.topMargin = DensityUtils.dpToPx(context,3);
                    }else {
                        params.topMargin = DensityUtils.dpToPx(context,0);
                        params.bottomMargin = DensityUtils.dpToPx(context,1);
                    }
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.WHITE);
                    frameLayout.addView(textView);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // A recycled view already holds its TextView as child 0 and only gets new
                    // text.
                    FrameLayout frameLayou = (FrameLayout) view;
                    textView = (TextView) frameLayou.getChildAt(0);
                }
                textView.setText(dataArray.optJSONObject(i).optString("title"));
                return view;
            }
        };

        listView.setAdapter(adapter);

        JSONArray options = new JSONArray();
        try {
            //测试环境
            final JSONObject item0 = new JSONObject();
            item0.put("title", "測試服");
            item0.put("type", 1);
            //uat环境
            final JSONObject item1 = new JSONObject();
            item1.put("title", "UAT服");
            item1.put("type", 2);
            //正式环境
            final JSONObject item = new JSONObject();
            item.put("title", "正式服");
            item.put("type", 3);

            //取消
            final JSONObject item3 = new JSONObject();
            item3.put("title", getString(R.string.cancel));
            item3.put("type", 0);

            options.put(item0);
            options.put(item1);
            options.put(item);
            options.put(item3);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The data is set after the adapter is attached but before show(), so the rows exist when
        // the dialog first lays out.
        adapter.setData(options);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                int type = options.optJSONObject(position).optInt("type");
                // recordTap opens this dialog only on supported builds, and the check is repeated
                // here before anything is saved.
                if (!RequestParams.isSupported()) {
                    return;
                }
                // Type 0 is the cancel row; the dialog is already dismissed.
                if (type == 0) {
                    return;
                }
                // The stored type is what buildItems reads to label the version row after the
                // restart.
                AppPreferenceStore.saveAppTypeVersion(context, type);
                //重启应用
                CalberioApp.getInstance().restartToStartup(AccountSetActivity.this, true);
            }
        });
        dialog.show();
    }

    /**
     * Clears files off the main thread, then edits the same row object held in items, so
     * notifyDataSetChanged shows the new size without calling buildItems.
     */
    class CacheClearTask extends AsyncTask<String, Object, Object> {

        JSONObject item;

        public CacheClearTask(JSONObject item) {
            this.item = item;
        }

        @Override
        protected Object doInBackground(String... paths) {
            // A missing path is skipped; deleteContents is given each existing directory path.
            if (paths != null && paths.length > 0) {
                for (int i = 0; i < paths.length; i++) {
                    File f = new File(paths[i]);
                    if (f.exists()) {
                        FileSizeUtils.deleteContents(paths[i]);
                    }
                }
            }
            // Glide requires the disk cache to be cleared off the main thread, which
            // doInBackground provides.
            Glide.get(AccountSetActivity.this).clearDiskCache();

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Shows 0M directly instead of measuring the directories again.
                item.put("centerText", "0M");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Glide requires clearMemory on the main thread, so it runs here rather than in
            // doInBackground.
            Glide.get(AccountSetActivity.this).clearMemory();
            removeDialog(DIALOG_LOADING_FINISHABLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds items from cached state. If no user can be found, it returns before touching items,
     * so the previous list stays. The row objects are filled inside one try block and then
     * appended in display order below, and some rows depend on user type and IM availability.
     */
    protected void buildItems() {

        // User type 3 reads the user out of the stored user info; other types use getCurrentUser.
        if (RequestParams.getInstance(this).getUserType() == 3) {
            JSONObject val = RequestParams.getInstance(this).loadUserInfo();
            if (val != null) {
                user = val.optJSONObject("user");
            }
        } else {
            user = RequestParams.getInstance(this).getCurrentUser();
        }

        if (user == null) {
            return;
        }

        items = new JSONArray();

        JSONObject item = new JSONObject();
        JSONObject item0 = new JSONObject();
        JSONObject itemCache = new JSONObject();
        JSONObject itemOther = new JSONObject();
        JSONObject itemAgreement = new JSONObject();
        JSONObject itemHelp = new JSONObject();
        JSONObject itemVersion = new JSONObject();
        JSONObject itemFaq = new JSONObject();
        JSONObject itemReport = new JSONObject();
        JSONObject itemStatement = new JSONObject();
        JSONObject itemScore = new JSONObject();
        JSONObject itemShare = new JSONObject();
        JSONObject itemVersionInfo = new JSONObject();
        JSONObject itemVersionHeader = new JSONObject();
        JSONObject itemDailyPush = new JSONObject();
        JSONObject itemAccept = new JSONObject();
        JSONObject itemSocial = new JSONObject();
        JSONObject itemFacebook = new JSONObject();
        JSONObject itemWechat = new JSONObject();
        JSONObject itemGoogle = new JSONObject();
        JSONObject itemFeedback = new JSONObject();
        JSONObject itemServer = new JSONObject();
        JSONObject itemExport = new JSONObject();
        JSONObject itemLanguage = new JSONObject();
        JSONObject itemArea = new JSONObject();
        JSONObject itemVerify = new JSONObject();
        JSONObject itemIMAccept = new JSONObject();
        JSONObject itemShareSwitch = new JSONObject();
        JSONObject itemImSwitch = new JSONObject();
        JSONObject itemVodBarrageSwitch = new JSONObject();
        JSONObject itemDailyCommentSwitch = new JSONObject();
        JSONObject itemDiaryAddSwitch = new JSONObject();
        JSONObject itemDiaryReplySwitch = new JSONObject();
        try {
            int type = RequestParams.getInstance(this).getUserType();
            // ========================== //
            item = new JSONObject(user.toString());
            item.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_USER);
            item.put("identify", type);
            items.put(item);


            //========================== //
            JSONObject menuItem = new JSONObject();
            menuItem.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_ACCOUNT_ACTIONS);
            items.put(menuItem);

            // ============================= //

            item0.put("title", getString(R.string.account_set_setting));
            item0.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_HEADER);
            // ============================= //

            itemLanguage.put("leftText", getString(R.string.account_set_lang));
            itemLanguage.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemLanguage.put("itemId", ItemViewHolder.ITEM_LANGUAGE);
            // getJSONArray throws when langs is missing. The catch then skips every row filled
            // after this point, but the append sequence below still runs with those rows left
            // empty.
            JSONArray langs = RequestParams.getInstance(this).loadUserInfo().getJSONArray("langs");

            if (langs != null && langs.length() > 0) {
                // If more than one entry has opt 1, the last one becomes the label.
                for (int i = 0; i < langs.length(); i++) {
                    if (langs.optJSONObject(i).optInt("opt") == 1) {
                        itemLanguage.put("rightText", langs.optJSONObject(i).optString("lang_name"));
                    }
                }
            }
            itemArea.put("leftText", getString(R.string.area));
            // The area row shows the base_region name when present; otherwise it has no right-hand
            // value, and bindItem still shows the arrow.
            if (RequestParams.getInstance(this).loadUserInfo().optJSONObject("user").optJSONObject("base_region") != null) {
                itemArea.put("rightText", RequestParams.getInstance(this).loadUserInfo().optJSONObject("user").optJSONObject("base_region").optString("name"));
            }
            itemArea.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemArea.put("itemId", ItemViewHolder.ITEM_AREA);
            // ============================= //
            itemCache.put("leftText", getString(R.string.account_set_cache));
            // The size shown covers the image directory and the app cache directory, the same two
            // paths the clear task empties.
            itemCache.put("centerText", FileSizeUtils.formatTotalSize(new String[]{ImageStorage.getImageDir(AccountSetActivity.this).getPath(), getCacheDir().getPath()}));
            itemCache.put("rightText", getString(R.string.account_set_clean));
            itemCache.put("itemId", ItemViewHolder.ITEM_CLEAR_CACHE);
            itemCache.put("fileUrl", ImageStorage.getImageDir(AccountSetActivity.this).getPath());
            itemCache.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            // =================== //
            itemSocial.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_HEADER);
            itemSocial.put("title", getString(R.string.account_bind_social_account));
            // =================== //
            itemFacebook.put("leftText", getString(R.string.facebook));
            // th_type names the single bound platform: 1 for Facebook, 5 for WeChat, 3 for Google.
            // Each row's label, its isbind key and the matching bound field all come from it.
            itemFacebook.put("rightText", (item.optInt("th_type") == 1) ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            itemFacebook.put("isbind", item.optInt("th_type") == 1);
            facebookBound = item.optInt("th_type") == 1;
            itemFacebook.put("itemId", ItemViewHolder.ITEM_FACEBOOK_BIND);
            itemFacebook.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            // =================== //
            itemWechat.put("leftText", getString(R.string.wechat));
            itemWechat.put("rightText", (item.optInt("th_type") == 5) ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            itemWechat.put("isbind", item.optInt("th_type") == 5);
            wechatBound = item.optInt("th_type") == 5;
            itemWechat.put("itemId", ItemViewHolder.ITEM_WECHAT_BIND);
            itemWechat.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            // =================== //
            itemGoogle.put("leftText", "Google+");
            itemGoogle.put("rightText", (item.optInt("th_type") == 3) ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            itemGoogle.put("isbind", item.optInt("th_type") == 3);
            googleBound = item.optInt("th_type") == 3;
            itemGoogle.put("itemId", ItemViewHolder.ITEM_GOOGLE_BIND);
            itemGoogle.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            // ============================ //

            DailyConfig dailyConfig = RequestParams.getInstance(context).buildDailyConfig();
            itemDailyPush.put("leftText", getString(R.string.account_set_commony));
            itemDailyPush.put("rightText", dailyConfig.isCloseDaily() ? getString(R.string.account_set_open) : getString(R.string.account_set_close));
            // isOpen drives the switch; bindItem hides rightText for this row, so only the switch
            // state is visible.
            itemDailyPush.put("isOpen", !dailyConfig.isCloseDaily());
            itemDailyPush.put("itemId", ItemViewHolder.ITEM_DAILY_PUSH);
            itemDailyPush.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            // =============================== //
            int isAccept = RequestParams.getInstance(this).getIsPush();
            itemAccept.put("leftText", getString(R.string.community_push_isaccept));
            itemAccept.put("rightText", dailyConfig.isCloseDaily() ? getString(R.string.account_set_open) : getString(R.string.account_set_close));
            itemAccept.put("isOpen", isAccept == 1);
            itemAccept.put("itemId", ItemViewHolder.ITEM_PUSH_ACCEPT);
            itemAccept.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            // =============================== //
            int isImAccept = RequestParams.getInstance(this).getImPush();
            itemIMAccept.put("leftText", getString(R.string.im_push));
            itemIMAccept.put("rightText", isImAccept == 1 ? getString(R.string.account_set_open) : getString(R.string.account_set_close));
            itemIMAccept.put("isOpen", isImAccept == 1);
            itemIMAccept.put("itemId", ItemViewHolder.ITEM_IM_PUSH);
            itemIMAccept.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            itemShareSwitch.put("leftText", getString(R.string.account_share_swtich));
            itemShareSwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemShareSwitch.put("itemId", ItemViewHolder.ITEM_SHARE_SWITCH);

            itemImSwitch.put("leftText", getString(R.string.account_im_switch));
            itemImSwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemImSwitch.put("itemId", ItemViewHolder.ITEM_IM_SWITCH);

            itemVodBarrageSwitch.put("leftText", getString(R.string.account_vod_barrage_switch));
            itemVodBarrageSwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemVodBarrageSwitch.put("itemId", ItemViewHolder.ITEM_VOD_BARRAGE_SWITCH);

            itemDailyCommentSwitch.put("leftText", getString(R.string.account_daily_comment_switch));
            itemDailyCommentSwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemDailyCommentSwitch.put("itemId", ItemViewHolder.ITEM_DAILY_COMMENT_SWITCH);

            itemDiaryAddSwitch.put("leftText", getString(R.string.account_diary_add_switch));
            itemDiaryAddSwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemDiaryAddSwitch.put("itemId", ItemViewHolder.ITEM_DIARY_ADD_SWITCH);

            itemDiaryReplySwitch.put("leftText", getString(R.string.account_diary_reply_switch));
            itemDiaryReplySwitch.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemDiaryReplySwitch.put("itemId", ItemViewHolder.ITEM_DIARY_REPLY_SWITCH);

            // ============================ //
            itemOther.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_HEADER);
            itemOther.put("title", getString(R.string.account_set_other));

            // =============================== //
            itemHelp.put("leftText", getString(R.string.account_set_help));
            itemHelp.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            // ================================ //
            itemVersion.put("leftText", getString(R.string.account_set_version));
            itemVersion.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            // ================================ //
            itemScore.put("leftText", getString(R.string.account_set_score));
            itemScore.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            // ================================
            itemShare.put("leftText", getString(R.string.account_set_share_calberio));
            itemShare.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);

            //更多功能
            itemServer.put("title", getString(R.string.account_more_function));
            itemServer.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_HEADER);

            itemExport.put("leftText", getString(R.string.account_export_report));
            itemExport.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemExport.put("itemId", ItemViewHolder.ITEM_EXPORT_REPORT);
            //验证设置
            itemVerify.put("leftText", getString(R.string.account_export_verify));
            itemVerify.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemVerify.put("itemId", ItemViewHolder.ITEM_VERIFY);
            // 应用反馈
            itemFeedback.put("leftText", getString(R.string.account_help_feedback));
            itemFeedback.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemFeedback.put("itemId", ItemViewHolder.ITEM_FEEDBACK);
            // ============================== //
            itemAgreement.put("leftText", getString(R.string.account_set_use_desc));
            itemAgreement.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemAgreement.put("itemId", ItemViewHolder.ITEM_USE_DESC);

            // =============================== //
            itemFaq.put("leftText", getString(R.string.account_set_question_report));
            itemFaq.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemFaq.put("itemId", ItemViewHolder.ITEM_QUESTION_REPORT);
            // ================================
            itemReport.put("leftText", getString(R.string.account_set_use_msg));
            itemReport.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemReport.put("itemId", ItemViewHolder.ITEM_USE_AGREEMENT);
            // ================================ //
            itemStatement.put("leftText", getString(R.string.calberio_report_statement));
            itemStatement.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemStatement.put("itemId", ItemViewHolder.ITEM_REPORT_STATEMENT);

            itemVersionHeader.put("title", getString(R.string.account_version_msg));
            itemVersionHeader.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_HEADER);

            itemVersionInfo.put(ItemViewHolder.KEY_ITEM_TYPE, ItemViewHolder.TYPE_SETTING);
            itemVersionInfo.put("itemId", ItemViewHolder.ITEM_VERSION_INFO);
            // The version text is the type label, then versionName, ".", versionCode and "u"; for
            // example, name 2.3 and code 45 give the label followed by 2.3.45u.
            String appVersion = DialogUtils.getVersionName(AccountSetActivity.this) + "." + DialogUtils.getVersionCode(AccountSetActivity.this) + "u";
            // On supported builds, stored type 1 gives the test label, 2 the UAT label and
            // anything else the normal label; other builds always show the normal label.
            String appType = RequestParams.isSupported() ? AppPreferenceStore.getAppTypeVersion(context) == 1 ? getString(R.string.account_test_version) :
                    (AppPreferenceStore.getAppTypeVersion(context) == 2 ? getString(R.string.account_uat_version) : (AppPreferenceStore.getAppTypeVersion(context) == 3 ? getString(R.string.account_momal_version) : getString(R.string.account_momal_version))) : getString(R.string.account_momal_version);
            itemVersionInfo.put("centerText", appType + appVersion);
            itemVersionInfo.put("leftText", getString(R.string.account_version_info));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Display order: settings header, language, area, push rows, type 3 switch rows, cache,
        // the more-functions header, verify, export, social header with bind rows, the other
        // header, feedback, the usage and statement pages, and version.
        items.put(item0);
        if (itemLanguage != null) items.put(itemLanguage);
        if (itemArea != null) items.put(itemArea);
        // The daily push row appears only for user type 3.
        if (RequestParams.getInstance(context).getUserType() == 3) {
            if (itemDailyPush != null) items.put(itemDailyPush);
        }
        if (itemAccept != null) items.put(itemAccept);
        // The IM push row appears only when IM is available.
        if (RequestParams.getInstance(context).hasIm()) {
            if (itemIMAccept != null) items.put(itemIMAccept);
        }
        // Type 3 users also get the per-feature switch rows, with the IM switch row only when IM
        // is available.
        if (userType == 3) {
            if (RequestParams.getInstance(context).hasIm()) {
                if (itemImSwitch != null) items.put(itemImSwitch);
            }
            if (itemShareSwitch != null) items.put(itemShareSwitch);
            if (itemVodBarrageSwitch != null) items.put(itemVodBarrageSwitch);
            if (itemDailyCommentSwitch != null) items.put(itemDailyCommentSwitch);
            if (itemDiaryAddSwitch != null) items.put(itemDiaryAddSwitch);
            if (itemDiaryReplySwitch != null) items.put(itemDiaryReplySwitch);
        }
        if (itemCache != null) items.put(itemCache);
        if (itemServer != null) items.put(itemServer);
        if (itemVerify != null) items.put(itemVerify);
        // Export appears only for user types 3 and 2.
        if (userType == 3 || userType == 2) {
            if (itemExport != null) items.put(itemExport);
        }
        // Type 2 users see only Google under the social header; all other types see WeChat and
        // Google.
        if (RequestParams.getInstance(this).getUserType() != 2) {
            if (itemSocial != null) items.put(itemSocial);
            if (itemWechat != null) items.put(itemWechat);
            if (itemGoogle != null) items.put(itemGoogle);
        } else {
            if (itemSocial != null) items.put(itemSocial);
            if (itemGoogle != null) items.put(itemGoogle);
        }
        if (itemOther != null) items.put(itemOther);
        if (itemFeedback != null) items.put(itemFeedback);

        if (itemReport != null) items.put(itemReport);
        if (itemStatement != null) items.put(itemStatement);

        if (itemVersionInfo != null) items.put(itemVersionInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // buildItems runs before initView, so items is already filled when the adapter is
        // attached. The notification check runs last, over the visible list.
        super.onCreate(savedInstanceState);

        buildItems();

        setContentView(R.layout.activity_acount_set);

        initView();

        checkNotificationPermission();
    }

    @Override
    public void onResult2(final ApiTask.TaskType taskType, Object response) {
        // Both loading dialogs are removed first, whichever one the request showed. An Error
        // response is shown as a message and changes nothing else.
        super.onResult2(taskType, response);

        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);

        Object result = response;

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }

        // jsonObject stays null for non-JSON responses, and the bind case checks for that.
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_UserLogout: {

                // Pending requests are cancelled and the cached user is cleared before every
                // activity is finished and MainActivity restarts with is_get_base set.
                RequestParams.getInstance(this).cancelAll();
                RequestParams.getInstance(this).setUserInfo(null);

                CalberioApp application = (CalberioApp) getApplication();
                application.finishAllActivities();

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("is_get_base", true);
                startActivity(intent);

                application.clearNotifications();

                break;
            }

            case TaskType_GetDailySetting: {
                // Mirrors the daily state into the cached user info as close_daily: "2" when
                // closed, "1" when open.
                DailyConfig dailyConfig = RequestParams.getInstance(context).buildDailyConfig();
                JSONObject userinfo = RequestParams.getInstance(context).loadUserInfo();
                String close;
                if (dailyConfig.isCloseDaily()) {
                    close = "2";
                } else {
                    close = "1";
                }
                try {
                    userinfo.optJSONObject("user").put("close_daily", close);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(context).setUserInfo(userinfo);
                // Keeps push acceptance in step with daily. With daily open and push 1, it
                // requests push 2; with daily closed and push 2, it requests push 1. In both cases
                // dailyPushPending is set for the push result. Otherwise the list is rebuilt at
                // once.
                if (close.equals("1")) {
                    if (RequestParams.getInstance(context).getIsPush() == 1) {
                        dailyPushPending = true;
                        showLoading(DIALOG_LOADING);
                        RequestParams.getInstance(context).startTask(RequestParams.buildUpdatePushStatusParams(2), this);
                    } else {
                        buildItems();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (RequestParams.getInstance(context).getIsPush() == 2) {
                        dailyPushPending = true;
                        showLoading(DIALOG_LOADING);
                        RequestParams.getInstance(context).startTask(RequestParams.buildUpdatePushStatusParams(1), this);
                    } else {
                        buildItems();
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case TaskType_Update_Push_Status:
                // After a chained request, the stored push flag follows daily: closed gives 2,
                // open gives 1. After a direct toggle from the row, it flips instead: 1 becomes 2
                // and anything else becomes 1.
                if (dailyPushPending) {
                    DailyConfig dailyConfig = RequestParams.getInstance(context).buildDailyConfig();

                    if (dailyConfig.isCloseDaily()) {
                        RequestParams.getInstance(context).setPushEnabled(2);
                    } else {
                        RequestParams.getInstance(context).setPushEnabled(1);
                    }
                    dailyPushPending = false;
                } else {
                    if (RequestParams.getInstance(context).getIsPush() == 1) {
                        RequestParams.getInstance(context).setPushEnabled(2);
                    } else {
                        RequestParams.getInstance(context).setPushEnabled(1);
                    }
                }
                buildItems();
                adapter.notifyDataSetChanged();
                break;

            case TaskType_Update_Im_Push_Status:
                // The stored IM flag flips only now that the server has accepted it: 1 becomes 2
                // and anything else becomes 1.
                if (RequestParams.getInstance(context).getImPush() == 1) {
                    RequestParams.getInstance(context).setImPush(2);
                } else {
                    RequestParams.getInstance(context).setImPush(1);
                }
                buildItems();
                adapter.notifyDataSetChanged();
                RequestParams.getInstance(context).reserved();
                break;
            case TaskType_Bind_Account_th_user:
                String content = "";
                if (jsonObject != null) {
                    // Success needs code "200". The returned user then counts as bound only when
                    // it has both th_code and th_type, which sets thBindType for the next bind;
                    // the returned data also replaces the cached user info.
                    if (jsonObject.has("code") && jsonObject.optString("code").equals("200")) {
                        if (jsonObject.optJSONObject("data").optJSONObject("user").has("th_code") && jsonObject.optJSONObject("data").optJSONObject("user").has("th_type")) {
                            content = getString(R.string.th_bing_tips6);
                            thBindType = "2";
                        } else {
                            content = getString(R.string.th_bing_tips7);
                            thBindType = "1";
                        }
                        RequestParams.getInstance(this).setUserInfo(jsonObject.optJSONObject("data"));//更新用户信息
                        buildItems();
                        adapter.notifyDataSetChanged();
                    } else if (jsonObject.has("msg")) {
                        content = jsonObject.optString("msg");
                    }
                }
                // The notice is opened even when content is empty, as for a non-JSON response or a
                // failure without msg.
                openNoticeLink(content);
                break;
            case TaskType_Save_Lang:
                JSONObject user = RequestParams.getInstance(this).loadUserInfo();
                try {
                    JSONArray newLangs = user.optJSONArray("langs");
                    // Sets opt to 1 on entries whose lang_code matches langCode ignoring case and
                    // to 0 on all others, which is the flag buildItems reads for the language
                    // label.
                    for (int i = 0; i < newLangs.length(); i++) {
                        if (newLangs.optJSONObject(i).optString("lang_code").equalsIgnoreCase(langCode)) {
                            newLangs.optJSONObject(i).put("opt", 1);
                        } else {
                            newLangs.optJSONObject(i).put("opt", 0);
                        }
                    }
                    user.put("langs", newLangs);
                    // app_config from the response replaces the cached one, and MainActivity is
                    // finished and started again over this screen.
                    user.put("app_config", jsonObject.optJSONObject("app_config"));
                    RequestParams.getInstance(this).setUserInfo(user);
                    CalberioApp.getInstance().finishActivityByClassName(MainActivity.class.getName());
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);

        Object val = eventMessage.type;
        switch ((EventType) val) {
            case Event_Update_User_Name: {
                // Type 2 users skip this update. Only row 0 is patched, and only if it is the user
                // row. Its name key is what bindItem shows for identify 5; other identities read
                // name_zh or name_en.
                if (RequestParams.getInstance(this).getUserType() != 2) {
                    if (items != null && items.length() > 0) {
                        JSONObject item;
                        item = items.optJSONObject(0);
                        int type = item.optInt(ItemViewHolder.KEY_ITEM_TYPE);

                        if (type == ItemViewHolder.TYPE_USER) {
                            try {
                                item.put("name", eventMessage.data.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case Event_Update_Avater:
            case Event_Update_UserInfo: {
                // Avatar and user info changes rebuild every row; adapter is checked because the
                // event may arrive before initView has run.
                buildItems();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    protected void initView() {
        // Visitor mode recolours the navigation bar and the top padding yellow and swaps the back
        // icon.
        if (getIntent().getBooleanExtra("isVisitor", false)) {
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_arrow_prev);
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#FED200"));
            setTopPaddingHeight(Color.parseColor("#FED200"));
        }
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.account_setting));

        TextView rightTextView = (TextView) findViewById(R.id.navbar_top_right_text);
        rightTextView.setText(getString(R.string.account_set_logout));
        rightTextView.setTextColor(Color.parseColor("#EF6A99"));
        // The logout label is set up but kept hidden.
        rightTextView.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listView);

        adapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return (items == null || items.length() == 0) ? 0 : items.length();
            }

            // Five view types cover the values 0 to 4 that getItemViewType can return: the four
            // item_type constants plus 0 for positions past the end or rows that are missing.
            public int getViewTypeCount() {
                return 5;
            }

            public int getItemViewType(int position) {
                if (items != null) {
                    // getView asks about position + 1, which can be one past the end. The 0
                    // returned here never equals a real type, so the last row's divider flag is
                    // false.
                    if (position >= items.length()) {
                        return 0;
                    }
                    JSONObject val = items.optJSONObject(position);
                    if (val != null) {
                        return val.optInt(ItemViewHolder.KEY_ITEM_TYPE);
                    }
                }

                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new holder layout is inflated on every call, so convertView is returned only
                // when the row's type matches no branch.
                View view = convertView;
                JSONObject item = items.optJSONObject(position);
                if (item != null) {
                    int type = item.optInt(ItemViewHolder.KEY_ITEM_TYPE);

                    if (type == ItemViewHolder.TYPE_HEADER) {
                        view = new ItemViewHolder(AccountSetActivity.this, R.layout.item_list_header).getItemView();
                    } else if (type == ItemViewHolder.TYPE_USER) {
                        view = new ItemViewHolder(AccountSetActivity.this, R.layout.listcell_function_user_list).getItemView();
                    } else if (type == ItemViewHolder.TYPE_SETTING) {
                        view = new ItemViewHolder(AccountSetActivity.this, R.layout.item_account_set_msg).getItemView();
                    } else if (type == ItemViewHolder.TYPE_ACCOUNT_ACTIONS) {
                        view = new ItemViewHolder(AccountSetActivity.this, R.layout.item_account_menu).getItemView();
                    }

                    try {
                        // The holder is read back from the view's tag. Any failure while binding
                        // is printed, and the partly bound view is still returned.
                        ItemViewHolder holder = (ItemViewHolder) view.getTag();
                        holder.bindItem(position, item, (getItemViewType(position + 1) == type));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return view;
            }

        };

        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        CalberioApp application = (CalberioApp)getApplication();
        // Removes this activity from the list that CalberioApp keeps.
        application.removeActivity(this);
    }

    /**
     * Same confirm-then-logout flow as the logout cell in the account action row.
     */
    public void onRightTextClick(View v) {
        CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
        customerMsgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
            @Override
            public void onClick() {
                showLoading(DIALOG_LOADING_FINISHABLE);
                RequestParams.getInstance(AccountSetActivity.this).startTask(RequestParams.createLogoutParams(), AccountSetActivity.this);
            }
        });
        customerMsgDialog.showCentered();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 222 carries the third-party login result. A cancelled login only removes the
        // loader shown by the bind click.
        if(requestCode == 222){
            if(resultCode != RESULT_OK){
                removeDialog(DIALOG_LOADING);
                return;
            }

            ShareUserInfo userInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
            if(userInfo!=null){
                String thCode = "";
                String thType = "";
                String plant = userInfo.getPlatform();
                // Maps the platform name to the th_type code used in buildItems: WeChat 5,
                // Facebook 1, Google 3. An unknown platform leaves both type and code empty.
                switch (plant){
                    case "Wechat":
                        thType = "5";
                        thCode = userInfo.getUid();
                        break;
                    case "Facebook":
                        thType = "1";
                        thCode = userInfo.getUid();
                        break;
                    case "Google":
                        thType = "3";
                        thCode = userInfo.getUid();
                        break;
                    default:
                        break;
                }
                String encodedCode = "";
                // If encoding fails, an empty code is sent.
                try {
                    encodedCode = CodecUtils.encode(thCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //绑定用户
                HashMap<String, Object> params = RequestParams.buildBindThUserParams(thType, encodedCode,thBindType, null,null,false,null);
                if(!TextUtils.isEmpty(new AppPreferenceStore().getLastUser(this).phoneCode)){
                    params.put("params_phone_code",new AppPreferenceStore().getLastUser(this).phoneCode);
                }
                RequestParams.getInstance(this).startTask(params, this);
            }
        }else if(requestCode == 10018){
            buildItems();
            System.out.println("======= update avatar ");
            if(adapter!=null)adapter.notifyDataSetChanged();
            return;
        }else if(requestCode == 1005){
            if(data!=null&&data.getExtras()!=null) {
                String qrCode = data.getExtras().getString("result");
                System.out.println("===qr code > "+qrCode);
                // Only results longer than 12 characters are used; the first 12 are dropped and
                // the rest is passed to BindParentActivity as qr_code.
                if(qrCode!=null&&qrCode.length()>12) {
                    String code = qrCode.substring(12, qrCode.length());
                    Intent intent = new Intent(this, BindParentActivity.class);
                    intent.putExtra("qr_code", code);
                    startActivity(intent);
                }
            }
        } else if(requestCode == 10031) {
            // A cancelled chooser changes nothing; otherwise the chosen code is saved the same way
            // as a tap on a language row.
            if(resultCode != RESULT_OK) {
                return;
            }
            applyLangCode(data.getStringExtra("lang_code"));
        } else if (requestCode == 10032) {
            // An account switch that returns OK logs the current account out first.
            if (resultCode == RESULT_OK) {
                showLoading(DIALOG_LOADING_FINISHABLE);
                RequestParams.getInstance(this).startTask(RequestParams.createLogoutParams(), AccountSetActivity.this);
            }
        } else if (requestCode == 10033) {
            // Area and other returning screens just rebuild the list from the updated cached
            // state.
            buildItems();
            adapter.notifyDataSetChanged();
        } else if (requestCode == 10020) {
            buildItems();
            adapter.notifyDataSetChanged();
        }
    }

}

/*
 * Shows a settings list for app verification: which actions need verifying (login, startup and,
 * for some user types, reply notices) and which method is used, gesture or fingerprint. buildItems
 * turns the stored VerifyBean into JSON row models. The anonymous adapter picks a layout for each
 * row type, and ItemHolder.bind wires switches and click handlers that change verifyBean, save it
 * through AppPreferenceStore and call refreshItems to rebuild the rows. On its first resume the
 * screen shows a VerifyDialog and finishes if that dialog is closed. Picking fingerprint runs
 * FingerprintHelper authentication behind a custom dialog, while picking gesture opens
 * GestureSetActivity, and its RESULT_OK triggers a refresh.
 */
package com.calberio.ai.biometrics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.R;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.widget.SwitchButton;
import com.model.AppPreferenceStore;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifySetActivity extends BaseActivity {
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Shared state for every handler on this screen. Each buildItems call reloads it from
     * preferences, and handlers change it in place and then save it.
     */
    private VerifyBean verifyBean;
    private VerifyDialog verifyDialog;
    /**
     * Row models, replaced as a whole by each buildItems call. The adapter reads this field on
     * every call, so it sees the new array after notifyDataSetChanged.
     */
    private JSONArray items;
    /**
     * Fingerprint prompt created by openFingerDialog. onResume checks whether it is still showing
     * so it can restart authentication.
     */
    private Dialog fingerDialog;

    /**
     * Used for both GestureSetActivity launches. onActivityResult compares the incoming code
     * against it to decide whether to refresh.
     */
    private final int requestCode = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_set);
        setTopPaddingHeight(Color.parseColor("#f1f5fa"));
        // Rows must exist before initView attaches the adapter, so the first layout pass has data
        // to show.
        buildItems();
        initView();
        // The tips popup opens 500 ms after creation rather than during onCreate itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TipsDetailPopUpActivity.showTips(VerifySetActivity.this,"Verify");
            }
        },500);
    }


    /**
     * Rebuilds the whole row list from freshly loaded preferences. Row order is login title,
     * login, startup, the optional special title and reply notice, set title, the method chooser,
     * and the optional update-gesture row. For example, with userType 2 and a gesture set the list
     * has six rows, and with userType 1 and a password type it has seven.
     */
    private void buildItems(){
        verifyBean = new AppPreferenceStore().getCurrentVerifyBean(VerifySetActivity.this);
        items = new JSONArray();
        JSONObject item1 = new JSONObject();
        JSONObject item2 = new JSONObject();
        JSONObject item3 = new JSONObject();

        JSONObject item4 = new JSONObject();
        JSONObject item5 = new JSONObject();

        JSONObject item6 = new JSONObject();
        JSONObject item8 = new JSONObject();
        JSONObject item9 = new JSONObject();
        try {
            item1.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_title_login));
            item1.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_TITLE);
            item1.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_LOGIN_TITLE);

            item2.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_item_login));
            item2.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_MSG);
            item2.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_LOGIN);
            item2.put(ItemHolder.KEY_IS_CHECK,verifyBean.isLogin());

            item3.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_item_startup));
            item3.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_MSG);
            item3.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_STARTUP);
            item3.put(ItemHolder.KEY_IS_CHECK,verifyBean.isStartUp());

            item4.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_title_special));
            item4.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_TITLE);
            item4.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_SPECIAL_TITLE);

            item5.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_item_replynotice));
            item5.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_MSG);
            item5.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_REPLY_NOTICE);
            item5.put(ItemHolder.KEY_IS_CHECK,verifyBean.isReplayNotice());

            item8.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_title_set));
            item8.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_TITLE);
            item8.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_SET_TITLE);

            // The chooser row has an empty title because the TYPE_VERIFY branch of bind never sets
            // a title.
            item9.put(ItemHolder.KEY_TITLE,"");
            item9.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_VERIFY);
            item9.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_BLANK);

            item6.put(ItemHolder.KEY_TITLE,getString(R.string.verify_set_item_updategesture));
            item6.put(ItemHolder.KEY_ITEM_TYPE,ItemHolder.TYPE_UPDATE);
            item6.put(ItemHolder.KEY_ITEM_ID,ItemHolder.ID_UPDATE_GESTURE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.put(item1);
        items.put(item2);
        items.put(item3);
        // The special section appears only for userType 1 or 3. Otherwise the reply-notice switch
        // is never shown.
        if(userType == 1 || userType == 3) {
            items.put(item4);
            items.put(item5);
        }
        items.put(item8);
        items.put(item9);

        // Changing the gesture only makes sense when a gesture is the active method, so the row is
        // added only then.
        if(verifyBean.getVerifyType() == VerifyBean.TYPE_GESTURE){
            items.put(item6);
        }

    }

    /**
     * Rebuilds items and redraws the list. The null check covers calls made before initView has
     * created the adapter.
     */
    public void refreshItems(){
        buildItems();
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private void initView(){
        TextView title_tv = findViewById(R.id.toolbar_title);
        title_tv.setText(R.string.verify_title_set);

        listView = findViewById(R.id.listView);
        adapter =  new BaseListAdapter(){

            @Override
            public int getCount() {
                // An empty or missing array yields zero rows, so the list shows nothing instead of
                // failing.
                if(items == null || items.length() == 0){
                    return 0;
                }
                return items.length();
            }

            @Override
            public int getViewTypeCount() {
                // ListView requires getItemViewType to return a value from 0 to getViewTypeCount
                // minus one. The row types run from 1 to 4, so the count must be 5.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                if(items != null){
                    // Returns 0 past the end. getView looks one row ahead, and for the last row
                    // that lookup lands here, so it never matches a real type.
                    if(position >=items.length()){
                        return 0;
                    }
                    JSONObject item = items.optJSONObject(position);
                    if(item != null){
                        return item.optInt(ItemHolder.KEY_ITEM_TYPE);
                    }
                }
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                JSONObject item = items.optJSONObject(position);
                if(item != null){
                    int itemType = item.optInt(ItemHolder.KEY_ITEM_TYPE);
                    // getItemViewType keeps recycling within one type, so a reused view always has
                    // the layout that matches itemType.
                    if(view == null){
                        switch (itemType){
                            case ItemHolder.TYPE_TITLE:
                                view = (new ItemHolder(VerifySetActivity.this,R.layout.item_verify_title)).createView();
                                break;
                            case ItemHolder.TYPE_MSG:
                                view = (new ItemHolder(VerifySetActivity.this,R.layout.item_verify_set_msg)).createView();
                                break;
                            case ItemHolder.TYPE_VERIFY:
                                view = (new ItemHolder(VerifySetActivity.this,R.layout.item_verify_set_type)).createView();
                                break;
                            case ItemHolder.TYPE_UPDATE:
                                view = (new ItemHolder(VerifySetActivity.this,R.layout.item_verify_item)).createView();
                                break;
                        }
                    }
                    // Relies on the view's tag holding its ItemHolder, both for fresh views and
                    // for recycled ones.
                    ItemHolder holder = (ItemHolder)view.getTag();
                    // Compares this row's type with the next row's type to tell whether the
                    // following row is of the same kind.
                    int nextType = getItemViewType(position+1);
                    holder.bind(position,item,(nextType == itemType ));
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Binds one row view from a JSON row model. The constants define the JSON keys, the row types
     * that select layouts, and the row IDs that select which VerifyBean flag a switch controls.
     */
    class ItemHolder extends BaseCellHolder{


        public static final String KEY_TITLE = "title";
        public static final String KEY_ITEM_TYPE = "item_type";
        public static final String KEY_ITEM_ID = "itemId";
        public static final String KEY_IS_CHECK = "isCheck";
        public static final int TYPE_TITLE = 1;
        public static final int TYPE_MSG = 2;
        public static final int TYPE_VERIFY = 3;
        public static final int TYPE_UPDATE = 4;

        public static final int ID_LOGIN_TITLE = 101;
        public static final int ID_LOGIN = 102;
        public static final int ID_STARTUP = 103;
        public static final int ID_SPECIAL_TITLE = 104;
        public static final int ID_REPLY_NOTICE = 105;
        public static final int ID_CALBERIO_PAY = 106;
        public static final int ID_LEAVE = 107;
        public static final int ID_SET_TITLE = 108;
        public static final int ID_BLANK = 109;
        public static final int ID_UPDATE_GESTURE = 110;


        public ItemHolder(Context context, int resId) {
            super(context, resId);
        }

        public void bind(int position, JSONObject item, boolean nextTypeisSame) {
                if(item != null){
                    LinearLayout item_cl = (LinearLayout) itemView.findViewById(R.id.content_layout);
                    TextView title_tv =  (TextView) itemView.findViewById(R.id.title_tv);
                    // Views are recycled across rows, so any click listener left from an earlier
                    // binding is cleared first.
                    itemView.setOnClickListener(null);
                    int itemType = item.optInt(KEY_ITEM_TYPE);
                    if(itemType == TYPE_TITLE){
                        title_tv.setText(item.optString(KEY_TITLE));

                        TextView subTitle_tv =  (TextView) itemView.findViewById(R.id.subtitle_tv);

                        // Only the settings section title shows a subtitle. Every other title
                        // hides it, which also resets recycled views.
                        if(item.optInt(KEY_ITEM_ID) == ID_SET_TITLE){
                            subTitle_tv.setVisibility(View.VISIBLE);
                            subTitle_tv.setText(R.string.verify_set_title_set_tip);
                        }
                        else {
                            subTitle_tv.setVisibility(View.GONE);
                        }
                    }
                    else if(itemType == TYPE_MSG){
                        item_cl.setBackground(DrawableUtils.getRoundedDrawable(context,Color.WHITE,5));
                        title_tv.setText(item.optString(KEY_TITLE));

                        SwitchButton switchButton = (SwitchButton) itemView.findViewById(R.id.switchview);
                        // The switch position comes from the flag copied into the row at the last
                        // buildItems call.
                        switchButton.setChecked(item.optBoolean(KEY_IS_CHECK));
                        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SwitchButton switchButton, boolean isCheck) {
                                // A switch cannot be turned on while only a password type is set.
                                // Refreshing reloads the stored bean, where the flag is still
                                // false, so the switch is drawn off again, and then the tip is
                                // shown.
                                if(isCheck && verifyBean.getVerifyType() == VerifyBean.TYPE_PASSWORD){
                                    refreshItems();
                                    showMessageDialog(getString(R.string.verify_tips1),null,null);
                                    return;
                                }
                                // An ID not listed here changes nothing but still leads to the
                                // save below.
                                switch (item.optInt(KEY_ITEM_ID)){
                                    case ID_LOGIN:
                                        verifyBean.setLogin(isCheck);
                                        break;
                                    case ID_STARTUP:
                                        verifyBean.setStartUp(isCheck);
                                        break;
                                    case ID_REPLY_NOTICE:
                                        verifyBean.setReplayNotice(isCheck);
                                        break;
                                    case ID_LEAVE:
                                        verifyBean.setLeave(isCheck);
                                        break;
                                    case ID_CALBERIO_PAY:
                                        verifyBean.setCalberioPay(isCheck);
                                        break;
                                }
                                // Every toggle is saved at once, so preferences always match the
                                // switches.
                                new AppPreferenceStore().saveVerifyBean(context,verifyBean);
                            }
                        });
                    }
                    else if(itemType == TYPE_VERIFY){
                        item_cl.setBackground(DrawableUtils.getRoundedDrawable(context,Color.WHITE,5));

                        // Hides the fingerprint option when the device cannot use it, so only
                        // gesture can be chosen.
                        if(FingerprintHelper.isFingerprintAvailable(context)) {
                            itemView.findViewById(R.id.finger_layout).setVisibility(View.VISIBLE);
                        }
                        else {
                            itemView.findViewById(R.id.finger_layout).setVisibility(View.GONE);
                        }
                        ImageView gesture_img = (ImageView)itemView.findViewById(R.id.gesture_check_img);
                        ImageView figner_img = (ImageView)itemView.findViewById(R.id.finger_check_img);

                        // The type is captured when the row is bound, and both click handlers act
                        // on this snapshot. Every change calls refreshItems, which rebinds the row
                        // and takes a new snapshot.
                        int verifyType = verifyBean.getVerifyType();
                        if(verifyType == VerifyBean.TYPE_GESTURE){
                            gesture_img.setImageResource(R.drawable.icon_verify_checked);
                            figner_img.setImageResource(R.drawable.icon_verify_uncheck);
                        }
                        else {
                            if(verifyType == VerifyBean.TYPE_FINGER){
                                figner_img.setImageResource(R.drawable.icon_verify_checked);
                                gesture_img.setImageResource(R.drawable.icon_verify_uncheck);
                            }
                            else {
                                figner_img.setImageResource(R.drawable.icon_verify_uncheck);
                                gesture_img.setImageResource(R.drawable.icon_verify_uncheck);
                            }
                        }
                        itemView.findViewById(R.id.gesture_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping the active gesture option turns verification off. The
                                // type falls back to password, the gesture is cleared and every
                                // switch is reset, because the switches cannot stay on under the
                                // password type.
                                if(verifyType == VerifyBean.TYPE_GESTURE){
                                    verifyBean.setVerifyType(VerifyBean.TYPE_PASSWORD);
                                    verifyBean.setGesturePassword("");
                                    verifyBean.setLogin(false);
                                    verifyBean.setStartUp(false);
                                    verifyBean.setReplayNotice(false);
                                    verifyBean.setCalberioPay(false);
                                    new AppPreferenceStore().saveVerifyBean(context,verifyBean);
                                    refreshItems();
                                }
                                else {
                                    // Otherwise the user must draw a new gesture first. The list
                                    // refreshes only if GestureSetActivity returns RESULT_OK.
                                    Intent intent = new Intent(context,GestureSetActivity.class);
                                    startActivityForResult(intent,requestCode);
                                }
                            }
                        });

                        itemView.findViewById(R.id.finger_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping the active fingerprint option turns it off, resetting
                                // the switches the same way the gesture branch does.
                                if(verifyType == VerifyBean.TYPE_FINGER) {
                                    verifyBean.setVerifyType(VerifyBean.TYPE_PASSWORD);
                                    verifyBean.setLogin(false);
                                    verifyBean.setStartUp(false);
                                    verifyBean.setReplayNotice(false);
                                    verifyBean.setCalberioPay(false);
                                    new AppPreferenceStore().saveVerifyBean(context,verifyBean);
                                    refreshItems();
                                }
                                else {
                                    // The bean is not changed here. The switch to fingerprint
                                    // happens only in onSucceeded after a successful scan.
                                    startFingerprintVerify();
                                }
                            }
                        });
                    }
                    else if(itemType == TYPE_UPDATE){
                        item_cl.setBackground(DrawableUtils.getRoundedDrawable(context,Color.WHITE,5));
                        title_tv.setText(item.optString(KEY_TITLE));
                        item_cl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int id = item.optInt(KEY_ITEM_ID);
                                // Only the update-gesture row opens the gesture screen, so any
                                // other ID ignores the tap.
                                if(id != ID_UPDATE_GESTURE){
                                    return;
                                }
                                Intent intent = new Intent(context,GestureSetActivity.class);
                                startActivityForResult(intent,requestCode);
                            }
                        });
                    }
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gesture setup or another request code leaves the list as it was.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            refreshItems();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops while the screen is in the background, and onResume starts it again if a
        // prompt is still visible.
        FingerprintHelper.cancelAuthentication();
        if(verifyDialog != null && verifyDialog.isShowing()){
            verifyDialog.cancelFingerDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The verify dialog is created only on the first resume. Later resumes restart its
        // fingerprint scan when it is showing in fingerprint mode.
        if(verifyDialog == null){
            showVerifyDialog();
        }
        else if(verifyDialog.isShowing() && verifyDialog.getVerifyType() == VerifyDialog.VERIFY_TYPE_FINGER ){
            verifyDialog.startFingerprintAuth();
        }
        // Restarts the scan stopped by onPause if the fingerprint setup dialog is still open.
        // onStart then sees the dialog showing and does not open a second one.
        if(fingerDialog != null && fingerDialog.isShowing())
            startFingerprintVerify();
    }

    /**
     * Gate for the whole screen: verifying dismisses the dialog, while closing it finishes the
     * activity.
     */
    private void showVerifyDialog(){
        verifyDialog  = new VerifyDialog(VerifySetActivity.this);
        verifyDialog = new VerifyDialog(VerifySetActivity.this,0);
        verifyDialog.setListener(new VerifyDialog.VerifyListener() {
            @Override
            public void onVerified() {
                new AppPreferenceStore();
                verifyDialog.dismiss();
            }

            @Override
            public void onClose() {
                finish();
            }
        });

        verifyDialog.showCentered();
    }

    /**
     * Runs one fingerprint authentication and maps each outcome to a message, a dialog change or a
     * saved bean change.
     */
    public void startFingerprintVerify(){
        FingerprintHelper.authenticate(this, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onNoPasscode() {
                showMessageDialog(getString(R.string.fingerprint_tips3), null, null);
            }

            @Override
            public void onUnavailable() {
                showMessageDialog(getString(R.string.fingerprint_tips4), null, null);
            }

            @Override
            public void onHardwareUnsupported() {
                showMessageDialog(getString(R.string.fingerprint_tips2), null, null);
            }

            @Override
            public void onStart() {
                // Opens the prompt only when none is visible, so restarting authentication does
                // not stack dialogs.
                if (fingerDialog == null) {
                    openFingerDialog();
                } else {
                    if (!fingerDialog.isShowing()) {
                        openFingerDialog();
                    }
                }
            }

            @Override
            public void onCancel() {
                showMessageDialog(getString(R.string.fingerprint_tips1), null, null);
            }

            @Override
            public void onHelp(int helpMsgId, CharSequence helpString) {
            }

            @Override
            public void onError(int errMsgId, CharSequence errString) {
                // Only error code 7 closes the prompt and shows the error text it comes with.
                // Other error codes leave the prompt as it is.
                if (errMsgId == 7) {
                    fingerDialog.dismiss();
                    showMessageDialog(errString + "", null, null);
                }
            }

            @Override
            public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Success makes fingerprint the method and clears any gesture. The existing switch
                // flags are kept, unlike the reset when a method is turned off.
                fingerDialog.dismiss();
                verifyBean.setVerifyType(VerifyBean.TYPE_FINGER);
                verifyBean.setGesturePassword("");
                new AppPreferenceStore().saveVerifyBean(context,verifyBean);
                refreshItems();
            }

            @Override
            public void onFailed() {
                // A failed match only shows a toast and leaves the prompt open.
                ToastUtils.showToast(getString(R.string.fingerprint_tips5));
            }
        }, null);
    }

    /**
     * Builds the fingerprint prompt with a cancel button only. Every way of closing it, whether
     * the button, back or dismiss, cancels authentication through the dismiss listener.
     */
    private void openFingerDialog(){
        fingerDialog = new Dialog(this, R.style.AwardDialog);//创建Dialog并设置样式主题
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_finger,null);
        // The confirm button is hidden because success is reported by the sensor callback, not by
        // a tap.
        dialogView.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        dialogView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(dialogView);
        fingerDialog.show();
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                FingerprintHelper.cancelAuthentication();
            }
        });
        // The 240 dp height is converted to pixels for the current screen density.
        int height = DensityUtils.dp2px(context,240.0F);
        //根据dialog的高度重新设置Dialog大小
        DialogUtils.resizeDialog(fingerDialog,this,height, Gravity.CENTER);
    }

}

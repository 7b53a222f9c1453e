/*
 * Shows a bottom sheet that lists a merchant's coupons and lets the user collect one coupon or all
 * of them. Every request goes through the shared RequestParams task runner, and every server reply
 * arrives in onResult2. On creation the dialog loads the coupon list for the merchant code and
 * goods ids passed to newInstance. Collecting a single coupon, or opening the coupons hub, first
 * fetches a QR-code setting, and its reply decides whether to go on or to show a scan prompt. The
 * pendingCollect and pendingCode fields carry the user's choice across that request, and a
 * LoadingDialog is shown before each request and dismissed when its reply is handled.
 */
package com.calberio.ai.Payment.coupon.coupondialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calberio.ai.Payment.coupon.CouponsHubActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponDialog extends DialogFragment implements ApiTask.TaskCallback {
    private TextView getAllTv;

    private CouponAdapter couponAdapter;
    private JSONArray couponList;

    private TextView goHubTv;

    private String merchantsCode;
    private String goodIds;

    /**
     * Set to true by an item's receive action and to false by the hub button, each time before the
     * QR-code setting request; onResult2 reads it together with pendingCode to choose between
     * collecting that coupon and opening the hub.
     */
    private boolean pendingCollect;
    private String pendingCode;

    private LoadingDialog loadingDialog;

    private Window window;
    /**
     * Static and overwritten by every newInstance call, so it only refers to the most recently
     * created dialog.
     */
    private static CouponDialog instance;
    private ListView listView;

    /**
     * The arguments travel in a Bundle so that setUpDialogViews can read them back through
     * getArguments; the new object is also stored in the static instance field.
     */
    public static CouponDialog newInstance(String merchantCode, String goodIds) {
        instance = new CouponDialog();
        Bundle args = new Bundle();
        args.putString("merchantsCode", merchantCode);
        args.putString("goodIds", goodIds);
        instance.setArguments(args);
        return instance;
    }
    private void setUpDialogViews(Dialog dialog) {
        dialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // This is 15dp in pixels; the content and top layouts get the same radii array, with the
        // first four values set to corner and the last four set to 0, so their edges line up.
        float corner = DensityUtils.dp2px(getActivity(), 15);
        dialog.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(
                Color.WHITE,
                new float[]{corner, corner, corner, corner, 0, 0, 0, 0}
        ));
        dialog.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundedDrawable(
                Color.parseColor("#05000000"),
                new float[]{corner, corner, corner, corner, 0, 0, 0, 0}
        ));

        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        getAllTv = (TextView) dialog.findViewById(R.id.getall_tv);

        getAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code sends the one-click collection request directly, so it skips the
                // QR-code setting check that single-coupon collection goes through.
                requestCollectCoupon("");
            }
        });

        listView = (ListView) dialog.findViewById(R.id.listView);

        couponAdapter = new CouponAdapter(getActivity());
        couponAdapter.setDisplayMode(1);
        couponAdapter.setListener(new CouponItemView.CouponActionListener() {
            @Override
            public void onItemClick(int i) {

            }

            @Override
            public void onReceiveCoupon(String code) {
                pendingCollect = true;
                pendingCode = code;
                requestCouponList();
            }
        });
        listView.setAdapter(couponAdapter);

        // Both values are read from the fragment arguments and feed the list request and the
        // collection requests that follow.
        merchantsCode = getArguments().getString("merchantsCode");
        goodIds = getArguments().getString("goodIds");
        // The first list load runs 200 ms later on a Handler of the current thread, after this
        // setup has returned and the dialog has been built.
        new Handler().postDelayed(() -> requestOneClickCollect(), 200);

        int buttonRadius = DensityUtils.dp2px(getActivity(), 50);

        goHubTv = (TextView)dialog.findViewById(R.id.go_hub_tv);
        // Eight equal radii of 50dp round every corner of the hub button, and the two colours give
        // its gradient.
        goHubTv.setBackground(DrawableUtils.createGradientDrawable(new int[]{0xFFEF9420, 0xFFE88406},
                new float[]{buttonRadius,buttonRadius,buttonRadius,buttonRadius,buttonRadius, buttonRadius, buttonRadius, buttonRadius}));
        goHubTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier single-coupon choice so that the QR-code reply opens the hub
                // instead of collecting a coupon.
                pendingCollect = false;
                requestCouponList();
            }
        });
    }

    /**
     * Sends the merchant code with the coupon code; the reply is handled as
     * TaskType_Coupon_OneClickCollection in onResult2.
     */
    private void requestCollectCoupon(String code) {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.buildCouponOneClickCollectionParams(merchantsCode, code);
        RequestParams.getInstance(getActivity()).startTask(params, this);
    }

    /**
     * Fetches the QR-code setting with no arguments; onResult2 compares the code in the reply with
     * the locally stored discount code.
     */
    private void requestCouponList() {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.couponSystemQrcodeSettingParams();
        RequestParams.getInstance(getActivity()).startTask(params, this);
    }

    /**
     * Fetches the merchant's coupon list for merchantsCode and goodIds; it runs when the dialog
     * opens and again after each successful collection.
     */
    private void requestOneClickCollect() {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.couponMerchantCouponListParams(merchantsCode,goodIds);
        RequestParams.getInstance(getActivity()).startTask(params, this);
    }

    public void openCouponsHub() {
        String studentId = RequestParams.getInstance(getActivity()).getUserId();
        String token = RequestParams.getInstance(getActivity()).getToken();
        String schoolCode = RequestParams.getInstance(getActivity()).getSchoolCode();
        String language = RequestParams.getInstance(getActivity()).getLanguage();
        Intent intent = new Intent(getActivity(), CouponsHubActivity.class);
        // The hub URL appends the school code, token, student id, language and app version as
        // query parameters, concatenated as they are, with no encoding step.
        String url = AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&" + "token=" + token + "&" + "studentid=" + studentId + "&" + "Accept-Language=" + language + "&" + "version=" + DialogUtils.getVersionName(getContext());
        intent.putExtra("url", url);
        startActivity(intent);
        // Dismisses the sheet right after the hub activity is launched.
        dismiss();
    }

    /**
     * Any exception while building or showing the message dialog is printed and dropped, so a
     * failed popup never reaches the caller.
     */
    protected void showMsgDialog(String message, MsgDialog.ConfirmListener confirmListener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog dialog = new MsgDialog(getActivity(), null, null, message);
            if (confirmListener != null) {
                dialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.showCentered();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLimitTipDialog() {
        try {
            MsgDialog dialog = new MsgDialog(getActivity(), null, null, getString(R.string.coupon_discout_limit_tip));
            dialog.setConfirmText(getString(R.string.cancel));
            // The labels cross the listener names: the confirm slot shows the cancel text and does
            // nothing, while the cancel slot shows the scan action.
            dialog.setCancelText(getString(R.string.coupon_go_scan));

            dialog.setConfirmListener(() -> {});
            dialog.setCancelListener(() -> {
                Intent intent = new Intent(getActivity(), MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                // Started from the fragment with request code 1005, so the scan result is
                // delivered to this fragment rather than to its activity.
                startActivityForResult(intent, 1005);
            });

            dialog.showCentered();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType ,Object result) {
        // Replies can arrive after the fragment is detached; with no activity there is nothing to
        // update, so the result is dropped.
        if (this.getActivity() == null) {
            return;
        }
        JSONObject jsonObject = null;
        // Every failed task ends the same way, whatever its type: the spinner closes and the error
        // text is shown.
        if (result instanceof Error) {
            loadingDialog.dismiss();
            String message = ((Error) result).getMessage();
            showMsgDialog(message,null,null);
            return;
        }

        if (result instanceof JSONObject) {
            jsonObject = (JSONObject)result;
        }

        switch (taskType) {
            case TaskType_Coupon_Merchant_Coupon_List:{
                loadingDialog.dismiss();
                // The reply's list array replaces the whole adapter data, and optJSONArray yields
                // null when the key is absent.
                couponList = jsonObject.optJSONArray("list");
                couponAdapter.setData(couponList);
                break;
            }
            case TaskType_Coupon_OneClickCollection:{
                // The spinner stays open here because the list reload that follows shows it again
                // and dismisses it when its own reply arrives.
                ToastUtils.show(getString(R.string.receive_success));
                requestOneClickCollect();
                break;
            }
            case TaskType_CouponSystem_Qrcode_Setting:{
                loadingDialog.dismiss();
                int isNeedCode = jsonObject.optInt("isNeedCode");
                // Only an isNeedCode of 1 requires a code match; 0 or a missing key (optInt then
                // gives 0) goes straight to the pending action.
                if (isNeedCode == 1) {
                    String code = jsonObject.optString("code");
                    String localCode = RequestParams.getInstance(getActivity()).getCouponDiscountCode();
                    // A server code of A with a stored code of A lets the pending action run; any
                    // other stored code shows the limit tip with its scan option.
                    if (code.equals(localCode)) {
                        if (pendingCollect) {
                            requestCollectCoupon(pendingCode);
                        }else{
                            openCouponsHub();
                        }
                    } else {
                        showLimitTipDialog();
                    }

                }else{
                    if (pendingCollect) {
                        requestCollectCoupon(pendingCode);
                    }else{
                        openCouponsHub();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onCancel2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType taskType, int current, int total) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The BottomDialog style, with bottom gravity, full width and a fixed 470dp height set
        // below, makes the dialog a bottom sheet.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_coupon_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Kept in a field so that onStart and onStop can switch the window animation later.
        window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = DensityUtils.dip2px(this.getActivity(), 470);
        window.setAttributes(params);
        // The views are wired only after setContentView, so findViewById can reach the layout's
        // children.
        setUpDialogViews(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop switches the window to AnimBottomNone; this puts AnimBottom back 200 ms after
        // each start, so the slide animation applies again from then on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }



    @Override
    public void onStop() {
        window.setWindowAnimations(R.style.AnimBottomNone);
        // A spinner left open by a request that is still in flight is closed when the sheet stops.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        // Clears this dialog's dismissed/shown flags by reflection.
        try {
            Field field = DialogFragment.class.getDeclaredField("mDismissed");
            field.setAccessible(true);
            field.set(this, false);

            Field mShownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMeField.setAccessible(true);
            mShownByMeField.set(this, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment is added directly and committed with commitAllowingStateLoss, which does
        // not throw after the host has saved its state; if the reflection step fails, the error is
        // printed and the show still goes ahead.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}

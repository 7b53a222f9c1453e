/*
 * Shows an order as a bottom-sheet dialog in which the user picks a saved card, a new card or one
 * of several wallet and transfer channels, plus an optional coupon, and then runs the matching
 * payment flow until a result is reported through PaymentResultListener. Three screens inside the
 * dialog (order detail, method list and password entry) are swapped by visibility with slide
 * animations. All three read and write shared selection state: payCode, isCardMode, isAmountMode,
 * selectedPayMethod, cardId, couponId and the order JSON. Every server call goes through
 * RequestParams.startTask with this fragment as callback, and onResult2 switches on the task type
 * to continue the chain, for example from a password check to a card submission. Outside results
 * return through onActivityResult, a broadcast receiver, the main-thread payHandler,
 * PaymentActivity listeners and deliver.
 */
package com.calberio.ai.Payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alipay.sdk.app.PayTask;
import com.calberio.ai.R;
import com.calberio.ai.Payment.coupon.PaymentCouponSelectActivity;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.ForgetPwdActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.calberio.ai.widget.gridpassword.GridPasswordView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.stripe.android.Stripe;
import com.stripe.android.ApiResultCallback;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.TapAndGoHelper;
import com.utils.ToastUtils;
import com.utils.WeChatPayHelper;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.StaticListView;

import com.utils.DensityUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, its own server-task callback and the IntentListener that
 * PaymentActivity calls through deliver. Because of this, one instance owns all of the flow state
 * below and must stay attached until a result arrives.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PayDetailFragment extends DialogFragment implements View.OnClickListener, ApiTask.TaskCallback, PaymentActivity.IntentListener {
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult.
     * REQUEST_HKICL is public because the FPS QR flow launches through the host activity, so that
     * result reaches the activity and not this fragment.
     */
    private static final int REQUEST_ADD_CARD = 101;
    private static final int REQUEST_PAY_FPS = 102;
    private static final int REQUEST_COUPON = 103;
    public static final int REQUEST_HKICL = 104;

    /**
     * Payment channel codes as strings. They are compared with payCode, which is taken from a
     * channel's "code" field or set directly when a method is picked. The mode-list handler
     * matches the same channels by optInt("code"), so "07" and 7 mean the same channel.
     */
    public static final String CODE_MASTERCARD = "01";
    public static final String CODE_CARD = "02";
    public static final String CODE_GFB = "03";
    public static final String CODE_WECHAT = "04";
    public static final String CODE_FPS = "07";
    public static final String CODE_TNG = "08";
    public static final String CODE_PAYME = "11";
    public static final String CODE_FPS_QR = "12";
    public static final String CODE_FPS_DIRECT = "13";

    private static final String client_secret_key = "client_secret";
    private static final String source_key = "source";

    private static final int DEFAULT_HINT_MODE = 1;
    /**
     * Each call to newInstance replaces this with the instance it builds.
     */
    private static PayDetailFragment latestInstance;
    /**
     * orderInfo starts as the order passed to newInstance and is replaced by each successful
     * amount recalculation. selectedPayMethod is the chosen channel or card object; saveChannel
     * stores it after a payment succeeds. selectedCoupon holds the chosen or locked coupon and is
     * cleared whenever the method changes.
     */
    private JSONObject orderInfo, pending3dsInfo, selectedPayMethod, selectedCoupon;
    private JSONArray masterCards, payChannels, coupons;

    private LoadingDialog loadingDialog;
    private Dialog fingerprintDialog;
    private Window dialogWindow;
    private Animation slideLeftToLeft;
    private Animation slideRightToLeft;
    private Animation slideLeftToRight;
    private Animation slideLeftToLeftIn;
    /**
     * payCode and cardId identify what will be charged. cardNumber, cardExpiry and cardCvc hold a
     * newly entered card until createStripeCard turns it into a payment method. pendingCardId
     * names a card bound elsewhere, to be selected once the card list reloads. couponId is empty
     * or null when no coupon applies.
     */
    private String orderId, payCode, couponId = "", amount, originalAmount, cardNumber, cardExpiry, cardholderName, cardCvc, cardId, tapAndGoData, pendingCardId;
    /**
     * isCardMode is true when paying with a stored card via cardId, and false for a new card or a
     * wallet. isAmountMode is true once a method has been chosen and priced. The submit button
     * uses a false value to send the user to method selection instead of paying.
     */
    private boolean isCardMode, isAmountMode, hasPendingSubmit;

    private ImageView arrowImage;
    private View listLine;
    private View modeBottomLine;
    private RelativeLayout orderDetailLayout;
    private ImageView closeImage;
    private TextView activityNameText;
    private ListView payListView;
    private TextView payNumberText;
    private TextView totalMoneyText;
    private LinearLayout payModeLayout;
    private TextView payModeText;
    private ImageView payModeImage;

    //优惠券
    private LinearLayout couponLayout;
    private LinearLayout couponModeLayout;
    private LinearLayout couponAmountLayout;
    private LinearLayout couponExperienceLayout;
    private TextView couponTipText;
    private TextView couponNameText;
    private TextView couponCheckText;
    private ImageView couponModeImage;
    private TextView couponAmountText;

    private TextView handlingText;
    private Button submitButton;
    private PaymentDialogListAdapater payItemsAdapter;
    private LinearLayout modeDetailLayout;
    private ImageView modeBackImage;
    private StaticListView modeListView;
    private ModeListAdapter modeAdapter;
    private StaticListView masterCardListView;
    private MasterCardAdapter masterCardAdapter;
    private TextView bottomTipsText;
    private RelativeLayout passwordInputLayout;
    private ImageView passwordBackImage;
    private GridPasswordView passwordEdit;
    private Button passwordSubmitButton;
    private TextView forgetPasswordText;
    private TextView pwdModeText;
    private TextView pwdPriceText;
    private TextView pwdRateText;
    private TextView pwdAmountText;
    private RelativeLayout addCardLayout;
    private TextView tipText;
    private TextView rateText;
    private TextView nameText;
    private ImageView checkImage;
    private PaymentResultListener resultListener;
    private Stripe stripe;
    private com.stripe.android.model.PaymentMethod paymentIntent;

    private LinearLayout pwdModeLayout;
    private LinearLayout pwdPriceLayout;
    private LinearLayout pwdRateLayout;
    private LinearLayout pwdAmountLayout;

    private int attemptCount = 0;
    /**
     * Set when the WeChat helper is launched. Cleared by the WX_PAY_RESULT broadcast or by the
     * next onResume while payCode is still the WeChat code.
     */
    private boolean awaitingWeChatResult = false;
    /**
     * Comes from the "showChargehint" argument; any value other than 1 hides the bottom tips text
     * in initData.
     */
    private int chargeHintMode;

    /**
     * Created on the thread that builds the fragment (the UI thread), so the Alipay worker thread
     * in onResult2 can hand its result map here as message 1 and the dialog updates happen on the
     * UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: {
                        @SuppressWarnings("unchecked")
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        payResult.getResultInfo();
                        String resultStatus = payResult.getResultMessage();
                        String code = payResult.getResultCode();
                        if (TextUtils.equals(code, "9000")) {
                            // Reports success after a 250 ms delay, then dismisses. The channel is
                            // saved and the listener called only when a listener is set, but the
                            // dialog closes either way.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultListener != null) {
                                        RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                                        resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), payCode, orderId);
                                    }
                                    dismiss();
                                }
                            }, 250);
                        } else if (TextUtils.equals(code, "6002")) {
                            showMessage(resultStatus + "", null, null);
                        } else {
                            showMessage(getString(R.string.payment_cancel), null, null);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Drives the fingerprint flow that the submit button starts for stored cards. A successful
     * scan sends a fingerprint check to the server, whose result continues in onResult2. Most
     * failure callbacks fall back to the password screen through dialogDetailOut. onFailed only
     * toasts, so the user can scan again, and onHelp does nothing.
     */
    private FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onNoPasscode() {
            dialogDetailOut();
            ToastUtils.showText(getString(R.string.fingerprint_tips3));
        }

        @Override
        public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            requestInitOrder();
            fingerprintDialog.dismiss();
        }

        @Override
        public void onStart() {
            // Opens the prompt only if there is none or it is hidden, so repeated onStart calls do
            // not stack several dialogs.
            if (fingerprintDialog == null) {
                showFingerprintDialog(getString(R.string.fingerdialog_verify));
            } else if (!fingerprintDialog.isShowing()) {
                showFingerprintDialog(getString(R.string.fingerdialog_verify));
            }
        }

        @Override
        public void onError(int errorCode, CharSequence errString) {
            // Error code 7 is the only code handled here. It closes the prompt and offers a
            // message whose confirm button moves to the password screen; the empty cancel listener
            // leaves the user on the order detail. Other error codes leave the prompt as it is.
            if (errorCode == 7) {
                fingerprintDialog.dismiss();
                showMessage(errString + getString(R.string.fingerprint_tips6), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        dialogDetailOut();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        }

        @Override
        public void onHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onCancel() {
            dialogDetailOut();
            ToastUtils.showText(getString(R.string.fingerprint_tips4));
        }

        @Override
        public void onUnavailable() {
            dialogDetailOut();
            ToastUtils.showText(getString(R.string.fingerprint_tips2));
        }

        @Override
        public void onFailed() {
            ToastUtils.showText(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onHardwareUnsupported() {
            dialogDetailOut();
            ToastUtils.showText(getString(R.string.fingerprint_tips1));
        }
    };

    // 从订单详情切换到支付密码输入界面
    private void dialogDetailOut() {
        // Slides the order detail out and the password grid in, then focuses the grid. The
        // animation is started before visibility changes so the leaving view still plays its exit
        // slide.
        orderDetailLayout.startAnimation(slideLeftToLeft);
        orderDetailLayout.setVisibility(View.GONE);
        passwordInputLayout.startAnimation(slideRightToLeft);
        passwordInputLayout.setVisibility(View.VISIBLE);
        passwordEdit.requestInput();
    }

    /**
     * Builds a fresh non-cancellable prompt on each call and keeps it in fingerprintDialog, which
     * dismiss, onResume and the callbacks all read. The width is set after show(), at 240 dp
     * converted to pixels, centred.
     */
    private void showFingerprintDialog(String message) {
        fingerprintDialog = new Dialog(getActivity(), R.style.AwardDialog);
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finger, null);
        fingerprintDialog.setContentView(view);
        fingerprintDialog.show();
        int width = DensityUtils.dpToPx(getActivity(), 240.0F);
        DialogUtils.setDialogWidth(fingerprintDialog, getActivity(), width, Gravity.CENTER);
        TextView msgInfo = view.findViewById(R.id.message_tv);
        msgInfo.setText(message);
        TextView btn1Txt = view.findViewById(R.id.confirm_btn);
        btn1Txt.setText(getString(R.string.payment_password_pay));
        // The confirm button is relabelled as "pay by password". It stops the running scan before
        // swapping screens, and focuses the grid 100 ms later so the request lands after the slide
        // has started.
        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                fingerprintDialog.dismiss();
                orderDetailLayout.startAnimation(slideLeftToLeft);
                orderDetailLayout.setVisibility(View.GONE);
                passwordInputLayout.startAnimation(slideRightToLeft);
                passwordInputLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        passwordEdit.requestInput();
                    }
                }, 100);
            }
        });
        // Cancel closes the prompt and stops scanning but stays on the order detail, so the user
        // can press submit again.
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintDialog.dismiss();
                FingerprintHelper.cancelAuthentication();
            }
        });
    }

    //监听返回
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "WX_PAY_RESULT" carries the WeChat outcome in the "payCode" extra. When the extra is
            // missing, the default 100 matches no case and nothing is shown, but the waiting flag
            // is still cleared.
            if (intent.getAction().equals("WX_PAY_RESULT")) {
                awaitingWeChatResult = false;
                int code = intent.getIntExtra("payCode", 100);
                switch (code) {
                    case -1:
                        showMessage(getString(R.string.payment_error), null, null);
                        break;
                    case -2:
                        showMessage(getString(R.string.payment_cancel), null, null);
                        break;
                    // Code 0 follows the same delayed success path as the Alipay handler: after
                    // 250 ms it saves the channel and notifies the listener if set, then
                    // dismisses.
                    case 0:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resultListener != null) {
                                    RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                                    resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), payCode, orderId);
                                }
                                dismiss();
                            }
                        }, 250);
                        break;
                }
            }
            // Checked independently of the WeChat action. A card-binding broadcast closes the
            // dialog after 500 ms without notifying the listener.
            if (intent.getAction().equals("MASTERCARD_BIND_RESULT")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }
        }
    };

    /**
     * All three JSON inputs must be non-null because each is serialised with toString into the
     * arguments Bundle. initData parses them back, so the fragment can be rebuilt from its
     * arguments alone. showChargehint is stored as given, and initData reads it with a default of
     * 0.
     */
    public static PayDetailFragment newInstance(JSONObject orderInfo, JSONArray mastercards, JSONArray channels, boolean isAmountMode, boolean isCardMode, int showChargehint) {
        latestInstance = new PayDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", orderInfo.toString());
        bundle.putString("masterCardArray", mastercards.toString());
        bundle.putString("payChannelArray", channels.toString());
        bundle.putBoolean("isAmount", isAmountMode);
        bundle.putBoolean("isCard", isCardMode);
        bundle.putInt("showChargehint", showChargehint);
        latestInstance.setArguments(bundle);
        return latestInstance;
    }

    private void initData() {
        try {
            // If any of the three strings fails to parse, the JSONException skips the rest of this
            // block. That includes the amounts, the mode flags and the password-screen labels.
            orderInfo = new JSONObject(getArguments().getString("data"));
            masterCards = new JSONArray(getArguments().getString("masterCardArray"));
            payChannels = new JSONArray(getArguments().getString("payChannelArray"));

            amount = orderInfo.optString("amount");
            originalAmount = orderInfo.optString("original_amount");
            orderId = orderInfo.optString("id");
            isAmountMode = getArguments().getBoolean("isAmount");
            isCardMode = getArguments().getBoolean("isCard");
            chargeHintMode = getArguments().getInt("showChargehint", 0);

            // Example: showChargehint 0 or 2 hides the tips; only 1 keeps them.
            if (chargeHintMode != 1) {
                bottomTipsText.setVisibility(View.GONE);
            }
            // 弹出密码框的文字标签
            pwdPriceText.setText(orderInfo.optString("label_amount"));
            pwdRateText.setText(orderInfo.optString("service_rate") + "+" + orderInfo.optString("service_money") + "元行政費");
            pwdAmountText.setText("$" + amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityNameText.setText(orderInfo.optString("name"));
        payNumberText.setText(orderInfo.optString("tradeno"));

        // "has_service" 1 turns on rate display in both adapters and fills the handling text. For
        // example, service_rate "3%" and service_money "5" produce "3%+5", which is inserted into
        // the format string. Any other value hides the four password-screen summary rows instead.
        if (orderInfo.optInt("has_service") == 1) {
            modeAdapter.setShowRate(true);
            masterCardAdapter.setShowHandlingCharge(true);
            handlingText.setText(String.format(getString(R.string.payment_inclued_charges_num), orderInfo.optString("service_rate") + "+" + orderInfo.optString("service_money")));
            rateText.setVisibility(View.VISIBLE);
            // The rate shown next to the default entry comes from the first channel. payChannels
            // is expected to hold at least one element, and index 0 is treated throughout as the
            // card channel whose name labels saved cards.
            rateText.setText("+" + payChannels.optJSONObject(0).optString("rate") + " " + getString(R.string.payment_handling_charges));
        } else {
            modeAdapter.setShowRate(false);
            masterCardAdapter.setShowHandlingCharge(false);
            //不显示手续费，则不显示任何手续费说明
            pwdModeLayout.setVisibility(View.GONE);
            pwdPriceLayout.setVisibility(View.GONE);
            pwdRateLayout.setVisibility(View.GONE);
            pwdAmountLayout.setVisibility(View.GONE);
            handlingText.setText(R.string.payment_charges_included);
            rateText.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the handling text's space in the layout, so the rows
        // around it do not shift.
        if (orderInfo.optInt("included_handling_charges") == 1) {
            handlingText.setVisibility(View.VISIBLE);
        } else {
            handlingText.setVisibility(View.INVISIBLE);
        }

        //默认显示支付方式处理
        if (RequestParams.isLabelPrefixed(getActivity())) {
            // The locale setting in RequestParams decides whether the "recommended" label goes
            // before or after the first channel's name.
            nameText.setText(getString(R.string.recommended) + payChannels.optJSONObject(0).optString("name"));
        } else {
            nameText.setText(payChannels.optJSONObject(0).optString("name") + getString(R.string.recommended));
        }

        tipText.setText(getString(R.string.payment_methods_master_tips));
        // With saved cards, the separator under the method list is hidden and the add-card row
        // plus its bottom line are shown. Without saved cards, both are hidden.
        if (masterCards.length() > 0) {
            listLine.setVisibility(View.GONE);
            modeBottomLine.setVisibility(View.VISIBLE);
            addCardLayout.setVisibility(View.VISIBLE);
        } else {
            modeBottomLine.setVisibility(View.GONE);
            addCardLayout.setVisibility(View.GONE);
        }
        // The card adapter gets the first channel's rate and name before its data, so each card
        // row can show the handling charge and brand label.
        modeAdapter.setData(payChannels);
        masterCardAdapter.setHandlingCharge(payChannels.optJSONObject(0).optString("rate"));
        masterCardAdapter.setCardBrand(payChannels.optJSONObject(0).optString("name"));
        masterCardAdapter.setData(masterCards);

        totalMoneyText.setText(amount);

        // data_type 4 switches the item list into approval display. The same data_type value is
        // passed to onPaySuccess.
        payItemsAdapter = new PaymentDialogListAdapater(getActivity(), orderInfo.optJSONArray("items"));
        payItemsAdapter.setShowApproval(orderInfo.optInt("data_type") == 4);
        payListView.setAdapter(payItemsAdapter);

        payModeText.setTextColor(Color.parseColor("#282828"));
        // Picks the initial selection from the "isCheck" flags. In card mode, payCode becomes the
        // card code and every card with isCheck 1 is applied in turn, so the last checked card
        // wins. Otherwise the last checked channel wins and its numeric code chooses the icon.
        if (isAmountMode) {
            if (isCardMode) {
                payCode = PayDetailFragment.CODE_MASTERCARD;
                for (int i = 0; i < masterCards.length(); i++) {
                    if (masterCards.optJSONObject(i).optInt("isCheck") == 1) {
                        selectedPayMethod = masterCards.optJSONObject(i);
                        try {
                            selectedPayMethod.put("isCard", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saved cards are labelled as the first channel's name followed by the
                        // last four digits in brackets, for example "Name(1234)". The same label
                        // is used on the password screen.
                        payModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(i).optString("last4") + ")");
                        pwdModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(i).optString("last4") + ")");
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_master);
                        cardId = masterCards.optJSONObject(i).optString("cardid");
                    }
                }
            } else {
                for (int i = 0; i < payChannels.length(); i++) {
                    if (payChannels.optJSONObject(i).optInt("isCheck") == 1) {
                        selectedPayMethod = payChannels.optJSONObject(i);
                        payCode = payChannels.optJSONObject(i).optString("code");
                        payModeText.setText(payChannels.optJSONObject(i).optString("name"));

                        payModeImage.setVisibility(View.VISIBLE);
                        pwdModeText.setText(payChannels.optJSONObject(i).optString("name"));
                        switch (payChannels.optJSONObject(i).optInt("code")) {
                            case 1:
                                payModeImage.setImageResource(R.drawable.payicon_master);
                                break;
                            case 2:
                                payModeImage.setImageResource(R.drawable.payicon_card);
                                break;
                            case 3:
                                payModeImage.setImageResource(R.drawable.payicon_gfb);
                                break;
                            case 4:
                                payModeImage.setImageResource(R.drawable.payicon_we);
                                break;
                            case 7:
                                payModeImage.setImageResource(R.drawable.payicon_fps);
                                break;
                            case 8:
                                payModeImage.setImageResource(R.drawable.payicon_tng);
                                break;
                            case 11:
                                payModeText.setTextColor(Color.RED);
                                payModeImage.setImageResource(R.drawable.payicon_payme);
                                break;
                            case 12:
                                payModeImage.setImageResource(R.drawable.payicon_fps);
                                break;
                        }
                    }
                }
            }
        } else {
            // Outside amount mode the icon starts as the card icon. The main label is set only for
            // codes 1 and 2, so other codes keep whatever text the label already had.
            for (int i = 0; i < payChannels.length(); i++) {
                if (payChannels.optJSONObject(i).optInt("isCheck") == 1) {
                    selectedPayMethod = payChannels.optJSONObject(i);
                    payCode = payChannels.optJSONObject(i).optString("code");
                    payModeImage.setVisibility(View.VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_master);
                    payModeImage.setVisibility(View.VISIBLE);
                    pwdModeText.setText(payChannels.optJSONObject(i).optString("name"));
                    switch (payChannels.optJSONObject(i).optInt("code")) {
                        case 1:
                            if (RequestParams.isLabelPrefixed(getActivity())) {
                                payModeText.setText(getString(R.string.recommended) + payChannels.optJSONObject(0).optString("name"));
                            } else {
                                payModeText.setText(payChannels.optJSONObject(0).optString("name") + getString(R.string.recommended));
                            }
                            payModeImage.setImageResource(R.drawable.payicon_master);
                            break;
                        case 2:
                            payModeText.setText(payChannels.optJSONObject(i).optString("name"));
                            payModeImage.setImageResource(R.drawable.payicon_card);
                            break;
                        case 3:
                            payModeImage.setImageResource(R.drawable.payicon_gfb);
                            break;
                        case 4:
                            payModeImage.setImageResource(R.drawable.payicon_we);
                            break;
                        case 7:
                            payModeImage.setImageResource(R.drawable.payicon_fps);
                            break;
                        case 8:
                            payModeImage.setImageResource(R.drawable.payicon_tng);
                            break;
                        case 11:
                            payModeText.setTextColor(Color.RED);
                            payModeImage.setImageResource(R.drawable.payicon_payme);
                            break;
                        case 12:
                            payModeImage.setImageResource(R.drawable.payicon_fps);
                            break;
                    }
                }
            }
        }

        //初始化优惠券数据
        coupons = orderInfo.optJSONArray("coupon_list");
        // A "lock_coupon" on the order replaces any selection and supplies couponId, so the coupon
        // section starts in its chosen state.
        JSONObject lock = orderInfo.optJSONObject("lock_coupon");
        if (lock != null) {
            couponId = lock.optString("id");
            selectedCoupon = lock;
        }
        if (selectedCoupon != null) {
            couponCheckText.setVisibility(View.VISIBLE);
            // rule_type 3 shows only the experience layout. rule_type 1 shows a fixed amount such
            // as "$10". Any other type shows a percentage: discount 80 becomes "20% OFF".
            if (selectedCoupon.optInt("rule_type") == 3) {
                couponNameText.setVisibility(View.GONE);
                couponModeLayout.setVisibility(View.GONE);
                couponAmountLayout.setVisibility(View.GONE);
                couponExperienceLayout.setVisibility(View.VISIBLE);
            } else {
                if (selectedCoupon.optInt("rule_type") == 1) {
                    couponAmountText.setText("$" + selectedCoupon.optString("amount"));
                } else {
                    couponAmountText.setText((100 - selectedCoupon.optInt("discount")) + "% OFF");
                }
                couponNameText.setText(selectedCoupon.optString("name"));
                couponNameText.setTextColor(Color.parseColor("#282828"));
                couponModeLayout.setVisibility(View.VISIBLE);
                couponAmountLayout.setVisibility(View.VISIBLE);
                // The coupon row repeats the selected method's icon. The saved-card code uses the
                // list logo here, and a payCode not listed leaves the previous image.
                switch (payCode) {
                    case CODE_MASTERCARD:
                        couponModeImage.setImageResource(R.drawable.mc_list_logo);
                        break;
                    case CODE_CARD:
                        couponModeImage.setImageResource(R.drawable.payicon_card);
                        break;
                    case CODE_GFB:
                        couponModeImage.setImageResource(R.drawable.payicon_gfb);
                        break;
                    case CODE_WECHAT:
                        couponModeImage.setImageResource(R.drawable.payicon_we);
                        break;
                    case CODE_FPS:
                        couponModeImage.setImageResource(R.drawable.payicon_fps);
                        break;
                    case CODE_TNG:
                        couponModeImage.setImageResource(R.drawable.payicon_tng);
                        break;
                    case CODE_PAYME:
                        couponModeImage.setImageResource(R.drawable.payicon_payme);
                        break;
                    case CODE_FPS_DIRECT:
                        couponModeImage.setImageResource(R.drawable.payicon_fps);
                        break;
                }
            }
        } else {
            couponCheckText.setVisibility(View.GONE);
            // Without a chosen coupon, the row counts coupons whose status is 1. For example,
            // three such coupons give "3" followed by the available text; zero gives the none
            // text.
            int count = 0;
            if (coupons != null) {
                for (int i = 0; i < coupons.length(); i++) {
                    if (coupons.optJSONObject(i).optInt("status") == 1) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                couponNameText.setText(count + getActivity().getString(R.string.coupon_available));
            } else {
                couponNameText.setText(R.string.coupon_none);
            }
            couponNameText.setTextColor(Color.parseColor("#DB8526"));
            couponModeLayout.setVisibility(View.GONE);
            couponAmountLayout.setVisibility(View.GONE);
            couponExperienceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wires all views and listeners and must run before initData. When hosted by PaymentActivity,
     * it also registers three callbacks there, so that results from the host's other payment flows
     * reach this fragment.
     */
    private void bindViews(Dialog dialog) {
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        if (getActivity() instanceof PaymentActivity) {
            PaymentActivity activity = (PaymentActivity) getActivity();
            activity.setIntentListener(this);
            // The Tap & Go SDK reports to PaymentActivity. On success, the stored tapAndGoData is
            // submitted to the server; on failure, the response text is toasted.
            activity.setPaymentListener(new PaymentActivity.PaymentResultListener() {
                @Override
                public void onPaymentSuccess(com.qualevia.tapngosdk.b_2 response) {
                    requestTapAndGoSubmit();
                }

                @Override
                public void onPaymentFail(com.qualevia.tapngosdk.b_2 response) {
                    ToastUtils.showText(response.c());
                }
            });
            // On verification success the channel is saved and the dialog closed before onPayDone.
            // resultListener is called without a null check here, so it must be set before this
            // path can run.
            activity.setVerifyListener(new PaymentActivity.VerifyResultListener() {
                @Override
                public void onVerifyCancel() {
                    ToastUtils.showText(getString(R.string.payment_cancel));
                }

                @Override
                public void onVerifySuccess() {
                    RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                    dismiss();
                    resultListener.onPayDone(amount);
                }
            });
        }

        // Four slides are used in pairs: slideLeftToLeft and slideRightToLeft move forward to a
        // sub-screen, and slideLeftToLeftIn and slideLeftToRight move back to the order detail.
        slideLeftToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
        slideRightToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
        slideLeftToRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
        slideLeftToLeftIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);
        orderDetailLayout = dialog.findViewById(R.id.order_detail_layout);
        closeImage = dialog.findViewById(R.id.order_show_image_close);
        closeImage.setOnClickListener(this);
        activityNameText = dialog.findViewById(R.id.activity_name);
        payListView = dialog.findViewById(R.id.pay_listView);

        payNumberText = dialog.findViewById(R.id.pay_number_text);
        totalMoneyText = dialog.findViewById(R.id.totle_money_text);

        //支付方式
        payModeLayout = dialog.findViewById(R.id.pay_mode_layout);
        payModeLayout.setOnClickListener(this);
        payModeText = dialog.findViewById(R.id.pay_mode_text);

        payModeImage = dialog.findViewById(R.id.pay_mode_img);

        //优惠券
        couponLayout = dialog.findViewById(R.id.pay_coupon_layout);
        couponLayout.setOnClickListener(this);
        couponModeLayout = dialog.findViewById(R.id.coupon_mode_layout);
        couponAmountLayout = dialog.findViewById(R.id.coupon_anmout_layout);
        couponExperienceLayout = dialog.findViewById(R.id.coupon_experience_layout);
        couponTipText = dialog.findViewById(R.id.coupon_tip_tv);
        couponNameText = dialog.findViewById(R.id.coupon_name_tv);
        couponCheckText = dialog.findViewById(R.id.coupon_check_tv);
        couponModeImage = dialog.findViewById(R.id.coupon_mode_img);
        couponAmountText = dialog.findViewById(R.id.coupon_amount_tv);
        // Gives the coupon badge a rounded border: 2 dp corners, a light fill and a 1 dp darker
        // stroke.
        couponCheckText.setBackground(DrawableUtils.createRoundedDrawable(getActivity(),
                DensityUtils.dpToPx(getActivity(), 2.0F), Color.parseColor("#FFF2E1"), Color.parseColor("#DC7308"), DensityUtils.dpToPx(getActivity(), 1.0F)));

        handlingText = dialog.findViewById(R.id.isshouxu_tv);

        submitButton = dialog.findViewById(R.id.order_show_pay_submit);
        submitButton.setOnClickListener(this);

        //切换页面
        modeDetailLayout = dialog.findViewById(R.id.mode_detail_layout);
        modeBackImage = dialog.findViewById(R.id.mode_back_img);
        modeBackImage.setOnClickListener(this);
        modeListView = dialog.findViewById(R.id.mode_listview);
        modeAdapter = new ModeListAdapter(getActivity());
        modeListView.setAdapter(modeAdapter);
        // Handles a pick from the channel list. Codes 1 and 2 open the add-card screen, with the
        // result handled under REQUEST_ADD_CARD. Every other listed code marks only that channel
        // as checked and unchecks all cards, sets payCode and the mode flags, asks the server to
        // reprice, and slides back to the order detail. Codes not listed only lose their coupon.
        modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 条件恒为真：任何选择都会清除已选优惠券
                if (payChannels.optJSONObject(position).optInt("code") != 1 || payChannels.optJSONObject(position).optInt("code") != 2) {
                    // Clearing the coupon first means the repricing request below is sent without
                    // a coupon id.
                    selectedCoupon = null;
                    couponId = null;
                }
                payModeText.setTextColor(Color.parseColor("#282828"));

                // Code 1 sends the fixed code "01" and the first channel's name, matching how
                // saved cards are labelled elsewhere.
                if (payChannels.optJSONObject(position).optInt("code") == 1) {
                    Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                    intent.putExtra("pageType", 2);
                    intent.putExtra("cardTip", getString(R.string.payment_card_tips3));
                    intent.putExtra("code", "01");
                    intent.putExtra("name", payChannels.optJSONObject(0).optString("name"));
                    startActivityForResult(intent, REQUEST_ADD_CARD);
                    getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                } else {
                    if (payChannels.optJSONObject(position).optInt("code") == 2) {
                        Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                        intent.putExtra("pageType", 2);
                        intent.putExtra("cardTip", getString(R.string.payment_card_tips4));
                        intent.putExtra("code", payChannels.optJSONObject(position).optString("code"));
                        intent.putExtra("name", payChannels.optJSONObject(position).optString("name"));
                        startActivityForResult(intent, REQUEST_ADD_CARD);
                        getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                    } else if (payChannels.optJSONObject(position).optInt("code") == 3) {
                        // Radio-style selection: every channel's isCheck is reset to 0 and only
                        // the tapped position is set to 1, before the adapter is refreshed.
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        // Card checks are cleared so the card list no longer shows a selected card
                        // once a wallet is chosen.
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        payCode = PayDetailFragment.CODE_GFB;
                        isCardMode = false;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        isAmountMode = true;
                        checkImage.setVisibility(View.GONE);

                        // Reprices the order for the new channel. The reply in onResult2 updates
                        // the amount, item list and coupon row. On error, the selection is reset.
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_gfb);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 4) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_WECHAT;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_we);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 7) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_FPS;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_fps);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 8) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_TNG;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_tng);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 11) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_PAYME;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        // The red label colour for this code matches initData. Other branches use
                        // the dark colour set at the top of the handler.
                        payModeText.setTextColor(Color.RED);
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_payme);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 12) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_FPS_QR;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_fps);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    } else if (payChannels.optJSONObject(position).optInt("code") == 13) {
                        for (int i = 0; i < payChannels.length(); i++) {
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 0);
                                if (position == i) {
                                    payChannels.optJSONObject(position).put("isCheck", 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modeAdapter.setData(payChannels);
                        for (int j = 0; j < masterCards.length(); j++) {
                            try {
                                masterCards.optJSONObject(j).put("isCheck", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        masterCardAdapter.setData(masterCards);
                        checkImage.setVisibility(View.GONE);
                        isCardMode = false;
                        payCode = PayDetailFragment.CODE_FPS_DIRECT;
                        isAmountMode = true;
                        selectedPayMethod = payChannels.optJSONObject(position);
                        requestCardAction(orderId, payCode);
                        orderDetailLayout.startAnimation(slideLeftToLeftIn);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        modeDetailLayout.startAnimation(slideLeftToRight);
                        modeDetailLayout.setVisibility(View.GONE);
                        payModeText.setText(payChannels.optJSONObject(position).optString("name"));
                        payModeImage.setVisibility(View.VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_fps);
                        pwdModeText.setText(payChannels.optJSONObject(position).optString("name"));
                    }
                }
            }
        });

        //mastercard信息
        masterCardListView = dialog.findViewById(R.id.mastercard_listview);
        bottomTipsText = dialog.findViewById(R.id.bottom_tips_tv);
        // Created here, before initData runs, because initData sets its rate, brand and data.
        masterCardAdapter = new MasterCardAdapter(getActivity());
        masterCardListView.setAdapter(masterCardAdapter);
        // Selecting a saved card switches to stored-card mode with cardId from the card's
        // "cardid". It marks only that card as checked and unchecks every channel, slides back to
        // the detail, and reprices last.
        masterCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //切换支付方式需要重置优惠信息
                selectedCoupon = null;
                // Changing the method resets the coupon, so the repricing below carries no coupon.
                couponId = null;
                //信用卡选择
                isCardMode = true;
                payCode = PayDetailFragment.CODE_MASTERCARD;
                isAmountMode = true;
                // The card object itself becomes selectedPayMethod, tagged with isCard 1, and is
                // what saveChannel later stores.
                selectedPayMethod = masterCards.optJSONObject(position);
                try {
                    selectedPayMethod.put("isCard", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardId = masterCards.optJSONObject(position).optString("cardid");
                payModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(position).optString("last4") + ")");
                payModeText.setTextColor(Color.parseColor("#282828"));
                pwdModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(position).optString("last4") + ")");
                payModeImage.setVisibility(View.VISIBLE);

                payModeImage.setImageResource(R.drawable.payicon_master);
                checkImage.setVisibility(View.GONE);
                for (int i = 0; i < payChannels.length(); i++) {
                    try {
                        payChannels.optJSONObject(i).put("isCheck", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                modeAdapter.setData(payChannels);
                for (int j = 0; j < masterCards.length(); j++) {
                    try {
                        masterCards.optJSONObject(j).put("isCheck", 0);
                        if (position == j) {
                            masterCards.optJSONObject(position).put("isCheck", 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                masterCardAdapter.setData(masterCards);
                orderDetailLayout.startAnimation(slideLeftToLeftIn);
                orderDetailLayout.setVisibility(View.VISIBLE);
                modeDetailLayout.startAnimation(slideLeftToRight);
                modeDetailLayout.setVisibility(View.GONE);

                requestCardAction(orderId, payCode);
            }
        });

        pwdModeLayout = dialog.findViewById(R.id.pwd_mode_layout);
        pwdPriceLayout = dialog.findViewById(R.id.pwd_price_layout);
        pwdRateLayout = dialog.findViewById(R.id.pwd_rate_layout);
        pwdAmountLayout = dialog.findViewById(R.id.pwd_amount_layout);

        //密码输入界面
        passwordInputLayout = dialog.findViewById(R.id.password_input_layout);
        passwordBackImage = dialog.findViewById(R.id.password_back_img);
        passwordBackImage.setOnClickListener(this);
        passwordEdit = dialog.findViewById(R.id.password_edit);
        // A full grid triggers verification without pressing the submit button. Both paths call
        // verifyPayPasswordAndSubmit.
        passwordEdit.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {
            }

            @Override
            public void onInputFinish(String psw) {
                verifyPayPasswordAndSubmit();
            }
        });
        passwordSubmitButton = dialog.findViewById(R.id.password_submit_btn);
        passwordSubmitButton.setOnClickListener(this);
        forgetPasswordText = dialog.findViewById(R.id.password_put_forget_password);
        forgetPasswordText.setOnClickListener(this);
        // Underlines the forgot-password link by replacing the paint flags and then enabling
        // anti-aliasing.
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.getPaint().setAntiAlias(true);

        pwdModeText = dialog.findViewById(R.id.pwd_mode_tv);
        pwdPriceText = dialog.findViewById(R.id.pwd_price_tv);
        pwdRateText = dialog.findViewById(R.id.pwd_rate_tv);
        pwdAmountText = dialog.findViewById(R.id.pwd_amount_tv);

        addCardLayout = dialog.findViewById(R.id.item_layout);
        // The add-card row always uses the first channel's code and name, since it belongs to the
        // saved-card list.
        addCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                intent.putExtra("pageType", 2);
                intent.putExtra("cardTip", getString(R.string.payment_card_tips3));
                intent.putExtra("code", payChannels.optJSONObject(0).optString("code"));
                intent.putExtra("name", payChannels.optJSONObject(0).optString("name"));
                startActivityForResult(intent, REQUEST_ADD_CARD);
                getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
            }
        });
        tipText = dialog.findViewById(R.id.tip_tv);
        rateText = dialog.findViewById(R.id.rate_tv);
        nameText = dialog.findViewById(R.id.name_tv);
        checkImage = dialog.findViewById(R.id.isCheck);
        // The check mark starts hidden and stays hidden in every selection path, while the arrow
        // stays shown.
        checkImage.setVisibility(View.GONE);
        arrowImage = dialog.findViewById(R.id.arrow_img);
        arrowImage.setVisibility(View.VISIBLE);
        listLine = dialog.findViewById(R.id.list_line);
        modeBottomLine = dialog.findViewById(R.id.mode_bottom_line);
    }

    /**
     * 判断是否金额为0
     */
    private boolean isAmountZero() {
        // Requires amount to be a numeric string. Example: "0.00" gives true and "12.50" gives
        // false.
        return Double.parseDouble(amount) == 0d;
    }

    /**
     * 创建卡
     */
    private void createStripeCard(final String cardnum, int month, int year, String cvc) {
        // Initialises the Stripe PaymentConfiguration with the stored publishable key, then
        // creates a PaymentMethod from the raw card fields. On success, cardId holds the new
        // method's id and submitPayment sends it in the same field used for stored cards. The
        // loading dialog stays up until the submit result or an error closes it.
        String key = RequestParams.getInstance(getActivity()).getStripeKey();
        com.stripe.android.PaymentConfiguration.init(key);
        stripe = new Stripe(getActivity(), key);
        Logger.info("3ds===創建卡");
        com.stripe.android.model.PaymentMethodCreateParams params = com.stripe.android.model.PaymentMethodCreateParams.create(
                new com.stripe.android.model.PaymentMethodCreateParams.Card(cardnum, month, year, cvc)
        );
        stripe.createPaymentMethod(params,
                new ApiResultCallback<com.stripe.android.model.PaymentMethod>() {
                    @Override
                    public void onSuccess(com.stripe.android.model.PaymentMethod paymentMethod) {
                        if (paymentMethod != null) {
                            cardId = paymentMethod.getId();
                            submitPayment();
                        } else {
                            loadingDialog.dismiss();
                            showMessage(getString(R.string.payment_3ds_error2), null, null);
                            Logger.info("3ds===檢查卡返回為空");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.info("3ds===檢查卡出錯" + e.getMessage());
                        loadingDialog.dismiss();
                        showMessage(e.getMessage(), null, null);
                    }
                }
        );
    }

    //=================================
    //=========== 网络请求 ==========
    //=================================

    /**
     * 验证指纹
     */
    private void requestInitOrder() {
        loadingDialog.show();
        // Sends the stored fingerprint value for server-side checking. The reply arrives as
        // TaskOrMethod_User_Check_Fingerprint, which continues to payment.
        HashMap<String, Object> p = RequestParams.fingerprintCheckParams(RequestParams.getInstance(getActivity()).getFingerprint());
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    /**
     * 验证支付密码，未设置时跳转设置
     */
    private void verifyPayPasswordAndSubmit() {
        JSONObject userInfo = RequestParams.getInstance(getActivity()).loadUserInfo();
        // A "pay_pwd" value of 1 means a payment password exists. The grid is cleared before any
        // check, so a short or rejected entry has to be typed again from empty. Example: five
        // digits give the enter-password toast and no request.
        if (userInfo.optJSONObject("user").optInt("pay_pwd") == 1) {
            String pwd = passwordEdit.getPassWord().toString();
            if (TextUtils.isEmpty(pwd)) {
                ToastUtils.showRes(R.string.pay_enter_password);
            } else {
                passwordEdit.setPassword("");
                if (pwd.length() < 6) {
                    ToastUtils.showRes(R.string.pay_enter_password);
                } else {
                    loadingDialog.show();
                    HashMap<String, Object> p = RequestParams.checkPayPwdParams(pwd);
                    RequestParams.getInstance(getActivity()).startTask(p, this);
                }
            }
        } else {
            // Without a payment password, the setup screen opens under request 1001. No branch in
            // onActivityResult handles 1001, so returning from it does not resume payment.
            passwordEdit.setPassword("");
            Intent intent = new Intent(getActivity(), ParentRegisterActivity.class);
            intent.putExtra("type_tag", 6);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * 0元支付，直接走支付
     */
    private void submitZeroAmountPayment() {
        // Used when the amount is zero. It sends order, coupon and channel with no card. The
        // reply, TaskType_Order_SubmitZeroPay, reports success with the code "0".
        HashMap<String, Object> p = RequestParams.zeroPayParams(orderId, couponId, payCode);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    private void requestCardAction(String orderId, String paymentCode) {
        loadingDialog.show();
        // Asks the server for the order's amount under this method and the current coupon. The
        // reply replaces orderInfo in onResult2.
        HashMap<String, Object> p = RequestParams.orderAmountParams(orderId, paymentCode, couponId);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    private void submitPayment() {
        Logger.info("提交支付" + orderId + ":" + cardId + ":" + amount);
        hasPendingSubmit = false;
        // cardId is either a stored card's id or the PaymentMethod id from createStripeCard. The
        // reply, TaskType_Pay_Submit, closes the dialog and reports success.
        HashMap<String, Object> p = RequestParams.paySubmitParams(payCode, null, orderId, cardId, amount, couponId);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    private void requestPayOrder() {
        loadingDialog.show();
        // Requests channel-specific payment data for the wallet codes. onResult2 hands that data
        // to the matching SDK or web link.
        HashMap<String, Object> p = RequestParams.orderPrepayParams(payCode, orderId, amount, couponId);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    private void requestPayByCode() {
        loadingDialog.show();
        // Used for the FPS codes. The reply carries either a "url" for the QR-entry screen or
        // "imgs" for the QR display screen.
        HashMap<String, Object> p = RequestParams.payToFpsParams(orderId, payCode);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    private void requestTapAndGoSubmit() {
        loadingDialog.show();
        // Sends the data kept from the Tap & Go prepay step once PaymentActivity reports SDK
        // success. The reply is TaskType_SubmitTapAndGoPay.
        HashMap<String, Object> p = RequestParams.tapAndGoSubmitParams(tapAndGoData);
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    public void setResultListener(PaymentResultListener listener) {
        resultListener = listener;
    }

    /**
     * Does nothing when detached, since the dialog needs an activity. A null listener leaves the
     * MsgDialog default for that button.
     */
    protected void showMessage(String msg, MsgDialog.ConfirmListener submitListener, MsgDialog.CancelListener cancelListener) {
        if (getActivity() != null) {
            try {
                MsgDialog msgDialog = new MsgDialog(getActivity(), null, null, msg);
                if (submitListener != null) {
                    msgDialog.setConfirmListener(submitListener);
                }
                if (cancelListener != null) {
                    msgDialog.setCancelListener(cancelListener);
                }
                msgDialog.showCentered();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //=================================
    //================ 接口 ================
    //=================================
    @Override
    public void onResult2(ApiTask.TaskType task, Object result) {
        // Results that arrive after the fragment has left its activity are dropped, so nothing
        // touches views or getActivity on a detached fragment.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // Any Error result ends the loading dialog and shows its message. A failed repricing also
        // clears the method and coupon selection. With isAmountMode false and payCode empty, the
        // next submit tap opens method selection instead of paying.
        if (result instanceof Error) {
            loadingDialog.dismiss();
            if (task == ApiTask.TaskType.TaskType_Order_Amount) {
                //重置支付方式
                isAmountMode = false;
                payCode = "";
                payModeText.setText("");
                payModeText.setTextColor(Color.parseColor("#282828"));
                payModeImage.setVisibility(View.GONE);
                pwdModeText.setText("");

                //重置优惠券信息
                couponId = "";
                selectedCoupon = null;
                couponNameText.setText("");
            }
            showMessage(((Error) result).getMessage(), null, null);
            return;
        }

        // data stays null for non-JSON results. The cases that use it without a check assume the
        // server replied with an object.
        JSONObject data = null;
        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }

        switch (task) {
            case TaskType_Pay_Submit: {
                // The dialog closes before the listener is called, so the listener's work runs
                // after the sheet has been dismissed.
                loadingDialog.dismiss();
                RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                dismiss();
                if (resultListener != null) {
                    resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), payCode, orderId);
                }
                break;
            }

            case TaskType_Order_PayToFPS: {
                // The QR-entry screen is started from the activity, so its result goes to the
                // activity's onActivityResult. The other FPS codes use the fragment's request code
                // REQUEST_PAY_FPS. In that case the loading dialog is left up, and onStop closes
                // it once the new screen covers this one.
                if (payCode.equals(CODE_FPS_QR)) {
                    Intent intent = new Intent(getActivity(), HkiclEntryActivity.class);
                    intent.putExtra("url", data.optString("url"));
                    getActivity().startActivityForResult(intent, REQUEST_HKICL);
                    loadingDialog.dismiss();
                } else {
                    Intent intent = new Intent(getActivity(), PayFpsQrActivity.class);
                    intent.putExtra("orderid", orderId);
                    intent.putExtra("code", payCode);
                    intent.putExtra("name", orderInfo.optString("name"));
                    intent.putExtra("amount", amount);
                    intent.putExtra("imgs", data.optString("imgs"));
                    startActivityForResult(intent, REQUEST_PAY_FPS);
                    getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                }
                break;
            }

            case TaskOrMethod_User_Check_Fingerprint: {
                // Same continuation as the password check. A zero amount pays directly. A stored
                // card is submitted. A new card is first turned into a Stripe PaymentMethod, but
                // only when its expiry contains "/".
                if (isAmountZero()) {
                    submitZeroAmountPayment();
                } else {
                    if (isCardMode) {
                        submitPayment();
                    } else {
                        if (!TextUtils.isEmpty(cardExpiry) && cardExpiry.contains("/")) {
                            // Example: expiry "08/27" splits into month 8 and year 27. Spaces are
                            // stripped from the number before it is sent.
                            String[] temp = cardExpiry.split("/");
                            createStripeCard(cardNumber.replaceAll(" ", ""), Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), cardCvc);
                        }
                    }
                }
                break;
            }

            case TaskType_Order_Prepay: {
                loadingDialog.dismiss();
                // Continues only when the response has a non-empty "data" field. Each if below
                // checks payCode separately, and at most one of them matches.
                if (data != null && !TextUtils.isEmpty(data.optString("data"))) {
                    if (payCode.equals(CODE_GFB)) {
                        final String payInfo = data.optString("data");
                        // payV2 blocks, so it runs on a new thread with the activity. The result
                        // map is posted to payHandler as message 1.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(getActivity());
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                    if (payCode.equals(CODE_WECHAT)) {
                        // The outcome returns later as the WX_PAY_RESULT broadcast handled by
                        // resultReceiver.
                        WeChatPayHelper.pay(getActivity(), data.optJSONObject("data"));
                        awaitingWeChatResult = true;
                    }
                    if (payCode.equals(CODE_TNG)) {
                        // Checks for the Tap & Go app package first. The prepay data is kept in
                        // tapAndGoData because the later server submission in
                        // requestTapAndGoSubmit needs it.
                        if (!CommonUtils.isPackageInstalled(getActivity(), "com.qualevia.tapngo")) {
                            ToastUtils.showText(getString(R.string.not_instanll_tapandgo));
                        } else {
                            TapAndGoHelper tapAndGoHelper = new TapAndGoHelper(getActivity());
                            tapAndGoHelper.setListener(new TapAndGoHelper.TapAndGoListener() {
                                @Override
                                public void onFailure(com.qualevia.tapngosdk.b_2 response) {
                                    ToastUtils.showText(response.c());
                                }
                            });
                            tapAndGoData = data.optString("data");
                            tapAndGoHelper.pay(tapAndGoData, amount, "HKD", "remark", "notifyUrl");
                        }
                    }
                    // The payment object's "webLink" is opened in a browser through openWebLink.
                    if (payCode.equals(CODE_PAYME)) {
                        // The PayMe outcome comes back through deliver when the web flow
                        // returns to the host.
                        openWebLink(data.optJSONObject("data").optString("webLink"));
                    }
                }
                break;
            }
            case TaskType_SubmitTapAndGoPay: {
                // Final step of the Tap & Go path. The loading dialog is not closed here; dismiss
                // closes it.
                RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                dismiss();
                if (resultListener != null) {
                    resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), payCode, orderId);
                }
                break;
            }
            case TaskType_Card_List: {
                loadingDialog.dismiss();
                try {
                    // Reloads saved cards, for example after one was bound. A missing list becomes
                    // an empty array so the loops below can run.
                    masterCards = data.optJSONObject("data").optJSONArray("list");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (masterCards == null) {
                    masterCards = new JSONArray();
                }
                //选中刚添加的卡
                for (int j = 0; j < masterCards.length(); j++) {
                    // Selects the card whose id equals pendingCardId, the id returned from the
                    // add-card screen, and switches to stored-card mode with its label and icon.
                    if (masterCards.optJSONObject(j).optString("cardid").equals(pendingCardId)) {
                        try {
                            masterCards.optJSONObject(j).put("isCheck", 1);
                            selectedPayMethod = masterCards.optJSONObject(j);
                            selectedPayMethod.put("isCard", 1);
                            isCardMode = true;
                            payCode = PayDetailFragment.CODE_MASTERCARD;
                            isAmountMode = true;
                            cardId = masterCards.optJSONObject(j).optString("cardid");
                            payModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(j).optString("last4") + ")");
                            pwdModeText.setText(payChannels.optJSONObject(0).optString("name") + "(" + masterCards.optJSONObject(j).optString("last4") + ")");
                            payModeText.setTextColor(Color.parseColor("#282828"));
                            payModeImage.setVisibility(View.VISIBLE);
                            payModeImage.setImageResource(R.drawable.payicon_master);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                masterCardAdapter.setData(masterCards);
                try {
                    // The refreshed list is also stored under the first channel's "cardlist". All
                    // channel checks are then cleared, because a card or nothing is now selected.
                    payChannels.optJSONObject(0).put("cardlist", masterCards);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int j = 0; j < payChannels.length(); j++) {
                    try {
                        payChannels.optJSONObject(j).put("isCheck", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                modeAdapter.setData(payChannels);
                checkImage.setVisibility(View.GONE);

                if (masterCards.length() > 0) {
                    listLine.setVisibility(View.GONE);
                    addCardLayout.setVisibility(View.VISIBLE);
                    modeBottomLine.setVisibility(View.VISIBLE);
                } else {
                    addCardLayout.setVisibility(View.GONE);
                    modeBottomLine.setVisibility(View.GONE);
                }
                // If the method list is still open, the screen slides back first and repricing
                // waits 500 ms so it does not start mid-animation. Otherwise it reprices at once.
                if (modeDetailLayout.getVisibility() == View.VISIBLE) {
                    orderDetailLayout.startAnimation(slideLeftToLeftIn);
                    orderDetailLayout.setVisibility(View.VISIBLE);
                    modeDetailLayout.startAnimation(slideLeftToRight);
                    modeDetailLayout.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCardAction(orderId, payCode);
                        }
                    }, 500);
                } else {
                    requestCardAction(orderId, payCode);
                }
                break;
            }
            case TaskType_Order_Amount: {
                loadingDialog.dismiss();
                // orderInfo takes the recalculated order, and later reads such as data_type and
                // name in the success paths use it.
                orderInfo = data;
                if (data != null) {
                    amount = data.optString("amount");
                    originalAmount = orderInfo.optString("original_amount");
                    totalMoneyText.setText(amount);
                    //同步更新密码界面的只读数据
                    pwdPriceText.setText(data.optString("label_amount"));
                    // Rebuilds the fee line from the new rate and money, for example "3%+5",
                    // through the admin-expense format string.
                    pwdRateText.setText(String.format(getString(R.string.payment_admin_expense_num), data.optString("service_rate") + "+" + orderInfo.optString("service_money")));
                    pwdAmountText.setText("$" + amount);
                    payItemsAdapter.setData(data.optJSONArray("items"));
                    //初始化优惠券数据
                    if (TextUtils.isEmpty(couponId)) {
                        // The coupon list is refreshed only when no coupon is chosen, so an active
                        // choice keeps the list it was picked from. TextUtils.isEmpty treats null
                        // and "" alike.
                        this.coupons = orderInfo.optJSONArray("coupon_list");
                    }
                    if (selectedCoupon != null) {
                        couponCheckText.setVisibility(View.VISIBLE);
                        if (selectedCoupon.optInt("rule_type") == 3) {
                            couponNameText.setVisibility(View.GONE);
                            couponModeLayout.setVisibility(View.GONE);
                            couponAmountLayout.setVisibility(View.GONE);
                            couponExperienceLayout.setVisibility(View.VISIBLE);
                        } else {
                            couponNameText.setText(selectedCoupon.optString("name"));
                            couponNameText.setTextColor(Color.parseColor("#282828"));
                            if (selectedCoupon != null) {
                                if (selectedCoupon.optInt("rule_type") == 1) {
                                    couponAmountText.setText("$" + selectedCoupon.optString("amount"));
                                } else {
                                    // Same percentage rule as initData without the suffix:
                                    // discount 80 shows "20%".
                                    couponAmountText.setText((100 - selectedCoupon.optInt("discount")) + "%");
                                }
                            }
                            couponModeLayout.setVisibility(View.VISIBLE);
                            couponAmountLayout.setVisibility(View.VISIBLE);
                            // Unlike initData, this switch also covers the FPS QR code, and it
                            // uses the payment icon for saved cards.
                            switch (payCode) {
                                case CODE_MASTERCARD:
                                    couponModeImage.setImageResource(R.drawable.payicon_master);
                                    break;
                                case CODE_CARD:
                                    couponModeImage.setImageResource(R.drawable.payicon_card);
                                    break;
                                case CODE_GFB:
                                    couponModeImage.setImageResource(R.drawable.payicon_gfb);
                                    break;
                                case CODE_WECHAT:
                                    couponModeImage.setImageResource(R.drawable.payicon_we);
                                    break;
                                case CODE_FPS:
                                    couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                                case CODE_TNG:
                                    couponModeImage.setImageResource(R.drawable.payicon_tng);
                                    break;
                                case CODE_PAYME:
                                    couponModeImage.setImageResource(R.drawable.payicon_payme);
                                    break;
                                case CODE_FPS_DIRECT:
                                    couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                                case CODE_FPS_QR:
                                    couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                            }
                        }
                    } else {
                        couponCheckText.setVisibility(View.GONE);
                        // Recounts coupons with status 1 from the possibly refreshed list, in the
                        // same way as initData.
                        int count = 0;
                        if (coupons != null) {
                            for (int i = 0; i < coupons.length(); i++) {
                                if (coupons.optJSONObject(i).optInt("status") == 1) {
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            couponNameText.setText(count + getActivity().getString(R.string.coupon_available));
                        } else {
                            couponNameText.setText(R.string.coupon_none);
                        }
                        couponNameText.setTextColor(Color.parseColor("#DB8526"));
                        couponModeLayout.setVisibility(View.GONE);
                        couponAmountLayout.setVisibility(View.GONE);
                        couponExperienceLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TaskOrMethod_Check_Pay_Pwd: {
                if (isAmountZero()) {
                    // Reached after the server accepts the payment password; it branches like the
                    // fingerprint case above.
                    submitZeroAmountPayment();
                } else {
                    if (isCardMode) {
                        submitPayment();
                    } else {
                        if (!TextUtils.isEmpty(cardExpiry) && cardExpiry.contains("/")) {
                            String[] temp = cardExpiry.split("/");
                            createStripeCard(cardNumber.replaceAll(" ", ""), Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), cardCvc);
                        }
                    }
                }
                break;
            }
            // The listener receives "0" as the channel code instead of payCode.
            case TaskType_Order_SubmitZeroPay: {//零元支付
                loadingDialog.dismiss();
                RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                dismiss();
                if (resultListener != null) {
                    resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), "0", orderId);
                }
                break;
            }
            // Follows the PayMe query started in deliver. Reaching this case means the query did
            // not return an Error, so the payment is reported as successful.
            case TaskType_Order_Pay_Query: {
                loadingDialog.dismiss();
                RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                dismiss();
                if (resultListener != null) {
                    resultListener.onPaySuccess(amount, orderInfo.optInt("data_type"), payCode, orderId);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The remaining TaskCallback methods are not needed by this flow and do nothing.
     */
    @Override
    public void onStart2(ApiTask.TaskType task) {
    }

    @Override
    public void onResultWithTag(ApiTask.TaskType task, Object result1, Object result2) {

    }

    @Override
    public void onCancel2(ApiTask.TaskType task) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType task, int progress, int total) {

    }

    public void openWebLink(String url) {
        // Only http and https links are opened. Anything else, including an empty link, toasts the
        // missing-link text.
        if (!TextUtils.isEmpty(url) &&
                (url.startsWith("http://")
                        || url.startsWith("https://"))) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (ActivityNotFoundException e1) {
                // If no activity handles the view intent, it retries with the built-in browser
                // component. If that also fails, it shows the no-browser toast.
                try {
                    Intent i = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    i.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    startActivity(i);
                } catch (Exception ignore) {
                    ToastUtils.showRes(R.string.payment_web_null);
                }
            }
        } else {
            ToastUtils.showRes(R.string.payment_link_null);
        }
    }

    @Override
    public void deliver(Intent data) {
        // Called by PaymentActivity with the intent it received. Any loading spinner from the flow
        // that left the app is closed first.
        loadingDialog.dismiss();
        if (payCode.equals(PayDetailFragment.CODE_PAYME)) {
            Uri uri = data.getData();
            // For PayMe, the return URI carries "status" and "orderId" query parameters. The local
            // orderId hides the field, so the query uses the id from the URI. Status "32" shows a
            // failure message; any other status starts a server query.
            String status = uri.getQueryParameter("status");
            String orderId = uri.getQueryParameter("orderId");
            if (status.equals("32")) {
                showMessage("支付失敗", null, null);
            } else {
                loadingDialog.show();
                HashMap<String, Object> p = RequestParams.payQueryParams(orderId);
                RequestParams.getInstance(getActivity()).startTask(p, this);
            }
            return;
        }
        // For other channels, the listener is told the payment is waiting when pending3dsInfo is
        // set and the fragment is still attached. The dialog is closed in every non-PayMe case.
        if (pending3dsInfo != null) {
            if (resultListener != null && isAdded()) {
                resultListener.onPayWaiting(getString(R.string.payment_3ds_waiting));
            }
        }
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful returns are processed; a cancelled sub-screen leaves the selection as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_CARD) {
                // Adding a card changes the method, so the coupon is cleared before either branch.
                couponId = "";
                selectedCoupon = null;
                // No "cardNum" extra means the card was stored by the add-card screen. Its
                // "cardid" becomes pendingCardId, and the card list is reloaded 500 ms later so
                // the Card_List result can select it.
                if (intent == null || TextUtils.isEmpty(intent.getStringExtra("cardNum"))) {
                    //已绑定的卡，刷新卡列表
                    pendingCardId = intent == null ? null : intent.getStringExtra("cardid");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCardList();
                        }
                    }, 500);
                    return;
                }
                // A typed card is held in memory for createStripeCard at submit time. isCardMode
                // is false because there is no stored cardId yet, and payCode comes from the
                // returned "code".
                isCardMode = false;
                isAmountMode = true;
                cardNumber = intent.getStringExtra("cardNum");
                cardholderName = intent.getStringExtra("userName");
                cardExpiry = intent.getStringExtra("expDate");
                cardCvc = intent.getStringExtra("cardCVC");
                payCode = intent.getStringExtra("code");
                // Takes the last four characters of the card number. For example, "1234 5678 9012
                // 3456" gives "3456". The number needs at least four characters.
                String number = intent.getStringExtra("cardNum").substring(intent.getStringExtra("cardNum").length() - 4, intent.getStringExtra("cardNum").length());

                payModeText.setTextColor(Color.parseColor("#282828"));
                pwdModeText.setText(intent.getStringExtra("name") + "(" + number + ")");

                payModeImage.setVisibility(View.VISIBLE);
                if (payCode.equals(CODE_CARD)) {
                    payModeImage.setImageResource(R.drawable.payicon_card);
                    payModeText.setText(intent.getStringExtra("name") + "(" + number + ")");

                } else {
                    payModeImage.setImageResource(R.drawable.payicon_master);
                    payModeText.setText(intent.getStringExtra("name") + "(" + number + ")");
                }
                // Checks the channel whose code string equals the returned payCode, makes it
                // selectedPayMethod and unchecks every other channel and every saved card.
                for (int i = 0; i < payChannels.length(); i++) {
                    try {
                        payChannels.optJSONObject(i).put("isCheck", 0);
                        if (payChannels.optJSONObject(i).optString("code").equals(payCode)) {
                            payChannels.optJSONObject(i).put("isCheck", 1);
                            selectedPayMethod = payChannels.optJSONObject(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                modeAdapter.setData(payChannels);
                for (int j = 0; j < masterCards.length(); j++) {
                    try {
                        masterCards.optJSONObject(j).put("isCheck", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                masterCardAdapter.setData(masterCards);
                //更新
                if (modeDetailLayout.getVisibility() == View.VISIBLE) {
                    // If the method list is open, it waits 500 ms for this screen to settle,
                    // slides back, then waits another 500 ms before repricing. Otherwise it only
                    // waits 500 ms and reprices.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            orderDetailLayout.startAnimation(slideLeftToLeftIn);
                            orderDetailLayout.setVisibility(View.VISIBLE);
                            modeDetailLayout.startAnimation(slideLeftToRight);
                            modeDetailLayout.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestCardAction(orderId, payCode);
                                }
                            }, 500);
                        }
                    }, 500);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCardAction(orderId, payCode);
                        }
                    }, 500);
                }
            }
            if (requestCode == REQUEST_PAY_FPS) {
                if (intent != null) {
                    // The FPS screen reports completion through "isFinal". Only then are the
                    // channel saved and onPayDone called. The dialog closes either way.
                    boolean isFinal = intent.getBooleanExtra("isFinal", false);
                    if (isFinal) {
                        RequestParams.getInstance(getActivity()).saveChannel(selectedPayMethod);
                        if (resultListener != null) {
                            resultListener.onPayDone(amount);
                        }
                    }
                }
                dismiss();
            }
            if (requestCode == REQUEST_COUPON) {
                try {
                    // The coupon screen returns the whole list and the chosen coupon as JSON
                    // strings. A parse failure keeps the earlier values. The order is then
                    // repriced with the new coupon id.
                    coupons = new JSONArray(intent.getStringExtra("couponArray"));
                    selectedCoupon = new JSONObject(intent.getStringExtra("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (selectedCoupon != null) {
                    couponId = selectedCoupon.optString("id");
                }
                loadingDialog.show();
                HashMap<String, Object> p = RequestParams.orderAmountParams(orderId, payCode, couponId);
                RequestParams.getInstance(getActivity()).startTask(p, this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.order_show_image_close: {
                dismiss();
                break;
            }
            case R.id.order_show_pay_submit: {
                // Before a method is priced, the submit button opens the add-card screen when a
                // card code is set, and otherwise opens method selection.
                if (!isAmountMode) {
                    // Here selectedPayMethod must be set, because its code and name fill the
                    // add-card extras.
                    if (payCode.equals(CODE_MASTERCARD)) {
                        // 点击添加银行卡
                        Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                        intent.putExtra("pageType", 2);
                        intent.putExtra("cardTip", getString(R.string.payment_card_tips3));
                        intent.putExtra("code", selectedPayMethod.optString("code"));
                        intent.putExtra("name", selectedPayMethod.optString("name"));
                        startActivityForResult(intent, REQUEST_ADD_CARD);
                        getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                        return;
                    }
                    if (payCode.equals(CODE_CARD)) {
                        // 点击添加银行卡
                        Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                        intent.putExtra("pageType", 2);
                        intent.putExtra("cardTip", getString(R.string.payment_card_tips4));
                        intent.putExtra("code", selectedPayMethod.optString("code"));
                        intent.putExtra("name", selectedPayMethod.optString("name"));
                        startActivityForResult(intent, REQUEST_ADD_CARD);
                        getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                        return;
                    }
                    //切换到支付方式选择页面
                    orderDetailLayout.startAnimation(slideLeftToLeft);
                    orderDetailLayout.setVisibility(View.GONE);
                    modeDetailLayout.startAnimation(slideRightToLeft);
                    modeDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    // Card payments. A stored card needs a payment password, then uses fingerprint
                    // if "has_fingerprint" is 1 and the grid otherwise. A typed card goes straight
                    // to the zero-amount path or to Stripe without a password.
                    if (payCode.equals(CODE_MASTERCARD) || payCode.equals(CODE_CARD)) {
                        if (isCardMode) {
                            if (RequestParams.getInstance(getActivity()).loadUserInfo().optJSONObject("user").optInt("pay_pwd") == 1) {
                                // FingerprintHelper reports through fingerprintCallback. Its
                                // success path calls requestInitOrder, which continues in
                                // onResult2.
                                if (RequestParams.getInstance(getActivity()).loadUserInfo().optJSONObject("user").optInt("has_fingerprint") == 1) {
                                    // 指纹验证
                                    FingerprintHelper.authenticate(getActivity(), fingerprintCallback, null);
                                } else {
                                    // 支付密码界面
                                    orderDetailLayout.startAnimation(slideLeftToLeft);
                                    orderDetailLayout.setVisibility(View.GONE);
                                    passwordInputLayout.startAnimation(slideRightToLeft);
                                    passwordInputLayout.setVisibility(View.VISIBLE);
                                    // Grid focus waits 250 ms, so the keyboard request comes after
                                    // the slide-in starts.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            passwordEdit.requestInput();
                                        }
                                    }, 250);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), ParentRegisterActivity.class);
                                intent.putExtra("type_tag", 6);
                                startActivityForResult(intent, 1001);
                            }
                        } else {
                            if (isAmountZero()) {
                                loadingDialog.show();
                                submitZeroAmountPayment();
                            } else {
                                //开始检查卡片
                                if (!TextUtils.isEmpty(cardExpiry) && cardExpiry.contains("/")) {
                                    // Nothing happens for a typed card whose expiry lacks "/",
                                    // since the loading dialog is shown only inside this check.
                                    loadingDialog.show();
                                    String[] temp = cardExpiry.split("/");
                                    createStripeCard(cardNumber.replaceAll(" ", ""), Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), cardCvc);
                                }
                            }
                        }
                    }
                    // Wallet codes use prepay and FPS codes use the QR request. A zero amount pays
                    // directly in both groups, and the card codes above never match these lists.
                    if (payCode.equals(CODE_GFB) || payCode.equals(CODE_WECHAT) || payCode.equals(CODE_TNG) || payCode.equals(CODE_PAYME)) {
                        if (isAmountZero()) {
                            loadingDialog.show();
                            submitZeroAmountPayment();
                        } else {
                            requestPayOrder();
                        }
                    } else if (payCode.equals(CODE_FPS) || payCode.equals(CODE_FPS_DIRECT) || payCode.equals(CODE_FPS_QR)) {
                        if (isAmountZero()) {
                            loadingDialog.show();
                            submitZeroAmountPayment();
                        } else {
                            requestPayByCode();
                        }
                    }
                }
                break;
            }
            case R.id.pay_mode_layout: {
                //切换页面
                orderDetailLayout.startAnimation(slideLeftToLeft);
                orderDetailLayout.setVisibility(View.GONE);
                modeDetailLayout.startAnimation(slideRightToLeft);
                modeDetailLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.pay_coupon_layout: {
                //打开优惠券选择页面
                Intent intent = new Intent(getActivity(), PaymentCouponSelectActivity.class);
                // The coupon screen gets the order, the current channel and the coupon list, or an
                // empty JSON array when no list has been loaded.
                intent.putExtra("orderId", orderId);
                intent.putExtra("payCode", payCode);
                intent.putExtra("data", coupons == null ? new JSONArray().toString() : coupons.toString());
                startActivityForResult(intent, REQUEST_COUPON);
                getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                break;
            }
            case R.id.mode_back_img: {
                //切换页面
                orderDetailLayout.startAnimation(slideLeftToLeftIn);
                orderDetailLayout.setVisibility(View.VISIBLE);
                modeDetailLayout.startAnimation(slideLeftToRight);
                modeDetailLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.password_back_img: {
                // The spinner is shown for 250 ms, then the slide back starts 100 ms after it
                // closes. The grid is cleared right away so no digits are left when the screen
                // reopens.
                loadingDialog.show();
                //切换页面
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderDetailLayout.startAnimation(slideLeftToLeftIn);
                                orderDetailLayout.setVisibility(View.VISIBLE);
                                passwordInputLayout.startAnimation(slideLeftToRight);
                                passwordInputLayout.setVisibility(View.GONE);
                            }
                        }, 100);
                    }
                }, 250);
                passwordEdit.setPassword("");
                break;
            }
            case R.id.password_submit_btn: {
                //密码支付
                verifyPayPasswordAndSubmit();
                break;
            }
            case R.id.password_put_forget_password: {//忘记支付密码
                // Opens password recovery under request 1006. onActivityResult has no branch for
                // 1006.
                Intent intent = new Intent(getActivity(), ForgetPwdActivity.class);
                intent.putExtra("pageType", 3);
                startActivityForResult(intent, 1006);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The receiver is registered on the activity in onCreate and removed in onDestroy, so it lives
     * as long as the fragment. From API 33 it is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from within the app reach it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WX_PAY_RESULT");
        intentFilter.addAction("MASTERCARD_BIND_RESULT");
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(resultReceiver, intentFilter);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a full-width sheet anchored to the bottom with a 470 dp height converted to
        // pixels. The window is kept in dialogWindow so onStart and onStop can switch its
        // animation.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_payment_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        dialogWindow.setBackgroundDrawable(null);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = DensityUtils.dpToPx(getActivity(), 470);
        dialogWindow.setAttributes(lp);

        // Order matters: bindViews creates the views and adapters that initData fills.
        bindViews(dialog);
        initData();
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the activity that was used for registration in onCreate.
        getActivity().unregisterReceiver(resultReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning while the fragment is paused. onResume restarts it if the fingerprint
        // prompt is still showing.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            FingerprintHelper.authenticate(getActivity(), fingerprintCallback, null);
        }
        // Returning to the fragment while a WeChat payment was pending only clears the waiting
        // flag. The outcome still comes from the broadcast.
        if (CODE_WECHAT.equals(payCode) && awaitingWeChatResult) {
            awaitingWeChatResult = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The slide animation is removed in onStop and restored here 200 ms after restart. The
        // window comes back from another screen without the entry slide, and a later dismiss still
        // slides out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogWindow.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // Also closes any loading spinner, since the user has moved to another screen or app.
        dialogWindow.setWindowAnimations(R.style.AnimBottomNone);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Reloads saved cards. The result is handled as TaskType_Card_List, which selects
     * pendingCardId and reprices.
     */
    public void requestCardList() {
        loadingDialog.show();
        HashMap<String, Object> p = RequestParams.cardListParams();
        RequestParams.getInstance(getActivity()).startTask(p, this);
    }

    /**
     * Closes the spinner and the fingerprint prompt first so neither outlives the sheet.
     * Exceptions from dismissing are caught and printed.
     */
    @Override
    public void dismiss() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                fingerprintDialog.dismiss();
            }
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // 通过反射把本实例的 mDismissed、mShownByMe 设为 false
        try {
            // Resetting these DialogFragment fields lets a previously dismissed instance be shown
            // again. If either field is not found, the exception is printed and showing continues.
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);

            Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss lets the fragment be added even after the activity's state has
        // been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Callbacks to the code that opened the sheet. onPaySuccess comes from server-confirmed
     * submissions and from the Alipay and WeChat success paths. onPayDone comes from host
     * verification and finished FPS screens. onPayWaiting comes from deliver.
     */
    public interface PaymentResultListener {
        /**
         * Receives the amount at the time of success, the order's data_type, the channel code ("0"
         * for zero-amount payment) and the order id.
         */
        void onPaySuccess(String amount, int dataType, String code, String orderId);

        void onPayDone(String amount);

        void onPayWaiting(String message);
    }
}

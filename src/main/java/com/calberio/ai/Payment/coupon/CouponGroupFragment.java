/*
 * Shows the user's coupon groups in a paged, pull-to-refresh list, with a coupon-code header, an
 * advertising banner and an empty-state layout. Each startRefresh, from onResume or when the page
 * becomes visible, reaches onRefresh. onRefresh resets paging and sets isRefreshing, then
 * loadCouponGroups starts a request with this fragment as the callback. onResult2 then replaces or
 * extends couponGroupList, advances pageIndex and redraws the adapter, empty layout and banner.
 * The code-submit and hub buttons also start tasks whose results come back through onResult2.
 * isRefreshing decides how an arriving list result is read, so it must be set before each request
 * is started.
 */
package com.calberio.ai.Payment.coupon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.model.ApiTask;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.utils.widget.banner.loader.BannerImageLoader;

import com.utils.widget.banner.listener.OnBannerClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponGroupFragment extends BaseFragment implements View.OnClickListener {

    private EditText codeEdit;
    private TextView codeSubmitTv, couponExpiredTv, couponHubTv;
    private FullListView listView;
    private PaymentCouponGroupAdapter adapter;
    private View headerView, footerView;
    private LinearLayout emptyLayout;

    /**
     * Set by the list listener before each request. true means the next list result replaces the
     * list (pull-to-refresh), and false means it is appended as the next page (load-more).
     */
    private boolean isRefreshing;
    /**
     * One-based page to request next. It is reset to 1 on refresh and incremented only when a full
     * page arrives. Example with pageSize 5: a refresh returns 5 groups, so pageIndex becomes 2. A
     * load-more then returns 3, so it stays 2 and load-more is turned off.
     */
    private int pageIndex = 1;
    /**
     * The page index in use before the latest refresh, put back if that refresh fails.
     */
    private int pageIndexBeforeRefresh = 1;
    /**
     * Sent as the page size. Any page shorter than this, or a missing list, ends paging.
     */
    private int pageSize = 5;

    /**
     * Builds the code-entry header and the hub-link footer. initListView calls it after listView
     * is assigned and before setAdapter.
     */
    private void addHeaderAndFooter() {
        headerView = View.inflate(activity, R.layout.list_head_coupon, null);
        codeEdit = headerView.findViewById(R.id.coupon_code_edit);
        codeSubmitTv = headerView.findViewById(R.id.coupon_code_submit);
        codeEdit.setBackground(DrawableUtils.createStrokeDrawable(getActivity(), 5, Color.WHITE, Color.parseColor("#E5E5E5"), 1));
        codeSubmitTv.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#E99D3D"), 5));
        codeSubmitTv.setOnClickListener(this);
        listView.addHeader(headerView);

        footerView = View.inflate(activity, R.layout.list_foot_coupon, null);
        TextView couponGoTv = footerView.findViewById(R.id.coupon_go_tv);
        couponGoTv.setBackground(DrawableUtils.createStrokeDrawable(getActivity(), 20, Color.WHITE, Color.parseColor("#DB8526"), 1));
        couponGoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same hub URL as openCouponHub from the session values in
                // RequestParams plus the app version name. It then opens the URL directly, without
                // the QR-setting check the coupon_hub_tv button goes through.
                RequestParams mRequestParams = RequestParams.getInstance(activity);
                String studentid = mRequestParams.getUserId();
                String token = mRequestParams.getToken();
                String schoolCode = mRequestParams.getSchoolCode();
                String Accept_Language =  mRequestParams.getLanguage();

                Intent intent = new Intent(activity, CouponsHubActivity.class);
                intent.putExtra("url", AppConfig.couponsHubUrl +
                        "?schoolCode=" +
                        schoolCode +
                        "&token=" +
                        token +
                        "&studentid=" +
                        studentid +
                        "&Accept-Language=" +
                        Accept_Language +
                        "&version=" +
                        DialogUtils.getVersionName(activity));

                startActivity(intent);
            }
        });
    }

    /**
     * Connects list gestures to loading. Item clicks and scroll changes are ignored.
     */
    private FullListView.OnListListener onListListener = new FullListView.OnListListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

        @Override
        public void onRefresh() {
            // Saved so onResult2 can restore the paging position if this refresh fails.
            pageIndexBeforeRefresh = pageIndex;
            pageIndex = 1;
            isRefreshing = true;
            loadCouponGroups();
        }

        @Override
        public void onLoadMore() {
            // pageIndex is left alone because onResult2 already advanced it after the last full
            // page.
            isRefreshing = false;
            loadCouponGroups();
        }

        @Override
        public void onScrollStateChanged(int newState) {}
    };

    private void initListView() {
        // listView must be assigned here before addHeaderAndFooter and onResume use it.
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(onListListener);

        adapter = new PaymentCouponGroupAdapter(activity);
        addHeaderAndFooter();
        listView.setAdapter(adapter);

    }

    private void initView() {
        // Replaces rootView with a freshly inflated layout on each onCreate.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_payment_coupon, null);
        emptyLayout = rootView.findViewById(R.id.null_layout);
        couponExpiredTv = rootView.findViewById(R.id.coupon_expired_tv);
        couponExpiredTv.setOnClickListener(this);
        couponExpiredTv.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EEF1F3"), 50));
        couponHubTv = rootView.findViewById(R.id.coupon_hub_tv);
        couponHubTv.setOnClickListener(this);
        couponHubTv.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EF9420"), 50));
        initListView();
    }

    /**
     * Opens the coupon hub web page. It is reached from the QR-setting result when no code is
     * needed or when the server code matches the stored discount code.
     */
    public void openCouponHub(){
        RequestParams mRequestParams = RequestParams.getInstance(activity);
        String studentid = mRequestParams.getUserId();
        String token = mRequestParams.getToken();
        String schoolCode = mRequestParams.getSchoolCode();
        String Accept_Language =  mRequestParams.getLanguage();

        Intent intent = new Intent(activity, CouponsHubActivity.class);
        intent.putExtra("url", AppConfig.couponsHubUrl +
                "?schoolCode=" +
                schoolCode +
                "&token=" +
                token +
                "&studentid=" +
                studentid +
                "&Accept-Language=" +
                Accept_Language +
                "&version=" +
                DialogUtils.getVersionName(activity));

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseActivity) activity).trackEvent("", "", "enter_calberio_pay_coupon", "");
        initView();
    }

    @Override
    public void onResume() {
        // Every resume triggers a page-1 refresh, so the list reloads after returning from the
        // hub, expired-coupon or scanner screens. This relies on onCreate having already set
        // listView.
        listView.startRefresh();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // listView is null until onCreate has run initView, so an early visibility call skips
            // the refresh.
            if (listView != null) {
                listView.startRefresh();
            }
            // After 500 ms, shows the first-use hint once per logged-in user. The flag is cleared
            // and saved immediately after the dialog is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirstUse firstUse = new AppPreferenceStore().getFirstUse(activity, RequestParams.getInstance(activity).getLoginUserId());
                    if (firstUse.firstCouponQr) {
                        showFirstPaymentDialog();
                        firstUse.firstCouponQr = false;
                        new AppPreferenceStore().saveFirstUse(activity, firstUse);
                    }
                }
            }, 500);
        }
    }

    public void showFirstPaymentDialog() {
        final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_first_payment, null);
        TextView contentTv = view.findViewById(R.id.content_tv);
        // The hint text is chosen by locale. The English text uses non-breaking spaces between
        // words.
        if (RequestParams.isChineseLocale(activity)) {
            contentTv.setText(Html.fromHtml("<font color='#72a410'>新增掃碼領取優惠券</font><br>可點擊右上角的<br>「更多功能」，掃碼領取優惠券"));
        } else {
            contentTv.setText(Html.fromHtml("<font color='#72a410'>Scan\u00a0the\u00a0code\u00a0to\u00a0get\u00a0the\u00a0coupon</font><br>You\u00a0can\u00a0click\u00a0the\u00a0top\u00a0right\u00a0to\u00a0scan\u00a0the\u00a0code\u00a0and\u00a0get\u00a0the\u00a0coupon"));
        }

        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#FFFFFF"), 2));

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The dialog is sized to 280 dp wide and centred after show().
        DialogUtils.setDialogLayout(dialog, activity,  DensityUtils.dp2px(activity, 280), Gravity.CENTER);

        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when the hub requires a discount code that differs from the stored one. The confirm
     * slot carries the cancel label and does nothing. The cancel slot carries the go-scan label
     * and opens the scanner.
     */
    protected void showScanCodeDialog() {
        try {

            MsgDialog msgDialog = new MsgDialog(activity, null, null,
                    getString(R.string.coupon_discout_limit_tip));
            msgDialog.setConfirmText(getString(R.string.cancel));
            msgDialog.setCancelText(getString(R.string.coupon_go_scan));
            msgDialog.setConfirmListener(() -> {});
            msgDialog.setCancelListener(() -> {
                // 扫码图片
                Intent intent = new Intent(activity, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                // Starts the scanner with the getNotice extra, using request code 1005.
                startActivityForResult(intent, 1005);
            });
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Stops if the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }
        // Closes the progress dialog opened by updateActivityState(BaseActivity.DIALOG_LOADING).
        removeDialogById(BaseActivity.DIALOG_LOADING);
        // Ends any refresh or load-more animation, whichever task replied.
        listView.onLoadComplete();

        if (result instanceof Error) {
            // The branch follows isRefreshing, not the task type. After a load-more, any task's
            // error re-enables load-more so the same pageIndex can be retried. After a refresh,
            // only a list error restores pageIndex.
            if (!isRefreshing) {
                listView.setRemoreable(true);
            } else if (taskType == ApiTask.TaskType.TaskType_Coupon_User_Coupon_Group_List) {
                // The old list stays, so paging continues from where it was.
                pageIndex = pageIndexBeforeRefresh;
            }
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        // Results that are neither Error nor JSONObject are ignored.
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
        if (json == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Coupon_User_Coupon_Group_List:

                JSONArray couponGroupList;
                // Load-more path: the new page is appended to the stored groups.
                if (!isRefreshing) {
                    JSONArray list = json.optJSONArray("list");
                    couponGroupList = CommonUtils.mergeJsonArrays(this.couponGroupList, list);
                    if (list == null || list.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        pageIndex++;
                        listView.setRemoreable(true);
                    }
                } else {
                    // Refresh path: the old list is dropped and the new one is built from scratch.
                    couponGroupList = null;

                    // insert bind_card_list ahead
                    JSONArray bind_card_list = json.optJSONArray("bind_card_list");
                    if (bind_card_list != null && bind_card_list.length() > 0) {
                        couponGroupList = new JSONArray();
                        // The synthetic group has isBind, coupon_list and name, the keys
                        // CouponGroupCell reads. It has no image.
                        JSONObject item = new JSONObject();
                        try {
                            item.put("isBind", true);
                            item.put("coupon_list", bind_card_list);
                            item.put("name", getString(R.string.mastercard_binding_discount));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        couponGroupList.put(item);
                    }

                    JSONArray list = json.optJSONArray("list");
                    couponGroupList = CommonUtils.mergeJsonArrays(couponGroupList, list);
                    // Example: a refresh with 1 bind group and 5 listed groups shows 6 rows.
                    // Paging counts only the 5 listed groups, so pageIndex goes from 1 to 2.
                    if (list == null || list.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        pageIndex++;
                        listView.setRemoreable(true);
                    }
                }

                // Stored so the next load-more can merge its page onto this list.
                this.couponGroupList = couponGroupList;

                adapter.setData(couponGroupList);

                // The empty layout shows when the merged list is null or has no entries.
                if (couponGroupList != null && couponGroupList.length() != 0 ) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                // The banner is rebuilt on every list result, including load-more pages. A page
                // without advertising_list hides the banner.
                final JSONArray advertisingList = json.optJSONArray("advertising_list");
                Banner banner = headerView.findViewById(R.id.banner);
                if (advertisingList != null && advertisingList.length() > 0) {
                    headerView.findViewById(R.id.titleView).setVisibility(View.GONE);
                    banner.setVisibility(View.VISIBLE);

                    // banner keeps a 428:137 aspect ratio across the screen width
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) banner.getLayoutParams();
                    // The height keeps a 137:428 ratio to the screen width. For example, a width
                    // of 1080 gives 1080*137/428 = 345 after integer division.
                    lp.height = this.activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 137 / 428;
                    lp.width = LinearLayout.LayoutParams.FILL_PARENT;
                    banner.setLayoutParams(lp);

                    banner.setAutoPlay(true);
                    banner.setDelayTime(5000);
                    banner.setIndicatorGravity(0);
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            // Skips image loading once the host activity is dead, so Glide is
                            // never started on it.
                            if (CalberioApp.isActivityDead(CouponGroupFragment.this.activity)) {
                                return;
                            }
                            ((RequestBuilder) ((RequestBuilder) Glide.with(CouponGroupFragment.this.activity).load((String) path)
                                    .error(R.drawable.bg_banner_null))
                                    .fallback(R.drawable.bg_banner_null))
                                    .into(imageView);
                        }
                    });

                    List<Object> banner_image_array = new ArrayList<>();
                    // The titles list stays empty, so no banner titles are shown.
                    List<String> banner_title_array = new ArrayList<>();
                    for (int i = 0; i < advertisingList.length(); i++) {
                        banner_image_array.add(advertisingList.optJSONObject(i).optString("bannerImage"));
                    }
                    banner.setImages(banner_image_array);
                    banner.setBannerTitles(banner_title_array);
                    banner.start();

                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            // position indexes advertisingList directly, because images were added
                            // in the same order.
                            JSONObject dataObj = advertisingList.optJSONObject(position);
                            CommonEventUtil.handleDataClick(dataObj, CouponGroupFragment.this.activity, true);
                        }
                    });

                } else {
                    banner.setVisibility(View.GONE);
                }

                break;
            case TaskType_CouponSystem_Qrcode_Setting: {
                int isNeedCode = json.optInt("isNeedCode");
                // When a code is required, the server's code is compared with the user's stored
                // discount code. A mismatch, including a missing stored code, shows the scan
                // dialog instead of the hub.
                if (isNeedCode == 1) {
                    String code = json.optString("code");
                    String userCode = RequestParams.getInstance(activity).getCouponDiscountCode();
                    if (code.equals(userCode)) {
                        openCouponHub();
                    } else {
                        showScanCodeDialog();
                    }
                } else {
                    openCouponHub();
                }
            }
            break;

            case TaskType_CouponSystem_GiveCoupon: {
                // After a code is accepted, the input is cleared and the list refreshes so the new
                // coupon appears.
                codeEdit.setText("");
                listView.startRefresh();
            } break;
            default:
                break;
        }
    }

    private void submitCouponCode(String code) {
        // An empty or null code shows a prompt and sends no request.
        if (TextUtils.isEmpty(code)) {
            showMessage(getString(R.string.coupon_input_code));
            return;
        }

        // The loading dialog opened here is closed in onResult2.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.couponSystemGiveCouponParams(code);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Groups merged so far. It stays null until the first non-empty list result.
     */
    private JSONArray couponGroupList;
    private void loadCouponGroups() {
        // For userLevel 5, the id is read from the first entry of students in the stored user
        // info. If any of those values is missing, the thrown exception is caught and no request
        // is sent.
        if (userLevel == 5) {
            try {
                String userId = RequestParams.getInstance(activity).loadUserInfo().optJSONArray("students").optJSONObject(0).optString("userid");
                HashMap<String, Object> params = RequestParams.couponGroupListParams(userId, pageIndex, pageSize);
                RequestParams.getInstance(activity).startTask(params, CouponGroupFragment.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Other levels use the session user id directly.
            HashMap<String, Object> params = RequestParams.couponGroupListParams(RequestParams.getInstance(activity).getUserId(), pageIndex, pageSize);
            RequestParams.getInstance(activity).startTask(params, CouponGroupFragment.this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coupon_expired_tv:
                startActivity(new Intent(activity, PaymentCouponActivity.class));
                break;

            // Reads the current text of the header's code field and submits it.
            case R.id.coupon_code_submit:
                submitCouponCode(codeEdit.getText().toString());
                break;

            case R.id.coupon_hub_tv:
                // The hub button first fetches the QR setting. onResult2 then either opens the hub
                // or shows the scan dialog.
                updateActivityState(BaseActivity.DIALOG_LOADING);
                HashMap<String, Object> params = RequestParams.couponSystemQrcodeSettingParams();
                RequestParams.getInstance(activity).startTask(params, this);
                break;

            default:
                break;
        }
    }
}

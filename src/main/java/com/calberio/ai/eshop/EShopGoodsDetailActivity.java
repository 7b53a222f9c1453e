/*
 * Shows one shop product: the goods detail request fills goodsInfo, and its h5_details URL is then
 * loaded into the WebView that renders the page body. The bottom add-to-cart and buy buttons, the
 * page's own JavaScript through JsBridge, and some async results all end in the same gate: login
 * state, then buying rights, then an optional per-school student choice, and finally SpecsDialog.
 * Request results return to onResult2, which dispatches on task type and updates goodsInfo, the
 * cart badge, the follow icon or stored user info. Shared state that must stay consistent across
 * these paths is goodsInfo (null until loaded), buyMode, selectedUserId, isUpdate, isQrNotice and
 * hasSponsor.
 */
package com.calberio.ai.eshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.CommunitySearchActivity;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.growth.GrowthDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.adapter.ChangeStudentAdapter;
import com.calberio.ai.eshop.specsdialog.SpecsDialog;
import com.calberio.ai.Payment.coupon.coupondialog.CouponDialog;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.share.ShareDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.ColorProgressBar;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;
import com.calberio.ai.config.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情界面
 */

public class EShopGoodsDetailActivity extends BaseActivity implements SpecsDialog.SpecListener, View.OnClickListener {
    /**
     * Hosts the H5 detail page; the tab bar and onActivityResult drive it by loading javascript:
     * URLs, and the page calls back through the JsBridge registered in setupWebView.
     */
    protected WebView webView;
    private ColorProgressBar progressBar;
    private ImageView imageView;
    private TextView cartCountView;
    /**
     * Set from the isUpdate extra in processIntentData; when true the cart button is hidden and
     * SpecsDialog is opened automatically once details arrive.
     */
    private boolean isUpdate;//是否是在购物车中更新状态
    private ImageLoader helper;
    private boolean isLoggedIn;
    private String h5Url;
    /**
     * Goods detail JSON from TaskType_EShopGoodsDetails; null until that response arrives, which
     * is why the button and onClick handlers test it first. SpecsDialog replaces it through
     * onSpecChanged, and applySelectedSpecs and the follow toggle edit it in place.
     */
    private JSONObject goodsInfo;
    /**
     * Filled by TaskType_Sponsor_CheckSponsor and false until then; openMerchantPage reads it to
     * choose the sponsor page over the merchant list for channel goods.
     */
    private boolean hasSponsor;
    private boolean isQrNotice;//是否是二维码通知进入的
    /**
     * Kept in a field because the specs dialog is often opened later, after a student change, a
     * student registration event or a page call, and it must open in the mode of the button that
     * started the flow.
     */
    private int buyMode = 0;//0 加入购物车；1 购买；
    /**
     * Student picked in the picker dialog, 0 meaning none; read again in the
     * TaskType_UserChangeStu result to mark which student becomes the default.
     */
    private int selectedUserId;
    /**
     * Request code for GrowthDetailActivity; any return with this code makes the page reload its
     * ladder list, whatever the result code.
     */
    private static final int REQUEST_CODE_LADDER = 101;

    /**
     * optInt returns 0 for a missing key, so any value other than 1, including no key at all,
     * shows the off icon; does nothing before goodsInfo is loaded.
     */
    private void refreshFollowIcon() {
        if (goodsInfo != null) {
            ImageView collectImageView = (ImageView) findViewById(R.id.icon_follow_goods);
            if (goodsInfo.optInt("followed") == 1) {//已关注状态
                collectImageView.setImageResource(R.drawable.icon_shoucang_on);
            } else {//未关注状态
                collectImageView.setImageResource(R.drawable.icon_shoucang_off);
            }
        }
    }

    private void showSpecsDialog(int buyMode) {
        // The dialog gets the current goodsInfo, so specs applied by applySelectedSpecs or
        // returned earlier through onSpecChanged are what it shows.
        SpecsDialog recordDialog = SpecsDialog.newInstance(goodsInfo, isUpdate, buyMode);
        // Registering the activity makes spec changes come back through onSpecChanged.
        recordDialog.setSpecListener(this);
        recordDialog.show(getSupportFragmentManager(), "specsDialog");
    }

    @Override
    public void onSpecChanged(JSONObject goodsInfo) {
        // Replaces the reference outright, so every later reader of goodsInfo (specs dialog,
        // sharing, merchant page) sees the dialog's version.
        this.goodsInfo = goodsInfo;
    }

    /**
     * 换学生弹框
     */
    private void showStudentPicker(JSONArray studentArray) {
        // Walks the filtered students and marks the first entry isCheck 1 and every other entry 0
        // before the list is bound; the confirm button works out the final selectedUserId from the
        // adapter, not from this loop.
        selectedUserId = 0;
        if (studentArray != null) {
            for (int i = 0; i < studentArray.length(); i++) {
                try {
                    if (i == 0) {
                        studentArray.optJSONObject(i).put("isCheck", 1);
                        selectedUserId = studentArray.optJSONObject(i).optInt("userid");
                    } else {
                        studentArray.optJSONObject(i).put("isCheck", 0);
                        selectedUserId = 0;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_open_change_student, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The extra defaults to 2; only the value 1 adds the footer row, which starts parent
        // registration for the intent's school code and closes this dialog.
        if (getIntent().getIntExtra("has_student_register", 2) == 1) {
            //有新增孩子功能的情况
            LayoutInflater minflater = LayoutInflater.from(this);
            View addView = minflater.inflate(R.layout.layout_add_student, null);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startParentRegister(getIntent().getStringExtra("schoolcode"));
                    dialog.dismiss();
                }
            });

            listView.addFooterView(addView);
        }

        // The adapter is attached before setData, and the same adapter instance is read by the
        // confirm button through getCheckedItems.
        final ChangeStudentAdapter studentAdapter = new ChangeStudentAdapter(this);

        listView.setAdapter(studentAdapter);

        TextView confirm_tv = (TextView) view.findViewById(R.id.confirm_tv);
        confirm_tv.setBackground(DrawableUtils.roundedBackground(context, Color.parseColor("#1890FF"), 4));
        confirm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans every checked item and keeps the last one's userid, so if several rows
                // carry isCheck 1 the lowest one wins. A nonzero id starts the change-student
                // request, whose result in onResult2 saves the choice and then opens the specs
                // dialog; zero or a null list only shows the eshop_tip7 toast.
                JSONArray jsonArray = studentAdapter.getCheckedItems();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.optJSONObject(i).optInt("isCheck") == 1) {
                            selectedUserId = jsonArray.optJSONObject(i).optInt("userid");
                        }
                    }

                    if (selectedUserId != 0) {
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.userChangeStuParams(selectedUserId);
                        RequestParams.getInstance(EShopGoodsDetailActivity.this).startTask(params, EShopGoodsDetailActivity.this);
                        dialog.dismiss();
                    } else {
                        ToastUtils.showToast(getString(R.string.eshop_tip7));
                    }

                } else {
                    ToastUtils.showToast(getString(R.string.eshop_tip7));
                }

            }
        });

        studentAdapter.setData(studentArray);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Positions the shown dialog centrally, with 300dp converted to pixels for the current
        // screen density.
        DialogUtils.setDialogPosition(dialog, this, DensityUtils.dpToPx(this, 300), Gravity.CENTER);
    }

    /**
     * Copies title, desc, img and url from the page's JSON into a share dialog, then logs
     * click_share_goods with the goods id, so goodsInfo must already be loaded.
     */
    private void shareChannelInfo(JSONObject jsonObject) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setTitle(jsonObject.optString("title"));
        shareDialog.setDesc(jsonObject.optString("desc"));
        shareDialog.setImageUrl(jsonObject.optString("img"));
        shareDialog.setUrl(jsonObject.optString("url"));
        shareDialog.showShare();

        trackEvent("", "", "click_share_goods", goodsInfo.optString("id"));
    }


    private void initView() {
        // Creates the holder views and loader and flags the user as logged in; the top title is
        // hidden even though the details result later sets its text.
        imageView = new ImageView(this);
        helper = new ImageLoader();
        isLoggedIn = true;
        findViewById(R.id.navbar_top_title).setVisibility(View.GONE);

        cartCountView = (TextView) findViewById(R.id.cart_number);

        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);


        webView = (WebView) findViewById(R.id.webview_view);

        // A 25dp radius converted to pixels; the eight-value corner arrays of the two buttons
        // mirror each other, so each button rounds the corners the other leaves square.
        float radius = DensityUtils.dpToPx(this, 25);

        findViewById(R.id.add_cart).setBackground(DrawableUtils.gradientBackground(new int[]{0xffEF9420, 0xffE88406}, new float[]{radius, radius, 0, 0, 0, 0, radius, radius}));
        // Add-to-cart sets buyMode 0 before any check so that every later async path reopens the
        // dialog in cart mode; taps before the details load are ignored.
        findViewById(R.id.add_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyMode = 0;
                if (goodsInfo != null) {

                    // userType is inherited: 0 sends the user to the login prompt, 2 only shows
                    // the community_tip1 message, and every other value may buy.
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else if (userType == 2) {//此类用户不能购买
                        showMessageDialog(getString(R.string.community_tip1), null, null);
                    } else {
                        // Goods reached from a QR notice must first be tied to a student of the
                        // notice's school, so the student check runs instead of the dialog.
                        if (isQrNotice) {
                            checkStudentBeforeBuy();
                        } else {
                            showSpecsDialog(buyMode);
                        }

                    }
                }
            }
        });
        findViewById(R.id.buy_btn).setBackground(DrawableUtils.gradientBackground(new int[]{0xffEF7220, 0xffE85606}, new float[]{0, 0, radius, radius, radius, radius, 0, 0}));
        // Same gate as add-to-cart, but with buyMode 1 so the specs dialog and later async paths
        // work in buy mode.
        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyMode = 1;
                if (goodsInfo != null) {
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else if (userType == 2) {//此类用户不能购买
                        showMessageDialog(getString(R.string.community_tip1), null, null);
                    } else {
                        if (isQrNotice) {
                            checkStudentBeforeBuy();
                        } else {
                            showSpecsDialog(buyMode);
                        }

                    }
                }
            }
        });

        // The favourite and merchant areas share this activity's onClick, which ignores taps until
        // goodsInfo is loaded.
        findViewById(R.id.collect_layout).setOnClickListener(this);
        findViewById(R.id.merchant_layout).setOnClickListener(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent window format, then the hardware acceleration flag on API 11 and above;
        // Build.VERSION.SDK is a string, so it is parsed and any failure is swallowed.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }
        // The order below matters: initView and setupTabBar must run before setupWebView uses the
        // webView found in initView, and processIntentData must run before loadGoodsDetail because
        // a deep link copies the goods id into the "id" extra that the request reads.
        setContentView(R.layout.activity_eshop_goods_detail);
        initView();
        setupTabBar();
        setupWebView();
        processIntentData();

        loadGoodsDetail();
        // isUpdate is only known after processIntentData, so the click_goods event is logged only
        // for ordinary openings, not when editing a cart entry.
        if (!isUpdate) {
            trackEvent(CalberioApp.startPage, "", "click_goods", getIntent().getStringExtra("id"));
        }

    }

    private void loadImageClickScript(final WebView webView) {
        // Loads a javascript URL built by DialogUtils for the img_click.js asset into the given
        // WebView.
        webView.loadUrl(DialogUtils.getScriptUrl(context, "img_click.js"));
    }


    private void checkStudentBeforeBuy() {
        // This test uses the user type from RequestParams, not the activity's field; type 5 never
        // reaches the picker and goes straight to registration or the eshop_tip14 message.
        if (RequestParams.getInstance(this).getUserType() == 5) {
            if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                startParentRegister(getIntent().getStringExtra("schoolcode"));
            } else {
                showMessageDialog(getString(R.string.eshop_tip14), null, null);
            }
        } else {//查找此学校下的孩子
            // Keeps only students whose school_code equals the intent's schoolcode; if the extra
            // is missing, equals(null) is false and nothing matches. Example: students with codes
            // A, B and A and intent code A give a two-entry picker list.
            JSONArray studentList = RequestParams.getInstance(this).loadUserInfo().optJSONArray("students");
            JSONArray filterList = new JSONArray();
            String school = getIntent().getStringExtra("schoolcode");
            if (studentList != null) {
                for (int i = 0; i < studentList.length(); i++) {
                    if (studentList.optJSONObject(i).optString("school_code").equals(school)) {//是本校的孩子
                        filterList.put(studentList.optJSONObject(i));
                    }
                }
            }

            if (filterList.length() != 0) {//筛选后有学生，弹出选择框
                showStudentPicker(filterList);
            } else {
                // No matching student: registration when has_student_register is 1, otherwise the
                // eshop_tip14 message.
                if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                    startParentRegister(getIntent().getStringExtra("schoolcode"));
                } else {
                    showMessageDialog(getString(R.string.eshop_tip14), null, null);
                }

            }
        }
    }


    /**
     * Builds a dash-joined spec code string. With no preselected spec id, each spec group with
     * exactly one item adds its code; for groups color [red] and size [S, M] the result is "red",
     * and two single-item groups c1 and s1 give "c1-s1" after the trailing dash is cut. With a
     * preselected id, the matching specs_items entry (compared ignoring case) supplies its "codes"
     * value, the last match winning.
     */
    private String getSpecsCode() {
        String code = "";
        try {
            String specsCode = getIntent().getStringExtra("goods_specifications_id");
            if (TextUtils.isEmpty(specsCode)) {//没有选规格，取只有一个选项的规格
                for (int i = 0; i < goodsInfo.optJSONArray("specs").length(); i++) {
                    JSONObject specObject = goodsInfo.optJSONArray("specs").optJSONObject(i);
                    JSONArray itemsJSONArray = specObject.optJSONArray("items");
                    if (itemsJSONArray != null && itemsJSONArray.length() == 1) {
                        code += itemsJSONArray.optJSONObject(0).optString("code") + "-";
                    }
                }

                if (!TextUtils.isEmpty(code)) {
                    code = code.substring(0, code.length() - 1);
                }

            } else {//已经选择规格，取已选规格

                for (int i = 0; i < goodsInfo.optJSONArray("specs_items").length(); i++) {
                    JSONObject specObject = goodsInfo.optJSONArray("specs_items").optJSONObject(i);
                    if (specObject.optString("id").equalsIgnoreCase(specsCode)) {
                        code = specObject.optString("codes");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }


    private void processIntentData() {
        // A deep link with host goodsdetail carries the goods id as the goodsid query parameter;
        // copying it into the "id" extra lets every later getStringExtra("id") read it the same
        // way.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("goodsdetail")) {
            Uri uri = getIntent().getData();
            getIntent().putExtra("id", uri.getQueryParameter("goodsid"));

            onOpenedFromLink();
        }

        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        isQrNotice = getIntent().getBooleanExtra("isQrNotice", false);
        // Editing a cart entry hides the cart button and skips the cart count request; otherwise
        // the badge is loaded and the button opens the cart through onClick.
        if (isUpdate) {
            findViewById(R.id.btn_cart).setVisibility(View.GONE);
        } else {
            loadCartCount();
            findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cart).setOnClickListener(this);
        }
        // Runs after the branch above, so users of type 2 never see the cart button, whatever the
        // isUpdate extra says.
        if (userType == 2) {
            findViewById(R.id.btn_cart).setVisibility(View.GONE);
        }
    }

    /**
     * The tab names come from the goods_detail_tab array, and getCount follows its length, so the
     * array and the switch below must stay in the same order.
     */
    private void setupTabBar() {
        TabBarView tabBarView_moment = (TabBarView) this.findViewById(R.id.top_tabBarView);
        tabBarView_moment.setVisibility(View.VISIBLE);
        final String[] nameList = getResources().getStringArray(R.array.goods_detail_tab);
        tabBarView_moment.setIsWeight(true);
        tabBarView_moment.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int positon, View v) {
                // Reuses the passed view when there is one; the normal state hides the underline
                // and uses the plain text color.
                View moreView = v;
                if (moreView == null) {
                    moreView = LayoutInflater.from(EShopGoodsDetailActivity.this)
                            .inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView textView_tab_more = (TextView) moreView
                        .findViewById(R.id.tv_name);
                View lineView = moreView.findViewById(R.id.tab_line);

                lineView.setVisibility(View.INVISIBLE);

                textView_tab_more.setText(nameList[positon]);
                textView_tab_more.setTextColor(Color.parseColor("#282828"));


                return moreView;
            }

            @Override
            public int getCount() {
                return nameList.length;
            }

            @Override
            public View getSelectedView(int positon, View v) {
                // Same inflation as the normal view, but the selected state shows the underline
                // and switches to the accent text color.
                View moreView = v;
                if (moreView == null) {
                    moreView = LayoutInflater.from(EShopGoodsDetailActivity.this)
                            .inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView textView_tab_more = (TextView) moreView
                        .findViewById(R.id.tv_name);
                View lineView = moreView.findViewById(R.id.tab_line);

                lineView.setVisibility(View.VISIBLE);

                textView_tab_more.setText(nameList[positon]);
                textView_tab_more.setTextColor(Color.parseColor("#CD7A1D"));

                return moreView;
            }

            @Override
            public void onTabStateChanged(View v, boolean isSelected) {

            }
        });
        // The first tab is selected before the listener is set, so the initial selection does not
        // call into the page.
        tabBarView_moment.setSelectedPosition(0);
        //TabBarView监听，滚动网页到对应位置
        tabBarView_moment
                .setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Each tab index calls a scroll function defined by the H5 page (top,
                        // comments, details, similar goods); indexes past 3 do nothing.
                        switch (position) {

                            case 0:

                                webView.loadUrl("javascript:goTop()");

                                break;
                            case 1:

                                webView.loadUrl("javascript:goComment()");

                                break;

                            case 2:

                                webView.loadUrl("javascript:goDetails()");

                                break;
                            case 3:

                                webView.loadUrl("javascript:goSimilarGoods()");

                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void setupWebView() {
        // JavaScript, DOM storage, file access and zoom without on-screen controls are enabled;
        // the cache mode starts as no-cache and is switched by the client below.
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        //设置缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After a page finishes, cache-else-network is allowed and network images are
                // unblocked, undoing the blocking set in shouldOverrideUrlLoading.
                super.onPageFinished(view, url);
                //设置webview缓存
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                //设置图片自动加载
                view.getSettings().setBlockNetworkImage(false);

                view.setVisibility(View.VISIBLE);


            }

            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {
                // Both dialog buttons cancel the handler, so a page with a certificate error never
                // loads; the dialog only informs the user.
                showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //加载網頁時加快阻止加載網頁圖片，提高加載網頁效率
                view.getSettings().setBlockNetworkImage(true);
                //設置缓存
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // "transfer?" links carry type and id parameters: types 1, 3, 4, 5 and 6 open a
                // screen, while 7, 8 and 9 start a request with this activity as listener, and
                // only when the id is non-empty. Any other type does nothing, but the URL is still
                // consumed.
                if (url.contains("transfer?")) {
                    String type = CommonUtils.extractUrlParam(url, "type");
                    String id = CommonUtils.extractUrlParam(url, "id");
                    Intent intent = null;
                    switch (type) {
                        case "1": //例文
                            intent = DailyArticleDetailActivity.createIntent(context, null, id);
                            break;
                        case "3": //每日话题
                            intent = DailyTopicDetailActivity.createIntent(context, null, id);
                            break;
                        case "4": //活动
                            intent = ActivityClassDetailActivity.createIntent(context, id, null, 1);
                            break;
                        case "5": //课程
                            intent = ActivityClassDetailActivity.createIntent(context, id, null, 2);
                            break;
                        case "6": //商品
                            // Type 6 opens another instance of this same activity for the given
                            // goods id.
                            intent = new Intent(context, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", id);
                            break;
                        case "7": //渠道
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> params = RequestParams.buildEShopChannelDataParams(id);
                                RequestParams.getInstance(context).startTask(params, EShopGoodsDetailActivity.this);
                            }
                            break;
                        case "8": //二级类目
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> params = RequestParams.baseGoodsTypesParams(id);
                                RequestParams.getInstance(context).startTask(params, EShopGoodsDetailActivity.this);
                            }
                            break;
                        case "9": //三级类目
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> params = RequestParams.goodsTypesParams(id);
                                RequestParams.getInstance(context).startTask(params, EShopGoodsDetailActivity.this);
                            }
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                } else if (url.contains("openpush?")) {
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else if (RequestParams.getInstance(context).getIsPush() == 2) {
                        showOpenPushDialog();
                    }
                    return true;
                }

                // Every remaining URL goes to CommonEventUtil, and returning true means the
                // WebView itself never navigates away from the detail page.
                CommonEventUtil.handleWebEvent(context, view, url, null);
                return true;

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
            }

        });

        // The page must call the bridge under exactly the name "imagelistner".
        webView.addJavascriptInterface(new JsBridge(context, webView), "imagelistner");
    }

    public class JsBridge {
        private Context context;
        WebView webView;

        public JsBridge(Context context, WebView webView1) {
            this.context = context;
            webView = webView1;
        }

        @JavascriptInterface
        public void goChannel() {
            // Opens the same merchant or channel page as the bottom merchant area.
            openMerchantPage();//跳转chanel
        }

        @JavascriptInterface
        public void goGoodsDetails(String goodsInfo) {
            // Invalid JSON leaves metaJO null and nothing opens; the new screen receives the id,
            // the name and the price, the price taken from the "prices" key.
            JSONObject metaJO = null;
            try {
                metaJO = new JSONObject(goodsInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (metaJO != null) {
                Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", metaJO.optString("id"));
                intent.putExtra("name", metaJO.optString("name"));
                intent.putExtra("price", metaJO.optString("prices"));
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void goGoodsList(String tagInfo) {
            try {
                // Opens the community search with the tag's name as the keyword; invalid JSON is
                // only logged.
                JSONObject metaJO = new JSONObject(tagInfo);
                Intent intent = new Intent(EShopGoodsDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", metaJO.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void openImage(String index, String imgUrls) {
            // index is a decimal string and imgUrls a comma-separated list; for "2" and "a,b,c"
            // the viewer opens at c. An empty list or a negative index returns at once, and an
            // index past the list end is dropped on the UI thread.
            int postion = Integer.parseInt(index);


            final String[] imgList = imgUrls.split(",");
            if (imgUrls.length() == 0 || postion < 0) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (postion < imgList.length) {
                        ImageViewerPopup imageViewerPopup = new ImageViewerPopup(context, postion);
                        imageViewerPopup.setUrls(imgList);
                        imageViewerPopup.show(webView);
                    }
                }
            });

        }

        @JavascriptInterface
        public void shareChannel(String jsonObject) {
            try {
                // Parses the page's share data and hands it to shareChannelInfo; invalid JSON only
                // logs.
                JSONObject shareJO = new JSONObject(jsonObject);
                shareChannelInfo(shareJO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showGoodsItem() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same gate as the bottom buttons, using the buyMode left by the last button
                    // press, 0 if none was pressed.
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else if (userType == 2) {//此类用户不能购买
                        showMessageDialog(getString(R.string.community_tip1), null, null);
                    } else {
                        if (isQrNotice) {
                            checkStudentBeforeBuy();
                        } else {
                            showSpecsDialog(buyMode);
                        }

                    }
                }
            });
        }

        @JavascriptInterface
        public void checkToken(String temp) {
            //跳转登录
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginPrompt();
                }
            });
        }

        @JavascriptInterface
        public void getTagLevel(String jsonObjectStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Converts the page's tag-level JSON into the list GrowthDetailActivity
                        // expects; the title key follows the app locale.
                        JSONObject jsonObject = new JSONObject(jsonObjectStr);

                        Intent intent = new Intent(context, GrowthDetailActivity.class);
                        if (RequestParams.isChineseLocale(context)) {
                            intent.putExtra("title", jsonObject.optString("tag_Class_NameZh"));
                        } else {
                            intent.putExtra("title", jsonObject.optString("tag_Class_NameEn"));
                        }

                        intent.putExtra("tagClassGroupId", jsonObject.optString("tagClassGroupId"));
                        intent.putExtra("tagClassId", jsonObject.optString("tagClassId"));

                        JSONArray levelList = new JSONArray();

                        //转换数组
                        JSONArray oldList = jsonObject.optJSONArray("data");

                        // For each level, a summary child is built from allChildTagId, both names,
                        // contentNum and the sum of its tags' num values, then put first in a new
                        // tags array followed by the original tags. For tags with num 3 and 4 the
                        // summary num is "7"; a zero sum becomes an empty string.
                        for (int i = 0; i < oldList.length(); i++) {
                            try {
                                JSONObject oldLevel = oldList.optJSONObject(i);

                                JSONObject newLevel = new JSONObject();

                                newLevel.put("id", oldLevel.optString("allChildTagId"));
                                newLevel.put("nameZh", oldLevel.optString("skillLevelNameZh"));
                                newLevel.put("nameEn", oldLevel.optString("skillLevelNameEn"));
                                newLevel.put("contentNum", oldLevel.optString("contentNum"));
                                int num = 0;
                                if (oldLevel.optJSONArray("tags") != null) {
                                    for (int j = 0; j < oldLevel.optJSONArray("tags").length(); j++) {
                                        num += oldLevel.optJSONArray("tags").optJSONObject(j).optInt("num");
                                    }
                                }
                                String userNum = "";
                                if (num != 0) {
                                    userNum = "" + num;
                                }
                                newLevel.put("num", userNum);
                                JSONArray childList = new JSONArray();
                                childList.put(newLevel);

                                JSONArray oldChildList = oldLevel.optJSONArray("tags");

                                if (oldChildList != null) {
                                    for (int j = 0; j < oldChildList.length(); j++) {
                                        childList.put(oldChildList.optJSONObject(j));
                                    }
                                }
                                oldLevel.put("tags", childList);

                                levelList.put(oldLevel);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        int currPosition = 0;
                        // The last level with myLevel true becomes the current one; with none,
                        // level 0 is used, so the data array must not be empty.
                        for (int i = 0; i < levelList.length(); i++) {
                            if (levelList.optJSONObject(i).optBoolean("myLevel")) {//我的级别
                                currPosition = i;
                            }

                        }

                        try {
                            levelList.optJSONObject(currPosition).put("isCheck", true);


                            String id = levelList.optJSONObject(currPosition).optString("myCheckTagId");
                            if (!TextUtils.isEmpty(id)) {
                                // myCheckTagId may hold a path such as "12/34", in which case only
                                // "34" is compared; a single value is used as it stands.
                                String[] idList = id.split("/");
                                if (idList.length > 1) {
                                    id = idList[1];
                                }
                                JSONArray childList = levelList.optJSONObject(currPosition).optJSONArray("tags");


                                for (int i = 0; i < childList.length(); i++) {
                                    if (i == 0) {
                                        // Index 0 is the summary child built above, which has no
                                        // id of its own, so it is chosen only when the checked id
                                        // is "-1"; the other children are matched on their id and
                                        // all non-matching ones are cleared.
                                        if ("-1".equals(id)) {
                                            childList.optJSONObject(i).put("myLevel", true);
                                            childList.optJSONObject(i).put("isCheck", true);
                                        } else {
                                            childList.optJSONObject(i).put("myLevel", false);
                                            childList.optJSONObject(i).put("isCheck", false);
                                        }

                                    } else {
                                        if (childList.optJSONObject(i).optString("id").equals(id)) {
                                            childList.optJSONObject(i).put("myLevel", true);
                                            childList.optJSONObject(i).put("isCheck", true);
                                        } else {
                                            childList.optJSONObject(i).put("myLevel", false);
                                            childList.optJSONObject(i).put("isCheck", false);
                                        }
                                    }
                                }

                            } else {
                                //没有任何标签，则给默认无标签选中
                                levelList.optJSONObject(currPosition).optJSONArray("tags").optJSONObject(0).put("myLevel", true);
                                levelList.optJSONObject(currPosition).optJSONArray("tags").optJSONObject(0).put("isCheck", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The rebuilt list travels as a JSON string together with the current
                        // position and this goods id; the result returns through
                        // REQUEST_CODE_LADDER.
                        intent.putExtra("currPosition", currPosition);
                        intent.putExtra("data", levelList.toString());
                        intent.putExtra("source", "goods");
                        intent.putExtra("source_id", getIntent().getStringExtra("id"));
                        startActivityForResult(intent, REQUEST_CODE_LADDER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @JavascriptInterface
        public void favChannel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Anonymous users get the login prompt; logged-in users send the channel
                    // favourite request, which needs goodsInfo with a channel object.
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else {
                        favoriteChannel();
                    }
                }
            });

        }

        //查看全部评论
        @JavascriptInterface
        public void goToAllComment(String jsonObjectString) {
            // The login check runs on the bridge thread and only the prompt is posted to the UI
            // thread. The page sends a relative url, which is appended to
            // AppConfig.appBaseUrlCurrent to form the full comment page address.
            if (userType == 0) {//未登录
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginPrompt();
                    }
                });
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonObjectString);
                    Intent temp = new Intent(context, CommentWebActivity.class);
                    temp.putExtra("title", getString(R.string.eshop_comment_all));
                    temp.putExtra("url", AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                    startActivity(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        //查看评论详情，包含商家回复
        @JavascriptInterface
        public void goToCommentDetail(String jsonObjectString) {
            // Same flow as goToAllComment, differing only in the title shown on the comment page.
            if (userType == 0) {//未登录
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginPrompt();
                    }
                });
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonObjectString);
                    Intent temp = new Intent(context, CommentWebActivity.class);
                    temp.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                    temp.putExtra("url", AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                    startActivity(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        @JavascriptInterface
        public void goArticleDetail(String jsonObjectString) {
            try {
                // The whole page object goes to DailyArticleDetailActivity together with its id.
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                Intent intent = DailyArticleDetailActivity.createIntent(context, jsonObject, jsonObject.optString("id"));
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goFreightRules(String jsonObjectString) {
            // The argument is ignored; the coupon dialog is built from the goods' merchants_code
            // and the intent's goods id.
            CouponDialog instance = CouponDialog.newInstance(goodsInfo.optString("merchants_code"), getIntent().getStringExtra("id"));
            instance.show(getSupportFragmentManager(), "CouponDialog");
        }
    }


    /**
     * The count returns as TaskType_Cart_count and becomes the badge text.
     */
    private void loadCartCount() {
        HashMap<String, Object> params = RequestParams.buildCartCountParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadGoodsDetail() {
        // The loading dialog shown here is removed at the start of onResult2, for errors as well.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildEShopGoodsDetailsParams(getIntent().getStringExtra("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void favoriteGoods() {
        showLoading(DIALOG_LOADING);
        // Type 9 is passed with the goods id; the result is not reloaded but flips the local
        // followed value in onResult2.
        HashMap<String, Object> params = RequestParams.favoriteAddOrDelParams(getIntent().getStringExtra("id"), 9);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void favoriteChannel() {
        showLoading(DIALOG_LOADING);
        // Requires goodsInfo with a channel object; the favourite targets the channel id.
        HashMap<String, Object> params = RequestParams.buildDailySubmitFavUserParams(goodsInfo.optJSONObject("channel").optString("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }


    private void loadChannelInfo() {
        // Only goods with a channel object trigger the channel info request.
        if (goodsInfo != null && goodsInfo.optJSONObject("channel") != null) {
            HashMap<String, Object> params = RequestParams.buildChannelInfoParams(goodsInfo.optJSONObject("channel").optString("id"));
            RequestParams.getInstance(this).startTask(params, this);
        }

    }

    private void applySelectedSpecs() {
        // Marks the preselected spec items in goodsInfo. For each code, every spec group that
        // contains it gets that item selected and its other items unselected; for "red-M", color
        // [red, blue] becomes red true, blue false, and size [S, M] becomes M true, S false.
        // Groups matching no code keep their flags.
        String specsCode = getSpecsCode();

        if (!TextUtils.isEmpty(specsCode)) {
            String[] codes = specsCode.split("-");

            try {

                for (int i = 0; i < codes.length; i++) {
                    JSONArray specs = goodsInfo.optJSONArray("specs");
                    for (int j = 0; j < specs.length(); j++) {
                        JSONArray items = specs.optJSONObject(j).optJSONArray("items");
                        boolean containedSelected = false;
                        for (int k = 0; k < items.length(); k++) {
                            JSONObject itemJO = items.optJSONObject(k);

                            if (codes[i].equalsIgnoreCase(itemJO.optString("code"))) {
                                containedSelected = true;
                            }

                        }

                        if (containedSelected) {
                            for (int k = 0; k < items.length(); k++) {
                                JSONObject itemJO = items.optJSONObject(k);

                                if (codes[i].equalsIgnoreCase(itemJO.optString("code"))) {
                                    try {
                                        itemJO.put("selected", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        itemJO.put("selected", false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // 开启推送提示对话框
    public void showOpenPushDialog() {
        // The close button only dismisses; the confirm button sends the daily setting request and
        // the push status request, whose results are handled in onResult2, and then dismisses.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(view);
        //对话框通过点击外面是否可以隐藏
        dialog.setCanceledOnTouchOutside(true);
        //让对话框显示
        dialog.show();

        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> daily_setting_params = RequestParams.dailySettingParams(false);
                RequestParams.getInstance(context).startTask(daily_setting_params, EShopGoodsDetailActivity.this);

                HashMap<String, Object> params = RequestParams.buildUpdatePushStatusParams(1);
                RequestParams.getInstance(context).startTask(params, EShopGoodsDetailActivity.this);
                dialog.dismiss();
            }
        });

        // Centres the dialog, with 270dp converted to pixels for the current screen density.
        DialogUtils.setDialogPosition(dialog, this, DensityUtils.dpToPx(this, 270), Gravity.CENTER);

    }

    public void finishWithResult() {
        // Reports RESULT_OK to the caller before closing.
        setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // Any Error result shows its message and stops, so no case below runs for failed requests;
        // a non-JSONObject result leaves jsonObject null.
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }

        JSONObject jsonObject = null;
        JSONObject userInfo;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        FirstUse firstUse;
        switch (taskType) {

            case TaskType_EShopGoodsDetails:
                removeDialog(DIALOG_LOADING);
                // The response replaces goodsInfo even when it is null, and the channel request
                // and the follow icon then use the new value.
                goodsInfo = jsonObject;
                loadChannelInfo();

                refreshFollowIcon();
                if (goodsInfo != null && !TextUtils.isEmpty(goodsInfo.optString("h5_details"))) {
                    h5Url = goodsInfo.optString("h5_details") + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
                }
                // Title, spec marking, the cart-edit dialog, the page load and the buy bar happen
                // only when an H5 URL exists; without one the bottom buy layout stays hidden.
                if (!TextUtils.isEmpty(h5Url)) {


                    ((TextView) findViewById(R.id.navbar_top_title)).setText(goodsInfo.optString("name"));
                    applySelectedSpecs();
                    //更新购物车弹框
                    if (isUpdate) {
                        try {
                            // The cart quantity and cart id from the intent are stamped onto
                            // goodsInfo before the dialog opens, so SpecsDialog edits that
                            // existing cart entry in mode 0.
                            goodsInfo.put("count", getIntent().getStringExtra("number"));
                            goodsInfo.put("cart_id", getIntent().getStringExtra("cart_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SpecsDialog recordDialog = SpecsDialog.newInstance(goodsInfo, isUpdate, 0);
                        recordDialog.setSpecListener(this);
                        recordDialog.show(getSupportFragmentManager(), "specsDialog");
                    }
                    webView.loadUrl(h5Url);
                    findViewById(R.id.goods_buy_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                }
                break;

            case TaskType_Cart_count:
                if (jsonObject != null) {
                    // The count is shown as text exactly as the server returns it.
                    String count = jsonObject.optString("cart_count");
                    cartCountView.setText(count);
                }
                break;

            case TaskType_UserChangeStu:
                removeDialog(DIALOG_LOADING);
                userInfo = RequestParams.getInstance(this).loadUserInfo();
                try {
                    // The selected student gets default 1 and its school code is saved; every
                    // other student gets default 2. Students, app_config and school_code from the
                    // response then replace those in the stored user info.
                    JSONArray studentArray = jsonObject.optJSONArray("students");
                    if (studentArray != null) {
                        for (int i = 0; i < studentArray.length(); i++) {
                            JSONObject studentJO = studentArray.optJSONObject(i);
                            if (studentJO.optInt("userid") == selectedUserId) {
                                studentJO.put("default", 1);
                                RequestParams.getInstance(this).saveSchoolCode("" + studentJO.optString("school_code"));
                            } else {
                                studentJO.put("default", 2);
                            }
                        }
                    }
                    userInfo.putOpt("students", studentArray);
                    userInfo.putOpt("app_config", jsonObject.optJSONObject("app_config"));
                    userInfo.putOpt("school_code", jsonObject.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(this).setUserInfo(userInfo);
                // Only after the user info is saved does the flow continue to the specs dialog, in
                // the mode of the button that started it; the school video config is refreshed
                // with no listener and any open MainActivity is finished.
                showSpecsDialog(buyMode);
                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
                CalberioApp.getInstance().finishActivityByClassName(MainActivity.class.getName());
                break;
            case TaskType_GetDailySetting:
                userInfo = RequestParams.getInstance(context).loadUserInfo();
                try {
                    // Records close_daily as "2" in the stored user info and clears the
                    // firstCommunityPush flag of the logged-in user's first-use record.
                    userInfo.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(context).setUserInfo(userInfo);

                firstUse = new AppPreferenceStore().getFirstUse(this, RequestParams.getInstance(this).getLoginUserId());
                firstUse.firstCommunityPush = false;
                new AppPreferenceStore().saveFirstUse(this, firstUse);

                // When daily interests are configured, they are submitted next, with the loading
                // dialog shown again.
                if (RequestParams.getInstance(this).buildDailyConfig().isHasDailyInterested()) {
                    showLoading(DIALOG_LOADING);
                    HashMap<String, Object> params2 = RequestParams.dailyInterestSubmitParams();
                    RequestParams.getInstance(this).startTask(params2, EShopGoodsDetailActivity.this);

                }
                break;

            case TaskType_Update_Push_Status:
                // The server accepted the push update, so the local push state is stored as 1.
                RequestParams.getInstance(context).setPushEnabled(1);
                break;

            case TaskType_V3_Favorite_Addordel:
                try {
                    // Toggles between 1 and 2: followed 1 becomes 2, and any other value,
                    // including a missing key, becomes 1.
                    goodsInfo.put("followed", goodsInfo.optInt("followed") == 1 ? 2 : 1);

                    refreshFollowIcon();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;


            case TaskType_Sponsor_CheckSponsor:
                // Stored for openMerchantPage; until this arrives the merchant area uses the
                // non-sponsor page.
                hasSponsor = jsonObject.optBoolean("checkSponsor");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LADDER) {//更改了天梯的级别
            // Whatever the ladder screen returned, the page reloads its list through its own
            // getLadderList function.
            webView.loadUrl("javascript:getLadderList()");
        }


    }

    @Override
    public void onClick(View v) {

        // Taps are ignored until goodsInfo is loaded; the favourite and cart buttons need login,
        // the merchant area does not.
        if (goodsInfo != null) {
            switch (v.getId()) {
                case R.id.collect_layout:
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else {
                        favoriteGoods();
                    }

                    break;
                case R.id.merchant_layout:
                    openMerchantPage();
                    break;
                case R.id.btn_cart:
                    if (userType == 0) {//未登录
                        showLoginPrompt();
                    } else {
                        startActivity(new Intent(EShopGoodsDetailActivity.this, ShoppingCartActivity.class));
                    }

                    break;

            }
        }

    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Cart_Count:
                // The event carries the new cart count, which is shown as text.
                cartCountView.setText(event.data.toString());
                break;

            case Event_Register_Student:
                // After a student is registered, any open MainActivity is finished and the buy
                // flow resumes in the mode of the button that started it.
                CalberioApp.getInstance().finishActivityByClassName(MainActivity.class.getName());

                showSpecsDialog(buyMode);

                break;


        }
    }

    @Override
    protected void showLoginPrompt() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        //对话框通过点击外面是否可以隐藏
        dialog.setCanceledOnTouchOutside(true);
        //让对话框显示
        dialog.show();

        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before opening LoginActivity, the current goods id, name and price from the
                // intent are saved under type 3 through AppPreferenceStore.saveIntentDetail.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", 3);
                    jsonObject.put("id", getIntent().getStringExtra("id"));
                    jsonObject.put("name", getIntent().getStringExtra("name"));
                    jsonObject.put("price", getIntent().getStringExtra("price"));
                    AppPreferenceStore.saveIntentDetail(EShopGoodsDetailActivity.this, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(new Intent(EShopGoodsDetailActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Centres the dialog, with 320dp converted to pixels for the current screen density.
        DialogUtils.setDialogPosition(dialog, this, DensityUtils.dpToPx(this, 320), Gravity.CENTER);
    }

    public void openMerchantPage() {
        // Goods with is_b2c 1 open their channel, as a sponsor page when hasSponsor is set and as
        // the community merchant list otherwise; all other goods open the merchant index by
        // merchants_code. The matching nested channel or merchants object must exist.
        if (goodsInfo.optInt("is_b2c") == 1) {
            if (hasSponsor) {
                Intent intent = new Intent(context, SponsorDetailActivity.class);
                intent.putExtra("id", goodsInfo.optJSONObject("channel").optString("id"));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(EShopGoodsDetailActivity.this, CommunityMerchantsActivity.class);
                intent.putExtra("name", goodsInfo.optJSONObject("channel").optString("name"));
                intent.putExtra("id", goodsInfo.optJSONObject("channel").optString("id"));

                startActivity(intent);
            }

        } else {
            Intent intent =
                    new Intent(context, MerchantIndexActivity.class);
            intent.putExtra("name", goodsInfo.optJSONObject("merchants").optString("name"));
            intent.putExtra("merchants_code", goodsInfo.optJSONObject("merchants").optString("merchants_code"));

            context.startActivity(intent);
        }

    }

    private void startParentRegister(String schoolCode) {
        // type_tag 9 marks this registration flow; the notice id and code from this screen's
        // intent are passed on unchanged.
        Intent intent = new Intent(this, ParentRegisterActivity.class);
        intent.putExtra("type_tag", 9);
        intent.putExtra("schoolcode", schoolCode);
        intent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        intent.putExtra("code", getIntent().getStringExtra("code"));
        startActivity(intent);
    }

    /**
     * Reads the whole app-private file into memory in 1024-byte chunks and returns a memory-backed
     * stream, so the caller has no file to close; any failure closes the file if it was opened and
     * returns null.
     */
    public InputStream readFileFromStorage(String filename) {
        FileInputStream fis = null;
        try {
            fis = openFileInput(filename);

            byte[] buffer = new byte[1024];
            int length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((length = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }

            byte[] buf = baos.toByteArray();

            InputStream is = new ByteArrayInputStream(buf);

            baos.close();
            fis.close();

            return is;
        } catch (Exception e) {
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }
}

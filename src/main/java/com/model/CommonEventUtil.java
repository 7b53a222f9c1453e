/*
 * Turns taps on feed items, banners and links loaded in web pages into navigation inside the app.
 * handleDataClick and handleBannerClick read a JSON item: a non-empty "link" is passed to
 * openLink, which calls handleLinkAction, and otherwise a numeric type field picks the screen.
 * handleLinkAction reads the link's "action" query parameter and does one of three things: it
 * starts an Intent, switches MainActivity to a tab and finishes the other activities, or hands
 * data back through a ResultListener. handleWebEvent receives URLs from a WebView, checks a fixed
 * series of URL fragments and falls back to handleLinkAction and then to a browser. User type,
 * token, school code and language all come from the shared RequestParams instance.
 */
package com.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.BankCardActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.Payment.coupon.CouponsHubActivity;
import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.X5WebViewActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.aialbum.AiPhotoIndexActivity;
import com.calberio.ai.assetsmanage.AssetsIndexActivity;
import com.calberio.ai.attendance.AttendacceCheckInActivity;
import com.calberio.ai.attendance.student.AtteStuIndexActivity;
import com.calberio.ai.attendance.student.AtteStuUserActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.commentbank.overview.type.OverViewTypeActivity;
import com.calberio.ai.commentbank.student.CommentBankStuIndexActivity;
import com.calberio.ai.commentbank.teacher.CommentBankTeaIndexActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.interview.InterViewActivity;
import com.calberio.ai.library.LibraryIndexActivity;
import com.calberio.ai.pmi.PmiIndexActivity;
import com.calberio.ai.supervise.SuperviseIndexActivity;
import com.calberio.ai.tim.IMUserListActivity;
import com.calberio.ai.vm.VMStartupActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.MsgDialogHelper;
import com.utils.SessionHeaders;
import com.utils.ToastUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonEventUtil {
    /**
     * Returns true when a screen was started or a tab was switched, and only then sends an
     * advertising-click report. The context must be a BaseActivity, or the tracking casts throw
     * ClassCastException. Example: {"dataType":6,"dataId":"42"} with isBanner false tracks
     * click_goods with an empty source, opens goods detail with id "42", reports the click with
     * empty strings for the missing advertising keys, and returns true.
     */
    public static boolean handleDataClick(JSONObject jsonObject, Context context, boolean isBanner) {
        // Both stay empty unless the item is a banner, so non-banner clicks are tracked with no
        // source.
        String eventSource = "";
        String eventSourceId = "";
        // A banner is tracked twice, as click_banner and as show_banner, both under the item's
        // "id". Its id then becomes the source id for the per-type events below.
        if (isBanner) {
            eventSourceId = jsonObject.optString("id");
            ((BaseActivity) context).trackEvent("", "", "click_banner", jsonObject.optString("id"));
            ((BaseActivity) context).trackEvent("", "", "show_banner", jsonObject.optString("id"));

            eventSource = "banner";
        }

        // A non-empty link takes precedence, and in that case dataType is not looked at. The
        // report is sent only if openLink handled the link.
        if (!TextUtils.isEmpty(jsonObject.optString("link"))) {
            boolean result = openLink(context, jsonObject.optString("link"));
            if (result) {
                HashMap<String, Object> map = RequestParams.advertisingClickParams(jsonObject.optString("advertisingId"), jsonObject.optString("advertisingPositionId"), jsonObject.optString("position"));
                RequestParams.getInstance(context).startTask(map, null);
            }
            return result;
        } else {
            // User type 0 sends the gated cases (5, 19, 20 and 22) to the login screen instead of
            // the target. Those cases leave the intent null and result false.
            int userType = RequestParams.getInstance(context).getUserType();
            // The lookup happens once per call. The tab cases call it directly, so they assume a
            // MainActivity instance is found.
            MainActivity mainActivity = (MainActivity)CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
            boolean result = false;

            Intent intent = null;
            // optInt yields 0 for a missing or non-numeric field, and 0 falls to the default
            // branch, which returns false.
            switch (jsonObject.optInt("dataType")) {
                case 1:
                    ((BaseActivity) context).trackEvent(eventSource, eventSourceId, "click_article", jsonObject.optString("dataId"));
                    intent = DailyArticleDetailActivity.createIntent(context, null, jsonObject.optString("dataId"));
                    break;
                case 2:
                    intent = DailyTopicDetailActivity.createIntent(context, null, jsonObject.optString("dataId"));
                    break;
                case 3:
                    ((BaseActivity) context).trackEvent(eventSource, eventSourceId, "click_activity", jsonObject.optString("dataId"));
                    intent = ActivityClassDetailActivity.createIntent(context, jsonObject.optString("dataId"), null, 1);
                    break;
                case 4: {
                    ((BaseActivity) context).trackEvent(eventSource, eventSourceId, "click_curriculum", jsonObject.optString("dataId"));
                    intent = ActivityClassDetailActivity.createIntent(context, jsonObject.optString("dataId"), null, 2);
                    break;
                }
                // The session token is added as a query parameter, with '?' or '&' chosen by
                // whether the url already has a '?'. Example: "/p" becomes "/p?token=T", and
                // "/p?a=1" becomes "/p?a=1&token=T".
                case 5:
                    if (userType == 0) {
                        openLogin(context);
                    } else {
                        intent = new Intent(context, BaseWebViewActivity.class);
                        String url = jsonObject.optString("url");
                        String token = RequestParams.getInstance(context).getToken();
                        url += url.contains("?") ? "&token=" + token : "?token=" + token;
                        intent.putExtra("url", url);
                    }
                    break;
                case 6:
                    ((BaseActivity) context).trackEvent(eventSource, eventSourceId, "click_goods", jsonObject.optString("dataId"));
                    intent = new Intent(context, EShopGoodsDetailActivity.class);
                    intent.putExtra("id", jsonObject.optString("dataId"));
                    break;
                case 7:
                    intent = new Intent(context, CommunityMerchantsActivity.class);
                    intent.putExtra("id", jsonObject.optString("dataId"));
                    break;
                // Each tab case calls onTabSelected with a main tab and a sub tab, then finishes
                // every activity except the main one so MainActivity shows. It sets result itself
                // because no intent is built. Types 8 and 12 both select tab (0,0).
                case 8:
                    mainActivity.onTabSelected(0, 0);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                // Opens the url with whatever app handles ACTION_VIEW for it. Parse exceptions are
                // caught and shown as a toast.
                case 9:
                    try {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(jsonObject.optString("url"));
                        intent.setData(content_url);
                    } catch (Exception e) {
                        ToastUtils.show("無效地址");
                        e.printStackTrace();
                    }
                    break;
                // Opens the item url unchanged in the in-app web view. Unlike case 5, it adds no
                // token and has no login check.
                case 10:
                    intent = new Intent(context, BaseWebViewActivity.class);
                    intent.putExtra("url", jsonObject.optString("url"));
                    break;
                case 11: {
                    intent = new Intent(context, SponsorDetailActivity.class);
                    intent.putExtra("id", jsonObject.optString("dataId"));
                    break;
                }
                case 12:
                    mainActivity.onTabSelected(0, 0);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 13:
                    // Types 13 to 18 map to (1,0), (3,0), (1,1), (1,2), (1,3) and (4,0). These are
                    // the same tabs that handleLinkAction reaches through its named tab actions.
                    mainActivity.onTabSelected(1, 0);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 14:
                    mainActivity.onTabSelected(3, 0);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 15:
                    mainActivity.onTabSelected(1, 1);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 16:
                    mainActivity.onTabSelected(1, 2);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 17:
                    mainActivity.onTabSelected(1, 3);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                case 18:
                    mainActivity.onTabSelected(4, 0);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    result = true;
                    break;
                // Only user type 1 gets the isGoods flag; other logged-in types open the payment
                // screen without it.
                case 19:
                    if (userType == 0) {
                        openLogin(context);
                    } else {
                        intent = new Intent(context, PaymentActivity.class);
                        if (userType == 1) {
                            intent.putExtra("isGoods", true);
                        }
                    }
                    break;
                // Types 20 and 22 share the session setup. studentid is filled only for user type
                // 3, and only when the current user object has a "userid".
                case 20:
                case 22:
                    if (userType == 0) {
                        openLogin(context);
                    } else {
                        RequestParams requestParams = RequestParams.getInstance(context);
                        String token = requestParams.getToken();
                        String schoolCode = requestParams.getSchoolCode();
                        String language = requestParams.getLanguage();
                        String studentid = "";
                        if (requestParams.getUserType() == 3) {
                            JSONObject obj = requestParams.getCurrentUser();
                            if (obj != null && obj.has("userid")) {
                                studentid = obj.optString("userid");
                            }
                        }

                        // The coupons hub URL is built from the configured base. Its query carries
                        // schoolCode, token, studentid, Accept-Language and the app version name,
                        // in that order.
                        if (jsonObject.optInt("dataType") == 20) {

                            intent = new Intent(context, CouponsHubActivity.class);
                            intent.putExtra("url", AppConfig.couponsHubUrl
                                    + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid="
                                    + studentid + "&Accept-Language=" + language + "&version=" + DialogUtils.getAppVersionName(context));
                        }

                        // Parameters are appended with '&' only, so the item url is expected to
                        // already carry a query string.
                        if (jsonObject.optInt("dataType") == 22) {
                            intent = new Intent(context, BaseWebViewActivity.class);
                            intent.putExtra("url", jsonObject.optString("url") + "&token=" + requestParams.getToken() + "&studentid=" + studentid+"&Accept-Language="+language);
                        }
                    }
                    break;
                // Unknown types build nothing, so result stays false and no report is sent.
                default:
                    result = false;
                    break;
            }

            // Every case that built an intent is launched here, and this is where those cases get
            // result true.
            if (intent != null) {
                context.startActivity(intent);
                result = true;
            }

            // A single report covers both the intent cases and the tab cases. The null callback
            // means the response is not read.
            if (result) {
                HashMap<String, Object> map = RequestParams.advertisingClickParams(jsonObject.optString("advertisingId"), jsonObject.optString("advertisingPositionId"), jsonObject.optString("position"));
                RequestParams.getInstance(context).startTask(map, null);
            }

            return result;
        }
    }

    /**
     * Works like the non-link path of handleDataClick, but the type codes come from "type" and the
     * ids from "data_id". No advertising report is sent. Null data returns false before any
     * tracking, and every other path tracks click_banner and show_banner first.
     */
    public static boolean handleBannerClick(Context context, JSONObject data) {
        if (data == null) {
            return false;
        }

        boolean result = false;
        ((BaseActivity) context).trackEvent("", "", "click_banner", data.optString("id"));
        ((BaseActivity) context).trackEvent("", "", "show_banner", data.optString("id"));
        // As in handleDataClick, a non-empty link takes precedence over the type field.
        if (!TextUtils.isEmpty(data.optString("link"))) {
            result = openLink(context, data.optString("link"));
        } else {
            Intent intent = null;
            switch (data.optInt("type")) {
                case 1:
                    ((BaseActivity) context).trackEvent("banner", data.optString("id"), "click_article", data.optString("data_id"));
                    // The article screen receives the whole banner JSON object, while the topic
                    // screen below receives it serialized to a string.
                    intent = DailyArticleDetailActivity.createIntent(context, data, data.optString("data_id"));
                    break;
                case 2:
                    intent = DailyTopicDetailActivity.createIntent(context, data.toString(), data.optString("data_id"));
                    break;
                case 3:
                    // Opens the banner's url in a web view screen, with the banner's title.
                    intent = X5WebViewActivity.createIntent(context, data.optString("title"), data.optString("url"), null);
                    break;
                case 4:
                    ((BaseActivity) context).trackEvent("banner", data.optString("id"), "click_activity", data.optString("data_id"));
                    intent = ActivityClassDetailActivity.createIntent(context, data.optString("data_id"), null, 1);
                    break;
                case 5:
                    ((BaseActivity) context).trackEvent("banner", data.optString("id"), "click_curriculum", data.optString("data_id"));
                    intent = ActivityClassDetailActivity.createIntent(context, data.optString("data_id"), null, 2);
                    break;
                // Types 6 and 7 read the id, name and prices from a nested "data" object.
                // optJSONObject returns null when that object is absent, so these types require
                // it.
                case 6:
                    ((BaseActivity) context).trackEvent("banner", data.optString("id"), "click_goods", data.optJSONObject("data").optString("id"));
                    intent = new Intent(context, EShopGoodsDetailActivity.class);
                    intent.putExtra("id", data.optJSONObject("data").optString("id"));
                    intent.putExtra("name", data.optJSONObject("data").optString("name"));
                    intent.putExtra("price", data.optJSONObject("data").optString("prices"));
                    break;
                case 7:
                    intent = new Intent(context, CommunityMerchantsActivity.class);
                    intent.putExtra("id", data.optJSONObject("data").optString("id"));
                    break;
                // Switches tabs only when the caller is MainActivity itself. From any other screen
                // nothing happens and the result stays false.
                case 8:
                    if (context instanceof MainActivity) {
                        ((MainActivity)context).selectTab2(1);
                        result = true;
                    }
                    break;
                case 10:
                    intent = new Intent(context, PaymentCouponMastercardActivity.class);
                    intent.putExtra("url", data.optString("url"));
                    break;
                case 11: {
                    intent = new Intent(context, SponsorDetailActivity.class);
                    intent.putExtra("source'", "banner");
                    intent.putExtra("id", data.optString("data_id"));
                    break;
                }
                // Types 10 and 12 open the same coupon screen. Type 12 also appends the token with
                // '?', so its url is expected to have no query string yet.
                case 12:
                    intent = new Intent(context, PaymentCouponMastercardActivity.class);
                    intent.putExtra("url", data.optString("url") + "?token=" + RequestParams.getInstance(context).getToken());
                    break;
            }

            if (intent != null) {
                context.startActivity(intent);
                result = true;
            }
        }

        return result;
    }

    /**
     * Passing no listener means the listener-only actions (gotoPopFinish, gotoUploadImage,
     * gotoActionSheetView and gotoUploadFile) still return true but have no effect.
     */
    public static boolean openLink(Context context, String link) {
        return handleLinkAction(context, link, null);
    }

    /**
     * Handles a link only when it matches Patterns.WEB_URL and carries a non-empty "action"
     * parameter; any other link returns false. "source" and "source_id" feed click tracking, and
     * "url" is the target of the web-view actions. Example:
     * "...?action=gotoGoodsDetail&goodsId=7&source=feed&source_id=3" tracks click_goods with
     * (feed, 3, 7), opens goods detail with id 7, and returns true.
     */
    public static boolean handleLinkAction(Context context,String link, ResultListener listener) {
        Logger.debug("CommonEventUtil-link = " + link);
        boolean result = false;
        if (!TextUtils.isEmpty(link) && Patterns.WEB_URL.matcher(link).matches()) {
            int userType = RequestParams.getInstance(context).getUserType();
            MainActivity mainActivity = (MainActivity)CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());

            Uri uri = Uri.parse(link);
            String action = uri.getQueryParameter("action");
            String source = uri.getQueryParameter("source");
            String sourceId = uri.getQueryParameter("source_id");
            String url = uri.getQueryParameter("url");
            Intent intent = null;
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    // Putting default first is legal Java. Unknown actions leave the intent null
                    // and the result false.
                    default:
                        break;
                    case "gotoParamsWebView":
                        String isWebview = uri.getQueryParameter("isBrowser");
                        // The session's values fill a page's placeholders only on the app's own server.
                        url = isAppSiteUrl(url) ? SessionHeaders.fillParams(context, url) : url;
                        // An empty or "0" isBrowser opens the in-app web view, and the bar
                        // settings are passed on as raw strings. Any other value opens the url
                        // through ACTION_VIEW; that branch does not set result itself, but its
                        // non-null intent is launched at the end and sets it.
                        if (TextUtils.isEmpty(isWebview) || "0".equals(isWebview)) {
                            intent = new Intent(context, BaseWebViewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", uri.getQueryParameter("barTitle"));
                            intent.putExtra("isHiddenBar", uri.getQueryParameter("isHiddenBar"));
                            intent.putExtra("showMoreSetting", uri.getQueryParameter("showMoreSetting"));
                            result = true;
                        } else {
                            try {
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                            } catch (Exception e) {
                                ToastUtils.show("無效地址");
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Reports success even when there is no listener to notify.
                    case "gotoPopFinish":
                        if (listener != null) {
                            listener.onFinish();
                        }
                        result = true;
                        break;
                    // The named tab actions match the tab types in handleDataClick.
                    // gotoCommunityHome is (0,0), gotoCommunityPlaza is (1,0), Goods is (1,1),
                    // Course is (1,2), Activity is (1,3), gotoCommunityMegMain is (3,0) and
                    // gotoPersonCenter is (4,0).
                    case "gotoCommunityMegMain":
                        mainActivity.onTabSelected(3, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoArticleDetail":
                        logClickEvent(context, source, sourceId, "click_article", uri.getQueryParameter("articleId"));
                        intent = DailyArticleDetailActivity.createIntent(context, null, uri.getQueryParameter("articleId"));
                        break;
                    case "gotoTopicDetail":
                        intent = DailyTopicDetailActivity.createIntent(context, null, uri.getQueryParameter("topicId"));
                        break;
                    case "gotoActivityCourseDetail":
                        logClickEvent(context, source, sourceId,"click_curriculum", uri.getQueryParameter("activityId"));
                        intent = ActivityClassDetailActivity.createIntent(context, uri.getQueryParameter("activityId"), null, 2);
                        break;
                    case "gotoCommunityPlazaCourse":
                        mainActivity.onTabSelected(1, 2);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoActivityDetail":
                        logClickEvent(context, source, sourceId,"click_activity", uri.getQueryParameter("activityId"));
                        intent = ActivityClassDetailActivity.createIntent(context, uri.getQueryParameter("activityId"), null, 1);
                        break;
                    case "gotoPersonCenter":
                        mainActivity.onTabSelected(4, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoGoodsDetail":
                        logClickEvent(context, source, sourceId,"click_goods", uri.getQueryParameter("goodsId"));
                        intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", uri.getQueryParameter("goodsId"));
                        break;
                    case "gotoCommunityPlaza":
                        mainActivity.onTabSelected(1, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoCommunityPlazaGoods":
                        mainActivity.onTabSelected(1, 1);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoCommunityHome":
                        mainActivity.onTabSelected(0, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoSponsorMain":
                        intent = new Intent(context, SponsorDetailActivity.class);
                        intent.putExtra("id", uri.getQueryParameter("sponsorId"));
                        break;
                    // A subAction of attendanceClockin gives checkType 0 and attendanceDetail
                    // gives checkType 1. Anything else, absent included, opens the scanner in
                    // notice mode and passes the raw subAction on.
                    case "gotoScanQRCode":
                        String scanType = uri.getQueryParameter("subAction");
                        intent = new Intent(context, MipcaActivityCapture.class);
                        if ("attendanceClockin".equals(scanType)) {
                            intent.putExtra("getCheckin", true);
                            intent.putExtra("checkType", 0);
                        } else if ("attendanceDetail".equals(scanType)) {
                            intent.putExtra("getCheckin", true);
                            intent.putExtra("checkType", 1);
                        } else {
                            intent.putExtra("getNotice", true);
                            intent.putExtra("subAction", scanType);
                        }
                        result = true;
                        break;
                    // Hands the page's callback name and maxCount, still as a string, to the
                    // listener. The caller does the picking.
                    case "gotoUploadImage":
                        if (listener != null)
                        listener.onResult(uri.getQueryParameter("callback"), uri.getQueryParameter("maxCount"));
                        result = true;
                        break;
                    case "gotoBaseWebView":
                        intent = new Intent(context, BaseWebViewActivity.class);
                        intent.putExtra("url", url);
                        break;
                    // Uses the same user-type rules as type 19 in handleDataClick.
                    case "gotoPayCenter":
                        if (userType == 0) {
                            openLogin(context);
                        } else {
                            intent = new Intent(context, PaymentActivity.class);
                            if (userType == 1) {
                                intent.putExtra("isGoods", true);
                            }
                        }
                        break;
                    // "items" must parse as a JSON array string. On a parse failure the error is
                    // printed and no callback is made, but the result is still true. The unbraced
                    // if guards only the try statement.
                    case "gotoActionSheetView":
                        if (listener != null)
                            try {
                                listener.onDataReceived(new JSONArray(uri.getQueryParameter("items")), uri.getQueryParameter("callback"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        result = true;
                        break;
                    // The '&' joins assume the target url already has a query string.
                    // Accept-Language is added for every host. Example: for a non-type-3 user,
                    // "/c?x=1" on the app host becomes
                    // "/c?x=1&token=T&studentid=&Accept-Language=L".
                    case "gotoCouponActivity":
                        if (userType == 0) {
                            openLogin(context);
                        } else {
                            RequestParams requestParams = RequestParams.getInstance(context);
                            String token = requestParams.getToken();
                            String schoolCode = requestParams.getSchoolCode();
                            String language = requestParams.getLanguage();
                            String studentid = "";
                            if (requestParams.getUserType() == 3) {
                                JSONObject obj = requestParams.getCurrentUser();
                                if (obj != null && obj.has("userid"))
                                    studentid = obj.optString("userid");

                            }
                            // The token and student id go only to the app's own server.
                            String session = isAppSiteUrl(url) ? "&token=" + requestParams.getToken() + "&studentid=" + studentid : "";
                            intent = new Intent(context, BaseWebViewActivity.class);
                            // This reads the "url" parameter again, which here is the same value
                            // as url, because only gotoParamsWebView rewrites that variable.
                            intent.putExtra("url", uri.getQueryParameter("url") + session + "&Accept-Language=" + language);
                            result = true;
                        }
                        break;
                    case "gotoCouponBindMasterCard":
                        intent = new Intent(context, PaymentCouponMastercardActivity.class);
                        intent.putExtra("url", url);
                        break;
                    case "gotoCommunityPlazaActivity":
                        mainActivity.onTabSelected(1, 3);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                        result = true;
                        break;
                    case "gotoLibraryBook":
                        intent = new Intent(context, LibraryIndexActivity.class);
                        break;
                    case "gotoAiPhotoAlbum":
                        intent = new Intent(context, AiPhotoIndexActivity.class);
                        break;
                    case "gotoServiceChannel":
                        intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("id", uri.getQueryParameter("authorId"));
                        break;
                    case "gotoCustomAttendance":
                        intent = new Intent(context, SuperviseIndexActivity.class);
                        break;
                    case "gotoAttendanceClockin":
                        intent = new Intent(context, AttendacceCheckInActivity.class);
                        intent.putExtra("defaultIndex", uri.getQueryParameter("defaultIndex"));
                        break;
                    // Reports back to the page through onError with the page's callback name.
                    // Nothing is uploaded here.
                    case "gotoUploadFile":
                        if (listener != null) {
                            listener.onError(uri.getQueryParameter("callback"));
                        }
                        result = true;
                        break;
                    // Any failure while parsing the url is caught and shown as a toast.
                    case "gotoBrowser":
                        try {
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            result = true;
                        } catch (Exception e) {
                            ToastUtils.show("無效地址");
                            e.printStackTrace();
                        }

                        break;
                    case "gotoIMMain":
                        // When IM is switched off and the user type is 2, a notice is shown and
                        // the method returns true without opening anything.
                        if (!RequestParams.getInstance(context).isImOn() && RequestParams.getInstance(context).getUserType() == 2) {
                            MsgDialogHelper.showMsgDialog(context, context.getString(R.string.account_im_close), null, null);
                            return true;
                        }

                        // The first-use flag is saved as false before the tips dialog appears, so
                        // closing the dialog without confirming still counts as the first use.
                        // Only the confirm path opens the IM list on that call; later calls open
                        // it directly.
                        FirstUse first = new AppPreferenceStore().getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
                        if (first.firstIm) {
                            first.firstIm = false;
                            new AppPreferenceStore().saveFirstUse(context, first);
                            showMsgDialog(context, context.getString(R.string.account_function_use_tips), () -> {
                                Intent intent1 = new Intent(context, IMUserListActivity.class);
                                intent1.putExtra("isManage", true);
                                context.startActivity(intent1);
                            }, null);
                            return true;
                        }

                        intent = new Intent(context, IMUserListActivity.class);
                        intent.putExtra("isManage", true);
                        result = true;
                        break;
                    case "gotoInterview":
                        intent = new Intent(context, InterViewActivity.class);
                        break;
                    case "gotoPmi":
                        intent = new Intent(context, PmiIndexActivity.class);
                        break;
                    // This action is asynchronous: the method returns true at once and the
                    // callback decides later. An Error result shows its message. When isNeedCode
                    // is 1, a server code equal to the stored discount code opens the hub and any
                    // other code asks the user to scan; otherwise the hub opens directly.
                    case "gotoCouponCenter":
                        HashMap<String, Object> map = RequestParams.couponSystemQrcodeSettingParams();
                        RequestParams.getInstance(context).startTask(map, new ApiTask.TaskCallback() {
                            @Override
                            public void onResult2(ApiTask.TaskType taskType, Object result) {
                                if (result instanceof Error) {
                                    CommonEventUtil.showMsgDialog(context, ((Error) result).getMessage(), null, null);
                                    return;
                                }

                                JSONObject json = null;
                                if (result instanceof JSONObject) {
                                    json = (JSONObject)result;
                                }

                                // Only the QR-code setting task type is handled; other task types
                                // are ignored, as are the other callback methods below.
                                switch (taskType) {
                                    case TaskType_CouponSystem_Qrcode_Setting:
                                        if (json.optInt("isNeedCode") == 1) {
                                            if (json.optString("code").equals(RequestParams.getInstance(context).getCouponDiscountCode())) {
                                                CommonEventUtil.openCouponsHub(context);
                                            } else {
                                                CommonEventUtil.showScanDialog(context);
                                            }
                                        } else {
                                            CommonEventUtil.openCouponsHub(context);
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onStart2(ApiTask.TaskType taskType) {

                            }

                            @Override
                            public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

                            }

                            @Override
                            public void onCancel2(ApiTask.TaskType taskType) {

                            }

                            @Override
                            public void onProgress2(ApiTask.TaskType taskType, int progress, int total) {

                            }
                        });



                        result = true;
                        break;
                    case "gotoAssetManagement":
                        intent = new Intent(context, AssetsIndexActivity.class);
                        break;
                    // User type 1 gets the index screen, and every other user type gets the user
                    // screen. The comment bank below follows the same split between teacher and
                    // student screens.
                    case "gotoStudentAttendance":
                        if (userType == 1) {
                            intent = new Intent(context, AtteStuIndexActivity.class);
                        } else {
                            intent = new Intent(context, AtteStuUserActivity.class);
                        }
                        result = true;
                        break;
                    case "gotoCommentBank":
                        if (userType == 1) {
                            intent = new Intent(context, CommentBankTeaIndexActivity.class);
                        } else {
                            intent = new Intent(context, CommentBankStuIndexActivity.class);
                        }

                        result = true;
                        break;
                    case "gotoFutureBot":
                        intent = new Intent(context, VMStartupActivity.class);
                        break;
                    case "gotoTokenWebView":
                        // The token goes only to the app's own server; a page elsewhere opens without it.
                        String targetUrl = url;
                        if (isAppSiteUrl(url)) {
                            // Example: "/p" becomes "/p?token=T", and "/p?a=1" becomes
                            // "/p?a=1&token=T".
                            targetUrl = url.contains("?") ? url + "&token=" + RequestParams.getInstance(context).getToken() : url + "?token=" + RequestParams.getInstance(context).getToken();
                        }
                        intent = new Intent(context, BaseWebViewActivity.class);
                        intent.putExtra("url", targetUrl);
                        result = true;
                        break;
                }

                // Common launch point for every action that built an intent. Actions that only
                // opened the login screen leave the intent null and return false.
                if (intent != null) {
                    context.startActivity(intent);
                    result = true;
                }
            }
        }

        return result;
    }

    /** Whether the url is a page on the app's own server, the one that may be given the session. */
    public static boolean isAppSiteUrl(String url) {
        // Compares only the hosts, ignoring letter case, so any scheme, port or path on a matching
        // host counts. A null url, or a url with no host, gives false.
        return url != null && Uri.parse(AppConfig.appBaseUrlCurrent).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Uses the same link rules as handleLinkAction. Only gotoComplimentTagOverView is recognised:
     * it opens the overview type screen, shows a toast and returns true, and every other action
     * returns false.
     */
    public static boolean handleCommentBankLink(Context context, String link, boolean isTea, String source, String sourceId) {
        Logger.debug("CommmentBank-link = " + link);
        boolean result = false;
        if (!TextUtils.isEmpty(link) && Patterns.WEB_URL.matcher(link).matches()) {
            Uri uri = Uri.parse(link);
            String action = uri.getQueryParameter("action");
            Intent intent = null;
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "gotoComplimentTagOverView":
                        intent = new Intent(context, OverViewTypeActivity.class);
                        ToastUtils.show("點擊了");
                        break;
                }

                if (intent != null) {
                    context.startActivity(intent);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The checks are plain substring tests run in a fixed order: pay centre, then the community,
     * daily and my-centre fragments, then plaza, login and enroll, and finally generic link
     * handling. A URL containing several fragments takes the first match. All exceptions,
     * including failed casts, are printed and swallowed.
     */
    public static void handleWebEvent(Context context, WebView webView, String url,ResultListener listener) {
        try {
            Logger.debugWithTag("dealWebEvent", "dealWebEvent=" + url);
            int userType = RequestParams.getInstance(context).getUserType();
            // A winindex of "1" selects payment item 1, "2" selects 0, "3" selects 2 and "4"
            // selects 3, while "5" opens the bank card screen. Other values open nothing. User
            // type 0 gets the login dialog instead.
            if (url.contains("paycentre?")) {//支付中心
                if (userType != 0) {
                    Intent intent = null;
                    switch (CommonUtils.extractUrlParam(url, "winindex")) {
                        case "1":
                            intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("currentItem", 1);
                            break;
                        case "2":
                            intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("currentItem", 0);
                            break;
                        case "3":
                            intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("currentItem", 2);
                            break;
                        case "4":
                            intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("currentItem", 3);
                            break;
                        case "5":
                            intent = new Intent(context, BankCardActivity.class);
                            break;
                        default:
                            break;
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                    return;
                } else {
                    showLoginDialog(context);
                    return;
                }
            }
            // These three fragments select tabs (0,0), (3,0) and (4,0) and finish the other
            // activities. The cast assumes a MainActivity instance is found.
            if (url.contains("calberio/community")) {
                ((MainActivity)  CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName())).onTabSelected(0, 0);
                CalberioApp.getInstance().finishAllActivitiesExceptMain();
            } else if (url.contains("calberio/daily")) {
                ((MainActivity) CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName())).onTabSelected(3, 0);
                CalberioApp.getInstance().finishAllActivitiesExceptMain();
            } else if (url.contains("calberio/mycentre")) {
                ((MainActivity) CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName())).onTabSelected(4, 0);
                CalberioApp.getInstance().finishAllActivitiesExceptMain();
            } else if (url.contains("plaza?")) {
                Activity activity = CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                // The initial 2 is never used, because every branch of the switch overwrites it.
                // winindex "1" to "4" maps to sub tabs 0 to 3, and any other value maps to 0.
                int tabIndex = 2;
                switch (CommonUtils.extractUrlParam(url, "winindex")) {
                    default:
                        tabIndex = 0;
                        break;
                    case "1":
                        tabIndex = 0;
                        break;
                    case "2":
                        tabIndex = 1;
                        break;
                    case "3":
                        tabIndex = 2;
                        break;
                    case "4":
                        tabIndex = 3;
                        break;
                }
                // Unlike the fragment checks above, this branch switches tabs only when a
                // MainActivity is actually found.
                if (null != activity && activity instanceof MainActivity) {
                    ((MainActivity) activity).onTabSelected(1, tabIndex);
                    CalberioApp.getInstance().finishAllActivitiesExceptMain();
                }
            } else if (url.contains("login?")) {
                // Always opens login in switch-account mode. usertype 1, 2, 3 and 5 are passed on
                // as identify, and other values leave it unset.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("isSwitchAccount", true);
                switch (CommonUtils.extractUrlParam(url, "usertype")) {
                    default:
                        break;
                    case "1":
                        intent.putExtra("identify", 1);
                        break;
                    case "2":
                        intent.putExtra("identify", 2);
                        break;
                    case "3":
                        intent.putExtra("identify", 3);
                        break;
                    case "5":
                        intent.putExtra("identify", 5);
                        break;
                }
                context.startActivity(intent);
            } else if (url.contains("enroll")) {
                context.startActivity(new Intent(context, ParentRegisterActivity.class));
            } else {
                // Gives the action handlers the first chance. Only an unhandled web URL then
                // opens: inappwebview=1 selects the in-app screen, and anything else selects the
                // system viewer. Actions that return false after acting, such as a login redirect,
                // still reach this branch.
                boolean inside = handleLinkAction(context, url, listener);
                if (Patterns.WEB_URL.matcher(url).matches() && !inside) {
                    String inappwebview = CommonUtils.extractUrlParam(url, "inappwebview");
                    if (!TextUtils.isEmpty(inappwebview) && inappwebview.equals("1")) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the same coupons hub URL as type 20 in handleDataClick, except that studentid comes
     * from getUserId for every user type.
     */
    public static void openCouponsHub(Context context) {
        RequestParams requestParams = RequestParams.getInstance(context);
        String studentid = requestParams.getUserId();
        String token = requestParams.getToken();
        String schoolCode = requestParams.getSchoolCode();
        String language = requestParams.getLanguage();
        Intent intent = new Intent(context, CouponsHubActivity.class);
        intent.putExtra("url", AppConfig.couponsHubUrl
                + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + studentid + "&Accept-Language=" + language + "&version=" + DialogUtils.getAppVersionName(context));
        context.startActivity(intent);
    }

    /**
     * Starts the login screen with no extras, unlike the switch-account launch in handleWebEvent.
     */
    public static void openLogin(Context mContext) {
        mContext.startActivity(new Intent(mContext, LoginActivity.class));
    }

    /**
     * The context must be a BaseActivity; any other context throws ClassCastException on the cast.
     */
    public static void logClickEvent(Context mContext, String eventSource, String eventSourceId, String eventType, String eventSourceValue) {
        ((BaseActivity)mContext).trackEvent(eventSource, eventSourceId, eventType, eventSourceValue);
    }

    /**
     * Null listeners are simply not set, so the dialog keeps its own defaults. Failures while
     * building or showing the dialog are printed and swallowed.
     */
    public static void showMsgDialog(Context context, String msg, MsgDialog.ConfirmListener listener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null, msg);
            if (listener != null) {
                msgDialog.setConfirmListener(listener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            msgDialog.showCentered();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showLoginDialog(Context context) {
        // The dialog can be dismissed by tapping outside it. The login button opens login before
        // it dismisses; the close button only dismisses.
        Dialog adBannerDialog = new Dialog(context, R.style.AwardDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_desc_tologin, null);
        adBannerDialog.setContentView(view);
        adBannerDialog.setCanceledOnTouchOutside(true);
        adBannerDialog.show();
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin(context);
                adBannerDialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adBannerDialog.dismiss();
            }
        });
        // The dialog is shown first, and is then placed in the centre with a 320 dp size converted
        // to pixels for this screen.
        DialogUtils.showDialogAtGravity(adBannerDialog, context, DensityUtils.dp2px(context, 320f), Gravity.CENTER);
    }

    /**
     * The buttons are relabelled: the confirm slot reads "cancel" and does nothing, while the
     * cancel slot reads "go scan" and opens the scanner in notice mode with
     * FLAG_ACTIVITY_CLEAR_TOP. Failures are printed and swallowed.
     */
    protected static void showScanDialog(Context context) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null, context.getString(R.string.coupon_discout_limit_tip));
            msgDialog.setConfirmText(context.getString(R.string.cancel));
            msgDialog.setCancelText(context.getString(R.string.coupon_go_scan));

            msgDialog.setConfirmListener(() -> {
            });
            msgDialog.setCancelListener(() -> {
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                context.startActivity(intent);
            });
            msgDialog.showCentered();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

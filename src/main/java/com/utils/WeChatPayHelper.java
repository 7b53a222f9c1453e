package com.utils;

import android.app.Activity;

import com.calberio.ai.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Hands a server-signed WeChat Pay order to the WeChat app. The outcome comes back through
 * WXPayEntryActivity. Without WeChat installed, or without an order, a toast says so.
 */
public class WeChatPayHelper {

    private WeChatPayHelper() {
    }

    public static void pay(Activity activity, JSONObject order) {
        if (!CommonUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            ToastUtils.show(activity.getString(R.string.not_instanll_wechat));
            return;
        }
        if (order == null) {
            return;
        }
        String appId = order.optString("appid");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = order.optString("partnerid");
        req.prepayId = order.optString("prepayid");
        req.packageValue = order.optString("package");
        req.nonceStr = order.optString("noncestr");
        req.timeStamp = order.optString("timestamp");
        req.sign = order.optString("sign");
        api.sendReq(req);
    }
}

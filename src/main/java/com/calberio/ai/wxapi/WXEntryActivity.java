/*
 * Handles callbacks from the WeChat SDK for login, sharing and one payment response type, and
 * reports the results by broadcast. The launching intent, or a later one, goes through
 * handleIntent, which calls back onResp. A successful login response starts a two-step chain: the
 * code is exchanged for a token (handled as message 1), then the token and openid fetch the user
 * profile (message 4). The outcome goes out as a broadcast whose action is "Wechat", with code 1
 * success, 0 error, 2 cancelled and 3 denied. The screen finishes after each path ends.
 */
package com.calberio.ai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.share.WechatApiClient;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    /**
     * Static entry point used by ResultHandler to send a result on behalf of the activity.
     */
    static void notifyResult(WXEntryActivity entry, int code, String source, String data) {
        entry.sendResultBroadcast(code, source, data);
    }

    /**
     * Returns the handler created in onCreate. It is null before onCreate runs.
     */
    static ResultHandler getHandler(WXEntryActivity entry) {
        return entry.handler;
    }

    private ResultHandler handler;

    /**
     * The source string becomes the broadcast action, for example "Wechat". setPackage keeps
     * delivery inside this app. Listeners read the "data" and "code" extras.
     */
    private void sendResultBroadcast(final int code, final String source, final String data) {
        Intent intent = new Intent(source);
        intent.setPackage(getPackageName());
        intent.putExtra("data", data);
        intent.putExtra("code", code);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        CalberioApp.getInstance().addActivity(this);
        // handleIntent returns false when it cannot handle the intent, and the screen then closes
        // with a toast.
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        // The handler is created before handleIntent because onResp, reached through that call,
        // passes the handler on for the token request.
        handler = new ResultHandler(this);
        try {
            if(!wxApi.handleIntent(getIntent(), this)){
                ToastUtils.show("參數錯誤");
                finish();
            }
        } catch (Exception e) {
            ToastUtils.show("數據異常");
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalberioApp.getInstance().removeActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest SDK intent.
        setIntent(intent);
        try {
            if(!wxApi.handleIntent(intent, this)){
                ToastUtils.show("參數錯誤");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq arg0) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Share responses only close the screen; none of the checks below match them.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            finish();
        }

        // A login response, as the cast to SendAuth.Resp shows. Denied and
        // cancelled are reported; other non-OK codes close without a broadcast.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    sendResultBroadcast(3, "Wechat", "");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    sendResultBroadcast(2, "Wechat", "");
                    break;
            }
            // Denied and cancelled responses also reach the else branch here, so they broadcast
            // and then finish. Only ERR_OK keeps the screen open for the network chain.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                String code = ((SendAuth.Resp) resp).code;
                // The three %s slots are filled with the app id, the secret and the one-time code
                // from SendAuth.Resp. The reply is expected back on the handler as what 1.
                String url = String.format(com.model.AppConfig.local("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code"),
                        "YOUR_WECHAT_APP_ID",
                        "YOUR_WECHAT_APP_SECRET",
                        code);
                WechatApiClient.requestUrl(handler, url, 1);
            }else{
                finish();
            }
        }

        // Type 25 is reported on the same WX_PAY_RESULT action that WXPayEntryActivity uses, with
        // errCode under "payCode".
        if (resp.getType() == 25) {
            Intent intent = new Intent("WX_PAY_RESULT");
            intent.putExtra("payCode",resp.errCode);
            this.sendBroadcast(intent);
            finish();
        }

    }

    // what 1: access token response, what 4: user info response
    private class ResultHandler extends Handler {
        /**
         * The argument is not kept; the handler reaches the activity through its outer-class
         * reference. The no-argument Handler constructor binds to the current thread's Looper, and
         * onCreate runs on the main thread, so messages are handled there.
         */
        public ResultHandler(WXEntryActivity activity) {

        }

        @Override
        public void handleMessage(Message msg) {
            int code = msg.what;
            Bundle data = msg.getData();
            // Reads access_token and openid from the token reply and requests the profile as what
            // 4. A parse failure broadcasts code 0 with the exception message and closes.
            if (code == 1) {
                try {
                    JSONObject tokenJson = new JSONObject(data.getString("result"));
                    String url = String.format(com.model.AppConfig.local("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s"),
                            tokenJson.getString("access_token"), tokenJson.getString("openid"));
                    WechatApiClient.requestUrl(handler, url, 4);
                } catch (JSONException e) {
                    notifyResult(WXEntryActivity.this, 0, "Wechat", e.getMessage());
                    finish();
                }
            } else if (code == 4) {
                // The raw profile JSON string is broadcast as is with code 1. The screen closes
                // whether or not that succeeds. Any what other than 1 or 4 is ignored and leaves
                // the screen open.
                try {
                    String userInfo = data.getString("result");
                    notifyResult(WXEntryActivity.this, 1, "Wechat", userInfo);
                } catch (Exception e) {
                    notifyResult(WXEntryActivity.this, 0, "Wechat", e.getMessage());
                    e.printStackTrace();
                }
                finish();
            }
        }
    }
}

/*
 * Receives WeChat SDK payment callbacks and forwards each one as a "WX_PAY_RESULT" broadcast. The
 * launching intent, or one arriving later, goes through handleIntent, which calls back onResp.
 * onResp sends the response's errCode under "payCode" and closes the screen, whatever the response
 * type.
 */
package com.calberio.ai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.utils.ToastUtils;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    private int successCode = 0;
    private int errorCode = -1;
    private int cancelCode = -2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        CalberioApp.getInstance().addActivity(this);
        // When handleIntent returns false or throws, the screen closes before any result is sent.
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        try {
            if(!wxApi.handleIntent(getIntent(), this)){
                ToastUtils.show("參數錯誤");
                finish();
            }
        } catch (Exception e) {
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
        setIntent(intent);
        try {
            // Unlike onCreate, an unhandled new intent closes the screen without a toast.
            if(!wxApi.handleIntent(intent, this)){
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
        // Listeners read "payCode" as the SDK errCode; for example, 0 is ERR_OK and -2 is
        // ERR_USER_CANCEL.
        Intent intent = new Intent("WX_PAY_RESULT");
        intent.putExtra("payCode",resp.errCode);
        this.sendBroadcast(intent);
        finish();
    }

}

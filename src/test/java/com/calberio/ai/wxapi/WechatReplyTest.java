/*
 * Feeds WeChat SDK responses into the app's wxapi entry activities and checks what the app does
 * with them. wechatReplies turns a response into a bundle, sends it with MMessageActV2 to the
 * named entry class and takes the resulting intent from the application shadow, so it must run
 * before the entry activity is built. Each test gets a fresh SchoolServerSession in start and
 * stops it in stop.
 */
package com.calberio.ai.wxapi;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.share.AuthLoginEntryActivity;
import com.calberio.ai.share.ShareUserInfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * WeChat's replies reaching the app through the WeChat SDK: a WeChat sign-in whose code the
 * app trades for the user's WeChat profile and hands to the sign-in screen; a payment's result
 * passed on to the payment screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatReplyTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What the WeChat app does to hand a reply to this app's entry screen. */
    private Intent wechatReplies(String entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response into the bundle that travels as the message's payload.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = server.context.getPackageName();
        // For "WXEntryActivity" this gives the package name followed by .wxapi.WXEntryActivity.
        args.targetClassName = server.context.getPackageName() + ".wxapi." + entry;
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(server.context, args);
        // send starts an activity, so the intent is taken back from the application shadow, and
        // the token is added to it as wx_token_key.
        return shadowOf((Application) server.context).getNextStartedActivity().putExtra("wx_token_key", args.token);
    }

    @Test
    public void aWechatSignInHandsTheWechatProfileToTheSignInScreen() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm makes the package manager report WeChat as
        // present.
        shadowOf(server.context.getPackageManager()).installPackage(wechat);
        Intent signIn = AuthLoginEntryActivity.createIntent(server.context, "Wechat");
        // The sign-in screen is built before the reply is sent, so it is still open when the
        // profile comes back; the test then waits for it to finish.
        AuthLoginEntryActivity screen = Robolectric.buildActivity(AuthLoginEntryActivity.class, signIn).setup().get();

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c-77";
        Robolectric.buildActivity(WXEntryActivity.class, wechatReplies("WXEntryActivity", resp)).setup();

        waitUntil(screen::isFinishing);
        // requests() is one string, so the access-token path and code=c-77 are two separate
        // substring checks, and the string is also the failure message.
        assertTrue(server.requests(), server.requests().contains("/sns/oauth2/access_token") && server.requests().contains("code=c-77"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The profile comes back as the Serializable extra userInfo on the screen's result intent.
        ShareUserInfo user = (ShareUserInfo) shadowOf(screen).getResultIntent().getSerializableExtra("userInfo");
        assertEquals("o-wx-1", user.getUid());
        assertEquals("Tai Man", user.getName());
    }

    @Test
    public void aPaymentsResultIsPassedOn() {
        List<Integer> codes = new ArrayList<>();
        server.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 100 is the default when payCode is missing, so a missing extra would show up as
                // 100 instead of the cancel code.
                codes.add(intent.getIntExtra("payCode", 100));
            }
        }, new IntentFilter("WX_PAY_RESULT"), Context.RECEIVER_NOT_EXPORTED);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wechatReplies("WXPayEntryActivity", resp)).setup().get();

        // The broadcast can arrive after setup returns, so the test waits for the first code
        // before reading it.
        waitUntil(() -> !codes.isEmpty());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, (int) codes.get(0));
        assertTrue(entry.isFinishing());
    }
}

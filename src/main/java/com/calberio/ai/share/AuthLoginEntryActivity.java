/*
 * Runs a third-party sign-in chosen by the authName extra, then finishes; on success it sets
 * RESULT_OK with a ShareUserInfo under "userInfo". Google sign-in returns through onActivityResult
 * with request code 101. Wechat sign-in returns as a broadcast with action "Wechat" to
 * resultReceiver, which is registered in onCreate before the request is dispatched and
 * unregistered in onDestroy. A Facebook request finishes at once. A loading dialog is shown while
 * the external flow runs.
 */
package com.calberio.ai.share;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;

import org.json.JSONObject;

public class AuthLoginEntryActivity extends BaseActivity {

    private String authName;

    /**
     * The caller passes one of the ShareConstants names, and dispatchAuth switches on it.
     */
    public static Intent createIntent(Context context, String authName) {
        Intent intent = new Intent(context, AuthLoginEntryActivity.class);
        intent.putExtra("authName", authName);
        return intent;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_entry);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Wechat");
        // The receiver is registered as not exported, and before dispatchAuth runs, so it is in
        // place before any reply can arrive.
        ContextCompat.registerReceiver(this, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        dispatchAuth();
        showLoading(DIALOG_LOADING);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeDialog(DIALOG_LOADING);
        // The dialog is removed and the receiver registered in onCreate is released here.
        unregisterReceiver(resultReceiver);
    }

    private void dispatchAuth() {
        authName = getIntent().getStringExtra("authName");
        switch (authName) {
            case "Facebook": {
                finish();
                break;
            }
            case "Google": {
                startGoogleSignIn();
                break;
            }
            case "Wechat": {
                startWechatSignIn();
                break;
            }
        }
    }

    //google登录完成回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 matches the request code used by startGoogleSignIn.
        if (requestCode == 101) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. On success
                // the account fills the ShareUserInfo, and the avatar is set only when a photo URL
                // exists.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                ShareUserInfo userInfo = new ShareUserInfo();
                userInfo.setPlatform("Google");
                userInfo.setUserId(account.getId());
                userInfo.setNickname(account.getDisplayName());
                userInfo.setEmail(account.getEmail());
                if (account.getPhotoUrl() != null) {
                    userInfo.setAvatarUrl(account.getPhotoUrl().toString());
                }

                Intent intent=new Intent();
                intent.putExtra("userInfo", userInfo);
                setResult(RESULT_OK, intent);

                Logger.debug(userInfo.toString());
            } catch (ApiException e) {
                // A message containing "12501" is treated as a cancel; any other failure shows the
                // failure text followed by the exception message.
                if (e.getMessage().contains("12501")) {
                    ToastUtils.show(getString(R.string.login_th_cancel));
                }
                else {
                    ToastUtils.show(getString(R.string.login_th_fail) + " " + e.getMessage());
                }
                e.printStackTrace();
            }
            // The activity finishes for success and failure alike, and the caller receives
            // whatever result was set.
            finish();
        }

    }

    public void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The sign-in screen is launched first, and a sign-out of the same client is then
        // requested; its completion listener does nothing.
        startActivityForResult(signInIntent, 101);
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });
    }


    public void startWechatSignIn() {

        // Without the WeChat app installed, this shows a notice and finishes with no result set.
        if (CommonUtils.isPackageInstalled(this, "com.tencent.mm") == false) {
            ToastUtils.show(getString(R.string.not_instanll_wechat));
            finish();
            return;
        }
        // Sends an authorization request with the snsapi_userinfo scope; the outcome is handled by
        // resultReceiver.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, null, false);
        api.registerApp("");
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "";
        api.sendReq(req);

    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("Wechat")) {

                // A missing code defaults to 3, the failure case; 1 means success, 2 cancel, and
                // any other value failure.
                int resultcode = intent.getIntExtra("code", 3);
                switch (resultcode) {
                    case 1: {
                        try {
                            JSONObject json = new JSONObject(intent.getStringExtra("data"));
                            ShareUserInfo userInfo = new ShareUserInfo();
                            userInfo.setPlatform("Wechat");
                            userInfo.setUserId(json.optString("openid"));
                            // The nickname's characters are turned into ISO-8859-1 bytes and
                            // decoded again as UTF-8, which restores UTF-8 text that had been read
                            // as Latin-1.
                            userInfo.setNickname(new String(json.optString("nickname").getBytes("ISO-8859-1"), "UTF-8"));
                            userInfo.setAvatarUrl(json.optString("headimgurl"));
                            userInfo.setUnionId(json.optString("unionid"));

                            Intent intent2=new Intent();
                            intent2.putExtra("userInfo", userInfo);
                            AuthLoginEntryActivity.this.setResult(RESULT_OK, intent2);

                            Logger.debug(userInfo.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case (2): {
                        ToastUtils.show(getString(R.string.login_th_cancel));
                        break;
                    }
                    case (3): {
                        ToastUtils.show(getString(R.string.login_th_fail));
                        break;
                    }
                    default: {
                        ToastUtils.show(getString(R.string.login_th_fail));
                        break;
                    }
                }

                // Every "Wechat" broadcast ends the activity, whatever its code.
                finish();
            }

        }
    };
}

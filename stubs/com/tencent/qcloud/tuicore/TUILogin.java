// Stands in for TUICore's TUILogin: keeps the app's context and SDKAppID, and logs the user in and out of the IM stand-in.
package com.tencent.qcloud.tuicore;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

public class TUILogin {
    static Context appContext;
    private static int sdkAppId;

    /** config and listener: the app passes none. */
    public static void init(Context context, int sdkAppID, Object config, Object listener) {
        appContext = context.getApplicationContext();
        sdkAppId = sdkAppID;
        V2TIMManager.getInstance().initSDK(context, sdkAppID);
    }

    public static void login(String userId, String userSig, V2TIMCallback callback) {
        V2TIMManager.getInstance().login(userId, userSig, callback);
    }

    public static void logout(V2TIMCallback callback) {
        V2TIMManager.getInstance().logout(callback);
    }
}

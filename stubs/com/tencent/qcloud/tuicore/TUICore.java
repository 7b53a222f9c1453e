// Stands in for TUICore's TUICore: opens the app's screens by their class's simple name and answers the chat service's calls.
package com.tencent.qcloud.tuicore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.Map;

public class TUICore {

    /** Starts the app's activity whose class is named activityName (declared in the manifest), with param as its extras. */
    public static void startActivity(String activityName, Bundle param) {
        Context context = TUILogin.appContext;
        if (context == null) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities == null) return;
            for (ActivityInfo activity : info.activities) {
                if (activity.name.endsWith("." + activityName)) {
                    Intent intent = new Intent().setClassName(context, activity.name);
                    if (param != null) intent.putExtras(param);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** TUIChatService's getDisplayString gives the text a message shows; any other call answers null. */
    public static Object callService(String serviceName, String method, Map<String, Object> param) {
        if ("TUIChatService".equals(serviceName) && "getDisplayString".equals(method) && param != null
                && param.get("v2TIMMessage") instanceof V2TIMMessage) {
            V2TIMMessage message = (V2TIMMessage) param.get("v2TIMMessage");
            return message.getTextElem() != null ? message.getTextElem().getText() : "";
        }
        return null;
    }
}

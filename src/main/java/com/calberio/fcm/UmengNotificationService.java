/*
 * Turns Umeng push messages into the same system notification as FCM pushes. The "body" extra is
 * parsed into a UMessage, and its text, image URL and extras go to
 * MyFirebaseMessagingService.showNotification under a fixed title. Malformed JSON is logged and
 * the message is dropped.
 */
package com.calberio.fcm;

import android.content.Context;
import android.content.Intent;

import com.calberio.ai.CalberioApp;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengNotificationService extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));
            String title = "Calberio";
            String conteng = msg.text;
            String url = msg.img;
            // A null or empty extra map becomes null, so the tap intent carries no extraData.
            JSONObject extra = msg.extra == null || msg.extra.size() <= 0 ? null : new JSONObject(msg.extra);
            // The application context is used, so the notification does not depend on the context
            // this service was given.
            MyFirebaseMessagingService.showNotification(CalberioApp.getInstance(), title, conteng, url, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Turns incoming push messages into system notifications and keeps the push token stored. Data
 * messages are shown only when a user type is set, while notification-only messages are always
 * shown. Both show methods build a notification whose tap opens SplashActivity. That intent's
 * action ("calberio_notification_clicked" or "calberio_im_notification_clicked") matches what
 * NotificationBroadcastReceiver checks, and the push extras travel as an "extraData" JSON string.
 * The IM variant also appends its notification id to a list in RequestParams, so that a tap can
 * later cancel every IM notice at once. UmengNotificationService also calls showNotification.
 */
package com.calberio.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calberio.ai.R;
import com.calberio.ai.SplashActivity;
import com.model.RequestParams;
import com.model.AppPreferenceStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.Logger;
import com.utilslibrary.DialogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * An empty or null body shows nothing and records nothing. The title falls back to the app
     * name when empty.
     */
    @SuppressLint("WrongConstant")
    public static void showImNotification(Context context, String title, String bodyText, String imgUrl, JSONObject extraData) {
        if (TextUtils.isEmpty(bodyText)) {
            return;
        }

        long lCurrentTime = System.currentTimeMillis();
        // Casting the millisecond time to int keeps only the low 32 bits; for example, 4294967301
        // becomes 5. Two notices posted in the same millisecond share an id, so the second
        // replaces the first.
        int noticeId = (int) lCurrentTime;
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("calberio_im_notification_clicked");
        intent.putExtra("type", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extraData != null) {
            intent.putExtra("extraData", extraData.toString());
        }
        // The id doubles as the request code, so each notice gets its own PendingIntent and its
        // extras are not overwritten by a later one. ONE_SHOT allows the PendingIntent to be used
        // only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, noticeId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must match the one given to the builder below. Creating a channel
                // that already exists does not reset the user's settings for it.
                NotificationChannel channel = new NotificationChannel("159753",
                        "Calberio AI",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Calberio AI Message");
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        if (TextUtils.isEmpty(title)) {
            title = "Calberio AI";
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // loadImageSync blocks until the large icon is loaded, so this runs on the caller's
        // thread; FCM calls onMessageReceived off the main thread.
        notificationManager.notify(noticeId /* ID of notification */, new NotificationCompat.Builder(context, "159753")
                .setSmallIcon(R.drawable.icon_launcher)
                .setLargeIcon(ImageLoader.getInstance().loadImageSync(imgUrl))
                .setContentTitle(title)
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .build());

        // A missing list is treated as empty. NotificationBroadcastReceiver cancels every id in
        // this list and then clears it when an IM notice is tapped.
        JSONArray imArray = RequestParams.getInstance(context).loadImNoticeIds();
        if (imArray == null) {
            imArray = new JSONArray();
        }
        imArray.put(noticeId);
        RequestParams.getInstance(context).saveImNoticeIds(imArray);
    }

    /**
     * Same build as showImNotification, but with the general click action, and the id is not
     * recorded.
     */
    @SuppressLint("WrongConstant")
    public static void showNotification(Context context, String title, String bodyText, String imgUrl, JSONObject extraData) {
        if(TextUtils.isEmpty(bodyText)){
            return;
        }
        long lCurrentTime = System.currentTimeMillis();
        int noticeId = (int) lCurrentTime;
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("calberio_notification_clicked");
        intent.putExtra("type", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extraData != null) {
            intent.putExtra("extraData", extraData.toString());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, noticeId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("159753",
                        "Calberio AI",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Calberio AI Message");
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        if (TextUtils.isEmpty(title)) {
            title = "Calberio AI";
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager.notify(noticeId /* ID of notification */, new NotificationCompat.Builder(context, "159753")
                .setSmallIcon(R.drawable.icon_launcher)
                .setLargeIcon(ImageLoader.getInstance().loadImageSync(imgUrl))
                .setContentTitle(title)
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .build());
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Data payloads take this branch even when a notification payload is also present, so
            // the notification part is then not shown.
            Map<String, String> data = remoteMessage.getData();
            Logger.debug("PushData:" + data.toString());
            Logger.debug("extra");
            JSONObject pushExtra = null;
            try {
                // A missing or malformed "extra" value throws here and leaves pushExtra null. The
                // notice is still shown, just without extraData.
                pushExtra = new JSONObject(data.get("extra"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A user type of 0 is treated as signed out, and data pushes are dropped in that
            // state.
            boolean userLogined = RequestParams.getInstance(this).getUserType() != 0;
            if (userLogined) {
                showNotification(this, data.get("title"), data.get("message"), data.get("image"), pushExtra);
            }
        }

        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {
            Logger.debug("PushNotice:" + remoteMessage.getNotification().getBody());
            // FCM delivers notification-only messages here only while the app is in the
            // foreground. They get the default title, no image and no extras.
            showNotification(this, "", remoteMessage.getNotification().getBody(), "", null);
        }
    }

    /**
     * Called with a refreshed push token; fetches the current token and stores it.
     */
    @Override
    public void onNewToken(@NonNull String refreshedToken) {
        Logger.debug("Refreshed PushToken: " + refreshedToken);
        try{
            Context serviceCtx = this;
            // The refreshed token argument is only logged; the token is fetched again, and the
            // listener runs later.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(serviceCtx);
                if (!task.isSuccessful()) {
                    Logger.debug("Refreshed PushToken Failed：" + task.getException());
                    pref.edit().putBoolean("sentTokenToServer", false).apply();
                    return;
                }

                // Get new push token
                String token = task.getResult();
                // An empty token is not saved, but the flag below is still set to true.
                if (!DialogUtils.isNullOrEmpty(token)) {
                    AppPreferenceStore.saveDeviceToken(getApplicationContext(), token);
                    Logger.debug("PushToken: " + token);
                }
                pref.edit().putBoolean("sentTokenToServer", true).apply();

                // Notify that registration has completed.
                Intent registrationComplete = new Intent("registrationComplete");
                // A local broadcast reaches only receivers inside this process.
                LocalBroadcastManager.getInstance(serviceCtx).sendBroadcast(registrationComplete);

            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}

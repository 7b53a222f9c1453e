/*
 * Handles taps on the app's notifications. It first cancels the notification whose id comes in the
 * "type" extra. For a general push tap, it parses extraData. When MainActivity is not in the task,
 * it saves the data and starts StartupActivity; otherwise it passes the data to
 * RequestParams.handlePushClick, and then it posts the data on the EventBus. For an IM tap, it
 * opens the app and cancels every IM notification id stored by MyFirebaseMessagingService, then
 * clears that list.
 */
package com.calberio.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.SplashActivity;
import com.calberio.ai.StartupActivity;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.AppPreferenceStore;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Read as the id of the notification to cancel. The value -1 means no cancel.
     */
    public static final String EXTRA_TYPE = "type";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println("====gcm>ac=" + action);
        if (action == null) {
            return;
        }
        // A missing extra reads as 0, and id 0 is still cancelled.
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (type != -1) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(type);
        }
        JSONObject remoteData = null;
        if (action.equals("calberio_notification_clicked")) {
            try {
                // A missing extraData gives null here, which throws and lands in the catch below.
                remoteData = new JSONObject(intent.getStringExtra("extraData"));
                Logger.info("====gcm>" + remoteData);
                // When the app is not running, the data is saved through AppPreferenceStore before
                // StartupActivity starts. The return also skips the EventBus post.
                if (!(((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class))) {
                    AppPreferenceStore.savePushData(context, remoteData);
                    Intent startupIntent = new Intent(context, StartupActivity.class);
                    startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startupIntent);
                    return;
                }
                RequestParams.getInstance(context).handlePushClick(context, remoteData, true);
            } catch (Exception e) {
                // On a parse or handling failure, the app is still opened, through StartupActivity
                // or SplashActivity depending on the task. remoteData may be null when it is
                // saved.
                if (!(((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class))) {
                    AppPreferenceStore.savePushData(context, remoteData);
                    Intent startupIntent = new Intent(context, StartupActivity.class);
                    startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startupIntent);
                } else {
                    Intent serviceIntent = new Intent(context, SplashActivity.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(serviceIntent);
                }
                e.printStackTrace();
            }
            try {
                // The copy is made through toString. A null remoteData throws here, and the event
                // is then skipped without any log.
                JSONObject pushData = new JSONObject(remoteData.toString());
                EventBus.getDefault().post(new EventMessage(EventType.Event_PushNotify, pushData));
            } catch (Exception e) {
            }
        } else if (action.equals("calberio_im_notification_clicked")) {
            // An IM tap only opens the app; no extras are read.
            if (!(((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class))) {
                Intent startupIntent = new Intent(context, StartupActivity.class);
                startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startupIntent);
            } else {
                Intent serviceIntent = new Intent(context, SplashActivity.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(serviceIntent);
            }
            // Cancel all stored IM notifications.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // optInt gives 0 for an entry that is not a number, and id 0 is then cancelled.
            JSONArray imArray = RequestParams.getInstance(context).loadImNoticeIds();
            if (imArray != null) {
                for (int i = 0; i < imArray.length(); ++i) {
                    nm.cancel(imArray.optInt(i));
                }
            }
            // Clearing the list stops the same ids from being cancelled again on the next IM tap.
            RequestParams.getInstance(context).saveImNoticeIds(null);
        } else if (action.equals("notification_cancelled")) {

        }
    }
}

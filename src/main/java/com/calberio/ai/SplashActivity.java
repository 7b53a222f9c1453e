/*
 * Invisible trampoline for notification taps: it handles the intent and finishes within onCreate.
 * A "calberio_notification_clicked" tap cancels its notification and parses extraData. If a task
 * rooted at MainActivity exists, it routes the push there; otherwise it saves the data and starts
 * StartupActivity. A "calberio_im_notification_clicked" tap starts StartupActivity when needed,
 * cancels every recorded IM notification id and clears that list.
 */
package com.calberio.ai;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handleIntent(this);
		finish();
	}

	private void handleIntent(Context context) {
		Intent intent = getIntent();
		String action = intent.getAction();

		// The "type" extra doubles as the notification id to cancel; it defaults to 0, and -1
		// skips the cancel.
		int nofiid = intent.getIntExtra("type", 0);

		if (action != null) {
			if(nofiid != -1){
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(nofiid);
			}
			if (action.equals("calberio_notification_clicked")) {
				JSONObject extras = null;
				try {
					extras = new JSONObject(intent.getStringExtra("extraData"));
					Logger.info("====gcm>"+extras);

					// Handled in place only when MainActivity is the base of a running task.
					if(((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class)){
						RequestParams.getInstance(context).handlePushClick(context, extras, true);
					}else{
						// save message and start StartupActivity
						AppPreferenceStore.savePushData(context, extras);
						Intent startup = new Intent(context, StartupActivity.class);
						startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(startup);
						return;
					}
				}catch (Exception e){
					// After any failure, it falls back to the startup path when MainActivity is
					// not running; extras is still null if parsing extraData failed.
					if(!((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class)){
						AppPreferenceStore.savePushData(context, extras);
						Intent startup = new Intent(context, StartupActivity.class);
						startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(startup);
					}
					e.printStackTrace();
				}
				// Reached only on the in-place path or after the catch, because the normal startup
				// path returns above. A null extras throws here and is swallowed, so no event is
				// posted.
				try {
					JSONObject jsonObject = new JSONObject(extras.toString());
					EventBus.getDefault().post(new EventMessage(EventType.Event_PushNotify, jsonObject));
				} catch (Exception exception) {}
			
			}else if (action.equals("calberio_im_notification_clicked")) {
				if(!CalberioApp.getInstance().isActivityInTask(MainActivity.class)){
					Intent startup = new Intent(context, StartupActivity.class);
					startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startup);
				}

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Every recorded IM notification is cancelled, then the list is cleared so the
				// same ids are not cancelled again later.
				JSONArray noticeIds = RequestParams.getInstance(context).loadImNoticeIds();
				if (noticeIds != null) {
					for (int i = 0; i < noticeIds.length(); i++) {
						notificationManager.cancel(noticeIds.optInt(i));
					}
				}

				RequestParams.getInstance(context).saveImNoticeIds(null);
			}
		}
	}
}

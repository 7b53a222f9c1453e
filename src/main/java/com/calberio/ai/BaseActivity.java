/*
 * Base screen that the app's activities extend to share start-up, dialogs, analytics and
 * edge-to-edge layout. onCreate either restarts to the startup screen when a saved state may not
 * be restored, or adds the screen to the app's activity list, registers it with EventBus and
 * inflates the notice overlay. Each onResume may open the lock screen after a return from
 * background, then starts a one-second poll that reads stored notice, update and maintenance
 * configs and filters them through isConfigActive. onPause stops that poll and removes the
 * overlay. setContentView wraps every layout between status-bar and navigation-bar spacers sized
 * from window insets, and the ApiTask callbacks turn failed or session-ending results into
 * dialogs.
 */
package com.calberio.ai;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.biometrics.VerifyLockActivity;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.DialogHelper;
import com.utils.CalberioContextWrapper;
import com.utils.MsgDialogHelper;
import com.utils.StatusBarUtil;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements ApiTask.TaskCallback
{
	/**
	 * Id given to the FrameLayout that showFragment creates, so the fragment transaction can use
	 * it as its container.
	 */
	private static final int CONTENT_FRAGMENT_ID = 10000;
	/**
	 * Ids passed through showLoading to showDialog. onCreateDialog builds a different
	 * LoadingDialog for each: a cancellable one that calls onLoadingCancelled, one whose cancel
	 * listener calls finish, and one that cannot be cancelled.
	 */
	public static final int DIALOG_LOADING = 1000;
	public static final int DIALOG_LOADING_FINISHABLE = 1002;
	public static final int DIALOG_LOADING_BLOCKING = 1003;
	/**
	 * Points at the dialog for the id being shown. showLoading calls setContentView on it right
	 * after showDialog, so onCreateDialog and onPrepareDialog must keep it current.
	 */
	protected LoadingDialog loadingDialog;
	/**
	 * Built once by showRetryDialog and reused; later calls only replace its message.
	 */
	protected AlertDialog retryDialog;
	/**
	 * retryLoad posts to this handler, and nothing here assigns it, so it must be set before
	 * retryLoad runs.
	 */
	protected Handler mainHandler;
	public Context context;
	protected FragmentManager fragmentManager;
	protected FragmentTransaction fragmentTransaction;
	/**
	 * Read from RequestParams in onCreate. isConfigActive hides the notice for types 0 and 5, and
	 * trackEvent chooses which user ids to record from it.
	 */
	protected int userType;
	public FirebaseAnalytics analytics;
	/**
	 * Last fragment passed to showFragment; onActivityResult forwards results to it.
	 */
	private Fragment fragment;
	/**
	 * Inflated once in onCreate and added to the window manager as an overlay. It stays null if
	 * inflation threw, and showNotice then does nothing.
	 */
	private View noticeView;
	boolean allowResume = true;
	/**
	 * Chooses the dialog id in retryLoad: true gives DIALOG_LOADING, false gives
	 * DIALOG_LOADING_FINISHABLE.
	 */
	protected boolean blockingLoading = true;
	/**
	 * When true, DIALOG_LOADING uses the one-argument LoadingDialog constructor; otherwise it
	 * passes true as a second argument.
	 */
	protected boolean loadingLight = false;
	protected boolean statusEnabled = true;
	/**
	 * Cleared in onStop when the app leaves the foreground, so the next onResume knows it is a
	 * return from background and runs the lock check.
	 */
	protected boolean isVisible = true;
	/**
	 * Last configs read by the poll runnable. They are refreshed from AppPreferenceStore on every
	 * tick.
	 */
	JSONObject bootConfig;
	JSONObject versionConfig;
	JSONObject blockConfig;
	public View bottomPaddingView;
	public View topPaddingView;
	/**
	 * When false, onResume skips the lock screen after a return from background and only starts
	 * polling.
	 */
	protected boolean lockCheckEnabled = true;
	/**
	 * Created on the thread that builds the activity, so the poll runnable runs on the main thread
	 * and may touch views.
	 */
	Handler pollHandler = new Handler();
	/**
	 * The current poll. startPolling replaces it, and onPause removes only the runnable held here.
	 */
	Runnable pollRunnable;

	@SuppressLint("RestrictedApi")
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back finishes the screen on the key-down event and consumes it. The key-up event and
		// every other key go to the default dispatch.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					finish();
					return true;
				}
				else
				{
					return super.dispatchKeyEvent(event);
				}
			}
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Empty defaults for the rest of ApiTask.TaskCallback; subclasses override the ones they need.
	 */
	@Override public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag)
	{
	}

	@Override public void onCancel2(ApiTask.TaskType type)
	{
	}

	@Override public void onProgress2(ApiTask.TaskType type, int progress, int total)
	{
	}

	@Override public void onStart2(ApiTask.TaskType type)
	{
	}

	/**
	 * With the default true, onCreate treats any saved state as a reason to restart at the startup
	 * screen. A subclass returns false to be recreated normally.
	 */
	protected boolean isRestoreAllowed() { return true; }

	/**
	 * A null result means the request failed: analytics and ad-click tasks are dropped, a refresh
	 * flag from RequestParams shows the maintenance dialog, and any other task shows a generic
	 * message. A JSONObject whose code is 310, 604 or 311 shows a dialog that logs the user out,
	 * except for the 3D source check task. All other results are left to subclasses.
	 */
	@Override
	public void onResult2(ApiTask.TaskType type, Object result)
	{
		if (result == null)
		{
			if (type == ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection ||
				type == ApiTask.TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount)
			{
				//埋点接口失败 不处理
				return;
			}
			else if (RequestParams.getInstance(BaseActivity.this).isNeedsRefresh())
			{
				// The extra info from RequestParams is used as the dialog's text.
				showMaintenanceDialog(RequestParams.getInstance(BaseActivity.this).getExtraInfo());
			}
			else
			{
				showMessageDialog(context.getString(R.string.message_not_visit), null,
					null);
			}
		}
		else if (result instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) result;
			// optInt gives 0 for a missing or non-numeric code, so such a response never matches.
			if ((jsonObject.optInt("code") == 310 || jsonObject.optInt("code") == 604|| jsonObject.optInt("code") == 311)
				&& type != ApiTask.TaskType.TaskType_Check_ThreeD_Source)
			{
				// The message is used as a format string with the user's name as its argument, for
				// example "Hi %s" and "Ann" give "Hi Ann". The tips stay empty when no user is
				// stored.
				final String msg = jsonObject.optString("msg");
				// The callback may arrive off the main thread, and the dialog must be built on it;
				// runOnUiThread runs at once when already there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject user = RequestParams.getInstance(BaseActivity.this).getCurrentUser();

						String tips = "";
						if (user != null) {
							tips = String.format(msg, user.optString("name"));
						}
						final CustomerMsgDialog dialog = new CustomerMsgDialog(BaseActivity.this, null, null, null, tips);
						dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
							@Override
							public void onClick() {
								// Clears the school code, user info, channel and last user before
								// closing every tracked screen, so the login screen opened next
								// starts with no stored session.
								RequestParams.getInstance(BaseActivity.this).saveSchoolCode(null);
								RequestParams.getInstance(BaseActivity.this).setUserInfo(null);
								RequestParams.getInstance(BaseActivity.this).saveChannel(null);
								new AppPreferenceStore().saveLastUser(BaseActivity.this, null);
								((CalberioApp)getApplication()).finishAllActivities();

								Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
								startActivity(intent);
							}
						});
						dialog.showCentered();
					}
				});
			}
		}
	}

	/**
	 * Delegates to MsgDialogHelper. Null listeners are passed through unchanged.
	 */
	protected void showMessageDialog(String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener)
	{
		MsgDialogHelper.showMsgDialog(BaseActivity.this, msg, clickListener, cancelListener);
	}

	public boolean isChineseLocale()
	{
		return RequestParams.isChineseLocale(BaseActivity.this);
	}

	/**
	 * A null or empty message shows nothing. The AlertDialog is created on the first call only;
	 * Cancel just dismisses, and Retry calls retryLoad.
	 */
	protected void showRetryDialog(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (retryDialog == null)
			{
				retryDialog = builder.create();
				retryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				retryDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retry), new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						retryLoad();
					}
				});
			}
			retryDialog.setMessage(msg);
			retryDialog.show();
		}

	}

	/**
	 * The base version only shows the loading dialog, on the main thread through mainHandler. The
	 * dialog id follows blockingLoading.
	 */
	public void retryLoad()
	{
		mainHandler.post(new Runnable()
		{
			@Override public void run()
			{
				showLoading(BaseActivity.this.blockingLoading ? DIALOG_LOADING : DIALOG_LOADING_FINISHABLE);
			}
		});
	}

	/**
	 * Gate for the three polled configs. It returns false when info is null or the heartbeat has
	 * not succeeded. Each type stores the config's "hash" in a CalberioApp field. Types 2 and 3
	 * therefore return true only for a hash not yet seen, so the one-second poll does not reopen
	 * their dialogs.
	 */
	public boolean isConfigActive(JSONObject info, int type)//1 公告，2 app版本，3 系统维护
	{
		// Nothing is shown until CalberioApp reports a successful heartbeat, whatever the config
		// says.
		if (info == null ||!CalberioApp.heartbeatOk)
		{
			return false;
		}
		String serverId = info.optString("hash");
		// Notice: a new hash clears the dismissed flag isTestMode and is recorded, so the bar
		// shows again. The same hash after the user closed the bar keeps it hidden.
		if (type == 1)
		{
			if (userType == 0 || userType == 5)
			{
				return false;
			}
			if (!serverId.equals(CalberioApp.sessionToken))
			{
				CalberioApp.isTestMode = false;
				CalberioApp.getInstance().sessionToken = serverId;
			}
			else if (CalberioApp.isTestMode)
			{
				return false;
			}
		}
		// The hash is stored before the version ranges are checked, so a config whose ranges miss
		// this build is not checked again until its hash changes.
		if (type == 2)
		{
			if (serverId.equals(CalberioApp.deviceId))
			{
				return false;
			}
			CalberioApp.getInstance().deviceId = serverId;
		}

		// Only compared here; the hash is stored after the time-window test, so a maintenance
		// config outside its window is re-checked on every poll until it falls inside.
		if (type == 3)
		{
			if (serverId.equals(CalberioApp.appChannel))
			{
				return false;
			}
		}

		// Ranges are inclusive, and any one match is enough. For example, build 120 with ranges
		// 90–99 and 100–120 returns true. A missing bound reads as 0.
		if (type == 2)
		{
			JSONArray versions = info.optJSONArray("versions");
			if (versions == null)
			{
				return false;
			}
			int cur = DialogUtils.getVersionCode(context);
			boolean valid = false;
			for (int i = 0; i < versions.length(); i++)
			{
				JSONObject config = versions.optJSONObject(i);
				int startVersion = config.optInt("androidMinVersion");
				int endVersion = config.optInt("androidMaxVersion");
				if (cur >= startVersion && cur <= endVersion)
				{
					valid = true;
				}

			}
			return valid;
		}

		// Time window for notice and maintenance, in epoch milliseconds, inclusive at both ends. A
		// config without endTime reads 0, so it is never active.
		long startTime = info.optLong("startTime");
		long endTime = info.optLong("endTime");
		long current = System.currentTimeMillis();
		if (current < startTime || current > endTime)
		{
			return false;
		}
		if (type == 3)
		{
			CalberioApp.getInstance().appChannel = serverId;
		}
		return true;
	}

	/**
	 * Static forwarders used by the poll runnable and the notice click handlers.
	 */
	static void showNoticeBar(BaseActivity activity, JSONObject info)
	{
		activity.showNotice(info);
	}

	static void hideNoticeBar(BaseActivity activity)
	{
		activity.hideNotice();
	}

	/**
	 * Fills the overlay from info on each call and attaches it only once. Colours are parsed one
	 * after another, and the first invalid colour string stops the remaining colour calls; the
	 * exception is only printed. The button label key follows the locale.
	 */
	private void showNotice(final JSONObject info)
	{
		if (noticeView != null)
		{
			String content = info.optString("content"), backgroundColor = info.optString("backgroundColor");
			String contentTextColor = info.optString("contentTextColor");
			String tag = RequestParams.isChineseLocale(BaseActivity.this) ? "buttonName" : "buttonNameEn";
			String buttonName = info.optString(tag), buttonColor = info.optString("buttonColor");
			LinearLayout layout = (LinearLayout) noticeView.findViewById(R.id.notice_layout);
			TextView tv = (TextView) noticeView.findViewById(R.id.notice_tv);
			TextView detailTv = (TextView) noticeView.findViewById(R.id.notice_detail_tv);
			try
			{
				layout.setBackgroundColor(Color.parseColor(backgroundColor));
				tv.setTextColor(Color.parseColor(contentTextColor));
				detailTv.setTextColor(Color.parseColor(buttonColor));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			detailTv.setText(buttonName);
			tv.setText(content);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					openNoticeLink(content);
				}
			});
			noticeView.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					// Marks the notice as dismissed so isConfigActive keeps it hidden until the
					// hash changes. The event tells every other registered screen to remove its
					// overlay too.
					CalberioApp.getInstance().isTestMode = true;
					hideNoticeBar(BaseActivity.this);
					EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice, null));
				}
			});
			noticeView.findViewById(R.id.notice_detail_tv).setOnClickListener(new View.OnClickListener()
			{

				@Override public void onClick(View v)
				{
					// The bar closes only when CommonEventUtil reports that the link was opened.
					if (CommonEventUtil.openLink(context, info.optString("buttonAppLink")))
					{
						CalberioApp.getInstance().isTestMode = true;
						hideNoticeBar(BaseActivity.this);
						EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice, null));
					}
				}
			});
			// The view is added only while it has no parent, so the per-second refresh updates the
			// text without adding the same view twice.
			if (noticeView.getParent() == null)
			{
				getWindowManager().addView((noticeView), buildNoticeLayoutParams());
			}
		}
	}

	/**
	 * The overlay is an application window pinned to the top-left at full width. It is not
	 * focusable, so key events such as back still reach the activity.
	 */
	private WindowManager.LayoutParams buildNoticeLayoutParams()
	{
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 0;
		layoutParams.y = 0;
		return layoutParams;
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private boolean isTopActivity(Context mContext, String node) {
		if (mContext == null || TextUtils.isEmpty(node)) return false;
		String cmpNameTemp = null;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
		if (null != runningTaskInfoList && runningTaskInfoList.size() > 0) {
			cmpNameTemp = (runningTaskInfoList.get(0).topActivity).getClassName();
		}
		if (null == cmpNameTemp) return false;
		return node.equals(cmpNameTemp);
	}

	/**
	 * Looks for the process named after the package. The first match decides: true only at
	 * IMPORTANCE_BACKGROUND, false for any other importance, and false when no process matches or
	 * the list is null.
	 */
	public static boolean isAppInBackground(final Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(context.getPackageName())) {
					if (appProcess.importance ==
							ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
						Log.i("----后台", appProcess.processName);
						return true;
					} else {
						Log.i("----前台", appProcess.processName);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes the overlay only while it is attached, so the poll and onPause can call it
	 * repeatedly without a removeView error.
	 */
	private void hideNotice()
	{
		if (noticeView != null && noticeView.getParent() != null)
		{
			getWindowManager().removeView(noticeView);
		}
	}

	/**
	 * Shows the notice text in a message dialog with a confirm action that does nothing; empty or
	 * null text shows nothing.
	 */
	protected void openNoticeLink(final String content)
	{
		if (content != null && content.length() > 0)
		{

			showMessageDialog(content, new MsgDialog.ConfirmListener()
			{
				@Override public void onClick()
				{
				}
			}, null);


		}
	}

	/**
	 * Called when the DIALOG_LOADING dialog is cancelled and again from onDestroy.
	 */
	public void onLoadingCancelled()
	{
		//to be implemented in sub-class
	}

	/**
	 * Copies extra.relation_type onto the top level of the passed object, which changes the
	 * caller's object, and sends the result to BlankActivity. A non-JSONObject or a missing extra
	 * throws inside the try, and nothing is started.
	 */
	public void openParentJoin(Object dataObj)
	{
		JSONObject obj;
		String psId;
		try
		{
			obj = (JSONObject) dataObj;
			psId = obj.optJSONObject("extra").optString("ps_id");
			obj.put("relation_type", obj.optJSONObject("extra").optString("relation_type"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		Intent intent = new Intent(this, BlankActivity.class);
		intent.putExtra("type", BlankActivity.PARENT_JOIN_DIALOG);
		intent.putExtra("psId", psId);
		intent.putExtra("dataObj", obj.toString());
		startActivity(intent);
	}

	/**
	 * EventBus calls this on the main thread. Because the screen registers as sticky, an earlier
	 * sticky event is delivered on registration.
	 */
	public void onEventMainThread(EventMessage message)
	{
		EventType type = message.type;
		switch (type)
		{
			case Event_MainParentJoin:
			{
				// The static flag is set before opening, so only the first screen to receive the
				// event in this process opens the join dialog.
				if (!CalberioApp.isLoggedIn)
				{
					CalberioApp.isLoggedIn = true;
					openParentJoin(message.data);
				}
				break;
			}
			case Event_App_Notice:
			{
				hideNotice();
				break;
			}
			default:
		}
	}

	/**
	 * Needs analytics, which onCreate sets only on the normal path.
	 */
	public void logFirebaseEvent(String name, Bundle params) {
		analytics.logEvent(name, params);
	}

	/**
	 * Skipped while finishing. Each call appends a record to the stored collection by read, append
	 * and save, and behaviours in the list below are also sent to Firebase. There the record goes
	 * inside ext_info.user_info as one string parameter, and event_data_id is left out when empty.
	 */
	public void trackEvent(String sources, String sourceId, String behavior, String behaviorId)
	{
		if (!isFinishing())
		{
			JSONObject info = new JSONObject();
			try
			{
				info.put("os", "android");
				// userType 2 uses getUserId for user_id and all others use getLoginUserId. Types 2 and
				// 3 also carry stu_user_id.
				if (userType == 2 )
					info.put("user_id",  RequestParams.getInstance(BaseActivity.this).getUserId());
				else {
					info.put("user_id",  RequestParams.getInstance(BaseActivity.this).getLoginUserId());
				}
				if (!TextUtils.isEmpty(sources))
				{
					info.put("source", sources);
				}

				if (!TextUtils.isEmpty(sourceId))
				{
					info.put("source_data_id", sourceId);
				}

				if (userType == 3 || userType == 2) {
					info.put("stu_user_id", RequestParams.getInstance(BaseActivity.this).getUserId());
				}

				info.put("event", behavior);
				info.put("event_data_id", behaviorId);
				info.put("timestamp", System.currentTimeMillis());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// A missing collection starts a new array, so the first record is not lost.
			JSONArray recordList = new AppPreferenceStore().getCollection(BaseActivity.this);
			if (recordList == null)
			{
				recordList = new JSONArray();
			}

			recordList.put(info);
			new AppPreferenceStore().saveCollection(BaseActivity.this, recordList);
			// Behaviours not listed here are only stored locally.
			if (behavior.equals("enter_app") || behavior.equals("enter_agenda") || behavior.equals("enter_community")
					|| behavior.equals("enter_plaza") || behavior.equals("click_article") ||
					behavior.equals("click_activity") || behavior.equals("click_curriculum") ||
					behavior.equals("click_goods") || behavior.equals("click_share_article") ||
					behavior.equals("click_share_goods") || behavior.equals("click_share_channel") ||
					behavior.equals("enter_plaza_activity") || behavior.equals("enter_plaza_curriculum") ||
					behavior.equals("enter_plaza_goods")  || behavior.equals("enter_daily")
					|| behavior.equals("add_cart")  || behavior.equals("enter_jitsi") || behavior.equals("enter_growth_experience") || behavior.equals("enter_growth_diary")
					|| behavior.equals("enter_funtions_list") || behavior.equals("enter_homework_log") || behavior.equals("homework_log_id") || behavior.equals("enter_notice")
					|| behavior.equals("enter_instant_message") || behavior.equals("enter_students_attendance") || behavior.equals("enter_calberio_pay") || behavior.equals("enter_service")
					|| behavior.equals("video_view_id") || behavior.equals("enter_vod") || behavior.equals("enter_notice_detail")
					|| behavior.equals("enter_app_teacher") || behavior.equals("enter_app_student") || behavior.equals("enter_app_parent") || behavior.equals("enter_app_general_user") || behavior.equals("enter_app_tourist")
					|| behavior.equals("school_confirm_order") || behavior.equals("school_confirm_pay") || behavior.equals("school_cancel_order") || behavior.equals("plaza_confirm_order") || behavior.equals("plaza_confirm_pay") || behavior.equals("plaza_cancel_order")
					|| behavior.equals("specialtopic") || behavior.equals("specialtopic_view_artical") || behavior.equals("binding_credit_card")|| behavior.equals("binding_credit_card_sucess")
					|| behavior.equals("enter_sponsor") || behavior.equals("click_banner") || behavior.equals("show_banner") || behavior.equals("sponsor_content_view_id")
					|| behavior.equals("enter_growth_path_detail") || behavior.equals("enter_growth_path_group") || behavior.equals("enter_growth_path_indroduce_h5") ||  behavior.equals("enter_growth_path_ladder2D")
					|| behavior.equals("enter_im")
					|| behavior.equals("enter_calendar")
					|| behavior.equals("enter_calendar_view")
			)
			{
				try {
					Bundle bundle = new Bundle();
					JSONObject ext_info = new JSONObject();

					JSONObject userinfo = new JSONObject();
					if (userType == 2 )
						userinfo.put("user_id",  RequestParams.getInstance(BaseActivity.this).getUserId());
					else {
						userinfo.put("user_id",  RequestParams.getInstance(BaseActivity.this).getLoginUserId());
					}

					if (userType == 3 || userType == 2) {
						userinfo.put("stu_user_id",  RequestParams.getInstance(BaseActivity.this).getUserId());
					}


					if (!TextUtils.isEmpty(sources))
					{
						userinfo.put("source", sources);
					}

					if (!TextUtils.isEmpty(sourceId))
					{
						userinfo.put("source_data_id", sourceId);
					}

					if (!TextUtils.isEmpty(behaviorId))
					{
						userinfo.put("event_data_id", behaviorId);
					}

					userinfo.put("os", "android");
					userinfo.put("timestamp", System.currentTimeMillis());
					ext_info.put("user_info",userinfo);
					bundle.putString("ext_info",ext_info.toString());
					analytics.logEvent(behavior,bundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Chooses the locale before the context is attached, so every resource this screen loads uses
	 * it. The default is the app locale when its tag starts with "zh", otherwise English. Each
	 * user language with opt 1 then overrides it, and the loop does not stop, so the last match
	 * wins: en then cht gives Traditional Chinese. Unknown codes change nothing.
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		Locale locale = CalberioApp.locale;
		if (!locale.toLanguageTag().startsWith("zh"))
		{
			locale = Locale.ENGLISH;
		}
		JSONObject userInfo = RequestParams.getInstance(newBase).loadUserInfo();

		if (userInfo != null) {
			JSONArray langs = userInfo.optJSONArray("langs");
			if (langs != null && langs.length() > 0) {

				for (int i=0;i<langs.length();i++) {
					JSONObject lang = langs.optJSONObject(i);
					if (lang.optInt("opt") == 1) {
						if (lang.optString("lang_code").equalsIgnoreCase("cht")) {
							locale = Locale.TRADITIONAL_CHINESE;
						}
						if (lang.optString("lang_code").equalsIgnoreCase("zh")) {
							locale = Locale.SIMPLIFIED_CHINESE;
						}

						if (lang.optString("lang_code").equalsIgnoreCase("en")) {
							locale = Locale.ENGLISH;
						}
					}
				}
			}
		}

		super.attachBaseContext(CalberioContextWrapper.wrap(newBase, locale));
	}

	/**
	 * showDialog calls this once per id and reuses the result, so onPrepareDialog points
	 * loadingDialog at the dialog being shown.
	 */
	@Override protected Dialog onCreateDialog(int which)
	{
		switch (which)
		{
			case DIALOG_LOADING:
			{
				if (loadingLight)
				{
					loadingDialog = new LoadingDialog(this);
				}
				else
				{
					loadingDialog = new LoadingDialog(this, true);
				}
				loadingDialog.setCancelable(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						onLoadingCancelled();
					}
				});
				break;
			}
			case DIALOG_LOADING_FINISHABLE:
			{
				loadingDialog = new LoadingDialog(this, true);
				loadingDialog.setCancelable(false);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
				break;
			}
			case DIALOG_LOADING_BLOCKING:
			{
				loadingDialog = new LoadingDialog(this, true);
				loadingDialog.setCancelable(false);
				break;

			}
			default:
			{
				return super.onCreateDialog(which);
			}
		}
		return loadingDialog;
	}

	/**
	 * Runs on every showDialog, unlike onCreateDialog. For example, after showLoading(1000),
	 * showLoading(1003) and showLoading(1000), the third call reuses the first dialog, and this
	 * line moves loadingDialog back to it.
	 */
	@Override protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);
		if (dialog instanceof LoadingDialog)
		{
			loadingDialog = (LoadingDialog) dialog;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The activity's own handling runs first, then the fragment from showFragment gets the
		// same result.
		if (fragment != null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Replaces the whole content with a new FrameLayout, which goes through the overridden
	 * setContentView and so gets the spacers. The transaction is added to the back stack.
	 */
	public void showFragment(Fragment fragment)
	{
		this.fragment = fragment;
		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_FRAGMENT_ID);
		setContentView(frame);
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(CONTENT_FRAGMENT_ID, this.fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * A null message is ignored; an empty one still shows a blank toast.
	 */
	public void showToast(String msg)
	{
		if (msg != null)
		{
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Click target for back buttons in layouts; it goes through the overridden finish.
	 */
	public void onBtnBackClick(View v)
	{
		finish();
	}

	public void checkDebugFlags(final String activityName)
	{
		if (!AppConfig.productionServer)
		{
			boolean debugHintEnabled = AppConfig.debugHintEnabled;
		}
	}

	/**
	 * The dialog is laid out at 270dp wide now but shown after one second on this thread's
	 * handler, and needShowUpdate is cleared only then. With forceUpdate, closing always finishes
	 * the screen, while Update finishes it only if the browser intent started. A bad URL shows a
	 * toast, and the dialog is dismissed in both cases.
	 */
	protected void showUpdateDialog(final boolean forceUpdate, final String url, String desc)
	{
		final Dialog dialog = new Dialog(this, R.style.AwardDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_update, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		((TextView) view.findViewById(R.id.desc_tv)).setText(desc);
		int radius = DensityUtils.dp2px(this, 25.0f);
		View updateBtn = view.findViewById(R.id.update_btn);
		int[] colors = {-1076192, -1539066};
		float r = radius;
		// Eight radius values give each corner the same 25dp rounding.
		updateBtn.setBackground(DrawableUtils.createGradient(colors, new float[]{r, r, r, r, r, r, r, r}));
		view.findViewById(R.id.bg_view).setBackground(DrawableUtils.createRoundRect(context, Color.WHITE, 6));
		new Handler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				dialog.show();
				CalberioApp.getInstance().needShowUpdate = false;
			}
		}, 1000);
		view.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					if (forceUpdate)
					{
						finish();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(BaseActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dialog.dismiss();
				if (forceUpdate)
				{
					finish();
				}
			}
		});
		DialogUtils.setDialogLayout(dialog, this, DensityUtils.dp2px(this, 270.0f), Gravity.CENTER);
	}

	/**
	 * Posted to the UI thread because onResult2 may call it from a request callback. Its only
	 * button closes every tracked screen and ends the process. The second button is hidden, and
	 * errors while showing are printed and ignored.
	 */
	public void showMaintenanceDialog(final String msg)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_system_maintenance, null);
				((TextView) view.findViewById(R.id.system_msg_text)).setText(msg);
				View.OnClickListener exitListener = new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						((CalberioApp) getApplication()).finishAllActivities();
						System.exit(0);
					}
				};
				TextView certainBtn = (TextView) view.findViewById(R.id.system_msg_certain_button);
				certainBtn.setText(getString(R.string.system_single_msg));
				certainBtn.setOnClickListener(exitListener);
				view.findViewById(R.id.system_msg_know_button).setVisibility(View.GONE);
				try
				{
					Dialog dialog = new Dialog(BaseActivity.this, R.style.AwardDialog);
					dialog.setContentView(view);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					DialogUtils.setDialogLayout(dialog, BaseActivity.this, DensityUtils.dp2px(BaseActivity.this, 260.0f), Gravity.CENTER);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The prompt a visitor gets where a page needs a signed-in user.
	 */
	protected void showLoginPrompt()
	{
		showLoginDialog();
	}

	/**
	 * Set by onOpenedFromLink: a screen that a link opened on its own starts the app when it
	 * closes, instead of leaving the user outside it.
	 */
	protected boolean openedFromLink;

	/**
	 * Called by a screen once it has read the extras of the link that opened it.
	 */
	protected void onOpenedFromLink()
	{
		openedFromLink = true;
	}

	/**
	 * When a link-opened screen is the root of its task, the app restarts at startup instead of
	 * finishing. The flag is cleared first, so a later call finishes normally.
	 */
	@Override
	public void finish()
	{
		if (openedFromLink && isTaskRoot())
		{
			openedFromLink = false;
			CalberioApp.getInstance().restartToStartup(this, false);
			return;
		}
		super.finish();
	}

	/**
	 * Closes on an outside touch. Login opens LoginActivity and then dismisses the dialog, and the
	 * 320dp width is applied after show.
	 */
	protected void showLoginDialog()
	{
		final Dialog dialog = new Dialog(this, R.style.AwardDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				startActivity(new Intent(BaseActivity.this, LoginActivity.class));
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		DialogUtils.setDialogLayout(dialog, this, DensityUtils.dp2px(this, 320.0f), Gravity.CENTER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before anything else, because the helpers and listeners below use context rather
		// than this.
		context = BaseActivity.this;
		// Passing null to super stops fragments from being restored. Returning early skips the
		// rest of setup, so analytics, fragmentManager and noticeView stay null, and the screen is
		// neither registered with EventBus nor added to the activity list.
		if (savedInstanceState != null && isRestoreAllowed()) {
			super.onCreate(null);
			CalberioApp.getInstance().restartToStartup(this, false);
			return;
		} else {
			super.onCreate(savedInstanceState);
		}

		// MainActivity is kept out of the list, so checkAppLock's empty-list case means no other
		// screen is tracked.
		if (!(this instanceof MainActivity))
		{
			CalberioApp.getInstance().addActivity(this);
		}
		// Skips registration when it has already been done, which avoids a second register call
		// for the same subscriber.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().registerSticky(this);
		}
		fragmentManager = getSupportFragmentManager();
		userType = RequestParams.getInstance(BaseActivity.this).getUserType();
		analytics= FirebaseAnalytics.getInstance(this);
		analytics.setAnalyticsCollectionEnabled(true);
		try
		{
			// A failed inflation is tolerated; the notice methods check for null.
			noticeView = LayoutInflater.from(this).inflate(R.layout.layout_system_notice, null);
		}
		catch (Throwable e)
		{
			noticeView = null;
		}
	}

	@Override
	protected void onStart()
	{
		// isNetworkReady is set by onStop when the process goes to background. If more than 8
		// hours (28,800,000 ms) have passed since the last login time, a login update is sent. For
		// example, a return 9 hours after login sends it.
		super.onStart();
		CalberioApp app = (CalberioApp) getApplication();
		if (app.isNetworkReady)
		{
			AppPreferenceStore store = new AppPreferenceStore();
			long lastLoginTime = store.getLastLoginTime(BaseActivity.this);
			long current = (new Date()).getTime();
			if (current - lastLoginTime > 8 * 3600 * 1000)
			{
				RequestParams.getInstance(BaseActivity.this).startTask(RequestParams.buildUpdateLoginParams(), null);
			}
		}
		app = (CalberioApp) getApplication();
		// Reset so only the first onStart after a background period makes the check.
		app.isNetworkReady = false;
	}

	@Override
	protected void onStop()
	{
		// Records the time of leaving the foreground for the lock check in onResume, and marks
		// this screen hidden.
		if (!CalberioApp.getInstance().isAppInForeground()) {
			long time = System.currentTimeMillis();
			CalberioApp.lastActiveTime = time;
			isVisible = false;
		}
		super.onStop();
		// Checked after super.onStop. Only background importance arms the login-age check for the
		// next onStart.
		if (isAppInBackground(this) ) {
			CalberioApp app = (CalberioApp) getApplication();
			app.isNetworkReady = true;
		}
	}

	@Override
	protected void onPause()
	{
		// Stops the poll and removes the overlay, which was added through this screen's window
		// manager.
		super.onPause();
		if (pollRunnable != null)
		{
			pollHandler.removeCallbacks(pollRunnable);
		}
		hideNotice();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only a screen that was hidden by onStop runs the lock check. Resetting lastActiveTime
		// afterwards keeps the next screen that resumes from repeating it.
		if (!isVisible) {
			isVisible = true;
			if (new AppPreferenceStore().getCurrentVerifyBean(this).isStartUp()) {
				// Polling still starts when returning here.
				if (!lockCheckEnabled || CalberioApp.lastActiveTime == 0) {
					startPolling();
					return;
				}
				if (CalberioApp.isSessionExpired()) {
					startActivity(new Intent(context, VerifyLockActivity.class));
				}
				CalberioApp.lastActiveTime = 0;
			}
		}
		startPolling();
	}

	/**
	 * Opens the lock screen when startup verification is on and either no screen is tracked or the
	 * session has expired. lastActiveTime is reset whether or not the lock screen opened.
	 */
	public void checkAppLock()
	{
		if (new AppPreferenceStore().getCurrentVerifyBean(this).isStartUp())
		{
			if (CalberioApp.getInstance().getActivities().size() == 0)
			{
				Intent intent = new Intent(context, VerifyLockActivity.class);
				startActivity(intent);
			}
			else if (CalberioApp.isSessionExpired())
			{
				Intent intent = new Intent(context, VerifyLockActivity.class);
				startActivity(intent);
			}
		}
		CalberioApp.lastActiveTime = 0;
	}

	// Re-checks the notice, update and maintenance configs every second.
	public void startPolling()
	{
		// A new runnable is made on each call. It reposts itself after each tick, and the first
		// tick runs at once so a resumed screen shows current configs without waiting.
		pollRunnable = new Runnable()
		{
			@Override public void run()
			{
				bootConfig = AppPreferenceStore.getNoticeInfo(context);
				if (isConfigActive(bootConfig, 1))
				{
					showNoticeBar(BaseActivity.this, bootConfig);
				}
				else
				{
					hideNoticeBar(BaseActivity.this);
				}
				versionConfig = AppPreferenceStore.getUpdateInfo(context);
				if (isConfigActive(versionConfig, 2))
				{
					// isConfigActive returns true for update and maintenance only on a new hash,
					// so these dialogs open once per config rather than every second.
					DialogHelper.showUpdateDialog(context, versionConfig);
				}
				blockConfig = AppPreferenceStore.getMaintenanceInfo(context);
				if (isConfigActive(blockConfig, 3))
				{
					DialogHelper.showMaintenanceDialog(context, blockConfig);
				}
				// Reposts only after all three checks finish, so ticks never overlap.
				pollHandler.postDelayed(this, 1000);
			}
		};
		pollHandler.postDelayed(pollRunnable, 0);
	}

	public void showLoading(int dialogId)
	{
		try
		{
			// showDialog runs onCreateDialog or onPrepareDialog, which set loadingDialog before
			// the next two lines use it. Any exception, for example when the screen is finishing,
			// is printed and ignored.
			showDialog(dialogId);
			loadingDialog.setContentView(R.layout.loading_custom);
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing before setContentView has created the spacers. Hiding the bottom spacer changes
	 * how the insets listener pads the content for the keyboard.
	 */
	public void setBottomViewVisible(boolean visible) {
		if (bottomPaddingView != null) {
			bottomPaddingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setTopViewVisible(boolean visible) {
		if (topPaddingView != null) {
			topPaddingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Callers pass the colour of the page's edge, which the spacer behind the navigation bar
	 * takes; its height follows the insets.
	 */
	public void setBottomPaddingHeight(int color) {
		if (bottomPaddingView != null) bottomPaddingView.setBackgroundColor(color);
	}

	/**
	 * Callers pass the colour of the page's top bar, which the spacer behind the status bar
	 * takes; its height follows the insets.
	 */
	public void setTopPaddingHeight(int color) {
		if (topPaddingView != null) topPaddingView.setBackgroundColor(color);
	}

	/**
	 * Every layout set through these overloads is wrapped by setEdgeToEdge, so subclasses get the
	 * spacers without extra calls.
	 */
	@Override
	public void setContentView(int id) {
		setEdgeToEdge(id);
	}
	@Override
	public void setContentView(View view) {
		setEdgeToEdge(view);
	}
	public void setEdgeToEdge(int id) {
		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated with no parent, so the root's layout parameters from XML are replaced by the
		// weighted parameters in setEdgeToEdge.
		View view = layoutInflater.inflate(id, null);
		setEdgeToEdge(view);
	}
	/**
	 * Builds a vertical stack: a top spacer of zero height, the content with weight 1 taking the
	 * remaining space, and a bottom spacer of zero height. The insets listener later gives the
	 * spacers their heights. The bottom spacer is white on Android O and later and black below.
	 */
	public void setEdgeToEdge(View view) {
		LinearLayout mRoot = new LinearLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		mRoot.setLayoutParams(rootParams);
		topPaddingView = new View(this);
		topPaddingView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		mRoot.addView(topPaddingView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0
		));
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		mRoot.addView(view, contentParams);
		bottomPaddingView = new View(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bottomPaddingView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		} else {
			bottomPaddingView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
		}
		mRoot.addView(bottomPaddingView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0
		));
		super.setContentView(mRoot);
		// The window draws behind the system bars, and the spacers fill those areas with their
		// colours.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		StatusBarUtil.setLightStatusBar(getWindow(), true);
		StatusBarUtil.setLightNavigationBar(context, getWindow(), true);

		BaseActivity activity = this;
		// Sets the spacer heights from the status-bar and navigation-bar insets. For screens other
		// than notice detail, player, main and login, it also pads the root's bottom for the
		// keyboard. With the bottom spacer visible, the spacer already covers the navigation bar,
		// so a 900px keyboard over a 48px bar gives 852; a closed keyboard gives 0. With the
		// spacer hidden, the full keyboard height is used. The insets are returned unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(mRoot, (v, insets) -> {
			int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
			int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
			ViewGroup.LayoutParams topParams = activity.topPaddingView.getLayoutParams();
			topParams.height = statusBarHeight;
			activity.topPaddingView.setLayoutParams(topParams);
			ViewGroup.LayoutParams bottomParams = activity.bottomPaddingView.getLayoutParams();
			bottomParams.height = navBarHeight;
			activity.bottomPaddingView.setLayoutParams(bottomParams);
			if (!(activity instanceof NoticeDetailActivity)
					&& !(activity instanceof SuperPlayerActivity)
					&& !(activity instanceof MainActivity)
			) {
				// LoginActivity still gets spacer heights but never keyboard padding from here.
				if (activity instanceof LoginActivity) {
					return insets;
				}
				int bottomPadding = 0;
				Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
				if (activity.bottomPaddingView.getVisibility() == View.VISIBLE) {
					Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
					int navBarHeight2 = navInsets.bottom;
					int imeHeight = imeInsets.bottom;
					if (imeHeight > 0) {
						bottomPadding = Math.max(0, imeHeight - navBarHeight2);
					}
				} else {
					bottomPadding = imeInsets.bottom;
				}
				v.setPadding(
						v.getPaddingLeft(),
						v.getPaddingTop(),
						v.getPaddingRight(),
						bottomPadding
				);
			}
			return insets;
		});
	}




	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Gives subclasses a final chance to run their loading cleanup, then unregisters from
		// EventBus and drops the screen from the app's activity list.
		onLoadingCancelled();
		EventBus.getDefault().unregister(this);
		CalberioApp.getInstance().removeActivity(this);
	}

}

/*
 * Shows the app's main screen as a bottom tab bar in one of two layouts: a school layout built
 * from the "tabbars" array in the current user's app_config, and a fixed five-tab community layout
 * whose middle slot is a button rather than a page. onCreate picks the layout by user type, builds
 * the bar, selects the default tab, replays stored push or intent data after short delays, and
 * starts several background tasks whose responses all come back through onResult2. The flag
 * communityMode, the parallel lists of titles, tab codes, icons and fragments, and specialPosition
 * form shared state that switchToSchoolTabs and switchToCommunityTabs rebuild together before
 * resetting the bar. The middle button, the back key, event bus messages and a non-exported
 * broadcast receiver move the user between modes, dialogs and other screens.
 */
package com.calberio.ai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calberio.ai.account.AccountSetActivity;
import com.calberio.ai.account.ProfileFragment;
import com.calberio.ai.agenda.AgendaFragment;
import com.calberio.ai.bean.DailyConfig;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.campaign.TeachRoomActivity2;
import com.calberio.ai.community.CommunityFragment;
import com.calberio.ai.community.CommunityServiceFragment;
import com.calberio.ai.community.merchants.CommunityMineFragment;
import com.calberio.ai.daily.DailyInterestSelectActivity;
import com.calberio.ai.daily.VisitorDailySocialFragment;
import com.calberio.ai.diary.DiaryFragment;
import com.calberio.ai.dreamstarter.fragment.DreamStarterFragment;
import com.calberio.ai.message.GroupClassFragment;
import com.calberio.ai.message.ImMessageFragment;
import com.calberio.ai.message.NoticeMainFragment;
import com.calberio.ai.tim.ConversationRecordDetailActivity;
import com.calberio.ai.tim.IMUserListActivity;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.calberio.ai.widget.dialog.AwardDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.CenterConfig;
import com.tencent.qcloud.tuikit.tuichat.component.face.FaceManager;
import com.utils.Logger;
import com.utils.DialogHelper;
import com.utils.widget.DrawableUtils;
import com.utils.widget.DiaryFinishDialog;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabFragmentActivity {

	/**
	 * Index of the tab slot drawn as a button instead of a page, or NO_POSITION when there is
	 * none; the adapter's view methods and bindSpecialClick compare against it.
	 */
	private int specialPosition = NO_POSITION;

	/**
	 * True while the community tabs are shown; most handlers branch on it, and both
	 * loadTabsFromConfig and showCommunityTabs set it.
	 */
	Boolean communityMode = false;
	/**
	 * Server value from the TaskType_Time_Stamp response; compared with the stored one to decide
	 * the dot, and saved by switchToCommunityTabs when it is non-zero.
	 */
	private long homeTimeStamp;


	/**
	 * 引导跳转的tab
	 */
	private int pendingPosition = 0;

	/**
	 * Of these, only MODE_THREE and MODE_FOUR are read here, as case labels that match tab codes 3
	 * and 4 in the tab click listener.
	 */
	public final static int MODE_DEFAULT = 0;
	public final static int MODE_ONE = 1;
	public final static int MODE_THREE = 3;
	public final static int MODE_FOUR = 4;

	public final static int TAB_NONE = 0;
	public final static int TAB_ONE = 1;
	public final static int TAB_TWO = 2;
	public final static int TAB_THREE = 3;


	/**
	 * Login user id read in onCreate; used as the key for the per-user FirstUse preferences.
	 */
	private int userId;
	/**
	 * Index into tabCodes of the school tab last shown; set by restoreDefaultTab, the tab click
	 * listener and the IM jump event, and reselected by switchToSchoolTabs after a rebuild.
	 */
	private int selectedTab = 0;
	/**
	 * One config code per school tab, in bar order; stays null until loadTabsFromConfig finds an
	 * app_config, so users who only ever see the community layout have no codes.
	 */
	private ArrayList<Integer> tabCodes;

	/**
	 * Secondary position recorded by onTabSelected when btnTab is 1.
	 */
	public int subPosition = 0;

	/**
	 * Source tag sent with the "enter_community" event; switchToCommunityTabs sets it to "school"
	 * just before showCommunityTabs reports and clears it, so only the first launch reports an
	 * empty source.
	 */
	private String pageSource = "";

	/**
	 * 用户设置的推送状态
	 * 1 打开推送 2关闭推送
	 */
	private int pushStatus;

	/**
	 * Choice made in the community push dialog; its value when the daily setting response arrives
	 * decides the cached close_daily value and whether the follow-up steps run.
	 */
	private boolean closeDaily;
	private String pendingTitle;

	/**
	 * Attached to the button slot by bindSpecialClick so taps there go to onMainButtonClick.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onMainButtonClick();
		}
	};

	/**
	 * Shared callback for every task this activity starts with itself as listener. Error results
	 * are shown through openNoticeLink with their message, except the collection task, whose
	 * errors are only logged; results that are not a JSONObject leave jobj null.
	 */
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object result) {
		super.onResult2(taskType, result);
		// Every response dismisses both loading dialogs first, so a spinner started with
		// showLoading(DIALOG_LOADING) also ends on errors.
		removeDialog(DIALOG_LOADING_FINISHABLE);
		removeDialog(DIALOG_LOADING);
		if (result instanceof Error) {
			if (taskType == ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection) {
				Logger.debug("update_collection_error:" + ((Error) result).getMessage());
				return;
			}
			openNoticeLink(((Error) result).getMessage());
			return;
		}
		JSONObject jobj = null;
		if (result instanceof JSONObject) {
			jobj = (JSONObject) result;
		}
		switch (taskType) {
			// For visitors (userType 0) the visitor dialog opens 100 ms later and the ad popup
			// follows when it is dismissed; other users get the ad popup directly, but only in
			// community mode. showUpdateDialog's dismiss listener repeats this same flow.
			case TaskType_ClientConfig: {
				if (jobj == null) return;
				int ver = DialogUtils.getVersionCode(MainActivity.this);
				int min_ver = jobj.optInt("min_version");//最小版本号
				int app_ver = jobj.optInt("version");//服务器版本号

				if (userType == 0) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showDeferredDialog();
						}
					}, 100);
				} else {
					if (communityMode) {
						showPendingPopup();
					}
				}
			}
			break;
			// Stores the whole response body through AppPreferenceStore for later reads.
			case TaskType_BaseData:
				if (jobj != null) {
					//保存基础数据
					AppPreferenceStore store = new AppPreferenceStore();
					store.saveBaseData(this, jobj);
				}
				break;

			case TaskType_Tips_List:
				//小贴士列表
				if (jobj != null) {
					// A response without "records" passes null to saveAppTips.
					JSONArray ar = jobj.optJSONArray("records");
					AppPreferenceStore store = new AppPreferenceStore();
					store.saveAppTips(this, ar);
				}
				break;
			// No handling needed; the request is sent from the maintenance dialog's know button.
			case TaskOrMethod_User_Maintain_Flag://读取是否维护
				break;

			// Replaces the years list that onCreate stored from the cached config.
			case TaskType_Activity_Years://读取活动所有年份
				AppPreferenceStore store = new AppPreferenceStore();
				JSONArray years = jobj.optJSONArray("years");
				store.saveYears(this, years);
				break;
			// The response body is not read here; updateMessageBadge takes its count from
			// RequestParams.getMoreInfo().
			case TaskType_ClientRemind:
				if (jobj != null) {
					updateMessageBadge();
				}
				break;

			// Mirrors the choice from showCommunityPushDialog: pushStatus 1 stores 1, any other
			// value stores 2.
			case TaskType_Update_Push_Status:
				if (pushStatus == 1) {
					//开启推送
					RequestParams.getInstance(context).setPushEnabled(1);


				} else {
					//关闭推送
					RequestParams.getInstance(context).setPushEnabled(2);
				}
				break;
			// Marks the user as interested in three places, the daily config, the login user info
			// and the cached current user, then enters community mode. In the cached user, type 3
			// only rebuilds the students array, types 1 and 2 mark the user and the first student,
			// type 5 marks only the user, and other types are left unchanged.
			case TaskType_GetDailyInterestSubmit:
				RequestParams.getInstance(MainActivity.this).buildDailyConfig().setHasDailyInterested(true);
				JSONObject mObj1 = RequestParams.getInstance(MainActivity.this).getLoginUserInfo();
				try {
					mObj1.put("has_daily_interested", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject mObj = RequestParams.getInstance(MainActivity.this).getCurrentUser();
				try {
					int type = RequestParams.getInstance(MainActivity.this).getUserType();
					if (type == 3) {
						JSONArray students = mObj.optJSONArray("students");
						// Copies each student into a new array in the same order, attaching the
						// top-level user object to the one whose default is 1, then swaps the
						// array in.
						JSONArray ar = new JSONArray();
						if (students != null) {
							for (int k = 0; k < students.length(); k++) {
								JSONObject student = students.optJSONObject(k);
								if (student.optInt("default") == 1) {
									student.put("user", mObj.optJSONObject("user"));
								}
								ar.put(student);
							}
							mObj.put("students", ar);
						}

					} else if (type == 1) {
						mObj.optJSONObject("user").put("has_daily_interested", "1");
						mObj.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");

					} else if (type == 2) {
						mObj.optJSONObject("user").put("has_daily_interested", "1");
						mObj.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");
					} else if (type == 5) {
						mObj.optJSONObject("user").put("has_daily_interested", "1");
					}
					//缓存数据
					RequestParams.getInstance(MainActivity.this).setUserInfo(mObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs even when one of the JSON edits above threw, since each try only prints the
				// exception.
				switchToCommunityTabs();
				break;
			// The dot shows only when the server value differs from the stored one and the school
			// layout is active. Example: stored 100, server 120 gives a visible dot; after
			// switchToCommunityTabs saves 120, a later response of 120 hides it.
			case TaskType_Time_Stamp:
				if (jobj != null) {
					homeTimeStamp = jobj.optLong("home_time_stamp");
					if (RequestParams.isChineseLocale(this)) {
						findViewById(R.id.dot).setBackgroundResource(R.drawable.icon_community_dot_msg);
					} else {
						findViewById(R.id.dot).setBackgroundResource(R.drawable.icon_community_dot_msg_en);
					}
					if (new AppPreferenceStore().getTimeStamp(this) == homeTimeStamp) {
						findViewById(R.id.dot).setVisibility(View.GONE);
					} else {
						findViewById(R.id.dot).setVisibility(View.VISIBLE);
					}
					if (communityMode) {
						findViewById(R.id.dot).setVisibility(View.GONE);
					}
				}
				break;
			// Caches close_daily as "1" when closed and "2" when open. When opened,
			// firstCommunityPush is cleared so onMainButtonClick later takes the normal path, then
			// either the interest submit runs, whose response switches to community, or the switch
			// happens at once.
			case TaskType_GetDailySetting://Daily开关
				mObj = RequestParams.getInstance(context).getCurrentUser();
				try {
					mObj.optJSONObject("user").put("close_daily", closeDaily ? "1" : "2");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				RequestParams.getInstance(context).setUserInfo(mObj);
				if (!closeDaily) {
					AppPreferenceStore store1 = new AppPreferenceStore();
					FirstUse firstUse = store1.getFirstUse(MainActivity.this, userId);
					firstUse.firstCommunityPush = false;
					AppPreferenceStore store2 = new AppPreferenceStore();
					store2.saveFirstUse(MainActivity.this, firstUse);

					if (RequestParams.getInstance(MainActivity.this).buildDailyConfig().isHasDailyInterested()) {
						showLoading(DIALOG_LOADING);
						RequestParams.getInstance(this).startTask(RequestParams.dailyInterestTask(), this);
					} else {
						switchToCommunityTabs();
					}
				}
				break;
		}
	}

	/**
	 * Builds an AdvertiseDialog with 1 and lets showAdIfNeeded decide whether anything appears.
	 */
	public void showPendingPopup() {
		AdvertiseDialog helper = new AdvertiseDialog(this, 1);
		helper.showAdIfNeeded();
	}


	/**
	 * All cleanup sits in one try, so an exception from any step, such as unregisterReceiver when
	 * onCreate returned before registering, is logged and skips the steps after it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(recordResultReceiver);
			((CalberioApp) getApplication()).removeActivity(this);
			RequestParams.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_ClientRemind, this);
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * Consumes the back key-down and opens the exit dialog instead, so the default back handling
	 * does not run for that press; other keys pass through.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showExitDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every returning result, whatever its codes, posts Event_Tags with this class on the event
	 * bus, for example after DailyInterestSelectActivity started with request code 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
	}

	/**
	 * Shows the award dialog only when has_newability is 1, passing the newability object for its
	 * content.
	 */
	public void showNewAbilityDialog() {
		JSONObject obj = RequestParams.getInstance(this).getLoginUserInfo();
		if (obj.has("has_newability") && obj.optInt("has_newability") == 1) {
			AwardDialog dialog = new AwardDialog(MainActivity.this, R.layout.dialog_ability, obj.optJSONObject("newability"));
			dialog.setCanceledOnTouchOutside(true);
			dialog.showCentered();
		}
	}

	/**
	 * Opens 200 ms later and clears isFirstLaunch after the show attempt, so later onCreate calls
	 * skip the client config request. With force set, both the update and close buttons finish the
	 * activity.
	 */
	@Override
	protected void showUpdateDialog(boolean force, final String url, String desc) {
		final Dialog dialog = new Dialog(MainActivity.this, R.style.AwardDialog);
		final View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_desc_update, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);

		((TextView) view.findViewById(R.id.desc_tv)).setText(desc);
		// Radius of 25 dp in pixels, given eight times as x and y radii for the four corners of
		// the gradient button.
		int r = DensityUtils.dpToPx(this, 25);
		view.findViewById(R.id.update_btn).setBackground(DrawableUtils.createGradient(new int[]{0xFFEF9420, 0xFFE88406},
				new float[]{r, r, r, r, r, r, r, r}));
		view.findViewById(R.id.bg_view).setBackground(DrawableUtils.createRoundRect(context, Color.WHITE, 6));

		// An exception from show, such as when the window is already gone, is only printed and
		// isFirstLaunch is still cleared.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				CalberioApp.getInstance().isFirstLaunch = false;
			}
		}, 200);

		view.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// If the url cannot be opened the toast shows instead, and the activity is not
					// finished even with force.
					intent.setData(Uri.parse(url));
					MainActivity.this.startActivity(intent);
					if (force)
						MainActivity.this.finish();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
				}
				// Dismissing in both paths fires the dismiss listener below.
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if (force)
					MainActivity.this.finish();
			}
		});


		// Continues the popup sequence the ClientConfig response would otherwise start, once the
		// update dialog is gone.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (userType == 0) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showDeferredDialog();
						}
					}, 100);
				} else {
					if (communityMode) {
						showPendingPopup();
					}
				}
			}
		});

		// Sets the dialog to 270 dp wide and centred.
		DialogUtils.setDialogLayout(dialog, this, DensityUtils.dpToPx(this, 270), Gravity.CENTER);
	}

	/**
	 * In community mode only hides the first tab's red point. Otherwise shows todayRemindNum on
	 * it: 5 shows "5", 150 shows "99+", 0 hides it. The three user-type branches all look up the
	 * same view.
	 */
	public void updateMessageBadge() {
		if (communityMode) {
			tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.GONE);
			return;
		}
		if (tabBar == null) return;
		JSONObject mObj = RequestParams.getInstance(this).getMoreInfo();
		int count = mObj.optInt("todayRemindNum");
		TextView unread_count_view;
		if (RequestParams.getInstance(this).getUserType() == 1) {
			unread_count_view = (TextView) tabBar.getChildAt(0).findViewById(R.id.red_point);
		} else if (RequestParams.getInstance(this).getUserType() == 3) {
			unread_count_view = (TextView) tabBar.getChildAt(0).findViewById(R.id.red_point);
		} else {
			unread_count_view = (TextView) tabBar.getChildAt(0).findViewById(R.id.red_point);
		}
		if (count > 0) {
			if (count > 99) {
				unread_count_view.setText("99+");
			} else {
				unread_count_view.setText("" + count);
			}
			unread_count_view.setVisibility(View.VISIBLE);
		} else {
			unread_count_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Registered for two actions but acts only on RESULT_RECORD, and not while IMUserListActivity
	 * is open. It opens ConversationRecordDetailActivity with a JSON string of the receiver id,
	 * the sender id and hasTitle.
	 */
	private BroadcastReceiver recordResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("RESULT_RECORD")) {
				//聊天页面不处理
				if (CalberioApp.getInstance().isActivityOpen(IMUserListActivity.class)) {
					return;
				}
				JSONObject obj = new JSONObject();
				try {
					String receiverUserId = intent.getStringExtra("userId");
					// Without a userId extra the logged-in user is taken as the receiver.
					if (TextUtils.isEmpty(receiverUserId)) {
						receiverUserId = "" + RequestParams.getInstance(MainActivity.this.context).getLoginUserId();
					}
					String sendUserId = intent.getStringExtra("sendUserId");
					obj.put("userId", "" + receiverUserId);
					// Keeps the text after the first underscore: "abc_42" gives "42"; with no
					// underscore indexOf returns -1 and the whole string is kept.
					obj.put("sendUserId", sendUserId.substring(sendUserId.indexOf("_") + 1, sendUserId.length()));
					obj.put("hasTitle", true);

					Logger.debug(obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent smsIntent = new Intent(MainActivity.this.context, ConversationRecordDetailActivity.class);
				smsIntent.putExtra("data", obj.toString());
				startActivity(smsIntent);
			}

		}
	};

	/**
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; registration happens at the end
	 * of onCreate and is undone in onDestroy.
	 */
	@SuppressLint("UnspecifiedRegisterReceiverFlag")
	private void registerResultReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("RESULT_PINNED_STATE");
		intentFilter.addAction("RESULT_RECORD");
		ContextCompat.registerReceiver(this, recordResultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Event bus handler run on the main thread after the base class handles the message.
	 */
	@Override
	public void onEventMainThread(final com.model.EventMessage msg) {
		super.onEventMainThread(msg);
		switch (msg.type) {
			case Event_JumptToIMTab:
				//跳转到消息
				if (tabCodes == null || tabCodes.size() == 0) {
					return;
				}

				for (int i = 0; i < tabCodes.size(); i++) {
					if (tabCodes.get(i) == 101) {
						if (communityMode) {
							switchToSchoolTabs();
						}

						tabBar.selectTab(i);
						selectedTab = i;
						((ImMessageFragment) fragments.get(i)).refreshList();
					}
				}
				break;
			case Event_JumptToAgendaTab:
				// Type 5 users ignore this event. The tab with code 1 is selected only when coming
				// from community mode; in school mode the loop changes nothing.
				if (tabCodes == null || tabCodes.size() == 0 || RequestParams.getInstance(this).getUserType() == 5) {
					return;
				}
				for (int i = 0; i < tabCodes.size(); i++) {
					if (tabCodes.get(i) == 1) {
						if (communityMode) {
							switchToSchoolTabs();
							tabBar.selectTab(i);
							selectedTab = i;
						}
					}
				}
				break;
			case Event_MsgRead:
				updateMessageBadge();
				break;
			case Event_Add_Diary:
				// Type 1 users get no reaction; others move to the diary tab (code 110).
				if (RequestParams.getInstance(this).getUserType() == 1) {

				} else {
					for (int i = 0; i < tabCodes.size(); i++) {
						if (tabCodes.get(i) == 110) {
							selectTab(i);
						}
					}
					// Data "notAnimal" skips the finish dialog; otherwise it shows and is
					// cancelled after 2000 ms.
					if (msg.data != null && msg.data.toString().equals("notAnimal")) {

					} else {
						final DiaryFinishDialog diaryFinishDialog = new DiaryFinishDialog(MainActivity.this, R.layout.dialog_diary_finish);
						diaryFinishDialog.showDialog();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									diaryFinishDialog.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 2000);
					}

				}
				break;
		}
	}

	/**
	 * Builds the layout, tabs and background requests in the order the rest of the class depends
	 * on: lists before initTabBar, initTabBar before restoreDefaultTab.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Stops when the activity is already finishing after the base onCreate, skipping all
		// setup, including the receiver registration.
		if (isFinishing()) {
			return;
		}
		((CalberioApp) this.getApplication()).finishAllActivities();
		((CalberioApp) this.getApplication()).addActivity(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_main);
		CalberioApp.restartFlag = false;

		userId = RequestParams.getInstance(this).getLoginUserId();

		// userType comes from the base class. Types 0 and 5 always get the community layout; every
		// other type loads tabs from config. Visitors skip the interest check and the remind
		// request.
		if (userType == 0) {
			//社区一直显示
			showCommunityTabs();
		} else {
			if (userType == 5) {
				//社区一直显示
				showCommunityTabs();
			} else {
				loadTabsFromConfig();
			}

			// initTabBar has not run yet in this activity, so when tabBar is still null here the
			// interest screen is started for result immediately.
			maybeShowDailyInterest();

			RequestParams.getInstance(this).startTask(RequestParams.clientRemindTask(), this);
		}

		// Must follow the list building above, because the adapter reads titles, icons and
		// fragments by index.
		initTabBar();


		restoreDefaultTab();

		// A stored push is handled 1500 ms later and cleared, so it is acted on once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				JSONObject data = AppPreferenceStore.getPushData(MainActivity.this);
				if (data != null) {
					RequestParams.getInstance(MainActivity.this).handlePushClick(MainActivity.this, data, true);
					AppPreferenceStore.savePushData(MainActivity.this, null);
				}
			}
		}, 1500);

		// Stored intent details are opened after 500 ms only when no push data is waiting, so a
		// push click takes priority.
		JSONObject data = AppPreferenceStore.getPushData(MainActivity.this);
		if (data == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					JSONObject data = AppPreferenceStore.getIntentDetail(MainActivity.this);
					if (data != null) {
						Logger.debug(data.toString());
						RequestParams.getInstance(MainActivity.this).openByType(MainActivity.this, data);
						AppPreferenceStore.saveIntentDetail(MainActivity.this, null);
					}
				}
			}, 500);
		}
		//检测是否显示系统维护弹框
		String str = RequestParams.getInstance(MainActivity.this).getSessionId();
		if (!RequestParams.getInstance(MainActivity.this).getSessionId().isEmpty()) {
			showSystemMaintenance(str);
		}
		// The base data response is saved in onResult2.
		boolean is_get_base = getIntent().getBooleanExtra("is_get_base", false);
		if (is_get_base) {
			//拉取基础数据
			RequestParams.getInstance(this).startTask(RequestParams.baseDataTask(), this);
		}

		// On first launch the client config response drives the popups; later launches show the ad
		// popup directly, but only for types 5 and 0.
		if (CalberioApp.getInstance().isFirstLaunch) {
			RequestParams.getInstance(this).startTask(RequestParams.clientConfigTask(), this);
		} else {
			if (userType == 5 || userType == 0) {
				showPendingPopup();
			}
		}

		// Runs once per new version code: stored 40 with app 41 stores 41 and sets
		// firstCommunityPush, so the next button tap goes through the push prompt path.
		if (RequestParams.getInstance(this).getLocationVersion() < DialogUtils.getVersionCode(this)) {
			RequestParams.getInstance(MainActivity.this).setLocationVersion(DialogUtils.getVersionCode(this));
			AppPreferenceStore store1 = new AppPreferenceStore();
			FirstUse firstUse = store1.getFirstUse(MainActivity.this, userId);
			firstUse.firstCommunityPush = true;
			AppPreferenceStore store2 = new AppPreferenceStore();
			store2.saveFirstUse(MainActivity.this, firstUse);
		}

		RequestParams.getInstance(this).startTask(RequestParams.appStatusTask(), this);
		RequestParams.getInstance(this).startTask(RequestParams.buildTipsListParams(), this);
		//初始化语言
		showLanguage();

		AppPreferenceStore store = new AppPreferenceStore();
		// Saves the years array from the cached config; a later years response overwrites it.
		store.saveYears(this, RequestParams.getInstance(this).getConfig().optJSONArray("years"));

		checkNotificationPermission();
		registerResultReceiver();

	}

	/**
	 * Among langs entries with opt 1, the last matching code wins: cht gives 1, zh 2, en 3; no
	 * langs or no match gives 0. Example: zh with opt 1 and en with opt 0 gives 2. The value goes
	 * to CenterConfig and the emoji filters are refreshed.
	 */
	private void showLanguage() {
		JSONObject userInfo = RequestParams.getInstance(this).getCurrentUser();
		int language = 0;
		if (userInfo != null) {
			JSONArray langs = RequestParams.getInstance(this).getCurrentUser().optJSONArray("langs");
			if (langs != null && langs.length() > 0) {
				int selected = 0;
				for (int k = 0; k < langs.length(); k++) {
					JSONObject lang = langs.optJSONObject(k);
					if (lang.optInt("opt") == 1) {
						if (lang.optString("lang_code").equalsIgnoreCase("cht")) {
							selected = 1;
						}
						if (lang.optString("lang_code").equalsIgnoreCase("zh")) {
							selected = 2;
						}
						if (lang.optString("lang_code").equalsIgnoreCase("en")) {
							selected = 3;
						}
					}
				}
				language = selected;
			}
		}
		CenterConfig.getInstance().setLanguage(language);
		FaceManager.setEmojiFiltersValues();
	}

	/**
	 * Opens the interest selection when the user has daily or is interested but has no tags. With
	 * a tab bar, the start is posted 30 ms later with startActivity, so no result returns from
	 * that path.
	 */
	private void maybeShowDailyInterest() {
		DailyConfig dailyConfig = RequestParams.getInstance(this).buildDailyConfig();
		if ((dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested()) && !dailyConfig.isHasTags()) {
			View tabBar = this.tabBar;
			if (tabBar == null) {
				startActivityForResult(new Intent(context, DailyInterestSelectActivity.class), 0);
				return;
			}
			tabBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(context, DailyInterestSelectActivity.class));
				}
			}, 30);
		}
	}

	/**
	 * Both buttons dismiss; only the know button also sends the maintenance flag request. The
	 * dialog is shown only when the activity is not finishing, and is sized 260 dp wide.
	 */
	private void showSystemMaintenance(String message) {
		final Dialog dialog = new Dialog(this, R.style.AwardDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_system_maintenance, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		if (!isFinishing()) {
			dialog.show();
		}
		DialogUtils.setDialogLayout(dialog, this, DensityUtils.dpToPx(this, 260), Gravity.CENTER);
		((TextView) view.findViewById(R.id.system_msg_text)).setText(message);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.system_msg_know_button) {
					RequestParams.getInstance(MainActivity.this).startTask(RequestParams.maintainFlagTask(), MainActivity.this);
				}
				dialog.dismiss();
			}
		};
		view.findViewById(R.id.system_msg_certain_button).setOnClickListener(listener);
		view.findViewById(R.id.system_msg_know_button).setOnClickListener(listener);
	}

	/**
	 * Visitor dialog whose dismissal opens the ad popup.
	 */
	private void showDeferredDialog() {
		DialogHelper.showVisitorDialog(context, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				showPendingPopup();
			}
		});
	}

	/**
	 * The confirm button submits daily interest with a loading dialog only when setting is true;
	 * every caller in this class passes false, so both buttons just dismiss.
	 */
	private void showDailyDisableDialog(String title, boolean setting) {
		DialogHelper.showOpenSocialDialog(context, title, setting, (dialog, view) -> {
			if (setting) {
				showLoading(DIALOG_LOADING);
				RequestParams.getInstance(MainActivity.this).startTask(RequestParams.dailyInterestTask(), MainActivity.this);
			}
			dialog.dismiss();
		}, (dialog, view) -> dialog.dismiss());
	}

	/**
	 * Confirm sets push 1 and daily open and shows loading; cancel sets push 2 and daily closed
	 * without loading. Both send the daily setting and push status tasks; onResult2 reads the
	 * fields set here.
	 */
	private void showCommunityPushDialog() {
		DialogHelper.showOpenSocialNewDialog(context, (dialog, view) -> {
			pushStatus = 1;
			closeDaily = false;
			showLoading(DIALOG_LOADING);
			//打开daily开关
			RequestParams.getInstance(context).startTask(RequestParams.dailySettingTask(closeDaily), MainActivity.this);
			//打开推送
			RequestParams.getInstance(context).startTask(RequestParams.updatePushStatusTask(pushStatus), MainActivity.this);
			dialog.dismiss();
		}, (dialog, view) -> {
			pushStatus = 2;
			closeDaily = true;
			//关闭daily开关
			RequestParams.getInstance(context).startTask(RequestParams.dailySettingTask(closeDaily), MainActivity.this);
			//关闭推送
			RequestParams.getInstance(context).startTask(RequestParams.updatePushStatusTask(pushStatus), MainActivity.this);
			dialog.dismiss();

		});
	}

	/**
	 * communityMode is cleared before loadDailyData, which skips its request while community mode
	 * is set. Without app_config it returns before rebuilding the lists, leaving tabCodes, icons
	 * and titles as they were.
	 */
	private void loadTabsFromConfig() {
		setTopPaddingHeight(Color.parseColor("#FFFFFF"));
		specialPosition = NO_POSITION;
		communityMode = false;
		int currentUserType = RequestParams.getInstance(this).getUserType();

		loadDailyData();

		if (currentUserType == 2 || currentUserType == 3) {
			showNewAbilityDialog();
		}

		JSONObject userInfo = RequestParams.getInstance(this).getCurrentUser();
		JSONObject config = userInfo.optJSONObject("app_config");
		if (config == null) {
			return;
		}
		JSONArray tabbars = config.optJSONArray("tabbars");
		ArrayList<String> labels = new ArrayList<>();
		selectIconIds = new ArrayList<>();
		unselectIconIds = new ArrayList<>();
		tabCodes = new ArrayList<>();
		if (tabbars != null) {
			for (int k = 0; k < tabbars.length(); k++) {
				String label = tabbars.optJSONObject(k).optString("name");
				labels.add(label);
				int code = tabbars.optJSONObject(k).optInt("code");
				tabCodes.add(code);
				// Each handled code adds exactly one icon, one active icon and one fragment (null
				// for the button), so index i means the same tab in tabTitles, tabCodes, unselectIconIds,
				// selectIconIds and fragments.
				switch (code) {
					case 1:
						selectIconIds.add(R.drawable.icon_agenda_actived);
						unselectIconIds.add(R.drawable.icon_agenda);
						// Type 1 gets AgendaFragment(1); types 2 and 3 get AgendaFragment(0).
						if (currentUserType == 1) {
							fragments.add(new AgendaFragment(1));
						} else {
							if (currentUserType == 2 || currentUserType == 3) {
								//记录活动日志tab
								fragments.add(new AgendaFragment(0));
							} else {

							}
						}
						//课程
						break;
					case 3:
						selectIconIds.add(R.drawable.icon_me_actived);
						unselectIconIds.add(R.drawable.icon_me);
						GroupClassFragment groupClassFragment = new GroupClassFragment();
						groupClassFragment.setShowBack(true);
						//班级
						fragments.add(groupClassFragment);
						break;
					case 4:
						selectIconIds.add(R.drawable.icon_tab_eca_actived);
						unselectIconIds.add(R.drawable.icon_tab_eca);
						fragments.add(new TeachRoomActivity2());
						//课堂
						break;
					case 8888:
						selectIconIds.add(R.drawable.icon_faq_actived);
						unselectIconIds.add(R.drawable.icon_faq);
						// A web page fragment for the help page with the localised usage title.
						WebViewActivity2 fragment = new WebViewActivity2();
						fragment.setUrl(com.model.AppConfig.local("http://www.app-help.example/help/"));
						fragment.setPageTitle(getResources().getString(R.string.account_set_use_desc));
						fragments.add(fragment);
						//帮助
						break;
					case 9999:
						selectIconIds.add(R.drawable.icon_menu_actived);
						unselectIconIds.add(R.drawable.icon_menu);
						//功能
						fragments.add(new FunctionFragment());
						break;
					case 10:
						selectIconIds.add(R.drawable.icon_tab_ds_actived);
						unselectIconIds.add(R.drawable.icon_tab_ds);
						DreamStarterFragment dreamStarterFragment = new DreamStarterFragment();
						dreamStarterFragment.setFromMain(true);
						fragments.add(dreamStarterFragment);
						break;
					case 101:
						//私信
						selectIconIds.add(R.drawable.icon_im_actived);
						unselectIconIds.add(R.drawable.icon_im);
						fragments.add(new ImMessageFragment());
						break;
					case 102:
						//通知
						selectIconIds.add(R.drawable.icon_replyslip_actived);
						unselectIconIds.add(R.drawable.icon_replyslip);
						fragments.add(new NoticeMainFragment());
						break;
					case 104:
						selectIconIds.add(R.drawable.icon_handbook_actived);
						unselectIconIds.add(R.drawable.icon_handbook);
						fragments.add(new AgendaFragment(2));
						//成长手册
						break;
					case 112:
						selectIconIds.add(R.drawable.icon_profile_actived);
						unselectIconIds.add(R.drawable.icon_profile_off);
						fragments.add(new ProfileFragment());
						//我的页面
						break;
					case 110:
						selectIconIds.add(R.drawable.icon_diary_actived);
						unselectIconIds.add(R.drawable.icon_diary);
						DiaryFragment diaryFragment = new DiaryFragment();
						fragments.add(diaryFragment);
						break;
					case 111:
						selectIconIds.add(R.drawable.icon_daily_toschool);
						unselectIconIds.add(R.drawable.icon_daily_toschool);
						// A null fragment holds the slot and slot 2 is marked as the button
						// position.
						fragments.add(null);
						specialPosition = 2;
				}
			}
		}
		// Titles come from every tabbar entry's name, in config order.
		tabTitles = labels.toArray(new String[labels.size()]);
	}

	/**
	 * Fills the five fixed community tabs in bar order; the middle slot uses the same icon for
	 * both states. Ends with the community index tips and the one-time first-use tip.
	 */
	private void showCommunityTabs() {
		setTopPaddingHeight(Color.parseColor("#FED200"));
		trackEvent(pageSource, "", "enter_community", "");
		pageSource = "";
		communityMode = true;
		tabTitles = getResources().getStringArray(R.array.mainbar_social_names);
		unselectIconIds = new ArrayList<>();
		unselectIconIds.add(R.drawable.icon_daily_home);
		unselectIconIds.add(R.drawable.icon_daily_service);
		unselectIconIds.add(R.drawable.icon_todaily);
		unselectIconIds.add(R.drawable.icon_tb_daily);
		unselectIconIds.add(R.drawable.icon_daily_mine);
		selectIconIds = new ArrayList<>();
		selectIconIds.add(R.drawable.icon_daily_home_actived);
		selectIconIds.add(R.drawable.icon_daily_service_actived);
		selectIconIds.add(R.drawable.icon_todaily);
		selectIconIds.add(R.drawable.icon_tb_daily_actived);
		selectIconIds.add(R.drawable.icon_daily_mine_actived);
		fragments.add(new CommunityFragment());
		fragments.add(new CommunityServiceFragment());
		// the middle tab is a button, not a page
		fragments.add(null);
		specialPosition = 2;
		fragments.add(new VisitorDailySocialFragment());
		fragments.add(new CommunityMineFragment());
		TipsDetailPopUpActivity.showTips(this, "Community_Index");
		showFirstUseTips();
	}

	/**
	 * Only for types other than 0 and 5, and once per user: firstLimitComment is cleared and saved
	 * before the dialog opens. For type 3 the confirm button is relabelled and opens account
	 * settings, and a cancel listener is set.
	 */
	private void showFirstUseTips() {
		if (userType != 0 && userType != 5) {
			AppPreferenceStore store = new AppPreferenceStore();
			FirstUse firstUse = store.getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
			if (firstUse.firstLimitComment) {
				firstUse.firstLimitComment = false;
				new AppPreferenceStore().saveFirstUse(context, firstUse);
				try {
					MsgDialog dialog = new MsgDialog(this, null, null, getString(R.string.account_function_use_tips));
					dialog.setConfirmListener(new MsgDialog.ConfirmListener() {
						@Override
						public void onClick() {
							if (userType == 3) {
								startActivity(new Intent(context, AccountSetActivity.class));
							}
						}
					});
					if (userType == 3) {
						dialog.setCancelListener(new MsgDialog.CancelListener() {
							@Override
							public void onClick() {
							}
						});
					}
					if (userType == 3) {
						dialog.setConfirmText(getString(R.string.payment_go_setting));
					}
					dialog.showCentered();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * School mode only. The last tabbar with isDefault 1 wins: flags at indexes 1 and 3 select 3;
	 * with none flagged selectedTab keeps its value, 0 on first launch.
	 */
	private void restoreDefaultTab() {
		if (!communityMode) {
			JSONObject config = RequestParams.getInstance(this).getCurrentUser().optJSONObject("app_config");
			if (config != null) {
				JSONArray tabbars = config.optJSONArray("tabbars");
				if (tabbars != null) {
					for (int k = 0; k < tabbars.length(); k++) {
						if (tabbars.optJSONObject(k).optInt("isDefault") == 1) {
							selectedTab = k;
						}
					}
					selectTab2(selectedTab);
				}
			}
		}
	}

	/**
	 * Marks the student whose userid matches as default 1, saving its school code, and all others
	 * as 2, caches the user, rebuilds the school tabs, then sends the switch request with no
	 * listener, so its response is not handled here.
	 */
	public void switchStudent(int switchId) {
		JSONObject mObj = RequestParams.getInstance(this).getCurrentUser();
		JSONArray stus = mObj.optJSONArray("students");
		if (stus != null && stus.length() > 0) {
			for (int i = 0; i < stus.length(); i++) {
				JSONObject stu = stus.optJSONObject(i);
				try {
					if (stu.optInt("userid") == switchId) {
						stu.put("default", 1);
						RequestParams.getInstance(MainActivity.this).saveSchoolCode(stu.optString("school_code") + "");
					} else {
						stu.put("default", 2);
					}
				} catch (Exception e) {
				}
			}
		}

		final JSONObject data = mObj;
		RequestParams.getInstance(this).setUserInfo(data);

		switchToSchoolTabs();

		RequestParams.getInstance(context).startTask(RequestParams.switchStudentTask(), null);
	}

	/**
	 * Marker value far beyond any tab index.
	 */
	private static final int NO_POSITION = 9999999;

	/**
	 * Attaches tabClickListener to the tab view at specialPosition; does nothing when no slot is
	 * marked.
	 */
	public void bindSpecialClick() {
		if (specialPosition != NO_POSITION) {
			tabBar.getTabView(specialPosition).setOnClickListener(tabClickListener);
		}
	}

	/**
	 * Visitors get the login prompt. In community mode, type 5 gets the open-school dialog and
	 * others return to school tabs. In school mode the first entry enters directly when push is on
	 * (getIsPush 1) and asks otherwise; later entries enter unless daily is closed, then a
	 * type-dependent notice shows.
	 */
	public void onMainButtonClick() {
		if (userType == 0) {
			showLoginPrompt();
			return;
		}
		if (communityMode) {
			if (RequestParams.getInstance(MainActivity.this).getUserType() == 5) {
				DialogHelper.showOpenSchoolDialog(context);
			} else {
				//返回到学校模式
				switchToSchoolTabs();
			}
			return;
		}

		FirstUse preferences = new AppPreferenceStore().getFirstUse(this, userId);
		/**
		 * 系统推送开关状况
		 */
		int openPush = RequestParams.getInstance(this).getIsPush();
		/**
		 * 获取daily config
		 */
		DailyConfig dailyConfig = RequestParams.getInstance(this).buildDailyConfig();

		//第一次进入选择推送开启设置
		if (preferences.firstCommunityPush) {
			//应用内推送开关为开的情况跳社区，关的弹框
			if (openPush == 1) {
				trackEvent("", "", "enter_plaza", "");
				switchToCommunityTabs();
			} else {
				showCommunityPushDialog();
			}
		} else {
			//全局daily开关被关闭
			if (dailyConfig.isCloseDaily()) {
				if (RequestParams.getInstance(MainActivity.this).getUserType() == 1) {
					showDailyDisableDialog(getString(R.string.daily_school_disable), false);
				} else {
					showDailyDisableDialog(getString(R.string.daily_parent_disable), false);
				}
			} else {
				switchToCommunityTabs();
				trackEvent("", "", "enter_plaza", "");
			}
		}
	}

	/**
	 * Requests the home timestamp for the dot only when daily is not closed, the user has daily or
	 * is interested, firstCommunity is false and the school layout is active.
	 */
	public void loadDailyData() {
		DailyConfig dailyConfig = RequestParams.getInstance(this).buildDailyConfig();
		if (!dailyConfig.isCloseDaily() &&
				(dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested()) &&
				!new AppPreferenceStore().getFirstUse(this, userId).firstCommunity &&
				!communityMode) {
			RequestParams.getInstance(this).startTask(RequestParams.homeTimeStampTask(), this);
		}
	}

	/**
	 * Refreshes reminders, rebuilds the school lists from config, resets the bar and reselects
	 * selectedTab, then sets the top colour by that tab's code, for example code 4 gives
	 * "#C877C1".
	 */
	public void switchToSchoolTabs() {
		checkDebugFlags("community_to_school");
		RequestParams.getInstance(this).startTask(RequestParams.clientRemindTask(), this);
		fragments.clear();
		loadTabsFromConfig();

		tabBar.setSpecialPosition(specialPosition);
		// loadedIndexes is cleared before resetTabs so no tab view built for the old list is reused.
		// bindSpecialClick then reattaches the button handler to the new tab view.
		loadedIndexes.clear();
		tabBar.resetTabs();
		bindSpecialClick();
		tabBar.notifyTabsChanged();
		tabBar.selectTab(selectedTab);
		String textColor = "#FFFFFF";
		switch (tabCodes.get(selectedTab)) {
			case 3:
				checkDebugFlags("classes_and_groups_id");
				break;
			case 4:
				checkDebugFlags("activity_information_id");
				textColor = "#C877C1";
				break;
			case 9999:
				trackEvent("", "", "enter_funtions_list", "");
				textColor = "#08B8BF";
				break;
			case 101:
				trackEvent("", "", "enter_instant_message", "");
				break;
			case 102:
				textColor = "#F8F8F8";
				trackEvent("", "", "enter_notice", "");
				break;
			case 104:
				textColor = "#FFFFFF";
				checkDebugFlags("homework_log_id");
				break;
			case 114:
				checkDebugFlags("account_associated_id");
				break;
			case 112:
				textColor = "#4A90E2";
				break;
			case 301:
				trackEvent("", "", "enter_students_attendance", "");
				break;
		}
		setTopPaddingHeight(Color.parseColor(textColor));
	}

	/**
	 * Saving homeTimeStamp first hides the dot for this value on later checks. The bar then opens
	 * at pendingPosition, which resets to 0 so the next switch starts at the first tab.
	 */
	public void switchToCommunityTabs() {
		showPendingPopup();
		checkDebugFlags("school_to_community_id");
		pageSource = "school";
		if (homeTimeStamp != 0) {
			new AppPreferenceStore().saveTimeStamp(this, homeTimeStamp);
		}
		fragments.clear();
		showCommunityTabs();
		tabBar.setSpecialPosition(specialPosition);
		loadedIndexes.clear();
		tabBar.resetTabs();
		bindSpecialClick();
		tabBar.notifyTabsChanged();
		tabBar.selectTab(pendingPosition);
		pendingPosition = 0;
	}


	/**
	 * In community mode, index 1 rebuilds the community tabs and opens at 1, and visitors tapping
	 * index 4 get the login prompt. In school mode the index is stored and onMainButtonClick
	 * decides; if it ends in switchToCommunityTabs, that tab opens, e.g. index 3 opens community
	 * tab 3.
	 */
	public void onTabSelected(int btnTab, int tabIndex) {
		if (communityMode) {
			if (btnTab == 0) {
				selectTab2(btnTab);
				return;
			} else if (btnTab == 1) {
				setPendingPosition(btnTab);
				setSubPosition(tabIndex);
				switchToCommunityTabs();
				return;
			} else if (btnTab == 4) {
				if (userType == 0) {
					showLoginPrompt();
				} else {
					selectTab2(btnTab);
				}
				return;

			} else {
				selectTab2(btnTab);
				return;
			}
		}
		setPendingPosition(btnTab);
		if (btnTab == 1) {
			setSubPosition(tabIndex);
		}
		onMainButtonClick();

	}

	public void setSubPosition(int position) {
		subPosition = position;
	}

	public void setPendingPosition(int mode) {
		pendingPosition = mode;
	}

	public void selectTab2(int tab) {
		tabBar.selectTab(tab, true);
	}

	/**
	 * Nothing is saved, and skipping super.onSaveInstanceState means the framework's view and
	 * fragment state is not written either.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Builds the bar only in community mode or when app_config exists; otherwise tabBar is not
	 * assigned here and the base initTabBar is not called.
	 */
	@Override
	protected void initTabBar() {
		if (communityMode || RequestParams.getInstance(this).getCurrentUser().optJSONObject("app_config") != null) {
			tabBar = (TabBarView) findViewById(R.id.tabBarView);
			tabBar.setSpecialPosition(specialPosition);
			tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
				@Override
				public void onItemClick(int index) {
					// In community mode clicks only report events; page switching is left to the
					// bar.
					if (communityMode) {
						//社区模式
						switch (index) {
							case 1:
								checkDebugFlags("community_service_home_id");
								break;
							case 3:
								trackEvent("", "", "enter_daily", "");
								break;
							case 4:
								checkDebugFlags("community_mine_id");
								break;
						}
						return;
					}

					// Remembers the index, re-checks the dot and picks reporting and top colour by
					// tab code, e.g. code 9999 gives "#08B8BF"; unlisted codes keep white.
					selectedTab = index;
					//刷新红点 切换tab

					loadDailyData();

					String textColor = "#FFFFFF";
					switch (tabCodes.get(selectedTab)) {
						case MODE_THREE:
							checkDebugFlags("classes_and_groups_id");
							break;
						case MODE_FOUR:
							checkDebugFlags("activity_information_id");
							textColor = "#C877C1";
							break;
						case 102:
							trackEvent("", "", "enter_notice", "");
							textColor = "#F8F8F8";
							break;
						case 110:
							trackEvent("", "", "enter_growth_diary", "");
							textColor = "#FFFFFF";
							break;
						case 112:
							trackEvent("", "", "enter_growth_experience", "");
							textColor = "#4A90E2";
							break;
						case 104:
							trackEvent("", "", "homework_log_id", "");
							textColor = "#FFFFFF";
							break;
						case 101:
							trackEvent("", "", "enter_instant_message", "");
							textColor = "#FFFFFF";
							break;
						case 301:
							trackEvent("", "", "enter_students_attendance", "");
							textColor = "#FFFFFF";
							break;
						case 9999:
							trackEvent("", "", "enter_funtions_list", "");
							textColor = "#08B8BF";
							break;
						case 114:
							checkDebugFlags("account_associated_id");
							break;
					}
					setTopPaddingHeight(Color.parseColor(textColor));

				}
			});


			// For visitors the last tab's click opens the login prompt.
			if (userType == 0) {
				tabBar.setmLastOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoginPrompt();
					}
				});

			}

			// Set before super.initTabBar() runs.
			containerId = R.id.layout_content;
			tabBar.setAdapter(new TabBarView.TabAdapter() {

				@Override
				public View getNormalView(int index, View view) {
					try {
						if (index == specialPosition) {
							if (view == null) {
								view = View.inflate(MainActivity.this, R.layout.item_newadd, null);
								ViewGroup item = (ViewGroup) view;
								((TextView) item.findViewById(R.id.imageView)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(unselectIconIds.get(index)), null, null);
								((TextView) item.findViewById(R.id.imageView)).setText(tabTitles[index]);
							}

						} else {
							if (view == null) {
								view = View.inflate(MainActivity.this, R.layout.item_tab_main, null);
							}
							ViewGroup item = (ViewGroup) view;
							((TextView) item.findViewById(R.id.textView)).setText(tabTitles[index]);

							((ImageView) item.findViewById(R.id.imageView)).setImageResource(unselectIconIds.get(index));
						}
					} catch (Exception e) {
						Logger.debug(e.getMessage());
					}
					return view;
				}

				@Override
				public View getSelectedView(int index, View view) {
					try {
						if (index == specialPosition) {
							if (view == null) {
								view = View.inflate(MainActivity.this, R.layout.item_newadd, null);
								ViewGroup item = (ViewGroup) view;
								((TextView) item.findViewById(R.id.imageView)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(unselectIconIds.get(index)), null, null);
								((TextView) item.findViewById(R.id.imageView)).setText(tabTitles[index]);
							}

						} else {
							if (view == null) {
								view = View.inflate(MainActivity.this, R.layout.item_tab_main, null);
							}
							ViewGroup item = (ViewGroup) view;
							((TextView) item.findViewById(R.id.textView)).setText(tabTitles[index]);

							((ImageView) item.findViewById(R.id.imageView)).setImageResource(selectIconIds.get(index));
						}
					} catch (Exception e) {
						Logger.debug(e.getMessage());
					}
					return view;
				}

				@Override
				public void onTabStateChanged(View view, boolean update) {
				}

				@Override
				public int getCount() {
					// Counts the null fragment of the button slot as a tab.
					return fragments == null ? 0 : fragments.size();
				}


			});
			bindSpecialClick();
			super.initTabBar();
        }
	}

	/**
	 * Prompts at most once: when notifications are off and no earlier prompt was recorded, the
	 * flag is set at once and the dialog opens 1000 ms later. On Android 13 and above the app asks
	 * for POST_NOTIFICATIONS and opens settings if refused; older versions open settings directly.
	 */
	@SuppressLint("NewApi")
	public void checkNotificationPermission() {
		if (RequestParams.isNotificationEnabled(this) || RequestParams.getInstance(this).isFirstOpenPush()) {
			//已经开启
		} else {
			//提醒调用权限
			RequestParams.getInstance(this).setFirstOpenPush(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showMessageDialog(getString(R.string.system_push_close_tip), new MsgDialog.ConfirmListener() {
						@Override
						public void onClick() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								XXPermissions.with(context)
										.permission(Manifest.permission.POST_NOTIFICATIONS)
										.request(new OnPermissionCallback() {
											@Override
											public void onGranted(@NonNull List<String> permissions, boolean all) {

											}

											@Override
											public void onDenied(@NonNull List<String> permissions, boolean never) {
												OnPermissionCallback.super.onDenied(permissions, never);
												//去设置开启
												openNotificationSettings();
											}
										});
							} else {
								openNotificationSettings();
							}
						}
					}, new MsgDialog.CancelListener() {
						@Override
						public void onClick() {

						}
					});
				}
			}, 1000);
		}
	}

	/**
	 * Android 8 and above take EXTRA_APP_PACKAGE; older versions get the "app_package" and
	 * "app_uid" extras with the same action. FLAG_ACTIVITY_NEW_TASK starts settings in its own
	 * task.
	 */
	private void openNotificationSettings() {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//8.0及以上
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else {
			//8.0以下
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

			intent.putExtra("app_package", getPackageName());
			intent.putExtra("app_uid", getApplicationInfo().uid);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}

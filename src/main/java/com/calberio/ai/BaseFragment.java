/*
 * Base fragment that gives screens shared dialog helpers and ApiTask result handling. The activity
 * field holds the host from onAttach and onCreate until onDetach, so helpers and callbacks can use
 * it only while the fragment is attached. onCreate registers with the default EventBus as a sticky
 * subscriber, and onDestroy unregisters. onResult2 turns a null result into a maintenance or
 * access-failure dialog, and turns certain JSON error codes into a log-out dialog.
 */
package com.calberio.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppFlags;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.RequestParams;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements ApiTask.TaskCallback {

	public static final int REQUEST_CODE_FIRST = 1000;
	public static final int REQUEST_CODE_SECOND = 1002;
	public static final int REQUEST_CODE_THIRD = 1003;

	/**
	 * Returned by onCreateView, so it must already be non-null when the framework asks for the
	 * view; the same instance is reused on every view creation.
	 */
	protected ViewGroup    rootView;
	protected JSONArray    dataArray;
	protected AlertDialog  alertDialog;
	protected ProgressDialog progressDialog;
	protected LoadingDialog loadingDialog;
	/**
	 * Set to null in onDetach, so code that may run later, such as network callbacks or posted
	 * runnables, must check it for null first.
	 */
	public FragmentActivity activity;
	/**
	 * Read once in onCreate and not refreshed if the stored user changes later.
	 */
	protected int          userLevel;

	private Intent intent;

	//显示系统维护Dialog
	private void showMaintenanceDialog(final String message) {
		if (activity != null || isAdded()) {
			// The dialog work is posted to the UI thread, so this method may be called from a
			// background thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View view = LayoutInflater.from(activity).inflate(R.layout.dialog_system_maintenance, null);
					final TextView msgText = (TextView) view.findViewById(R.id.system_msg_text);
					msgText.setText(message);

					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirm calls finishAllActivities on the application and then ends
							// the process with System.exit(0), so the app does not carry on past
							// this dialog.
							CalberioApp.getInstance().finishAllActivities();
							System.exit(0);
						}
					};

					TextView certainButton = (TextView) view.findViewById(R.id.system_msg_certain_button);
					certainButton.setText(activity.getString(R.string.system_single_msg));
					certainButton.setOnClickListener(listener);

					TextView knowButton = (TextView) view.findViewById(R.id.system_msg_know_button);
					// The second button is hidden, which leaves confirm as the only action, and
					// touching outside does not close the dialog.
					knowButton.setVisibility(View.GONE);

					final Dialog sysMaintenanceDialog = new Dialog(activity, R.style.AwardDialog);
					sysMaintenanceDialog.setContentView(view);
					sysMaintenanceDialog.setCanceledOnTouchOutside(false);
					sysMaintenanceDialog.show();
					DialogUtils.setDialogLayout(sysMaintenanceDialog, activity, DensityUtils.dp2px(activity, 260), Gravity.CENTER);
				}
			});
		}
	}

	public void checkAppFlags(String str) {
		if (!AppFlags.FLAG_I) {
			boolean flag = AppFlags.FLAG_H;
		}
	}

	protected void updateActivityState(int resId) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoading(resId);
		}
	}

	/**
	 * Null or empty messages show nothing; any other message gets a plain dialog whose confirm
	 * handler is empty.
	 */
	protected void showMessage(String msg) {
		if (msg != null && msg.length() > 0) {
			showMsgDialog(msg, new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {

				}
			}, null);
		}
	}

	/**
	 * Listeners are attached only when they are non-null. Any exception thrown while building or
	 * showing the dialog is printed and swallowed, so a failed dialog never reaches the caller.
	 */
	protected void showMsgDialog(String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener) {
		try {
			MsgDialog msgDialog = new MsgDialog(activity, null, null, msg);
			if (clickListener != null) {
				msgDialog.setConfirmListener(clickListener);
			}
			if (cancelListener != null) {
				msgDialog.setCancelListener(cancelListener);
			}
			msgDialog.showCentered();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showTitledMsgDialog(String title, String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener) {
		try {
			MsgDialog msgDialog = new MsgDialog(activity, null, title, msg);
			if (clickListener != null) {
				msgDialog.setConfirmListener(clickListener);
			}
			if (cancelListener != null) {
				msgDialog.setCancelListener(cancelListener);
			}
			msgDialog.showCentered();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built from getActivity() rather than the activity field. Touching outside closes it, login
	 * opens LoginActivity and then dismisses, and close only dismisses; the width is 320 dp,
	 * applied after show().
	 */
	protected void showLoginDialog() {
		Dialog instabilityDialog = new Dialog(getActivity(), R.style.AwardDialog);
		View view =  LayoutInflater.from(getActivity()).inflate(R.layout.dialog_desc_tologin, null);
		instabilityDialog.setContentView(view);
		instabilityDialog.setCanceledOnTouchOutside(true);
		instabilityDialog.show();

		//登录按钮
		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				instabilityDialog.dismiss();
			}
		});

		//关闭按钮
		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instabilityDialog.dismiss();
			}
		});
		int widthPixels = DensityUtils.dp2px(getActivity(), 320);
		DialogUtils.setDialogLayout(instabilityDialog, getActivity(), widthPixels, Gravity.CENTER);
	}

	public void showToast(String msg) {
		if (msg != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unmatched colors fall back to c1, and matching is exact and case-sensitive: "#eda103" gives
	 * c4 but "#EDA103" gives c1. #7ea1c5 maps to c9 and #9ec84d to c8. A null colorName throws
	 * NullPointerException from the string switch.
	 */
	public int getNavLineResId(String colorName) {
		int nav_line_zone = R.drawable.nav_nav_line_c1;
		switch (colorName) {
			case "#64a5f4": nav_line_zone = R.drawable.nav_nav_line_c1; break;
			case "#c877c1": nav_line_zone = R.drawable.nav_nav_line_c2; break;
			case "#2fc4cb": nav_line_zone = R.drawable.nav_nav_line_c3; break;
			case "#eda103": nav_line_zone = R.drawable.nav_nav_line_c4; break;
			case "#faadbc": nav_line_zone = R.drawable.nav_nav_line_c5; break;
			case "#fed201": nav_line_zone = R.drawable.nav_nav_line_c6; break;
			case "#7ea1c5": nav_line_zone = R.drawable.nav_nav_line_c9; break;
			case "#9ec84d": nav_line_zone = R.drawable.nav_nav_line_c8; break;
		}
		return nav_line_zone;
	}

	@Override
	public void onResult2(ApiTask.TaskType taskType, Object object) {
		if (activity == null) {
			return;
		}

		if (object == null) {
			// A null result means the request failed. Failures of these two task types are dropped
			// silently. Any other failure shows the maintenance dialog with RequestParams' extra
			// info when a refresh is flagged, and the generic cannot-visit message otherwise.
			if (taskType == ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection || taskType == ApiTask.TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount) {
				return;
			} else {
				if (RequestParams.getInstance(activity).isNeedsRefresh()) {
					showMaintenanceDialog(RequestParams.getInstance(activity).getExtraInfo());
				} else {
					String msg = getString(R.string.message_not_visit);
					showMsgDialog(msg, null, null);
				}
				return;
			}
		}

		if (object instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) object;
			// Codes 310, 604 and 311 open the account dialog; other codes and non-JSON results are
			// not handled here.
			if ((jsonObj.optInt("code") == 310) || (jsonObj.optInt("code") == 604) || jsonObj.optInt("code") == 311) {
				final String msg = jsonObj.optString("msg");

				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// msg is used as a String.format pattern with the current user's name
							// as its argument: a msg of "User %s" and a name of u1 give "User u1".
							// With no stored user, the dialog text stays empty.
							String result = "";
							JSONObject jsonOBject = RequestParams.getInstance(activity).getCurrentUser();
							if (jsonOBject != null) {
								result = String.format(msg, jsonOBject.optString("name"));
							}

							CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(activity, null, null, null, result);
							// The left button finishes all activities and starts LoginActivity,
							// then clears the stored school code, user info, channel and last
							// user.
							customerMsgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
								@Override
								public void onClick() {
									((CalberioApp) activity.getApplication()).finishAllActivities();
									Intent intent = new Intent(activity, LoginActivity.class);
									activity.startActivity(intent);
									RequestParams.getInstance(activity).saveSchoolCode(null);
									RequestParams.getInstance(activity).setUserInfo(null);
									RequestParams.getInstance(activity).saveChannel(null);
									new AppPreferenceStore().saveLastUser(activity, null);
								}
							});
							customerMsgDialog.showCentered();
						}
					});
				}
			}
		}
	}

	/**
	 * The remaining TaskCallback methods are left empty here; subclasses override the ones they
	 * need.
	 */
	@Override
	public void onResultWithTag(ApiTask.TaskType taskType, Object object, Object tag) {

	}

	@Override
	public void onCancel2(ApiTask.TaskType taskType) {

	}

	@Override
	public void onStart2(ApiTask.TaskType taskType) {

	}

	@Override
	public void onProgress2(ApiTask.TaskType taskType, int i, int i2) {

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a FragmentActivity throws ClassCastException at this cast.
		this.activity = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		// Registers only once, because EventBus throws when the same subscriber registers twice;
		// sticky registration also delivers the latest sticky EventMessage right away.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}

		loadingDialog = new LoadingDialog(activity);
		userLevel = RequestParams.getInstance(getActivity()).getUserType();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remove rootView from its previous parent before returning it.
		ViewGroup parent = (ViewGroup)rootView.getParent();
		if(parent != null) {
			parent.removeView(rootView);
		}

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the bus no longer holds this fragment after
		// it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	/**
	 * EventBus calls this on the main thread for each EventMessage; it is empty here. It also
	 * gives registration the onEvent method that EventBus looks for.
	 */
	public void onEventMainThread(EventMessage event) {
	}

	protected void removeDialogById(int dialogId) {
		if (activity != null) {
			activity.removeDialog(dialogId);
		}
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}

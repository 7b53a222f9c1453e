/*
 * Lists interviewees in one of two modes chosen by the "isHome" extra. Home mode fetches the
 * sessions for one chosen day and flattens each session's users into a single list. Group mode
 * pages through the users of one group, with signIn set to false in the request. onCreate reads
 * the intent, builds the views, wires the list and then triggers a refresh. The list callbacks
 * send requests through RequestParams, and onResult2 updates the shared page, isRefresh and
 * records state before handing rows to the adapter. In home mode the previous and next buttons
 * move the date by one day and refresh again.
 */
package com.calberio.ai.interview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.interview.adapter.InterViewUserAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 面试提醒
 */
public class InterViewMsgActivity extends BaseActivity implements View.OnClickListener {
	//获取控件
	private ImageView menuQrcode;
	private ImageView menuMsg;
	private ImageView menuSearch;
	private FullListView listView;

	private Date date;
	private TextView dateTv;
	private ImageView lastBtn;
	private ImageView nextBtn;

	/**
	 * One-based page for group mode. A refresh resets it to 1 and a load-more increments it.
	 * onResult2 rolls it back when a load-more fails, so the same page is requested again next
	 * time.
	 */
	private int page = 1;
	private int pageSize = 10;
	/**
	 * Tells onResult2 whether the group response replaces records (true) or is appended to it
	 * (false).
	 */
	private boolean isRefresh;
	/**
	 * Group-mode rows accumulated across pages. Home mode builds its own local array in
	 * showSessions instead.
	 */
	private JSONArray records;
	private InterViewUserAdapter adapter;

	private boolean isHome;
	private String groupId;
	private String sessionName;

	/**
	 * date starts at the current moment, time of day included, which the day-step checks later
	 * depend on. groupId and sessionName are used only in group mode.
	 */
	private void readIntent() {
		date = new Date();
		isHome = getIntent().getBooleanExtra("isHome", false);
		groupId = getIntent().getStringExtra("groupId");
		sessionName = getIntent().getStringExtra("sessionName");
	}

	private void setupListView() {
		listView = findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		listView.setOnListener(new FullListView.OnListListener() {
			@Override
			public void onRefresh() {
				// Home mode gets the whole day in one response, so a refresh just refetches the
				// current date.
				if (isHome) {
					requestSessionsByDate();
				} else {
					isRefresh = true;
					page = 1;
					requestUsers();
				}

			}

			@Override
			public void onLoadMore() {
				// Home mode has no paging. onResult2 also turns load-more off for home responses.
				if (isHome){
					return;
				}
				isRefresh = false;
				page++;
				requestUsers();
			}

			@Override
			public void onScrollState(int scrollState) {

			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			}
		});

		adapter = new InterViewUserAdapter(context);
		listView.setAdapter(adapter);
	}

	private void requestUsers() {
		// Group request for the current page. The signIn flag is added after the builder returns
		// the map.
		HashMap<String, Object> params = RequestParams.admissionsSignInGroupListParams(groupId, page, pageSize);
		params.put("signIn", false);
		RequestParams.getInstance(this).startTask(params, this);
	}

	private void requestSessionsByDate() {
		HashMap<String, Object> params = RequestParams.admissionsWarnHomeParams(CommonUtils.formatDate(date));
		RequestParams.getInstance(this).startTask(params, this);
	}

	/**
	 * Turns the home response into one row per user, copying each session's id, group id, session
	 * name and group name onto its users. The first user of every session gets isMore=true. For
	 * example, sessions with 3 and 2 users give 5 rows, with isMore on rows 0 and 3. A null array
	 * leaves the adapter untouched, and sessions without a "users" array add no rows.
	 */
	private void showSessions(JSONArray data) {
		if (data == null) {
			return;
		}
		JSONArray records = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			JSONArray users = item.optJSONArray("users");
			if (users == null) {
				continue;
			}
			for (int j = 0; j < users.length(); j++) {
				JSONObject user = users.optJSONObject(j);
				try {
					// Writes the session fields into the user objects of the response array itself
					// rather than into copies.
					user.put("sessionId", item.optString("sessionId"));
					user.put("groupId", item.optString("groupId"));
					user.put("sessionName", item.optString("sessionName"));
					user.put("groupName", item.optString("groupName"));
					if (j == 0) {
						user.put("isMore", true);
					}
					records.put(user);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		//更新数据源
		adapter.setShowMore(true);
		adapter.setData(records);
	}

	private void initView() {
		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(R.string.iv_checkin_warning);
		findViewById(R.id.back_btn).setOnClickListener(this);
		//菜单
		menuQrcode = findViewById(R.id.menu_qrcode);
		menuMsg = findViewById(R.id.menu_msg);
		menuSearch = findViewById(R.id.menu_search);
		menuQrcode.setOnClickListener(this);
		menuMsg.setOnClickListener(this);
		menuSearch.setOnClickListener(this);
		//日期
		lastBtn = findViewById(R.id.last_btn);
		nextBtn = findViewById(R.id.next_btn);
		dateTv = findViewById(R.id.date_tv);
		// Group mode has no date navigation. The date label shows the session name instead and the
		// buttons are hidden.
		if (!isHome) {
			lastBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
			dateTv.setText(sessionName);
			return;
		}
		// Home mode starts on today, so next starts disabled (no listener, lighter background) and
		// previous starts enabled.
		nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#F5F6F7"), 32));
		nextBtn.setOnClickListener(null);
		lastBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEEEF"), 32));
		lastBtn.setOnClickListener(this);
		dateTv.setText(dateLabel());
	}

	/**
	 * Compares formatted strings, so the today suffix appears whenever date falls on the same
	 * formatted day as now, whatever the time of day.
	 */
	private String dateLabel() {
		String dateString = CommonUtils.formatDate(date);
		String t = CommonUtils.formatDate(new Date());
		String dateLabel = "";
		if (dateString.equals(t)) {
			dateLabel = dateString + getString(R.string.iv_today);
		} else {
			dateLabel = dateString;
		}
		return dateLabel;
	}

	/**
	 * Handles both request types. The loading dialog and the refresh indicator are cleared first,
	 * even on error. Results that are neither an Error nor a JSONObject are ignored.
	 */
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object o) {
		super.onResult2(taskType, o);
		removeDialog(DIALOG_LOADING);
		listView.stopRefresh();
		if (o instanceof Error) {
			// Only a failed group load-more rolls the page back. For example, if page 3 fails,
			// page returns to 2 and the next load-more asks for 3 again.
			if (taskType == ApiTask.TaskType.TaskType_Admissions_Sign_In_Group_List && !isRefresh && page > 1) {
				page--;
			}
			openNoticeLink(((Error) o).getMessage());
			return;
		}
		JSONObject json = (o instanceof JSONObject) ? (JSONObject) o : null;
		if (json == null) {
			return;
		}
		switch (taskType) {
			case TaskType_Admissions_Sign_In_Group_List:
				JSONArray data = json.optJSONArray("records");
				if (isRefresh) {
					records = data;
				} else {
					records = CommonUtils.mergeJsonArrays(records, data);
				}
				//判断加载更多
				if (data != null && data.length() == pageSize) {
					listView.setRemoreable(true);
				} else {
					listView.setRemoreable(false);
				}
				//更新数据源
				adapter.setShowMore(false);
				adapter.setData(records);
				break;
			// Home mode response: load-more is switched off and the "data" array goes through
			// showSessions.
			case TaskType_Admissions_Sign_In_Warn_Home:
				listView.setRemoreable(false);
				showSessions(json.optJSONArray("data"));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			// Opens the QR scanner for a result with request code 1005, clearing any activities
			// above it in the task.
			case R.id.menu_qrcode:
				Intent openCameraIntent = new Intent(this, MipcaActivityCapture.class);
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openCameraIntent.putExtra("getNotice", true);
				startActivityForResult(openCameraIntent, 1005);
				break;
			case R.id.menu_msg:
				// Starts another instance of this screen in home mode, even when this one is
				// already in home mode.
				Intent msg = new Intent(this, InterViewMsgActivity.class);
				msg.putExtra("isHome", true);
				startActivity(msg);
				break;
			case R.id.menu_search:
				startActivity(new Intent(this, InterViewSearchActivity.class));
				break;
			case R.id.last_btn:
				previousDay();
				break;
			case R.id.next_btn:
				nextDay();
				break;
		}
	}

	/**
	 * Moves date back one day, then enables next only if date plus 24 hours is still before now.
	 * For example, if date was set at 09:00 and it is now 10:00, stepping back gives yesterday
	 * 09:00. Adding 24 hours gives today 09:00, which is earlier than now, so next is enabled.
	 */
	private void previousDay() {
		//前一天
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		date = calendar.getTime();
		// The label is updated before the button check and the refresh, which fetches the new date
		// through onRefresh.
		dateTv.setText(dateLabel());
		//按钮状态
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before being widened to long.
		long nextTime = c.getTime().getTime() + 24 * 3600 * 1000;
		if (nextTime < new Date().getTime()) {
			nextBtn.setOnClickListener(InterViewMsgActivity.this);
			nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEEEF"), 32));
		} else {
			nextBtn.setOnClickListener(null);
			nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#F5F6F7"), 32));
		}
		//刷新列表
		listView.refresh();
	}

	/**
	 * Same check after moving forward. Landing back on today makes date plus 24 hours tomorrow,
	 * which is not before now, so next becomes disabled again.
	 */
	private void nextDay() {
		//后一天
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date = calendar.getTime();
		dateTv.setText(dateLabel());
		//按钮状态
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		long nextTime = c.getTime().getTime() + 24 * 3600 * 1000;
		if (nextTime < new Date().getTime()) {
			nextBtn.setOnClickListener(InterViewMsgActivity.this);
			nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEEEF"), 32));
		} else {
			nextBtn.setOnClickListener(null);
			nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#F5F6F7"), 32));
		}
		//刷新列表
		listView.refresh();
	}

	/**
	 * Order matters. readIntent sets isHome and date before initView reads them, and setupListView
	 * creates the list and adapter before refresh runs the callback that uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interview_msg);
		readIntent();
		initView();
		setupListView();
		listView.refresh();
	}
}

/*
 * Searches interviewees by keyword and date, with paging. The IME search action and the search
 * button both store the trimmed keyword and refresh the list. A refresh resets to page 1 and a
 * load-more advances the page, and both call searchUsers with the current keyword, date and page.
 * onResult2 replaces or appends records and enables load-more when a full page arrives. The
 * previous and next buttons shift the date by one day and refresh. onCreate itself issues no
 * request.
 */
package com.calberio.ai.interview;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.interview.adapter.InterViewUserAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索面试者
 */
public class InterViewSearchActivity extends BaseActivity implements View.OnClickListener {
	//获取控件
	private ImageView lastBtn;
	private ImageView nextBtn;
	private TextView dateTv;
	private EditText searchEdit;
	private TextView searchBtn;
	private TextView placeholderTv;
	private FullListView listView;

	/**
	 * Starts at the current moment. Both buttons can step in either direction without limit,
	 * including past today.
	 */
	private Date date;

	private int page = 1;
	private int pageSize = 10;
	private boolean isRefresh;
	private JSONArray records;
	private InterViewUserAdapter adapter;

	/**
	 * Null until the first search action. A date change before then refreshes with a null keyword.
	 */
	private String keyword;

	/**
	 * Adds the today suffix when date formats to the same day as now, ignoring the time of day.
	 */
	private String dateLabel() {
		String dateString = CommonUtils.formatDate(date);
		String t = CommonUtils.formatDate(new Date());
		String dateLabel = dateString;
		if (dateString.equals(t)) {
			dateLabel += getString(R.string.iv_today);
		} else {
			dateLabel = dateString;
		}
		return dateLabel;
	}

	private void resetDate() {
		date = new Date();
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
				// A refresh restarts paging and tells onResult2 to replace the rows.
				isRefresh = true;
				page = 1;
				searchUsers();

			}

			@Override
			public void onLoadMore() {
				// Load-more advances the page and tells onResult2 to append. onResult2 rolls the
				// page back if this request fails.
				isRefresh = false;
				page++;
				searchUsers();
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

	/**
	 * Builds the request from the current keyword, date and page, so a refresh after changing any
	 * of them searches with the new values.
	 */
	private void searchUsers() {
		HashMap<String, Object> params = RequestParams.admissionsSignInSearchParams(keyword,
				CommonUtils.formatDate(date), page, pageSize);
		RequestParams.getInstance(this).startTask(params, this);
	}


	private void initView() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		searchEdit = findViewById(R.id.search_edit);
		searchEdit.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E4E8ED"), 20));
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the search action is consumed. Other editor actions return false and fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {//自定义搜索事件
					keyword = searchEdit.getText().toString().trim();
					listView.refresh();
					CommonUtils.hideKeyboard(InterViewSearchActivity.this);
					return true;
				}
				return false;
			}
		});
		searchBtn = findViewById(R.id.search_btn);
		searchBtn.setBackground(DrawableUtils.createBackground(context, -1, 20));
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same as the IME search path, but the keyboard is hidden through DialogUtils
				// instead of CommonUtils.
				keyword = searchEdit.getText().toString().trim();
				listView.refresh();
				DialogUtils.hideKeyboard(InterViewSearchActivity.this);
			}
		});
		//日期
		lastBtn = findViewById(R.id.last_btn);
		nextBtn = findViewById(R.id.next_btn);
		dateTv = findViewById(R.id.date_tv);
		// Unlike the home mode of the message screen, next starts enabled here and both buttons
		// share one style.
		nextBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEEEF"), 32));
		nextBtn.setOnClickListener(this);
		lastBtn.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEEEF"), 32));
		lastBtn.setOnClickListener(this);
		dateTv.setText(dateLabel());
	}

	/**
	 * Clears the loading dialog and the refresh indicator first. For example, a failed load-more
	 * of page 2 sets page back to 1, so the next load-more retries page 2.
	 */
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object o) {
		super.onResult2(taskType, o);
		removeDialog(DIALOG_LOADING);
		listView.stopRefresh();
		if (o instanceof Error) {
			if (taskType == ApiTask.TaskType.TaskType_Admissions_Sign_In_Search && !isRefresh && page > 1) {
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
			case TaskType_Admissions_Sign_In_Search:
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
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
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
	 * Moves back one day, relabels, and refreshes, which runs a new search for the new date.
	 */
	private void previousDay() {
		//前一天
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Steps by one calendar day, keeping the time of day from when date was set.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		date = calendar.getTime();
		dateTv.setText(dateLabel());
		syncCalendar();
		//刷新列表
		listView.refresh();
	}

	private void syncCalendar(){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	}

	/**
	 * Moves forward one day with no upper bound, then relabels and refreshes.
	 */
	private void nextDay() {
		//后一天
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date = calendar.getTime();
		dateTv.setText(dateLabel());
		syncCalendar();
		//刷新列表
		listView.refresh();
	}

	/**
	 * resetDate must run before initView, because dateLabel formats date. No refresh is started
	 * here, so the list stays empty until a search or date change.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inter_view_search);
		resetDate();
		initView();
		setupListView();
	}
}

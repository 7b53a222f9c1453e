/*
 * Lets the user pick subjects loaded from the server and returns the choice to the caller.
 * onCreate starts the base-subjects request, builds the top bar and list through initView, then
 * adds the top view to the content layout. onResult2 stores the reply in subjects and refreshes
 * SubjectAdapter, which reads that array through getSubjects and flips a "check" flag on each
 * object. onRightTextClick joins the checked entries into comma-separated ids and names and
 * finishes with RESULT_OK.
 */
package com.calberio.ai.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.ChangeTopView;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectSubjectActivity extends BaseActivity {

	private ListView listView;
	private BaseListAdapter adapter;
	private ChangeTopView topView;
	/**
	 * Set from the reply's "subjects" key and shared with SubjectAdapter through getSubjects; it
	 * stays null until the first result arrives.
	 */
	private JSONArray subjects;

	BaseListAdapter getSubjectAdapter() {
		return adapter;
	}

	JSONArray getSubjects() {
		return subjects;
	}

	/**
	 * Stops the refresh indicator before the null and error checks. Storing a new array replaces
	 * the earlier objects, and with them any check flags set on those objects.
	 */
	@Override
	public void onResult2(ApiTask.TaskType type, Object obj) {
		super.onResult2(type, obj);
		topView.setRefreshing(false);
		if (obj == null) return;
		if (obj instanceof Error) {
			showMessageDialog(((Error) obj).getMessage(), null, null);
			return;
		}
		JSONObject js = (obj instanceof JSONObject) ? (JSONObject) obj : null;
		switch (type) {
			case TaskType_BaseSubjects:
				if (js != null) {
					subjects = js.optJSONArray("subjects");
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_subject);
		RequestParams.getInstance(this).startTask(RequestParams.buildBaseSubjectsParams(), this);
		initView();
		// Stays on until onResult2 handles the reply.
		topView.setRefreshing(true);
		FrameLayout contentView = (FrameLayout) findViewById(R.id.content_layout);
		contentView.addView(topView);
	}

	/**
	 * Must run before the rest of initView, which passes the list to topView. The right-text
	 * lookup goes through topView, so it depends on setTopBar having been called first.
	 */
	protected void initTopBar() {
		topView = new ChangeTopView(this);
		View top = View.inflate(this, R.layout.navbar_top, null);
		top.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 45)));
		topView.setTopBar(top);
		((TextView)top.findViewById(R.id.navbar_top_title)).setText(getString(R.string.addnew_subject));
		TextView rightText = (TextView) topView.findViewById(R.id.navbar_top_right_text);
		rightText.setText(getString(R.string.confirm));
		rightText.setTextColor(Color.rgb(86, 171, 240));
		topView.setOnListener(new ChangeTopView.TopViewListener() {

			@Override
			public void onRightClick() {
				// The top-bar right action sends the subjects request again; its reply replaces
				// subjects in onResult2.
				RequestParams.getInstance(SelectSubjectActivity.this).startTask(RequestParams.buildBaseSubjectsParams(), SelectSubjectActivity.this);
			}

			@Override
			public void onLeftClick() {
			}

			@Override
			public void onTitleClick() {
			}
		});
	}

	protected void initView() {
		initTopBar();
		listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setBackgroundColor(Color.WHITE);
		// The top padding equals the 45dp top bar height set in initTopBar.
		listView.setPadding(0,  DensityUtils.dip2px(this, 45), 0, 0);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(lp);

		View dvLine = new View(this);
		dvLine.setBackgroundColor(Color.parseColor("#cccccc"));
		dvLine.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT , DensityUtils.dip2px(this, 0.5f)));
		listView.addHeaderView(dvLine);

		topView.setListView(listView);
		adapter = new SubjectAdapter(this);
		listView.setAdapter(adapter);
	}


	/**
	 * Joins the key values of checked subjects in array order. For example, checked ids 3 and 7
	 * build "3,7," and the trailing comma is cut to give "3,7". No checked subjects gives "".
	 */
	protected String joinCheckedValues(String key) {
		String str = "";
		if (subjects != null && subjects.length() > 0) {
			for (int i = 0; i < subjects.length(); i++) {
				JSONObject js = subjects.optJSONObject(i);
				if (js != null && js.optBoolean("check")) {
					str += js.optString(key) + ",";
				}
			}
		}
		if (!str.equalsIgnoreCase("")) str = str.substring(0, str.lastIndexOf(","));
		return str;
	}

	/**
	 * Id and name strings are built over the same checked entries, so their positions match.
	 */
	public void onRightTextClick(View ev) {
		Intent intent = new Intent();
		intent.putExtra("subjectId", joinCheckedValues("id"));
		intent.putExtra("subjectName", joinCheckedValues("name"));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}

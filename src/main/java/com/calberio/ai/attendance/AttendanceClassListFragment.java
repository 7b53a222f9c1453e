/*
 * Shows the classes for the date selected in the hosting AttendanceClassesActivity as a
 * pull-to-refresh list, and opens AttendanceActivity for a chosen class period. Every refresh,
 * whether on resume, on pull or on an Event_Attendance event, sends one of two requests chosen by
 * pageType. onResult2 stores the returned "classes" array and holiday flag in fields that
 * ClassListAdapter2 reads directly, then redraws. selectedIds, shared with FrequencyClickListener,
 * holds the ids of expanded rows and is cleared on each successful load. The host activity must be
 * an AttendanceClassesActivity with selectedDate set, because the requests and openAttendance cast
 * to it.
 */
package com.calberio.ai.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceClassListFragment extends BaseFragment {

	/**
	 * The page type travels in the arguments bundle so onCreate can read it back; a fragment built
	 * without these arguments gets null from getArguments() there.
	 */
	public static AttendanceClassListFragment newInstance(int pageType){
		AttendanceClassListFragment f = new AttendanceClassListFragment();
    	Bundle b=new Bundle();
    	b.putInt("pageType", pageType);
    	f.setArguments(b);
    	return f;
	}
	
	FullListView listView;
	/**
	 * The "classes" array from the last JSON response, or null before one arrives; the adapter
	 * reads it for both its count and its rows.
	 */
	JSONArray classes;
	BaseAdapter adapter;
	
	public static final int PAGE_TYPE_ONE = 1;
	public static final int PAGE_TYPE_TWO = 2;
	int pageType;
	/**
	 * True when the last response's "holiday" field equals "1", ignoring case; it makes
	 * openAttendance show a tip instead of opening anything.
	 */
	private boolean isHoliday;
	private TextView emptyView;
	
	/**
	 * Class ids of the rows whose period list is expanded; only key presence is checked, and
	 * FrequencyClickListener creates the map on first use.
	 */
	Map<String, Boolean> selectedIds;
	
	private String date;
	
	private Date updateTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The view is inflated here, not in onCreateView, so initView can find the list before
		// onResume starts the first refresh.
		rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_attendance_class, null);
		pageType = getArguments().getInt("pageType");
		
		initView();

	}

	/**
	 * Sends the part of the activity's selectedDate before the first space as params_date, so a
	 * "yyyy-MM-dd HH:mm" value becomes "yyyy-MM-dd"; the reply comes back through onResult2.
	 */
	private void requestClassList(String date){
    	HashMap<String, Object> p = new HashMap<String, Object>();
    	
		String date1 = ((AttendanceClassesActivity)activity).selectedDate.split(" ")[0];
		
		p.put("params_date", date1);
		p.put("taskType", ApiTask.TaskType.TaskType_AtteClassList);
		
    	RequestParams.getInstance(activity).startTask(p, this);
    }
	
	/**
	 * Used for every page type other than PAGE_TYPE_ONE; it builds its parameters from the same
	 * day part of selectedDate.
	 */
	private void requestClassListForDate(){
		String date = ((AttendanceClassesActivity)activity).selectedDate.split(" ")[0];
		
    	HashMap<String, Object> p = RequestParams.buildGroupAtteListParams(date);
    	
    	RequestParams.getInstance(activity).startTask(p, this);
    }
	
	private void initView() {
		emptyView = (TextView)rootView.findViewById(R.id.null_tv);
		
		listView = (FullListView)rootView.findViewById(R.id.listView);
		// The adapter keeps this fragment and reads classes, selectedIds and pageType from it on
		// every bind.
		listView.setAdapter(adapter = new ClassListAdapter2(this));
		listView.setOnListener(new FullListView.OnListListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
	                                long id) {

			}

			@Override
			public void onLoadMore() {

			}

			@Override
			public void onRefresh() {
				// Any page type other than PAGE_TYPE_ONE takes the group attendance request.
				if (pageType == PAGE_TYPE_ONE) {
					requestClassList(date);
				}else {
					requestClassListForDate();
				}
			}

			@Override
			public void onScroll(int scrolledItems) {

			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Starts the list refresh on every resume, including on return from AttendanceActivity.
		listView.startRefresh();
	}
	
	/**
	 * Launches AttendanceActivity with activityType 2, the page type as childType, the class id
	 * and display name, the period id as fid, its confirm status and the day part of selectedDate.
	 */
	public void openAttendance(String classId, String className, String fid, boolean confirmStatus){
		
		if (isHoliday) {
			Toast.makeText(activity, getString(R.string.atte_holiday_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent(activity ,AttendanceActivity.class);
		intent.putExtra("activityType", 2);
		intent.putExtra("childType", pageType);
		intent.putExtra("classId", classId);
		intent.putExtra("className", className);
		intent.putExtra("confirmStatus", confirmStatus);
		
		intent.putExtra("fid", fid);
		
		intent.putExtra("date", ((AttendanceClassesActivity)activity).selectedDate.split(" ")[0]);
		startActivity(intent);
	}


	@Override
	public void onResult2(ApiTask.TaskType taskType, Object jo) {
		super.onResult2(taskType, jo);
		
		// The refresh indicator is stopped before any branch, so it also ends on errors.
		listView.stopRefresh();
		
		// On an Error the message is shown and the method returns, leaving the old classes and the
		// empty view as they were.
		if(jo instanceof Error){
	       	Error e = (Error)jo;
	       	
	       	String errorMsg = e.getMessage();
	       	this.showMsgDialog(errorMsg, null, null);
	       	return;
		}
		
		JSONObject result = null;
		if (jo instanceof JSONObject) {
			result = (JSONObject)jo;
		}
     	
		switch (taskType) {
		case TaskType_AtteClassList:
		case TaskType_Groups_GroupAtteList:{		
			
			// A result that is not a JSONObject keeps the previous classes, and the empty view
			// below is set from them.
			if (result != null) {
				// Clearing collapses every row after a reload.
				if (selectedIds != null) {
					selectedIds.clear();
				}
				
				// optString returns "" for a missing field, so an absent holiday flag means not a
				// holiday.
				isHoliday = result.optString("holiday").equalsIgnoreCase("1");
				
				// A missing "classes" field gives null, which makes getCount return 0 and shows
				// the empty view.
				classes = result.optJSONArray("classes");
				
				adapter.notifyDataSetChanged();
			}
			
			if (classes != null && classes.length() > 0) {
				emptyView.setVisibility(View.GONE);
			}else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onEventMainThread(EventMessage eventMessage) {
		super.onEventMainThread(eventMessage);
		
		EventType event = eventMessage.type;
		switch (event) {
		case Event_Attendance:{
			// An attendance event posted elsewhere reloads the list through the same refresh path.
			listView.startRefresh();
		}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm" string and returns only its "HH:mm" part, so a value ending in
	 * "08:05" yields "08:05"; empty or unparseable input prints the stack trace and returns "".
	 */
	String extractTime(String date){
		String timeStr = "";
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		try {
			Date date1 = format.parse(date);
			
			format = new SimpleDateFormat("HH:mm");
			
			timeStr = format.format(date1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return timeStr;
	}
	
	/**
	 * Same parsing as extractTime but keeps the "yyyy-MM-dd" part; failures also give "".
	 */
	private String extractDate(String date){
		String dateStr = "";
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		try {
			Date date1 = format.parse(date);
			
			format = new SimpleDateFormat("yyyy-MM-dd");
			
			dateStr = format.format(date1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dateStr;	
	}
}

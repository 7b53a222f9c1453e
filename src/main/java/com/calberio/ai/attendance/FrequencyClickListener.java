/*
 * Handles a click on a class row. With at most one period it opens attendance for that period.
 * With more, it toggles the class id in the fragment's selectedIds and redraws, so the adapter
 * expands or collapses the period list.
 */
package com.calberio.ai.attendance;

import android.view.View;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class FrequencyClickListener implements View.OnClickListener {

	final ClassListAdapter2 adapter;
	final JSONArray frequencies;
	final JSONObject classItem;
	
	FrequencyClickListener(ClassListAdapter2 adapter, JSONArray frequencies, JSONObject classItem){
		this.adapter = adapter;
		this.frequencies = frequencies;
		this.classItem = classItem;
	}

	@Override
	public void onClick(View v) {
		// a single period opens the attendance directly, several periods toggle the expanded list
		if (frequencies.length() <= 1) {
			// For an empty array optJSONObject(0) returns null, so the click does nothing.
			JSONObject periods = frequencies.optJSONObject(0);
			if (periods != null) {
				
				adapter.fragment.openAttendance(classItem.optString("id"), classItem.optString("name") +"-"+ periods.optString("name"), periods.optString("id"), periods.optBoolean("confirmStatus"));
			}
		}else {

			// The map is created on the first toggle, so isSelected treats null as nothing
			// selected until then.
			if (adapter.fragment.selectedIds == null) {
				adapter.fragment.selectedIds = new HashMap<String, Boolean>();
			}
			
			if (adapter.isSelected(classItem.optString("id"))) {
				adapter.fragment.selectedIds.remove(classItem.optString("id"));
			}else {
				adapter.fragment.selectedIds.put(classItem.optString("id"), true);
			}
			
			// Redrawing through the fragment's adapter makes getView read the new selection and
			// show or hide the child list and arrow.
			adapter.fragment.adapter.notifyDataSetChanged();
		}
	}
	

}

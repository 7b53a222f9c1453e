/*
 * Handles a click on one period row of an expanded class, opening attendance for it through the
 * fragment with the name "class-period" built from both objects' name fields.
 */
package com.calberio.ai.attendance;

import android.view.View;

import org.json.JSONObject;

class ChildClickListener implements View.OnClickListener {

	final ClassListAdapter2 adapter;
	final JSONObject child;
	final JSONObject parent;
	
	ChildClickListener(ClassListAdapter2 adapter, JSONObject child, JSONObject parent){
		this.adapter = adapter;
		this.child = child;
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		// child is null when the periods array had no object at that index, and the click then
		// does nothing.
		if (child != null) {
			
			String className = parent.optString("name") + "-"+child.optString("name");
			
			adapter.fragment.openAttendance(parent.optString("id"), className, child.optString("id"), child.optBoolean("confirmStatus"));
		}
	}
	

}

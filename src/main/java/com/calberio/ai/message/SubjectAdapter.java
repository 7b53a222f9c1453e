/*
 * Binds each subject object of SelectSubjectActivity to a check row and flips its "check" flag
 * when the row or its check view is tapped. The activity later reads that flag to build its
 * result.
 */
package com.calberio.ai.message;

import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.widget.CustomFormCheckView;
import com.utils.widget.BaseListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

class SubjectAdapter extends BaseListAdapter {

	/**
	 * Reads subjects from the activity on every getCount and getView call instead of keeping its
	 * own copy, so it shows each newly stored array.
	 */
	SubjectAdapter(final SelectSubjectActivity activity) {
		super();
		this.activity = activity;
	}

	final SelectSubjectActivity activity;

	/**
	 * Flips the flag on the shared object, with a missing flag read as false, so the first tap
	 * sets it true. It then asks the activity's adapter to rebind the rows.
	 */
	public void toggleCheck(JSONObject js) {
		if (js != null) {
			try {
				js.put("check", !js.optBoolean("check"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.getSubjectAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		if (activity.getSubjects() == null) return 0;
		return activity.getSubjects().length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.listcell_select_subject, null);
		}
		final JSONObject dataObj = activity.getSubjects().optJSONObject(position);
		if (dataObj != null) {
			CustomFormCheckView checkView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
			checkView.setCheck(dataObj.optBoolean("check"));
			checkView.setData(activity, 0, dataObj.optString("name"));
			checkView.setLeftIconVisibility(View.VISIBLE);
			// The bottom line is visible only on the last row.
			convertView.findViewById(R.id.left_line).setVisibility(position == activity.getSubjects().length() - 1 ? View.VISIBLE : View.INVISIBLE);
			// The check view and the whole row both call toggleCheck on the object captured at
			// this binding.
			checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {

				@Override
				public void onCheckChanged(boolean isCheck) {
					toggleCheck(dataObj);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleCheck(dataObj);
				}
			});
		}
		return convertView;
	}

}

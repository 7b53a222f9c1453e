/*
 * Displays the children as a single-choice list whose state lives in the adapter's own JSON array.
 * A row tap rewrites isCheck across every row and redraws. Both getters hand back that whole
 * array, so the caller finds the chosen entry by its isCheck value.
 */
package com.calberio.ai.eshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The children to buy for, one row each. A tap checks that row alone: its "isCheck" becomes 1 and
 * every other row's 0, which the caller reads back from the same array on confirm.
 */
public class ChangeStudentAdapter extends BaseAdapter {

    public ChangeStudentAdapter(Context context) {
        super(context);
    }

    public void setStudents(JSONArray students) {
        setData(students);
    }

    public JSONArray getStudents() {
        return dataArray;
    }

    /**
     * Returns the full array, not a filtered one; the chosen child is the entry whose isCheck is
     * 1.
     */
    public JSONArray getCheckedItems() {
        return dataArray;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_eshop_change_student, parent, false);
        }
        JSONObject student = dataArray.optJSONObject(position);
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        String className = student.optString("class_name");
        // The label is "name - class_name", or only the name when class_name is missing or empty.
        nameTv.setText(className.isEmpty() ? student.optString("name") : student.optString("name") + " - " + className);
        ImageView checkImg = convertView.findViewById(R.id.check_img);
        checkImg.setImageResource(student.optInt("isCheck") == 1 ? R.drawable.form_check_on : R.drawable.form_check_off);
        // The listener is set again on every bind, so a recycled row's tap uses its current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After any tap exactly one row holds 1. Before the first tap, rows keep whatever
                // isCheck the data arrived with.
                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        dataArray.optJSONObject(i).put("isCheck", i == position ? 1 : 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Redraws every row so the check images follow the rewritten flags.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}

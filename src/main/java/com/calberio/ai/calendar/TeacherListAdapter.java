/*
 * Binds each teacher JSONObject to a list row showing an avatar, the name, an optional description
 * and a check icon. Tapping a row toggles the object's "check" flag, limited by the activity's
 * checked count.
 */
package com.calberio.ai.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.BaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

class TeacherListAdapter extends BaseAdapter {
    final CalendarSwitchTeacherActivity activity;
    TeacherListAdapter(CalendarSwitchTeacherActivity activity, Context context){
        super(context);
        this.activity = activity;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Reuses the recycled row when one is given. Every view is rebound below, so nothing from
        // the previous teacher stays in place.
        View ret = convertView;
        if(ret == null){
            ret = LayoutInflater.from(activity.context).inflate(R.layout.item_select_teacher, null);
        }
        ImageView headImg = ret.findViewById(R.id.head_img);
        TextView nameTv = ret.findViewById(R.id.name_tv);
        TextView descTv = ret.findViewById(R.id.desc_tv);
        ImageView checkImg = ret.findViewById(R.id.check_img);

        JSONObject object = dataArray.optJSONObject(i);
        ImageLoader2.loadImage(object.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
        nameTv.setText(object.optString("name"));
        // An empty or absent "des" hides the description line instead of leaving a blank gap.
        if(TextUtils.isEmpty(object.optString("des"))){
            descTv.setVisibility(View.GONE);
        }
        else {
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(object.optString("des"));
        }
        if(object.optBoolean("check")){
            checkImg.setImageResource(R.drawable.icon_verify_checked);
        }
        else {
            checkImg.setImageResource(R.drawable.icon_verify_uncheck);
        }
        // The listener is replaced on each bind, so a recycled row always toggles the object it
        // currently shows.
        ret.setOnClickListener(view -> {
            // Unchecking is always allowed; at most 3 teachers can be checked
            if(object.optBoolean("check") || activity.getCheckedCount() < 3) {
                try {
                    // The labels are rebuilt right after the flag flips, and notifyDataSetChanged
                    // redraws the row icons. For example, with three teachers checked, tapping an
                    // unchecked row changes nothing.
                    object.put("check", !object.optBoolean("check"));
                    activity.refreshCheckedLabels();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TeacherListAdapter.this.notifyDataSetChanged();
            }
        });
        return ret;
    }
}

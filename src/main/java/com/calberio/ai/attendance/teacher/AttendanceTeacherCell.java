/*
 * Binds one teacher attendance notice, given as a JSON object, into a list cell. The cell's detail
 * button opens AttendanceTeacherActivity. The main text comes from the nested "item" object. The
 * description joins the atte_tea string with a relative time built from the top-level "time".
 */
package com.calberio.ai.attendance.teacher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.attendance.AttendanceTeacherActivity;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONObject;

public class AttendanceTeacherCell extends BaseCellHolder {
    public AttendanceTeacherCell(Context context, int layoutId) {
        // A layoutId of 0 selects the default listcell_atte_teacher layout; any other value is
        // used as given.
        super(context, layoutId == 0 ? R.layout.listcell_atte_teacher : layoutId);
    }

    public void bindData(final JSONObject data) {

        rootView.findViewById(R.id.content_layout).setBackground(DrawableUtils.getRoundDrawable(context, Color.WHITE, 8));

        TextView contentTv = rootView.findViewById(R.id.content_tv);

        TextView descTv = rootView.findViewById(R.id.desc_tv);

        TextView detailTv = rootView.findViewById(R.id.detail_tv);
        detailTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#1C84EC"), 50));
        detailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AttendanceTeacherActivity.class);
                // The link is read from data when the button is tapped, not when the cell is
                // bound; optString gives an empty string if "link" is absent.
                intent.putExtra("link", data.optString("link"));
                context.startActivity(intent);
            }
        });

        JSONObject item = data.optJSONObject("item");

        contentTv.setText(item.optString("content"));
        descTv.setText(context.getString(R.string.atte_tea) + " . " + CommonUtils.formatTimeAgo(context, data.optString("time")));

    }
}

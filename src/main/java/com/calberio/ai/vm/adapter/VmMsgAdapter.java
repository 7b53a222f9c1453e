/*
 * Binds one JSON record per list row into a bordered card with an optional title, a name, a date,
 * signed points and an icon. The fragments pass their arrays through setData on the base adapter,
 * and getView reads them back from dataArray by position. The integral mode flag switches a row
 * between two looks: a message look, with content text and one fixed icon, and a points-history
 * look, where the icon follows the record's type.
 */
package com.calberio.ai.vm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class VmMsgAdapter extends BaseAdapter {
    /**
     * Read on every getView call, so changing it only affects rows bound afterwards.
     */
    private boolean integralMode;

    public VmMsgAdapter(Context context) {
        super(context);
    }

    public void setIntegralMode(boolean integralMode) {
        this.integralMode = integralMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old state, which is why every branch below sets visibility,
        // text and image in both directions.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_vm_msg, null);
        }
        LinearLayout contentLayout = convertView.findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.getStrokeDrawable(context, 8,
                0, Color.parseColor("#C3CCD6"),
                DensityUtils.dip2px(context, 1)));

        ImageView coverImg = convertView.findViewById(R.id.cover_img);
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView descTv = convertView.findViewById(R.id.desc_tv);
        TextView pointsTv = convertView.findViewById(R.id.points_tv);
        TextView pointsTxtv = convertView.findViewById(R.id.unit_tv);
        TextView titleTv = convertView.findViewById(R.id.title_tv);
        View bottomLine = convertView.findViewById(R.id.bottom_line);
        JSONObject item = dataArray.optJSONObject(position);
        // An empty title hides the header row; the date-grouped history list relies on this to
        // show the date only on the first row of each day.
        if (TextUtils.isEmpty(item.optString("title"))) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(item.optString("title"));
        }
        // only the last item shows the bottom line
        if ((dataArray.length() - 1) == position) {
            bottomLine.setVisibility(View.VISIBLE);
        } else {
            bottomLine.setVisibility(View.GONE);
        }

        descTv.setText(item.optString("dateTime"));
        String pointsStr = item.optString("points");
        if (TextUtils.isEmpty(pointsStr)) {
            pointsTv.setVisibility(View.GONE);
            pointsTxtv.setVisibility(View.GONE);
        } else {
            pointsTv.setVisibility(View.VISIBLE);
            pointsTxtv.setVisibility(View.VISIBLE);
            // optInt yields 0 when the text is not a number, so a value such as "abc" shows gray
            // and unsigned, "5" shows as "+5" in the fixed colour and "-3" shows red as "-3".
            try {
                int points = item.optInt("points");
                if (points > 0) {
                    pointsTv.setTextColor(Color.parseColor("#28CA9E"));
                    pointsTv.setText("+" + pointsStr);
                } else if (points < 0) {
                    pointsTv.setTextColor(Color.RED);
                    pointsTv.setText(pointsStr);
                } else {
                    pointsTv.setTextColor(Color.GRAY);
                    pointsTv.setText(pointsStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (integralMode) {
            nameTv.setText(item.optString("content"));
            coverImg.setImageResource(R.drawable.icon_integral_msg);
        } else {
            nameTv.setText(item.optString("name"));
            String type = item.optString("type");
            if ("redeem".equals(type)) {
                coverImg.setImageResource(R.drawable.icon_integral_less);
            } else if ("topup".equals(type)) {
                coverImg.setImageResource(R.drawable.icon_integral_add);
            } else {
                // Resource 0 clears any icon a recycled row still carries from an earlier type.
                coverImg.setImageResource(0);
            }
        }
        return convertView;
    }
}

/*
 * Binds student JSON objects into a three-column grid used by SuperviseClassDetailActivity; each
 * cell shows a head image, userName, studentNo and a coloured status label taken from the "result"
 * field. The cell width and margin are worked out once in the constructor, and getView applies
 * them with position-based margins. Status labels reuse entries 1 to 3 of supervise_tab_names, the
 * same array the detail screen uses for its tabs, so a label reads the same as its tab.
 */
package com.calberio.ai.supervise;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.BaseAdapter;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import org.json.JSONObject;

public class SuperviseStuAdapter extends BaseAdapter {

    /**
     * Loaded from the tab-name array; only indexes 1 to 3 are used here, as status labels.
     */
    String[] statusNames;
    int itemWidth;
    int margin ;
    public SuperviseStuAdapter(Context context) {
        super(context);
        int screenWidth = ScreenUtils.getScreenWidth(context);

        int iconScale = 3;
        int horizontalPadding = 18;
        // Same three-column formula as the class grid: a 1080px screen at density 3 gives
        // (1080-162)/3 = 306px; only the width is fixed, so the height comes from the item layout.
        itemWidth = (screenWidth - DensityUtils.dpToPx(context, horizontalPadding *3)) / iconScale;
        margin = DensityUtils.dpToPx(context, 8);
        statusNames = context.getResources().getStringArray(R.array.supervise_tab_names);
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_supervise_stu_list, null);
        }
        final JSONObject item = dataArray.optJSONObject(i);
        LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutParams.width = itemWidth;
        contentLayoutParams.bottomMargin = margin;
        // The first row, positions 0 to 2, gets a top margin; every branch resets its value
        // because views are reused.
        if (i < 3) {
            contentLayoutParams.topMargin = margin;
        } else {
            contentLayoutParams.topMargin = 0;
        }
        if (i % 3 == 0) {
            contentLayoutParams.leftMargin = margin;
        } else {
            contentLayoutParams.leftMargin = 0;
        }
        if (i % 3 == 2) {
            contentLayoutParams.rightMargin = margin;
        } else {
            contentLayoutParams.rightMargin = 0;
        }
        contentLayout.setLayoutParams(contentLayoutParams);
        ImageView headView = (ImageView) v.findViewById(R.id.head_img);
        ImageLoader.loadImage(headView, item.optString("headImg"));
        TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
        TextView classTV = (TextView) v.findViewById(R.id.class_tv);
        TextView statusTV = (TextView) v.findViewById(R.id.status_tv);
        nameTV.setText(item.optString("userName"));
        classTV.setText(item.optString("studentNo"));
        // optInt gives 0 when "result" is missing, so a student without a result shows the same
        // label as result 0, which is statusNames[3].
        int status = item.optInt("result");
        String color;
        String text;
        switch (status) {
            case 1:
                text = statusNames[1];
                color = "#609400";
                break;
            case 2:
                text = statusNames[2];
                color = "#F36292";
                break;
            case 0://ab
                text = statusNames[3];
                color = "#DC7308";
                break;
            default:
                text = "";
                color = "";
        }
        statusTV.setTextColor(Color.parseColor(color));
        statusTV.setText(text);
        return v;
    }

}

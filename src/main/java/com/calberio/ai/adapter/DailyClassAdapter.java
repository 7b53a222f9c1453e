/*
 * Shows tag chips from the inherited dataArray. Each chip gets its name plus background and text
 * colors taken from the item's color and font_color fields.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.ViewHolderUtil;

import org.json.JSONObject;

public class DailyClassAdapter extends BaseAdapter {

    public DailyClassAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(context, R.layout.listcell_daily_tag, null);
            TextView first = (TextView) ViewHolderUtil.get(v, R.id.tv_name);
            // Saves the layout's own background and text colors on the TextView once, keyed by
            // R.id.tv_name, so later binds can reset to them.
            first.setTag(R.id.tv_name, new Object[]{first.getBackground(), first.getTextColors()});
        }
        TextView tv = (TextView) ViewHolderUtil.get(v, R.id.tv_name);
        JSONObject w = dataArray.optJSONObject(position);
        if (w != null) {
            tv.setText(w.optString("name"));
            // Resetting first means a recycled chip never keeps the previous item's colors when
            // this item's colors fail to parse.
            Object[] defaults = (Object[]) tv.getTag(R.id.tv_name);
            tv.setBackground((Drawable) defaults[0]);
            tv.setTextColor((ColorStateList) defaults[1]);
            // Color.parseColor throws on a missing or malformed value. The background is set
            // before the text color, so a valid color with an invalid font_color leaves the custom
            // background with default text.
            try{
                tv.setBackground(DrawableUtils.roundedBackground(context, Color.parseColor(w.optString("color")), 8));
                tv.setTextColor(Color.parseColor(w.optString("font_color")));
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return v;
    }
}

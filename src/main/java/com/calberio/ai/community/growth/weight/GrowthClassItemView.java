/*
 * Fills a level cell from one level object: the level name in the app language, then one inflated
 * chip per tag, rebuilt from scratch on each setData. A tap calls selectTag on the hosting
 * GrowthDetailActivity with these same level and tag objects, which that activity compares by
 * reference; in any other host a tap does nothing.
 */
package com.calberio.ai.community.growth.weight;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.growth.GrowthDetailActivity;
import com.model.RequestParams;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One level of a skill ladder: its name and its tags with their counts; the checked tag is
 * highlighted, and a tap on a tag makes it the ladder's choice.
 */
public class GrowthClassItemView extends BaseCellHolder {

    public GrowthClassItemView(Context context, int layoutRes) {
        // A layoutRes of 0 selects the default level layout.
        super(context, layoutRes == 0 ? R.layout.listcell_growth_level : layoutRes);
    }

    public void setData(final JSONObject level) {
        boolean chinese = RequestParams.isChinese(context);
        ((TextView) rootView.findViewById(R.id.level_name_tv)).setText(
                level.optString(chinese ? "skillLevelNameZh" : "skillLevelNameEn"));
        ViewGroup container = rootView.findViewById(R.id.tag_container);
        container.removeAllViews();
        JSONArray tags = level.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            final JSONObject tag = tags.optJSONObject(i);
            View chip = LayoutInflater.from(context).inflate(R.layout.item_community_tag, container, false);
            TextView chipName = chip.findViewById(R.id.tv_name);
            String name = tag.optString(chinese ? "nameZh" : "nameEn");
            String num = tag.optString("num");
            // A non-empty count is shown in brackets, e.g. name "Swim" with num "3" gives "Swim
            // (3)"; an empty or missing "num" shows the name alone.
            chipName.setText(TextUtils.isEmpty(num) ? name : name + " (" + num + ")");
            // Both flags must be set, so a checked tag under an unchecked level is drawn plain.
            boolean checked = level.optBoolean("isCheck") && tag.optBoolean("isCheck");
            chipName.setTextColor(checked ? Color.WHITE : Color.parseColor("#282828"));
            chip.setBackgroundColor(checked ? Color.parseColor("#7EB900") : Color.parseColor("#F2F2F2"));
            chip.setOnClickListener(v -> {
                if (context instanceof GrowthDetailActivity) {
                    ((GrowthDetailActivity) context).selectTag(level, tag);
                }
            });
            container.addView(chip);
        }
    }
}

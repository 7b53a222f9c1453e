/*
 * Builds a section of cards for one area. bind picks a title and a list category from the kind
 * number, wires "more" to that category's full list for areaCode, and adds one card per JSON item.
 * addCard is also used by GrowthTagItemView and MerchantListCell to build their cards. areaCode is
 * read when "more" is tapped, so setAreaCode may run before or after bind.
 */
package com.calberio.ai.community.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of activity or course cards of the selected area. The kind passed to bind names the
 * section and its full list: 5 recommended courses, 1 recommended activities, 2 hot activities,
 * 3 hot courses. A card opens the activity or course.
 */
public class AreaCell extends BaseCellHolder {

    /**
     * This is null until setAreaCode is called. The "more" click reads it at tap time, not at bind
     * time.
     */
    private String areaCode;

    public AreaCell(Context context, int layoutRes) {
        super(context, layoutRes == 0 ? R.layout.listcell_community_section : layoutRes);
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void bind(JSONArray items, int kind) {
        final int titleRes;
        final ActivityListActivity.CategoryType listType;
        // Any kind other than 5, 2 or 3, including 1, falls to recommended activities.
        switch (kind) {
            case 5:
                titleRes = R.string.community_class_recommend;
                listType = ActivityListActivity.CategoryType.ClassRecomend;
                break;
            case 2:
                titleRes = R.string.community_activity_hot;
                listType = ActivityListActivity.CategoryType.ActivityHot;
                break;
            case 3:
                titleRes = R.string.community_course_hot;
                listType = ActivityListActivity.CategoryType.ClassHot;
                break;
            default:
                titleRes = R.string.community_activity_recommend;
                listType = ActivityListActivity.CategoryType.ActivityRecomend;
                break;
        }
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(titleRes);
        // The title is resolved through the context, so the list page gets the same string as the
        // section header.
        rootView.findViewById(R.id.btn_more).setOnClickListener(v -> context.startActivity(
                ActivityListActivity.createIntentWithArea(context, context.getString(titleRes), listType, areaCode)));
        ViewGroup container = rootView.findViewById(R.id.item_container);
        // The old cards are removed first, so binding a reused cell again replaces the row instead
        // of doubling it.
        container.removeAllViews();
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // Entries that are not JSON objects are skipped. A missing "type" gives 0 to the
                // detail page.
                addCard(container, item.optString("img", item.optString("cover")), item.optString("name"),
                        item.optString("start_time"), v -> context.startActivity(ActivityClassDetailActivity.createIntent(
                                context, item.optString("id"), item, item.optInt("type"))));
            }
        }
    }

    /** Adds an image card with a name and a second line to a row of cards. */
    public static void addCard(ViewGroup container, String img, String name, String info, View.OnClickListener onClick) {
        // The card is inflated with attachToRoot false so it takes the container's layout params,
        // and it is added by the explicit addView below.
        View card = LayoutInflater.from(container.getContext()).inflate(R.layout.item_community_goods, container, false);
        ((TextView) card.findViewById(R.id.goods_name)).setText(name);
        ((TextView) card.findViewById(R.id.goods_price)).setText(info);
        ImageLoader2.loadImage(img, (ImageView) card.findViewById(R.id.goods_img));
        // The listener is attached exactly as the caller built it, so each row decides where its
        // cards lead.
        card.setOnClickListener(onClick);
        container.addView(card);
    }
}

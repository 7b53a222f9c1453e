/*
 * Feeds a list view from a JSON array of rows, choosing each row's layout from its CellViewType
 * number. Types 1 to 5 bind the whole row to a class item view. Types 6 and 7 bind a title and an
 * item array to a tag item view, and type 8 binds the item array to a goods item view. Tag and
 * goods rows also show a more link once they hold eight or more items. Tapping that link opens a
 * fuller list screen built from the row's tag ids, read from dataArray at tap time.
 */
package com.calberio.ai.community.growth;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.growth.weight.GrowthClassItemView;
import com.calberio.ai.community.growth.weight.GrowthGoodsItemView;
import com.calberio.ai.community.growth.weight.GrowthTagItemView;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class GrowthDetailAdapter extends BaseAdapter {
    /**
     * Row types as stored under CellViewType; getView groups 1 to 5, keeps 6 and 7 apart only by
     * the list category and code they pass on, and gives 8 its own goods layout.
     */
    public final static int VIEW_TYPE_1 = 1;
    public final static int VIEW_TYPE_2 = 2;
    public final static int VIEW_TYPE_3 = 3;
    public final static int VIEW_TYPE_4 = 4;
    public final static int VIEW_TYPE_5 = 5;
    public final static int VIEW_TYPE_6 = 6;
    public final static int VIEW_TYPE_7 = 7;
    public final static int VIEW_TYPE_8 = 8;

    /**
     * JSON keys read from each row: the type number, the nested item array and the section title.
     */
    public final static String CELL_VIEW_TYPE_KEY = "CellViewType";
    public final static String ITEMS_KEY = "items";
    public final static String CATE_TITLE_TAG_KEY = "CATE_TITLE_TAG";

    public GrowthDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to type 1 when the array is null or empty, the row is missing, or the row has
        // no CellViewType key; if the key holds a value that is not a number, optInt gives 0.
        if (dataArray != null && dataArray.length() > 0) {
            JSONObject object = dataArray.optJSONObject(position);
            if (object == null) {
                return 1;
            }
            if (object.has(CELL_VIEW_TYPE_KEY)) {
                return object.optInt(CELL_VIEW_TYPE_KEY);
            }
        }
        return 1;
    }

    /**
     * Returns 9 so that every type from 1 to 8 stays below the count, since the list view keeps
     * recycled views by type and expects types from 0 up to count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return 9;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);

        // The holder is always read back from the view's tag, so the content view must carry its
        // item view as tag; the list recycles views only within one type, which keeps each cast
        // matching its branch.
        if (itemViewType == VIEW_TYPE_1 || itemViewType == VIEW_TYPE_2 || itemViewType == VIEW_TYPE_3 || itemViewType == VIEW_TYPE_4 || itemViewType == VIEW_TYPE_5) {
            if (convertView == null) {
                GrowthClassItemView holder = new GrowthClassItemView(context, 0);
                convertView = holder.getContentView();
            }
            GrowthClassItemView holder = (GrowthClassItemView) convertView.getTag();
            holder.setData(dataArray.optJSONObject(position));
        }

        if (itemViewType == VIEW_TYPE_6) {
            if (convertView == null) {
                GrowthTagItemView holder = new GrowthTagItemView(context, 0);
                convertView = holder.getContentView();
            }
            GrowthTagItemView holder = (GrowthTagItemView) convertView.getTag();
            holder.setTitle(dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
            holder.setItems(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));

            // The more link shows only when the row's items array exists and has at least 8
            // entries: 8 items show it, while 7 items or a missing array hide it.
            TextView moreText = (TextView) convertView.findViewById(R.id.more_tv);
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY) != null && dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                moreText.setVisibility(View.VISIBLE);
            } else {
                moreText.setVisibility(View.GONE);
            }
            // The listener reads dataArray when tapped, not when bound, so it uses whatever row
            // then sits at this position; each bind replaces the previous listener.
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the activity list in the Growth_Activity category with the row's title
                    // and four tag ids, plus the fixed code 4; the type 7 branch differs only in
                    // passing Growth_Class and 5.
                    Intent intent = ActivityListActivity.createIntentWithTags(
                            context,
                            dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY),
                            ActivityListActivity.CategoryType.Growth_Activity,
                            dataArray.optJSONObject(position).optString("tagClassGroupId"),
                            dataArray.optJSONObject(position).optString("tagClassId"),
                            dataArray.optJSONObject(position).optString("levelId"),
                            dataArray.optJSONObject(position).optString("tagDirectoryId"),
                            "4");
                    context.startActivity(intent);
                }
            });
        }

        if (itemViewType == VIEW_TYPE_7) {
            if (convertView == null) {
                GrowthTagItemView holder = new GrowthTagItemView(context, 0);
                convertView = holder.getContentView();
            }
            GrowthTagItemView holder = (GrowthTagItemView) convertView.getTag();
            holder.setTitle(dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
            holder.setItems(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));

            TextView moreText = (TextView) convertView.findViewById(R.id.more_tv);
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY) != null && dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                moreText.setVisibility(View.VISIBLE);
            } else {
                moreText.setVisibility(View.GONE);
            }
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityListActivity.createIntentWithTags(
                            context,
                            dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY),
                            ActivityListActivity.CategoryType.Growth_Class,
                            dataArray.optJSONObject(position).optString("tagClassGroupId"),
                            dataArray.optJSONObject(position).optString("tagClassId"),
                            dataArray.optJSONObject(position).optString("levelId"),
                            dataArray.optJSONObject(position).optString("tagDirectoryId"),
                            "5");
                    context.startActivity(intent);
                }
            });
        }


        if (itemViewType == VIEW_TYPE_8) {
            if (convertView == null) {
                GrowthGoodsItemView holder = new GrowthGoodsItemView(context, 0);
                convertView = holder.getContentView();
            }
            GrowthGoodsItemView holder = (GrowthGoodsItemView) convertView.getTag();
            // Goods rows set no title on the item view; the title only travels to the goods list
            // on tap.
            holder.setItems(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));

            TextView moreText = (TextView) convertView.findViewById(R.id.more_tv);
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY) != null && dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                moreText.setVisibility(View.VISIBLE);
            } else {
                moreText.setVisibility(View.GONE);
            }
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the goods list with isGrowth set and the same title and four tag ids
                    // that the tag rows pass, but as plain intent extras.
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("isGrowth", true);
                    intent.putExtra("title", dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
                    intent.putExtra("tagClassGroupId", dataArray.optJSONObject(position).optString("tagClassGroupId"));
                    intent.putExtra("tagClassId",  dataArray.optJSONObject(position).optString("tagClassId"));
                    intent.putExtra("levelId", dataArray.optJSONObject(position).optString("levelId"));
                    intent.putExtra("tagDirectoryId",dataArray.optJSONObject(position).optString("tagDirectoryId"));
                    context.startActivity(intent);
                }
            });
        }
        // For a type outside 1 to 8 no branch runs, and convertView is returned as it came in,
        // which may be null.
        return convertView;
    }
}

/*
 * Shows topics either as single cards or as a gallery row, chosen by each item's CellViewType. A
 * card row opens the topic detail screen on tap unless the inherited itemClickListener intercepts
 * the tap. A gallery row binds the item's nested items array, using a GalleryState that all
 * gallery rows share.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.widget.daily.DailyTopicCell;
import com.calberio.ai.widget.daily.DailyTopicGalleryCell;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicAdapter extends BaseAdapter {

    public static final int TYPE_TOPIC_CARD = 0;
    public static final int TYPE_TOPIC_LIST = 1;
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    public static final String KEY_ITEMS = "items";

    /**
     * Shared by every gallery row. It is created on first use in getView unless one is supplied
     * through setItemListener.
     */
    private DailyTopicGalleryCell.GalleryState itemListener;

    public DailyTopicAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // An item that is empty, not an object, or has no type field or an unknown type is treated as a card.
        if (dataArray == null || dataArray.length() <= 0) return TYPE_TOPIC_CARD;
        JSONObject json = dataArray.optJSONObject(position);
        if (json == null) return TYPE_TOPIC_CARD;
        // optInt also accepts a numeric string, so a CellViewType of "1" gives a gallery row as
        // well.
        if (json.has(KEY_CELL_VIEW_TYPE) && json.optInt(KEY_CELL_VIEW_TYPE) == TYPE_TOPIC_LIST) return TYPE_TOPIC_LIST;
        return TYPE_TOPIC_CARD;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (viewType == TYPE_TOPIC_CARD) {
            DailyTopicCell cell;
            // 每次都新建视图，不复用 convertView
            v = new DailyTopicCell(context, 0).createView();
            cell = (DailyTopicCell) v.getTag();
            DailyTopicCell.TopicCellState state = new DailyTopicCell.TopicCellState();
            cell.bindTopic(dataArray, position, state);
            // Reports the tap as action 0 first, and skips the detail screen if the listener
            // intercepts it.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, 0);
                        if (itemClickListener.onItemIntercepted(position, 0)) return;
                    }
                    openTopicDetail(position);
                }
            });
            return v;
        }

        if (viewType == TYPE_TOPIC_LIST) {
            DailyTopicGalleryCell cellHolder;
            // 每次都新建视图，不复用 convertView
            v = new DailyTopicGalleryCell(context, 0).createView();
            cellHolder = (DailyTopicGalleryCell) v.getTag();

            JSONObject topicObj = dataArray.optJSONObject(position);
            // articles stays null when the row is not an object or has no items array, and the
            // gallery cell is then bound with null.
            JSONArray articles =null;
            if(topicObj!=null){
                articles=topicObj.optJSONArray("items");
            }
            if (itemListener == null) itemListener = new DailyTopicGalleryCell.GalleryState();

            cellHolder.bindTopics(articles, position, itemListener);
            return v;
        }

        return v;
    }

    /**
     * Passes the whole topic object as a JSON string. A row that is not an object opens nothing.
     */
    private void openTopicDetail(int position) {
        JSONObject topic = dataArray.optJSONObject(position);
        if (topic == null) return;

        Intent intent = DailyTopicDetailActivity.createIntent(context, topic.toString());
        context.startActivity(intent);
    }

    /**
     * Replaces the shared state for gallery rows bound from then on.
     */
    public void setItemListener(DailyTopicGalleryCell.GalleryState listener) {
        this.itemListener = listener;
    }
}

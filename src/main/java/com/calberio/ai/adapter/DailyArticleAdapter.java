/*
 * Binds article rows from the inherited dataArray into recycled DailyArticleCell views. Taps go
 * either to the inherited itemClickListener or to the article detail screen. Row type comes from
 * each item's CellViewType field. setCompact and setCellStyle change how every row bound
 * afterwards looks, through the compact flag and through the PositionHolder that all rows share.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.widget.daily.DailyArticleCell;
import com.calberio.ai.widget.daily.DailyTopicGalleryCell;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * Article list adapter. Only TYPE_ARTICLE rows are drawn here. Rows of any other type get
 * convertView back unchanged, or an empty view when there is none.
 */
public class DailyArticleAdapter extends BaseAdapter {
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_LINK = 4;
    /**
     * Read on every bind and passed to setShowHead, so a change affects only rows bound
     * afterwards.
     */
    public boolean compact = false;
    public static final int TYPE_BANNER = 6;
    public static final int TYPE_DIVIDER = 7;
    public static final int TYPE_FOOTER = 8;
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    public static final String KEY_ITEMS = "items";

    private DailyArticleCell.PositionHolder sharedState = new DailyArticleCell.PositionHolder();
    private DailyTopicGalleryCell.GalleryState itemListener;
    public DailyArticleAdapter(Context c) {
        super(c);
    }

    @Override
    public int getCount() {
        if (dataArray == null)
            return 0;
        return dataArray.length();
    }
    /**
     * Types run from 0 to TYPE_FOOTER, which makes 9. ListView needs every getItemViewType result
     * to lie from 0 to one less than this count, so CellViewType values in the data must stay
     * within 0 to 8.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_FOOTER + 1;
    }
    /**
     * An empty list, a non-object row and a row without CellViewType all default to TYPE_ARTICLE.
     */
    @Override
    public int getItemViewType(int position) {
        if (dataArray == null || dataArray.length() <= 0)
            return TYPE_ARTICLE;
        JSONObject json = dataArray.optJSONObject(position);
        if (json == null) return TYPE_ARTICLE;
        if (json.has(KEY_CELL_VIEW_TYPE))
            return json.optInt(KEY_CELL_VIEW_TYPE);
        return TYPE_ARTICLE;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {



        // 获取当前的View类型
        int viewType = getItemViewType(position);

        if (viewType != TYPE_ARTICLE)
            return super.getView(position, v, parent);

        // 主 Cell Holder
        DailyArticleCell cell;

        // ListView recycles views only within the same view type, so a non-null convertView here
        // comes from an article row and already carries its DailyArticleCell tag.
        if (v == null) {
            cell = new DailyArticleCell(context, 0);
            v = cell.createView();
        }

        cell = (DailyArticleCell) v.getTag();
        cell.setShowHead(compact);
        // Every row gets the same sharedState, whose position field is set by setCellStyle.
        cell.bindArticle(dataArray, position, sharedState);


        // A new listener is set on each bind and replaces the one from the row this view showed
        // before, so actions follow the current data.
        cell.setListener(new DailyArticleCell.OnArticleActionListener() {
            @Override
            public void onArticleAction(int index, int action) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(index, action);
                }
            }


        });
        View divider = v.findViewById(R.id.top_divider);
        // INVISIBLE hides the first row's divider while keeping its space.
        divider.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openArticleDetail(position, dataArray.optJSONObject(position));
            }
        });
        return v;
    }
    /**
     * The tap is reported as action 0, and when onItemIntercepted returns true the detail screen
     * is not opened.
     */
    private void openArticleDetail(int position, JSONObject w) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, 0);
            if (itemClickListener.onItemIntercepted(position, 0))
                return;
        }
        Intent intent = DailyArticleDetailActivity.createIntent(context, w, w.optString("id"));
        context.startActivity(intent);
    }

    /**
     * Stores the style in the shared holder's position field, which rows use when they are next
     * bound. No refresh is triggered here.
     */
    public void setCellStyle(int style) {
        sharedState.position = style;
    }
    public void setItemListener(DailyTopicGalleryCell.GalleryState listener) {
        this.itemListener = listener;
    }

    public void setCompact(boolean compact){
        this.compact=compact;
    }
}

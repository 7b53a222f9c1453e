/*
 * Draws each search result in the shared community row layout. A row may carry a section header
 * (CATE_TITLE_TAG, with CATE_TOP_MORE showing its more button) and a divider flag, then the item's
 * image, name and info. The static helpers bindRow, rowImage, rowInfo and open are also called by
 * ClassListAdapter and CommunityAdapter, so changing their fallbacks or routing changes those
 * lists too. Tab switching goes through the hosting CommunitySearchActivity and does nothing under
 * any other context.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.CommunitySearchActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * The "all" search results: one row per found item, sections by "CellViewType" (1 article,
 * 2 goods, 3 topic, 4 channel, 5 activity, 6 course, 7 the trailing "more" row). A section's
 * "more" opens its search tab; a channel row's follow button goes to the listener.
 */
public class SearchIndexAdapter extends BaseAdapter {

    public interface OnKeywordClickListener {
        void onKeywordClick(String keyword);
    }

    /** Search tab of each cell view type (CommunitySearchActivity's tab order). */
    private static final int[] TAB_OF_TYPE = {0, 1, 2, 5, 6, 3, 4, 1};

    private OnKeywordClickListener listener;

    public SearchIndexAdapter(Context context) {
        super(context);
    }

    public void setListener(OnKeywordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.listcell_community_row, parent, false);
        final JSONObject item = dataArray.optJSONObject(position);
        // A row without the key reads as 0, which open has no case for, so tapping such a row
        // starts nothing.
        final int type = item.optInt("CellViewType");
        String title = item.optString("CATE_TITLE_TAG");
        // Header, more button, divider and action are set on each bind, shown or hidden, so a
        // recycled row keeps nothing from the result it showed before.
        v.findViewById(R.id.header_layout).setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.tv_header_title)).setText(title);
        View more = v.findViewById(R.id.btn_header_more);
        more.setVisibility(item.optBoolean("CATE_TOP_MORE") ? View.VISIBLE : View.GONE);
        more.setOnClickListener(view -> selectTab(type));
        v.findViewById(R.id.divider).setVisibility(item.optBoolean("line") ? View.VISIBLE : View.GONE);
        View action = v.findViewById(R.id.btn_action);
        // The trailing more row shows "read more" with no image and no action; both it and a
        // header more call selectTab(7), which maps to tab 1.
        if (type == 7) {
            v.findViewById(R.id.item_layout).setVisibility(View.VISIBLE);
            bindRow(v, "", context.getString(R.string.read_more), "");
            action.setVisibility(View.GONE);
            v.setOnClickListener(view -> selectTab(type));
            return v;
        }
        bindRow(v, rowImage(item), item.optString("name", item.optString("title")), rowInfo(item));
        if (type == 4) {
            action.setVisibility(View.VISIBLE);
            ((TextView) action).setText("1".equals(item.optString("followed")) ? R.string.community_followed : R.string.community_follow);
            action.setOnClickListener(view -> {
                if (listener != null) {
                    // Only the channel's id is handed over; this adapter does not change
                    // "followed", so the label changes only when new data is set.
                    listener.onKeywordClick(item.optString("id"));
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }
        v.setOnClickListener(view -> open(context, type, item));
        return v;
    }

    /**
     * Maps a cell type to a tab through TAB_OF_TYPE, e.g. type 4 to tab 6 and type 5 to tab 3;
     * types outside 0..7 or a host other than the search activity are ignored.
     */
    private void selectTab(int type) {
        if (context instanceof CommunitySearchActivity && type >= 0 && type < TAB_OF_TYPE.length) {
            ((CommunitySearchActivity) context).selectTab(TAB_OF_TYPE[type]);
        }
    }

    static void bindRow(View v, String img, String name, String info) {
        ImageView cover = v.findViewById(R.id.iv_cover);
        // An empty url hides the cover, but the loader is still called with it.
        cover.setVisibility(TextUtils.isEmpty(img) ? View.GONE : View.VISIBLE);
        ImageLoader2.loadImage(img, cover);
        ((TextView) v.findViewById(R.id.tv_name)).setText(name);
        ((TextView) v.findViewById(R.id.tv_info)).setText(info);
    }

    static String rowImage(JSONObject item) {
        // Tries img, then cover, then head_img, each fallback used only when the key before it is
        // absent; with all three absent the result is an empty string, which hides the cover in
        // bindRow.
        return item.optString("img", item.optString("cover", item.optString("head_img")));
    }

    static String rowInfo(JSONObject item) {
        // A price wins over dates, e.g. prices "120" gives "HK$120"; otherwise start_time, or
        // publish_time when start_time is absent.
        if (item.has("prices")) {
            return "HK$" + item.optString("prices");
        }
        return item.optString("start_time", item.optString("publish_time"));
    }

    /**
     * Opens an item's page by kind: 1 article, 2 goods, 3 topic, 4 channel, 5 activity, 6 course.
     */
    static void open(Context context, int type, JSONObject item) {
        // Each kind builds its own intent; any other kind, 0 and 7 included, returns before
        // startActivity.
        Intent intent;
        switch (type) {
            case 1:
                intent = DailyArticleDetailActivity.createIntent(context, item, item.optString("id"));
                break;
            case 2:
                intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", item.optString("id"));
                intent.putExtra("name", item.optString("name"));
                intent.putExtra("price", item.optString("prices"));
                break;
            case 3:
                intent = DailyTopicDetailActivity.createIntent(context, item.toString(), item.optString("id"));
                break;
            case 4:
                intent = new Intent(context, CommunityMerchantsActivity.class);
                intent.putExtra("id", item.optString("id"));
                intent.putExtra("name", item.optString("name"));
                break;
            case 5:
            case 6:
                // Activities and courses share one detail page; the item's own "type" is used when
                // present, else 1 for kind 5 and 2 for kind 6.
                intent = ActivityClassDetailActivity.createIntent(context, item.optString("id"), item, item.optInt("type", type == 5 ? 1 : 2));
                break;
            default:
                return;
        }
        context.startActivity(intent);
    }
}

/*
 * Turns the feed rows into list cells. getItemViewType reads each row's type; getView builds an
 * article cell, a goods row or a merchant row for types 0, 6 and 2, and every other type gets one
 * generic section layout filled by bindSection, which adds a card per entry of the row's "items".
 * A tap on a section card goes through open, which starts the matching page itself or passes the
 * item to SearchIndexAdapter.open with an item kind. The adapter holds no state besides the rows
 * kept by BaseAdapter.
 */
package com.calberio.ai.community.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.CommunityFragment;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.growth.GrowthTypeActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.community.widget.AreaCell;
import com.calberio.ai.community.widget.GoodsRowHolder;
import com.calberio.ai.community.widget.MerchantListCell;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.widget.daily.DailyArticleCell;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The community home feed. Rows are built by CommunityFragment and pick their cell by
 * "CellViewType": 11 icons, 9 sponsors, 10 growth path groups, 4 hot topics (untitled banners), 2 new channels,
 * 6 recommended goods, 7 new courses, 3 new activities; rows without one are new articles.
 */
public class CommunityAdapter extends BaseAdapter {

    private static final String KEY_TYPE = "CellViewType";
    private static final int TYPE_ARTICLE = 0;

    public CommunityAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 11, because ListView recycles a
        // view only into a position of the same type; widening that range needs this count raised
        // too.
        return 12;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject row = dataArray.optJSONObject(position);
        // A missing row, or one without the key, reads as 0, the article type; values outside
        // 0..11, e.g. 15 or -1, are also mapped to articles, so ListView never gets a type it
        // cannot hold.
        int type = row == null ? TYPE_ARTICLE : row.optInt(KEY_TYPE);
        return type >= 0 && type < 12 ? type : TYPE_ARTICLE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject row = dataArray.optJSONObject(position);
        int type = getItemViewType(position);
        if (type == TYPE_ARTICLE) {
            if (convertView == null) {
                // The built view carries its cell holder as its tag, and the cast below relies on
                // every recycled view of this type coming from the same builder.
                convertView = new DailyArticleCell(context, 0).build();
            }
            ((DailyArticleCell) convertView.getTag()).bindArticle(dataArray, position, new DailyArticleCell.PositionHolder());
            // The listener is set on every bind, so a recycled cell opens the row it now shows;
            // the whole row is passed along with its "id".
            convertView.setOnClickListener(v -> context.startActivity(
                    DailyArticleDetailActivity.createIntent(context, row, row.optString("id"))));
            return convertView;
        }
        JSONArray items = row.optJSONArray("items");
        if (type == 6) {
            if (convertView == null) {
                convertView = new GoodsRowHolder(context, 0).build();
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(row.optString("items_title"));
            // The goods "more" starts GoodsListActivity with the row's title and isRecommend set
            // to true.
            convertView.findViewById(R.id.bottom_more).setOnClickListener(v -> {
                Intent intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("title", row.optString("items_title"));
                intent.putExtra("isRecommend", true);
                context.startActivity(intent);
            });
            ((GoodsRowHolder) convertView.getTag()).bind(items);
            return convertView;
        }
        if (type == 2) {
            if (convertView == null) {
                convertView = new MerchantListCell(context, 0).build();
            }
            // The new-channels row takes its title from resources, not from the row, and its
            // "more" opens the Merchants list under that same title.
            final String title = context.getString(R.string.community_join_new);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(title);
            convertView.findViewById(R.id.btn_more).setOnClickListener(v -> context.startActivity(
                    ActivityListActivity.createIntent(context, title, ActivityListActivity.CategoryType.Merchants)));
            ((MerchantListCell) convertView.getTag()).bind(items);
            return convertView;
        }
        // Each remaining type inflates the same section layout; bindSection resets title, more
        // button and cards on every bind.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.listcell_community_section, parent, false);
        bindSection(v, type, row, items);
        return v;
    }

    /**
     * A titled row of cards; the title's "more" opens the section's full list where it has one.
     */
    private void bindSection(View v, final int type, JSONObject row, JSONArray items) {
        // The row's own "areaCode" wins; otherwise the static CommunityFragment.areaCode is read
        // at bind time.
        final String areaCode = row.optString("areaCode", CommunityFragment.areaCode);
        String title = "";
        Intent more = null;
        // Only types 10, 7 and 3 get a title, and only 7 and 3 get a more intent; icons, sponsors
        // and hot topics fall to default and show neither.
        switch (type) {
            case 10:
                title = row.optString("gpath_text");
                break;
            case 7:
                title = context.getString(R.string.community_course_new);
                more = ActivityListActivity.createIntentWithArea(context, title, ActivityListActivity.CategoryType.CurriculumNew, areaCode);
                break;
            case 3:
                title = context.getString(R.string.community_activity_new);
                more = ActivityListActivity.createIntentWithArea(context, title, ActivityListActivity.CategoryType.ActivityNew, areaCode);
                break;
            default:
                break;
        }
        TextView titleView = v.findViewById(R.id.tv_title);
        titleView.setText(title);
        // An empty title hides the title view, as for the untitled hot topic banners.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        View moreView = v.findViewById(R.id.btn_more);
        // The button is shown only when a more intent exists, while the listener below is set
        // either way.
        moreView.setVisibility(more == null ? View.GONE : View.VISIBLE);
        final Intent moreIntent = more;
        moreView.setOnClickListener(view -> context.startActivity(moreIntent));
        ViewGroup container = v.findViewById(R.id.item_container);
        // Cards are removed first because a recycled section still holds the cards of the row it
        // showed before.
        container.removeAllViews();
        boolean chinese = RequestParams.isChinese(context);
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // The name falls back to "title" when "name" is absent; growth groups and icons then
            // prefer nameZh or nameEn for the app language, keeping the earlier name when that key
            // is missing.
            String name = item.optString("name", item.optString("title"));
            String info = "";
            if (type == 10 || type == 11) {
                name = chinese ? item.optString("nameZh", name) : item.optString("nameEn", name);
            } else if (type == 3 || type == 7) {
                // Only activities and courses show their start time under the card; other sections
                // leave the info empty.
                info = item.optString("start_time");
            }
            // The image comes from SearchIndexAdapter.rowImage, and "icon" is used only when that
            // gives an empty string; the click passes the section type so open can route the item.
            AreaCell.addCard(container, SearchIndexAdapter.rowImage(item).isEmpty() ? item.optString("icon") : SearchIndexAdapter.rowImage(item),
                    name, info, view -> open(type, item));
        }
    }

    /**
     * Routes by section type: icons go to CommonEventUtil; sponsors and growth groups start their
     * own pages with the item id, plus both names for growth; hot topics reuse
     * SearchIndexAdapter.open as kind 3 and courses as kind 6, and every other type, new
     * activities included, as kind 5.
     */
    private void open(int type, JSONObject item) {
        switch (type) {
            case 11:
                CommonEventUtil.handleDataClick(item, context, false);
                break;
            case 9: {
                Intent intent = new Intent(context, SponsorDetailActivity.class);
                intent.putExtra("id", item.optString("id"));
                context.startActivity(intent);
                break;
            }
            case 10: {
                Intent intent = new Intent(context, GrowthTypeActivity.class);
                intent.putExtra("id", item.optString("id"));
                intent.putExtra("nameZh", item.optString("nameZh"));
                intent.putExtra("nameEn", item.optString("nameEn"));
                context.startActivity(intent);
                break;
            }
            case 4:
                SearchIndexAdapter.open(context, 3, item);
                break;
            case 7:
                SearchIndexAdapter.open(context, 6, item);
                break;
            default:
                SearchIndexAdapter.open(context, 5, item);
                break;
        }
    }
}

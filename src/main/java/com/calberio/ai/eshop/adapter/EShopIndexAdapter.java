/*
 * Builds the e-shop home from one JSON array, with each row's CellViewType choosing how it is
 * drawn. Goods, merchant and article rows use their own cell classes. Activity and course rows are
 * assembled here as a titled vertical list. Every call builds a new view and ignores convertView.
 * Article and activity taps open their detail screens.
 */
package com.calberio.ai.eshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.widget.ActivityCellHolder;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.eshop.widget.GoodsGridCell;
import com.calberio.ai.eshop.widget.MerchantHorizontalCell;
import com.calberio.ai.widget.daily.DailyArticleCell;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of the e-shop home, picked by each row's "CellViewType" as EShopIndexActivity builds
 * them: 0 merchant types, 1 new goods, 2 hot goods, 3 activities, 4 courses, 5 goods (each with
 * its list under "items"), 6 one article.
 */
public class EShopIndexAdapter extends BaseAdapter {

    public EShopIndexAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        // Seven types, matching the CellViewType values 0 to 6 handled in getView.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // A row without CellViewType reads as 0 and is drawn as the merchants row.
        return dataArray.optJSONObject(position).optInt("CellViewType");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final so the article click listener can open this row.
        final JSONObject row = dataArray.optJSONObject(position);
        // Null for rows without "items", such as the article row.
        JSONArray items = row.optJSONArray("items");
        // No recycling: each case builds a fresh cell, whatever convertView holds.
        switch (getItemViewType(position)) {
            case 0: {
                MerchantHorizontalCell cell = new MerchantHorizontalCell(context, 0);
                cell.bindMerchants(items);
                return cell.rootView;
            }
            case 1:
            case 2: {
                GoodsGridCell cell = new GoodsGridCell(context, 0);
                // Type 1 is drawn as new goods and type 2 as hot goods, in the same grid cell.
                cell.bindGoods(items, getItemViewType(position) == 1 ? GoodsGridCell.TYPE_NEW : GoodsGridCell.TYPE_HOT);
                return cell.rootView;
            }
            case 5: {
                GoodsGridCell cell = new GoodsGridCell(context, 0);
                cell.bindGoodsWithTitle(items, context.getString(R.string.community_related_goods));
                return cell.rootView;
            }
            case 3:
            case 4:
                // Type 3 gets the related-activity title and type 4 the related-course title; the
                // cells are otherwise the same.
                return activityRows(items, context.getString(getItemViewType(position) == 3 ? R.string.community_related_activity : R.string.community_related_curriculum));
            case 6: {
                DailyArticleCell cell = new DailyArticleCell(context, 0);
                // The article cell binds from the whole array plus a position, with a new
                // PositionHolder each time.
                cell.bindArticle(dataArray, position, new DailyArticleCell.PositionHolder());
                cell.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(DailyArticleDetailActivity.createIntent(context, row, row.optString("id")));
                    }
                });
                return cell.rootView;
            }
            default:
                // Any other type value gets an empty placeholder view.
                return new View(context);
        }
    }

    /**
     * A titled column of activity (or course) cells; each opens its detail page.
     */
    private View activityRows(final JSONArray items, String title) {
        // Built fresh on every bind: a title on top, then one activity cell per item.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleTv = new TextView(context);
        titleTv.setText(title);
        layout.addView(titleTv);
        // A null or empty items array leaves only the title.
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            ActivityCellHolder cell = new ActivityCellHolder(context, R.layout.listcell_activity_item);
            cell.bindActivity(items, i);
            View view = cell.build();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail with the item's id, the item itself and its type.
                    context.startActivity(ActivityClassDetailActivity.createIntent(context, item.optString("id"), item, item.optInt("type")));
                }
            });
            layout.addView(view);
        }
        return layout;
    }
}

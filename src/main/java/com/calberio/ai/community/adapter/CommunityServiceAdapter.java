/*
 * Turns a JSON array of row models into mixed list rows, where each model's CellViewType number
 * picks which cell holder builds and fills the row. getItemViewType reads that number and getView
 * switches on it. getView reuses the view the list passes back for the same type and otherwise
 * builds a fresh cell. Rows read the dataArray and context held by the base adapter, and the click
 * handlers for activity and article rows read dataArray again by position when clicked. Article
 * actions raised inside cells are passed on to the actionListener field when one is set.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.community.widget.ActivityCellHolder;
import com.calberio.ai.community.widget.AreaCell;
import com.calberio.ai.community.widget.GoodsRowHolder;
import com.calberio.ai.community.widget.MerchantListCell;
import com.calberio.ai.community.widget.PlazaMenuCell;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.widget.daily.DailyArticleCell;
import com.utils.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityServiceAdapter extends com.utils.widget.BaseAdapter {

    /* model keys */
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    /**
     * items holds the sub-array bound into area, goods and merchant cells, and items_title is the
     * heading text shown by goods and merchant sections.
     */
    public static final String KEY_ITEMS = "items";
    public static final String KEY_ITEMS_TITLE = "items_title";
    /**
     * Passed to AreaCell.setAreaCode by all four area cases.
     */
    public static final String KEY_AREA_CODE = "areaCode";
    public static final String KEY_CHANNEL_ID = "channelId";

    /**
     * Every type number must stay within 0 to 21, because getViewTypeCount reports 22 and the list
     * needs each type to be below that count. Types 7 and 19 have no building case in getView and
     * get the fallback view.
     */
    public static final int VIEW_TYPE_EMPTY = 0;
    public static final int VIEW_TYPE_AREA_BANNER = 1;
    public static final int VIEW_TYPE_GOODS_SECTION_RECOMMEND = 2;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_3 = 3;
    public static final int VIEW_TYPE_AREA_GRID = 4;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_5 = 5;
    public static final int VIEW_TYPE_MERCHANT_LIST = 6;
    public static final int VIEW_TYPE_7 = 7;
    public static final int VIEW_TYPE_PLAZA_MENU = 8;
    public static final int VIEW_TYPE_GOODS_SECTION_HOT = 9;
    public static final int VIEW_TYPE_MERCHANT_LIST_ALT = 10;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_11 = 11;
    public static final int VIEW_TYPE_DAILY_ARTICLE = 12;
    public static final int VIEW_TYPE_AREA_LIST_2 = 13;
    public static final int VIEW_TYPE_AREA_LIST_3 = 14;
    public static final int VIEW_TYPE_GOODS_SECTION_NEW = 15;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_16 = 16;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_17 = 17;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_18 = 18;
    public static final int VIEW_TYPE_19 = 19;
    public static final int VIEW_TYPE_GOODS_SECTION_CANCEL = 20;
    public static final int VIEW_TYPE_ACTIVITY_ITEM_21 = 21;

    /**
     * Receives article actions forwarded from each bound DailyArticleCell; while it is null the
     * forwarding is skipped.
     */
    private DailyArticleCell.OnArticleActionListener actionListener;

    public CommunityServiceAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // A missing array counts as an empty list rather than an error.
        if (dataArray == null) return 0;
        return dataArray.length();
    }

    @Override
    public int getViewTypeCount() {
        // The count of 22 covers every constant from 0 through 21. A type added above 21 needs
        // this raised, or the list can fail when it sorts recycled views by type.
        return 22;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty or missing array, a non-object entry, or a model without CellViewType all map
        // to 0, which getView draws as a blank View. For example, a model with CellViewType 9 maps
        // to the hot goods section.
        if (dataArray == null || dataArray.length() <= 0) return VIEW_TYPE_EMPTY;
        JSONObject model = dataArray.optJSONObject(position);
        if (model == null) return VIEW_TYPE_EMPTY;
        if (model.has(KEY_CELL_VIEW_TYPE)) {
            return model.optInt(KEY_CELL_VIEW_TYPE);
        }
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each getTag cast below relies on the list passing back only a convertView made for the
        // same view type, so the tag is the holder that build() attached for that type.
        int viewType = getItemViewType(position);
        final JSONObject data = dataArray.optJSONObject(position);
        switch (viewType) {
            case VIEW_TYPE_EMPTY:
                // Builds a new blank View every time; the recycled view is not reused for empty
                // rows.
                return new View(context);
            // The four area cases build the same AreaCell and differ only in the number passed to
            // bind: 5 for the banner, 1 for the grid, and 2 and 3 for the two list forms.
            case VIEW_TYPE_AREA_BANNER: {
                AreaCell cell;
                if (convertView == null) {
                    convertView = new AreaCell(context, 0).build();
                }
                cell = (AreaCell) convertView.getTag();
                cell.setAreaCode(data.optString(KEY_AREA_CODE));
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems, 5);
                return convertView;
            }
            case VIEW_TYPE_AREA_GRID: {
                AreaCell cell;
                if (convertView == null) {
                    convertView = new AreaCell(context, 0).build();
                }
                cell = (AreaCell) convertView.getTag();
                cell.setAreaCode(data.optString(KEY_AREA_CODE));
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems, 1);
                return convertView;
            }
            case VIEW_TYPE_AREA_LIST_2: {
                AreaCell cell;
                if (convertView == null) {
                    convertView = new AreaCell(context, 0).build();
                }
                cell = (AreaCell) convertView.getTag();
                cell.setAreaCode(data.optString(KEY_AREA_CODE));
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems, 2);
                return convertView;
            }
            case VIEW_TYPE_AREA_LIST_3: {
                AreaCell cell;
                if (convertView == null) {
                    convertView = new AreaCell(context, 0).build();
                }
                cell = (AreaCell) convertView.getTag();
                cell.setAreaCode(data.optString(KEY_AREA_CODE));
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems, 3);
                return convertView;
            }
            // Seven activity types share one layout. setViewType lets the holder vary by the exact
            // type, and bindActivity receives the whole array plus the position rather than a
            // single model.
            case VIEW_TYPE_ACTIVITY_ITEM_3:
            case VIEW_TYPE_ACTIVITY_ITEM_5:
            case VIEW_TYPE_ACTIVITY_ITEM_11:
            case VIEW_TYPE_ACTIVITY_ITEM_16:
            case VIEW_TYPE_ACTIVITY_ITEM_17:
            case VIEW_TYPE_ACTIVITY_ITEM_18:
            case VIEW_TYPE_ACTIVITY_ITEM_21: {
                ActivityCellHolder cell;
                if (convertView == null) {
                    convertView = new ActivityCellHolder(context, R.layout.listcell_activity_item).build();
                }
                cell = (ActivityCellHolder) convertView.getTag();
                cell.setViewType(viewType);
                cell.bindActivity(dataArray, position);
                // The listener is replaced on every bind, so a recycled row opens the entry at its
                // current position. The id, model and type are read from dataArray at click time,
                // not captured when the row is bound.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ActivityClassDetailActivity.createIntent(context, CommunityServiceAdapter.this.dataArray.optJSONObject(position).optString("id"), CommunityServiceAdapter.this.dataArray.optJSONObject(position), CommunityServiceAdapter.this.dataArray.optJSONObject(position).optInt("type"));
                        context.startActivity(intent);
                    }
                });
                return convertView;
            }
            // Goods sections share GoodsRowHolder. The title comes from items_title, and the more
            // button opens GoodsListActivity with extras chosen by the section type.
            case VIEW_TYPE_GOODS_SECTION_CANCEL:
            case VIEW_TYPE_GOODS_SECTION_HOT:
            case VIEW_TYPE_GOODS_SECTION_NEW:
            case VIEW_TYPE_GOODS_SECTION_RECOMMEND: {
                GoodsRowHolder cell;
                if (convertView == null) {
                    convertView = new GoodsRowHolder(context, 0).build();
                }
                cell = (GoodsRowHolder) convertView.getTag();
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(data.optString(KEY_ITEMS_TITLE));
                convertView.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, GoodsListActivity.class);
                        intent.putExtra("title", data.optString(KEY_ITEMS_TITLE));
                        // NEW sends sort=new and RECOMMEND sends isRecommend=true. HOT and CANCEL
                        // both send sort=hot, and CANCEL also adds cancel_id, read from the
                        // model's channel_id key rather than KEY_CHANNEL_ID.
                        if (viewType == VIEW_TYPE_GOODS_SECTION_NEW) {
                            intent.putExtra("sort", "new");
                        } else if (viewType == VIEW_TYPE_GOODS_SECTION_RECOMMEND) {
                            intent.putExtra("isRecommend", true);
                        } else {
                            intent.putExtra("sort", "hot");
                            if (viewType == VIEW_TYPE_GOODS_SECTION_CANCEL) {
                                intent.putExtra("cancel_id", data.optString("channel_id"));
                            }
                        }
                        context.startActivity(intent);
                    }
                });
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems);
                // New-goods sections hide the more button, the background and the divider.
                if (viewType == VIEW_TYPE_GOODS_SECTION_NEW) {
                    convertView.findViewById(R.id.bottom_more).setVisibility(View.GONE);
                    convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                return convertView;
            }
            case VIEW_TYPE_MERCHANT_LIST:
            case VIEW_TYPE_MERCHANT_LIST_ALT: {
                MerchantListCell cell;
                if (convertView == null) {
                    convertView = new MerchantListCell(context, 0).build();
                }
                cell = (MerchantListCell) convertView.getTag();
                String title = data.optString(KEY_ITEMS_TITLE);
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(title);
                // The plain merchant list uses the fixed merchant-list string as the next screen's
                // title, while the alternate type reuses this section's own title.
                final String listTitle = viewType == VIEW_TYPE_MERCHANT_LIST
                        ? context.getString(R.string.eshop_merchant_list) : title;
                convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ActivityListActivity.createIntent(context, listTitle, ActivityListActivity.CategoryType.Merchants);
                        context.startActivity(intent);
                    }
                });
                JSONArray subItems = data.optJSONArray(KEY_ITEMS);
                cell.bind(subItems);
                return convertView;
            }
            // Type 7 breaks out to the fallback at the end of getView. Type 19 has no case and
            // reaches the same fallback.
            case VIEW_TYPE_7:
                break;
            case VIEW_TYPE_PLAZA_MENU: {
                // The menu ignores the row model and rebuilds its labels and icons on every call.
                // The two lists are kept in matching order, so index i of listItems pairs with
                // index i of iconIds: popular with hot, new with new, shop with store, and type
                // with classify.
                ArrayList<String> listItems = new ArrayList<String>();
                ArrayList<Integer> iconIds = new ArrayList<Integer>();
                listItems.add(context.getString(R.string.plaza_item_popular));
                listItems.add(context.getString(R.string.plaza_item_new));
                listItems.add(context.getString(R.string.plaza_item_shop));
                listItems.add(context.getString(R.string.plaza_item_type));

                iconIds.add(R.drawable.icon_goods_hot);
                iconIds.add(R.drawable.icon_goods_new);
                iconIds.add(R.drawable.icon_goods_store);
                iconIds.add(R.drawable.icon_goods_classify);

                PlazaMenuCell cell;
                if (convertView == null) {
                    convertView = new PlazaMenuCell(context, 0).build();
                }
                cell = (PlazaMenuCell) convertView.getTag();
                cell.bindItems(listItems, iconIds);
                return convertView;
            }
            case VIEW_TYPE_DAILY_ARTICLE: {
                DailyArticleCell cell;
                if (convertView == null) {
                    convertView = new DailyArticleCell(context, 0).build();
                }
                cell = (DailyArticleCell) convertView.getTag();
                // Like the activity rows, the cell gets the whole array and the position, along
                // with a new PositionHolder on each bind.
                cell.bindArticle(dataArray, position, new DailyArticleCell.PositionHolder());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = DailyArticleDetailActivity.createIntent(context, CommunityServiceAdapter.this.dataArray.optJSONObject(position), CommunityServiceAdapter.this.dataArray.optJSONObject(position).optString("id"));
                        context.startActivity(intent);
                    }
                });
                // The cell's listener is reset on each bind. It reads actionListener only when an
                // action fires, so a later change to actionListener also applies to rows that are
                // already built, and a null one is skipped.
                cell.setListener(new DailyArticleCell.OnArticleActionListener() {
                    @Override
                    public void onArticleAction(int position, int artcleId) {
                        if (actionListener != null) {
                            CommunityServiceAdapter.this.actionListener.onArticleAction(position, artcleId);
                        }
                    }
                });
                // INVISIBLE rather than GONE hides the divider on the first row but keeps its
                // space. Every later row shows it.
                convertView.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                return convertView;
            }
        }
        // Reached for 7, 19 and any other unmatched type: it returns the recycled view unchanged
        // if one was given, and otherwise a blank one.
        return convertView != null ? convertView : new View(context);
    }
}

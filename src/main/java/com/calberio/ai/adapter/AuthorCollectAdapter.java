/*
 * Fills a list that mixes article rows with activity rows. It reads each row's JSON object from
 * the inherited dataArray and uses the row's CellViewType field to pick the layout. getView builds
 * a fresh cell view on every call, restyles a few of its children and binds the row data. It then
 * wires a tap to one of two paths: article rows report to the inherited itemClickListener and may
 * open the article detail screen, while activity rows open the activity class detail screen. All
 * article rows share one PositionHolder passed to bindArticle.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.widget.ActivityCellHolder;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.widget.daily.DailyArticleCell;
import com.utils.DensityUtils;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class AuthorCollectAdapter extends BaseAdapter {
    public static final int TYPE_ARTICLE_HEADER = 10;
    public static final int TYPE_ACTIVITY_HEADER = 20;
    public static final int TYPE_ACTIVITY_ITEM = 30;
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    public static final String KEY_ITEMS = "items";

    /**
     * One holder is handed to every article row's bindArticle call, so anything the cell keeps in
     * it is shared across rows rather than held per row.
     */
    private DailyArticleCell.PositionHolder sharedState = new DailyArticleCell.PositionHolder();

    public AuthorCollectAdapter(Context c) {
        super(c);
    }

    @Override
    public int getCount() {
        if (dataArray == null)
            return 0;
        return dataArray.length();
    }
    /**
     * Returns TYPE_ARTICLE_HEADER when the list is empty, the row is not a JSON object or it has
     * no CellViewType. Otherwise the raw number is returned, so a row with CellViewType 30 is
     * drawn as an activity item and a value such as 5 matches no branch in getView.
     */
    @Override
    public int getItemViewType(int position) {
        if (dataArray == null || dataArray.length() <= 0)
            return TYPE_ARTICLE_HEADER;
        JSONObject json = dataArray.optJSONObject(position);
        if (json == null) return TYPE_ARTICLE_HEADER;
        if (json.has(KEY_CELL_VIEW_TYPE))
            return json.optInt(KEY_CELL_VIEW_TYPE);
        return TYPE_ARTICLE_HEADER;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // 获取当前的View类型
        int viewType = getItemViewType(position);

        if (viewType==TYPE_ARTICLE_HEADER) {
            // 主 Cell Holder
            DailyArticleCell cell;

            // 每次都新建视图，不复用 convertView（其类型可能不同）
            v = new DailyArticleCell(context, 0).createView();

            // The cast reads back the DailyArticleCell that createView left as the new view's tag.
            cell = (DailyArticleCell) v.getTag();
            TextView typeBtn=(TextView)v.findViewById(R.id.tv_article_cate_title);
            typeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
            typeBtn.setTextColor(Color.parseColor("#282828"));
            typeBtn.setBackgroundResource(R.drawable.daily_click_bg);
            TextView morebtn=(TextView)v.findViewById(R.id.tv_more);
            morebtn.setBackgroundResource(R.drawable.daily_click_bg);
            morebtn.setText("更多");

            View more=v.findViewById(R.id.bottom_more_divider);
            // Replaces the bottom divider's layout params with full width and a height of 0.5 dp
            // converted to pixels.
            LinearLayout.LayoutParams params_more=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context,0.5f));
            more.setLayoutParams(params_more);

            cell.bindArticle(dataArray, position, sharedState);

            // Cell actions go to itemClickListener with the cell's own index and action code, and
            // they are dropped when no listener is set.
            cell.setListener(new DailyArticleCell.OnArticleActionListener() {
                @Override
                public void onArticleAction(int index, int action) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(index, action);
                    }
                }


            });
            View divider = v.findViewById(R.id.top_divider);
            // INVISIBLE rather than GONE hides the first row's top divider but keeps its layout
            // space.
            divider.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured as final, so the tap refers to the row this view was
                    // built for, and the JSON is read again from dataArray at tap time.
                    openArticleDetail(position, dataArray.optJSONObject(position));
                }
            });
            return v;
        }
        else if (viewType == TYPE_ACTIVITY_HEADER || viewType == TYPE_ACTIVITY_ITEM) {
            ActivityCellHolder cell;

            // 每次都新建视图，不复用 convertView（其类型可能不同）
            v = new ActivityCellHolder(context, 0).createView();

            // setTextSize without a unit uses sp, so the activity header title gets the same 22 sp
            // as the article header title.
            cell = (ActivityCellHolder) v.getTag();
            ((TextView)v.findViewById(R.id.tv_activity_header_title)).setTextSize(22);
            ((TextView)v.findViewById(R.id.tv_activity_header_title)).setTextColor(Color.parseColor("#282828"));
            ((TextView)v.findViewById(R.id.btn_more_article)).setText("更多");
                v.findViewById(R.id.bg_view).setBackgroundColor(Color.parseColor("#e5e5e5"));
                v.findViewById(R.id.bg_view).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context,0.5f)));

            // Passes the raw type, 20 or 30, so the holder can tell a header row from an item row
            // before binding.
            cell.setCellType(viewType);
            cell.bindItem(dataArray, position);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the class detail screen with the row's id, the whole row object and
                    // its numeric type field.
                    Intent intent = ActivityClassDetailActivity.createIntent(context, dataArray.optJSONObject(position).optString("id"), dataArray.optJSONObject(position),dataArray.optJSONObject(position).optInt("type"));
                    context.startActivity(intent);
                }
            });
            return v;
        }
        // Any other type returns the convertView that was passed in, unchanged.
        return v;
    }
    /**
     * Reports the tap as action 0 first and lets the listener veto navigation: if
     * onItemIntercepted returns true, no screen opens. Without a listener, the detail screen opens
     * every time, keyed by the row's id.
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
}

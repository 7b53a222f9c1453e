package com.calberio.ai.community.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity or course row, with the section header ("CATE_TITLE_TAG", "more" to the full list)
 * when the row carries one and the section divider when it carries "CATE_BOTTOM_DIVIDER".
 */
public class ActivityCellHolder extends BaseCellHolder {

    /** Header cell type of AuthorCollectAdapter: the header shows even without a title tag. */
    private static final int CELL_TYPE_HEADER = 20;
    /** Source type of the coupon pages: "more" lists the activities a coupon applies to. */
    private static final int SOURCE_COUPON = 23;

    private int cellType;
    private int sourceType;
    private int viewType;

    public ActivityCellHolder(Context context, int layoutRes) {
        super(context, layoutRes == 0 ? R.layout.listcell_activity_item : layoutRes);
    }

    public View getRootView() {
        return rootView;
    }

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void bind(JSONArray items, int position) {
        JSONObject item = items == null ? null : items.optJSONObject(position);
        if (item == null) {
            return;
        }
        final String title = item.optString("CATE_TITLE_TAG");
        View header = rootView.findViewById(R.id.header_layout);
        if (!TextUtils.isEmpty(title) || cellType == CELL_TYPE_HEADER) {
            header.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.tv_activity_header_title)).setText(title);
            rootView.findViewById(R.id.btn_more_article).setOnClickListener(v -> openMore(item));
        } else {
            header.setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(item.optString("name", item.optString("title")));
        String time = item.optString("start_time");
        String address = item.optString("address");
        ((TextView) rootView.findViewById(R.id.tv_info)).setText(TextUtils.isEmpty(address) ? time : time + " " + address);
        String prices = item.optString("prices");
        ((TextView) rootView.findViewById(R.id.tv_price)).setText(TextUtils.isEmpty(prices) ? "" : "HK$" + prices);
        ImageLoader2.loadImage(item.optString("img", item.optString("cover")), (ImageView) rootView.findViewById(R.id.iv_cover));
        rootView.findViewById(R.id.divider).setVisibility(item.optBoolean("CATE_BOTTOM_DIVIDER") ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bg_view).setVisibility(item.optBoolean("line") ? View.GONE : View.VISIBLE);
    }

    public void bindActivity(JSONArray items, int position) {
        bind(items, position);
    }

    public void bindItem(JSONArray items, int position) {
        bind(items, position);
    }

    /**
     * The full list of the section: the coupon's activities on coupon pages, else the area's
     * activities or courses of the row's type.
     */
    private void openMore(JSONObject item) {
        String listTitle = item.optString("listTitle", item.optString("CATE_TITLE_TAG"));
        if (sourceType == SOURCE_COUPON) {
            context.startActivity(ActivityListActivity.createIntent(context, listTitle, ActivityListActivity.CategoryType.CouponActivity)
                    .putExtra("coupon_id", item.optString("coupon_id")));
        } else {
            context.startActivity(ActivityListActivity.createIntentWithType(context, listTitle,
                    ActivityListActivity.CategoryType.ActivityCurriculum, item.optString("areaCode"), item.optInt("type")));
        }
    }
}

/*
 * Shows one video programme as a header above a paged list of its videos. The header holds the
 * cover, a localized name and intro, counts, like and bookmark toggles, a tag flow and a sort
 * switch. onCreate builds the header and the list, then starts a refresh. The list's refresh and
 * load-more callbacks set page and isRefreshing and call requestVideoList, passing this activity
 * as the listener; onResult2 handles the TaskType_Video_Programme_Info results. A refresh replaces
 * programme and videos and rebinds the header, while a load-more merges the new page into videos.
 * Like and bookmark clicks change the shared programme JSON first, redraw, then send the
 * interaction request.
 */
package com.calberio.ai.vod;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vod.dialog.VodQrCodeDialog;
import com.calberio.ai.vod.weight.VodItemViewHolder;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.RoundCornerImageView;
import com.utils.widget.ZFlowLayout;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:视频专题
 */

public class VodProgrammeDetailActivity extends BaseActivity {

    // 视图
    private FullListView listView;
    private BaseAdapter adapter;
    private TextView titleView;
    // headview
    private View headView;
    private RoundCornerImageView coverImage;
    private TextView nameView, introView, tipView, likeView, bookmarkView, shareView, sortView;
    private TextView emptyView;
    private ImageView sortImage;
    private ZFlowLayout tagLayout;
    private List<View> tagViews;

    // 数据
    private JSONArray videos, tagItems;
    /**
     * page is 1-based and is reset on refresh. pageSize is sent with each request and also
     * compared with the size of the returned page to decide whether load-more stays enabled.
     * sortOrder alternates between 1 and 2 in toggleSortOrder.
     */
    private int page = 1, pageSize = 10, sortOrder = 1;
    /**
     * True for a refresh and false for a load-more; onResult2 reads it to choose between replacing
     * the data and rebinding the header, or merging a new page.
     */
    private boolean isRefreshing;
    private String programmeId;
    /**
     * Programme info from the latest refresh response; the like and bookmark handlers change it in
     * place so the header shows the new state before the server answers.
     */
    private JSONObject programme;

    private void initView() {
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.WHITE);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.vod_programme);

        // Inflated without a parent because initListView adds it to the list as a header view.
        headView = LayoutInflater.from(this).inflate(R.layout.layout_vod_programme_headview, null);
        emptyView = headView.findViewById(R.id.null_tv);
        coverImage = headView.findViewById(R.id.imageView);
        coverImage.setRounds(DensityUtils.dp2px(context, 8.0F));
        coverImage.setAllRounds(true);
        nameView = headView.findViewById(R.id.name_tv);
        introView = headView.findViewById(R.id.resume_tv);
        tipView = headView.findViewById(R.id.tip_tv);
        likeView = headView.findViewById(R.id.like_tv);
        bookmarkView = headView.findViewById(R.id.bookmark_tv);
        tagLayout = headView.findViewById(R.id.tag_class_layout);
        shareView = headView.findViewById(R.id.share_tv);
        sortView = headView.findViewById(R.id.sort_tv);
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips sortOrder and its icon before the refresh starts, so the next request
                // carries the new order.
                toggleSortOrder();
                listView.startRefresh();
            }
        });
        sortImage = headView.findViewById(R.id.sort_img);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the programme's qrcode and the name as currently displayed to the share
                // dialog.
                new VodQrCodeDialog(context, programme.optString("qrcode"), nameView.getText().toString(), 2).show();
            }
        });
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onPositionChanged(int position) {

            }

            @Override
            public void onRefresh() {
                // Back to the first page; isRefreshing makes onResult2 replace the list and rebind
                // the header from the new programmeInfo.
                page = 1;
                isRefreshing = true;
                requestVideoList();
            }

            @Override
            public void onLoadMore() {
                // Next page; its videos are appended to the existing array in onResult2.
                page += 1;
                isRefreshing = false;
                requestVideoList();
            }
        });

        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // New holder only when there is no view to reuse; the cast below reads the
                    // holder back from the view's tag, so getView needs the view's tag to hold its
                    // VodItemViewHolder.
                    VodItemViewHolder itemViewHolder = new VodItemViewHolder(context, 0);
                    convertView = itemViewHolder.getView();
                }
                VodItemViewHolder holder = (VodItemViewHolder) convertView.getTag();
                holder.setProgrammeMode(true);
                // dataArray is the array given to adapter.setData in onResult2.
                holder.setData(dataArray.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.addHeadView(headView);
        // Kept hidden until bindProgramme has real programme data to show.
        headView.setVisibility(View.GONE);
    }

    // 显示标签列表
    private void buildTags() {
        // Tags are rebuilt from scratch on each bind, in order: phaseNames, subjectName, each
        // categoryList entry, then each unitList entry. Empty strings are skipped only for the
        // first two. Example: phaseNames "A", subjectName "", categoryList ["x","y"] gives the
        // three tags A, x, y.
        tagItems = new JSONArray();
        try {
            if (!TextUtils.isEmpty(programme.optString("phaseNames"))) {
                JSONObject obj = new JSONObject();
                obj.put("name", programme.optString("phaseNames"));
                tagItems.put(obj);
            }
            if (!TextUtils.isEmpty(programme.optString("subjectName"))) {
                JSONObject obj = new JSONObject();
                obj.put("name", programme.optString("subjectName"));
                tagItems.put(obj);
            }
            if (programme.optJSONArray("categoryList") != null && programme.optJSONArray("categoryList").length() > 0) {
                for (int i = 0; i < programme.optJSONArray("categoryList").length(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", programme.optJSONArray("categoryList").optString(i));
                    tagItems.put(obj);
                }
            }
            if (programme.optJSONArray("unitList") != null && programme.optJSONArray("unitList").length() > 0) {
                for (int i = 0; i < programme.optJSONArray("unitList").length(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", programme.optJSONArray("unitList").optString(i));
                    tagItems.put(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All tags are laid out first so the flow layout can measure how many lines they need.
        tagViews = new ArrayList<>();
        for (int i = 0; i < tagItems.length(); i++) {
            TextView label = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            label.setText(tagItems.optJSONObject(i).optString("name"));
            label.setBackground(DrawableUtils.getRoundStrokeDrawable(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(label);
        }
        tagLayout.setChildren(tagViews);
        tagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback so the line check runs once per build, after
                // layout has measured real widths.
                tagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int totalline = tagLayout.getLineCount();
                int twoLineViewCount = tagLayout.getTwoLineViewCount();
                int expandLineViewCount = tagLayout.getExpandLineViewCount();

                // With more than two lines, the tags are replaced by the collapsed view; with two
                // or fewer, every tag stays visible and no toggle label is added.
                if (totalline > 2) {
                    showCollapsedTags(twoLineViewCount, expandLineViewCount);
                }
            }
        });
    }

    // 展开标签显示
    private void showExpandedTags(final int twoLineViewCount, final int expandLineViewCount) {
        // Reuses the shared tagViews list: it shows the first expandLineViewCount tags and ends
        // with a retract label.
        tagViews.clear();
        for (int i = 0; i < expandLineViewCount; i++) {
            TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            label.setText(tagItems.optJSONObject(i).optString("name"));
            label.setBackground(DrawableUtils.getRoundStrokeDrawable(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(label);
        }

        TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        label.setText(R.string.vod_retract);
        label.setTextColor(Color.parseColor("#00ade1"));
        // Retract switches back with the same counts, so no new layout pass is needed to toggle.
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollapsedTags(twoLineViewCount, expandLineViewCount);
            }
        });
        tagViews.add(label);
        tagLayout.setChildren(tagViews);
    }

    // 收缩标签显示
    private void showCollapsedTags(final int twoLineViewCount, final int expandLineViewCount) {
        // Shows only the tags that fit in two lines, plus a read-more label that opens the
        // expanded view with the same counts.
        tagViews.clear();
        for (int i = 0; i < twoLineViewCount; i++) {
            TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            label.setText(tagItems.optJSONObject(i).optString("name"));
            label.setBackground(DrawableUtils.getRoundStrokeDrawable(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(label);
        }

        TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        label.setText(R.string.vod_read_more);
        label.setTextColor(Color.parseColor("#00ade1"));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedTags(twoLineViewCount, expandLineViewCount);
            }
        });
        tagViews.add(label);
        tagLayout.setChildren(tagViews);
    }

    // 显示专题信息
    private void bindProgramme() {
        // Nothing is bound until a refresh response has carried programmeInfo.
        if (programme == null) {
            return;
        }
        headView.setVisibility(View.VISIBLE);
        ImageLoader2.loadRoundedImage(programme.optString("coverImage"),coverImage,0,R.drawable.bg_topic_hor_null);
        // Chinese locale uses name and introduction; every other locale uses the En fields.
        if (RequestParams.isChineseLocale(this)) {
            nameView.setText(programme.optString("name"));
            introView.setText(programme.optString("introduction"));
        } else {
            nameView.setText(programme.optString("nameEn"));
            introView.setText(programme.optString("introductionEn"));
        }
        // Missing counts default to "0". Example: videoCount 12 and viewCount 300 give "12
        // <videos> • 300<seen>".
        tipView.setText(new StringBuilder().append(programme.optString("videoCount", "0")).append(" ")
                .append(context.getString(R.string.vod_videos)).append(" \u2022 ")
                .append(programme.optString("viewCount", "0")).append(context.getString(R.string.vod_seen_num)).toString());
        headView.findViewById(R.id.programme_label).setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#00b3f5"), 7));
        // Both state updates read programme and reattach their click listeners, so they must run
        // after programme is set.
        updateLikeState();
        updateBookmarkState();
        buildTags();
    }

    private void requestVideoList() {
        // Built from the current page, pageSize and sortOrder, so callers set these before
        // calling.
        HashMap<String, Object> params = RequestParams.videoProgrammeInfoParams(programmeId, page, pageSize, sortOrder);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestInteraction(int likeOrCollect) {
        // Callers pass 1 for a like and 2 for a bookmark.
        HashMap<String, Object> params = RequestParams.buildProgrammeLikeOrCollectParams(likeOrCollect, programmeId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    public void updateBookmarkState() {
        Drawable drawable;
        String text;
        // Only collectStatus 1 shows as saved; any other value, including the 2 set when unsaving,
        // shows as unsaved.
        if (programme.optInt("collectStatus") == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_on);
            text = getString(R.string.vod_saved);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_off);
            text = getString(R.string.vod_save);
        }
        bookmarkView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        bookmarkView.setText(text);
        // Reattached on every update. A click maps 1 to 2 and any other value to 1, redraws, then
        // sends the bookmark request.
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    programme.put("collectStatus", programme.optInt("collectStatus") == 1 ? 2 : 1);
                    updateBookmarkState();
                    requestInteraction(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void updateLikeState() {
        Drawable drawable = programme.optInt("likeStatus") == 1 ? getResources().getDrawable(R.drawable.icon_vod_like_on) : getResources().getDrawable(R.drawable.icon_vod_like_off);
        likeView.setText("" + programme.optInt("likeCount", 0));
        likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Count follows the toggle locally. Example: liked with 5 gives 4 and
                    // likeStatus 2; not liked with 5 gives 6 and likeStatus 1. A liked count of 0
                    // stays 0.
                    int count = programme.optInt("likeCount");
                    if (programme.optInt("likeStatus") == 1) {
                        count = count > 0 ? count - 1 : count;
                    } else {
                        count += 1;
                    }
                    programme.put("likeStatus", programme.optInt("likeStatus") == 1 ? 2 : 1);
                    programme.put("likeCount", count);
                    updateLikeState();
                    requestInteraction(1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void toggleSortOrder() {
        // Alternates between 1 (down icon) and 2 (up icon).
        if (sortOrder == 1) {
            sortOrder = 2;
            sortImage.setImageResource(R.drawable.icon_sort_up);
        } else {
            sortOrder = 1;
            sortImage.setImageResource(R.drawable.icon_sort_down);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // Stops the refresh indicator for every result, errors included.
        listView.stopRefresh();
        if (object instanceof Error) {
            // On error the dialog's confirm closes the activity.
            showMessageDialog(((Error) object).getMessage(), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }
        JSONObject jsonObject = object instanceof JSONObject ? (JSONObject) object : null;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Video_Programme_Info:
                    JSONArray array = jsonObject.optJSONArray("videos");
                    if (isRefreshing) {
                        // A refresh takes programme from the response; if programmeInfo is absent,
                        // bindProgramme returns without showing the header.
                        programme = jsonObject.optJSONObject("programmeInfo");
                        bindProgramme();
                        videos = array;
                    } else {
                        // Load-more appends the new page to the videos already shown.
                        videos = CommonUtils.mergeJSONArray(videos, array);
                    }
                    // A full page means more may exist. Example with pageSize 10: 10 items keep
                    // load-more on; 7 or a missing array turn it off.
                    if (array != null && array.length() == pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    // The empty message lives in the header view, so it shows only once the header
                    // has been made visible.
                    adapter.setData(videos);
                    // 显示列表为空的页面
                    if (videos == null || videos.length() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_programme_detail);
        setTopPaddingHeight(getColor(R.color.vod_bg));
        // The "id" extra identifies the programme for both the list and the interaction requests.
        programmeId = getIntent().getStringExtra("id");
        initView();
        initListView();
        // The first load goes through the refresh path, which also binds the header.
        listView.startRefresh();
    }
}

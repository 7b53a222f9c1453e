/*
 * Shows one dynamic post of an activity: a header with its media grid, text, collector avatars and
 * counters, above a paged list of comments. On create it reads the post and activity objects from
 * LessonCache, fills the title bar and counters from that cached post, and starts loading the
 * list. The list's refresh callback requests page 1 of comments and the post detail, and its
 * load-more callback requests the next comment page. Both responses arrive in onResult2, which
 * merges comment pages or passes the detail to showDynamicDetail, which replaces dynamicData. Like
 * and collect taps change dynamicData locally, redraw, then send a request with no result
 * listener.
 */
package com.calberio.ai.dreamstarter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.dreamstarter.weight.CommentAdapter;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.StaticGridView;
import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamStarterDynamicDetailActivity extends BaseActivity {
    /**
     * Starts as the cached post, is replaced by the server copy in showDynamicDetail, and is
     * changed in place by like and collect taps; every counter and toggle on screen reads from it.
     */
    private JSONObject dynamicData;
    /**
     * Comment pages gathered so far: replaced on refresh, extended on load more.
     */
    private JSONArray commentList;
    private FullListView listView;
    private TextView likeTv;
    private TextView commentTv;
    private TextView viewTv;
    private TextView collectTv;
    private TextView addCommentTv;
    private TextView editTv;
    private BaseAdapter commentAdapter;
    /**
     * Set by whichever list callback fired last; onResult2 uses it to choose replace or merge, and
     * whether a failed comment request rolls pageIndex back.
     */
    private boolean refreshing;
    /**
     * One-based page number; pageSize below is also the threshold for offering another page.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    private View headView;
    private JSONObject activityInfo;
    /**
     * Assigned each time showDynamicDetail rebuilds the media grid; Event_DS_Collect edits the
     * data held by this latest adapter.
     */
    BaseAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_dynamic_detail);
        // initData must run first because initView reads dynamicData.
        initData();
        // The header must exist before initView, since initView calls refreshCollectState, which
        // looks up views inside headView.
        initHeadView();
        initView();
        initListView();
        listView.startLoading();
    }

    private void initHeadView(){
        // Inflated with no parent so it can be attached as the list header; it stays hidden until
        // the first detail response makes it visible.
        headView = LayoutInflater.from(context).inflate(R.layout.layout_dynamic_detail_head, null);
        headView.setVisibility(View.GONE);
    }

    private void initData() {
        // Both objects must be cached before this screen opens; a null post makes initView throw
        // on its first optString call.
        dynamicData = LessonCache.getDynamicInfo();
        activityInfo = LessonCache.getActivityInfo();
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // Refresh resets to page 1 and reloads the detail too; refreshing set to true
                // makes onResult2 replace the list instead of appending.
                refreshing = true;
                pageIndex = 1;
                loadComments();
                loadDynamicDetail();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // The page is advanced before the request; onResult2 undoes this if the request
                // fails.
                pageIndex += 1;
                loadComments();
            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        commentAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The holder is read back from the view's tag below, so createView must store
                    // the CommentAdapter there.
                    convertView = new CommentAdapter(context, 0).createView();
                }
                CommentAdapter hold = (CommentAdapter) convertView.getTag();
                hold.setNoTopMargin(true);
                // The holder gets the whole array plus the position and picks its own item.
                hold.bindCommentItem(dataArray, position);
                return convertView;
            }
        };
        listView.setAdapter(commentAdapter);
        listView.addHeaderView(headView);
    }

    private void loadComments() {
        // Comments are keyed by the activity id and this post's id, with the current page and
        // size.
        HashMap<String, Object> params = RequestParams.createActivityCommentListParams(activityInfo.optString("id"), dynamicData.optString("id"), pageIndex, pageSize);
        // Passing this as listener routes the result to onResult2.
        RequestParams.getInstance(context).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object param) {
        super.onResult2(taskType, param);
        // Runs for every result, including detail responses and errors, so the loading indicator
        // always stops.
        listView.finishLoading();
        if (param instanceof Error) {
            // Only a failed load-more comment page is rolled back: page 2 fails, pageIndex returns
            // from 2 to 1, and the next load more asks for page 2 again.
            if (taskType == ApiTask.TaskType.TaskType_DSLA_Activity_Comment_List && !refreshing) {
                pageIndex -= 1;
            }
            openNoticeLink(((Error) param).getMessage());
            return;
        }
        JSONObject data = null;
        if (param instanceof JSONObject) {
            data = (JSONObject) param;
        }
        // Results that are not a JSONObject are ignored without touching the list.
        if (data == null) {
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_Comment_List:
                // Example: a refresh returning 20 records sets the list to those 20, and a later
                // page of 5 merges into 25.
                JSONArray jsonArray = data.optJSONArray("records");
                if (refreshing) {
                    commentList = jsonArray;
                } else {
                    //加上上拉刷新
                    commentList = CommonUtils.mergeJsonArrays(commentList, jsonArray);
                }
                // A full page suggests more data. 20 records keeps load more on, while 7, or a
                // missing array, turns it off.
                if (jsonArray != null && jsonArray.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                commentAdapter.setData(commentList);
                break;
            case TaskType_DSLA_Activity_Dynamic_Detail:
                showDynamicDetail(data);
                break;
        }
    }

    private void requestLike(String id, boolean like) {
        // The like request carries type 1, the post id and a 1 or 0 flag; a null listener means
        // nothing here reacts to its outcome.
        HashMap<String, Object> maps = RequestParams.dslaActivityLikeParams(1, id, like ? 1 : 0);
        RequestParams.getInstance(context).startTask(maps, null);
    }

    private void loadDynamicDetail() {
        // The detail is fetched by post id, and the response reaches showDynamicDetail through
        // onResult2.
        HashMap<String, Object> params = RequestParams.dslaActivityDynamicDetailParams(dynamicData.optString("id"));
        RequestParams.getInstance(context).startTask(params, this);
    }

    private void showDynamicDetail(JSONObject data) {
        // The edit button appears only when the server reports editDynamicAuth as 1.
        if(data.optInt("editDynamicAuth") == 1){
            editTv.setVisibility(View.VISIBLE);
        }else{
            editTv.setVisibility(View.GONE);
        }
        headView.setVisibility(View.VISIBLE);
        // From here on, like and collect taps change this server copy, not the cached one.
        dynamicData = data;
        viewTv.setText(data.optString("viewNum"));
        refreshLikeState();
        refreshCollectState();
        // three columns across the screen, minus 56dp of horizontal spacing
        int imgWidth = (ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 56.0F)) / 3;
        NoScrollGridView gridView = headView.findViewById(R.id.gridView);
        // A new grid adapter is built on every detail load, and the field keeps the newest one.
        gridView.setAdapter(gridAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_ds_grid_image, null);
                }
                ImageView imageView = convertView.findViewById(R.id.image);
                TextView videoDurationTv = convertView.findViewById(R.id.duration_tv);
                // Each cell is forced to an imgWidth square; on a 1080px screen at 3x density,
                // 56dp is 168px, giving (1080-168)/3 = 304px.
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgWidth));
                JSONObject bean = dataArray.optJSONObject(position);
                imageView.setBackgroundColor(Color.GRAY);
                // dataType 1 loads the media url directly, and every other type loads its
                // coverImg.
                if (bean.optInt("dataType") == 1) {
                    ImageLoader2.loadImage(bean.optString("url"), imageView);
                } else {
                    ImageLoader2.loadImage(bean.optString("coverImg"), imageView);
                }
                // Only dataType 2 shows the duration badge; recycled cells need both branches to
                // reset visibility.
                if (bean.optInt("dataType") == 2) {
                    videoDurationTv.setVisibility(View.VISIBLE);
                    videoDurationTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#55000000"), 50));
                    videoDurationTv.setText(bean.optString("duration"));
                } else {
                    videoDurationTv.setVisibility(View.GONE);
                }
                // Tapping any cell passes every item in the grid, not just the tapped one, with
                // the tapped position as the start index in the viewer.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PhotoViewerActivity.class);
                        ArrayList<MediaBean> mediaBeanList = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            // This bean shadows the outer one and walks the whole array.
                            JSONObject bean = dataArray.optJSONObject(i);
                            MediaBean mediaBean = new MediaBean();
                            mediaBean.setId(bean.optString("id"));
                            mediaBean.setUrl(bean.optString("url"));
                            mediaBean.setSort(bean.optInt("sort"));
                            // Numeric 1/0 flags from the server become booleans here.
                            mediaBean.setCover(bean.optInt("isCover") == 1);
                            mediaBean.setCollect(bean.optInt("isCollect") == 1);
                            mediaBean.setDataType(bean.optInt("dataType"));
                            mediaBean.setFileName(bean.optString("fileName"));
                            mediaBean.setDuration(bean.optString("duration"));
                            mediaBean.setCoverImg(bean.optString("coverImg"));
                            mediaBeanList.add(mediaBean);
                        }
                        intent.putParcelableArrayListExtra("mediaList", mediaBeanList);
                        intent.putExtra("position", position);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                    }
                });
                return convertView;
            }
        });
        JSONArray imageList = data.optJSONArray("resourcesDtos");
        // A missing or empty media list hides the grid.
        if (imageList == null || imageList.length() == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            gridAdapter.setData(imageList);
        }
        TextView contentTv = headView.findViewById(R.id.content_tv);
        // optString gives an empty string for a missing key, so missing content also hides the
        // text.
        if (!TextUtils.isEmpty(data.optString("content"))) {
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(data.optString("content"));
        } else {
            contentTv.setVisibility(View.GONE);
        }
        JSONArray userImgList = data.optJSONArray("userHeadImgs");
        StaticGridView grid_load = headView.findViewById(R.id.grid_load);
        grid_load.setAdapter(new BaseAdapter(this) {


            @Override
            public int getCount() {
                // A missing avatar array counts as zero cells.
                return userImgList == null ? 0 : userImgList.length();
            }

            @Override
            public Object getItem(int position) {
                return userImgList == null ? 0 : userImgList.optJSONObject(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.cell_daily_detail_watch_head, null);
                }

                ImageLoader2.loadImage(userImgList.optString(position), ((ImageView) convertView.findViewById(R.id.iv_head_item)), ImageLoader2.STYLE_HEAD);

                return convertView;
            }
        });
        // The avatar strip gets one column per avatar, each 31dp wide and 26dp tall: 4 avatars
        // make 4 columns 124dp wide.
        int count = userImgList != null ? userImgList.length() : 0;
        grid_load.setNumColumns(count);
        int width = DensityUtils.dpToPx(this, 31.0F) * count;
        grid_load.setLayoutParams(new LinearLayout.LayoutParams(width, DensityUtils.dpToPx(this, 26.0F)));
        // This view is looked up in the activity layout, not in headView.
        View viewMoreUser = findViewById(R.id.view_more_user);
        viewMoreUser.setVisibility(View.VISIBLE);
        ((TextView) headView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.ds_follow_collect_text), data.optString("collectNum")));
        // The more-users entry shows only above 6 collectors, which overrides the visibility set
        // just above: 6 hides it and 7 shows it.
        if (data.optInt("collectNum") > 6) {
            viewMoreUser.setVisibility(View.VISIBLE);
        } else {
            viewMoreUser.setVisibility(View.GONE);
        }
        refreshCollectState();
        TextView commentTitleTv = headView.findViewById(R.id.comment_title_tv);
        // The title shows the count in parentheses, such as "(12)" for commentNum 12.
        commentTitleTv.setText(getString(R.string.ds_dynamic_comment) + "(" + data.optString("commentNum") + ")");
        // This local is the header's own add-comment button, separate from the bottom one bound in
        // initView.
        TextView addCommentTv = headView.findViewById(R.id.add_comment_tv);
        addCommentTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#00B3F5"), 50));
        addCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCommentPage();
            }
        });
        // The bottom comment counter is refreshed from the server copy of the post.
        commentTv.setText(dynamicData.optString("commentNum"));
    }

    private void openAddCommentPage(){
        Intent intent = new Intent(context, DreamStarterAddCommentActivity.class);
        intent.putExtra("pageType",2);
        // The comment screen is opened for a result with request code 101 and pageType 2.
        startActivityForResult(intent,101);
    }

    /**
     * Redraws both collect controls from dynamicData: the bottom-bar counter and the header
     * button. It then rebinds their listeners, so each tap sees the state from the last redraw.
     */
    private void refreshCollectState() {
        collectTv.setText(dynamicData.optString("collectNum"));
        TextView tvNum = headView.findViewById(R.id.tv_num);
        tvNum.setText(String.format(getString(R.string.ds_follow_collect_text), dynamicData.optString("collectNum")));
        LinearLayout llCollectBtn = headView.findViewById(R.id.collect_btn);
        ImageView collectImg = headView.findViewById(R.id.collect_img);
        // This local shadows the field; this.collectTv below is the bottom-bar counter and
        // collectTv is the header label.
        TextView collectTv = headView.findViewById(R.id.collect_tv);
        // Captured by both listeners, so a tap toggles relative to what is currently drawn.
        boolean collect = dynamicData.optInt("isCollect") == 1;
        if (collect) {
            this.collectTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_collect_pre), null, null);
            this.collectTv.setTextColor(Color.parseColor("#00B3F5"));
            llCollectBtn.setBackground(DrawableUtils.createStrokeDrawable(context, 32, 0, Color.parseColor("#00B3F5"), 2));
            collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
            collectTv.setTextColor(Color.parseColor("#00B3F5"));
            collectTv.setText(R.string.ds_collected);
        } else {
            this.collectTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_collect_nor), null, null);
            this.collectTv.setTextColor(Color.parseColor("#9C9C9C"));
            llCollectBtn.setBackground(DrawableUtils.createStrokeDrawable(context, 32, 0, Color.parseColor("#9C9C9C"), 2));
            collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
            collectTv.setTextColor(Color.parseColor("#9C9C9C"));
            collectTv.setText(R.string.ds_collect);
        }
        this.collectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int collectNum = dynamicData.optInt("collectNum");
                    if (collect) {
                        // An uncollect is refused when the count is already below 1, so a count of
                        // 0 never goes negative here.
                        if (collectNum < 1) {
                            return;
                        }
                        // The local state changes before the request is sent, and the redraw that
                        // follows shows the change at once.
                        dynamicData.put("collectNum", dynamicData.optInt("collectNum") - 1);
                        dynamicData.put("isCollect", 0);
                        // The activity id comes from the post's own activityId field, not from
                        // activityInfo.
                        sendCollectRequest(dynamicData.optString("activityId"), dynamicData.optString("id"), false);
                    } else {
                        dynamicData.put("collectNum", dynamicData.optInt("collectNum") + 1);
                        dynamicData.put("isCollect", 1);
                        sendCollectRequest(dynamicData.optString("activityId"), dynamicData.optString("id"), true);
                    }
                    refreshCollectState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The header button repeats the bottom-bar logic, so a change to one listener must be
        // copied to the other.
        llCollectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int collectNum = dynamicData.optInt("collectNum");
                    if (collect) {
                        if (collectNum < 1) {
                            return;
                        }
                        dynamicData.put("collectNum", dynamicData.optInt("collectNum") - 1);
                        dynamicData.put("isCollect", 0);
                        sendCollectRequest(dynamicData.optString("activityId"), dynamicData.optString("id"), false);
                    } else {
                        dynamicData.put("collectNum", dynamicData.optInt("collectNum") + 1);
                        dynamicData.put("isCollect", 1);
                        sendCollectRequest(dynamicData.optString("activityId"), dynamicData.optString("id"), true);
                    }
                    refreshCollectState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as refreshCollectState, for the bottom-bar like counter only.
     */
    private void refreshLikeState() {
        this.likeTv.setText(dynamicData.optString("likesNum"));
        // Captured by the listener below and refreshed by each redraw.
        boolean like = dynamicData.optInt("isLike") == 1;
        if (like) {
            this.likeTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_like_pre), null, null);
            this.likeTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            this.likeTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_like_nor), null, null);
            this.likeTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        this.likeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int likeNum = dynamicData.optInt("likesNum");
                    if (like) {
                        // An unlike is refused when likesNum is below 1, so a count of 0 stays 0.
                        if (likeNum < 1) {
                            return;
                        }
                        // The count and flag change locally first, and refreshLikeState redraws
                        // and rebinds from them.
                        dynamicData.put("likesNum", dynamicData.optInt("likesNum") - 1);
                        dynamicData.put("isLike", 0);
                        requestLike(dynamicData.optString("id"), false);
                    } else {
                        dynamicData.put("likesNum", dynamicData.optInt("likesNum") + 1);
                        dynamicData.put("isLike", 1);
                        requestLike(dynamicData.optString("id"), true);
                    }
                    refreshLikeState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendCollectRequest(String activityId, String dynamicId, boolean value) {
        // The collect request uses type 1, the post id and a 1 or 0 flag, with no listener passed.
        HashMap<String, Object> params = RequestParams.createActivityCollectParams(activityId, 1, dynamicId, value ? 1 : 0);
        RequestParams.getInstance(context).startTask(params, null);
    }

    /**
     * Fills the title bar and bottom counters from the cached post, so the screen shows data
     * before the detail request returns.
     */
    private void initView() {
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(dynamicData.optString("userName"));
        TextView subTitleTv = findViewById(R.id.subtitle_tv);
        subTitleTv.setVisibility(View.VISIBLE);
        subTitleTv.setText(dynamicData.optString("createTime"));
        ImageView logoImg = findViewById(R.id.logo_img);
        logoImg.setVisibility(View.VISIBLE);
        ImageLoader2.loadImage(dynamicData.optString("userHeadImg"), logoImg, ImageLoader2.STYLE_HEAD);
        editTv = findViewById(R.id.edit_tv);
        // Hidden until showDynamicDetail checks editDynamicAuth.
        editTv.setVisibility(View.GONE);
        editTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#00B3F5"), 50));
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen is started with pageType 2 and not for a result.
                Intent intent = new Intent(context, DreamStarterAddDynamicActivity.class);
                intent.putExtra("pageType",2);
                context.startActivity(intent);
            }
        });

        likeTv = findViewById(R.id.like_tv);
        commentTv = findViewById(R.id.comment_tv);
        viewTv = findViewById(R.id.view_tv);
        collectTv = findViewById(R.id.collect_tv);

        commentTv.setText(dynamicData.optString("commentNum"));
        viewTv.setText(dynamicData.optString("viewNum"));

        // These calls must follow the findViewById assignments above, because they use likeTv and
        // collectTv.
        refreshLikeState();
        refreshCollectState();

        // The bottom add-comment button opens the same page as the header's button.
        addCommentTv = findViewById(R.id.add_comment_tv);
        addCommentTv.setVisibility(View.VISIBLE);
        addCommentTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#00B3F5"), 50));
        addCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCommentPage();
            }
        });
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);

        switch (eventMessage.type) {
            case Event_DS_Comment_Edit:
                // The list reload starts 2000ms after the event rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.startLoading();
                    }
                },2000L);
                break;
            case Event_DS_Dynamic_Edit:
                // Only the post detail reloads on a post edit; the comment pages stay as they are.
                loadDynamicDetail();
                break;
            case Event_DS_Collect:
                JSONObject jsonObject = (JSONObject)eventMessage.data;
                // The grid's data array is changed in place, so the next viewer launch builds
                // MediaBean collect flags from these updated values.
                JSONArray jsonArray = gridAdapter.getData();
                if(jsonArray != null){
                    for (int i = 0; i < jsonArray.length(); i ++){
                        // Items are matched by id; every match takes the event's isCollect, and
                        // the grid needs no redraw because its cells do not show that flag.
                        if(jsonArray.optJSONObject(i).optString("id").equals(jsonObject.optString("id"))){
                            try {
                                jsonArray.optJSONObject(i).put("isCollect",jsonObject.optInt("isCollect"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }


}

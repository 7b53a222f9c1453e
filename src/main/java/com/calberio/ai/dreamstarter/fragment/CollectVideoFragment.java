/*
 * Shows a paged list of collected video records for the current lesson, loaded from the server and
 * drawn as rows with a cover, duration, title and a collect toggle. The list's refresh and
 * load-more callbacks set pageNum and the refreshing flag, then call loadCollectList. That method
 * starts a request whose answer arrives in onResult2, which replaces or appends records and
 * decides whether more pages can load. An Event_DS_Collect event reruns a refresh, so collect
 * changes made elsewhere reload from page one. Tapping a row opens a photo viewer with that one
 * video, and tapping the star flips isCollect locally and sends the change.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectVideoFragment extends BaseFragment {
    /**
     * Records gathered across all loaded pages. A refresh replaces them, a load-more extends them,
     * and they are handed to the adapter after each successful response.
     */
    private JSONArray records;
    private FullListView listView; //列表视图
    private BaseAdapter adapter; //适配器

    /**
     * Page index starting at 1. A refresh resets it to 1, each load-more increments it before the
     * request, and a failed load-more steps it back.
     */
    private int pageNum = 1;   //页码
    /**
     * Also the end-of-list threshold: a page with fewer than 20 records turns load-more off.
     */
    private int pageSize = 20; //每页记录数
    /**
     * Read in onResult2 to choose between replacing and merging records, and whether to roll
     * pageNum back after an error.
     */
    private boolean refreshing; //正在刷新：是否重新加载数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root view must exist before initList looks up the list view inside it.
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_dreamstarter_collect_video, null);

        initList();
        // Goes through the onRefresh listener set in initList, so the first load requests page 1.
        listView.refresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg){
        super.onEventMainThread(msg);
        EventType type = msg.type;
        // Only the collect event is handled here; other event types are left to the superclass
        // call above.
        switch (type){
            case Event_DS_Collect:
                listView.refresh();
                break;
        }
    }

    private void initList(){
        listView = (FullListView)rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // Set before the request so the response replaces the records instead of being
                // merged into them.
                refreshing = true;
                pageNum = 1;
                loadCollectList();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Pre-incremented so the request asks for the next page; onResult2 undoes this if
                // the request fails.
                ++pageNum;
                loadCollectList();
            }

            @Override
            public void onScroll(int firstVisibleItem) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        listView.setAdapter(adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every child view is looked up again and every field is
                // reset on each bind.
                if(convertView == null){
                    convertView = View.inflate(activity, R.layout.item_ds_collect_video, null);
                }

                TextView deletedTv = (TextView)convertView.findViewById(R.id.deleted_tv);
                deletedTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#D9DDE1"), 8));

                ImageView coverImg = (ImageView)convertView.findViewById(R.id.cover_img);
                TextView videoTimeTv = (TextView)convertView.findViewById(R.id.video_time_tv);
                TextView titleTv = (TextView)convertView.findViewById(R.id.title_tv);
                TextView timeTv = (TextView)convertView.findViewById(R.id.time_tv);
                ImageView collectImg = (ImageView)convertView.findViewById(R.id.collect_img);

                // dataArray is the data the adapter received through setData in onResult2.
                JSONObject item = dataArray.optJSONObject(position);

                // A status of 1 marks an available video; any other value hides the cover and
                // duration and shows the deleted placeholder with a fixed title. Both branches set
                // visibility explicitly because a recycled row may still carry the other state.
                if(item.optInt("status") == 1){
                    coverImg.setVisibility(View.VISIBLE);
                    videoTimeTv.setVisibility(View.VISIBLE);
                    deletedTv.setVisibility(View.GONE);
                    // The corner radius of 8dp is converted to pixels for the image loader.
                    ImageLoader2.loadRoundedImage(item.optString("coverImg"), coverImg, DensityUtils.dpToPx(activity, 8.0F), 1);
                    videoTimeTv.setBackground(DrawableUtils.createRoundRectDrawable(activity, Color.parseColor("#55000000"), 20));
                    videoTimeTv.setText(item.optString("duration"));

                    titleTv.setText(item.optString("fileName"));
                } else {
                    coverImg.setVisibility(View.GONE);
                    videoTimeTv.setVisibility(View.GONE);
                    deletedTv.setVisibility(View.VISIBLE);

                    titleTv.setText(R.string.ds_video_delete);
                }

                timeTv.setText(item.optString("userName"));

                // Captured for the click listener below, so it reflects the state at bind time;
                // notifyDataSetChanged rebinds the row and captures the new value.
                boolean collected = (item.optInt("isCollect") == 1);
                if(collected){
                    collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
                } else {
                    collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
                }

                collectImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(collected){
                                // Flips the stored flag in place, e.g. collected true writes
                                // isCollect 0, and the redraw then shows the outline icon.
                                item.put("isCollect", 0);
                            } else {
                                item.put("isCollect", 1);
                            }
                            notifyDataSetChanged();

                            // Sends the new isCollect value read back from the item, with media
                            // type 4 as in the list request; the null listener means no response
                            // is handled here.
                            HashMap<String,Object> params = RequestParams.createActivityCollectParams(
                                    item.optString("activityId"), 4, item.optString("id"), item.optInt("isCollect"));
                            RequestParams.getInstance(activity).startTask(params, null);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleted entries ignore taps.
                        if(item.optInt("status") != 1){
                            return;
                        }

                        Intent intent = new Intent(activity, PhotoViewerActivity.class);

                        // The viewer gets a one-item list, so position 0 always points at the
                        // tapped video.
                        ArrayList<MediaBean> mediaList = new ArrayList<>();

                        // The row is read again by the position captured at bind time.
                        JSONObject item1 = dataArray.optJSONObject(position);
                        MediaBean mediaBean = new MediaBean();
                        mediaBean.setId(item1.optString("id"));
                        mediaBean.setUrl(item1.optString("url"));
                        mediaBean.setSort(item1.optInt("sort"));
                        mediaBean.setCover((item1.optInt("isCover") == 1));
                        mediaBean.setCollect((item1.optInt("isCollect") == 1));
                        mediaBean.setDataType(item1.optInt("dataType"));
                        mediaBean.setFileName(item1.optString("fileName"));
                        mediaBean.setDuration(item1.optString("duration"));
                        mediaBean.setCoverImg(item1.optString("coverImg"));
                        mediaList.add(mediaBean);

                        intent.putParcelableArrayListExtra("mediaList",mediaList);
                        intent.putExtra("position",0);

                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                    }
                });
                return convertView;
            }
        });
    }

    private void loadCollectList(){
        // The activity id comes from the cached lesson info; page and size come from the fields
        // set by the refresh or load-more callback.
        String activityId = LessonCache.getLessonInfo().optString("id");
        int mediaType = 4;
        HashMap<String,Object> params = RequestParams.buildActivityCollectListParams(activityId, mediaType, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Called before the result is checked so the loading indicator stops on both success and
        // error.
        listView.finishLoading(); //加载完成

        if(result instanceof Error){
            Error e = (Error)result;
            showMessage(e.getMessage());
            // Rolls back the load-more increment so a retry asks for the same page, e.g. a failed
            // page 3 leaves pageNum at 2.
            if(!refreshing){
                --pageNum;
            }
            return;
        }

        JSONObject json = null; //返回的数据
        if(result instanceof JSONObject){
            json = (JSONObject)result;
        }

        switch (taskType){
            case TaskType_DSLA_Activity_Collect_List:
                // The local records holds only this page and shadows the field.
                JSONArray records = json.optJSONArray("records");
                if(refreshing){
                    this.records = records;
                } else {
                    // Appends the new page after the records already held, using
                    // CommonUtils.mergeJsonArrays.
                    this.records = CommonUtils.mergeJsonArrays(this.records, records);
                }
                // A short page means the end: with pageSize 20, a page of 12 turns load-more off,
                // while exactly 20 keeps it on even if the next page turns out empty.
                if(records == null || records.length() < pageSize){
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                adapter.setData(this.records);

                // The empty-state text depends on the whole accumulated list, not just the latest
                // page.
                if(this.records == null || this.records.length() == 0){
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
        }
    }
}

/*
 * Shows a paged list in one of three modes chosen by the pageType argument: comments filtered by
 * course, all comments with an add-comment bar, or a collection list. The list's refresh and
 * load-more callbacks set pageNum and refreshing, then dispatch to loadList in collect mode or to
 * loadByPageType for the comment modes. Both requests answer in onResult2, which replaces or
 * appends records, toggles load-more and writes the total count. Rows are drawn by CommentAdapter
 * objects kept as view tags. Comment-edit events refresh every mode, while collect events refresh
 * only the collect mode.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.DreamStarterAddCommentActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.dreamstarter.weight.CommentAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageFragment extends BaseFragment {
    /**
     * Values passed to newInstance; the default of 0 read in initArguments matches none of them.
     */
    public static final int PAGE_TYPE_COURSE = 0x01; //按课程筛选评论
    public static final int PAGE_TYPE_ALL = 0x02; //全部评论，可添加评论
    public static final int PAGE_TYPE_COLLECT = 0x03; //收藏列表

    private int pageType; //页面类型

    private JSONObject userInfo;
    private JSONObject ownerInfo;
    private JSONArray records;
    private FullListView listView; //列表视图
    private BaseAdapter adapter; //适配器

    private int pageNum = 1;   //页码
    /**
     * Ten per page, which also serves as the end-of-list threshold in onResult2.
     */
    private int pageSize = 10; //每页记录数
    private boolean refreshing; //正在刷新：是否重新加载数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_dreamstarter_comment, null);

        // Must run first, since initView and both loaders read pageType, userInfo and ownerInfo.
        initArguments();
        initView();
        initList();
        listView.refresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg){
        super.onEventMainThread(msg);
        EventType type = msg.type;
        switch (type){
            case Event_DS_Comment_Edit:
                listView.refresh();
                break;
            case Event_DS_Collect:
                // Collection changes concern only the collect mode.
                if(pageType == PAGE_TYPE_COLLECT) {
                    listView.refresh();
                }
                break;
        }
    }

    /**
     * pageType travels in the arguments bundle, which Android restores when the fragment is
     * recreated.
     */
    public static PageFragment newInstance(int pageType){
        PageFragment fragment = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType",pageType);
        fragment.setArguments(bundle);
        return fragment;
    }
    private void initArguments(){
        // A missing key gives 0, so initView does nothing and a refresh goes to loadByPageType
        // with an empty course id.
        pageType = getArguments().getInt("pageType",0) ;
        // These are cached snapshots taken when the fragment is created: userInfo is the lesson
        // info and ownerInfo the course info.
        userInfo = LessonCache.getLessonInfo();
        ownerInfo = LessonCache.getCourseInfo();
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
                refreshing = true;
                pageNum = 1;
                // Collect mode loads collection records, and the course and all modes load
                // comments.
                if(pageType == PAGE_TYPE_COLLECT){
                    loadList();
                }else {
                    loadByPageType();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                ++pageNum;
                if(pageType == PAGE_TYPE_COLLECT){
                    loadList();
                }else {
                    loadByPageType();
                }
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
                if(convertView == null){
                    // getTag below is cast to CommentAdapter, so a view built here must carry its
                    // CommentAdapter as its tag.
                    CommentAdapter commentAdapter = new CommentAdapter(activity, 0);
                    convertView = commentAdapter.createView();
                }

                CommentAdapter commentAdapter = (CommentAdapter)convertView.getTag();
                // Only collect mode turns the edit menu on.
                if(pageType == PAGE_TYPE_COLLECT){
                    commentAdapter.setShowEditMenu(true);
                }
                commentAdapter.bindCommentItem(dataArray, position);
                return convertView;
            }
        });
    }

    private void loadList(){
        String activityId = userInfo.optString("id");
        // Media type 2 selects this list's kind of collection record, where the video list uses 4.
        int mediaType = 2;
        HashMap<String,Object> params =  RequestParams.buildActivityCollectListParams(activityId,mediaType,pageNum,pageSize);
        RequestParams.getInstance(activity).startTask(params,this);
    }

    private void loadByPageType(){
        // Course mode filters by the course id, and the other modes send an empty string.
        String activityId = (pageType == PAGE_TYPE_COURSE) ? ownerInfo.optString("id") : "";
        HashMap<String,Object> params =  RequestParams.createActivityCommentListParams(userInfo.optString("id"),
                                                      activityId ,pageNum,pageSize);
        RequestParams.getInstance(activity).startTask(params,this);
    }

    private void initView(){
        switch (pageType){
            case  PAGE_TYPE_COURSE:
            case  PAGE_TYPE_COLLECT:
                break;
            case  PAGE_TYPE_ALL:
                // The add bar appears only in all mode. comment_tv starts with the lesson's
                // commentNum and is overwritten by the response total.
                rootView.findViewById(R.id.add_layout).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.comment_tv)).setText(userInfo.optString("commentNum"));
                (rootView.findViewById(R.id.add_feedback_tv)).setBackground(DrawableUtils.createRoundRectDrawable(activity, Color.parseColor("#2F9AF2"),50));
                (rootView.findViewById(R.id.add_feedback_tv)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, DreamStarterAddCommentActivity.class);
                        intent.putExtra("pageType",1);
                        // Opens the add-comment screen with pageType 1 and request code 101.
                        startActivityForResult(intent,101);
                    }
                });
                break;
        }
    }

    /**
     * Public hook that reloads from page 1 through onRefresh.
     */
    public void refreshList(){
        listView.refresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        listView.finishLoading(); //加载完成

        if(result instanceof Error){
            Error e = (Error)result;
            // Rolls back only a failed load-more above page 1, e.g. a failed page 2 returns
            // pageNum to 1.
            if(!refreshing && pageNum > 1){
                --pageNum;
            }
            showMessage(e.getMessage());
            return;
        }

        JSONObject json = null; //返回的数据
        if(result instanceof JSONObject){
            json = (JSONObject)result;
        }

        switch (taskType){
            case TaskType_DSLA_Activity_Comment_List:
            // Both responses carry records and a total, so they share one handling path.
            case TaskType_DSLA_Activity_Collect_List:

                JSONArray records = json.optJSONArray("records");
                if(refreshing){
                    this.records = records;
                } else {
                    this.records = CommonUtils.mergeJsonArrays(this.records, records);
                }
                // With pageSize 10, a page of 10 keeps load-more on and a page of 7 turns it off.
                if(records == null || records.length() < pageSize){
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                adapter.setData(this.records);

                // The empty-state text depends on the accumulated list, not just the latest page.
                if(this.records == null || this.records.length() == 0){
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }

                ((TextView)rootView.findViewById(R.id.comment_tv)).setText(json.optString("total"));
                break;
        }
    }
}

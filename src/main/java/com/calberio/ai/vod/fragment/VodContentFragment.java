/*
 * Shows one paged video listing whose request, adapter, filter bar and sort control are all chosen
 * by the CateType passed at creation. onCreate reads the arguments, builds the filter, sort and
 * list views, then asks the list to refresh. The list's refresh and load-more callbacks pick a
 * request per CateType through loadCurrentPage or loadNextPageByType. Responses are handled in
 * onResult2, which replaces or appends rows depending on isRefreshing. pageIndex, the
 * programme/video cursor pair, sortType and the filter ids are shared state that the request
 * builders read, so they must be set before a request starts. The recommend type chains a home
 * request and a video page request, and merges the two results in buildIndexData.
 */
package com.calberio.ai.vod.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.vod.adapter.VodContentAdapter;
import com.calberio.ai.vod.adapter.VodGridAdapter;
import com.calberio.ai.vod.adapter.VodListAdapter;
import com.calberio.ai.vod.dialog.VodFilterDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodContentFragment extends BaseFragment {
    private String contentId, phaseCodes, subjectIds;
    private CateType cateType;
    private TextView emptyView;
    private LinearLayout filterLayout;
    private LinearLayout filterTagLayout;
    private TextView checkTagTv;
    private VodFilterDialog filterDialog;
    private LinearLayout sortLayout;
    private TextView sortTv;
    private ImageView sortImg;
    private JSONObject recommendData;
    private FullListView listView;
    /**
     * Sort code sent with the category and programme page requests. initSortViews sets it to 1 or
     * 3 depending on the type, and toggleSortIcon flips it to 2 or 4 and back.
     */
    private int sortType;
    /**
     * Cursor taken from the lastProgrammeId/lastVideoId keys of cursor-paged responses and sent
     * back with the next request for the save and index list types. loadCurrentPage zeroes both on
     * a fresh load.
     */
    private int lastProgrammeId, lastVideoId;
    /**
     * Filter ids taken from the filter dialog result. They stay null until the user confirms a
     * filter, and are passed as they are into the category and programme requests.
     */
    private String categoryIds, unitIds;
    /**
     * True for a first-page load and false for load-more. onResult2 uses it to replace rather than
     * append rows, and to decide whether to roll pageIndex back on failure. It keeps its last
     * value, so the video page chained after a home response is treated the same way as the home
     * request.
     */
    private boolean isRefreshing;
    private BaseAdapter contentAdapter;
    /**
     * Rows handed to the adapter for most types. For the recommend type, buildIndexData rebuilds
     * it from recommendData instead.
     */
    private JSONArray listData;
    /**
     * Accumulated video page results, kept apart from listData so that the recommend type can fold
     * them into recommendData under newVideo.
     */
    private JSONArray videoList;
    /**
     * Page number counted from 1. onRefresh resets it to 1, and onLoadMore increments it before
     * the request is built.
     */
    private int pageIndex = 1;
    /**
     * Page length sent with each request. onResult2 also compares response sizes against it to
     * decide whether more pages exist.
     */
    private int pageSize = 10;
    public static final String CATE_TYPE_KEY = "cateType";

    /**
     * Packs the arguments that readArguments reads back; the keys used here and there must match.
     */
    public static VodContentFragment newInstance(CateType cateType, String contentId, String phaseCodes, String subjectIds) {
        VodContentFragment fragment = new VodContentFragment();
        Bundle args = new Bundle();
        args.putString("id", contentId);
        args.putString("phaseCodes", phaseCodes);
        args.putString("subjectIds", subjectIds);
        args.putSerializable(CATE_TYPE_KEY, cateType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: every init step switches on cateType, and the sortType set during
        // initView is read by the first request that refreshListView triggers.
        readArguments();
        initView();
        refreshListView();
    }

    /**
     * cateType must be present in the arguments. A switch on a null enum reference throws
     * NullPointerException, and every init method switches on it.
     */
    private void readArguments() {
        cateType = (CateType) getArguments().getSerializable(CATE_TYPE_KEY);
        contentId = getArguments().getString("id");
        phaseCodes = getArguments().getString("phaseCodes");
        subjectIds = getArguments().getString("subjectIds");
    }

    private void initFilterViews() {
        filterTagLayout = rootView.findViewById(R.id.filter_tag_layout);
        checkTagTv = rootView.findViewById(R.id.check_tag_tv);
        filterLayout = rootView.findViewById(R.id.filter_layout);
        // Only the plain index list shows the category/unit filter bar; every other type hides it.
        switch (cateType) {
            case Vod_Index_List:
                filterLayout.setVisibility(View.VISIBLE);
                break;
            case Vod_Index_Recommend:
            case Vod_Index_Save:
            case Vod_Teacher_Mine:
            case Vod_Hot_Video:
            case Vod_Hot_Programme:
            case Vod_New_Video:
            case Vod_New_Programe:
            case Vod_Receive_Video:
            case Vod_Video_Record:
            case Vod_Programme_Record:
                filterLayout.setVisibility(View.GONE);
                break;
        }
        // The dialog returns its selection as a JSON string. parseFilterResult stores the ids from
        // it and reloads the list.
        filterDialog = new VodFilterDialog(activity, subjectIds);
        filterDialog.setOnFilterConfirmListener(new VodFilterDialog.OnFilterConfirmListener() {
            @Override
            public void onConfirm(String checkedInfo) {
                parseFilterResult(checkedInfo);
            }
        });
        checkTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show();
            }
        });
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh starts over at page 1 and marks the response to replace the
                // existing rows.
                pageIndex = 1;
                isRefreshing = true;
                loadCurrentPage();
            }

            @Override
            public void onLoadMore() {
                // The increment happens before the request so that the request builders read the
                // new page number. onResult2 undoes it if the request fails.
                pageIndex = pageIndex + 1;
                isRefreshing = false;
                loadNextPageByType();
            }

            @Override
            public void onScroll(int firstVisibleItem) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The adapter is chosen once. The recommend type gets the sectioned content adapter, the
        // two programme types get the grid adapter, and all other types use the list adapter.
        // onResult2 must feed each adapter the row shape it expects.
        switch (cateType) {
            case Vod_Index_Recommend:
                contentAdapter = new VodContentAdapter(activity);
                break;
            case Vod_Index_Save:
            case Vod_Index_List:
            case Vod_Teacher_Mine:
            case Vod_Hot_Video:
            case Vod_New_Video:
            case Vod_Receive_Video:
            case Vod_Video_Record:
            case Vod_Programme_Record:
                contentAdapter = new VodListAdapter(activity);
                break;
            case Vod_Hot_Programme:
            case Vod_New_Programe:
                contentAdapter = new VodGridAdapter(activity);
                break;
        }
        listView.setAdapter(contentAdapter);
    }

    private void initSortViews() {
        sortLayout = rootView.findViewById(R.id.sort_layout);
        sortTv = rootView.findViewById(R.id.sort_tv);
        sortImg = rootView.findViewById(R.id.sort_img);
        // Tapping flips between the two sort orders of the current type and then reloads the list.
        sortTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortIcon();
                refreshListView();
            }
        });
        // Types without a visible sort control still send sortType 1 with their requests. Hot
        // types start at 3 and new types start at 1.
        switch (cateType) {
            case Vod_Index_Recommend:
            case Vod_Index_Save:
            case Vod_Index_List:
            case Vod_Teacher_Mine:
            case Vod_Receive_Video:
            case Vod_Video_Record:
            case Vod_Programme_Record:
                sortType = 1;
                sortLayout.setVisibility(View.GONE);
                break;
            case Vod_Hot_Video:
            case Vod_Hot_Programme:
            case Vod_New_Video:
            case Vod_New_Programe:
                switch (cateType) {
                    case Vod_Hot_Video:
                    case Vod_Hot_Programme:
                        sortType = 3;
                        sortTv.setText(R.string.vod_hot_level);
                        break;
                    case Vod_New_Video:
                    case Vod_New_Programe:
                        sortType = 1;
                        sortTv.setText(R.string.vod_update_add);
                        break;
                }
                sortLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void requestBasicList() {
        HashMap<String, Object> params = RequestParams.createVideoListParams("", "", pageIndex, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestPhaseVideos() {
        HashMap<String, Object> params = RequestParams.buildVideoHomeParams(contentId, phaseCodes, pageIndex, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestCategoryVideos() {
        HashMap<String, Object> params = RequestParams.videoPageParams(pageIndex, pageSize, "", contentId, subjectIds, categoryIds, unitIds, sortType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestSubjectVideos() {
        HashMap<String, Object> params = RequestParams.videoProgrammePageParams(pageIndex, pageSize, "", contentId, phaseCodes, subjectIds, categoryIds, unitIds, sortType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * For the recommend type, subjectIds is cleared on the field itself, so it stays empty for
     * every later request this fragment builds.
     */
    private void requestRecommendVideos() {
        if (cateType == CateType.Vod_Index_Recommend) {
            subjectIds = "";
        }
        HashMap<String, Object> params = RequestParams.videoPageParams(pageIndex, pageSize, "", contentId, subjectIds, categoryIds, unitIds, sortType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestProgrammeVideos() {
        // Sends the cursor pair alongside the page number. loadCurrentPage zeroes the cursor on
        // refresh, and onResult2 stores the new one from each response.
        HashMap<String, Object> params = RequestParams.videoProgrammeCollectParams(pageIndex, pageSize, lastProgrammeId, lastVideoId, "", "");
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestPagedList() {
        HashMap<String, Object> params = RequestParams.videoProgrammeHistoryParams(pageIndex, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestGroupedVideos() {
        HashMap<String, Object> params = RequestParams.buildReceiveVideoParams(pageIndex, pageSize, contentId, subjectIds);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestTopicList() {
        HashMap<String, Object> params = RequestParams.videoHistoryParams(pageIndex, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestFilteredVideos() {
        HashMap<String, Object> params = RequestParams.videoprogrammePageParams(pageIndex, pageSize, lastProgrammeId, lastVideoId, "", contentId, phaseCodes, subjectIds, categoryIds, unitIds);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Flattens recommendData into adapter rows, each tagged with a CellViewType number. The
     * sections come in this order: 1 is the hot block, 2 the Q&A block, 4 one row per received
     * video, 3 the new programme block and 0 one row per new video. Only the recommend and save
     * types get sections; any other type ends with an empty list and the empty view shown.
     * Example: 2 hot videos, no Q&A, 3 received videos, no new programmes and 10 new videos give 1
     * + 3 + 10 = 14 rows.
     */
    private void buildIndexData(JSONObject recommendData) {
        // Without an activity or home data nothing is rebuilt, and the current rows stay as they
        // are.
        if (activity == null || recommendData == null) {
            return;
        }
        listData = new JSONArray();
        if (cateType == CateType.Vod_Index_Recommend || cateType == CateType.Vod_Index_Save) {
            {
                JSONObject hotItem = new JSONObject();
                JSONArray hotVideos = recommendData.optJSONArray("hotVideo");
                JSONArray hotCourses = recommendData.optJSONArray("hotVideoProgramme");
                try {
                    hotItem.put("CellViewType", 1);
                    hotItem.put("phaseId", contentId);
                    hotItem.put("phaseCodes", phaseCodes);
                    if (hotVideos != null && hotVideos.length() > 0) {
                        hotItem.put("hotVideo", hotVideos);
                    }
                    if (hotCourses != null && hotCourses.length() > 0) {
                        hotItem.put("hotVideoProgramme", hotCourses);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The hot block is added only when at least one of its two arrays is non-empty, so
                // a response with neither adds no row.
                if (hotItem.has("hotVideo") || hotItem.has("hotVideoProgramme")) {
                    listData.put(hotItem);
                }
            }
            {
                JSONArray barrageList = recommendData.optJSONArray("userBarrage");
                if (barrageList != null && barrageList.length() > 0) {
                    JSONObject barrageObj = new JSONObject();
                    try {
                        barrageObj.put("CellViewType", 2);
                        barrageObj.put("items_title", getString(R.string.vod_qanda));
                        barrageObj.put("items", barrageList);
                        barrageObj.put("phaseId", contentId);
                        barrageObj.put("phaseCodes", phaseCodes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listData.put(barrageObj);
                }
            }
            {
                JSONArray shareVideos = recommendData.optJSONArray("receiveVideo");
                if (shareVideos != null && shareVideos.length() > 0) {
                    for (int i = 0; i < shareVideos.length(); i++) {
                        try {
                            // Items are taken by reference and tagged in place, so the arrays
                            // inside recommendData keep the CellViewType keys afterwards. Later
                            // rebuilds put the same values again.
                            JSONObject itemObj = shareVideos.optJSONObject(i);
                            itemObj.put("CellViewType", 4);
                            // Only the first row of the section carries the title and phase keys,
                            // which marks where the section starts.
                            if (i == 0) {
                                itemObj.put("phaseId", contentId);
                                itemObj.put("phaseCodes", phaseCodes);
                                itemObj.put("items_title", getString(R.string.vod_receive_video));
                            }
                            listData.put(itemObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            {
                JSONArray courses = recommendData.optJSONArray("newVideoProgramme");
                if (courses != null && courses.length() > 0) {
                    JSONObject courseObj = new JSONObject();
                    try {
                        courseObj.put("CellViewType", 3);
                        courseObj.put("items_title", getString(R.string.vod_new_programe));
                        courseObj.put("items", courses);
                        courseObj.put("phaseId", contentId);
                        courseObj.put("phaseCodes", phaseCodes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listData.put(courseObj);
                }
            }
            {
                // newVideo holds the list merged in from the video page responses, so this section
                // grows as the user loads more pages.
                JSONArray videos = recommendData.optJSONArray("newVideo");
                if (videos != null && videos.length() > 0) {
                    for (int i = 0; i < videos.length(); i++) {
                        try {
                            JSONObject itemObj = videos.optJSONObject(i);
                            itemObj.put("CellViewType", 0);
                            if (i == 0) {
                                itemObj.put("phaseId", contentId);
                                itemObj.put("phaseCodes", phaseCodes);
                                itemObj.put("items_title", getString(R.string.vod_new_video));
                            }
                            listData.put(itemObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        contentAdapter.setData(listData);
        if (listData.length() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void requestAllVideos() {
        HashMap<String, Object> params = RequestParams.videoProgrammePageParams(pageIndex, pageSize, "", contentId, phaseCodes, subjectIds, categoryIds, unitIds, sortType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * First-page request for each type. The recommend type asks for the home data here, and its
     * video page follows once the home response arrives in onResult2.
     */
    private void loadCurrentPage() {
        switch (cateType) {
            case Vod_Index_Recommend:
                requestPhaseVideos();
                break;
            case Vod_Index_Save:
                // a fresh load restarts the cursor-based paging
                lastProgrammeId = 0;
                lastVideoId = 0;
                requestProgrammeVideos();
                break;
            case Vod_Index_List:
                lastProgrammeId = 0;
                lastVideoId = 0;
                requestFilteredVideos();
                break;
            case Vod_Teacher_Mine:
                requestBasicList();
                break;
            case Vod_Hot_Video:
                requestCategoryVideos();
                break;
            case Vod_Hot_Programme:
                requestAllVideos();
                break;
            case Vod_New_Video:
                requestRecommendVideos();
                break;
            case Vod_New_Programe:
                requestSubjectVideos();
                break;
            case Vod_Receive_Video:
                requestGroupedVideos();
                break;
            case Vod_Video_Record:
                requestTopicList();
                break;
            case Vod_Programme_Record:
                requestPagedList();
                break;
        }
    }

    /**
     * Later-page request for each type. It matches loadCurrentPage except that the recommend type
     * goes straight to the video page, and the cursor types keep the cursor from the previous
     * response.
     */
    private void loadNextPageByType() {
        switch (cateType) {
            case Vod_Index_Recommend:
                requestRecommendVideos();
                break;
            case Vod_Index_Save:
                requestProgrammeVideos();
                break;
            case Vod_Index_List:
                requestFilteredVideos();
                break;
            case Vod_Teacher_Mine:
                requestBasicList();
                break;
            case Vod_Hot_Video:
                requestCategoryVideos();
                break;
            case Vod_Hot_Programme:
                requestAllVideos();
                break;
            case Vod_New_Video:
                requestRecommendVideos();
                break;
            case Vod_New_Programe:
                requestSubjectVideos();
                break;
            case Vod_Receive_Video:
                requestGroupedVideos();
                break;
            case Vod_Video_Record:
                requestTopicList();
                break;
            case Vod_Programme_Record:
                requestPagedList();
                break;
        }
    }

    private void initView() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_content, null);
        emptyView = rootView.findViewById(R.id.null_tv);
        initFilterViews();
        initSortViews();
        initListView();
    }

    /**
     * Parses the dialog's JSON result; missing keys read as empty strings through optString.
     * Malformed JSON is only logged, and leaves the label, the ids and the rows unchanged.
     */
    private void parseFilterResult(String checkedInfo) {
        try {
            JSONObject checkData = new JSONObject(checkedInfo);
            if (TextUtils.isEmpty(checkData.optString("checkString"))) {
                checkTagTv.setText(R.string.vod_category_unit);
            } else {
                checkTagTv.setText(checkData.optString("checkString"));
            }
            categoryIds = checkData.optString("categoryIds");
            unitIds = checkData.optString("unitIds");
            refreshListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips sortType within its pair: 3 and 4 for hot types, 1 and 2 for new types. The up icon is
     * shown for 4 or 2 and the down icon otherwise. Other types are left unchanged.
     */
    private void toggleSortIcon() {
        switch (cateType) {
            case Vod_Hot_Video:
            case Vod_Hot_Programme:
                if (sortType == 3) {
                    sortType = 4;
                    sortImg.setImageResource(R.drawable.icon_sort_up);
                } else {
                    sortType = 3;
                    sortImg.setImageResource(R.drawable.icon_sort_down);
                }
                break;
            case Vod_New_Video:
            case Vod_New_Programe:
                if (sortType == 1) {
                    sortType = 2;
                    sortImg.setImageResource(R.drawable.icon_sort_up);
                } else {
                    sortType = 1;
                    sortImg.setImageResource(R.drawable.icon_sort_down);
                }
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object ret) {
        super.onResult2(taskType, ret);
        // The loading dialog and the list's loading state are cleared before branching, so both
        // the error path and the success path end with the list settled.
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.finishLoading();
        if (ret instanceof Error) {
            // A failed load-more asks for the same page again next time.
            if (!isRefreshing && pageIndex > 1) {
                pageIndex--;
            }
            // For the recommend type, the cached home data is rebuilt so its sections stay on
            // screen after a failed request.
            if (cateType == CateType.Vod_Index_Recommend && recommendData != null) {
                buildIndexData(recommendData);
            }
            showMessage(((Error) ret).getMessage());
        } else {
            JSONObject jsonObjectRet = null;
            if (ret instanceof JSONObject) {
                jsonObjectRet = (JSONObject) ret;
            }
            // Results that are not JSON objects are dropped without touching the list.
            if (jsonObjectRet == null) {
                return;
            }
            switch (taskType) {
                case TaskType_Video_List:
                    JSONArray totalList = jsonObjectRet.optJSONArray("list");
                    if (isRefreshing) {
                        listData = totalList;
                    } else {
                        listData = CommonUtils.mergeJsonArrays(listData, totalList);
                    }
                    // A page shorter than pageSize ends paging. With pageSize 10, a page of 10
                    // items allows another load-more and a page of 7 does not.
                    if (totalList == null || totalList.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    listView.finishLoading();
                    contentAdapter.setData(listData);
                    if (listData != null && listData.length() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case TaskType_Video_Video_Page:
                    JSONArray videoPageList = jsonObjectRet.optJSONArray("data");
                    if (isRefreshing) {
                        videoList = videoPageList;
                    } else {
                        videoList = CommonUtils.mergeJsonArrays(videoList, videoPageList);
                    }
                    // Unlike the list response above, any length other than pageSize stops further
                    // loading here.
                    if (videoPageList == null || videoPageList.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    listView.finishLoading();
                    if (cateType == CateType.Vod_Index_Recommend) {
                        //进入首页时，先请求首页接口，再请求全部视频接口，将新增视频追加至首页中
                        if (recommendData != null) {
                            try {
                                // Replaces newVideo with the whole accumulated video list, so
                                // after page 2 the section holds pages 1 and 2 together.
                                recommendData.put("newVideo", videoList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            buildIndexData(recommendData);
                        }
                    } else {
                        listView.finishLoading();
                        contentAdapter.setData(videoList);
                        if (videoList != null && videoList.length() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case TaskType_Video_Receive_Video:
                case TaskType_Video_Video_History:
                case TaskType_Video_Programme_History: {
                    JSONArray pageList = jsonObjectRet.optJSONArray("data");
                    if (isRefreshing) {
                        listData = pageList;
                    } else {
                        listData = CommonUtils.mergeJsonArrays(listData, pageList);
                    }
                    if (pageList == null || pageList.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    listView.finishLoading();
                    contentAdapter.setData(listData);
                    if (listData != null && listData.length() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case TaskType_Video_Video_Programme_Page:
                    JSONArray videoProgramList = jsonObjectRet.optJSONArray("data");
                    if (isRefreshing) {
                        listData = videoProgramList;
                    } else {
                        listData = CommonUtils.mergeJsonArrays(listData, videoProgramList);
                    }
                    if (videoProgramList == null || videoProgramList.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    listView.finishLoading();
                    // Wraps all programme rows into a single row under items, so the adapter
                    // receives one element however many programmes were loaded. For that reason
                    // the empty check below uses listData.
                    JSONArray courseArray = new JSONArray();
                    JSONObject courseObj = new JSONObject();
                    try {
                        courseObj.put("items", listData);
                        courseArray.put(courseObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    contentAdapter.setData(courseArray);
                    if (listData != null && listData.length() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case TaskType_Video_Home:
                    // Called only when the content adapter is in use, and before recommendData is
                    // replaced.
                    if (contentAdapter instanceof VodContentAdapter) {
                        ((VodContentAdapter) contentAdapter).markAllForRebind();
                    }
                    // The home data is not shown yet. The chained video page response adds
                    // newVideo to it and then calls buildIndexData.
                    recommendData = jsonObjectRet;
                    //首页数据接口后添加全部视频接口
                    requestRecommendVideos();
                    break;
                case TaskType_Videoprogramme_Video_Page:
                case TaskType_Video_Programme_Collect:
                    // optInt yields 0 when a key is absent, which makes the next request start the
                    // cursor over.
                    lastProgrammeId = jsonObjectRet.optInt("lastProgrammeId");
                    lastVideoId = jsonObjectRet.optInt("lastVideoId");
                    JSONArray videoProgrammeList = jsonObjectRet.optJSONArray("dataList");
                    if (isRefreshing) {
                        listData = videoProgrammeList;
                    } else {
                        listData = CommonUtils.mergeJsonArrays(listData, videoProgrammeList);
                    }
                    // Cursor paging is not compared with pageSize here; only an empty page ends
                    // loading.
                    if (videoProgrammeList == null || videoProgrammeList.length() <= 0) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    listView.finishLoading();
                    contentAdapter.setData(listData);
                    if (listData != null && listData.length() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Public entry point for reloading the list. It does nothing before initListView has set
     * listView.
     */
    public void refreshListView() {
        if (listView != null) {
            listView.refresh();
        }
    }

    /**
     * Chooses the request, the adapter, the filter visibility and the sort control. Every switch
     * on it in this class covers all eleven values.
     */
    public enum CateType {
        Vod_Index_Recommend,
        Vod_Index_Save,
        Vod_Index_List,
        Vod_Teacher_Mine,
        Vod_Hot_Video,
        Vod_Hot_Programme,
        Vod_New_Video,
        Vod_New_Programe,
        Vod_Receive_Video,
        Vod_Video_Record,
        Vod_Programme_Record
    }
}

/*
 * Shows one album's files as a list of date groups in a FullListView, with paging and deletion of
 * checked photos. Refresh and load-more set pageNo and refreshing, then call loadPage. onResult2
 * replaces or merges the accumulated photos array, turns load-more on or off, toggles the empty
 * view, and calls bindRecords, which regroups the whole array. deleteSelected gathers checked ids
 * across all groups and sends a delete request. On success the result handler leaves select mode,
 * reloads, makes the host AlbumDetailActivity exit edit mode and posts a delete event with the
 * count.
 */
package com.calberio.ai.aialbum.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.AlbumDetailActivity;
import com.calberio.ai.aialbum.adapter.AlbumPhotoAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotoFragment extends BaseFragment {

    public static final int PAGE_TYPE_ALL = 1;
    public static final int PAGE_TYPE_APPROVED = 2;
    public static final int PAGE_TYPE_PENDING = 3;
    public static final int PAGE_TYPE_REJECTED = 4;

    private FullListView listView;
    private TextView emptyView;

    boolean refreshing;
    private int pageNo = 1;
    /**
     * Also the last-page test: a page with fewer than 40 records turns load-more off.
     */
    private int pageSize = 40;

    /**
     * Holds every record fetched since the last refresh; each bindRecords call regroups all of it.
     */
    private JSONArray photos;
    private AlbumPhotoAdapter adapter;

    private int pageType;
    /**
     * Stored when the delete request is sent, so the success handler can report how many photos
     * were removed.
     */
    private int selectedCount;
    private String albumId;

    public static AlbumPhotoFragment newInstance(int pageType, String albumId) {
        AlbumPhotoFragment fragment = new AlbumPhotoFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("albumId", albumId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        pageType = bundle.getInt("pageType");
        albumId = bundle.getString("albumId");
    }

    private void initViews() {
        emptyView = rootView.findViewById(R.id.null_tv);
        listView = rootView.findViewById(R.id.listView);

        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Refresh reloads page 1 and replaces the data; load-more advances pageNo, which onResult2
        // steps back if the request fails.
        listView.setOnListener(new FullListView.OnListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                pageNo = 1;
                loadPage();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                pageNo++;
                loadPage();
            }

            @Override
            public void onScroll(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        adapter = new AlbumPhotoAdapter(activity);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds every group from the whole photos array and hands the full list to the adapter.
     * Example: photos dated A, A, B give two rows, {createDate A, photos of 2} and {createDate B,
     * photos of 1}.
     */
    private void bindRecords() {
        JSONObject titleObj = new JSONObject();

        if (photos == null) photos = new JSONArray();

        // After a refresh that returned data, and only when userLevel is 1, the approval state of
        // the first photo is posted as an event.
        if (photos.length() > 0 && refreshing && userLevel == 1) {
            try {
                final JSONObject object = photos.optJSONObject(0);
                final boolean approved = object.optInt("approvalState") == 1;
                EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Appvoral_Point, approved));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // group the photos by createDate
        for (int i = 0; i < photos.length(); i++) {
            JSONObject object = photos.optJSONObject(i);
            String createDate = object.optString("createDate");
            if (titleObj.optJSONArray(createDate) != null) {
                titleObj.optJSONArray(createDate).put(object);
            } else {
                JSONArray dataArray = new JSONArray();
                dataArray.put(object);
                try {
                    titleObj.put(createDate, dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray dataList = new JSONArray();
        Iterator<?> iterator = titleObj.keys();
        while (iterator.hasNext()) {
            String createDate = iterator.next().toString();
            JSONObject obj = new JSONObject();
            try {
                obj.put("createDate", createDate);
                obj.put("photos", titleObj.optJSONArray(createDate));
                dataList.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setData(dataList);
    }

    public void deleteSelected() {
        // Walks the adapter's group rows and collects the id of each photo marked isCheck, as an
        // int.
        JSONArray rawData = adapter.getData();
        JSONArray ids = new JSONArray();

        if (rawData != null) for (int i = 0; i < rawData.length(); i++) {
            JSONArray photos = rawData.optJSONObject(i).optJSONArray("photos");
            if (photos != null) for (int j = 0; j < photos.length(); j++) {
                if (photos.optJSONObject(j).optBoolean("isCheck")) {
                    ids.put(photos.optJSONObject(j).optInt("id"));
                }
            }
        }

        // With nothing checked, only a message is shown and no request is sent.
        if (ids.length() == 0) {
            showMessage(getString(R.string.album_tips6));
            return;
        }
        selectedCount = ids.length();

        // The loading dialog stays up until onResult2 removes it for any result.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildAlbumFileDeleteParams(ids.toString());
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Needs initViews to have run, because adapter is null before onCreate.
     */
    public void setSelectMode(boolean selectMode) {
        adapter.setSelectMode(selectMode);
    }

    private void loadPage() {
        HashMap<String, Object> params = RequestParams.createAlbumFilePageParams(
                albumId, pageType, pageNo, pageSize
        );

        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // Results that arrive before the views exist skip all handling after the super call.
        if (adapter != null) {
            removeDialogById(BaseActivity.DIALOG_LOADING);
            // Ends the list's loading state for errors as well as for successes.
            listView.onLoadFinished();
            if (result instanceof Error) {
                Error error = (Error) result;
                if (taskType == ApiTask.TaskType.TaskType_Album_File_Page && !refreshing) pageNo--;
                showMessage(error.getMessage());
            } else {
                JSONObject object = result instanceof JSONObject ? (JSONObject) result : null;
                // A result that is not a JSONObject turns load-more off.
                if (object == null) listView.setRemoreable(false);
                else switch (taskType) {
                    case TaskType_Album_File_Page: {
                        final JSONArray records = object.optJSONArray("records");

                        if (refreshing) photos = records;
                        else photos = CommonUtils.mergeJsonArrays(photos, records);

                        // Example: a page of 40 keeps load-more on, while 25 records or a missing
                        // records array turns it off.
                        if (records == null || records.length() < pageSize)
                            listView.setRemoreable(false);
                        else listView.setRemoreable(true);

                        if (photos == null || photos.length() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else emptyView.setVisibility(View.GONE);

                        bindRecords();
                        break;
                    }

                    case TaskType_Album_File_Delete: {
                        // Leaves select mode, then reloads page 1 so the deleted photos disappear.
                        adapter.setSelectMode(false);
                        listView.autoRefresh();

                        // The host must be AlbumDetailActivity; any other activity makes this cast
                        // throw.
                        AlbumDetailActivity activity = (AlbumDetailActivity) this.activity;
                        activity.exitEditMode();

                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("size", selectedCount);
                            obj.put("albumId", albumId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The event carries the deleted count and the album id.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Delete_Photo, obj));

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_album_photo, null);

        readArguments();
        initViews();

        // Starts the first load; it needs initViews to have set listView.
        listView.autoRefresh();
    }

    /**
     * Add and delete events reload any tab once its list exists, while a flag event reloads only
     * the approved tab.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        final EventType eventType = event.type;
        switch (eventType) {
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo: {
                if (listView != null) listView.autoRefresh();
                break;
            }

            case Event_Album_Flag_Photo: {
                if (pageType == PAGE_TYPE_APPROVED && listView != null) listView.autoRefresh();
                break;
            }
        }
    }
}

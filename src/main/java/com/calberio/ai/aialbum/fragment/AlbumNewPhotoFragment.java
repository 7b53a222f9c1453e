/*
 * Shows one album's files for a given page type in a three-column grid, with a full-width header
 * row before each createDate group. Pull-to-refresh and load-more both set pageNo and the shared
 * refreshing flag, then call loadPage. The response comes back through onResult2, which hands the
 * records to bindRecords. bindRecords keeps every record fetched so far in records, for the photo
 * viewer, and passes only the new rows, with headers added, to the adapter. Tapping a photo turns
 * the whole records array into MediaBean objects and opens the viewer at that photo's index.
 */
package com.calberio.ai.aialbum.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.adapter.AlbumGridPhotoAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.MediaHolder;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class AlbumNewPhotoFragment extends BaseFragment {

    /**
     * Sent as the filter in the page request; the approved value also decides which tab reloads on
     * a flag event.
     */
    public static final int PAGE_TYPE_ALL = 1;
    public static final int PAGE_TYPE_APPROVED = 2;
    public static final int PAGE_TYPE_PENDING = 3;
    public static final int PAGE_TYPE_REJECTED = 4;

    private YCRefreshView refreshView;
    private int lastIndex;
    private int lastCount;
    /**
     * True while the current request reloads page 1. bindRecords uses it to choose between
     * replacing and merging, and onResult2 uses it to decide whether to step pageNo back on error.
     */
    boolean refreshing;
    private int pageNo = 1;
    private int pageSize = 60;
    /**
     * Shared by the layout manager and the span lookup, so a header row always spans exactly one
     * full line.
     */
    private int spanCount = 3;
    private String thumbnailSuffix = "?imageMogr2/thumbnail/480x480";

    private JSONArray records;
    private AlbumGridPhotoAdapter adapter;

    private int pageType;
    private String albumId;
    private String webpSuffix = "?imageMogr2/format/webp/quality/60";

    /**
     * Arguments go through the fragment Bundle, so readArguments can read them back when onCreate
     * runs.
     */
    public static AlbumNewPhotoFragment newInstance(int pageType, String albumId) {
        AlbumNewPhotoFragment fragment = new AlbumNewPhotoFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("albumId", albumId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        // Requires creation through newInstance; without arguments getArguments returns null and
        // this line throws.
        pageType = bundle.getInt("pageType");
        albumId = bundle.getString("albumId");
    }

    private void initViews() {
        refreshView = rootView.findViewById(R.id.recyclerView);
        refreshView.setVerticalScrollBarEnabled(false);

        adapter = new AlbumGridPhotoAdapter(activity);
        adapter.setShowState(true);

        GridLayoutManager layoutManager = new GridLayoutManager(activity, spanCount, RecyclerView.VERTICAL, false);

        refreshView.setLayoutManager(layoutManager);

        // photos take one span, title rows the whole line
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // If the lookup throws, the row falls back to the full width of spanCount columns.
                try {
                    int type = adapter.getItemViewType(position);
                    return type == AlbumGridPhotoAdapter.TYPE_PHOTO ? 1 : spanCount;
                } catch (Exception e) {

                }
                return spanCount;
            }
        });

        refreshView.setAdapterWithProgress(adapter);

        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before loadPage so the response handler clears the adapter and replaces
                // records instead of merging.
                refreshing = true;
                pageNo = 1;
                loadPage();
            }
        });

        refreshView.setEmptyView(R.layout.layout_emtry);

        // 加载更多
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // pageNo is advanced before the request; onResult2 steps it back on error so the
                // same page is requested again next time.
                refreshing = false;
                pageNo++;
                loadPage();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int i) {

            }
        });

        // 点击图片
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only clicks whose view id is the image view open the viewer; other view ids fall
                // through with no action.
                if (view.getId() == R.id.imageView) {
                    try {
                        // position counts header rows in the adapter data, so the photo's viewer
                        // index is found again by id in records, which has no headers.
                        JSONObject object = adapter.getAllData().get(position);
                        ArrayList<MediaBean> mediaList = buildMediaList();

                        int index = indexOfId(object.optString("id"));
                        Intent intent = new Intent(activity, PhotoViewerActivity.class);
                        // The list reaches the viewer through the static MediaHolder.mediaList
                        // field rather than through the intent extras.
                        MediaHolder.mediaList = mediaList;
                        intent.putExtra("position", index);
                        intent.putExtra("isStaticData", true);
                        intent.putExtra("approvalState", object.optInt("approvalState"));
                        intent.putExtra("isAiAlbum", true);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.debug(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Requests page pageNo of pageSize items for this album and page type, with this fragment as
     * the callback, so the result arrives in onResult2.
     */
    private void loadPage() {
        HashMap<String, Object> params = RequestParams.createAlbumFilePageParams(
                albumId, pageType, pageNo, pageSize
        );

        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Example: with refreshing false and the adapter ending in a photo dated D, new records dated
     * D, D, E give rows photo, photo, header E, photo; D gets no second header.
     */
    private void bindRecords(JSONArray newRecords) {

        // A refresh empties the adapter and replaces records, while a load-more appends the new
        // page to records.
        if (refreshing) {
            adapter.clear();
            records = newRecords;
        } else records = CommonUtils.mergeJsonArrays(records, newRecords);
        // Leaves records as an empty array when the response has no records array, so
        // buildMediaList and indexOfId loop over nothing.
        if (records == null) records = new JSONArray();

        // Only after a refresh that returned data, and only when userLevel is 1, the approval
        // state of the first record is posted as an event.
        if (records.length() > 0 && refreshing) {
            try {
                if (userLevel == 1) {
                    final JSONObject object = records.optJSONObject(0);
                    final boolean approved = object.optInt("approvalState") == 1;
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Appvoral_Point, approved));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // group the new records by createDate
        JSONObject titleObj = new JSONObject();

        // Groups only the new page, not the merged records; each createDate key holds its records
        // in response order.
        if (newRecords != null) for (int i = 0; i < newRecords.length(); i++) {
            JSONObject object = newRecords.optJSONObject(i);
            final String createDate = object.optString("createDate");
            if (titleObj.optJSONArray(createDate) != null) {
                titleObj.optJSONArray(createDate).put(object);
            } else {
                JSONArray photos = new JSONArray();
                photos.put(object);
                try {
                    titleObj.put(createDate, photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // title rows have DATE_TYPE 2, photo rows DATE_TYPE 1
        List<JSONObject> dataList = new ArrayList<>();
        Iterator<?> iterator = titleObj.keys();
        while (iterator.hasNext()) {
            final String createDate = iterator.next().toString();

            try {
                // On refresh every group gets a header, since the adapter was just cleared.
                if (refreshing) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", createDate);
                    obj.put("DATE_TYPE", 2);
                    dataList.add(obj);
                } else {
                    List<JSONObject> list = adapter.getAllData();
                    // Later groups compare against the last row already built; photo rows carry
                    // createDate, so a new date gets a header.
                    if (dataList.size() > 0) {
                        if (!dataList.get(dataList.size() - 1).optString("createDate").equals(createDate)) {
                            JSONObject obj = new JSONObject();
                            obj.put("title", createDate);
                            obj.put("DATE_TYPE", 2);
                            dataList.add(obj);
                        }
                    } else {
                        // The first group compares against the adapter's last row; if the adapter
                        // is empty, no header is added.
                        if (list != null && list.size() > 0
                                && !list.get(list.size() - 1).optString("createDate").equals(createDate)) {
                            JSONObject obj = new JSONObject();
                            obj.put("title", createDate);
                            obj.put("DATE_TYPE", 2);
                            dataList.add(obj);
                        }
                    }
                }

                JSONArray photos = titleObj.optJSONArray(createDate);
                if (photos != null) for (int i = 0; i < photos.length(); i++) {
                    // Tags the record object itself, and the same object is held in records.
                    photos.optJSONObject(i).put("DATE_TYPE", 1);
                    dataList.add(photos.optJSONObject(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setData(dataList);
    }

    /**
     * Builds one MediaBean per record in records order, so an index from indexOfId selects the
     * same item in this list. Thumb and cover URLs both append the photo thumbnail suffix to
     * fileUrl, whatever the file type.
     */
    public ArrayList<MediaBean> buildMediaList() {
        ArrayList<MediaBean> mediaList = new ArrayList<>();

        if (records == null) return mediaList;
        for (int i = 0; i < records.length(); i++) {
            JSONObject object = records.optJSONObject(i);
            String url = object.optString("fileUrl");
            int fileType = object.optInt("fileType");

            MediaBean bean = new MediaBean();
            bean.setId(object.optString("id"));
            bean.setPath(url);
            bean.setFileId(object.optString("videoId"));
            bean.setType(fileType);
            bean.setName(object.optString("fileName"));
            bean.setDuration(object.optString("videoDuration"));
            bean.setThumbUrl(url + thumbnailSuffix);
            bean.setCoverUrl(url + thumbnailSuffix);
            bean.setOriginUrl(url);
            bean.setSortIndex(0);
            bean.setChecked(false);
            bean.setDeletable(false);

            mediaList.add(bean);
        }
        return mediaList;
    }

    /**
     * Returns 0 when records is null or no id matches, so the viewer then opens at the first item.
     */
    public int indexOfId(String id) {
        if (records == null) return 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject object = records.optJSONObject(i);
            if (object.optString("id").equals(id)) return i;
        }
        return 0;
    }

    /**
     * Does nothing before initViews has run, because refreshView is still null; otherwise it shows
     * the spinner and reloads page 1.
     */
    public void refresh() {
        if (refreshView != null) {
            refreshView.setRefreshing(true);
            refreshing = true;
            pageNo = 1;
            loadPage();
        }
    }

    /**
     * Every result stops the spinner. Results that are neither an Error nor a JSONObject are
     * ignored, and on a load-more error pageNo drops back by one.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            Error error = (Error) result;
            if (taskType == ApiTask.TaskType.TaskType_Album_File_Page && !refreshing) pageNo--;
            showMessage(error.getMessage());
        } else {
            JSONObject object = result instanceof JSONObject ? (JSONObject) result : null;
            if (object != null) switch (taskType) {
                case TaskType_Album_File_Page: {
                    final JSONArray records = object.optJSONArray("records");
                    bindRecords(records);
                    break;
                }
            }
        }
    }

    /**
     * The order is needed: initViews looks up views in rootView, and refresh needs the refreshView
     * that initViews sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_album_new_photo, null);

        readArguments();
        initViews();

        refresh();
    }

    /**
     * Adding or deleting a photo reloads every tab, while a flag event reloads only the approved
     * tab.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        final EventType eventType = event.type;
        switch (eventType) {
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo: {
                refresh();
                break;
            }

            case Event_Album_Flag_Photo: {
                if (pageType == PAGE_TYPE_APPROVED) refresh();
                break;
            }
        }
    }
}

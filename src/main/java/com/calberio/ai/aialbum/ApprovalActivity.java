/*
 * Shows a date-grouped grid of album files waiting for approval and lets the user check some of
 * them and agree or reject them in one request. Loading starts in onCreate with refreshList, and
 * each page of records comes back through onResult2, which hands it to showList to mix date title
 * rows with photo rows in the adapter. The flat list of loaded records is also kept in dataArray,
 * and the photo viewer's media list and start index are built from it. Edit mode is turned on by
 * the approval button and left by back; it shows the check boxes and the agree/reject bar. A
 * finished approval leaves edit mode and reloads from page 1.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.adapter.AlbumGridPhotoAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.ApiTask;
import com.model.MediaHolder;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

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

/**
 * Requests are started with this activity passed to startTask, and their results are handled in
 * onResult2.
 */
public class ApprovalActivity extends BaseActivity implements View.OnClickListener {
    private YCRefreshView recyclerView;
    private AlbumGridPhotoAdapter adapter;
    /**
     * page is 1-based and is advanced by load-more; each request asks for up to 60 records.
     */
    private int page = 1, pageSize = 60;
    private String keyword;
    private TextView titleLeftTv, approvalTv;
    private boolean isEditMode;
    private LinearLayout bottomLayout;
    /**
     * True for a reload from page 1 and false for load-more; showList uses it to replace or
     * append, and onResult2 uses it to undo a failed page increment.
     */
    boolean isRefreshing;
    private TextView disagreeTv, agreeTv;
    /**
     * Appended to each fileUrl in getMediaList to form the thumbnail and preview URLs.
     */
    private String thumbnailParam = "?imageMogr2/thumbnail/480x480";
    /**
     * Sent as the type argument of every page request.
     */
    private int type = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        initView();
        setupRecyclerView();
        refreshList();
    }

    /**
     * Number of grid columns; title rows span all of them.
     */
    private int spanCount = 4;
    /**
     * Flat list of every loaded record in load order, with no title rows; positions here, not
     * adapter positions, index the viewer's media list.
     */
    private JSONArray dataArray;

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        adapter = new AlbumGridPhotoAdapter(context);
        adapter.setShowState(false);
        adapter.setCheckable(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, spanCount, 1,
                false);
        // Photo rows take one column, and title rows (or any position whose type cannot be read)
        // take the whole row, so each date title starts a new line: with 4 columns, 6 photos under
        // a title fill one row and half of the next.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    //判断是标题还是普通item
                    int viewType = adapter.getItemViewType(position);
                    //返回是否占一行
                    return (viewType == AlbumGridPhotoAdapter.TYPE_PHOTO) ? 1 : spanCount;
                } catch (Exception e) {
                    return spanCount;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapterWithProgress(adapter);
        // Pull-to-refresh restarts from page 1, so showList replaces the grid instead of
        // appending.
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshing = true;
                page = 1;
                requestList();
            }
        });
        recyclerView.setEmptyView(R.layout.layout_emtry);
        // Load-more asks for the next page; if that request fails, onResult2 steps page back so
        // the same page is asked for again.
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                isRefreshing = false;
                page++;
                requestList();
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter positions count title rows, so the tapped record is looked up by id in
                // dataArray; e.g. with titles at adapter positions 0 and 3 and photos at 1, 2 and
                // 4, the photo at 4 is index 2 in dataArray.
                if (view.getId() == R.id.imageView) {
                    JSONObject data = adapter.getAllData().get(position);

                    ArrayList<MediaBean> list = getMediaList();

                    int index = indexOfId(data.optString("id"));
                    Intent mIntent = new Intent(context, PhotoViewerActivity.class);
                    // The media list is handed over through the static MediaHolder.mediaList
                    // rather than the intent, so it has to be set before the viewer starts.
                    MediaHolder.mediaList = list;
                    mIntent.putExtra("position", index);
                    mIntent.putExtra("isStaticData", true);
                    mIntent.putExtra("approvalState", data.optInt("approvalState"));
                    mIntent.putExtra("isAiAlbum", true);
                    startActivity(mIntent);
                }
                // Toggles the record's isCheck flag (false when absent), which submitApproval
                // reads later.
                if (view.getId() == R.id.iv_check) {
                    JSONObject data = adapter.getAllData().get(position);
                    try {
                        data.put("isCheck", !data.optBoolean("isCheck", false));
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The response is handled under TaskType_Album_File_Page in onResult2.
     */
    private void requestList() {
        HashMap<String, Object> params = RequestParams.createAlbumFilePageParams(keyword, type,
                page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * On refresh the adapter is cleared and dataArray replaced; otherwise the page is appended to
     * dataArray. Only this page's records are then grouped by createDate, and each group becomes
     * an optional title row (DATE_TYPE 2) followed by its records (DATE_TYPE 1).
     */
    private void showList(JSONArray array) {
        if (isRefreshing) {
            adapter.clear();
            dataArray = array;
        } else {
            dataArray = CommonUtils.mergeJsonArrays(dataArray, array);
        }
        // Keeps dataArray non-null so indexOfId and getMediaList can loop over it.
        if (dataArray == null) {
            dataArray = new JSONArray();
        }
        // Groups by the createDate string; Android's org.json keeps keys in insertion order, so
        // groups follow the order in which their dates first appear in the page.
        JSONObject map = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String createDate = item.optString("createDate");
            // The first record of a date starts a new group array, and later records with that
            // date are appended to it.
            if (map.optJSONArray(createDate) == null) {
                JSONArray dataArray = new JSONArray();
                dataArray.put(item);
                try {
                    map.put(createDate, dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                map.optJSONArray(createDate).put(item);
            }
        }

        List<JSONObject> adapterObjectList = new ArrayList<>();
        Iterator<String> iterator = map.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();

            try {
                // On a first page every group starts with a title.
                if (isRefreshing) { //如果是刷新接口第一个就要添加标题
                    JSONObject titleObj = new JSONObject();
                    titleObj.put("title", key);
                    titleObj.put("DATE_TYPE", 2);//标题
                    adapterObjectList.add(titleObj);
                } else {
                    // On load-more a title is added only when the date differs from the row before
                    // it, so a date split across pages continues without a second title.
                    List<JSONObject> adapterList = adapter.getAllData();
                    // Within this page the previous row is the last record of the previous group;
                    // e.g. for groups A then B, B's key differs from the createDate of A's
                    // records, so B gets a title.
                    if (adapterObjectList.size() > 0) {     //如果当前collection有数据
                        JSONObject lastObject = adapterObjectList.get(adapterObjectList.size() - 1);
                        if (!lastObject.optString("createDate").equals(key)) {   //判断其最后一条时间跟当前时间比
                            JSONObject titleObj = new JSONObject();
                            titleObj.put("title", key);
                            titleObj.put("DATE_TYPE", 2);//标题
                            adapterObjectList.add(titleObj);
                        }
                    } else if (adapterList != null && adapterList.size() > 0) {//如果adapter有数据
                        JSONObject lastObject = adapterList.get(adapterList.size() - 1);
                        if (!lastObject.optString("createDate").equals(key)) {   //判断其最后一条时间跟当前时间比
                            JSONObject titleObj = new JSONObject();
                            titleObj.put("title", key);
                            titleObj.put("DATE_TYPE", 2);//标题
                            adapterObjectList.add(titleObj);
                        }
                    }
                }
                // This local dataArray hides the field; only the group's records are read here.
                JSONArray dataArray = map.optJSONArray(key);
                if (dataArray != null) {
                    for (int j = 0; j < dataArray.length(); j++) {  //把一个group里面的数据 遍历添加到collection中,并将标记设置为1
                        JSONObject adapterObj = dataArray.optJSONObject(j);
                        // Each record is marked as a photo row and given the current edit-mode
                        // state, so its check box shows or hides to match.
                        adapterObj.put("DATE_TYPE", 1);
                        adapterObj.put("isCheckStatus", isEditMode);
                        adapterObjectList.add(dataArray.optJSONObject(j));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the new rows are added; on refresh the adapter was already cleared above.
        adapter.addAll(adapterObjectList);
    }

    /**
     * Wires back, approval, agree and disagree to onClick and styles them; the screen starts in
     * the non-edit layout with the approval button visible.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        titleLeftTv = findViewById(R.id.title_left_tv);
        approvalTv = findViewById(R.id.approval_tv);
        bottomLayout = findViewById(R.id.approval_layout);
        disagreeTv = findViewById(R.id.disagree_tv);
        disagreeTv.setOnClickListener(this);
        agreeTv = findViewById(R.id.agree_tv);
        agreeTv.setOnClickListener(this);

        titleLeftTv.setText(R.string.album_approval_wait);
        approvalTv.setVisibility(View.VISIBLE);
        approvalTv.setOnClickListener(this);
        approvalTv.setBackground(DrawableUtils.roundedBackground(context, Color.parseColor(
                "#f5f5f5"), 50));
        disagreeTv.setBackground(DrawableUtils.roundedBackground(context, Color.parseColor(
                "#FAFBFC"), 50));
        agreeTv.setBackground(DrawableUtils.roundedBackground(context, Color.parseColor(
                "#00B3F5"), 50));
    }

    /**
     * Returns the record's position in dataArray by id, or 0 when no id matches or dataArray is
     * null, so the viewer then opens at the first item.
     */
    public int indexOfId(String clickId) {
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject object = dataArray.optJSONObject(i);
                String id = object.optString("id");
                if (id.equals(clickId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * @param state 2同意 3拒绝
     */
    public void submitApproval(int state) {
        // Collects the ids of checked photo rows (title rows are skipped by the DATE_TYPE 1 test)
        // and sends them with the state; with nothing checked it shows a notice and sends nothing.
        JSONArray jsonArray = new JSONArray();

        List<JSONObject> list = adapter.getAllData();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject adapterObj = list.get(i);
                if (adapterObj.optInt("DATE_TYPE") == 1 && adapterObj.optBoolean("isCheck")) {
                    // Ids are read as ints, so a missing id is sent as 0.
                    jsonArray.put(list.get(i).optInt("id"));
                }
            }
        }

        if (jsonArray.length() == 0) {
            openNoticeLink(getString(R.string.album_tips6));
            return;
        }

        // onResult2 removes this dialog on both success and error.
        showLoading(DIALOG_LOADING);

        HashMap<String, Object> fileIds = RequestParams.buildAlbumFileApprovalParams(jsonArray.toString
                (), state);
        RequestParams.getInstance(this).startTask(fileIds, this);
    }

    /**
     * Does nothing until the recycler view exists; setupRecyclerView creates it before onCreate's
     * first call.
     */
    public void refreshList() {
        if (recyclerView != null) {
            recyclerView.setRefreshing(true);
            isRefreshing = true;
            page = 1;
            requestList();
        }
    }

    /**
     * Flips edit mode, writes isCheckStatus on every adapter row (titles included) so the adapter
     * shows or hides check boxes, and swaps the title text, the approval button and the bottom
     * bar; isCheck values are left as they are.
     */
    public void toggleEditMode() {
        isEditMode = !isEditMode;

        List<JSONObject> list = adapter.getAllData();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    list.get(i).put("isCheckStatus", isEditMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }

        if (isEditMode) {
            titleLeftTv.setText(R.string.album_back);
            approvalTv.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            titleLeftTv.setText(R.string.album_approval_wait);
            approvalTv.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // The spinner and the loading dialog are cleared for every result, whatever the task.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);

        // A failed load-more steps page back; e.g. if page 3 fails, page returns to 2 and the next
        // scroll requests 3 again.
        if (result instanceof Error) {
            Error err = (Error) result;
            if (taskType == ApiTask.TaskType.TaskType_Album_File_Page && !isRefreshing) {
                page--;
            }
            openNoticeLink(err.getMessage());
            return;
        }

        // Results that are not a JSONObject are ignored.
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }

        if (object != null) {
            switch (taskType) {
                case TaskType_Album_File_Page: {     // 获取相册页面
                    JSONArray records = object.optJSONArray("records");
                    showList(records);
                    break;
                }
                // After an approval, edit mode is left and the list is reloaded from page 1 so it
                // shows the server's current state.
                case TaskType_Album_File_Approval:  //审批返回
                    toggleEditMode();
                    refreshList();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back leaves edit mode first and closes the screen only outside it; the key-down is
        // consumed, and all other key events go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isEditMode) {
                toggleEditMode();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 获取播放列表
     * @return
     */
    public ArrayList<MediaBean> getMediaList() {
        // Builds one viewer entry per dataArray record, in the same order, so indexOfId positions
        // match; fileType 2 takes the videoId field and other types take the thumbnail field.
        ArrayList<MediaBean> list = new ArrayList<>();
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.optJSONObject(i);
                int fileType = json.optInt("fileType");
                MediaBean mediaBean = new MediaBean();
                mediaBean.setId(json.optString("id"));
                mediaBean.setVideoIdOrThumbnail(json.optString(fileType == 2 ? "videoId" : "thumbnail"));
                mediaBean.setFileType(fileType);
                mediaBean.setFileName(json.optString("fileName"));
                mediaBean.setVideoDuration(json.optString("videoDuration"));
                // Thumbnail and preview both use the resized URL; only fileUrl keeps the full
                // file.
                mediaBean.setThumbnailUrl(json.optString("fileUrl") + thumbnailParam);
                mediaBean.setPreviewUrl(json.optString("fileUrl") + thumbnailParam);
                mediaBean.setFileUrl(json.optString("fileUrl"));
                mediaBean.setStatus(0);
                mediaBean.setSelected(false);
                mediaBean.setChecked(false);
                list.add(mediaBean);
            }
        }
        return list;
    }

    /**
     * Back leaves edit mode before closing, as in dispatchKeyEvent; reject sends state 3 and agree
     * sends state 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (isEditMode) {
                    toggleEditMode();
                } else {
                    finish();
                }
                break;
            case R.id.approval_tv:
                toggleEditMode();
                break;
            case R.id.disagree_tv:
                submitApproval(3);
                break;
            case R.id.agree_tv:
                submitApproval(2);
                break;
        }
    }

}

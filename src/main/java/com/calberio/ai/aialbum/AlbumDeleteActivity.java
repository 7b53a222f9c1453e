/*
 * Shows one album's files in a four-column grid grouped under date headers. The user ticks files
 * to delete them on the server or, when opened with the isDown extra, to save them to the gallery.
 * Pages of records are requested through RequestParams and come back in onResult2, where
 * handleFilePage turns them into header and file rows; the raw records are also kept separately
 * for the photo viewer. The isEditMode flag is toggled by the title buttons and the back key, and
 * each row carries isCheckStatus and isCheck flags that the selection, delete and download code
 * read back from the adapter's data. Downloads run one file at a time through a chain of
 * DownloadTask instances that share downloadIndex, pendingFiles and failedFiles.
 */
package com.calberio.ai.aialbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.adapter.AlbumGridPhotoAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.MediaHolder;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.MediaSaveUtils;
import com.utils.MsgDialogHelper;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class AlbumDeleteActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleLeftText;
    private TextView approvalText;
    private YCRefreshView refreshView;
    private AlbumGridPhotoAdapter photoAdapter;
    /**
     * True while rows show checkboxes; toggleEditMode and handleFilePage copy it into each row's
     * isCheckStatus flag.
     */
    private boolean isEditMode;
    /**
     * Set from the isDown extra; it switches the album type, the confirm button's label and
     * colour, and the confirm action from delete to download.
     */
    public boolean isDownload;
    /**
     * Position in pendingFiles of the file the current DownloadTask handles; it is reset to 0 when
     * a run ends or is abandoned, and the 1-based progress text relies on that.
     */
    private int downloadIndex;
    /**
     * Tells handleFilePage whether the incoming page replaces the list (first page) or is appended
     * to it (load more).
     */
    boolean isRefreshing;
    /**
     * Total count string from the last page response, shown as the denominator of the
     * checked-count text.
     */
    private String total;
    private TextView deleteCancelText, deleteConfirmText, checkCountText;
    private LinearLayout deleteLayout;
    /**
     * Number of ids in the last delete request, reported in the delete event once the server
     * confirms.
     */
    private int deleteCount;
    /**
     * records holds the raw file objects of every loaded page without date headers, so positions
     * in it match the list built by buildMediaList; pendingFiles holds the URLs of the current
     * download run and failedFiles those that could not be fetched or saved.
     */
    private JSONArray records, pendingFiles, failedFiles;
    /**
     * Sent with every page request; readIntent replaces it with 8 in download mode.
     */
    private int albumType = 7;
    /**
     * pageSize files per request; maxCheck caps selections in download mode only; spanCount is the
     * grid's column count and also the width given to non-photo rows.
     */
    private int pageNo = 1, pageSize = 40,
            maxCheck = 50,
            spanCount = 4;
    /**
     * Appended to fileUrl for the thumbnail and image URLs passed to the viewer, while the
     * original URL keeps the bare fileUrl.
     */
    private String thumbnailSuffix = "?imageMogr2/thumbnail/480x480";
    private LoadingDialog downloadDialog;
    private String albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_delete);
        // readIntent must run before initView and setupRecyclerView because both read isDownload,
        // and refreshList only sends a request once setupRecyclerView has assigned refreshView.
        readIntent();
        initView();
        setupRecyclerView();
        refreshList();
    }

    private void readIntent() {
        isDownload = getIntent().getBooleanExtra("isDown", false);
        if (isDownload) {
            albumType = 8;
        }
        albumId = getIntent().getStringExtra("albumId");
    }

    private void setupRecyclerView() {
        refreshView = findViewById(R.id.recyclerView);
        refreshView.setVerticalScrollBarEnabled(false);
        photoAdapter = new AlbumGridPhotoAdapter(context);
        photoAdapter.setShowState(false);
        photoAdapter.setDeletable(isDownload);
        GridLayoutManager layoutManager = new GridLayoutManager(this.context, spanCount, RecyclerView.VERTICAL, false);
        // Photo rows take one of the spanCount columns; headers, the load-more footer, and any
        // position whose type lookup throws span the full row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    int viewType = photoAdapter.getItemViewType(position);
                    if (viewType == AlbumGridPhotoAdapter.TYPE_PHOTO) {
                        return 1;
                    }
                } catch (Exception e) {

                }
                return spanCount;
            }
        });
        refreshView.setLayoutManager(layoutManager);
        refreshView.setAdapterWithProgress(photoAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 1; isRefreshing makes handleFilePage clear
                // the adapter instead of appending.
                isRefreshing = true;
                pageNo = 1;
                requestAlbumFiles();
            }
        });
        refreshView.setEmptyView(R.layout.layout_emtry);
        photoAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 加载更多
                isRefreshing = false;
                // Advances the page before requesting it; if the request fails, onResult2 steps
                // pageNo back so the next load-more asks for the same page again.
                pageNo += 1;
                requestAlbumFiles();
            }
        });
        photoAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
            }
        });
        photoAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap on the image opens the viewer over every loaded file, not only the tapped
                // date group.
                if (view.getId() == R.id.imageView) {
                    JSONObject jsonObject = photoAdapter.getAllData().get(position);
                    // 构建完整的媒体列表
                    ArrayList<MediaBean> mediaBeanArrayList = buildMediaList();
                    //当前选中项在完整列表中的位置
                    int currentPosition = indexOfPhoto(jsonObject.optString("id"));
                    Intent intent = new Intent(context, PhotoViewerActivity.class);
                    // The media list is handed over in the static MediaHolder field; only the
                    // position and flags go in the intent.
                    MediaHolder.mediaList = mediaBeanArrayList;
                    intent.putExtra("position", currentPosition);
                    intent.putExtra("isStaticData", true);
                    intent.putExtra("approvalState", jsonObject.optInt("approvalState"));
                    intent.putExtra("isAiAlbum", true);
                    startActivity(intent);
                }
                if (view.getId() == R.id.iv_check) {
                    List<JSONObject> photoList = photoAdapter.getAllData();
                    JSONObject jsonObject = photoList.get(position);
                    // The selection cap applies only in download mode and only when ticking an
                    // unticked file, so unticking always goes through; for example, with 50 files
                    // ticked the 51st tap shows the limit notice and changes nothing.
                    if (isDownload) {
                        boolean isCheck = jsonObject.optBoolean("isCheck", false);
                        if (!isCheck) {
                            int checkCount = 0;
                            for (int i = 0; i < photoList.size(); i++) {
                                isCheck = photoList.get(i).optBoolean("isCheck");
                                if (isCheck) {
                                    checkCount++;
                                }
                            }
                            if (checkCount >= maxCheck) {
                                openNoticeLink(getString(R.string.album_check_max, checkCount + ""));
                                return;
                            }

                        }
                    }
                    try {
                        // Flips the flag in place on the adapter's own row object, then redraws
                        // the grid and refreshes the checked-count text.
                        jsonObject.put("isCheck", !jsonObject.optBoolean("isCheck", false));
                        photoAdapter.notifyDataSetChanged();
                        updateCheckCount();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Results arrive asynchronously in onResult2 as TaskType_Album_File_Page; pageNo and
     * isRefreshing must already describe this request, since the handler reads them then.
     */
    private void requestAlbumFiles() {
        HashMap<String, Object> params = RequestParams.createAlbumFilePageParams(albumId, albumType, pageNo, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Builds adapter rows from one page: one header object (title, DATE_TYPE 2) per date, and each
     * file tagged DATE_TYPE 1 with the current edit-mode flag. On refresh the adapter is cleared
     * and records replaced, otherwise records is combined with the new page; the rows then go to
     * setData.
     */
    private void handleFilePage(JSONArray array) {
        if (isRefreshing) {
            // total was stored by onResult2 just before this call, so the reset text shows the new
            // total.
            checkCountText.setText(getString(R.string.album_checked_count, 0 + "", total));
            photoAdapter.clear();
            records = array;
        } else {
            records = CommonUtils.mergeJsonArrays(records, array);
        }
        if (records == null) {
            records = new JSONArray();
        }
        JSONObject map = new JSONObject(); // 存储分组后的数据：日期 -> 该日期的文件列表
        // 遍历记录，按 createDate 分组
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            String date = record.optString("createDate");

            // 获取该日期对应的列表，没有则创建新列表
            if (map.optJSONArray(date) == null) {
                JSONArray newList = new JSONArray();
                newList.put(record);
                try {
                    map.put(date, newList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                map.optJSONArray(date).put(record);
            }
        }
        // 转换为列表形式
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<?> it = map.keys(); it.hasNext(); ) {
            String date = it.next().toString();
            try {
                // 添加日期标题
                if (isRefreshing) {
                    JSONObject dateTitle = new JSONObject();
                    dateTitle.put("title", date);
                    dateTitle.put("DATE_TYPE", 2); // 标记为日期标题
                    list.add(dateTitle);
                } else {
                    // On load more, a header is added only when the date differs from the previous
                    // row: the last row built in this batch or, for the first group, the last row
                    // already in the adapter. Example: if page 1 ended with files dated D and page
                    // 2 starts with D, no second D header appears.
                    List<JSONObject> photoList = photoAdapter.getAllData();
                    if (list.size() > 0) {
                        if (!list.get(list.size() - 1).optString("createDate").equals(date)) {
                            JSONObject dateTitle = new JSONObject();
                            dateTitle.put("title", date);
                            dateTitle.put("DATE_TYPE", 2); // 标记为日期标题
                            list.add(dateTitle);
                        }
                    } else {
                        if (photoList != null && photoList.size() > 0 && !photoList.get(photoList.size() - 1).optString("createDate").equals(date)) {
                            JSONObject dateTitle = new JSONObject();
                            dateTitle.put("title", date);
                            dateTitle.put("DATE_TYPE", 2); // 标记为日期标题
                            list.add(dateTitle);
                        }
                    }
                }


                // 添加该日期下的所有文件
                JSONArray fileList = map.optJSONArray(date);
                if (fileList != null) {
                    for (int i = 0; i < fileList.length(); i++) {
                        JSONObject jsonObject = fileList.optJSONObject(i);
                        jsonObject.put("DATE_TYPE", 1); // 标记为文件项
                        // Copying the current mode means rows loaded while editing already show
                        // checkboxes.
                        jsonObject.put("isCheckStatus", isEditMode);
                        list.add(fileList.optJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        photoAdapter.setData(list); // 更新适配器数据
    }

    /**
     * Wires the title bar and the delete bar; in download mode the title, the confirm label and
     * the confirm colour are replaced.
     */
    private void initView() {
        downloadDialog = new LoadingDialog(this);
        downloadDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.back_btn).setOnClickListener(this);
        titleLeftText = findViewById(R.id.title_left_tv);
        approvalText = findViewById(R.id.approval_tv);
        deleteLayout = findViewById(R.id.delete_layout);
        deleteCancelText = findViewById(R.id.delete_cancel_tv);
        deleteCancelText.setOnClickListener(this);
        deleteConfirmText = findViewById(R.id.delete_confirm_tv);
        deleteConfirmText.setOnClickListener(this);
        checkCountText = findViewById(R.id.check_count_tv);
        titleLeftText.setText(R.string.album_delete_photo);
        approvalText.setVisibility(View.VISIBLE);
        approvalText.setOnClickListener(this);
        approvalText.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#f5f5f5"), 50));
        deleteCancelText.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#FAFBFC"), 50));
        deleteConfirmText.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#FF83AC"), 50));
        if (isDownload) {
            titleLeftText.setText(R.string.album_down_photo);
            deleteConfirmText.setText(R.string.album_down_confirm);
            deleteConfirmText.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#1C84EC"), 50));
        }
    }

    /**
     * Collects the numeric ids of ticked file rows, skipping headers by DATE_TYPE. It shows a
     * notice and stops if none are ticked; otherwise it remembers the count and sends one delete
     * request, whose result comes back in onResult2.
     */
    public void deleteSelectedFiles() {
        // 收集要删除的 ID
        JSONArray ids = new JSONArray();
        List<JSONObject> photoList = photoAdapter.getAllData();
        if (photoList != null) {
            boolean isCheck;
            for (int i = 0; i < photoList.size(); i++) {
                JSONObject jsonObject = photoList.get(i);
                if (jsonObject.optInt("DATE_TYPE") == 1) {
                    isCheck = jsonObject.optBoolean("isCheck");
                    if (isCheck) {
                        ids.put(photoList.get(i).optInt("id"));
                    }
                }
            }
        }

        if (ids.length() == 0) {
            openNoticeLink(getString(R.string.album_tips6));
            return;
        }
        deleteCount = ids.length();
        showLoading(DIALOG_LOADING);
        // The ids are sent as JSON array text, e.g. [12,15].
        HashMap<String, Object> params = RequestParams.buildAlbumFileDeleteParams(ids.toString());
        RequestParams.getInstance(context).startTask(params, this);
    }

    //数据回调处理
    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        refreshView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            // Only a failed load-more is undone, because a refresh always asks for page 1.
            // Example: pageNo 3 fails and goes back to 2, so the next load-more requests 3 again.
            if (type == ApiTask.TaskType.TaskType_Album_File_Page && !isRefreshing) {
                pageNo--;
            }
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) {
            return;
        }
        switch (type) {
            case TaskType_Album_File_Page:
                // total is set before handleFilePage because its refresh branch displays it.
                total = jsonObject.optString("total");
                JSONArray jsonArray = jsonObject.optJSONArray("records");
                handleFilePage(jsonArray);
                break;
            case TaskType_Album_File_Delete:
                // Leaves edit mode and reloads from page 1 so the deleted files disappear, then
                // posts the deleted count and album id on the EventBus for its subscribers.
                toggleEditMode();
                refreshList();
                JSONObject data = new JSONObject();
                try {
                    data.put("size", deleteCount);
                    data.put("albumId", albumId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Delete_Photo, data));
                break;
        }
    }

    /**
     * 监听物理返回键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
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
     * Shows the spinner and requests page 1; it does nothing before setupRecyclerView has set
     * refreshView.
     */
    public void refreshList() {
        if (refreshView != null) {
            refreshView.setRefreshing(true);
            isRefreshing = true;
            pageNo = 1;
            requestAlbumFiles();
        }
    }

    /**
     * Counts ticked file rows only and shows them against total, e.g. 3 of 120.
     */
    public void updateCheckCount() {
        int checkCount = 0;
        List<JSONObject> photoList = photoAdapter.getAllData();
        if (photoList != null) {
            boolean isCheck;
            for (int i = 0; i < photoList.size(); i++) {
                JSONObject jsonObject = photoList.get(i);
                if (jsonObject.optInt("DATE_TYPE") == 1) {
                    isCheck = jsonObject.optBoolean("isCheck");
                    if (isCheck) {
                        checkCount++;
                    }
                }
            }
        }
        checkCountText.setText(getString(R.string.album_checked_count, checkCount + "", total));
    }

    /**
     * Flips the mode, stamps isCheckStatus on every row and swaps the title bar: editing shows the
     * delete bar and the count, and leaving restores the title that matches the mode. Existing
     * isCheck flags are left as they are.
     */
    public void toggleEditMode() {
        isEditMode = !isEditMode;
        List<JSONObject> photoList = photoAdapter.getAllData();
        if (photoList != null && photoList.size() > 0) {
            for (int i = 0; i < photoList.size(); i++) {
                try {
                    photoList.get(i).put("isCheckStatus", isEditMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            photoAdapter.notifyDataSetChanged();
        }
        if (isEditMode) {
            titleLeftText.setText(R.string.album_back);
            approvalText.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
            checkCountText.setVisibility(View.VISIBLE);
            updateCheckCount();
        } else {
            titleLeftText.setText(R.string.album_delete_photo);
            if (isDownload) {
                titleLeftText.setText(R.string.album_down_photo);
            }
            approvalText.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);
            checkCountText.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // back_btn mirrors the back key, approval_tv and delete_cancel_tv both toggle edit mode,
        // and delete_confirm_tv deletes or downloads.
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
            case R.id.delete_cancel_tv:
                toggleEditMode();
                break;
            case R.id.delete_confirm_tv:
                if (isDownload) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) { //Android 10以下写入手机空间需要申请读写权限
                        // Below Android 10 the download waits for WRITE_EXTERNAL_STORAGE: an
                        // explanation dialog comes first, then the system request; from Android 10
                        // on the download starts directly.
                        boolean granted = XXPermissions.isGranted(context, Permission.WRITE_EXTERNAL_STORAGE);
                        if (!granted) {
                            MsgDialogHelper.showConfirmMsgDialog(context, context.getString(R.string.permission_tips13),
                                    new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            XXPermissions.with(context).permission(Permission.WRITE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
                                                @Override
                                                public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                                                    // A denial offers the app's permission settings
                                                    // page; cancelling that dialog closes this activity.
                                                    OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                                                    //提示跳转到应用权限系统设置页面
                                                    MsgDialogHelper.showMsgDialog(context, context.getString(R.string.permission_tips6),
                                                            new MsgDialog.ConfirmListener() {
                                                                @Override
                                                                public void onClick() {
                                                                    if (context instanceof Activity) {
                                                                        XXPermissions.startPermissionActivity(((Activity) context));
                                                                    }
                                                                }
                                                            }, new MsgDialog.CancelListener() {
                                                                @Override
                                                                public void onClick() {
                                                                    if (context instanceof Activity) {
                                                                        ((Activity) context).finish();
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }

                                                @Override
                                                public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                                                    // Downloads start only if every requested permission
                                                    // was granted.
                                                    if (allGranted) {
                                                        startDownloadTask();
                                                    }
                                                }
                                            });
                                        }
                                    },
                                    new MsgDialog.CancelListener() {
                                        @Override
                                        public void onClick() {

                                        }
                                    });
                            return;
                        }
                        startDownloadTask();
                    } else {
                        startDownloadTask();
                    }
                } else {
                    deleteSelectedFiles();
                }
                break;
        }
    }

    /**
     * Gathers the fileUrl of each ticked file row into pendingFiles and starts the first
     * DownloadTask; each task schedules the next one from onPostExecute, so only one download runs
     * at a time.
     */
    private void startDownloadTask() {
        pendingFiles = new JSONArray();
        List<JSONObject> photoList = photoAdapter.getAllData();
        if (photoList != null) {
            boolean isCheck;
            for (int i = 0; i < photoList.size(); i++) {
                JSONObject jsonObject = photoList.get(i);
                if (jsonObject.optInt("DATE_TYPE") == 1) {
                    isCheck = jsonObject.optBoolean("isCheck");
                    if (isCheck) {
                        pendingFiles.put(photoList.get(i).optString("fileUrl"));
                    }
                }
            }
        }
        if (pendingFiles.length() == 0) {
            openNoticeLink(getString(R.string.album_tips6));
            return;
        }
        downloadDialog.show();
        // downloadIndex is 0 here after any finished or abandoned run, so the dialog starts at
        // 1/n.
        downloadDialog.setMessage((downloadIndex + 1) + "/" + pendingFiles.length());
        new DownloadTask().execute();
    }

    /**
     * Fetches the file at downloadIndex with Glide in the background, then on the main thread
     * saves it to the gallery, records any failure, and either starts the next task or ends the
     * run.
     */
    class DownloadTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... strings) {
            try {
                // get() blocks until the file is available or the load fails, which is acceptable
                // because doInBackground runs off the main thread; failures return null.
                String imagePath = pendingFiles.optString(downloadIndex);
                return Glide.with(context)
                        .download(imagePath)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) // 下载原始尺寸
                        .get(); // 阻塞获取文件
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failed fetch and a failed save both add the URL to failedFiles.
            if (result == null) {
                if (failedFiles == null) {
                    failedFiles = new JSONArray();
                }
                failedFiles.put(pendingFiles.optString(downloadIndex));
            }
            if (result != null) {
                File imageFile = (File) result;
                // 保存图片
                boolean b = MediaSaveUtils.saveToGalleryWithToast(context, imageFile, 1, false);
                if (!b) {
                    if (failedFiles == null) {
                        failedFiles = new JSONArray();
                    }
                    failedFiles.put(pendingFiles.optString(downloadIndex));
                }
            }
            // On the last file the dialog is closed, the index reset, and either success reported
            // or a retry of the failures offered. Example: with three URLs where the second fails,
            // indices 0 and 2 are saved and the retry dialog reports one failure.
            if (downloadIndex == pendingFiles.length() - 1) {
                downloadDialog.dismiss();
                downloadIndex = 0;
                if (failedFiles != null && failedFiles.length() > 0) {
                    showMessageDialog(getString(R.string.album_downfail_tip, failedFiles.length() + ""),
                            () -> {
                                // A retry copies the failed URLs into a fresh pendingFiles and
                                // clears failedFiles before running, so a later failure list holds
                                // only files that failed again; downloadIndex is already 0.
                                pendingFiles = new JSONArray();
                                for (int i = 0; i < failedFiles.length(); i++) {
                                    pendingFiles.put(failedFiles.optString(i));
                                }
                                failedFiles = null;
                                downloadDialog.show();
                                downloadDialog.setMessage((downloadIndex + 1) + "/" + pendingFiles.length());
                                new DownloadTask().execute();
                            }, () -> {
                                failedFiles = null;
                            });
                } else {
                    Toast.makeText(context, context.getString(R.string.img_save_success), Toast.LENGTH_SHORT).show();
                }
            } else {
                // If the progress dialog is no longer showing, the run is abandoned: state is
                // reset and a failure toast is shown instead of starting the next file.
                if (!downloadDialog.isShowing()) {
                    downloadIndex = 0;
                    failedFiles = null;
                    Toast.makeText(context, context.getString(R.string.img_save_fail), Toast.LENGTH_SHORT).show();
                } else {
                    // Otherwise the index advances and the next task is chained, with the progress
                    // updated to e.g. 2/3.
                    downloadIndex++;
                    downloadDialog.setMessage((downloadIndex + 1) + "/" + pendingFiles.length());
                    new DownloadTask().execute();
                }

            }
        }
    }

    /**
     * Returns the position of the record with this id in records, which buildMediaList walks in
     * the same order, so the result is the viewer's start index; returns 0 when the id is not
     * found or nothing is loaded.
     */
    public int indexOfPhoto(String id) {
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject object = records.optJSONObject(i);
                if (object.optString("id").equals(id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Creates one MediaBean per loaded record, headers excluded; each entry is marked unselected
     * and not checkable.
     */
    public ArrayList<MediaBean> buildMediaList() {
        ArrayList<MediaBean> mediaBeanArrayList = new ArrayList<>();
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.optJSONObject(i);
                int fileType = jsonObject.optInt("fileType");
                MediaBean mediaBean = new MediaBean();
                mediaBean.setId(jsonObject.optString("id"));
                // Entries with fileType 2 take their thumbnail from the videoId field, others from
                // thumbnail.
                mediaBean.setThumbnail(jsonObject.optString(fileType == 2 ? "videoId" : "thumbnail"));
                mediaBean.setFileType(fileType);
                mediaBean.setFileName(jsonObject.optString("fileName"));
                mediaBean.setVideoDuration(jsonObject.optString("videoDuration"));
                // Thumbnail and image both use the resized URL; only the original URL is the bare
                // fileUrl.
                mediaBean.setThumbnailUrl(jsonObject.optString("fileUrl") + thumbnailSuffix);
                mediaBean.setImageUrl(jsonObject.optString("fileUrl") + thumbnailSuffix);
                mediaBean.setOriginalUrl(jsonObject.optString("fileUrl"));
                mediaBean.setSourceType(0);
                mediaBean.setSelected(false);
                mediaBean.setCheckable(false);
                mediaBeanArrayList.add(mediaBean);
            }
        }
        return mediaBeanArrayList;

    }
}

/*
 * Shows the current lesson's collected pictures in a four-column grid and lets the user uncollect
 * several at once. The grid sits in the header of a FullListView, whose refresh and load-more
 * callbacks page through the collect list sixty items per request. onResult2 puts the pages into
 * records and feeds the grid adapter. The editing flag is shared by the buttons, the grid cells
 * and onResult2; it switches a tap from opening PhotoViewerActivity to toggling an isCheck flag on
 * the item. Confirming sends the checked ids in one batch request, after which edit mode ends and
 * the list refreshes.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamStarterCollectPicFragment extends BaseFragment {
    private View headView;

    private FullListView listView;
    private NoScrollGridView gridView;
    private BaseAdapter adapter;

    /**
     * Rows from all loaded pages; batchCancelCollect also scans these for checked items.
     */
    private JSONArray records;

    private boolean reloading;

    private int page = 1;
    /**
     * Sent as the page size, and also the threshold onResult2 uses for enabling load-more.
     */
    private int pageSize = 60;
    private TextView cancelButton;
    private TextView editButton;
    /**
     * In edit mode, cells show check marks and a tap toggles selection instead of opening the
     * viewer.
     */
    private boolean editing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_dreamstarter_collect_pic, null);

        initView();

        initList();

        // initGrid reads headView, which initList inflates, so initList has to run first.
        initGrid();

        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);

        switch (message.type) {
            // Collect changes made elsewhere make the list refresh again; other event types are
            // ignored here.
            case Event_DS_Collect:
                listView.startRefresh();
                break;
        }
    }

    private void initView() {
        editButton = rootView.findViewById(R.id.edit_tv);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button enters edit mode on the first tap and submits the selection on
                // the second. Edit mode ends only when the batch request succeeds or Cancel is
                // tapped.
                if (editing) {
                    batchCancelCollect();
                } else {
                    editing = true;
                    // Redraws the cells so they show their check marks.
                    adapter.notifyDataSetChanged();
                    updateEditButtons();
                }
            }
        });
        cancelButton = rootView.findViewById(R.id.cancel_tv);
        cancelButton.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#ededed"), 50));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode without clearing any isCheck flags. Earlier selections
                // therefore reappear if edit mode is entered again before a refresh.
                editing = false;
                updateEditButtons();
                adapter.notifyDataSetChanged();
            }
        });

        updateEditButtons();
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                reloading = true;
                page = 1;
                requestCollected();
            }

            @Override
            public void onLoadMore() {
                reloading = false;
                // Bumped before the request; onResult2 steps it back if the request fails.
                page++;

                requestCollected();
            }

            @Override
            public void onScroll(int y) {

            }
        });
        // the list only hosts the grid header; the grid adapter holds the data
        listView.setAdapter(new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return convertView;
            }
        });

        // The grid lives in this header, so it scrolls as part of the list.
        headView = LayoutInflater.from(activity).inflate(R.layout.layout_ds_grid_head, null);
        listView.addHeader(headView);
    }

    private void initGrid() {
        // four columns across the screen width minus 52dp
        int imageSize = (ScreenUtils.getScreenWidth(activity) - DensityUtils.dip2px(activity, 52.0F)) / 4;

        gridView = headView.findViewById(R.id.gridView);
        gridView.setColumnWidth(4);
        gridView.setVerticalSpacing(DensityUtils.dip2px(activity, 4.0F));
        gridView.setHorizontalSpacing(DensityUtils.dip2px(activity, 4.0F));
        adapter = new BaseAdapter(activity) {

            @SuppressLint("ResourceType")
            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_ds_grid_image, null);
                }

                TextView textView = convertView.findViewById(R.id.deleted_tv);
                // The placeholder text gets the same square size as the image, so both kinds of
                // cell line up in the grid.
                textView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#D9DDE1"), 4));
                textView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

                ImageView checkImage = convertView.findViewById(R.id.select_view);

                ImageView imageView = convertView.findViewById(R.id.image);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

                // Rows are read from the adapter's data, which onResult2 sets from records.
                JSONObject item = dataArray.optJSONObject(position);

                // Only items with status 1 show their picture and can open the viewer; any other
                // status shows the deleted_tv text instead.
                if (item.optInt("status") == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);

                    // Loads the URL center-cropped with 4dp rounded corners and caches it on disk,
                    // both the source and the transformed result.
                    Glide.with(activity)
                            .load(item.optString("url"))
                            .centerCrop()
                            .apply(new RequestOptions()
                                    .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                            new RoundedCorners(DensityUtils.dip2px(context, 4.0F))))
                            .placeholder(0)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .into(imageView);
                }else {
                    // INVISIBLE rather than GONE keeps the image's square size in the layout
                    // behind the placeholder.
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }

                // Check marks appear only in edit mode. The icon follows the item's isCheck flag,
                // which reads as false when absent.
                if (editing) {
                    checkImage.setVisibility(View.VISIBLE);
                    if (item.optBoolean("isCheck")) {
                        checkImage.setImageResource(R.drawable.icon_ds_checked);
                    } else {
                        checkImage.setImageResource(R.drawable.icon_ds_check);
                    }
                } else {
                    checkImage.setVisibility(View.GONE);
                }

                // A new listener is set on every bind because a recycled cell may now show another
                // position and item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editing) {
                            try {
                                // Flips isCheck on the JSON item itself and redraws, so the
                                // selection is held in the data, not in the view.
                                item.put("isCheck", !item.optBoolean("isCheck"));
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (item.optInt("status") == 1){
                                Intent intent = new Intent(activity, PhotoViewerActivity.class);
                                // The viewer gets a one-item list with just the tapped picture,
                                // opened at index 0.
                                ArrayList<MediaBean> mediaList = new ArrayList<>();

                                // mediaObj is the same row as item.
                                JSONObject mediaObj = dataArray.optJSONObject(position);

                                MediaBean bean = new MediaBean();
                                bean.setId(mediaObj.optString("id"));
                                bean.setUrl(mediaObj.optString("url"));
                                bean.setSort(mediaObj.optInt("sort"));
                                // isCover and isCollect are ints in the JSON; 1 maps to true and
                                // any other value to false.
                                bean.setCover(mediaObj.optInt("isCover") == 1);
                                bean.setCollect(mediaObj.optInt("isCollect") == 1);
                                bean.setDataType(mediaObj.optInt("dataType"));
                                bean.setFileName(mediaObj.optString("fileName"));
                                bean.setDuration(mediaObj.optString("duration"));
                                bean.setCoverImg(mediaObj.optString("coverImg"));

                                mediaList.add(bean);

                                intent.putParcelableArrayListExtra("mediaList", mediaList);
                                intent.putExtra("position", 0);

                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                            }

                        }
                    }
                });

                return convertView;
            }
        };
        gridView.setAdapter(adapter);
    }

    /**
     * Gathers the ids of the rows whose isCheck is true; a missing flag counts as false.
     */
    private void batchCancelCollect() {
        JSONArray array = new JSONArray();
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                if (records.optJSONObject(i).optBoolean("isCheck")) {
                    array.put(records.optJSONObject(i).optString("id"));
                }
            }
        }
        // With nothing checked, this shows a tip and stays in edit mode.
        if (array.length() == 0) {
            showMessage(getString(R.string.ds_tips7));
            return;
        }

        // Only the confirm action sends a request. Cancelling the dialog leaves the selection and
        // edit mode as they were.
        showMsgDialog(getString(R.string.ds_confirm_cancel_collect), new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                // onResult2 removes this loading dialog, whether the request succeeds or fails.
                updateActivityState(BaseActivity.DIALOG_LOADING);
                // Sends the lesson id, the fixed value 3, the checked ids as a JSON array string
                // and the fixed value 0.
                HashMap<String, Object> param = RequestParams.buildActivityBatchCollectParams(LessonCache.getLessonInfo().optString("id"),
                        3, array.toString(), 0);
                RequestParams.getInstance(activity).startTask(param, DreamStarterCollectPicFragment.this);
            }
        }, new MsgDialog.CancelListener() {
            @Override
            public void onClick() {

            }
        });
    }

    private void requestCollected() {
        // Sends the lesson id, the fixed value 3, page and pageSize; the result arrives in
        // onResult2.
        HashMap<String, Object> param = RequestParams.buildActivityCollectListParams(LessonCache.getLessonInfo().optString("id"),
                3, page, pageSize);
        RequestParams.getInstance(activity).startTask(param, this);
    }

    /**
     * Switches the edit button between its idle look and its confirm look, and shows the cancel
     * button only while editing.
     */
    private void updateEditButtons() {
        if (!editing) {
            editButton.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#00B3F5"), 50));
            editButton.setText(R.string.ds_dialog_cancel_collect);
            cancelButton.setVisibility(View.GONE);
        } else {
            editButton.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#F36292"), 50));
            editButton.setText(R.string.ds_confirm_cancel_collect);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType tType, Object oResult) {
        super.onResult2(tType, oResult);
        // Every result from either request ends the list indicator and removes the loading dialog.
        listView.completeRefresh();
        removeDialogById(BaseActivity.DIALOG_LOADING);

        if (oResult instanceof Error) {
            // Only a failed list load-more rolls page back; for example, if page 2 fails, page
            // returns to 1. A failed batch request leaves edit mode and the selections unchanged.
            if (tType == ApiTask.TaskType.TaskType_DSLA_Activity_Collect_List && !reloading && page > 1) {
                page--;
            }
            showMessage(((Error) oResult).getMessage());
            return;
        }

        JSONObject response = null;
        if (oResult instanceof JSONObject) {
            response = (JSONObject) oResult;
        }

        switch (tType) {
            case TaskType_DSLA_Activity_Collect_List:
                JSONArray records = response.optJSONArray("records");
                // A refresh replaces records with new objects, so earlier isCheck flags are gone.
                // A load-more combines records with the new page through
                // CommonUtils.mergeJsonArrays.
                if (reloading) {
                    this.records = records;
                } else {
                    this.records = CommonUtils.mergeJsonArrays(this.records, records);
                }

                // Exactly 60 rows in this page keeps load-more on; fewer rows, or no array, turns
                // it off.
                if (records != null && records.length() >= this.pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(this.records);

                // The empty text follows the total rows, not the size of the last page.
                if (this.records == null || this.records.length() == 0) {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
            case TaskType_DSLA_Activity_Batch_Collect:
                // After a successful uncollect, edit mode ends and the list refreshes to fetch the
                // updated collection.
                editing = false;
                updateEditButtons();
                listView.startRefresh();
                break;
        }
    }
}

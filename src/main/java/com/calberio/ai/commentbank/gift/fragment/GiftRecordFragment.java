/*
 * Shows a user's gift redemption records for one year, split into received, pending and deleted
 * tabs, with a count on each tab and an optional single-day filter. The fields status, dateFilter,
 * page and yearId make up the query. Tab clicks, the date picker, the clear button, setYearId and
 * a list-update event each change part of it and then call startRefresh. The refresh listener
 * resets page to 1 and reloads both the record page and the tab counts. Load-more appends the next
 * page, and onResult2 tells the two responses apart by task type.
 */
package com.calberio.ai.commentbank.gift.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.gift.adapter.GiftConvertRecordAdapter;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ApiTask.TaskType;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class GiftRecordFragment extends BaseFragment {

    private String userId;
    private String commentBankId;
    private String yearId;

    private YCRefreshView recyclerView;
    private GiftConvertRecordAdapter adapter;

    private ShapeLinearLayout receivedLayout;
    private ShapeLinearLayout waitReceiveLayout;
    private ShapeLinearLayout deleteLayout;

    private TextView receivedCountTv;
    private TextView waitReceiveCountTv;
    private TextView deleteCountTv;

    private TextView filterTv;
    private ImageView clearImg;

    /**
     * Pages start at 1. Only the refresh listener resets page, so every change to the query goes
     * through startRefresh.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Matches the record status codes: 0 pending, 1 received, 2 deleted. The fragment opens on
     * received.
     */
    private int status = 1;
    /**
     * An empty string means no date filter; otherwise it holds one day formatted from the picker.
     */
    private String dateFilter = "";


    /**
     * Stores both ids in the arguments; readArguments reads them back only when a bundle is
     * present.
     */
    public static GiftRecordFragment newInstance(String yearId,String userId){
        GiftRecordFragment fragment = new GiftRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        bundle.putString("userId", userId);

        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments(){
        if (getArguments() != null){
            yearId = getArguments().getString("yearId");
            userId = getArguments().getString("userId");
        }

        // Left null when the shared cache has no current comment bank.
        JSONObject commentBank = CommentBankCache.currentCommentBank;
        if (commentBank != null){
            commentBankId = commentBank.optString("id");
        }

    }



    private void initRecyclerView() {

        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GiftConvertRecordAdapter(activity);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page must be reset before loadRecords, so the request asks for the first page
                // and onResult2 clears the old rows.
                page = 1;
                loadRecords();
                // The counts request takes only yearId, so changing the tab or date leaves the
                // counts unchanged; a new year refreshes them.
                loadOverview();
            }
        });
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: after the first page, page becomes 2, and the request asks for page 2
                // with pageSize 20.
                page = page + 1;
                loadRecords();
            }
        });
        adapter.setNoMore(R.layout.view_nomore);
    }

    private void loadOverview(){
        HashMap<String, Object> requestParams = RequestParams.giftIndexParams(yearId);
        RequestParams.getInstance(activity).startTask(requestParams, this);
    }

    private void loadRecords(){
        HashMap<String, Object> requestParams = RequestParams.giftReceivePageParams(yearId,status,dateFilter,page,pageSize);
        RequestParams.getInstance(activity).startTask(requestParams, this);
    }

    /**
     * Exactly one tab gets the selected fill, the others the unselected fill. A status outside 0–2
     * leaves every background as it was.
     */
    private void updateTabs(){
        if (status == 0){
            receivedLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
            waitReceiveLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFFFFF")).intoBackground();
            deleteLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
        }

        if (status == 1){
            receivedLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFFFFF")).intoBackground();
            waitReceiveLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
            deleteLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
        }

        if (status == 2){
            receivedLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
            waitReceiveLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
            deleteLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFFFFF")).intoBackground();
        }

    }

    private void showDatePicker(){
        // A chosen date replaces the filter, shows the clear button and reloads from page 1.
        new TimePickerBuilder(activity, (date, v) -> {
            dateFilter = CommonUtils.formatDate(date);
            filterTv.setText(dateFilter);
            clearImg.setVisibility(View.VISIBLE);
            recyclerView.startRefresh();
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText(getString(R.string.cancel)) //取消按钮提示文字
                .setSubmitText(getString(R.string.confirm)) //确认按钮提示文字
                .build()
                .show();
    }

    private void initView(){
        receivedLayout = rootView.findViewById(R.id.received_layout);
        waitReceiveLayout = rootView.findViewById(R.id.wait_receive_layout);
        deleteLayout = rootView.findViewById(R.id.delete_layout);

        receivedCountTv = rootView.findViewById(R.id.received_count_tv);
        waitReceiveCountTv = rootView.findViewById(R.id.wait_receive_count_tv);
        deleteCountTv = rootView.findViewById(R.id.delete_count_tv);

        receivedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = 1;
                updateTabs();
                recyclerView.startRefresh();
            }
        });

        waitReceiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = 0;
                updateTabs();
                recyclerView.startRefresh();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = 2;
                updateTabs();
                recyclerView.startRefresh();
            }
        });
        // Paints the tabs for the starting status before any click.
        updateTabs();


        filterTv = rootView.findViewById(R.id.filter_tv);
        filterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        clearImg = rootView.findViewById(R.id.clear_img);
        // Hidden at start because dateFilter begins empty; it appears once a date is picked.
        clearImg.setVisibility(View.GONE);
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing sends an empty filter again and puts back the all-time label.
                dateFilter = "";
                filterTv.setText(R.string.cb_all_time);
                clearImg.setVisibility(View.GONE);
                recyclerView.startRefresh();
            }
        });
    }

    /**
     * If called before onCreate, only the id is stored, and the refresh in onCreate then uses it.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;
        if (recyclerView != null){
            recyclerView.startRefresh();
        }

    }

    @Override
    public void onResult2(TaskType taskType, Object taskResult) {
        super.onResult2(taskType, taskResult);
        // Runs for every result, so the dialog and the spinner both stop even on errors.
        loadingDialog.dismiss();
        recyclerView.setRefreshing(false);

        if (taskResult != null && taskResult instanceof Error){
            showMsgDialog(((Error)taskResult).getMessage(), null, null);
            return;
        }

        JSONObject responseObj = null;
        if (taskResult != null && taskResult instanceof JSONObject){
            responseObj = (JSONObject)taskResult;
        }

        if (responseObj != null){
            switch (taskType) {
                case TaskType_Commentbank_Gift_Index:
                    // The three tab counts come from one response and go through normalizeNumber.
                    receivedCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("receivedCount")));
                    waitReceiveCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("pendingCount")));
                    deleteCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("deletedCount")));
                    break;
                case TaskType_Commentbank_Gift_Receive_Page:
                    List<JSONObject> datas = new ArrayList<>();
                    JSONArray records = responseObj.optJSONArray("records");
                    if (records != null){
                        for (int i= 0;i < records.length();i++){
                            datas.add(records.optJSONObject(i));
                        }
                    }
                    // Page 1 replaces the rows, and later pages append. The check reads the
                    // current page field at the time the response arrives.
                    if (page == 1){
                        adapter.clear();
                    }
                    adapter.addAll(datas);

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_cb_overview_gift, null);

        // initView must run first because it finds the tab views; the final refresh must come
        // after initRecyclerView, since startRefresh needs the recycler view and the refresh
        // listener.
        initView();

        readArguments();

        initRecyclerView();

        recyclerView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            // Moves to the pending tab and reloads, but only once onCreate has created the views.
            case Event_Gift_Receive_List_Update:
                if (recyclerView != null){
                    status = 0;
                    updateTabs();
                    recyclerView.startRefresh();
                }
                break;
            default:
                break;
        }
    }


}

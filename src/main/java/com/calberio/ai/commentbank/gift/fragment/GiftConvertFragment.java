/*
 * Shows the redeemable gift list for one year and keeps the host activity's selection summary in
 * step with it. Each pull-to-refresh sends a gift-page request; its response replaces every row
 * and resets the summary to zero. Count edits in the adapter and edits returned from the detail
 * screen both trigger a full recount over the adapter's items, whose "checkCount" fields hold the
 * selection. The summary reaches the activity only when it is a GiftConvertActivity. In onCreate,
 * readArguments runs before initRecyclerView, and the first refresh comes after both, because
 * loading needs yearId and the adapter.
 */
package com.calberio.ai.commentbank.gift.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.gift.GiftConvertActivity;
import com.calberio.ai.commentbank.gift.GiftDetailActivity;
import com.calberio.ai.commentbank.gift.adapter.GiftConvertAdapter;
import com.model.RequestParams;
import com.model.ApiTask.TaskType;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.MathUtil;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;

public class GiftConvertFragment extends BaseFragment {

    private YCRefreshView recyclerView;

    private GiftConvertAdapter adapter;

    /**
     * Sent with every page request; set once from the arguments.
     */
    private String yearId;

    /**
     * Puts yearId in the arguments bundle, which Android restores when it re-creates the fragment.
     */
    public static GiftConvertFragment newInstance(String yearId){
        GiftConvertFragment fragment = new GiftConvertFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        // Expects the bundle written by newInstance.
        yearId = getArguments().getString("yearId");
    }

    private void initRecyclerView(){
        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GiftConvertAdapter(activity);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        adapter.setListener(new GiftConvertAdapter.OnConvertListener() {
            @Override
            public void onTotalChanged() {
                // Recounts from scratch instead of applying the single change. Example: item A
                // with points 10 and count 2, plus item B with points 2.5 and count 1, gives
                // totalCount 3 and totalPoints 22.5.
                List<JSONObject> datas = adapter.getAllData();
                int totalCount = 0;
                double totalPoints = 0;
                if (datas != null){
                    for (int i= 0;i < datas.size();i++){
                        JSONObject jsonObject = datas.get(i);
                        int checkCount = jsonObject.optInt("checkCount");
                        totalCount = totalCount + checkCount;
                        // Only selected items add points, so an unselected item never contributes
                        // its value, even a missing one, which optDouble reads as NaN.
                        if (checkCount > 0){
                            totalPoints = totalPoints + MathUtil.multiply(checkCount,jsonObject.optDouble("points"));
                        }
                    }
                }

                if (activity instanceof GiftConvertActivity){
                    ((GiftConvertActivity)activity).updateCheckSummary(totalCount + "", CommonUtils.normalizeNumber(totalPoints + ""));
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only clicks on the card body, which the adapter passes as the view, open the
                // detail screen.
                if (view.getId() == R.id.content_layout){
                    Intent intent = new Intent(getContext(), GiftDetailActivity.class);
                    // Sends the item as JSON text, including its current checkCount. The request
                    // code 107 is matched again in onActivityResult.
                    intent.putExtra("data",adapter.getAllData().get(position).toString());
                    startActivityForResult(intent,107);
                }
            }
        });

        // Shown instead of rows when the adapter has no data.
        recyclerView.setEmptyView(R.layout.layout_no_data);

    }

    /**
     * The response arrives in onResult2 as TaskType_Commentbank_Gift_Page.
     */
    private void loadData(){
        HashMap<String, Object> requestParams = RequestParams.giftPageParams(yearId);
        RequestParams.getInstance(activity).startTask(requestParams, this);
    }

    /**
     * Exposes the adapter's items; their checkCount fields hold the current selection.
     */
    public List<JSONObject> getItems(){
        return adapter.getAllData();
    }

    @Override
    public void onResult2(TaskType taskType, Object taskResult) {
        super.onResult2(taskType, taskResult);

        // Ends the refresh spinner for every result, including errors and other task types.
        recyclerView.setRefreshing(false);

        // On an error, a dialog shows the message and the list stays as it was.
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
                case TaskType_Commentbank_Gift_Page:

                    // A missing "records" array yields an empty list, which still clears the
                    // adapter below.
                    List<JSONObject> datas = new ArrayList<>();
                    JSONArray records = responseObj.optJSONArray("records");
                    if (records != null){
                        for (int i= 0;i < records.length();i++){
                            datas.add(records.optJSONObject(i));
                        }
                    }
                    // Replacing all rows drops every earlier selection, which is why the summary
                    // is reset to zero right after.
                    adapter.clear();
                    adapter.addAll(datas);

                    if (activity instanceof GiftConvertActivity){
                        ((GiftConvertActivity)activity).updateCheckSummary("0", "0");
                    }

                    break;
                default:
                    break;
            }
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 107){
            try {
                // The detail screen returns the whole item as JSON text; rows are matched by "id",
                // and only checkCount is copied back.
                JSONObject detailData = new JSONObject(data.getStringExtra("data"));
                List<JSONObject> datas = adapter.getAllData();
                if (datas != null){
                    for (int i=0;i<datas.size();i++){
                        // The loop does not stop at the first match, so every row with the same id
                        // gets the new count.
                        if(detailData.optString("id").equals(datas.get(i).optString("id"))){
                            datas.get(i).put("checkCount",detailData.optInt("checkCount"));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Same recount as in onTotalChanged, run over the updated items.
                int totalCount = 0;
                double totalPoints = 0;
                if (datas != null){
                    for (int i= 0;i < datas.size();i++){
                        JSONObject jsonObject = datas.get(i);
                        int checkCount = jsonObject.optInt("checkCount");
                        totalCount = totalCount + checkCount;
                        if (checkCount > 0){
                            totalPoints = totalPoints + MathUtil.multiply(checkCount,jsonObject.optDouble("points"));
                        }
                    }
                }

                if (activity instanceof GiftConvertActivity){
                    ((GiftConvertActivity)activity).updateCheckSummary(totalCount + "", CommonUtils.normalizeNumber(totalPoints + ""));
                }
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent during onCreate, so the views exist before initRecyclerView
        // looks them up.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_gift_convert,null);

        readArguments();
        initRecyclerView();

        // Starts the first load through the refresh path set up above.
        recyclerView.startRefresh();
    }
}

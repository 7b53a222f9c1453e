/*
 * Shows one application's asset receive or return records as a paged list, with a footer giving
 * the total and the sum. onCreate reads the arguments, inflates the layout, sets up the list and
 * adapter, then calls refresh to load page 1. isReceive decides which request is built, and the
 * reply comes back in onResult2. On page 1 that method clears the adapter, then appends the
 * records, advances pageNo and stops load-more when a page comes back short. pageNo is shared by
 * pull-to-refresh, the load-more callback and onResult2, so each reply is taken as the page that
 * was last requested.
 */
package com.calberio.ai.assetsmanage.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsReceiveAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;

public class AssetsReceiveDetailFragment extends BaseFragment {


    private YCRefreshView refreshView;
    private TextView nullTv;
    /**
     * 1-based number of the next page to request; reset to 1 on refresh and raised by one after
     * each reply that carries data.
     */
    private int pageNo = 1;
    /**
     * Sent with every request and also used to spot the last page: a reply with fewer than 10
     * records stops load-more.
     */
    private final int pageSize = 10;
    private String applyId;
    private boolean isReceive;
    private int assetType;
    private AssetsReceiveAdapter adapter;
    private String data;
    private TextView descTv;

    /**
     * The values go into a Bundle so they survive the fragment being re-created; the keys must
     * match those read in readArguments.
     */
    public static AssetsReceiveDetailFragment newInstance(String id, boolean isReceive,int assetType,String data) {

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("isReceive", isReceive);
        args.putInt("assetType", assetType);
        args.putString("data", data);
        AssetsReceiveDetailFragment fragment = new AssetsReceiveDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the fields keep their defaults (null, false, 0), and requests are then
     * built with a null id.
     */
    private void readArguments() {
        if (getArguments() != null) {
            applyId = getArguments().getString("id");
            isReceive = getArguments().getBoolean("isReceive");
            assetType = getArguments().getInt("assetType");
            data = getArguments().getString("data");
        }
    }

    /**
     * Must run after readArguments, because the adapter is built from isReceive, assetType and
     * data.
     */
    private void initRefreshView() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new AssetsReceiveAdapter(activity, isReceive,assetType,data);
        refreshView.setAdapterWithProgress(adapter);
        // Pull-to-refresh restarts at page 1, so the reply replaces the list instead of adding to
        // it.
        refreshView.setRefreshListener(() -> {
            pageNo = 1;
            requestData();
        });
        // Load-more asks for pageNo, which onResult2 has already moved on to the next page.
        adapter.setMore(R.layout.view_more, () -> requestData());

        // footer text showing the total and sum summary; made here, since a reply can come before
        // the list first lays out its footer
        descTv = new TextView(activity);
        // The footer view is the descTv made above; onBindView does nothing, because its text and
        // visibility are set in onResult2.
        adapter.addFooter(new FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                descTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                descTv.setTextColor(Color.parseColor("#646464"));
                int padding = DensityUtils.dpToPx(activity,16f);
                int top = DensityUtils.dpToPx(activity,16f);
                descTv.setPadding(padding,top,padding,0);
                return descTv;
            }

            @Override
            public void onBindView(View footerView) {

            }
        });

    }

    /**
     * The fragment passes itself as the callback, so the reply reaches onResult2 with the matching
     * receive or return task type.
     */
    private void requestData() {
        HashMap<String, Object> params;
        if (isReceive) {
            params = RequestParams.assetPageReceiveBorrowParams(applyId, pageNo, pageSize);
        } else {
            params = RequestParams.assetPageReturnBorrowParams(applyId, pageNo, pageSize);
        }

        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void initView() {
        nullTv = rootView.findViewById(R.id.null_tv);
    }
    /**
     * Does nothing until initRefreshView has set refreshView.
     */
    public void refresh(){
        if(refreshView != null){
            refreshView.setRefreshing(true);
            pageNo = 1;
            requestData();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // A reply can arrive after the fragment has lost its activity; touching views then is
        // skipped.
        if (activity == null) {
            return;
        }
        refreshView.setRefreshing(false);

        // On an error only a message is shown: the list and pageNo stay as they were, so the next
        // load-more asks for the same page again.
        if (obj instanceof Error) {
            showMessage(((Error) obj).getMessage());
        } else {
            JSONObject data = null;
            if (obj instanceof JSONObject) {
                data = (JSONObject) obj;
            }
            if (data == null) {
                return;
            }

            switch (taskType) {
                case TaskType_Asset_Page_Receive_Borrow:
                case TaskType_Asset_Page_Return_Borrow:
                    List<JSONObject> list = new ArrayList<>();
                    // A missing "records" array gives an empty list, which still goes through the
                    // clear, add and stop-more steps below.
                    JSONArray array = data.optJSONArray("records");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.optJSONObject(i));
                        }
                    }
                    // Page 1 means a refresh, so old rows are dropped before the new ones are
                    // added.
                    if (pageNo == 1) {
                        adapter.clear();
                    }
                    adapter.addAll(list);
                    pageNo++;
                    // With 23 records the pages hold 10, 10 and 3; the third reply has 3 < 10, so
                    // load-more stops. With exactly 20, a fourth request returns 0 and stops it.
                    if (list.size() < pageSize) {
                        adapter.stopMore();
                    }
                    // The empty label and the summary footer are toggled as a pair, so the footer
                    // is hidden whenever there are no rows.
                    if(adapter.getAllData().size() == 0){
                        nullTv.setVisibility(View.VISIBLE);
                        descTv.setVisibility(View.GONE);
                    }else{
                        nullTv.setVisibility(View.GONE);
                        descTv.setVisibility(View.VISIBLE);
                        if(isReceive){
                            // Total and sum are passed to the format string as text; the sum is
                            // shown as an absolute value, so -5 and 5 both appear as 5.
                            descTv.setText(getString(R.string.assets_receive_desc,""+data.optInt("total"),""+ Math.abs(data.optInt("sum"))));
                        }else{
                            descTv.setText(getString(R.string.assets_return_desc,""+data.optInt("total"),""+ Math.abs(data.optInt("sum"))));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the view in onCreate. The order matters: arguments come first, then nullTv must exist
     * before a reply uses it, and refreshView must be set before refresh() can send anything.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_receive_detail, null);
        initView();
        initRefreshView();
        refresh();
    }
}

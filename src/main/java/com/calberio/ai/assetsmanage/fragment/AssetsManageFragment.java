/*
 * Shows a paged list of asset records under a header of summary counts, with two pickers that
 * filter the list by record type and by status. onCreate builds the filter options, then the
 * empty-view label, the header, the filter labels and the list, in that order: bindFilters needs
 * both the header and the type options, and the list adds the header as its header view. A refresh
 * restarts at page 1 and requests both records and stats, while a load-more requests only the next
 * page of records. Every response comes back through onResult2, which replaces or appends records
 * and fills the header counts. Choosing a type rebuilds the status options and resets the status
 * filter to its first entry.
 */
package com.calberio.ai.assetsmanage.fragment;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsRecordAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsManageFragment extends BaseFragment {
    /**
     * 1 selects the full header with six counts; any other value hides two header cells, and the
     * value is sent as is with both requests.
     */
    private int listType = 1;
    private View headView;
    private FullListView listView;
    private BaseAdapter listAdapter;
    /**
     * Records shown so far: replaced on a refresh, with each later page appended to it.
     */
    private JSONArray records;
    /**
     * Record-type filter sent with each page request: empty, application, lost or cancel. initData
     * starts it at application.
     */
    private String recordType = "";
    /**
     * Status filter in string form, empty for all; numeric option types arrive here as text, so
     * type 3 becomes "3".
     */
    private String statusType;
    private int pageNo = 1;
    private final int pageSize = 10;
    /**
     * True while the last records request was a refresh, so onResult2 replaces rather than
     * appends, and a failed refresh does not roll back pageNo.
     */
    private boolean refreshing;

    private TextView filterTypeTv;
    private TextView filterStatusTv;
    private JSONArray typeOptions;
    private JSONArray statusOptions;
    private TextView nullTv;

    /**
     * Stores the list type in the arguments bundle so initData can read it back; a missing
     * argument falls back to 1.
     */
    public static AssetsManageFragment newInstance(int listType) {
        AssetsManageFragment fragment = new AssetsManageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", listType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_manage, null);
        initData();
        initView();
        initHeadView();
        bindFilters();
        initListView();
        // Starts the first load once the list and its listener are in place; the same call is
        // reused when a filter changes or a record-list event arrives.
        listView.refresh();
    }

    private void initData() {
        if (getArguments() != null) {
            listType = getArguments().getInt("type", 1);
        }
        typeOptions = new JSONArray();

        try {
            JSONObject obj1 = new JSONObject();
            obj1.put("name", getString(R.string.assets_all));
            obj1.put("type", "");

            JSONObject obj2 = new JSONObject();
            obj2.put("name", getString(R.string.assets_apply_record));
            obj2.put("type", "application");

            JSONObject obj3 = new JSONObject();
            obj3.put("name", getString(R.string.assets_lost_record));
            obj3.put("type", "lost");

            JSONObject obj4 = new JSONObject();
            obj4.put("name", getString(R.string.assets_cancel_record));
            obj4.put("type", "cancel");

            // The type picker offers these three entries in this order; index 0, application,
            // becomes the starting filter and the label that bindFilters shows.
            typeOptions.put(obj2);
            typeOptions.put(obj3);
            typeOptions.put(obj4);

            recordType = obj2.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after recordType is set, because the status list depends on it; filterStatusTv is
        // still null at this point, so only statusType is reset here.
        buildStatusOptions();
    }

    /**
     * Rebuilds the status choices for the current recordType and resets the filter to the first,
     * empty entry, also updating its label once the header exists. An application or empty type
     * offers all seven statuses, with types empty and 0 to 5. Lost offers empty, 0, 1, 2 and 3,
     * and cancel offers empty, 1, 2 and 3.
     */
    private void buildStatusOptions() {
        statusOptions = new JSONArray();
        try {
            JSONObject obj1 = new JSONObject();
            obj1.put("name", getString(R.string.assets_all));
            obj1.put("type", "");

            JSONObject obj2 = new JSONObject();
            obj2.put("name", getString(R.string.assets_cancelled));
            obj2.put("type", 0);

            JSONObject obj3 = new JSONObject();
            obj3.put("name", getString(R.string.assets_pending));
            obj3.put("type", 1);

            JSONObject obj4 = new JSONObject();
            obj4.put("name", getString(R.string.assets_unreceive));
            obj4.put("type", 2);

            JSONObject obj5 = new JSONObject();
            obj5.put("name", getString(R.string.assets_received));
            obj5.put("type", 3);

            JSONObject obj6 = new JSONObject();
            obj6.put("name", getString(R.string.assets_not_pass));
            obj6.put("type", 4);

            JSONObject obj7 = new JSONObject();
            obj7.put("name", getString(R.string.assets_returned));
            obj7.put("type", 5);

            // Null during the first call from initData, since bindFilters has not run yet.
            if (filterStatusTv != null) {
                filterStatusTv.setText(obj1.optString("name"));
            }
            statusType = obj1.optString("type");

            if (TextUtils.isEmpty(recordType) || recordType.equals("application")) {
                statusOptions.put(obj1);
                statusOptions.put(obj2);
                statusOptions.put(obj3);
                statusOptions.put(obj4);
                statusOptions.put(obj5);
                statusOptions.put(obj6);
                statusOptions.put(obj7);
            } else {
                // Lost and cancel records use a reduced status list
                statusOptions.put(obj1);
                if (recordType.equals("lost")) {
                    statusOptions.put(obj2);
                }
                statusOptions.put(obj3);
                // obj4 and obj6 are new objects on each call, so relabelling obj4 and giving obj6
                // type 3 instead of 4 here does not carry over into the full list built for
                // application.
                obj4.put("name", getString(R.string.lib_pass_yes));
                statusOptions.put(obj4);
                obj6.put("type", 3);
                statusOptions.put(obj6);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type label starts at the first type option so that it matches the initial recordType.
     */
    private void bindFilters() {
        filterTypeTv = headView.findViewById(R.id.filter_type_tv);
        filterTypeTv.setText(typeOptions.optJSONObject(0).optString("name"));
        filterStatusTv = headView.findViewById(R.id.filter_status_tv);

        filterTypeTv.setOnClickListener(v -> showTypePicker());
        filterStatusTv.setOnClickListener(v -> showStatusPicker());
    }

    /**
     * Each block gets its own StateListDrawable. For list types other than 1, the third top cell
     * and the second bottom cell are hidden, which matches the four counts that showStats fills
     * for type 2.
     */
    private void initHeadView() {
        headView = View.inflate(activity, R.layout.layout_assets_manage_head, null);
        StateListDrawable bg = DrawableUtils.createStateListDrawable(activity, Color.WHITE, 8);
        headView.findViewById(R.id.top_one_layout).setBackground(bg);
        headView.findViewById(R.id.top_two_layout).setBackground(DrawableUtils.createStateListDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.top_three_layout).setBackground(DrawableUtils.createStateListDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.head_bottom_layout).setBackground(DrawableUtils.createStateListDrawable(activity, Color.WHITE, 8));
        if (listType != 1) {
            headView.findViewById(R.id.top_three_layout).setVisibility(View.GONE);
            headView.findViewById(R.id.bottom_two_layout).setVisibility(View.GONE);
        }
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                pageNo = 1;
                requestRecords();
                requestStats();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Advanced before the request; onResult2 steps it back if this page fails.
                pageNo += 1;
                requestRecords();
            }

            @Override
            public void onScrollStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setAdapter(listAdapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // The row holder is read from the view's tag for both new and recycled views, so
                // createView has to leave the AssetsRecordAdapter there.
                if (view == null) {
                    AssetsRecordAdapter adapter = new AssetsRecordAdapter(context, 0);
                    view = adapter.createView();
                }
                AssetsRecordAdapter adapter = (AssetsRecordAdapter) view.getTag();
                adapter.bind(dataArray.optJSONObject(position));
                return view;
            }
        });
        listView.addHeaderView(headView);
    }

    /**
     * Sends the current filters and page, with this fragment as the callback, so the page comes
     * back to onResult2.
     */
    private void requestRecords() {
        HashMap<String, Object> params = RequestParams.createAssetPageParams(
                "", listType, recordType, statusType, "", pageNo, pageSize
        );
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestStats() {
        HashMap<String, Object> params = RequestParams.assetStatsParams(listType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void initView() {
        nullTv = rootView.findViewById(R.id.null_tv);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The fragment may have lost its activity by the time a response arrives; nothing is
        // touched then.
        if (activity == null) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        // The loading indicator is stopped before the error check, so a failed request does not
        // leave it spinning. On a failed load-more, pageNo is stepped back so the page is retried.
        listView.stopLoading();
        if (result instanceof Error) {
            if (taskType == ApiTask.TaskType.TaskType_Asset_Page_Application && !refreshing && pageNo > 1) {
                pageNo -= 1;
            }
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Asset_Page_Application:
                JSONArray array = jsonObject.optJSONArray("records");
                // On a refresh the new page replaces records, even when the page is null; on a
                // load-more it is merged after the records already shown.
                if (refreshing) {
                    records = array;
                } else {
                    records = CommonUtils.mergeJsonArrays(records, array);
                }
                // Load-more stays on only when the page came back full: 10 records keep it on,
                // while 7 or none turn it off.
                listView.setRemoreable(array != null && array.length() == pageSize);
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }
                listAdapter.setData(records);
                break;
            case TaskType_Asset_Stats:
                showStats(jsonObject);
                break;
        }
    }

    /**
     * Fills the header counts from the stats response according to the list type. Type 1 fills all
     * six cells, type 2 fills the four that initHeadView leaves visible, and any other type sets
     * none. Missing keys show as empty text through optString.
     */
    private void showStats(JSONObject jsonObject) {
        TextView topOneTv = headView.findViewById(R.id.top_one_tv);
        TextView topTwoTv = headView.findViewById(R.id.top_two_tv);
        TextView topThreeTv = headView.findViewById(R.id.top_three_tv);
        TextView bottomOneTv = headView.findViewById(R.id.bottom_one_tv);
        TextView bottomTwoTv = headView.findViewById(R.id.bottom_two_tv);
        TextView bottomThreeTv = headView.findViewById(R.id.bottom_three_tv);
        if (listType == 1) {
            topOneTv.setText(jsonObject.optString("pendingApplicationNum"));
            topTwoTv.setText(jsonObject.optString("applicationNum"));
            topThreeTv.setText(jsonObject.optString("applicationReturnNum"));
            bottomOneTv.setText(jsonObject.optString("waitNum"));
            bottomTwoTv.setText(jsonObject.optString("pendingLostNum"));
            bottomThreeTv.setText(jsonObject.optString("pendingCancelNum"));
        }
        if (listType == 2) {
            topOneTv.setText(jsonObject.optString("pendingApplicationNum"));
            topTwoTv.setText(jsonObject.optString("applicationReceiveNum"));
            bottomOneTv.setText(jsonObject.optString("waitNum"));
            bottomThreeTv.setText(jsonObject.optString("pendingCancelNum"));
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        // An Event_Assets_Record_List message reloads the list from page 1; listView is null only
        // if the event arrives before onCreate has built it.
        switch (message.type) {
            case Event_Assets_Record_List:
                if (listView != null) {
                    listView.refresh();
                }
                break;
        }
    }

    private void showStatusPicker() {
        if (statusOptions == null) {
            return;
        }
        // options1 is the picked index, which lines up with statusOptions because the names below
        // are listed in the same order.
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            JSONObject obj = statusOptions.optJSONObject(options1);
            filterStatusTv.setText(obj.optString("name"));
            // optString turns the numeric types into text, so picking the entry with type 3 sends
            // "3".
            statusType = obj.optString("type");
            listView.refresh();
        }).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> pickerViewList = new ArrayList<>();
        for (int i = 0; i < statusOptions.length(); i++) {
            pickerViewList.add(statusOptions.optJSONObject(i).optString("name"));
        }
        pickerView.setPicker(pickerViewList);
        pickerView.show();
    }

    private void showTypePicker() {
        if (typeOptions == null) {
            return;
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            JSONObject obj = typeOptions.optJSONObject(options1);
            filterTypeTv.setText(obj.optString("name"));
            recordType = obj.optString("type");
            // Rebuilding the status options also resets statusType to empty, so changing the type
            // clears any chosen status before the reload.
            buildStatusOptions();
            listView.refresh();
        }).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> pickerViewList = new ArrayList<>();
        for (int i = 0; i < typeOptions.length(); i++) {
            pickerViewList.add(typeOptions.optJSONObject(i).optString("name"));
        }
        pickerView.setPicker(pickerViewList);
        pickerView.show();
    }
}

/*
 * Shows a user's library records as a paged list under a header of six counters, with two pickers
 * choosing the record kind (borrow, reserve, renew, lost) and a sub-filter. buildCategories builds
 * the picker tree: a parent's type becomes recordType and a child's type becomes childType, and
 * each pick asks the list to refresh. onRefresh resets page to 1 and requests the counters and the
 * first page, while onLoadMore requests the next page. Requests go through RequestParams with this
 * fragment as callback, and onResult2 routes each reply by task type, sharing page, refreshing and
 * records with the list callbacks.
 */
package com.calberio.ai.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.library.adapter.BookListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowRecordFragment extends BaseFragment implements View.OnClickListener {


    private TextView borrowingTv;
    private TextView reserveTv;
    private TextView expiredTv;
    private TextView borrowableTv;
    private TextView reserveReadyTv;
    private TextView lostTv;
    private LinearLayout filterLayout;
    private TextView parentTagTv;
    private TextView childTagTv;
    private View headView;
    private FullListView listView;
    private BookListAdapter adapter;
    /**
     * Holds every record loaded since the last refresh. A refresh reply replaces it, a load-more
     * reply is appended to it, and the whole array is handed to the adapter.
     */
    private JSONArray records;
    /**
     * Holds four parent entries whose index order matches their type 0 to 3, each with a childs
     * array of three sub-filters.
     */
    private JSONArray categories;
    /**
     * Holds the sub-filters of the currently selected parent. The child picker lists these, and
     * the header shows the first one after a parent change.
     */
    private JSONArray childTags;
    /**
     * The 1-based page number sent with each record request. onLoadMore raises it before sending,
     * and onResult2 lowers it again if that request fails.
     */
    int page = 1;
    /**
     * Also serves as the full-page size: a reply with exactly this many records means another page
     * may exist.
     */
    int pageSize = 10;
    /**
     * True while the current request is a refresh rather than a load-more. It decides whether
     * records are replaced or merged, and whether a failure rolls page back.
     */
    boolean refreshing;
    private String userId = "";
    /**
     * The selected sub-filter's type (0 to 2), sent with every record request.
     */
    private int childType;
    /**
     * The selected parent's type (0 to 3). The list callbacks switch on it to choose which of the
     * four load methods to call.
     */
    private int recordType;


    /**
     * Builds the picker tree held in categories. Parents carry types 0 borrow, 1 reserve, 2 renew
     * and 3 lost, matching the cases in onRefresh and onLoadMore. Each child array starts with an
     * all entry of type 0, followed by types 1 and 2. showParentPicker relies on that first entry
     * when it resets the sub-filter.
     */
    private void buildCategories() {
        try {
            categories = new JSONArray();
            JSONObject alljso = new JSONObject();
            alljso.put("name", getString(R.string.lib_all));
            alljso.put("type", 0);
            JSONObject borrowingjso = new JSONObject();
            borrowingjso.put("name", getString(R.string.lib_borrow_ing));
            borrowingjso.put("type", 1);
            JSONObject otherrecordjso = new JSONObject();
            otherrecordjso.put("name", getString(R.string.lib_other_record));
            otherrecordjso.put("type", 2);

            JSONArray borrowChildren = new JSONArray();
            borrowChildren.put(alljso);
            borrowChildren.put(borrowingjso);
            borrowChildren.put(otherrecordjso);
            JSONObject borrowrecordjso = new JSONObject();
            borrowrecordjso.put("name", getString(R.string.lib_borrow_record));
            borrowrecordjso.put("type", 0);
            borrowrecordjso.put("childs", borrowChildren);


            JSONObject borroalljso = new JSONObject();
            borroalljso.put("name", getString(R.string.lib_all));
            borroalljso.put("type", 0);
            JSONObject ingjso = new JSONObject();
            ingjso.put("name", getString(R.string.lib_reserve_ing));
            ingjso.put("type", 1);
            JSONObject otherjso = new JSONObject();
            otherjso.put("name", getString(R.string.lib_other_record));
            otherjso.put("type", 2);

            JSONArray reserveChildren = new JSONArray();
            reserveChildren.put(borroalljso);
            reserveChildren.put(ingjso);
            reserveChildren.put(otherjso);
            JSONObject reservejso = new JSONObject();
            reservejso.put("name", getString(R.string.lib_reserve_record));
            reservejso.put("type", 1);
            reservejso.put("childs", reserveChildren);


            JSONObject renewalljso = new JSONObject();
            renewalljso.put("name", getString(R.string.lib_all));
            renewalljso.put("type", 0);
            JSONObject applyingrjso = new JSONObject();
            applyingrjso.put("name", getString(R.string.lib_apply_ing));
            applyingrjso.put("type", 1);
            JSONObject resultjso = new JSONObject();
            resultjso.put("name", getString(R.string.lib_apply_result));
            resultjso.put("type", 2);
            JSONArray renewChildren = new JSONArray();
            renewChildren.put(renewalljso);
            renewChildren.put(applyingrjso);
            renewChildren.put(resultjso);
            JSONObject renewjso = new JSONObject();
            renewjso.put("name", getString(R.string.lib_renew_record));
            renewjso.put("type", 2);
            renewjso.put("childs", renewChildren);


            JSONObject lostalljso = new JSONObject();
            lostalljso.put("name", getString(R.string.lib_all));
            lostalljso.put("type", 0);
            JSONObject losjso = new JSONObject();
            losjso.put("name", getString(R.string.lib_lost_ing));
            losjso.put("type", 1);
            JSONObject procjso = new JSONObject();
            procjso.put("name", getString(R.string.lib_process_record));
            procjso.put("type", 2);
            JSONArray lostChildren = new JSONArray();
            lostChildren.put(lostalljso);
            lostChildren.put(losjso);
            lostChildren.put(procjso);
            JSONObject lostjso = new JSONObject();
            lostjso.put("name", getString(R.string.lib_lost_record));
            lostjso.put("type", 3);
            lostjso.put("childs", lostChildren);


            categories.put(borrowrecordjso);
            categories.put(reservejso);
            categories.put(renewjso);
            categories.put(lostjso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates the header holding the six counters and the filter row, and hooks both tag labels
     * to onClick. It reads categories, so buildCategories must run first. It also adds the header
     * to listView, so initListView must run first.
     */
    private void initHeadView() {
        headView = View.inflate(activity, R.layout.layout_lib_borrow_record_head, null);
        headView.findViewById(R.id.bottom_layout).setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#F5FCE8"), 8));
        headView.findViewById(R.id.borrowing_layout).setBackground(DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.reserve_layout).setBackground(DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.expired_layout).setBackground(DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8));

        borrowingTv = (TextView) headView.findViewById(R.id.borrowing_tv);
        reserveTv = (TextView) headView.findViewById(R.id.reserve_tv);
        expiredTv = (TextView) headView.findViewById(R.id.expired_tv);
        borrowableTv = (TextView) headView.findViewById(R.id.borrowable_tv);
        reserveReadyTv = (TextView) headView.findViewById(R.id.reserve_ready_tv);
        lostTv = (TextView) headView.findViewById(R.id.lost_tv);


        filterLayout = (LinearLayout) headView.findViewById(R.id.filter_layout);
        parentTagTv = (TextView) headView.findViewById(R.id.parent_tag_tv);
        parentTagTv.setOnClickListener(this);
        childTagTv = (TextView) headView.findViewById(R.id.child_tag_tv);
        childTagTv.setOnClickListener(this);

        // The initial labels show the first parent and its first child, matching the defaults
        // recordType 0 and childType 0.
        parentTagTv.setText(categories.optJSONObject(0).optString("name"));
        childTags = categories.optJSONObject(0).optJSONArray("childs");
        childTagTv.setText(childTags.optJSONObject(0).optString("name"));


        listView.addHeadView(headView);
    }

    /**
     * Sets up the pull-to-refresh list and its adapter. Both list callbacks call the same load
     * method selected by recordType; they differ only in how they set page and refreshing.
     */
    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 and also reloads the header counters, so the counts
                // stay in step with the list.
                page = 1;
                refreshing = true;
                loadStats();
                switch (recordType){
                    case 0:   //0借阅记录
                        loadBorrowRecords();
                        break;
                    case 1:  //1预约记录
                        loadReserveRecords();
                        break;
                    case 2:  //2续借记录
                        loadRenewRecords();
                        break;
                    case 3:     //3丢失记录
                        loadLostRecords();
                        break;
                }
            }

            @Override
            public void onLoadMore() {
                // Moves to the next page before sending. If that request fails, onResult2 moves
                // page back: page 2 becomes 3 and returns to 2, so the next attempt asks for page
                // 3 again.
                page += 1;
                refreshing = false;
                switch (recordType){
                    case 0:   //0借阅记录
                        loadBorrowRecords();
                        break;
                    case 1:  //1预约记录
                        loadReserveRecords();
                        break;
                    case 2:  //2续借记录
                        loadRenewRecords();
                        break;
                    case 3:     //3丢失记录
                        loadLostRecords();
                        break;
                }
            }

            @Override
            public void onScroll(int arg0) {

            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
        //设置Adapter
        adapter = new BookListAdapter(activity);
        listView.setAdapter(adapter);

    }


    /**
     * Requests the six header counters for userId. The reply reaches onResult2 as the stats task
     * type and is passed to showStats.
     */
    private void loadStats() {
        HashMap<String, Object> param = RequestParams.buildLibraryStatsParams(userId);
        RequestParams.getInstance(activity).startTask(param, this);
    }


    /**
     * Lists the names in childTags. The chosen index picks the same entry back, stores its type as
     * childType and asks the list to refresh, leaving recordType unchanged.
     */
    private void showChildPicker() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                JSONObject jsonObject = childTags.optJSONObject(options1);
                childTagTv.setText(jsonObject.optString("name"));
                childType = jsonObject.optInt("type");
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < childTags.length(); i++) {
            items.add(childTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    /**
     * Picking a parent switches recordType, swaps childTags to that parent's children, and resets
     * childType to 0 with the first child's label. This keeps the shown sub-filter from belonging
     * to a different parent. It then asks the list to refresh.
     */
    private void showParentPicker() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                JSONObject jsonObject = categories.optJSONObject(options1);
                parentTagTv.setText(jsonObject.optString("name"));
                recordType = jsonObject.optInt("type");

                childTags = jsonObject.optJSONArray("childs");
                childType = 0;
                childTagTv.setText(childTags.optJSONObject(0).optString("name"));
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            items.add(categories.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    /**
     * Order matters here: initHeadView adds the header to listView, which initListView assigns.
     */
    private void initView() {
        initListView();  //下拉刷新
        initHeadView();
    }

    //借阅记录
    public void loadBorrowRecords() {
        // Each of the four load methods sends the current userId, childType, page and pageSize.
        // They differ only in the request builder, and so in the task type that onResult2
        // receives.
        HashMap<String, Object> param = RequestParams.buildLibraryPageBorrowParams(userId, childType, page, pageSize);
        RequestParams.getInstance(activity).startTask(param, BorrowRecordFragment.this);
    }

    //预约记录
    public void loadReserveRecords() {
        HashMap<String, Object> param = RequestParams.buildLibraryPageReserveParams(userId, childType, page, pageSize);
        RequestParams.getInstance(activity).startTask(param, BorrowRecordFragment.this);
    }

    //续借记录
    public void loadRenewRecords() {
        HashMap<String, Object> param = RequestParams.buildLibraryPageRenewParams(userId, childType, page, pageSize);
        RequestParams.getInstance(activity).startTask(param, BorrowRecordFragment.this);
    }

    //丢失记录
    public void loadLostRecords() {
        HashMap<String, Object> param = RequestParams.buildLibraryPageLostParams(userId, childType, page, pageSize);
        RequestParams.getInstance(activity).startTask(param, BorrowRecordFragment.this);
    }


    /**
     * Copies the six counters into the header; optString turns a missing count into empty text.
     */
    public void showStats(JSONObject jsonObject) {
        borrowingTv.setText(jsonObject.optString("borrowNum"));
        reserveTv.setText(jsonObject.optString("reserveNum"));
        expiredTv.setText(jsonObject.optString("overdueNum"));
        borrowableTv.setText(jsonObject.optString("borrowableNum"));
        reserveReadyTv.setText(jsonObject.optString("preparationNum"));
        lostTv.setText(jsonObject.optString("lostNum"));
    }

    /**
     * Handles every reply sent to this fragment. The loading dialog is closed and the list's
     * refresh state is ended on both success and failure, so the list never stays in its loading
     * state. A result that is neither an Error nor a JSONObject changes nothing else.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.refreshComplete();
        if (result instanceof Error) {
            // Only a failed load-more rolls page back. A refresh already sits at page 1, and the
            // stats request never changes page.
            if (taskType != ApiTask.TaskType.TaskType_Library_My_Stats && !refreshing) page -= 1;
            Error error = (Error) result;
            showMessage(error.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject)
            jsonObject = (JSONObject) result;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Library_My_Stats:
                    //显示统计结果
                    showStats(jsonObject);
                    break;
                case TaskType_Library_Page_Borrow:
                case TaskType_Library_Page_Reserve:
                case TaskType_Library_Page_Renew:
                case TaskType_Library_Page_Lost: {
                    //记录
                    switch (taskType) {
                        case TaskType_Library_Page_Borrow:
                            adapter.setMode(BookListAdapter.MODE_BORROW);
                            break;
                        case TaskType_Library_Page_Reserve:
                            adapter.setMode(BookListAdapter.MODE_RESERVE);
                            break;
                        case TaskType_Library_Page_Renew:
                            adapter.setMode(BookListAdapter.MODE_RENEW);
                            break;
                        case TaskType_Library_Page_Lost:
                            adapter.setMode(BookListAdapter.MODE_LOST);
                            break;
                    }
                    // This local array holds only the page just received and shadows the field,
                    // which holds the accumulated list.
                    JSONArray records = jsonObject.optJSONArray("records");
                    if (refreshing)
                        this.records = records;
                    else
                        this.records = CommonUtils.mergeJsonArrays(this.records, records);

                    // A full page means more may follow. With pageSize 10, a reply of 10 records
                    // enables load-more, while a reply of 7 records, or one with no records array,
                    // disables it.
                    if (records != null && records.length() == pageSize)
                        listView.setRemoreable(true);
                    else
                        listView.setRemoreable(false);
                    adapter.setData(this.records);
                }
                break;
            }
        }
    }

    /**
     * Sends taps on the two tag labels to their pickers. Both scan entries open the same capture
     * screen with the getIsQrBooks flag and the userId.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.child_tag_tv:
                showChildPicker();
                break;
            case R.id.parent_tag_tv:
                showParentPicker();
                break;

            case R.id.book_borrow_layout:     //扫码借阅
            case R.id.book_return_layout:    //扫码归还
                Intent intentBookManage = new Intent(activity, MipcaActivityCapture.class);
                intentBookManage.putExtra("getIsQrBooks", true);
                intentBookManage.putExtra("userId", userId);
                startActivity(intentBookManage);
                break;
        }
    }

    /**
     * buildCategories runs before initView because the header reads categories. The final
     * startRefresh asks the list to load the first page and the counters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_borrow_record, null);
        buildCategories();
        initView();
        listView.startRefresh();
    }
}

/*
 * Shows a library reader's stats and paged history lists (borrow, reserve, renew, lost) while a
 * reader id is present in LibraryStringHolder.sharedText. onCreate builds a fixed two-level filter
 * tree, reads the login state, and then builds the list and its header. onResume either hides the
 * header sections or shows them and starts a refresh. A refresh requests the stats and the first
 * page of the record kind chosen by parentType, filtered by childType, and load-more requests the
 * next page. All responses arrive in onResult2, which replaces or appends rows and sets the
 * adapter mode from the response type, using pageNo, isRefresh and the two type fields shared with
 * the list callbacks.
 */
package com.calberio.ai.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.library.adapter.BookListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back, login/logout, borrow scan, return scan and both filter-label clicks in one
 * onClick, and receives every network response in onResult2.
 */
public class BorrowManageActivity extends BaseActivity implements View.OnClickListener {
    private View headView;
    private TextView parentTagTv, childTagTv;
    private FullListView listView;
    private RelativeLayout userLayout, nullLayout;
    private LinearLayout scanLayout, filterLayout;
    private LinearLayout bookBorrowLayout, bookReturnLayout;
    private BookListAdapter adapter;
    private TextView nameTv, borrowCountTv, overdueTv, reserveTv;
    /**
     * Rows loaded so far across all pages. onResult2 replaces them on refresh and extends them on
     * load-more, then hands the whole array to the adapter.
     */
    private JSONArray records;
    private ImageView userImg;

    /**
     * 1-based page index. Refresh resets it to 1, load-more increments it first, and a failed
     * load-more steps it back.
     */
    int pageNo = 1;
    /**
     * Also serves as the full-page threshold: a page of exactly 10 rows keeps load-more enabled.
     */
    int pageSize = 10;
    /**
     * Copied from LibraryStringHolder.sharedText by checkLogin. It is sent with every request and
     * passed to the borrow and return scan screens.
     */
    private String userId;
    /**
     * Set by onRefresh or onLoadMore before the request is sent. onResult2 reads it to choose
     * between replacing and appending, and to decide whether to roll back pageNo on error.
     */
    boolean isRefresh;
    private TextView loginTv;
    private boolean loggedIn = false;
    /**
     * parentTags is built once in initTagMenus. childTags points at the "childs" array of the
     * parent entry currently selected.
     */
    private JSONArray parentTags, childTags;
    /**
     * parentType picks the request method (0 borrow, 1 reserve, 2 renew, 3 lost), and childType is
     * sent as the filter. Both start at 0, which matches the default labels set in initHeadView.
     */
    private int parentType, childType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_manage);
        setTopPaddingHeight(Color.parseColor("#E6F3AF"));
        // The library menu clears the holder before opening this screen; a scanned reader's QR
        // sets it. onResume reads it again, so a value set while another screen is on top is
        // picked up on return.

        initTagMenus();
        // Only sets userId and loggedIn here. The views are switched in onResume, which runs after
        // onCreate.
        this.checkLogin();
        // Must follow initTagMenus, because initHeadView reads the first parent and child entries
        // for the default labels.
        initView();
    }

    /**
     * Builds four parent entries whose type equals their position (0 to 3), each with three child
     * entries typed 0, 1 and 2. The parent type selects which request is sent, and the child type
     * becomes its filter value.
     */
    private void initTagMenus() {
        try {
            parentTags = new JSONArray();
            JSONObject object1 = new JSONObject();
            object1.put("name", getString(R.string.lib_all));
            object1.put("type", 0);

            JSONObject object2 = new JSONObject();
            object2.put("name", getString(R.string.lib_borrow_ing));
            object2.put("type", 1);

            JSONObject object3 = new JSONObject();
            object3.put("name", getString(R.string.lib_other_record));
            object3.put("type", 2);

            JSONArray array = new JSONArray();
            array.put(object1);
            array.put(object2);
            array.put(object3);

            JSONObject object = new JSONObject();
            object.put("name", getString(R.string.lib_borrow_record));
            object.put("type", 0);
            object.put("childs", array);

            //预约
            JSONObject object4 = new JSONObject();
            object4.put("name", getString(R.string.lib_all));
            object4.put("type", 0);

            JSONObject object5 = new JSONObject();
            object5.put("name", getString(R.string.lib_reserve_ing));
            object5.put("type", 1);

            JSONObject object6 = new JSONObject();
            object6.put("name", getString(R.string.lib_other_record));
            object6.put("type", 2);

            JSONArray array2 = new JSONArray();
            array2.put(object4);
            array2.put(object5);
            array2.put(object6);

            JSONObject object7 = new JSONObject();
            object7.put("name", getString(R.string.lib_reserve_record));
            object7.put("type", 1);
            object7.put("childs", array2);


            //续借
            JSONObject object8 = new JSONObject();
            object8.put("name", getString(R.string.lib_all));
            object8.put("type", 0);

            JSONObject object9 = new JSONObject();
            object9.put("name", getString(R.string.lib_apply_ing));
            object9.put("type", 1);

            JSONObject object10 = new JSONObject();
            object10.put("name", getString(R.string.lib_apply_result));
            object10.put("type", 2);

            JSONArray array3 = new JSONArray();
            array3.put(object8);
            array3.put(object9);
            array3.put(object10);

            JSONObject object11 = new JSONObject();
            object11.put("name", getString(R.string.lib_renew_record));
            object11.put("type", 2);
            object11.put("childs", array3);

            //挂失
            JSONObject object12 = new JSONObject();
            object12.put("name", getString(R.string.lib_all));
            object12.put("type", 0);

            JSONObject object13 = new JSONObject();
            object13.put("name", getString(R.string.lib_lost_ing));
            object13.put("type", 1);

            JSONObject object14 = new JSONObject();
            object14.put("name", getString(R.string.lib_process_record));
            object14.put("type", 2);

            JSONArray array4 = new JSONArray();
            array4.put(object12);
            array4.put(object13);
            array4.put(object14);

            JSONObject object15 = new JSONObject();
            object15.put("name", getString(R.string.lib_lost_record));
            object15.put("type", 3);
            object15.put("childs", array4);


            // The insertion order fixes the picker positions. showParentPicker reads the entry at
            // the chosen index, so position and type both run 0 to 3.
            parentTags.put(object);
            parentTags.put(object7);
            parentTags.put(object11);
            parentTags.put(object15);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the header with the reader card, the borrow and return buttons and the two filter
     * labels. It is added as a list header so it scrolls with the rows, so listView and parentTags
     * must already exist.
     */
    private void initHeadView() {
        headView = View.inflate(context, R.layout.layout_lib_borrow_manage_head, null);
        headView.findViewById(R.id.bottom_layout).setBackground(DrawableUtils.createRoundDrawable(context,
                Color.parseColor("#F5FCE8"), 8));
        userImg = headView.findViewById(R.id.user_img);
        nameTv = headView.findViewById(R.id.name_tv);
        borrowCountTv = headView.findViewById(R.id.borrow_count_tv);
        overdueTv = headView.findViewById(R.id.overdue_tv);
        reserveTv = headView.findViewById(R.id.reserve_tv);
        bookBorrowLayout = headView.findViewById(R.id.book_borrow_layout);
        bookReturnLayout = headView.findViewById(R.id.book_return_layout);
        bookBorrowLayout.setOnClickListener(this);
        bookReturnLayout.setOnClickListener(this);
        bookBorrowLayout.setBackground(DrawableUtils.createRoundStrokeDrawable(context, 8,
                Color.parseColor("#F5FCE8"),
                Color.parseColor("#EDEDED"), 2));
        bookReturnLayout.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E9ECEF"), 8));

        userLayout = headView.findViewById(R.id.user_layout);
        nullLayout = headView.findViewById(R.id.null_layout);
        scanLayout = headView.findViewById(R.id.scan_layout);
        filterLayout = headView.findViewById(R.id.filter_layout);

        parentTagTv = headView.findViewById(R.id.parent_tag_tv);
        parentTagTv.setOnClickListener(this);
        childTagTv = headView.findViewById(R.id.child_tag_tv);
        childTagTv.setOnClickListener(this);
        // Default labels come from the first parent and its first child, in line with parentType
        // and childType starting at 0.
        parentTagTv.setText(parentTags.optJSONObject(0).optString("name"));
        childTags = parentTags.optJSONObject(0).optJSONArray("childs");
        childTagTv.setText(childTags.optJSONObject(0).optString("name"));

        listView.addHeaderView(headView);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        loginTv = findViewById(R.id.login_tv);
        loginTv.setBackground(DrawableUtils.createRoundDrawable(context,
                Color.parseColor("#C7E06D"), 50));
        loginTv.setOnClickListener(this);
        // Must run before initHeadView, which adds the header to the list view created here.
        initListView();
        initHeadView();
    }


    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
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
                // Going back to page 1 and flagging a refresh makes onResult2 replace the rows
                // instead of appending them.
                pageNo = 1;
                isRefresh = true;
                if (loggedIn) {
                    // Stats are reloaded on refresh only, not on load-more.
                    requestUserInfo();
                    // parentType only takes the types built in initTagMenus, 0 to 3, so each value
                    // maps to exactly one request.
                    switch (parentType) {
                        case 0:
                            requestBorrowRecords();
                            break;
                        case 1:
                            requestReserveRecords();
                            break;
                        case 2:
                            requestRenewRecords();
                            break;
                        case 3:
                            requestLostRecords();
                            break;
                    }
                } else {
                    // With no reader id no request goes out and onResult2 never runs, so the
                    // refresh indicator is stopped here instead.
                    listView.stopRefresh();
                }
            }

            @Override
            public void onLoadMore() {
                // Advanced before the request is sent. If that page fails, onResult2 decrements
                // it, so the next load-more asks for the same page again.
                pageNo++;
                isRefresh = false;
                if (loggedIn) {
                    switch (parentType) {
                        case 0:
                            requestBorrowRecords();
                            break;
                        case 1:
                            requestReserveRecords();
                            break;
                        case 2:
                            requestRenewRecords();
                            break;
                        case 3:
                            requestLostRecords();
                            break;
                    }
                } else {
                    listView.stopRefresh();
                }
            }

            @Override
            public void onScroll(int disX) {

            }
        });
        adapter = new BookListAdapter(context);
        listView.setAdapter(adapter);
    }


    /**
     * A reader counts as logged in only when the id is non-empty; both null and "" mean logged
     * out.
     */
    private void checkLogin() {
        userId = LibraryStringHolder.sharedText;
        if (TextUtils.isEmpty(userId)) {
            loggedIn = false;
        } else {
            loggedIn = true;
        }
    }

    /**
     * The stats response is handled in onResult2 by showStats. Its errors are excluded from the
     * pageNo rollback.
     */
    private void requestUserInfo() {
        HashMap<String, Object> params = RequestParams.libraryMyStatsParams(userId);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    /**
     * Each page request carries the current userId, childType, pageNo and pageSize. The four
     * request methods differ only in which params builder they call.
     */
    public void requestBorrowRecords() {
        HashMap<String, Object> params = RequestParams.libraryPageBorrowParams(userId, childType, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    public void requestLostRecords() {
        HashMap<String, Object> params = RequestParams.libraryPageLostParams(userId, childType, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    public void requestRenewRecords() {
        HashMap<String, Object> params = RequestParams.libraryPageRenewParams(userId, childType, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }


    public void requestReserveRecords() {
        HashMap<String, Object> params = RequestParams.libraryPageReserveParams(userId, childType, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    /**
     * When stuClassName is non-empty it is shown after the name in parentheses, so name A and
     * class 3B show as "A(3B)". Counts are shown as the returned strings, and a missing key gives
     * "" from optString.
     */
    public void showStats(JSONObject jsonObject) {
        if (TextUtils.isEmpty(jsonObject.optString("stuClassName"))) {
            nameTv.setText(jsonObject.optString("name"));
        } else {
            nameTv.setText(jsonObject.optString("name") + "(" + jsonObject.optString("stuClassName") + ")");
        }
        ImageLoader2.loadImage(jsonObject.optString("head_img"), userImg, ImageLoader2.STYLE_HEAD);
        borrowCountTv.setText(getString(R.string.lib_borrow_booked, jsonObject.optString("borrowNum")));
        overdueTv.setText(jsonObject.optString("overdueNum"));
        reserveTv.setText(jsonObject.optString("reserveNum"));
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        // Stopped for every response, success or error, because any of them may be the one ending
        // a pull or load-more.
        listView.stopRefresh();
        if (object instanceof Error) {
            // Only a failed page load during load-more steps pageNo back. A refresh has already
            // reset it to 1, and the stats request does not use it.
            if (type != ApiTask.TaskType.TaskType_Library_My_Stats && !isRefresh) pageNo--;
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }

        // Anything that is neither an Error nor a JSONObject is ignored.
        if (jsonObject == null) {
            return;
        }
        switch (type) {
            case TaskType_Library_Page_Borrow:
            case TaskType_Library_Page_Reserve:
            case TaskType_Library_Page_Renew:
            case TaskType_Library_Page_Lost:
                // The mode follows the response type rather than parentType, so rows are drawn for
                // the kind of record that actually arrived.
                switch (type) {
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
                JSONArray jsonArray = jsonObject.optJSONArray("records");
                if (isRefresh) {
                    records = jsonArray;
                } else {
                    // Appends the new page to the rows already loaded.
                    records = CommonUtils.mergeJsonArrays(records, jsonArray);
                }
                // A full page means more may exist. With pageSize 10, a page of 10 rows enables
                // load-more, while 7 rows or a missing array disable it. If the total is an exact
                // multiple of 10, one extra empty load is needed to reach the end.
                if (jsonArray != null && jsonArray.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(records);
                break;
            case TaskType_Library_My_Stats:
                showStats(jsonObject);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.login_tv:
                // While logged out, the button opens the scanner to read a reader code. When the
                // scanner closes, onResume runs checkLogin again.
                if (!loggedIn) {
                    Intent intent = new Intent(context, MipcaActivityCapture.class);
                    intent.putExtra("getLibLogin", true);
                    startActivity(intent);
                } else {
                    // Clearing the shared holder keeps the next onResume in the logged-out state.
                    LibraryStringHolder.sharedText = "";
                    loggedIn = false;
                    showLoggedOut();
                }
                break;
            case R.id.book_borrow_layout:
                // Borrow and return both open the book scanner with the current reader id. They
                // differ only in scanType: 0 for borrow, 1 for return.
                Intent intent1 = new Intent(context, MipcaActivityCapture.class);
                intent1.putExtra("getIsQrBooks", true);
                intent1.putExtra("userId", userId);
                intent1.putExtra("scanType", 0);
                startActivity(intent1);
                break;
            case R.id.book_return_layout:
                Intent intent2 = new Intent(context, MipcaActivityCapture.class);
                intent2.putExtra("getIsQrBooks", true);
                intent2.putExtra("userId", userId);
                intent2.putExtra("scanType", 1);
                startActivity(intent2);
                break;
            case R.id.parent_tag_tv:
                showParentPicker();
                break;
            case R.id.child_tag_tv:
                showChildPicker();
                break;
        }
    }

    /**
     * Lists the names of the current parent's children. Choosing one sets childType and starts a
     * refresh, leaving parentType unchanged.
     */
    private void showChildPicker() {
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject object = childTags.optJSONObject(options1);
                childTagTv.setText(object.optString("name"));
                childType = object.optInt("type");
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List list = new ArrayList();
        for (int i = 0; i < childTags.length(); i++) {
            JSONObject object = childTags.optJSONObject(i);
            list.add(object.optString("name"));
        }
        pickerView.setPicker(list);
        pickerView.show();
    }

    /**
     * Switching the parent swaps in that parent's child list and resets childType to 0 with the
     * first child's label. This keeps the filter from carrying a child type chosen under another
     * parent.
     */
    private void showParentPicker() {
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject object = parentTags.optJSONObject(options1);
                parentTagTv.setText(object.optString("name"));
                parentType = object.optInt("type");
                childTags = object.optJSONArray("childs");
                childType = 0;
                childTagTv.setText(childTags.optJSONObject(0).optString("name"));
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List list = new ArrayList();
        for (int i = 0; i < parentTags.length(); i++) {
            JSONObject object = parentTags.optJSONObject(i);
            list.add(object.optString("name"));
        }
        pickerView.setPicker(list);
        pickerView.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A logged-in resume always starts a refresh, so the stats and lists reload after returning
     * from a borrow or return scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.checkLogin();
        if (loggedIn) {
            showLoggedIn();
        } else {
            showLoggedOut();
        }
    }

    private void showLoggedOut() {
        loginTv.setText(R.string.lib_login);
        // Clears the rows so the previous reader's records do not stay visible after logging out.
        adapter.setData(null);
        userLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        nullLayout.setVisibility(View.VISIBLE);
    }

    private void showLoggedIn() {
        loginTv.setText(R.string.lib_logout);
        userLayout.setVisibility(View.VISIBLE);
        scanLayout.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        nullLayout.setVisibility(View.GONE);
        // Reloads the stats and the first page for the current filter selection.
        listView.startRefresh();
    }
}

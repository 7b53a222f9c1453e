/*
 * Shows a paged list of cycle counts, or of the locations inside one cycle count, for either
 * library or asset data, as chosen by intent extras. onCreate reads the extras, sets up the title
 * bar, a caption header and the list, then starts a refresh. The list's refresh and load-more
 * callbacks set isRefreshing and pageNum and pick one of four request methods. Replies arrive in
 * onResult2, which replaces or appends to records, turns load-more on or off, switches between the
 * header and the empty text, and hands records to the adapter. Tapping a row opens this screen in
 * item mode, a book or asset list, or the scanner.
 */
package com.calberio.ai.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CycleManageActivity extends BaseActivity {

    /**
     * pageType values; loadIntentExtras falls back to list mode when the extra is absent.
     */
    public static int TYPE_CYCLE_COUNT_LIST = 1;//循环统计列表
    public static int TYPE_CYCLE_COUNT_ITEM = 2;//某一次循环统计列表

    FullListView listView;
    JSONArray records;
    BaseAdapter adapter;
    /**
     * True when the latest request came from a refresh; onResult2 uses it to choose between
     * replacing and merging records, and whether to roll back pageNum after an error.
     */
    boolean isRefreshing;
    /**
     * One-based page index: reset to 1 on refresh, incremented on load-more, decremented again if
     * that load-more fails.
     */
    int pageNum = 1;
    /**
     * Sent to the server and also used as the full-page threshold: a reply with fewer records than
     * this turns load-more off.
     */
    int pageSize = 20;

    private int pageType; //1 循环统计列表   2 某一次循环统计列表

    /**
     * Set only when this screen was opened in item mode from a row tap; the two item request
     * methods send it, and it stays null in list mode.
     */
    private String cycleCountId;
    /**
     * Selects the asset endpoints, the asset JSON field names, the top bar colour and the scanner
     * flag.
     */
    private boolean isAsset = false;
    private TextView nullTextView;
    View headerView;

    /**
     * Must run before initView, initHeaderView and initListView, because all three branch on
     * pageType or isAsset.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        pageType = intent.getIntExtra("pageType", TYPE_CYCLE_COUNT_LIST);
        cycleCountId = intent.getStringExtra("cycleCountId");
        isAsset = getIntent().getBooleanExtra("isAsset", false);
    }

    private void initHeaderView(){
        // Reuses the row layout as a column caption, with the divider and arrow hidden so it reads
        // as a label rather than a tappable row.
        headerView = LayoutInflater.from(context).inflate(R.layout.item_lib_cycle_manage_list,null);
        headerView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
        headerView.findViewById(R.id.arrow_img).setVisibility(View.INVISIBLE);
        if (pageType == TYPE_CYCLE_COUNT_LIST) {
            ((TextView)(headerView.findViewById(R.id.name_tv))).setText(R.string.lib_cycle_time);
        } else {
            ((TextView)(headerView.findViewById(R.id.name_tv))).setText(R.string.lib_cycle_location);
        }
        // Stays hidden until onResult2 receives a non-empty records array.
        headerView.setVisibility(View.GONE);
    }

    private void initListView() {
        listView = (FullListView)findViewById(R.id.listView);
        listView.getlisetView().setVerticalScrollBarEnabled(false);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onScroll(int scrolledY) {

            }

            @Override
            public void onRefresh() {
                // Starting again from page 1 with isRefreshing set makes onResult2 replace records
                // instead of appending to them.
                isRefreshing = true;
                pageNum = 1;

                // Four-way dispatch: isAsset picks the endpoint family and pageType picks list or
                // item mode; onLoadMore repeats the same choice.
                if (isAsset) {
                    if (pageType == TYPE_CYCLE_COUNT_LIST) {
                        requestAssetCycles();
                    } else {
                        requestAssetCycleItems();
                    }
                } else if (pageType == TYPE_CYCLE_COUNT_LIST) {
                    requestLibraryCycles();
                } else {
                    requestLibraryCycleItems();
                }
            }

            @Override
            public void onLoadMore() {
                // Clearing isRefreshing makes the reply merge onto the existing records.
                isRefreshing = false;
                pageNum++;

                if (isAsset) {
                    if (pageType == TYPE_CYCLE_COUNT_LIST) {
                        requestAssetCycles();
                    } else {
                        requestAssetCycleItems();
                    }
                } else if (pageType == TYPE_CYCLE_COUNT_LIST) {
                    requestLibraryCycles();
                } else {
                    requestLibraryCycleItems();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Rows form one white card with rounded ends. A single row has all corners rounded; the
        // first row has rounded top corners; the last row has rounded bottom corners; middle rows
        // are plain. Every row except the last, or a lone row, shows the divider. With three rows:
        // row 0 has top corners and a divider, row 1 is plain with a divider, and row 2 has bottom
        // corners and no divider.
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (convertView == null)
                    v = LayoutInflater.from(context).inflate(R.layout.item_lib_cycle_manage_list, null);

                // Hidden first because a recycled view may still show the divider from the
                // position it held before.
                v.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                if (dataArray.length() == 1) {
                    v.setBackground(DrawableUtils.roundRectDrawable(context,Color.WHITE,8));
                } else if (position == 0) {
                    v.setBackground(DrawableUtils.shapeDrawable(Color.WHITE,DrawableUtils.cornerRadii(context,8,DrawableUtils.Corners.TOP_ALL)));
                    v.findViewById(R.id.line).setVisibility(View.VISIBLE);
                } else if (position == dataArray.length()- 1) {
                    v.setBackground(DrawableUtils.shapeDrawable(Color.WHITE,DrawableUtils.cornerRadii(context,8,DrawableUtils.Corners.BOTTOM_ALL)));
                } else {
                    v.setBackgroundColor(Color.WHITE);
                    v.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }

                JSONObject item = dataArray.optJSONObject(position);


                TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
                TextView statusTv = (TextView) v.findViewById(R.id.status_tv);

                if (pageType == TYPE_CYCLE_COUNT_LIST) {
                    nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                    statusTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

                    // Shows the time range; decodeText turns an unparseable time into an empty
                    // string, so a missing end time renders as "start - ".
                    nameTv.setText(decodeText(item.optString("startTime")) + " - " + decodeText(item.optString("endTime")));

                    // List-mode status: 0 is not started, 1 is in progress, 2 is ended, each with
                    // its own text colour.
                    int status = item.optInt("status");
                    switch (status) {
                        case 0:
                            statusTv.setText(R.string.lib_not_start);
                            statusTv.setTextColor(Color.parseColor("#EDEDED"));
                            break;
                        case 1:
                            statusTv.setText(R.string.lib_in_progress);
                            statusTv.setTextColor(Color.parseColor("#1C84EC"));
                            break;
                        case 2:
                            statusTv.setText(R.string.lib_ended);
                            statusTv.setTextColor(Color.parseColor("#000000"));
                            break;
                    }
                } else {
                    if (isAsset) {
                        JSONObject direct = null;//直属
                        // Asset item: only the first entry of positionVos is named. It is shown as
                        // "child < parent" when the nested children object has a name, otherwise
                        // as the parent alone. When there is more than one entry, the wait text is
                        // appended with the full count. For example, three entries with child
                        // "Shelf A" and parent "Room 1" give "Shelf A < Room 1 " followed by the
                        // wait string, "3" and the unit string.
                        JSONArray array = item.optJSONArray("positionVos");
                        JSONObject root = null;
                        if(array != null && array.length() > 0) {
                            root = array.optJSONObject(0);
                            if (root != null) {//根据顶级目录得到最后一级目录
                                direct = root.optJSONObject("positionVo");
                                if (direct != null) {
                                    // The children value is read as a single object, not an array;
                                    // direct ends up null if either level is missing.
                                    direct = direct.optJSONObject("children");
                                }

                                int count = array.length();
                                String surplus = " " + getString(R.string.lib_wait) + count + getString(R.string.lib_location_unit);
                                if(direct != null && !TextUtils.isEmpty(direct.optString("name"))) {
                                    nameTv.setText(direct.optString("name") + " < " + root.optJSONObject("positionVo").optString("name") + (array.length() > 1?surplus:""));
                                } else {
                                    nameTv.setText(root.optJSONObject("positionVo").optString("name") + (array.length() > 1?surplus:""));
                                }
                            }
                        }
                    } else {
                        JSONObject direct = null;//直属
                        // Library item: the first entry of positionsList holds the position and an
                        // optional parentPosition, and the text is built the same way as for
                        // assets.
                        JSONArray array = item.optJSONArray("positionsList");
                        JSONObject root = null;
                        if(array != null && array.length() > 0) {
                            root = array.optJSONObject(0);
                            if (root != null) {//根据顶级目录得到最后一级目录
                                direct = root.optJSONObject("position");
                                JSONObject parentPosition = root.optJSONObject("parentPosition");

                                int count = array.length();
                                String wait = getString(R.string.lib_wait);
                                String surplus = " " + wait + count + getString(R.string.lib_location_unit);
                                if (parentPosition != null) {
                                    nameTv.setText(direct.optString("name") + " < " + parentPosition.optString("name") + (array.length() > 1?surplus:""));
                                } else {
                                    nameTv.setText(direct.optString("name") + (array.length() > 1?surplus:""));
                                }
                            }
                        }
                    }

                    // Item-mode status: 0 is not complete, 1 is completed.
                    int status = item.optInt("status");
                    switch (status) {
                        case 0:
                            statusTv.setText(R.string.lib_not_complete);
                            statusTv.setTextColor(Color.parseColor("#F36292"));
                            break;
                        case 1:
                            statusTv.setText(R.string.lib_completed);
                            statusTv.setTextColor(Color.parseColor("#7EB900"));
                            break;
                    }
                }

                // The listener is rebound on every getView call so that it captures this
                // position's item, not the one a recycled view last showed.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageType == TYPE_CYCLE_COUNT_LIST) {
                            Intent intent = new Intent(context, CycleManageActivity.class);
                            intent.putExtra("pageType", TYPE_CYCLE_COUNT_ITEM);
                            intent.putExtra("cycleCountId",  item.optString("id"));
                            intent.putExtra("isAsset", isAsset);
                            startActivity(intent);
                        } else {
                            // A completed item (status 1) opens its book or asset list by item id.
                            // Any other status opens the scanner in scanType 2, with a flag that
                            // tells it whether to scan assets or books.
                            if(item.optInt("status") == 1) {//已完成，可以点击查看，
                                Intent intent = new Intent(context, CycleBookListActivity.class);
                                intent.putExtra("cycleCountItemId", item.optString("id"));
                                intent.putExtra("isAsset", isAsset);
                                startActivity(intent);
                            } else {//进行扫码，跳转到扫码界面
                                Intent intent = new Intent(context, MipcaActivityCapture.class);
                                if (isAsset) {
                                    intent.putExtra("getIsQrAssets", true);
                                } else {
                                    intent.putExtra("getIsQrBooks", true);
                                }
                                intent.putExtra("cycleCountItemId", item.optString("id"));
                                intent.putExtra("scanType", 2);
                                startActivity(intent);
                            }
                        }

                    }
                });
                return v;
            }
        };
        // The adapter is attached before the header is added, and headerView must already exist,
        // so initHeaderView runs before this method.
        listView.setAdapter(adapter);
        listView.addHeader(headerView);
    }

    /**
     * Each request method builds parameters from the current pageNum and pageSize and starts a
     * task with this activity as the callback; the reply comes back to onResult2 tagged with its
     * task type.
     */
    private void requestLibraryCycles() { //分馆循环统计列表查询
        HashMap<String,Object> params = RequestParams.libraryCycleCountPageListParams(pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestLibraryCycleItems() { //循环统计详情分页查询
        HashMap<String,Object> params = RequestParams.libraryCycleCountItemPageListParams(cycleCountId, pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestAssetCycles() {
        HashMap<String,Object> params = RequestParams.buildCycleCountParams(pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestAssetCycleItems() {
        HashMap<String,Object> params = RequestParams.buildCycleCountItemParams(cycleCountId, pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView() {
        if (isAsset) {
            setTopPaddingHeight(Color.parseColor("#FFDAA3"));
            findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        }

        nullTextView = (TextView) findViewById(R.id.null_tv);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (pageType == TYPE_CYCLE_COUNT_LIST) {
            ((TextView)findViewById(R.id.title_tv)).setText(R.string.lib_cycle_manage);
        } else {
            ((TextView)findViewById(R.id.title_tv)).setText(R.string.lib_cycle_list);
        }
    }

    /**
     * Parses the server time and reformats it for display; any exception during parsing or
     * formatting gives an empty string.
     */
    private String decodeText(String text) {
        try {
            return CommonUtils.formatTime(CommonUtils.parseTime(text));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    @Override
    public void onResult2(ApiTask.TaskType task, Object obj) {
        // The loading dialog and the refresh spinner are cleared for every reply, error or not.
        super.onResult2(task, obj);
        removeDialog(DIALOG_LOADING);
        listView.stopRefresh();
        if (obj instanceof Error) {
            // Undoing the increment after a failed load-more makes the next load-more request the
            // same page again; a failed refresh keeps page 1.
            if (!isRefreshing) pageNum--;
            openNoticeLink(((Error) obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        // All four task types share one handler; any other task type leaves the list unchanged.
        switch (task) {
            case TaskType_Library_Cycle_Count_Page_List://分馆循环统计列表
            case TaskType_Library_Cycle_Count_Item_Page_List://循环统计详情分页查询
            case TaskType_Asset_Page_Cycle_Count:
            case TaskType_Asset_Page_Cycle_Count_Item:

                JSONArray array = json.optJSONArray("records");

                // A refresh replaces records with the new page; a load-more merges the new page
                // after the existing records.
                if (isRefreshing)
                    records = array;
                else
                    records = CommonUtils.mergeArrays(records, array);

                // A full page suggests more data may follow: 20 records enable load-more, 13
                // disable it.
                if (array != null && array.length() >= pageSize)
                    listView.setRemoreable(true);
                else
                    listView.setRemoreable(false);

                // The caption header and the empty-state text are shown in turn, never together.
                if (records != null && records.length() > 0) {
                    headerView.setVisibility(View.VISIBLE);
                    nullTextView.setVisibility(View.GONE);
                } else {
                    headerView.setVisibility(View.GONE);
                    nullTextView.setVisibility(View.VISIBLE);
                }

                adapter.setData(records);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_manage);
        // Default top colour; initView overrides it for asset mode, so the call order matters.
        setTopPaddingHeight(Color.parseColor("#E6F3AF"));
        loadIntentExtras();
        initView();
        initHeaderView();
        initListView();
        // Opens the list in its refreshing state as soon as the views are wired.
        listView.startRefresh();
    }
}

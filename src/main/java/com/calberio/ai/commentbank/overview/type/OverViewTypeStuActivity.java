/*
 * Shows a ranked list of students for one comment type, within the cached current class and a
 * chosen school year, and opens a per-student view when a row is tapped. readIntent takes the year
 * from the intent and the class and year list from CommentBankCache, initView builds the header,
 * year switcher and sort toggle, and initRecycler wires the list. Swipe refreshes go through
 * reloadData, which sends one request with the class, year, type and sort order, and onResult2
 * replaces the whole adapter content with the returned list. The year arrows and the sort toggle
 * change yearIndex, yearObj or sortOrder and then call recyclerView.startRefresh, so the next
 * request picks up the new values.
 */
package com.calberio.ai.commentbank.overview.type;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverViewTypeStuActivity extends BaseActivity {

    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;
    /**
     * Position of yearObj inside yearList; the arrows change it and updateYear(false) reads
     * yearObj back from that position.
     */
    private int yearIndex;
    private TextView typeTv;

    /**
     * Selected year; its "id" goes into each request through getYearId and is handed on to the
     * student view when a row is tapped.
     */
    private JSONObject yearObj;
    private JSONArray yearList;

    private JSONObject classObj;
    private String classId;
    private String typeId;
    private YCRefreshView recyclerView;
    private OverViewTypeStuAdapter adapter;
    private LinearLayout sortLayout;
    private ImageView sortImg;

    private int page = 1;
    private int pageSize = 20;
    /**
     * Sort flag sent unchanged in the request; it starts at 1, and the sort layout flips it
     * between 1 and 0.
     */
    private int sortOrder = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_type_stu);
        // readIntent must come before initView, because initView reads classObj for the cover and
        // yearObj through updateYear(true); initRecycler must come before startRefresh, which uses
        // recyclerView.
        readIntent();
        initView();
        initRecycler();
        recyclerView.startRefresh();
    }

    private void readIntent() {
        yearList = CommentBankCache.yearList;
        // If the "yearObj" extra cannot be parsed, the JSONException is only logged and yearObj
        // stays null, so updateYear(true) later falls back to the first cached year.
        try {
            yearObj = new JSONObject(getIntent().getStringExtra("yearObj"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
        classObj = CommentBankCache.currentClass;
        // Without a cached current class, classId stays null and is sent as such in the request.
        if (classObj != null) {
            classId = classObj.optString("id");
        }
        typeId = getIntent().getStringExtra("id");
    }

    private void initRecycler() {

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OverViewTypeStuAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                reloadData();
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the adapter's own data list, which onResult2 fills in
                // server order.
                JSONObject stuObj = adapter.getAllData().get(position);
                if (stuObj != null) {
                    Intent intent = new Intent(context, OverViewTypeActivity.class);
                    intent.putExtra("userId", stuObj.optString("stuUserId"));
                    intent.putExtra("headImg", stuObj.optString("stuHeadImg"));
                    // The year travels as JSON text so the next screen can parse it; a null
                    // yearObj becomes the text "null".
                    intent.putExtra("yearObj", String.valueOf(yearObj));
                    intent.putExtra("isUser", true);
                    startActivity(intent);
                }
            }
        });

        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    private void reloadData() {

        // The result comes back in onResult2, because this activity is passed to startTask as the
        // callback.
        HashMap<String, Object> params = RequestParams.buildTypeStuListParams(
                classId,
                getYearId(),
                typeId,
                sortOrder);
        RequestParams.getInstance(context)
                .startTask(params, this);
    }

    /**
     * With isInit true, the intent's year is swapped for the cached entry with the same numeric
     * id, and the last match wins. For ids [7, 6, 5] and an intent id of 6, yearIndex becomes 1.
     * If nothing matches, the intent object is kept and yearIndex stays 0; if yearObj is null,
     * entry 0 is taken. With isInit false, the entry at yearIndex is read. The label is set only
     * when a year exists.
     */
    private void updateYear(boolean isInit) {
        if (yearList != null) {
            if (isInit) {
                for (int i = 0; i < yearList.length(); i++) {
                    if (yearObj != null && yearList.optJSONObject(i).optInt("id") == yearObj.optInt("id")) {
                        yearObj = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (yearObj == null) {
                    yearObj = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                yearObj = yearList.optJSONObject(yearIndex);
            }
        }
        if (yearObj != null) {
            yearTv.setText(yearObj.optString("start_year") + " - " + yearObj.optString("end_year"));
        }

    }

    /**
     * Returns "" rather than null when no year is selected, so the request parameters can still be
     * built.
     */
    public String getYearId() {
        if (yearObj == null) {
            return "";
        }
        return yearObj.optString("id");
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));

        findViewById(R.id.back_btn).setOnClickListener(l -> {
            this.finish();
        });

        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_class_type_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        typeTv = findViewById(R.id.type_tv);
        typeTv.setText(getIntent().getStringExtra("name"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);

        if (classObj != null) {
            String img = "";
            // Type 3 classes always show the image, taken from "icon". Other types use "img" and
            // fall back to the "short_name" text when it is empty.
            if (classObj.optInt("type") == 3) {
                coverImg.setVisibility(View.VISIBLE);
                coverTv.setVisibility(View.GONE);

                img = classObj.optString("icon");

            } else {
                img = classObj.optString("img");
                coverTv.setText(classObj.optString("short_name"));
                if (!TextUtils.isEmpty(img)) {

                    coverTv.setVisibility(View.GONE);
                    coverImg.setVisibility(View.VISIBLE);
                } else {
                    coverImg.setVisibility(View.GONE);
                    coverTv.setVisibility(View.VISIBLE);
                }
            }

            // The image load runs for every class, even when the image view was just hidden
            // because "img" is empty.
            ImageLoader.loadImage(coverImg, img, null, 100);

        } else {
            // Without a class, both the cover image and the cover text are hidden.
            coverImg.setVisibility(View.GONE);
            coverTv.setVisibility(View.GONE);
        }

        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);

        nextTv = findViewById(R.id.next_tv);

        // "Next" moves toward index 0, for example from 2 to 1, and does nothing once the index is
        // already 0.
        nextTv.setOnClickListener(l -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex -= 1;
            updateYear(false);
            recyclerView.startRefresh();
        });

        lastTv.setOnClickListener(l -> {
            if (yearList == null) {
                return;
            }

            // "Last" moves toward the end of the list and stops at yearList.length() - 1; with
            // three years it never goes past index 2.
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex += 1;
            updateYear(false);
            recyclerView.startRefresh();

        });

        // Needs yearTv from above, because it writes the label of the initial year.
        updateYear(true);

        sortImg = findViewById(R.id.sort_img);
        sortLayout = findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 1 (up icon) and 0 (down icon), then refreshes so the list is
                // fetched again in the new order.
                if (sortOrder == 0) {
                    sortOrder = 1;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_up);
                } else {
                    sortOrder = 0;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_down);
                }
                recyclerView.startRefresh();
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object resultObj) {
        super.onResult2(taskType, resultObj);
        // The refresh indicator and the loading dialog are stopped before the result is looked at,
        // so they also stop when an Error comes back.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (resultObj != null) {
            if (resultObj instanceof Error) {
                showMessageDialog(((Error) resultObj).getMessage(), null, null);
            } else {
                // Results that are neither an Error nor a JSONObject are ignored.
                JSONObject rootObj = (JSONObject) (resultObj instanceof JSONObject ? resultObj : null);
                if (rootObj != null) {
                    switch (taskType) {
                        case TaskType_Commentbank_Stat_Class_Report_Tag_Type_Stu_List:
                                // The server's "title" replaces the type name that initView took
                                // from the intent.
                                typeTv.setText(rootObj.optString("title"));
                                List<JSONObject> stuList = new ArrayList<>();
                                JSONArray stuArray = rootObj.optJSONArray("list");
                                if (stuArray != null) {
                                    for (int i = 0; i < stuArray.length(); i++) {
                                        stuList.add(stuArray.optJSONObject(i));
                                    }
                                }
                                // Each response replaces the whole list instead of appending to
                                // it.
                                adapter.clear();
                                adapter.addAll(stuList);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}

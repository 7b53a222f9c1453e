/*
 * Shows a paged list of sticker statistics for the current class and school year, either
 * class-wide or, when the "isUser" extra is true, for one user. onCreate reads the intent extras
 * and CommentBankCache, builds the header, builds the recycler, and starts a refresh. The refresh
 * listener resets page to 1 and the load-more listener increments it, and each calls the matching
 * request method with this activity as the callback. onResult2 fills the header totals and the
 * type list, clears the adapter only for page 1, and then appends the rows. The year arrows, the
 * type picker and the refresh listener all share page, yearIndex, currentYear and selectedType, so
 * a refresh after changing any of them sends the new values.
 */
package com.calberio.ai.commentbank.overview.sticker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class OverViewStickerActivity extends BaseActivity {
    private TextView yearTv,lastTv,nextTv;
    private JSONArray yearList;
    private JSONObject currentYear;
    /**
     * Position of currentYear inside yearList; the arrow buttons move it and
     * updateYearLabel(false) reads the entry at that position.
     */
    private int yearIndex;

    private JSONObject classInfo;

    private String classId;

    private TextView teaGiveTv,friendGiveTv,filterClassTv;

    private YCRefreshView refreshView;
    private OverViewStickerAdapter adapter;

    private JSONArray typeList;

    /**
     * Value of the picked type entry, sent only by requestStickers; it stays null until the picker
     * is used.
     */
    private String selectedType;

    /**
     * Set from the "isUser" extra; it selects the per-user request, marks each row so the adapter
     * hides its arrow, and makes item taps do nothing.
     */
    private boolean isUser;

    private String userId;

    /**
     * Page counter starting at 1: refresh resets it, load-more increments it, and a failed
     * load-more steps it back in onResult2. pageSize is sent only by the class request.
     */
    private int page = 1,pageSize = 20;

    /**
     * Must run before initView, which reads isUser, classInfo, currentYear and yearList to build
     * the header.
     */
    private void readIntent() {
        isUser = getIntent().getBooleanExtra("isUser",false);
        yearList = CommentBankCache.yearList;
        // In user mode the year comes from the "yearObj" extra as JSON text. A missing extra or a
        // parse failure is only logged and leaves currentYear null. Otherwise the shared selected
        // year from CommentBankCache is used.
        if (isUser) {
            try {
                currentYear = new JSONObject(getIntent().getStringExtra("yearObj"));
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
        } else {
            currentYear = CommentBankCache.currentYear;
        }
        classInfo = CommentBankCache.currentClass;
        if (classInfo != null) {
            classId = classInfo.optString("id");
        }
        // Read only by requestUserStickers; it is null when the extra is absent.
        userId = getIntent().getStringExtra("userId");
    }

    /**
     * Must run after initView, because onCreate calls refreshView.startRefresh right after it and
     * the header views must already exist by then.
     */
    private void initRecycler() {
        refreshView = (YCRefreshView)findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        refreshView.setLayoutManager(layoutManager);
        adapter = new OverViewStickerAdapter(context);
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page =1;
                if (isUser) {
                    requestUserStickers();
                } else {
                    requestStickers();
                }
            }
        });
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Advancing page before the request makes onResult2 append the reply instead of
                // clearing the list.
                page++;
                if (isUser) {
                    requestUserStickers();
                } else {
                    requestStickers();
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // In user mode taps are ignored, which matches the arrow the adapter hides for
                // those rows.
                if (isUser) {
                    return;
                }
                JSONObject stickerObj = adapter.getAllData().get(position);
                Intent intent = new Intent(context, OverViewStickerDetailActivity.class);
                if (currentYear != null) {
                    intent.putExtra("yearObj",currentYear.toString());
                }
                // The detail screen loads its data from this sticker id together with the shared
                // class in CommentBankCache.
                intent.putExtra("id",stickerObj.optString("stickerId"));
                startActivity(intent);
            }
        });
    }

    private void requestStickers() {
        // The reply comes back through onResult2 as the class sticker list task, because this
        // activity is passed to startTask.
        HashMap<String, Object> requestData = RequestParams.commentbankStickerListParams(classId,getYearId(),selectedType,page,pageSize);
        RequestParams.getInstance(context).startTask(requestData, this);
    }

    private void requestUserStickers() {
        // No type filter and no page size are sent here, so selectedType has no effect in user
        // mode.
        HashMap<String, Object> requestData = RequestParams.buildCommentbankUserStickerParams(userId,classId,getYearId(),page);
        RequestParams.getInstance(context).startTask(requestData, this);
    }

    /**
     * Returns an empty string while no year is known; otherwise it returns the year's "id" as
     * text.
     */
    public String getYearId() {
        if (currentYear == null) {
            return "";
        }
        return currentYear.optString("id");
    }

    /**
     * With init, it finds the entry whose numeric "id" equals currentYear's; if several match, the
     * last one wins. Without a match it falls back to entry 0. An empty list leaves currentYear
     * unchanged. Without init, it takes the entry at yearIndex.
     */
    private void updateYearLabel(boolean init) {
        if (yearList != null) {
            if (init) {
                JSONObject match = null;
                for (int i = 0 ; i < yearList.length(); i++) {
                    if (currentYear != null && yearList.optJSONObject(i).optInt("id") == currentYear.optInt("id")) {
                        match = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (match != null) {
                    currentYear = match;
                } else if (yearList.length() > 0) {
                    currentYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                // The arrow listeners keep yearIndex between 0 and length-1 before they call this
                // method.
                currentYear = yearList.optJSONObject(yearIndex);
            }
        }
        if (currentYear != null) {
            // For example, start_year 2023 and end_year 2024 give the label "2023 - 2024".
            yearTv.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    private void showTypePicker() {
        // options1 indexes typeList directly, because dataNames is built below in the same order.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, (options1, options2, options3, v) -> {
            selectedType = typeList.optJSONObject(options1).optString("value");
            filterClassTv.setText(typeList.optJSONObject(options1).optString("name"));

            refreshView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> dataNames = new ArrayList<>();
        // Before the first successful response typeList is null, so the picker opens with no
        // entries.
        if (typeList != null) {
            for (int i = 0 ; i < typeList.length() ; i++) {
                dataNames.add(typeList.optJSONObject(i).optString("name"));
            }
        }
        pvOptions.setPicker(dataNames);
        pvOptions.show();
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(R.string.cb_sticker_detail);
        View toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setBackgroundColor(Color.parseColor("#F5FCE8"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);
        // User mode always shows the avatar from the "headImg" extra in place of the class cover.
        if (isUser) {
            coverTv.setVisibility(View.GONE);
            coverImg.setVisibility(View.VISIBLE);
            ImageLoader.loadAvatar(coverImg,getIntent().getStringExtra("headImg"));
        } else {
            if (classInfo != null) {
                String img;
                // Classes of type 3 always show their "icon". Other classes show "img" when it is
                // non-empty, and otherwise show short_name as text.
                if (classInfo.optInt("type") != 3) {
                    img = classInfo.optString("img");
                    coverTv.setText(classInfo.optString("short_name"));
                    if (!TextUtils.isEmpty(img)) {
                        coverTv.setVisibility(View.GONE);
                        coverImg.setVisibility(View.VISIBLE);
                    } else {
                        coverImg.setVisibility(View.GONE);
                        coverTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    coverImg.setVisibility(View.VISIBLE);
                    coverTv.setVisibility(View.GONE);
                    img = classInfo.optString("icon");
                }
                ImageLoader.loadImage(coverImg, img, null, 100);
            } else {
                coverImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }

        yearTv = (TextView)findViewById(R.id.year_tv);
        lastTv = (TextView)findViewById(R.id.last_tv);
        nextTv = (TextView)findViewById(R.id.next_tv);
        // Steps toward index 0. For example, from yearIndex 2 it moves to 1 and refreshes; at 0 it
        // does nothing.
        nextTv.setOnClickListener(view -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYearLabel(false);
            refreshView.startRefresh();
        });

        // Steps toward the end of yearList. With 3 entries it stops at index 2, because 2 >= 3 -
        // 1.
        lastTv.setOnClickListener(view -> {
            if (yearList == null) {
                return;
            }
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex++;
            updateYearLabel(false);
            refreshView.startRefresh();
        });

        // Needs yearTv, which is assigned above, and sets the initial yearIndex that the arrow
        // listeners rely on.
        updateYearLabel(true);

        filterClassTv = findViewById(R.id.filter_class_tv);
        filterClassTv.setText(R.string.cb_all_type);
        filterClassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypePicker();
            }
        });

        // These views stay empty until onResult2 fills them from the first successful response.
        teaGiveTv = findViewById(R.id.give_tea_tv);
        friendGiveTv = findViewById(R.id.give_friend_tv);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object mResponseObject) {
        super.onResult2(taskType, mResponseObject);
        // The spinner and the loading dialog are cleared for every callback, including errors and
        // null responses.
        refreshView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if(mResponseObject != null) {
            // An error shows a dialog and leaves the current rows untouched; a failed load-more
            // page is asked for again by the next load-more.
            if (mResponseObject instanceof Error) {
                showMessageDialog(((Error) mResponseObject).getMessage(), null, null);
                if (page > 1) {
                    page--;
                }
                return;
            }
            JSONObject responseObj = null;
            if (mResponseObject instanceof JSONObject) {
                responseObj = (JSONObject) mResponseObject;
            }
            if (responseObj != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Stat_Class_Report_Sticker_List:
                    case TaskType_Commentbank_Stat_User_Report_Sticker:
                        // The header totals are overwritten by each successful page, load-more
                        // pages included.
                        teaGiveTv.setText(CommonUtils.normalizeNumber(responseObj.optString("stickerTeacherCount")));
                        friendGiveTv.setText(CommonUtils.normalizeNumber(responseObj.optString("stickerClassmateCount")));

                        // Each response replaces typeList; a missing array becomes an empty one,
                        // so the all-types entry added below is still offered in the picker.
                        typeList = responseObj.optJSONArray("typeList");
                        if (typeList == null) {
                            typeList = new JSONArray();
                        }
                        // Extra entry that selects all types
                        JSONObject emptyObj = new JSONObject ();
                        try {
                            emptyObj.put("value","");
                            emptyObj.put("name",getString(R.string.cb_all_type));
                            typeList.put(emptyObj);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        JSONObject pageObj = responseObj.optJSONObject("page");

                        List<JSONObject> stickers = new ArrayList<>();
                        if (pageObj != null) {
                            JSONArray recordList = pageObj.optJSONArray("records");
                            if (recordList != null) {
                                for (int i = 0; i < recordList.length(); i++) {
                                    JSONObject item = recordList.optJSONObject(i);
                                    try {
                                        // The adapter reads this flag per row to decide whether
                                        // the arrow is shown.
                                        item.put("isUser",isUser);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    stickers.add(item);
                                }
                            }
                        }

                        // Page 1 replaces the current rows, and every later page is appended to
                        // them.
                        if (page == 1) {
                            adapter.clear();
                        }
                        adapter.addAll(stickers);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_sticker);

        // readIntent must run before initView, and initView before initRecycler, because each step
        // uses fields set by the one before it.
        readIntent();
        initView();
        initRecycler();

        refreshView.startRefresh();
    }
}

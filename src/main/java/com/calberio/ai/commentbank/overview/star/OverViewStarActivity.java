/*
 * Shows the comment-bank star statistics for one academic year. These are for the class in
 * CommentBankCache.currentClass or, when the isUser extra is true, for a single user. onCreate
 * reads the intent and cache, builds the header and year switcher, then the list, and triggers a
 * refresh. Each refresh sends one request through RequestParams with this activity as callback,
 * and onResult2 fills the adapter from the response's data array. The shown year lives in
 * selectedYear and yearIndex, which the two arrow buttons step through yearList before reloading.
 * In class mode a row tap opens OverViewStarStuActivity for that star, and that screen reopens
 * this one in user mode for a tapped student.
 */
package com.calberio.ai.commentbank.overview.star;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverViewStarActivity extends BaseActivity {


    /**
     * Taken from the "isUser" extra. OverViewStarStuActivity sets it true together with the
     * userId and headImg extras, and the yearObj extra when it has a year.
     */
    private boolean isUser;

    /**
     * The class id taken from CommentBankCache.currentClass; it stays null when no class is cached
     * and is passed as is to both list requests.
     */
    private String currentId;

    /**
     * In user mode this is parsed from the "yearObj" extra; otherwise, or without that extra, it
     * comes from CommentBankCache.currentYear. showYear(true) then swaps it for the entry in
     * yearList that has the same id.
     */
    private JSONObject selectedYear;

    /**
     * Shared reference to CommentBankCache.yearList; when null, the arrow buttons do not move and
     * showYear never replaces selectedYear.
     */
    private JSONArray yearList;

    /**
     * Position of selectedYear within yearList; it stays 0 until showYear(true) finds a match, and
     * the arrow handlers keep it within 0..length-1.
     */
    private int yearIndex;

    /**
     * The cached class object, which decides the cover image or short name in initView.
     */
    private JSONObject currentItem;

    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;
    private YCRefreshView recyclerView;

    private String userId;

    private OverViewStarAdapter adapter;
    /**
     * Raw data array of the last star-list response, kept so a row tap can hand the whole set to
     * the student screen's star picker.
     */
    private JSONArray starList;

    private int page = 1;
    private int pageSize = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_star);
        // Order matters: initView reads isUser, currentItem and selectedYear set by readIntent,
        // and startRefresh needs recyclerView, which setupList assigns.
        readIntent();
        initView();
        setupList();
        recyclerView.startRefresh();
    }

    private void readIntent() {
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        yearList = CommentBankCache.yearList;
        // The yearObj extra is used only in user mode; a class-mode launch always starts from the
        // cached current year.
        if (isUser && getIntent().hasExtra("yearObj")) {
            try {
                selectedYear = new JSONObject(getIntent().getStringExtra("yearObj"));
            } catch (JSONException e) {
                // A yearObj extra that is not valid JSON ends onCreate with an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        } else {
            selectedYear = CommentBankCache.currentYear;
        }
        currentItem = CommentBankCache.currentClass;
        if (currentItem != null) {
            currentId = currentItem.optString("id");
        }

    }

    private void setupList() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OverViewStarAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull or startRefresh call reloads from scratch, picking the request by
                // mode; the reply arrives in onResult2.
                page = 1;
                if (isUser) {
                    loadUserStars();
                } else {
                    loadClassStars();
                }

            }
        });


        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // In user mode rows do nothing on tap; the adapter also hides their arrow, using
                // the isUser flag onResult2 puts on each row.
                if (isUser) return;

                JSONObject starObj = adapter.getAllData().get(position);
                Intent intent = new Intent(context, OverViewStarStuActivity.class);
                intent.putExtra("id", starObj.optString("itemId"));
                intent.putExtra("name", starObj.optString("itemName"));
                intent.putExtra("icon", starObj.optString("itemIcon"));
                // The whole star list goes along as a JSON string so the next screen can offer the
                // other stars in its picker; an empty array is sent before any reply has arrived.
                intent.putExtra("starList", (starList != null ? starList : new JSONArray()).toString());
                if (selectedYear != null) {
                    intent.putExtra("yearObj", selectedYear.toString());
                }
                startActivity(intent);
            }
        });

        recyclerView.setEmptyView(R.layout.layout_no_data);

    }

    private void loadUserStars() {
        // Asks for page 1 of this user's stars in the current class and selected year; getYearId
        // gives an empty string when no year is set.
        HashMap<String, Object> param = RequestParams.buildCommentbankUserStarListParams(userId, currentId, getYearId(), 1);
        RequestParams.getInstance(context).startTask(param, this);
    }

    private void loadClassStars() {
        // Same as loadUserStars but for the whole class, with no user id.
        HashMap<String, Object> param = RequestParams.commentbankStarListParams(currentId, getYearId(), 1);
        RequestParams.getInstance(context).startTask(param, this);
    }


    /**
     * With isToday true, re-resolves selectedYear against yearList by id and sets yearIndex; for
     * example, ids [7, 5, 3] with a selected id of 5 give index 1 and the list's own object. With
     * false it simply takes the entry at yearIndex. Either way the label reads start_year -
     * end_year.
     */
    private void showYear(boolean isToday) {
        if (yearList != null) {
            if (isToday) {
                JSONObject match = null;
                for (int i = 0; i < yearList.length(); i++) {
                    // The loop does not stop at the first hit, so if ids repeat, the last matching
                    // entry wins.
                    if (selectedYear != null && yearList.optJSONObject(i).optInt("id") == selectedYear.optInt("id")) {
                        match = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (match != null) {
                    selectedYear = match;
                } else if (yearList.length() > 0) {
                    selectedYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                selectedYear = yearList.optJSONObject(yearIndex);
            }
        }


        if (selectedYear != null) {
            // If yearList is null and no year was cached, the label keeps its layout text.
            yearTv.setText(selectedYear.optString("start_year") + " - " + selectedYear.optString("end_year"));

        }
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> OverViewStarActivity.this.finish());
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.cb_star_detail_overview);
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);
        if (isUser) {
            coverTv.setVisibility(View.GONE);
            coverImg.setVisibility(View.VISIBLE);

            // User mode replaces the class cover with the head image passed in by the student
            // screen.
            ImageLoader.loadAvatar(coverImg, getIntent().getStringExtra("headImg"));
        } else {
            if (currentItem != null) {
                String avatar = "";
                // Type 3 items always show their icon; other types show img when it is set, or
                // else the short_name text in place of the image.
                if (currentItem.optInt("type") != 3) {
                    avatar = currentItem.optString("img");
                    coverTv.setText(currentItem.optString("short_name"));
                    if (!TextUtils.isEmpty(avatar)) {
                        coverTv.setVisibility(View.GONE);
                        coverImg.setVisibility(View.VISIBLE);
                    } else {
                        coverImg.setVisibility(View.GONE);
                        coverTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    coverImg.setVisibility(View.VISIBLE);
                    coverTv.setVisibility(View.GONE);
                    avatar = currentItem.optString("icon");
                }


                ImageLoader.loadImage(coverImg, avatar, null, 100);
            } else {
                coverImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }



        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);
        nextTv.setOnClickListener(v -> {
            // nextTv steps toward index 0 and lastTv toward the end of yearList; each bound check
            // stops at the edge without reloading.
            if (yearIndex == 0) return;
            yearIndex--;
            showYear(false);

            recyclerView.startRefresh();
        });

        lastTv.setOnClickListener(v -> {

            if (yearList == null || yearIndex >= yearList.length() - 1) return;
            yearIndex++;
            showYear(false);
            recyclerView.startRefresh();
        });
        // Runs after yearTv is assigned, because showYear writes the label.
        showYear(true);

    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // Stops the refresh spinner and loading dialog before any checks, so a null or failed
        // reply still ends the loading state.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (object == null) {
            return;
        }
        if (object instanceof Error) {
            Error error = (Error) object;
            showMessageDialog(error.getMessage(), null, null);
        } else {

            JSONObject result = null;
            // A reply that is neither an Error nor a JSONObject is dropped without a message.
            if (object instanceof JSONObject) {
                result = (JSONObject) object;
            }

            if (result != null) {
                switch (taskType) {
                    // Both request types return rows of the same shape under data, so they share
                    // one branch.
                    case TaskType_Commentbank_Stat_Class_Report_Star_List:
                    case TaskType_Commentbank_Stat_User_Report_Star_List: {
                        List<JSONObject> list = new ArrayList<>();
                        starList = result.optJSONArray("data");
                        if (starList != null) {
                            for (int i = 0; i < starList.length(); i++) {
                                JSONObject starObj = starList.optJSONObject(i);
                                try {
                                    // Tags each row with the screen's mode; the adapter reads it
                                    // to show or hide the arrow.
                                    starObj.put("isUser", isUser);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                list.add(starObj);
                            }
                        }
                        // The rows are replaced, not appended, so each refresh shows only the
                        // latest reply.
                        adapter.clear();
                        adapter.addAll(list);

                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the selected year's id as a string, or an empty string when none is set; it is read
     * each time a request is built.
     */
    public String getYearId() {
        if (selectedYear == null) return "";
        return selectedYear.optString("id");
    }
}

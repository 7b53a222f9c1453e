/*
 * Ranks the students of the cached class for one star item and one year, with a picker to switch
 * the star and a toggle for the sort direction. onCreate reads the year, star list and star id
 * passed by OverViewStarActivity, builds the header, year switcher, sort and star controls, then
 * the list, and triggers a refresh. Each refresh sends one request with the current class id, year
 * id, starId and sortOrder. onResult2 then replaces the rows from the response's list array. A tap
 * on a student opens OverViewStarActivity in user mode for that student and year.
 */
package com.calberio.ai.commentbank.overview.star;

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
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverViewStarStuActivity extends BaseActivity {

    private JSONObject selectedYear;

    private JSONArray yearList;

    /**
     * Index of selectedYear in yearList; it stays 0 when the passed year is not found in the list.
     */
    private int yearIndex;

    private JSONObject currentItem;

    private String currentId;

    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;


    private int page = 1;
    private int pageSize = 20;

    private YCRefreshView recyclerView;

    /**
     * Id of the star item being ranked; it starts as the id extra and is replaced when a picker
     * choice is confirmed.
     */
    private String starId;
    /**
     * Star items from the previous screen's response; the picker's options are built from it in
     * order, so a picker index is also an index here.
     */
    private JSONArray starList;

    private ImageView starImg;
    private TextView starTv;

    private OverViewStarStuAdapter adapter;

    private LinearLayout sortLayout;
    private ImageView sortImg;
    /**
     * Sort flag sent with each request, toggled between 1 and 0 by the sort control; it starts at
     * 1.
     */
    private int sortOrder = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_star_stu);
        readIntent();
        initView();
        setupList();
        recyclerView.startRefresh();
    }

    private void readIntent() {

        yearList = CommentBankCache.yearList;

        // Both values are parsed in one try block, so if yearObj is missing or not valid JSON the
        // star list is not parsed either and stays null, leaving the picker empty; the failure is
        // only logged.
        try {
            selectedYear = new JSONObject(getIntent().getStringExtra("yearObj"));
            starList = new JSONArray(getIntent().getStringExtra("starList"));
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        currentItem = CommentBankCache.currentClass;
        if (currentItem != null) {
            currentId = currentItem.optString("id");
        }

        // The itemId of the row tapped on the previous screen; loadStuStars sends it until the
        // picker changes it.
        starId = getIntent().getStringExtra("id");


    }

    private void setupList() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OverViewStarStuAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadStuStars();

            }
        });


        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // Opens the user-mode star screen; userId, headImg, yearObj and isUser are the
                // extras that screen reads.
                JSONObject item = adapter.getAllData().get(position);
                if (item != null) {
                    Intent intent = new Intent(context, OverViewStarActivity.class);
                    intent.putExtra("userId", item.optString("stuUserId"));
                    intent.putExtra("headImg", item.optString("stuHeadImg"));
                    if (selectedYear != null) {
                        intent.putExtra("yearObj", selectedYear.toString());
                    }
                    intent.putExtra("isUser", true);

                    startActivity(intent);
                }
            }
        });

        recyclerView.setEmptyView(R.layout.layout_no_data);

    }


    private void loadStuStars() {
        // sortOrder and starId are read at call time, so a toggle or picker choice takes effect on
        // the refresh it triggers.
        HashMap<String, Object> param = RequestParams.commentbankStarDetailStuParams(currentId, getYearId(), starId, sortOrder);
        RequestParams.getInstance(context).startTask(param, this);
    }


    /**
     * Unlike the class screen's version, an unmatched passed year is kept as is with yearIndex 0,
     * so the label shows it and the arrows step from entry 0. Only a null year falls back to the
     * first entry. With false, the entry at yearIndex is taken.
     */
    private void showYear(boolean isToday) {
        if (yearList != null) {
            if (isToday) {
                for (int i = 0; i < yearList.length(); i++) {
                    if (selectedYear != null && yearList.optJSONObject(i).optInt("id") == selectedYear.optInt("id")) {
                        selectedYear = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (selectedYear == null) {
                    // With an empty yearList this gives null, and the label keeps its layout text.
                    selectedYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                selectedYear = yearList.optJSONObject(yearIndex);
            }
        }


        if (selectedYear != null) {
            yearTv.setText(selectedYear.optString("start_year") + " - " + selectedYear.optString("end_year"));

        }
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> OverViewStarStuActivity.this.finish());
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.cb_star_detail_overview);
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);

        if (currentItem != null) {
            String avatar = "";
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


        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);
        nextTv.setOnClickListener(v -> {
            // nextTv moves toward index 0 and lastTv toward the end of yearList; each stops at its
            // bound without reloading.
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
        showYear(true);


        sortImg = findViewById(R.id.sort_img);
        sortLayout = findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1 and swaps the arrow icon; for example, starting from 1,
                // the first tap sends 0 and shows the down icon.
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

        // starLayout is declared below initView but assigned here, before its click handler is
        // set.
        starLayout = findViewById(R.id.star_layout);
        starImg = findViewById(R.id.star_img);
        starTv = findViewById(R.id.star_tv);

        // The header starts with the name and icon of the star tapped on the previous screen.
        starTv.setText(getIntent().getStringExtra("name"));
        ImageLoader.loadImage(starImg, getIntent().getStringExtra("icon"));

        starLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStarPicker();
            }
        });

    }

    private LinearLayout starLayout;

    private void showStarPicker() {

        // Hides any soft keyboard so it does not cover the picker.
        CommonUtils.hideKeyboard(this);

        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置


            JSONObject starObj = starList.optJSONObject(options1);

            // options1 is the chosen position in nameList, which was built from starList in the
            // same order, so it picks the matching star; the header and starId are updated before
            // the reload.
            starId = starObj.optString("itemId");
            starTv.setText(starObj.optString("itemName"));
            ImageLoader.loadImage(starImg, starObj.optString("itemIcon"));
            recyclerView.startRefresh();

        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setTitleText(getString(R.string.commentbank_tip18))
                .build();
        // One name per star item, in starList order; with a null starList the picker opens with no
        // choices.
        List<String> nameList = new ArrayList<>();

        if (starList != null) {
            for (int i = 0; i < starList.length(); i++) {
                JSONObject starObj = starList.optJSONObject(i);
                nameList.add(starObj.optString("itemName"));
            }
        }

        pvOptions.setPicker(nameList);

        pvOptions.show();
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        // Ends the spinner and loading dialog first, so every reply, even null, ends the loading
        // state.
        super.onResult2(taskType, object);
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
            if (object instanceof JSONObject) {
                result = (JSONObject) object;
            }

            if (result != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Stat_Class_Report_Star_Detail_Stu: {
                        List<JSONObject> list = new ArrayList<>();
                        // This reply keeps its rows under list rather than data; when the array is
                        // missing, the rows are cleared.
                        JSONArray jsonArray = result.optJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject starObj = jsonArray.optJSONObject(i);
                                list.add(starObj);
                            }
                        }
                        // Rows are replaced on every reply, never appended.
                        adapter.clear();
                        adapter.addAll(list);

                    }
                    break;
                }
            }
        }
    }

    /**
     * Year id for requests, or an empty string when no year is set.
     */
    public String getYearId() {
        if (selectedYear == null) return "";
        return selectedYear.optString("id");
    }
}

/*
 * Shows the current user's own PMI projects, with a user header, a school-year switcher, a
 * project-type filter, and buttons that open PmiDetailActivity in add mode or open
 * PmiHistoryActivity. This screen fetches the base data itself: onCreate shows a loading dialog
 * and sends the request. The reply in onResult2 saves the JSON text and the built project-type
 * array into PmiData, sets up the filters, and only then starts the first list refresh. Paging
 * uses the same page counter, isRefresh flag, and replace-or-append step in onResult2.
 */
package com.calberio.ai.pmi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的 PMI 项目
 */
public class PmiIndexActivity extends BaseActivity {
    private FullListView listView;
    private BaseAdapter adapter;
    private JSONObject baseData;
    private JSONArray projectTypes;//项目类型
    private JSONArray years;//年份
    /**
     * True for a refresh request and false for load-more; onResult2 uses it to choose between
     * replacing and appending, and to decide whether page is rolled back.
     */
    boolean isRefresh;
    /**
     * 1-based page of the latest list request; onRefresh resets it and onLoadMore increments it.
     */
    int page = 1;
    int pageSize = 10;


    /**
     * Index into years; the last button raises it and the next button lowers it.
     */
    private int yearIndex;
    private String projectCode;
    private String yearId;
    private JSONArray listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmi_index);
        initTitleBar();
        initUserInfo();
        initListView();
        // No refresh is started here: it starts only when the base data arrives, so yearId and
        // projectCode are set before the first list request.
        loadBaseData();
    }

    private void initTitleBar() {
        TextView titleLabel = (TextView) findViewById(R.id.title_tv);
        titleLabel.setText(R.string.pmi_my_project);

        View mBackButton = findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PmiDetailActivity.class);
                // The isAdd extra asks PmiDetailActivity to open in add mode.
                intent.putExtra("isAdd", true);
                startActivity(intent);
            }
        });
        findViewById(R.id.cal_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.cal_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, PmiHistoryActivity.class));
            }
        });
    }

    private void initUserInfo() {

        ImageView userImg = findViewById(R.id.user_img);
        TextView userNameTv = findViewById(R.id.user_name_tv);
        TextView userDescTv = findViewById(R.id.user_desc_tv);
        RequestParams p = RequestParams.getInstance(context);
        JSONObject userInfo = p.getCurrentUser();
        ImageLoader2.loadImage(p.getHeadImg(), userImg, ImageLoader2.STYLE_HEAD);
        userNameTv.setText(p.getDisplayName());
        // The header text joins the user's school_name and class_shortname with a full-width dot.
        userDescTv.setText(userInfo.optString("school_name") + "．" + userInfo.optString("class_shortname"));
    }

    // 初始化年份切换按钮功能
    private void initYearNavigation() {
        // Without years, the buttons get no listeners and yearId stays null in list requests.
        if (years == null || years.length() == 0) return;
        yearIndex = 0;
        updateYear();
        ImageView lastBtn = findViewById(R.id.last_btn);
        ImageView nextBtn = findViewById(R.id.next_btn);
        Drawable enableDra = DrawableUtils.createStrokedRoundRect(context, 32, Color.parseColor("#EDEEEF"), Color.parseColor("#EDEEEF"), 1);
        Drawable desableDra = DrawableUtils.createStrokedRoundRect(context, 32, Color.parseColor("#F5F6F7"), Color.parseColor("#F5F6F7"), 1);
        lastBtn.setBackground(enableDra);
        nextBtn.setBackground(desableDra);
        // Example with 3 years: starting at 0, two taps move yearIndex 0 to 1 to 2, and the second
        // tap turns this button pale; at the end of the range, taps return before any request.
        lastBtn.setOnClickListener(v -> {
            if (yearIndex == (years.length() - 1)) {
                return;
            }
            yearIndex++;
            updateYear();
            if (yearIndex == (years.length() - 1)) {
                lastBtn.setBackground(desableDra);
            } else {
                lastBtn.setBackground(enableDra);
            }
            nextBtn.setBackground(enableDra);
            listView.startRefresh();

        });

        // Only works while yearIndex is above 0, and it turns pale once index 0 is reached.
        nextBtn.setOnClickListener(v -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYear();
            lastBtn.setBackground(enableDra);
            if (yearIndex == 0) {
                nextBtn.setBackground(desableDra);
            } else {
                nextBtn.setBackground(enableDra);
            }
            listView.startRefresh();
        });


    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                isRefresh = true;
                loadListData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                page += 1;
                loadListData();
            }

            @Override
            public void onItemChanged(int itemId) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });

        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A new cell is built only when there is no recycled row; the cell is read
                    // back from the view tag, and, unlike the history screen, status mode is never
                    // set here.
                    convertView = new PmiListCell(context, 0).getContentView();
                }
                PmiListCell cell = (PmiListCell) convertView.getTag();
                cell.bind(dataArray.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }


    private void loadBaseData() {
        // The loading dialog is removed in onResult2 when any reply arrives.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createPmiBaseDataParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadListData() {
        // The reply is handled as TaskType_Pmi_My in onResult2, using the current yearId,
        // projectCode and page.
        HashMap<String, Object> params = RequestParams.pmiListParams(yearId, projectCode, page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }


    public void parseBaseData() {
        years = baseData.optJSONArray("years");
        initYearNavigation();
        // 处理 projectTypes
        projectTypes = new JSONArray();
        // The all entry has an empty code and always comes first; the entries of baseTypes follow
        // in order, so 3 base types give 4 picker rows.
        JSONObject all = new JSONObject();
        try {
            all.put("code", "");
            all.put("name", getString(R.string.album_all));
            projectTypes.put(all);
            JSONArray types = baseData.optJSONArray("baseTypes");
            // A missing baseTypes array leaves only the all entry.
            if (types != null) {
                for (int i = 0; i < types.length(); i++) {
                    projectTypes.put(types.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same array object is shared through PmiData; PmiHistoryActivity reads it for its own
        // project-type filter.
        PmiData.dataArray = projectTypes;
        initProjectTypeFilter();
    }

    private void initProjectTypeFilter() {
        // When the list is empty, no label is set and projectCode keeps its earlier value.
        if (projectTypes == null || projectTypes.length() == 0) return;
        TextView projectTypeTv = findViewById(R.id.filter_projecttype_tv);
        projectTypeTv.setText(projectTypes.optJSONObject(0).optString("name"));
        projectCode = projectTypes.optJSONObject(0).optString("code");
        projectTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // The picked row index matches the array index because the names are added
                        // in array order; row 0 restores the empty all code.
                        JSONObject pt = projectTypes.optJSONObject(options1);
                        projectTypeTv.setText(pt.optString("name"));
                        projectCode = pt.optString("code");
                        listView.startRefresh();
                    }
                }).setCancelText(getString(R.string.cancel))
                        .setSubmitText(getString(R.string.confirm)).build();
                List<String> items = new ArrayList<>();

                for (int i = 0; i < projectTypes.length(); i++) {
                    items.add(projectTypes.optJSONObject(i).optString("name"));
                }
                pvOptions.setPicker(items);
                pvOptions.show();
            }
        });
    }

    public void updateYear() {
        TextView dataTv = findViewById(R.id.date_tv);
        // Stores the id of entry yearIndex for list requests and shows that entry's start_year and
        // end_year joined by a hyphen.
        JSONObject yearOb = years.optJSONObject(yearIndex);
        yearId = yearOb.optString("id");
        dataTv.setText(yearOb.optString("start_year") + "-" + yearOb.optString("end_year"));
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        listView.stopRefresh();
        // A failed load more, an Error or no reply at all, gives its page back for the next try.
        if ((result == null || result instanceof Error) && type == ApiTask.TaskType.TaskType_Pmi_My && !isRefresh && page > 1) {
            page -= 1;
        }
        if (result instanceof Error) {
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }

        //这里把返回的结果排成对应的json类型
        JSONObject json = null;

        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (null == json) {
            return;
        }

        switch (type) {
            case TaskType_Pmi_Base_Data:
                // The raw text is kept in PmiData before parsing; parseBaseData then fills the
                // filters and sets year 0 and the all type before the first refresh.
                PmiData.jsonText = json.toString();
                baseData = json;
                parseBaseData();
                // The first list load starts only here, after the filters hold their defaults.
                listView.startRefresh();
                break;
            case TaskType_Pmi_My:
                JSONArray list = json.optJSONArray("data");
                if (isRefresh) {
                    listData = list;
                } else {
                    listData = CommonUtils.mergeJsonArrays(listData, list);
                }
                // With pageSize 10, a reply of 7 rows turns load-more off, while exactly 10 rows
                // keeps it on.
                if (list == null || list.length() < pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                adapter.setData(listData);
                // The empty-state text shows when no rows remain, including when the data array is
                // missing.
                if (listData != null && listData.length() > 0) {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }
                break;
        }
    }


}

/*
 * Shows a searchable, filterable, paged list of video items. The keyword box, the search button
 * and the filter dialog each store their criteria in fields and then ask the list to reload. The
 * list's refresh and load-more callbacks set the page, the cursor ids and the isRefreshing flag,
 * then send one request built from all those fields. onResult2 reads the reply, stores the
 * returned cursor ids for the next request, and either replaces or appends the rows held in
 * dataList before handing them to the adapter.
 */
package com.calberio.ai.vod;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.vod.dialog.VodFilterDialog;
import com.calberio.ai.vod.weight.VodItemViewHolder;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodSearchActivity extends BaseActivity {

    private FullListView listView;
    private BaseAdapter adapter;
    private EditText searchEdit;
    private TextView searchBtn;
    private TextView emptyView;

    /**
     * Set by onRefresh and cleared by onLoadMore, and read in onResult2. True means the reply
     * replaces dataList; false means the reply is appended to it.
     */
    private boolean isRefreshing = false;
    /**
     * Holds every row loaded so far for the current criteria and is passed to the adapter as a
     * whole after each reply.
     */
    private JSONArray dataList;
    /**
     * Cursor values taken from each reply and sent back with the next page request. Both are reset
     * to 0 on refresh, so a new search starts from the beginning.
     */
    private int lastProgrammeId = 0;
    private int lastVideoId = 0;
    private int page = 1;
    private int pageSize = 10;
    /**
     * Stays null until the user searches once. After that it holds the trimmed text, which may be
     * empty.
     */
    private String keyword;
    /**
     * These five filter fields are filled only by parseFilter. They keep their values across
     * keyword searches, so a new keyword is still combined with the filters last confirmed.
     */
    private String phaseIds;
    private String phaseCodes;
    private String subjectIds;
    private String categoryIds;
    private String unitIds;
    private LinearLayout filterLayout;
    private LinearLayout filterTagLayout;
    private TextView checkTagTv;
    private VodFilterDialog filterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_search);
        setTopPaddingHeight(getColor(R.color.vod_bg));
        initView();
        initFilter( );
        initList();
    }
    /**
     * Builds the filter dialog once. The tag text opens it, and each confirm passes the chosen
     * filters as a JSON string to parseFilter.
     */
    private void initFilter() {
        filterTagLayout = findViewById(R.id.filter_tag_layout);
        checkTagTv = findViewById(R.id.check_tag_tv);
        filterLayout = findViewById(R.id.filter_layout);
        filterDialog = new VodFilterDialog(context);
        filterDialog.setOnFilterConfirmListener(new VodFilterDialog.OnFilterConfirmListener() {
            @Override
            public void onConfirm(String filterJsonStr) {
                parseFilter(filterJsonStr);
            }
        });
        checkTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show();
            }
        });
    }
    private void initList() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onRefresh() {
                // A refresh starts again from page 1 with no cursor. The reply then replaces the
                // list instead of being added to it.
                page = 1;
                lastProgrammeId = 0;
                lastVideoId = 0;
                isRefreshing = true;
                requestVideoList();
            }

            @Override
            public void onLoadMore() {
                // Load-more keeps the cursor ids stored by the last reply. For example, after page
                // 1 returns lastProgrammeId and lastVideoId, the next request is page 2 with those
                // two ids.
                page++;
                isRefreshing = false;
                requestVideoList();
            }

            @Override
            public void onScroll(int scrollState) {

            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    VodItemViewHolder viewHolder = new VodItemViewHolder(context,0);
                    convertView = viewHolder.createView();
                }
                // The cast relies on createView having stored its VodItemViewHolder as the view's
                // tag. Recycled views reuse that holder and only rebind it to row i.
                VodItemViewHolder holder = (VodItemViewHolder) convertView.getTag();
                holder.bind(dataArray.optJSONObject(i));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void requestVideoList() {
        // Every request carries all current criteria together: keyword, the five filter fields,
        // the page and the two cursor ids.
        HashMap<String, Object> params = RequestParams.videoprogrammePageParams(page,pageSize, lastProgrammeId, lastVideoId,  keyword, phaseIds, phaseCodes, subjectIds, categoryIds, unitIds);
        RequestParams instance = RequestParams.getInstance(context);
        instance.startTask(params,this);
    }
    private void parseFilter(String filterJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(filterJsonStr);
            // optString returns "" for a missing key. When checkString is absent or empty, the tag
            // falls back to the default filter label.
            if (TextUtils.isEmpty(jsonObject.optString("checkString"))) {
                checkTagTv.setText(R.string.vod_filter);
            } else {
                checkTagTv.setText(jsonObject.optString("checkString"));
            }
            phaseIds = jsonObject.optString("phaseIds");
            phaseCodes = jsonObject.optString("phaseCodes");
            subjectIds = jsonObject.optString("subjectIds");
            categoryIds = jsonObject.optString("categoryIds");
            unitIds = jsonObject.optString("unitIds");
            // Filter values missing from the JSON become "" rather than null. Each confirm
            // therefore overwrites all five fields.
            listView.reload();
        } catch (JSONException e) {
            // If the JSON cannot be parsed, the label, the filters and the list are all left
            // unchanged.
            e.printStackTrace();
        }
    }
    private void initView() {
        findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        emptyView = findViewById(R.id.null_tv);
        searchEdit = findViewById(R.id.search_edit);
        // The search box and the button share the same action: store the trimmed text, reload the
        // list, and hide the keyboard.
        searchEdit.setBackground(DrawableUtils.createRoundBackground(context, Color.parseColor("#E4E8ED"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    keyword = searchEdit.getText().toString().trim();
                    listView.reload();
                    DialogUtils.hideInput(VodSearchActivity.this);
                    // Returning true marks the search action as handled. Any other editor action
                    // returns false.
                    return true;
                }
                return false;
            }
        });
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundBackground(context, Color.WHITE, 20));
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = searchEdit.getText().toString().trim();
                listView.reload();
                DialogUtils.hideInput(VodSearchActivity.this);
            }
        });
    }
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog and the list's loading state are cleared before the result is
        // checked, so this happens for errors and empty replies too.
        removeDialog(DIALOG_LOADING);
        listView.finishLoading();
        JSONObject data = null;
        if (result instanceof Error) {
            Error error = (Error) result;
            // An Error result is passed to openNoticeLink with its message, and the stored rows
            // and cursor ids stay unchanged.
            openNoticeLink(error.getMessage());
            return;
        }
        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }
        if (data == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Videoprogramme_Video_Page:
                lastProgrammeId = data.optInt("lastProgrammeId");
                lastVideoId = data.optInt("lastVideoId");
                JSONArray dataList = data.optJSONArray("dataList");
                if (isRefreshing) {
                    // On refresh the new rows replace the old ones outright. Otherwise
                    // CommonUtils.mergeJsonArrays combines the existing rows with the new ones.
                    this.dataList = dataList;
                } else {
                    this.dataList = CommonUtils.mergeJsonArrays(this.dataList,dataList);
                }
                // Load-more stays enabled only while a page returns rows. For example, a reply
                // with an empty or missing dataList turns it off.
                if (dataList != null && dataList.length() > 0) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                listView.finishLoading();
                adapter.setData(this.dataList);
                // The empty message depends on the combined rows, not on this page alone. A
                // load-more that returns nothing therefore keeps the earlier rows visible.
                if (this.dataList == null || this.dataList.length()<=0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
    }
}

/*
 * Searches calendar records by keyword and shows the matches as a paged list. A search submitted
 * from the keyboard or the button stores the keyword and calls refreshList. The list's onRefresh
 * and onLoadMore callbacks then set pageNum and refreshing before loadSearchData sends the request
 * with this activity as callback. onResult2 then replaces or extends recordArray and decides
 * whether more pages can load. Nothing is requested when the screen opens; results appear only
 * after a search.
 */
package com.calberio.ai.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.weight.CalendarItemCell;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSearchActivity extends BaseActivity {

    private EditText searchEdit;
    private TextView searchBtn;

    private FullListView listView;
    private BaseAdapter adapter;
    private TextView nullText;
    private int pageNum = 1;
    private int pageSize = 20;
    private JSONArray recordArray;
    private boolean refreshing;

    /**
     * Holds the last non-blank, trimmed query. It is null until the first one, and it keeps its
     * old value when a blank query is submitted.
     */
    private String keyword;

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                refreshing = true;
                loadSearchData();
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request is sent; onResult2 steps it back if this
                // load fails.
                pageNum++;
                refreshing = false;
                loadSearchData();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onScrollStateChanged(int scrollState) {
            }
        });
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    CalendarItemCell createView = new CalendarItemCell(CalendarSearchActivity.this.context, 0);
                    convertView = createView.createView();
                }
                CalendarItemCell itemCell = (CalendarItemCell) convertView.getTag();
                // Mode 3 is the display used on this screen; the manage screen uses mode 2 for the
                // same cell.
                itemCell.setDisplayMode(3);
                itemCell.bind(recordArray, position);
                return convertView;
            }
        });

    }

    private void loadSearchData() {
        HashMap<String, Object> params = RequestParams.calendarSearchMyParams(keyword,
                pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        nullText = findViewById(R.id.null_tv);
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createSelectorDrawable(context,
                Color.parseColor("#10555555"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Only the search action is handled. Blank input hides the keyboard without reloading, and
        // the event is still consumed by returning true.
        searchEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    keyword = searchEdit.getText().toString().trim();
                    listView.refreshList();
                }
                DialogUtils.hideKeyboard(CalendarSearchActivity.this);
                return true;
            }
            return false;
        });
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createSelectorDrawable(context,
                Color.WHITE, 20));
        // Unlike the keyboard action, the button reloads even when the input is blank, and then
        // the previous keyword is reused, or null if there was none.
        searchBtn.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                keyword = searchEdit.getText().toString().trim();
            }
            listView.refreshList();
            DialogUtils.hideKeyboard(CalendarSearchActivity.this);
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING);
        listView.onLoadComplete();
        if (obj instanceof Error) {
            // A failed load-more step rolls back the page, so retrying asks for the same page. For
            // example, if page 2 fails, pageNum returns to 1 and the next onLoadMore requests page
            // 2 again.
            if (taskType == ApiTask.TaskType.TaskType_Calendar_Search_My && !refreshing && pageNum > 1) {
                pageNum--;
            }
            openNoticeLink(((Error) obj).getMessage());
            return;
        }
        JSONObject jsonObject = obj instanceof JSONObject ? (JSONObject) obj : null;
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Calendar_Search_My:
                // "records" may be absent. On a refresh this leaves recordArray null, and the
                // check below then shows the empty-state text.
                JSONArray optJSONArray = jsonObject.optJSONArray("records");
                if (refreshing) {
                    recordArray = optJSONArray;
                } else {
                    recordArray = CommonUtils.mergeJsonArrays(recordArray, optJSONArray);
                }
                // Load-more stays enabled after any non-empty page, so paging stops only when a
                // request returns zero records. For example, pages of 20, then 5, then 0 records
                // stop paging at the third request.
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(recordArray);
                if (recordArray == null || recordArray.length() <= 0) {
                    nullText.setVisibility(View.VISIBLE);
                } else {
                    nullText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_search);
        // No search is issued here or on resume; the list stays empty until the user submits a
        // query.
        initView();
        initListView();

    }

}

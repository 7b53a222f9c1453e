/*
 * Search screen for library entries: the user types a keyword, and a paged list shows the matching
 * records. Search and pull-to-refresh restart at page 1 and replace the list, while load-more asks
 * for the next page and appends it. Both paths go through fetchPage to loadSearchResults, and
 * onResult2 handles the reply. The refreshing flag and pageNum are shared by the list listener and
 * onResult2, which uses them to choose replace or append and to undo a failed page step.
 */
package com.calberio.ai.library;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.library.adapter.ClassAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibSearchActivity extends BaseActivity implements View.OnClickListener {

    private TextView emptyView;
    private FullListView listView;
    private ClassAdapter adapter;
    /**
     * Records collected across loaded pages; a refresh replaces them and each later page is merged
     * in.
     */
    private JSONArray records;
    /**
     * True for a refresh request and false for a load-more; onResult2 reads it to choose between
     * replacing and appending.
     */
    boolean refreshing;

    /**
     * Trimmed search text; it stays null until the user first searches.
     */
    private String keyword;
    /**
     * Page index sent with each request, starting at 1; pageSize also decides whether more pages
     * are offered.
     */
    int pageNum = 1;
    int pageSize = 10;

    private void initView(){
        emptyView = (TextView)findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }


    private void setupListView() {
        listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // 设置刷新视图
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            }

            @Override
            public void onScrollState(int l) {
            }

            @Override
            public void onRefresh() {
                // Restarting at page 1 with refreshing set makes onResult2 replace records instead
                // of appending to them.
                pageNum = 1;
                refreshing = true;
                fetchPage(LibSearchActivity.this);
            }

            @Override
            public void onLoadMore() {
                // The page number moves forward first; if the request fails, onResult2 steps it
                // back so the next load-more retries the same page, for example 2 to 3 and back to
                // 2.
                pageNum += 1;
                refreshing = false;
                fetchPage(LibSearchActivity.this);
            }

        });

        adapter = new ClassAdapter(this);
        listView.setAdapter(adapter);

    }
    private void setupSearchBar() {
        EditText searchEdit =(EditText)findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The keyword is stored before refresh so any request built afterwards uses the
                // new text.
                keyword = searchEdit.getText().toString().trim();
                listView.refresh();
                DialogUtils.showProgressDialog(this);
                return true;
            }
            // Other editor actions are not consumed.
            return false;
        });
        TextView searchBtn =(TextView)findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(v->{
            keyword = searchEdit.getText().toString().trim();
            listView.refresh();
            DialogUtils.showProgressDialog(this);
        });
    }

    /**
     * Static bridge that the list listener uses to start a request for the current keyword and
     * page.
     */
    static void fetchPage(LibSearchActivity self) {
        self.loadSearchResults();
    }

    private void loadSearchResults(){
        // Passes an empty classification argument together with the current keyword and paging
        // fields.
        HashMap<String,Object> params =  RequestParams.buildLibraryPageByClassificationParams("", keyword, pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result){
        super.onResult2(taskType, result);
        // The loading dialog and the pull-to-refresh state are cleared before the result is
        // checked, so they end on failure as well as on success.
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();
        if (result instanceof Error) {
            // A failed load-more undoes its page increment; a failed refresh leaves pageNum at 1.
            if (!refreshing) pageNum -= 1;
            openNoticeLink(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            if(result instanceof JSONObject){
                json = (JSONObject)result;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Library_Page_By_Classification:
                        JSONArray pageRecords = json.optJSONArray("records");
                            if(refreshing){
                                records = pageRecords;
                            }
                            else{
                                records = CommonUtils.mergeJsonArrays(records, pageRecords);
                            }
                            // A full page means more may follow. With pageSize 10, a page of 10
                            // keeps load-more on and a page of 7 turns it off. When exactly 10
                            // records remain, one more request returns 0 and then turns it off.
                            if(pageRecords!= null && pageRecords.length() == pageSize){
                                listView.setRemoreable(true);
                            }
                            else {
                                listView.setRemoreable(false);
                            }
                            // The empty view tracks the total records, not just this page.
                            emptyView.setVisibility(records == null || records.length() ==0 ? View.VISIBLE : View.GONE);

                            JSONArray temp = new JSONArray();
                            try {
                                // The adapter takes an array of sections, and all records go into
                                // one object under "items". If put throws, temp stays empty and
                                // the adapter receives an empty array.
                                temp.put(new JSONObject().put("items", records));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            adapter.setData(temp);

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_search);
        setTopPaddingHeight(Color.parseColor("#99C81F"));
        initView();
        // The search bar is set up before listView exists; its handlers only read listView when
        // the user searches, and setupListView has run by then.
        setupSearchBar();
        setupListView();

    }
}

/*
 * Shows a paged list of assets matching a typed keyword, fetched with
 * RequestParams.assetPageParams and drawn with AssetsApplyAdapter rows. Nothing loads when the
 * screen opens. A keyboard search, the search button or an Event_Assets_Apply_List event calls
 * listView.refresh(); the listener's onRefresh then resets page to 1 and calls requestRecords,
 * while onLoadMore requests the next page. onResult2 replaces or appends the returned rows, turns
 * load-more on only when a full page came back, and shows the empty-text view by the total rows
 * kept.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsApplyAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.ScreenUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsSearchActivity extends BaseActivity {

    private FullListView listView;
    private TextView nullTv;
    /**
     * Rows kept across loaded pages. A refresh replaces them and a load-more extends them.
     */
    private JSONArray records;
    private BaseAdapter adapter;
    /**
     * One-based page index. Refresh resets it to 1, load-more increments it, and a failed
     * load-more steps it back.
     */
    private int page = 1;
    private final int pageSize = 10;
    /**
     * Tells onResult2 whether the pending response should replace the rows (refresh) or be
     * appended (load-more).
     */
    private boolean refreshing;
    /**
     * Stays null until the first search; an empty search box then sets it to an empty string.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_search);
        initView();
        initSearch();
        // Unlike a plain list screen, onCreate starts no request, so the list stays empty until
        // the first search or event.
        initList();
    }

    private void initView() {
        nullTv = findViewById(R.id.null_tv);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.assets_search);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetsSearchActivity.this.finish();
            }
        });
    }

    private void initSearch() {
        findViewById(R.id.search_tv).setVisibility(View.GONE);
        findViewById(R.id.search_layout).setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.parseColor("#10555555"),50));
        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action triggers a reload. Other actions return false
                // and are left to the editor.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString();
                    AssetsSearchActivity.this.listView.refresh();
                    CommonUtils.hideKeyboard(AssetsSearchActivity.this);
                    return true;
                }
                return false;
            }
        });
        TextView searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.WHITE,20));
        // The button repeats the keyboard search steps, so both ways of searching behave the same.
        searchBtn.setOnClickListener(v -> {
            keyword = searchEdit.getText().toString();
            AssetsSearchActivity.this.listView.refresh();
            CommonUtils.hideKeyboard(AssetsSearchActivity.this);
        });
    }

    private void initList() {
        listView = findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(this.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over at page 1 and marks the response to replace the current
                // rows.
                refreshing = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                // A load-more requests the next page and marks the response to be appended.
                refreshing = false;
                page++;
                requestRecords();
            }

            @Override
            public void onScroll(int position) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                // A row is built only when no recycled view is given. The cast below relies on
                // createView storing the AssetsApplyAdapter as the view's tag.
                if (view == null) {
                    view = new AssetsApplyAdapter(context, 0).createView();
                }
                ((AssetsApplyAdapter) view.getTag()).bindDetail(dataArray.optJSONObject(position),true);
                return view;
            }
        });
    }

    private void requestRecords() {
        // Only the keyword and the paging values vary. The first two arguments are fixed at an
        // empty string and 0.
        HashMap<String, Object> map = RequestParams.assetPageParams("",0,keyword,page,pageSize);
        RequestParams.getInstance(this).startTask(map, this);
    }


    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch (msg.type) {
            // This event reloads from page 1 with the current keyword. The null check covers an
            // event that arrives before initList has run.
            case Event_Assets_Apply_List:
                if (listView != null) {
                    listView.refresh();
                }
        }

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        listView.stopLoading();
        if (result instanceof Error) {
            // A failed load-more undoes its page++, so retrying asks for the same page again.
            if (!refreshing) {
                page--;
            }
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        switch (type) {
            case TaskType_Asset_Page_Asset:
                JSONArray arr = json.optJSONArray("records");
                // A refresh replaces the rows. A load-more appends the new page using
                // mergeJsonArrays.
                if (refreshing) {
                    records = arr;
                } else {
                    records = CommonUtils.mergeJsonArrays(records,arr);
                }
                // Exactly pageSize rows, that is 10, keeps load-more on. Fewer rows, or no array
                // at all, turns it off.
                if (arr != null && arr.length() == pageSize) {
                    listView.setRemoreable(true);

                } else {
                    listView.setRemoreable(false);
                }
                // The empty view depends on the total rows kept, so an empty load-more page leaves
                // earlier results visible.
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                }else {
                    nullTv.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;

            default:
                break;
        }
    }

    private void initStatusBar() {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        window.setStatusBarColor(Color.TRANSPARENT);
        LinearLayout topLayout = findViewById(R.id.top_layout);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this.context);
        topLayout.setPadding(0,statusBarHeight,0,0);
    }

}

/*
 * Shows a paged, searchable list of conversation records and opens a detail screen for a tapped
 * record. The list view's refresh and load-more callbacks set pageIndex and the refreshing flag,
 * then requestPage sends the page number, page size and current keyword. The reply comes back
 * through onResult2, which either replaces or appends to the shared records array. It then decides
 * from the page length whether more pages can be loaded, toggles the empty view and hands the
 * array to the adapter. The search header only stores the trimmed keyword and asks the list view
 * to refresh.
 */
package com.calberio.ai.tim;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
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

public class ConversationRecordListAcitivty extends BaseActivity {
    private BaseAdapter adapter;
    private FullListView listView;
    /**
     * True for a first-page reload and false for load-more; onResult2 uses it to choose between
     * replacing and appending, and to decide whether to roll back pageIndex on failure.
     */
    private boolean refreshing;
    /**
     * Pages are counted from 1, and pageSize is also the length a reply must reach for more pages
     * to be offered.
     */
    private int pageIndex = 1, pageSize = 20;
    /**
     * All rows fetched so far, shared between onResult2 and the adapter.
     */
    private JSONArray records;
    private TextView emptyView;
    private View searchHeader;
    private EditText searchEdit;
    private TextView searchBtn;
    /**
     * Trimmed search text, null until the first search, and sent with every page request.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_record_list);
        initView();
        setupListView();
        // Runs after setupListView because the header is attached to listView, which is still null
        // before then.
        setupSearchBar();
        listView.refresh();
    }

    private  void initView() {
        emptyView = (TextView) findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationRecordListAcitivty.this.finish();
            }
        });
    }

    private void setupSearchBar()
    {
        searchHeader = LayoutInflater.from(context).inflate(R.layout.layout_search_im_head, null);
        searchEdit = (EditText) searchHeader.findViewById(R.id.search_edit);
        searchEdit.setHint(R.string.im_search_user);
        searchEdit.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false so
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DialogUtils.hideKeyboard(ConversationRecordListAcitivty.this);
                    keyword = searchEdit.getText().toString().trim();
                    listView.refresh();
                    return true;
                } else {
                    return false;
                }
            }
        });
        searchBtn = (TextView) searchHeader.findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundRect(context, Color.WHITE, 20));
        // Repeats the keyboard search steps, so either path sets the keyword before refreshing.
        searchBtn.setOnClickListener(v -> {
            DialogUtils.hideKeyboard(ConversationRecordListAcitivty.this);
            keyword = searchEdit.getText().toString().trim();
            listView.refresh();
        });
        listView.addHeader(searchHeader);
    }

    private void setupListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                // A refresh restarts at page 1, and its reply later replaces records instead of
                // appending to them.
                pageIndex = 1;
                requestPage();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Advances to the next page; onResult2 steps pageIndex back if this request fails.
                pageIndex++;
                requestPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onPositionChanged(int position) {

            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ConversationRecordListAcitivty.this.context).inflate(R.layout.item_convertsation_record_list, null);
                }
                // Reads from the adapter's own data array, which setData in onResult2 fills with
                // records.
                JSONObject item = this.dataArray.optJSONObject(position);
                TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
                TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
                titleTv.setText(getString(R.string.im_chat_to_chat, item.optString("sendUserName"), item.optString("userName")));
                dateTv.setText(getString(R.string.im_chat_lasttime, item.optString("createTime")));
                // The listener is set on every bind, so a recycled row opens the record it
                // currently shows, not the one it was first created for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ConversationRecordListAcitivty.this.context, ConversationRecordDetailActivity.class);
                        // The whole record travels as a JSON string under the data extra.
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void requestPage() {
        HashMap<String, Object> params = RequestParams.imMuserContextGroupParams(pageIndex, pageSize, keyword);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();
        JSONObject object = null;
        // A failed load-more undoes its increment: if page 3 fails, pageIndex returns to 2 and the
        // next load-more asks for 3 again. A failed refresh keeps page 1.
        if ((result == null || result instanceof Error) && !refreshing) {
            pageIndex--;
        }
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }
        // Replies that are neither an Error nor a JSONObject, including null, stop here after the
        // loading state has been cleared.
        if (object == null) {
            return;
        }
        switch (type) {
            case TaskType_IM_Muser_Context_Group:
                JSONArray array = object.optJSONArray("list");
                if (refreshing) {
                    records = array;
                } else {
                    records = CommonUtils.mergeJsonArrays(records, array);
                }
                // A full page suggests more rows remain. With pageSize 20, a list of 20 enables
                // loading more, while 7 rows or a missing list disables it.
                if (array != null && array.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                // Checked on the merged records, so a short final page after earlier pages keeps
                // the empty view hidden.
                if (records == null || records.length() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;
        }
    }
}

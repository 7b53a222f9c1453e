/*
 * Reads the pair from the "data" extra, titles the screen, and loads the messages page by page.
 * The list's refresh asks for page 1 and load-more asks for the next page; onResult2 replaces or
 * appends the rows. On failure it takes the page number back.
 */
package com.calberio.ai.tim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat record between two people (im/user_context_list), paged. The "data" extra holds the
 * pair: "userId" and "sendUserId", and the names "userName" / "sendUserName" when a record row
 * opened the screen.
 */
public class ConversationRecordDetailActivity extends BaseActivity {

    /**
     * Also the test for more pages: only a full page may have a next one.
     */
    private static final int PAGE_SIZE = 20;

    private JSONObject pair;
    private FullListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    private JSONArray messages;
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_record_detail);
        try {
            // A missing or malformed extra leaves an empty pair, so requests go out with empty
            // ids.
            pair = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            pair = new JSONObject();
        }
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        // Without a sender name the title is generic. Otherwise it names the sender first, then
        // the user.
        if (TextUtils.isEmpty(pair.optString("sendUserName"))) {
            titleTv.setText(R.string.chat_records);
        } else {
            titleTv.setText(getString(R.string.im_chat_to_chat, pair.optString("sendUserName"), pair.optString("userName")));
        }
        emptyView = (TextView) findViewById(R.id.null_tv);

        listView = (FullListView) findViewById(R.id.listView);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                requestPage();
            }

            @Override
            public void onLoadMore() {
                // Raised before the request; onResult2 takes it back if the request fails.
                pageIndex++;
                requestPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_convertsation_record_list, null);
                }
                // Each row reads "sender: message", with its creation time beside it.
                JSONObject item = dataArray.optJSONObject(position);
                ((TextView) convertView.findViewById(R.id.title_tv)).setText(item.optString("sendUserName") + ": " + item.optString("message"));
                ((TextView) convertView.findViewById(R.id.date_tv)).setText(item.optString("createTime"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.startRefresh();
    }

    private void requestPage() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", ApiTask.TaskType.TaskType_IM_User_Context_List);
        params.put("params_userId", pair.optString("userId"));
        params.put("params_sendUserId", pair.optString("sendUserId"));
        params.put("params_pageIndex", pageIndex);
        params.put("params_pageSize", PAGE_SIZE);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // Runs for every result, errors included, so the list's refresh state always ends.
        listView.stopRefresh();
        // A failed load-more steps back. If page 3 fails, pageIndex returns to 2 and the next
        // load-more asks for 3 again; page 1 never goes below 1.
        if ((result == null || result instanceof Error) && pageIndex > 1) {
            pageIndex--;
        }
        if (result instanceof Error) {
            // An error shows its message and leaves the list as it was.
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        if (type == ApiTask.TaskType.TaskType_IM_User_Context_List && result instanceof JSONObject) {
            JSONArray page = ((JSONObject) result).optJSONArray("list");
            // Page 1 replaces the rows; later pages are merged onto the rows already shown.
            messages = pageIndex == 1 ? page : CommonUtils.mergeJsonArrays(messages, page);
            // A page of 20 rows may have more behind it; a page of 13 ends the list.
            listView.setRemoreable(page != null && page.length() == PAGE_SIZE);
            // The empty text shows when nothing has loaded or the first page had no rows.
            emptyView.setVisibility(messages == null || messages.length() == 0 ? View.VISIBLE : View.GONE);
            adapter.setData(messages);
        }
    }
}

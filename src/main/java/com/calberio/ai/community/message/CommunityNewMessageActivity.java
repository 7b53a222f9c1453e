package com.calberio.ai.community.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message centre with three sections: new, unread and read. They load in a chain, new then unread
 * then read. All three answer as TaskType_Pushmsg_List, so listType records which request is in
 * flight.
 */
public class CommunityNewMessageActivity extends BaseActivity implements View.OnClickListener {

    private FullListView listView;
    private TextView headerTitle;
    private ImageView headImage;
    private TextView dateView;
    private TextView moreButton;
    private TextView emptyView;
    private LinearLayout topLayout;
    private CommunityNewMessageAdapter adapter;

    private JSONArray messageList;
    private JSONArray newMessages;
    private JSONArray readMessages;
    private JSONArray unreadMessages;

    private int page = 1;
    private int pageSize = 10;
    private int listType = 1;  // 1 new  2  unread  3 read

    /**
     * Holds only the most recent id sent for a read-status update. The update response is matched
     * against it.
     */
    private String currentMessageId;

    /**
     * True on refresh, so read results replace readMessages. False on load-more, so they are
     * merged in.
     */
    private boolean reloading;

    private void loadTodayMessages(){
        HashMap<String, Object> params = RequestParams.pushmsgListParams("", "", CommonUtils.formatDate(new Date()), page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadReadMessages(){
        // listType is set before the request, because the response is dispatched on it.
        listType = 3;
        HashMap<String, Object> params = RequestParams.pushmsgListParams("", "", "", page, pageSize);
        // is_today 2 with is_read 1 selects older messages that are read. The unread request
        // differs only by is_read 2.
        params.put("params_is_today", 2);
        params.put("params_is_read", 1);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadUnreadMessages(){
        listType = 2;
        HashMap<String, Object> params = RequestParams.pushmsgListParams("", "", "", page, pageSize);
        params.put("params_is_today", 2);
        params.put("params_is_read", 2);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadNewMessages(){
        listType = 1;
        // New means today's messages: today's date plus is_today 1.
        HashMap<String, Object> params = RequestParams.pushmsgListParams("", "", CommonUtils.formatDate(new Date()), page, pageSize);
        params.put("params_is_today", 1);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Builds the new, unread and read sections; a section without data still shows its title.
     */
    private void refreshSections(JSONArray datas){
        JSONArray rootArray = new JSONArray();
        JSONArray items = new JSONArray();


        if (newMessages != null && newMessages.length() > 0)
        {
            for (int i = 0; i < newMessages.length(); i++)
            {
                try {
                    // The same message objects are kept between rebuilds. Rows that are no longer
                    // first must have their title cleared, or a stale header would remain.
                    if(i == 0){
                        newMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_new));
                    } else {
                        newMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.put(newMessages.optJSONObject(i));
            }
        }
        else
        {
            // An empty section becomes one placeholder row with CATE_NULL, so its title still
            // shows.
            JSONObject object = new JSONObject();
            try {
                object.put("CATE_TITLE_TAG", getString(R.string.community_msg_new));
                object.put("CATE_NULL", true);
                items.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (unreadMessages != null && unreadMessages.length() > 0)
        {
            for (int i = 0; i < unreadMessages.length(); i++)
            {
                try {
                    if (i == 0) {
                        unreadMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_unread));
                    } else {
                        unreadMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.put(unreadMessages.optJSONObject(i));
            }
        }
        else
        {
            JSONObject object = new JSONObject();
            try {
                object.put("CATE_TITLE_TAG", getString(R.string.community_msg_unread));
                object.put("CATE_NULL", true);
                items.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (readMessages != null && readMessages.length() > 0)
        {
            for (int i = 0; i < readMessages.length(); i++) {
                try {

                    if (i == 0) {
                        readMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_read));
                    } else {
                        readMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.put(readMessages.optJSONObject(i));
            }
        }
        else
        {
            JSONObject object = new JSONObject();
            try {
                object.put("CATE_TITLE_TAG", getString(R.string.community_msg_read));
                object.put("CATE_NULL", true);
                items.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All rows go into one group with an empty name. For an empty name the adapter hides that
        // group's top layout.
        JSONObject object = new JSONObject();
        try {
            object.put("name", "");
            object.put("items", items);
            rootArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.setData(rootArray);

        // Each section adds at least one row, so this normally hides the empty view and the top
        // layout.
        if(items.length() > 0){
            emptyView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentDate(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal=Calendar.getInstance();
        int year=cal.get(Calendar.YEAR);//得到年
        int month=cal.get(Calendar.MONTH);//得到月，因为从0开始的，所以要加1
        int day=cal.get(Calendar.DAY_OF_MONTH);//得到天
        int hour=cal.get(Calendar.HOUR_OF_DAY);//得到小时
        // Calendar.MONTH counts from 0, hence month+1. Parts are not zero-padded, so month 3 and
        // day 5 appear as 3 and 5.
        dateView.setText(year + "-" + (month+1) + "-" + day);
    }

    private void initView(){

        emptyView = (TextView)findViewById(R.id.null_tv);

        findViewById(R.id.btn_left).setOnClickListener(this);

        dateView = (TextView)findViewById(R.id.time_tv);

        setCurrentDate();

        headImage = (ImageView) findViewById(R.id.head_img);
        moreButton = (TextView) findViewById(R.id.head_btn_more);
        moreButton.setOnClickListener(this);

        topLayout = (LinearLayout)findViewById(R.id.top_layout);
        topLayout.setVisibility(View.GONE);

        ImageLoader2.loadImage(RequestParams.getInstance(this).getCurrentUser().optString("head_img"), headImage, ImageLoader2.STYLE_HEAD);

        listView = (FullListView)findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 and at the new section. The chain then reloads unread
                // and read.
                page = 1;
                reloading = true;
                loadNewMessages();
            }

            @Override
            public void onLoadMore() {
                reloading = false;
                // Load-more pages only the read section. The page count is shared with the other
                // requests, which refresh resets to 1.
                page++;
                loadReadMessages();
            }

            @Override
            public void onItemCountChanged(int totalItemCount) {

            }
        });

        adapter = new CommunityNewMessageAdapter(this);
        adapter.setListener(new CommunityNewMessageAdapter.ItemActionListener() {
            @Override
            public void onAction(String id, String type, String date) {
                // Kept so the update response can find the message to mark as read.
                currentMessageId = id;

                RequestParams.getInstance(context).startTask(RequestParams.buildUpdateMsgReadStatusParams(id, type, date), CommunityNewMessageActivity.this);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);

        JSONObject data = null;
        // An error ends the refresh and stops the chain, so later sections keep their previous
        // contents.
        if(obj instanceof Error){
            listView.onRefreshComplete();
            openNoticeLink(((Error)obj).getMessage());
            return;
        }
        if(obj instanceof JSONObject){
            data = (JSONObject)obj;
        }

        switch (taskType){
            case TaskType_Pushmsg_List:
            {
                if(data != null){
                    if (listType == 1) {
                        newMessages = data.optJSONArray("data");
                        loadUnreadMessages();
                    } else if (listType == 2) {
                        unreadMessages = data.optJSONArray("data");
                        loadReadMessages();
                    } else if (listType == 3) {
                        JSONArray currentArray = data.optJSONArray("data");
                        // Refresh replaces the read list; load-more merges the new page into it.
                        if(reloading){
                            readMessages = currentArray;
                        }else{
                            readMessages = CommonUtils.mergeJsonArrays(readMessages, currentArray);
                        }

                        listView.onRefreshComplete();
                        // A full page means more may exist. With pageSize 10, 10 rows enable
                        // load-more, while 7 rows disable it.
                        if (currentArray != null && currentArray.length() >= pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        refreshSections(messageList);
                    }
                }
            }
            break;
            case TaskType_Update_Msg_Read_Status:
            {
                // Marks user.isRead only in the local new and unread copies, then rebuilds. The
                // message stays in its section until the next reload.
                if (newMessages != null) {
                    for (int i = 0; i < newMessages.length(); i++) {
                        if (newMessages.optJSONObject(i).optString("id").equals(currentMessageId)) {
                            try {
                                newMessages.optJSONObject(i).optJSONObject("user").put("isRead", true);
                                refreshSections(messageList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (unreadMessages != null) {
                    for (int i = 0; i < unreadMessages.length(); i++) {
                        if (unreadMessages.optJSONObject(i).optString("id").equals(currentMessageId)) {
                            try {
                                unreadMessages.optJSONObject(i).optJSONObject("user").put("isRead", true);
                                refreshSections(messageList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;

            case R.id.head_btn_more:{
                Intent intent = new Intent(this, CommunityNewMessageAllActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_new_message);
        // initView runs before autoRefresh, because the refresh callback uses the list and the
        // adapter created there.
        setTopPaddingHeight(Color.parseColor("#F8F8F8"));
        initView();
        listView.autoRefresh();

        TipsDetailPopUpActivity.showTips(this, "Message_Center");
    }
}

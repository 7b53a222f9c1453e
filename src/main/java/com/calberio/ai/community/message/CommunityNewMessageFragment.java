/*
 * Loads one page type of push messages from the server in pages of ten, keeps everything loaded so
 * far, and shows it in a pull-to-refresh list through CommunityNewMessageAdapter. newInstance
 * stores the page type in the arguments. onCreate turns it into the category and subCategory
 * request values, builds the views and starts a refresh. Refresh and load-more set pageIndex and
 * call loadMessages, and the replies arrive in onResult2, which replaces or merges messageList and
 * renders it again. When the adapter reports an item action, a read-status update is sent, and its
 * reply marks the stored message read and renders again.
 */
package com.calberio.ai.community.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityNewMessageFragment extends BaseFragment{
    /**
     * Page types passed to newInstance. initCategory maps each one to a category and subCategory
     * pair, and only TYPE_GROUPED is split into today and earlier sections.
     */
    public static final int TYPE_GROUPED = 0;
    public static final int TYPE_CATEGORY_1 = 1;
    public static final int TYPE_CATEGORY_2 = 2;
    public static final int TYPE_CATEGORY_3 = 3;
    public static final int TYPE_CATEGORY_4 = 4;
    public static final int TYPE_CATEGORY_5 = 5;
    public static final int TYPE_CATEGORY_6 = 6;
    public static final int TYPE_CATEGORY_7 = 7;
    public static final int TYPE_CATEGORY_8 = 8;
    public static final int TYPE_CATEGORY_9 = 9;
    public static final int TYPE_CATEGORY_10 = 10;

    private FullListView listView;
    private TextView emptyView;
    private CommunityNewMessageAdapter adapter;
    /**
     * Page number sent with each list request, starting at 1. It is reset to 1 on refresh, raised
     * on load-more, and lowered again if that load fails.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Tells onResult2 whether a list reply replaces messageList (refresh) or is merged onto it
     * (load-more).
     */
    private boolean isRefreshing;
    /**
     * All messages loaded so far for this page type. It stays null until the first list reply
     * arrives.
     */
    private JSONArray messageList;

    private String category;
    private String subCategory;
    /**
     * Id of the last message whose read status was sent. Only the most recent one is kept, and
     * onResult2 uses it to find the message to mark read.
     */
    private String readMessageId;
    private int pageType = 0;

    /**
     * The page type travels in the arguments bundle, which initCategory reads back in onCreate.
     */
    public static CommunityNewMessageFragment newInstance(int pageType){
        CommunityNewMessageFragment fragment = new CommunityNewMessageFragment();
        Bundle args = new Bundle();
        args.putInt("page_type", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    private void initCategory(){
        Bundle args = getArguments();
        // A missing key gives 0, the grouped type. An int that matches no case below leaves
        // category and subCategory null.
        pageType = args.getInt("page_type", 0);
        switch (pageType){
            case TYPE_GROUPED:
                category = "";
                subCategory = "";
                break;
            case TYPE_CATEGORY_1:
                category = "2";
                subCategory = "9";
                break;
            case TYPE_CATEGORY_2:
                category = "2";
                subCategory = "4";
                break;
            case TYPE_CATEGORY_3:
                category = "2";
                subCategory = "6";
                break;
            case TYPE_CATEGORY_4:
                category = "2";
                subCategory = "5";
                break;
            case TYPE_CATEGORY_5:
                category = "2";
                subCategory = "1";
                break;
            case TYPE_CATEGORY_6:
                category = "2";
                subCategory = "2";
                break;
            case TYPE_CATEGORY_7:
                category = "2";
                subCategory = "7";
                break;
            case TYPE_CATEGORY_8:
                category = "2";
                subCategory = "8";
                break;
            case TYPE_CATEGORY_9:
                category = "2";
                subCategory = "99";
                break;
            case TYPE_CATEGORY_10:
                category = "2";
                subCategory = "12";
                break;
        }
    }

    private void initViews(){
        emptyView = (TextView)rootView.findViewById(R.id.null_tv);
        listView = (FullListView)rootView.findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }

            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 and marks the coming reply to replace the whole list.
                pageIndex = 1;
                isRefreshing = true;
                loadMessages();
            }

            @Override
            public void onScrollChanged(int index) {

            }

            @Override
            public void onLoadMore() {
                // Load-more asks for the next page. For example, after pages 1 and 2 are loaded,
                // pageIndex becomes 3 and that reply is merged onto messageList.
                isRefreshing = false;
                pageIndex++;
                loadMessages();
            }
        });

        adapter = new CommunityNewMessageAdapter(activity);
        adapter.setShowMore(false);
        adapter.setListener(new CommunityNewMessageAdapter.ItemActionListener() {
            @Override
            public void onAction(String messageId,String receiverUserId,String receiverStudentUserId) {
                // Kept so that the read-status reply can find this message in messageList.
                readMessageId = messageId;
                RequestParams params = RequestParams.getInstance(activity);
                HashMap<String, Object> hashMap = RequestParams.buildUpdateMsgReadStatusParams(messageId, receiverUserId, receiverStudentUserId);
                // The reply comes back through onResult2 with TaskType_Update_Msg_Read_Status.
                params.startTask(hashMap, CommunityNewMessageFragment.this);
            }
        });
        listView.setAdapter(adapter);
    }

    private void loadMessages(){
        // Uses the current pageIndex, so callers set it first. The reply arrives in onResult2 with
        // TaskType_Pushmsg_List.
        HashMap<String, Object> hashMap = RequestParams.pushmsgListParams(category, subCategory,"", pageIndex, pageSize);
        RequestParams.getInstance(activity).startTask(hashMap, this);
    }

    /**
     * 渲染数据
     * @param messages 消息列表
     */
    private void renderMessages(JSONArray messages){
        // A reply can arrive after the fragment is detached. getString needs an attached fragment,
        // so rendering stops here in that case.
        if(!isAdded()){
            return;
        }
        // The empty-state text shows when messages is null or has no items.
        if(messages != null && messages.length()>0){
            emptyView.setVisibility(View.GONE);
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // The adapter receives a list of sections, each an object holding a name and an items
        // array.
        JSONArray dataList = new JSONArray();
        try {
            // For the grouped page, a message counts as today's when its create_time, parsed and
            // formatted by CommonUtils, gives the same date string as now. For example, three
            // messages from today and two older ones give a today section of three, then a history
            // section of two. A section with no messages is left out, so an empty or null list
            // gives no sections.
            if(pageType == TYPE_GROUPED) {
                // Split into messages created today and earlier ones
                JSONArray todayMessages = new JSONArray();
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    String itemDate = CommonUtils.formatDate(CommonUtils.parseDate(messages.optJSONObject(i).optString("create_time")));
                    String todayDate = CommonUtils.formatDate(new Date());
                    if (itemDate.equals(todayDate)) {
                        todayMessages.put(messages.optJSONObject(i));
                    }
                }
                JSONArray otherMessages = new JSONArray();
                for (int j = 0; messages != null && j < messages.length(); j++) {
                    String itemDate = CommonUtils.formatDate(CommonUtils.parseDate(messages.optJSONObject(j).optString("create_time")));
                    String todayDate = CommonUtils.formatDate(new Date());
                    if (!itemDate.equals(todayDate)) {
                        otherMessages.put(messages.optJSONObject(j));
                    }
                }

                if (todayMessages.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", getString(R.string.community_message_today));
                    jsonObject.put("items", todayMessages);
                    dataList.put(jsonObject);
                }
                if (otherMessages.length() > 0) {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("name", getString(R.string.community_message_history));
                    jsonObject2.put("items", otherMessages);
                    dataList.put(jsonObject2);
                }
            } else {
                // Other page types use one section with an empty name that holds the whole
                // messageList.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "");
                jsonObject.put("items", messageList);
                dataList.put(jsonObject);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        adapter.setData(dataList);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // Every reply, success or failure, first clears the loading dialog and ends the list's
        // refresh indicator.
        super.onResult2(taskType, result);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.onRefreshComplete();
        if(result instanceof Error){
            // A failed load-more rolls pageIndex back so the next attempt asks for the same page.
            // For example, a failure at 3 returns it to 2, and the next load-more requests 3
            // again. Refresh failures leave it at 1.
            if(taskType == ApiTask.TaskType.TaskType_Pushmsg_List && !isRefreshing && pageIndex > 1){
                pageIndex--;
            }
            showMessage(((Error)result).getMessage());
            return;
        }

        JSONObject jsonObject = null;
        if(result instanceof JSONObject){
            jsonObject = (JSONObject)result;
        }

        switch (taskType){
            case TaskType_Pushmsg_List:
                if(jsonObject != null){
                    JSONArray list = jsonObject.optJSONArray("data");
                    // Refresh replaces the stored list; load-more combines the new page with it
                    // through CommonUtils.mergeArray.
                    if(isRefreshing) {
                        messageList = list;
                    }else {
                        messageList = CommonUtils.mergeArray(messageList, list);
                    }
                    // A full page (10 or more items) means more may follow, so load-more is
                    // enabled. A short page, such as 7 items, or a missing data array turns it
                    // off.
                    if(list != null && list.length()>=pageSize) {
                        listView.setRemoreable(true);
                    }else {
                        listView.setRemoreable(false);
                    }
                    renderMessages(messageList);
                }
                break;
            case TaskType_Update_Msg_Read_Status:
                // Finds the stored message by the saved id, sets isRead on its user object and
                // renders the list again.
                for (int i=0; i<messageList.length(); i++){
                    if(messageList.optJSONObject(i).optString("id").equals(readMessageId)){
                        try {
                            messageList.optJSONObject(i).optJSONObject("user").put("isRead", true);
                            renderMessages(messageList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is built here in onCreate, so the views exist before the list starts
        // refreshing.
        rootView = (ViewGroup)View.inflate(activity,R.layout.fragment_community_new_message,null);
        // Must run before the first request, because loadMessages sends category and subCategory.
        initCategory();
        initViews();
        listView.startRefresh();
    }
}

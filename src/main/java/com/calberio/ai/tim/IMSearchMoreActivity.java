/*
 * Shows a paged list of people matching a keyword. It finds them either by asking the app server
 * for matching users or by searching locally stored IM messages and then fetching the profiles of
 * the users in the matching conversations. The search box, the search button and a keyword passed
 * in the intent all start a FullListView refresh. The list's refresh and load-more callbacks set
 * pageNo and isRefresh, and then retryLoad picks the path from pageType. Replies arrive in
 * onResult2, which either takes the user list directly or merges fetched profiles into
 * searchResults from the local search; tapping a row opens a one-to-one chat.
 */
package com.calberio.ai.tim;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageSearchParam;
import com.tencent.imsdk.v2.V2TIMMessageSearchResult;
import com.tencent.imsdk.v2.V2TIMMessageSearchResultItem;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSearchMoreActivity extends BaseActivity {

    /**
     * Read from the intent; retryLoad compares it with the literal 1, the value of pageTypeRemote,
     * and any other value, including pageTypeLocal, selects the local message search.
     */
    private int pageType;

    private EditText searchEdit;
    private TextView searchBtn;
    private FullListView listView;
    private BaseAdapter adapter;
    /**
     * Rows shown by the adapter, built up across pages: replaced on a refresh and appended to on
     * load-more.
     */
    private JSONArray userList;

    private String ownerId;
    private String keyword;
    private String messageId;
    private String replyEndDate;
    private String replyConfigJson;

    /**
     * Set by reloadFirstPage and loadNextPage and read later, when the asynchronous reply arrives,
     * to decide between replacing and appending rows.
     */
    private boolean isRefresh;
    /**
     * 1-based page number for the server request; the local search turns it into a 0-based index.
     */
    private int pageNo = 1;
    private int pageSize = 20;

    /**
     * Rows from the latest local search page, first holding only userId and message, then filled
     * with profile fields from the server reply.
     */
    private JSONArray searchResults;
    /**
     * Number of local-search pages, unknown until the first local search succeeds; it limits both
     * searchLocalMessages and load-more in onResult2.
     */
    private int pageCount;

    public static final String itemsTitleKey = "items_title";
    public static final String itemTitleMoreKey = "item_title_more";
    public static final String cellViewTypeKey = "CellViewType";
    public static final int pageTypeRemote = 1;
    public static final int pageTypeLocal = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);
        readIntentExtras();
        initView();
    }

    private void readIntentExtras() {
        // Defaults to 1 when the extra is absent, which means the remote server search.
        pageType = getIntent().getIntExtra("pageType", 1);
        // ownerId is put directly in front of each row's userId to form the chat ID passed to the
        // chat screen.
        ownerId = RequestParams.getEnvPrefix();
        keyword = getIntent().getStringExtra("keyword");
        // messageId is sent with the remote user-list request, stored on each local result and
        // forwarded to the chat screen.
        messageId = getIntent().getStringExtra("messageId");
        // Both reply values are only passed on to the chat screen unchanged.
        replyEndDate = getIntent().getStringExtra("replyEndDate");
        replyConfigJson = getIntent().getStringExtra("replyConfigJson");
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Handles only the keyboard's search action; returning true consumes it even when the
        // trimmed text is blank and nothing is searched, while other actions return false and get
        // default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DialogUtils.hideKeyboard(this);
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    return true;
                }
                // The trimmed text replaces keyword before startRefresh, so the refresh callback
                // and both request builders read the new term.
                keyword = searchEdit.getText().toString().trim();
                listView.startRefresh();
                return true;
            }
            return false;
        });

        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 20));
        // Same steps as the keyboard action: hide the keyboard, ignore blank input, then refresh
        // with the trimmed keyword.
        searchBtn.setOnClickListener(v -> {
            DialogUtils.hideKeyboard(this);
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                return;
            }
            keyword = searchEdit.getText().toString().trim();
            listView.startRefresh();
        });

        setupListView();

        // A keyword passed in the intent is shown in the box and searched at once; setupListView
        // must run first so listView and its refresh listener exist.
        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            listView.startRefresh();
        }
    }

    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Refresh resets to the first page and load-more advances one page; scroll and list item
        // clicks do nothing here because each row sets its own click listener.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }

            @Override
            public void onScroll(int scrollY) {}

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });

        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view below is set again on each call rather than
                // only when the row is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation_list, null);
                }
                JSONObject item = dataArray.optJSONObject(position);
                ImageView headImg = convertView.findViewById(R.id.head_img);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                TextView classNoTv = convertView.findViewById(R.id.classno_tv);
                TextView identityTv = convertView.findViewById(R.id.identity_tv);
                TextView dateTv = convertView.findViewById(R.id.date_tv);
                TextView messageTv = convertView.findViewById(R.id.message_tv);
                TextView unreadTv = convertView.findViewById(R.id.read_dot);
                ImageView arrowImg = convertView.findViewById(R.id.arrow_img);
                View line = convertView.findViewById(R.id.line);
                line.setVisibility(View.GONE);

                unreadTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#1c84ec"), 40));
                String imgUrl = item.optString("headImg");
                ImageLoader2.loadImage(imgUrl, headImg,ImageLoader2.STYLE_HEAD);
                nameTv.setText(item.optString("name"));
                // timestamp is in seconds and is multiplied by 1000 for Date, so 1,700,000,000
                // becomes 1,700,000,000,000 milliseconds; 0 or a missing value shows a blank date.
                if (item.optLong("timestamp") == 0) {
                    dateTv.setText("");
                } else {
                    dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.optLong("timestamp") * 1000)));
                }
                messageTv.setText(item.optString("message"));
                arrowImg.setVisibility(View.GONE);

                // Both labels are made visible first so that a recycled row hidden by an earlier
                // teacher or default case shows them again; the switch then hides what its type
                // does not use.
                classNoTv.setVisibility(View.VISIBLE);
                identityTv.setVisibility(View.VISIBLE);
                // type 1 shows only a teacher label; 2 and 3 show the class as classShortName
                // followed by classNo, with a student or parent label; any other value hides both
                // and clears the label.
                switch (item.optInt("type")) {
                    case 1:
                        classNoTv.setVisibility(View.GONE);
                        identityTv.setText(R.string.account_set_teacher);
                        identityTv.setTextColor(Color.parseColor("#1890FF"));
                        break;
                    case 2:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        identityTv.setText(R.string.identify_student);
                        identityTv.setTextColor(Color.parseColor("#13C2C2"));
                        break;
                    case 3:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        identityTv.setText(R.string.identify_parent);
                        identityTv.setTextColor(Color.parseColor("#5790E5"));
                        break;
                    default:
                        classNoTv.setVisibility(View.GONE);
                        identityTv.setVisibility(View.GONE);
                        identityTv.setText("");
                        break;
                }

                // Builds the chat screen extras from this row's JSON; user_type_name is the label
                // the switch put in identityTv, which is empty for unknown types.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("chatType", 1);
                        bundle.putString("chatId", ownerId + item.optString("userId"));
                        bundle.putString("chatName", item.optString("name"));
                        bundle.putString("message_id", messageId);
                        bundle.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
                        bundle.putInt("user_type", item.optInt("type"));
                        bundle.putString("user_img", item.optString("headImg"));
                        bundle.putString("mine_img", RequestParams.getInstance(context).getHeadImg2());
                        bundle.putString("mine_name", RequestParams.getInstance(context).getDisplayName2());
                        bundle.putString("user_type_name", identityTv.getText().toString());
                        bundle.putBoolean("is_talking", true);
                        bundle.putInt("im_status", item.optInt("imStatus"));
                        bundle.putInt("banStatus", item.optInt("banStatus"));
                        bundle.putString("replyEndDate", replyEndDate);
                        bundle.putString("replyConfigJson", replyConfigJson);
                        bundle.putInt("im_push", item.optInt("imPush"));
                        TUICore.startActivity("IMC2CChatActivity", bundle);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void reloadFirstPage() {
        // Starting again from page 1 with isRefresh set makes the reply replace the list instead
        // of appending to it.
        pageNo = 1;
        isRefresh = true;
        retryLoad();
    }

    private void loadNextPage() {
        // pageNo is advanced before the request; onResult2 steps it back if this load fails, so
        // the same page is tried again.
        pageNo++;
        isRefresh = false;
        retryLoad();
    }

    private void handleSearchResults() {
        // No matches, or a failed local search, ends loading and turns off load-more; on a refresh
        // the list is also emptied so old rows do not remain, while load-more keeps the existing
        // rows.
        if (searchResults == null || searchResults.length() == 0) {
            if (isRefresh) {
                userList = new JSONArray();
                adapter.setData(userList);
            }
            listView.onRefreshComplete();
            listView.setRemoreable(false);
            return;
        }
        // Matching results are sent as a JSON string to fetch profiles by userId; onResult2's
        // TaskType_IM_Get_Users case merges the returned profiles into these same JSON objects.
        String searchResultsStr = searchResults.toString();
        requestUsersFromJson(searchResultsStr);
    }

    public void requestUsersFromJson(String message) {
        HashMap<String, Object> map = RequestParams.buildImUsersParams(message);
        RequestParams.getInstance(this).startTask(map, this);
    }

    public void requestRemoteSearch() {
        // Server search for the current keyword and pageNo with a page size of 20; the other
        // arguments are fixed at 0 or an empty string.
        HashMap<String, Object> req = RequestParams.imUserListParams(messageId,0, keyword,"",0,pageNo, pageSize);
        RequestParams.getInstance(this).startTask(req, this);
    }

    public void searchLocalMessages() {
        // The IM SDK page index is 0-based, so pageNo 1 asks for index 0.
        int index = pageNo - 1;
        // The first page is always requested because pageCount is unknown until a search returns.
        // Later pages stop once the index reaches pageCount: with pageCount 2, pageNo 3 gives
        // index 2 and ends loading without a query.
        if (index != 0 && index >= pageCount) {
            listView.onRefreshComplete();
            listView.setRemoreable(false);
            return;
        }
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);

        V2TIMMessageSearchParam param = new V2TIMMessageSearchParam();
        param.setKeywordList(keywords);
        param.setPageSize(pageSize);
        param.setPageIndex(index);


        V2TIMManager.getMessageManager().searchLocalMessages(param, new V2TIMValueCallback<V2TIMMessageSearchResult>() {
            @Override
            public void onSuccess(V2TIMMessageSearchResult result) {
                int totalCount = result.getTotalCount();
                // searchResults is replaced, not appended to, so it holds only this page;
                // onResult2 later adds it to userList.
                searchResults = new JSONArray();
                for (V2TIMMessageSearchResultItem searchResultItem : result.getMessageSearchResultItems()) {
                    String conversationId = searchResultItem.getConversationID();
                    // userId is the third underscore-separated part of the conversation ID; with
                    // an empty ID, the default array of three nulls gives a null userId.
                    String[] values = new String[3];
                    if (!TextUtils.isEmpty(conversationId)) {
                        values = conversationId.split("_");
                    }
                    String userId = values[2];
                    int messageCount = searchResultItem.getMessageCount();
                    // Page count uses pageSize results per page: with pageSize 20, totalCount
                    // 25 gives 25 / 20 + 1 = 2, and totalCount 20 gives 1. It is recomputed for
                    // every item, always from the same total.
                    pageCount = totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1;
                    List<V2TIMMessage> messageList = searchResultItem.getMessageList();
                    String mString = "";
                    // A conversation with several matching messages is summarised by its count
                    // followed by the chat-records string. With one match, the summary depends on
                    // that message's element type, and unlisted types leave the message empty.
                    if (messageCount > 1) {
                        mString = messageCount + " " + getString(R.string.chat_records);
                    } else {
                        V2TIMMessage message = messageList.get(0);
                        int elemType = message.getElemType();
                        switch (elemType) {
                            case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
                                HashMap<String, Object> param = new HashMap<>();
                                param.put("v2TIMMessage", message);
                                // Text messages use the display string returned by the
                                // TUIChatService getDisplayString service call.
                                mString = (String) TUICore.callService("TUIChatService",
                                        "getDisplayString", param);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
                                mString = getString(R.string.picture_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
                                mString = getString(R.string.audio_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
                                mString = getString(R.string.video_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
                                String fileName = message.getFileElem().getFileName();
                                mString = getString(R.string.file_extra) + " " + fileName;
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
                                mString = getString(R.string.custom_msg);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_FACE:
                                mString = getString(R.string.custom_emoji);
                                break;
                            default:
                                break;
                        }
                    }

                    // Only userId, message and messageId are set here; name, class, type and the
                    // other row fields come from the server reply in onResult2.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("userId", userId);
                        jsonObject.put("message", mString);
                        jsonObject.put("messageId", messageId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    searchResults.put(jsonObject);
                }

                handleSearchResults();
            }

            @Override
            public void onError(int code, String desc) {
                // A failed search is handled like an empty result: it ends loading, turns off
                // load-more and clears the list on a refresh.
                searchResults = new JSONArray();
                handleSearchResults();
            }
        });
    }

    @Override
    public void retryLoad() {
        // The remote branch runs only for pageType 1.
        if (pageType == 1) {
            //远程搜索
            requestRemoteSearch();
        } else {
            //本地搜索
            searchLocalMessages();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // Loading ends on every reply before the reply is examined.
        listView.onRefreshComplete();

        // A null or Error reply after load-more undoes the pageNo increment, so the next load-more
        // asks for the same page again; a refresh leaves pageNo at 1.
        if ((obj == null || obj instanceof Error) && !isRefresh) {
            pageNo--;
        }
        if (obj instanceof Error) {
            Error error = (Error) obj;
            // Processing stops after an Error, leaving the list and the load-more state unchanged.
            openNoticeLink(error.getMessage());
            return;
        }


        // Any reply that is not a JSONObject, including null, leaves json null, and nothing
        // further changes.
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }

        if (json != null) {
            switch (taskType) {
                case TaskType_IM_User_List:
                    JSONArray jobs = json.optJSONArray("list");
                    // A refresh replaces the list with this page; load-more appends this page to
                    // the rows already loaded.
                    if (isRefresh) {
                        userList = jobs;
                    } else {
                        userList = CommonUtils.mergeJsonArrays(userList, jobs);
                    }
                    // Load-more stays on only after a full page: 20 rows means more may follow,
                    // while 13 rows or a missing list ends paging.
                    if (jobs == null || jobs.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    adapter.setData(userList);
                    break;
                case TaskType_IM_Get_Users:
                    JSONArray users = json.optJSONArray("list");
                    if (users != null && users.length() > 0) {
                        // Each returned user is matched with every local result whose userId has
                        // the same integer value, so several entries for one user all get the
                        // profile; unmatched results keep only userId and message.
                        for (int i = 0; i < users.length(); i++) {
                            for (int j = 0; j < searchResults.length(); j++) {
                                if (users.optJSONObject(i).optInt("userId") == searchResults.optJSONObject(j).optInt("userId")) {
                                    try {
                                        JSONObject jsonObject = searchResults.optJSONObject(j);
                                        jsonObject.put("name", users.optJSONObject(i).optString("name"));
                                        // userId is rewritten with the server's string form of the
                                        // ID.
                                        jsonObject.put("userId", users.optJSONObject(i).optString("userId"));
                                        jsonObject.put("classShortName", users.optJSONObject(i).optString("classShortName"));
                                        jsonObject.put("classNo", users.optJSONObject(i).optString("classNo"));
                                        jsonObject.put("type", users.optJSONObject(i).optInt("type"));
                                        jsonObject.put("headImg", users.optJSONObject(i).optString("headImg"));
                                        jsonObject.put("imStatus", users.optJSONObject(i).optString("imStatus"));
                                        jsonObject.put("banStatus", users.optJSONObject(i).optString("banStatus"));
                                        jsonObject.put("timestamp", users.optJSONObject(i).optLong("timestamp"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                    // The searchResults objects themselves become userList or are appended to it,
                    // so they are what the adapter shows; if the server returns no users, the
                    // local results still appear without profile fields.
                    if (isRefresh) {
                        userList = searchResults;
                    } else {
                        userList = CommonUtils.mergeJsonArrays(userList, searchResults);
                    }
                    // Uses the same 0-based index as searchLocalMessages: more pages are offered
                    // while the next index, pageNo, is below pageCount.
                    if (pageNo >= pageCount) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    adapter.setData(userList);
                    break;
            }
        }

    }


}

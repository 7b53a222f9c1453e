/*
 * Searches the user's contacts on the server and the local IM message history for one keyword, and
 * shows up to three results of each in two stacked non-scrolling lists. Every search, whether from
 * the intent keyword, the keyboard search action or the button, sets keyword and calls retryLoad,
 * which starts both searches. The local search fills recordArray with one row per matching
 * conversation and then asks the server for those users; onResult2 merges the returned details
 * into recordArray by userId before RecordAdapter shows it. Contact results go straight to the
 * inner user adapter. The first row of each list carries a section title and, when more results
 * exist, a "more" label that opens IMSearchMoreActivity.
 */
package com.calberio.ai.tim;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollListView;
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
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImSearchActivity extends BaseActivity {

    private NoScrollListView userListView;
    private EditText searchEdit;
    private TextView searchButton;
    private BaseAdapter userAdapter;
    private BaseAdapter recordAdapter;
    private NoScrollListView recordListView;
    private JSONArray userArray;
    private JSONArray recordArray;
    /**
     * These JSON keys are written into result rows by onResult2 and searchLocalMessages and read
     * by both adapters. itemsTitle marks the row that shows the section header, and itemTitleMore
     * holds the header's "more" label text. cellViewType tags contact rows 1 and chat record rows
     * 2, so each "more" tap opens the right page.
     */
    public static final String itemsTitle = "items_title";
    public static final String itemTitleMore = "item_title_more";
    public static final String cellViewType = "CellViewType";

    /**
     * Holds the chat ID prefix from RequestParams, not any user's id; row taps prepend it to a
     * row's userId to form the chat ID.
     */
    private String userId;
    /**
     * Each new search replaces keyword; the other values come from the launching intent and are
     * forwarded unchanged to the chat and "more" pages.
     */
    private String keyword;
    private String messageId;
    private String replyEndDate;
    private String replyConfigJson;

    // accessors used by the record list adapter and its listeners
    static String getKeyword(ImSearchActivity activity) {
        return activity.keyword;
    }

    static String getMessageId(ImSearchActivity activity) {
        return activity.messageId;
    }

    /**
     * Returns the chat ID prefix kept in userId, which RecordAdapter prepends to a record's
     * userId.
     */
    static String getUserId(ImSearchActivity activity) {
        return activity.userId;
    }

    static String getReplyEndDate(ImSearchActivity activity) {
        return activity.replyEndDate;
    }

    static String getReplyConfigJson(ImSearchActivity activity) {
        return activity.replyConfigJson;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_search);

        // Extras must be read before initView, which searches at once when the intent already
        // carries a keyword.
        getExtras();

        initView();
    }

    private void getExtras() {
        userId = RequestParams.getChatIdPrefix();

        keyword = getIntent().getStringExtra("keyword");
        messageId = getIntent().getStringExtra("messageId");

        replyEndDate = getIntent().getStringExtra("replyEndDate");
        replyConfigJson = getIntent().getStringExtra("replyConfigJson");
    }

    private void initView() {

        findViewById(R.id.back_btn).setOnClickListener(v -> ImSearchActivity.this.finish());

        searchEdit = (EditText)findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Only the IME search action is handled. For blank input it returns true, which consumes
        // the action without searching; any other action returns false so the default handling
        // applies.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                    return true;
                }
                // The loading dialog is dismissed in onResult2 when a server reply arrives.
                DialogUtils.showLoadingDialog(ImSearchActivity.this);
                // The trimmed text becomes the keyword used by both searches and forwarded to
                // later pages.
                keyword = searchEdit.getText().toString().trim();
                retryLoad();
                return true;
            }
            return false;
        });

        searchButton = (TextView) findViewById(R.id.search_btn);
        searchButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 20));
        searchButton.setOnClickListener(v -> {
            // Blank or whitespace-only input is ignored here too, matching the keyboard action.
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                return;
            }
            DialogUtils.showLoadingDialog(ImSearchActivity.this);
            keyword = searchEdit.getText().toString().trim();
            retryLoad();
        });

        // A keyword passed in the intent is shown in the box and searched immediately, without the
        // loading dialog.
        if (!TextUtils.isEmpty(keyword)){
            searchEdit.setText(keyword);
            retryLoad();
        }

        setupUserList();

        setupRecordList();
    }

    private void setupRecordList() {
        recordListView = (NoScrollListView) findViewById(R.id.record_listview);
        // The activity is passed both as the owner and as the Context.
        recordAdapter = new RecordAdapter(this, this);
        recordListView.setAdapter(recordAdapter);
    }

    private void setupUserList() {
        userListView = (NoScrollListView) findViewById(R.id.user_listview);
        // Anonymous adapter for the contact rows from TaskType_IM_User_List. Its views are
        // recycled, so every bind resets each visibility, text and listener.
        userAdapter = new BaseAdapter(this){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null){
                    view = LayoutInflater.from(ImSearchActivity.this.context).inflate(R.layout.item_conversation_list, null);
                }

                JSONObject item = dataArray.optJSONObject(position);

                ImageView headImg = (ImageView) view.findViewById(R.id.head_img);
                TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                TextView classNoTv = (TextView) view.findViewById(R.id.classno_tv);
                TextView identifyTv = (TextView) view.findViewById(R.id.identity_tv);
                TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
                TextView messageTv = (TextView) view.findViewById(R.id.message_tv);
                TextView readDotTv = (TextView) view.findViewById(R.id.read_dot);
                ImageView arrowImg = (ImageView) view.findViewById(R.id.arrow_img);

                View line = view.findViewById(R.id.line);
                line.setVisibility(View.GONE);

                LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.item_title_layout);
                // Only the first contact row gets itemsTitle, so only that row shows the section
                // header.
                if (item.has(itemsTitle)){
                    titleLayout.setVisibility(View.VISIBLE);
                    TextView titleTv = (TextView) view.findViewById(R.id.item_title_tv);
                    titleTv.setText(item.optString(itemsTitle));

                    TextView titleMore = (TextView) view.findViewById(R.id.title_more_tv);
                    if (item.has(itemTitleMore)){
                        titleMore.setVisibility(View.VISIBLE);
                        titleMore.setText(item.optString(itemTitleMore));
                        titleMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only contact rows (cellViewType 1) open the contacts "more"
                                // page, with pageType 1 and the current search state.
                                if (item.optInt(cellViewType) == 1){
                                    Intent intent = new Intent(ImSearchActivity.this.context, IMSearchMoreActivity.class);
                                    intent.putExtra("pageType", 1);
                                    intent.putExtra("keyword", keyword);
                                    intent.putExtra("messageId", messageId);
                                    intent.putExtra("replyEndDate", replyEndDate);
                                    intent.putExtra("replyConfigJson", replyConfigJson);
                                    startActivity(intent);
                                }
                            }
                        });

                    }else
                        titleMore.setVisibility(View.GONE);
                }else
                    titleLayout.setVisibility(View.GONE);

                readDotTv.setBackground(DrawableUtils.createRoundedBackground(ImSearchActivity.this.context, Color.parseColor("#1c84ec"), 40));
                ImageLoader2.loadImage(item.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
                nameTv.setText(item.optString("name"));
                // timestamp is in seconds, and 0 means none, which blanks the date; otherwise, for
                // example, 60 becomes new Date(60000) in milliseconds.
                if (item.optLong("timestamp") == 0){
                    dateTv.setText("");
                }else
                    dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.optLong("timestamp") * 1000l)));
                messageTv.setText(item.optString("message"));

                arrowImg.setVisibility(View.GONE);

                classNoTv.setVisibility(View.VISIBLE);
                identifyTv.setVisibility(View.VISIBLE);

                // type picks the identity label. 1 shows teacher with no class. 2 (student) and 3
                // (parent) show classShortName followed by classNo, so "A" and "12" give "A12".
                // Any other value hides both views and clears the identity text.
                switch (item.optInt("type")){
                    case 1:
                        classNoTv.setVisibility(View.GONE);
                        identifyTv.setText(R.string.account_set_teacher);
                        identifyTv.setTextColor(Color.parseColor("#1890FF"));
                        break;
                    case 2:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        identifyTv.setText(R.string.identify_student);
                        identifyTv.setTextColor(Color.parseColor("#13C2C2"));
                        break;
                    case 3:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        identifyTv.setText(R.string.identify_parent);
                        identifyTv.setTextColor(Color.parseColor("#5790E5"));
                        break;
                    default:
                        classNoTv.setVisibility(View.GONE);
                        identifyTv.setVisibility(View.GONE);
                        identifyTv.setText("");
                        break;
                }

                // The listener is set again on every bind, so the captured item and identifyTv
                // always belong to the current row.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("chatType", 1);
                        // chatId is the prefix followed by the row's userId; for example, prefix
                        // "p" and userId "42" give "p42".
                        bundle.putString("chatId", userId + item.optString("userId"));
                        bundle.putString("chatName", item.optString("name"));
                        bundle.putString("message_id", messageId);

                        bundle.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
                        bundle.putInt("user_type", item.optInt("type"));
                        bundle.putString("user_img", item.optString("headImg"));
                        bundle.putString("mine_img", RequestParams.getInstance(ImSearchActivity.this.context).getHeadImg2());
                        bundle.putString("mine_name", RequestParams.getInstance(ImSearchActivity.this.context).getDisplayName2());
                        // The identity label is read from the view at tap time, so a row with an
                        // unknown type sends an empty string.
                        bundle.putString("user_type_name", identifyTv.getText().toString());
                        bundle.putBoolean("is_talking", true);
                        bundle.putInt("im_status", item.optInt("imStatus"));
                        bundle.putInt("banStatus", item.optInt("banStatus"));

                        bundle.putString("replyEndDate", replyEndDate);
                        bundle.putString("replyConfigJson", replyConfigJson);

                        bundle.putInt("im_push", item.optInt("imPush"));

                        // Opens the one-to-one chat page by its registered name through TUICore,
                        // with all row details in the bundle.
                        TUICore.startActivity("IMC2CChatActivity", bundle);
                    }
                });
                return view;
            }};
        userListView.setAdapter(userAdapter);
    }

    /**
     * Non-empty records need user details before display, so they go to the server and are shown
     * from onResult2. An empty array goes straight to the adapter, which clears the record list.
     */
    private void updateRecordsView() {
        if (recordArray != null && recordArray.length() != 0)
            sendRecordJson(recordArray.toString());
        else
            recordAdapter.setData(recordArray);
    }

    /**
     * userIds receives the JSON text of all record rows, not a plain id list; onResult2 merges the
     * users that come back into recordArray.
     */
    public void sendRecordJson(String userIds){
        HashMap<String, Object> map = RequestParams.buildGetUsersParams(userIds);
        RequestParams requestParams = RequestParams.getInstance(this);
        requestParams.startTask(map, this);
    }

    public void requestUserSearch(){
        // The contact search reply is handled in onResult2, where a total above 3 adds the "more"
        // label.
        HashMap<String, Object> map = RequestParams.buildUserListParams(messageId, 0, keyword, "", 0, 1, 3);
        RequestParams requestParams = RequestParams.getInstance(this);
        requestParams.startTask(map, this);

    }

    /**
     * Searches the local IM history for the current keyword, taking one page of at most three
     * conversation results.
     */
    public void searchLocalMessages(){
        List<String> keywordList = new ArrayList<>();
        keywordList.add(keyword);
        V2TIMMessageSearchParam searchParam = new V2TIMMessageSearchParam();
        searchParam.setKeywordList(keywordList);
        // Three rows match the preview size; totalCount below tells whether more exist.
        searchParam.setPageSize(3);
        searchParam.setPageIndex(0);
        V2TIMManager.getMessageManager().searchLocalMessages(searchParam, new V2TIMValueCallback<V2TIMMessageSearchResult>() {
            @Override
            public void onSuccess(V2TIMMessageSearchResult v2TIMMessageSearchResult) {
                int totalNumber = v2TIMMessageSearchResult.getTotalCount();
                // Each result replaces recordArray with a new array rather than appending to it.
                recordArray = new JSONArray();
                for (V2TIMMessageSearchResultItem messageSearchResultItems : v2TIMMessageSearchResult.getMessageSearchResultItems()) {
                    String conversationID = messageSearchResultItems.getConversationID();
                    // When the conversation ID is empty, the array keeps three null slots, so
                    // recordUserId is null.
                    String[] recordUserIds = new String[3];
                    if (!TextUtils.isEmpty(conversationID))
                        recordUserIds = conversationID.split("_");
                    // the third part of the conversation ID is the user id
                    String recordUserId = recordUserIds[2];

                    int msgNumber = messageSearchResultItems.getMessageCount();
                    String message = "";
                    List<V2TIMMessage> messageList = messageSearchResultItems.getMessageList();
                    // A conversation with several hits shows a count, so 4 gives "4 " plus the
                    // chat_records text; a single hit is summarised by its element type.
                    if (msgNumber > 1){
                        message = msgNumber + " " + getString(R.string.chat_records);
                    }else {
                        V2TIMMessage v2TIMMessage = messageList.get(0);
                        switch (v2TIMMessage.getElemType()) {
                            case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
                                // Text messages get their display string from the TUIChatService
                                // getDisplayString call; element types not listed leave message
                                // empty.
                                HashMap<String, Object> param = new HashMap<>();
                                param.put("v2TIMMessage", v2TIMMessage);
                                message = (String) TUICore.callService("TUIChatService",
                                        "getDisplayString", param);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
                                message = getString(R.string.picture_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
                                message = getString(R.string.audio_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
                                message = getString(R.string.video_extra);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_FACE:
                                message = getString(R.string.custom_emoji);
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
                                // File messages append the file name after the label.
                                message = getString(R.string.file_extra) + " " + v2TIMMessage.getFileElem().getFileName();
                                break;
                            case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
                                message = getString(R.string.custom_msg);
                                break;
                        }
                    }

                    JSONObject object = new JSONObject();
                    try {
                        object.put("userId", recordUserId);
                        object.put("message", message);
                        // messageId is the activity's intent value stored on every row, not the id
                        // of the message found.
                        object.put("messageId", messageId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordArray.put(object);
                }

                // totalCount counts all matches, so with 5 matches only three rows exist and the
                // first row gets the "more" label; onResult2 later adds the section title to that
                // same row.
                if (totalNumber > 3 && recordArray != null && recordArray.length() > 0){
                    try {
                        recordArray.optJSONObject(0).put(itemTitleMore, getString(R.string.im_chats_more));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                updateRecordsView();
            }

            @Override
            public void onError(int code, String desc) {
                // A failed local search shows an empty record list.
                recordArray = new JSONArray();
                updateRecordsView();
            }
        });
    }

    @Override
    public void retryLoad() {
        // The two searches start together and finish independently, and each fills only its own
        // list.
        requestUserSearch();

        searchLocalMessages();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // The loading dialog is dismissed on every reply, including errors, before anything else
        // happens.
        removeDialog(DIALOG_LOADING);

        // Server errors are shown through openNoticeLink with their message and leave both lists
        // unchanged.
        if (result instanceof Error){
            openNoticeLink(((Error)result).getMessage());
            return;
        }

        JSONObject data = null;
        if (result instanceof JSONObject){
            data = (JSONObject) result;
        }

        // Replies that are not a JSONObject are ignored.
        if (data == null){
            return;
        }

        switch (taskType) {
            case TaskType_IM_Get_Users:
                JSONArray users = data.optJSONArray("list");
                if (users != null && users.length() > 0){
                    for (int i = 0; i < users.length(); i++) {
                        // Each returned user is matched against every record by optInt("userId"),
                        // so "42" and 42 match. Records with no match keep only userId, message
                        // and messageId, and show no name or avatar.
                        for (int j = 0; j < recordArray.length(); j++) {
                            if (users.optJSONObject(i).optInt("userId") == recordArray.optJSONObject(j).optInt("userId")){
                                try {
                                    JSONObject object = recordArray.optJSONObject(j);
                                    object.put("name", users.optJSONObject(i).optString("name"));
                                    // userId is rewritten in the server's string form.
                                    object.put("userId", users.optJSONObject(i).optString("userId"));
                                    object.put("classShortName", users.optJSONObject(i).optString("classShortName"));
                                    object.put("classNo", users.optJSONObject(i).optString("classNo"));
                                    object.put("type", users.optJSONObject(i).optInt("type"));
                                    object.put("headImg", users.optJSONObject(i).optString("headImg"));
                                    object.put("imStatus", users.optJSONObject(i).optString("imStatus"));
                                    object.put("banStatus", users.optJSONObject(i).optString("banStatus"));
                                    object.put("timestamp", users.optJSONObject(i).optLong("timestamp"));

                                    // Tags the row as a chat record so ChatMoreClickListener opens
                                    // pageType 2.
                                    object.put(cellViewType, 2);

                                    // Only the first record gets the section title; any "more"
                                    // label that searchLocalMessages set on it stays as it was.
                                    if (j == 0) {
                                        object.put(itemsTitle, getString(R.string.im_chats));
                                        if (object.has(itemTitleMore)) {
                                            object.put(itemTitleMore, object.optString(itemTitleMore));
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The merged array is shown even when no users came back.
                recordAdapter.setData(recordArray);
                break;

            case TaskType_IM_User_List:

                // Contact rows come straight from the server list, and a null or empty list goes
                // to the adapter unchanged.
                userArray = data.optJSONArray("list");

                if (userArray != null && userArray.length() > 0){
                    for(int i = 0; i < userArray.length(); i++){
                        try {
                            // Every contact row is tagged 1, and the first row also carries the
                            // header title.
                            userArray.optJSONObject(i).put(cellViewType, 1);
                            if (i == 0){
                                userArray.optJSONObject(i).put(itemsTitle, getString(R.string.im_contacts));
                                // The header's "more" label appears only when the server's total
                                // exceeds the three rows shown.
                                if (data.optInt("total") > 3){
                                    userArray.optJSONObject(i).put(itemTitleMore, getString(R.string.im_contacts_more));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                userAdapter.setData(userArray);
                break;

        }
    }
}

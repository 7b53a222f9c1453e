/*
 * withArguments packs the message, group, user type and reply settings into the fragment's
 * arguments, and onCreate reads them back. onCreate also inflates the list and starts the first
 * load. requestPage asks im/user_list for one page, and onResult2 replaces or appends the rows,
 * taking the page number back when a request fails. setUserTop edits the loaded rows in place and
 * moves pinned people first. UserAdapter draws each person and, on a click, opens the one-to-one
 * chat through TUICore.
 */
package com.calberio.ai.tim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people I chat with about one message (im/user_list), or all my chats when there is no
 * message; optionally only one group or one user type. Pinned people come first. A row opens the
 * one-to-one chat.
 */
public class ConversationListFragment extends BaseFragment {

    /**
     * Also the test for more pages: only a full page may have a next one.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Null when the list is not tied to a message; it is sent with each request and handed to the
     * chat.
     */
    private String messageId;
    /**
     * Sent only when not empty.
     */
    private String groupId;
    private int userType;
    /**
     * replyEndDate and replyConfigJson are not used here; they are only passed on to the chat
     * screen.
     */
    private String replyEndDate;
    private String replyConfigJson;

    private FullListView listView;
    private TextView emptyTextView;
    private BaseAdapter adapter;
    private JSONArray users;
    /**
     * 1-based page; raised before a load-more and taken back when it fails.
     */
    private int pageNo = 1;

    public static ConversationListFragment newInstance(String messageId, String groupId, int userType,
                                                       String replyEndDate, String replyConfigJson) {
        return withArguments(new ConversationListFragment(), messageId, groupId, userType, replyEndDate, replyConfigJson);
    }

    /**
     * Generic, so that subclasses such as AllListFragment get the same argument keys and their own
     * type back.
     */
    static <T extends ConversationListFragment> T withArguments(T fragment, String messageId, String groupId, int userType,
                                                                String replyEndDate, String replyConfigJson) {
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putString("groupId", groupId);
        bundle.putInt("userType", userType);
        bundle.putString("replyEndDate", replyEndDate);
        bundle.putString("replyConfigJson", replyConfigJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are built and wired here in onCreate, so refresh and setUserTop can use
        // listView and adapter once the fragment is created.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_classification, null);
        // Requires arguments set through withArguments; each key is read back under the name it
        // was stored with.
        messageId = getArguments().getString("messageId");
        groupId = getArguments().getString("groupId");
        userType = getArguments().getInt("userType");
        replyEndDate = getArguments().getString("replyEndDate");
        replyConfigJson = getArguments().getString("replyConfigJson");

        emptyTextView = (TextView) rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1.
                pageNo = 1;
                requestPage();
            }

            @Override
            public void onLoadMore() {
                // Raised before the request; onResult2 takes it back if the request fails.
                pageNo++;
                requestPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        adapter = new UserAdapter();
        listView.setAdapter(adapter);
        listView.startRefresh();
    }

    /** Reloads the first page. */
    public void refresh() {
        // Before onCreate there is no list, so an early refresh does nothing.
        if (listView != null) {
            listView.startRefresh();
        }
    }

    /** A chat was pinned or unpinned: the row follows, and pinned rows stay first. */
    public void setUserTop(String userId, boolean isPinned) {
        // With nothing loaded yet there is no row to change.
        if (users == null) {
            return;
        }
        // A stable split: rows keep their order inside each group. With A, pinned B and C, pinning
        // C gives B, C, A.
        JSONArray pinned = new JSONArray();
        JSONArray others = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            try {
                // Every row with that userId is updated, if several match.
                if (user.optString("userId").equals(userId)) {
                    user.put("isPinned", isPinned);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            (user.optBoolean("isPinned") ? pinned : others).put(user);
        }
        // Pinned rows go first, the rest after them. Only the local list changes; no request is
        // sent.
        users = CommonUtils.mergeJsonArrays(pinned, others);
        adapter.setData(users);
    }

    private void requestPage() {
        // The group filter is added only when set. userType is always sent, as 0 when no type was
        // given.
        HashMap<String, Object> params = RequestParams.imUserListParams(messageId, 0, "", "", 0, pageNo, PAGE_SIZE);
        if (!TextUtils.isEmpty(groupId)) {
            params.put("params_groupId", groupId);
        }
        params.put("params_userType", userType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // With no activity the fragment is detached, and the result is dropped.
        if (activity == null) {
            return;
        }
        listView.stopRefresh();
        // A failed load-more steps back: if page 3 fails, pageNo returns to 2 and the next
        // load-more asks for 3 again.
        if ((result == null || result instanceof Error) && pageNo > 1) {
            pageNo--;
        }
        if (result instanceof Error) {
            // An error shows its message and keeps the rows already shown.
            showMessage(((Error) result).getMessage());
            return;
        }
        if (taskType == TaskType.TaskType_IM_User_List && result instanceof JSONObject) {
            JSONArray page = ((JSONObject) result).optJSONArray("list");
            // Page 1 replaces the rows; later pages are merged onto them.
            users = pageNo == 1 ? page : CommonUtils.mergeJsonArrays(users, page);
            // Only a full page may have a next one.
            listView.setRemoreable(page != null && page.length() == PAGE_SIZE);
            adapter.setData(users);
            // The empty text shows when nothing has loaded or the first page had no rows.
            emptyTextView.setVisibility(users == null || users.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private class UserAdapter extends BaseAdapter {

        UserAdapter() {
            super(activity);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_conversation_list, null);
            }
            // Each row's fields are read with opt calls, so a missing key shows as empty or 0.
            final JSONObject item = dataArray.optJSONObject(position);
            // The title bar, arrow and divider of the row layout stay hidden in this list.
            view.findViewById(R.id.item_title_layout).setVisibility(View.GONE);
            view.findViewById(R.id.arrow_img).setVisibility(View.GONE);
            ImageLoader2.loadImage(item.optString("headImg"), (ImageView) view.findViewById(R.id.head_img), ImageLoader2.STYLE_HEAD);
            ((TextView) view.findViewById(R.id.name_tv)).setText(item.optString("name"));
            ((TextView) view.findViewById(R.id.message_tv)).setText(item.optString("message"));
            // Seconds; 0 or missing leaves the date blank.
            long timestamp = item.optLong("timestamp");
            ((TextView) view.findViewById(R.id.date_tv)).setText(timestamp == 0 ? "" : DateTimeUtil.getTimeFormatText(new Date(timestamp * 1000L)));
            TextView readDot = (TextView) view.findViewById(R.id.read_dot);
            int unread = item.optInt("unreadCount");
            // The count shows only when it is above 0.
            readDot.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            readDot.setText(String.valueOf(unread));
            view.findViewById(R.id.line).setVisibility(View.GONE);

            TextView classNoTv = (TextView) view.findViewById(R.id.classno_tv);
            TextView identityTv = (TextView) view.findViewById(R.id.identity_tv);
            // The class label is the short name followed by the number; it shows only for types 2
            // and 3.
            classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
            classNoTv.setVisibility(item.optInt("type") == 2 || item.optInt("type") == 3 ? View.VISIBLE : View.GONE);
            identityTv.setVisibility(View.VISIBLE);
            // Type 1 is a teacher, 2 a student and 3 a parent. Any other type hides the label and
            // clears its text, so a reused row does not keep an old label, and the click below
            // sends an empty type name.
            switch (item.optInt("type")) {
                case 1:
                    identityTv.setText(R.string.account_set_teacher);
                    break;
                case 2:
                    identityTv.setText(R.string.identify_student);
                    break;
                case 3:
                    identityTv.setText(R.string.identify_parent);
                    break;
                default:
                    identityTv.setVisibility(View.GONE);
                    identityTv.setText("");
                    break;
            }

            // The listener is set again on each bind, so a reused view opens the row it now shows.
            // user_type_name is read from the label at click time.
            view.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putInt("chatType", 1);
                // chatType 1 opens a one-to-one chat; its id is the app's chat prefix followed by
                // the row's userId.
                bundle.putString("chatId", RequestParams.getChatIdPrefix() + item.optString("userId"));
                bundle.putString("chatName", item.optString("name"));
                // Null for the inbox, which is tied to no message.
                bundle.putString("message_id", messageId);
                bundle.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
                bundle.putInt("user_type", item.optInt("type"));
                bundle.putString("user_img", item.optString("headImg"));
                bundle.putString("mine_img", RequestParams.getInstance(activity).getHeadImg2());
                bundle.putString("mine_name", RequestParams.getInstance(activity).getDisplayName2());
                bundle.putString("user_type_name", identityTv.getText().toString());
                bundle.putBoolean("is_talking", true);
                bundle.putBoolean("isPinned", item.optBoolean("isPinned"));
                bundle.putInt("im_status", item.optInt("imStatus"));
                bundle.putInt("banStatus", item.optInt("banStatus"));
                // The reply settings from the arguments are handed on unchanged.
                bundle.putString("replyEndDate", replyEndDate);
                bundle.putString("replyConfigJson", replyConfigJson);
                bundle.putInt("im_push", item.optInt("imPush"));
                TUICore.startActivity("IMC2CChatActivity", bundle);
            });
            return view;
        }
    }
}

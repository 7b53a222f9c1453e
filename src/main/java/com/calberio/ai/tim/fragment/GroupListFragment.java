/*
 * Shows the groups, or the user categories when pageType is 1, that belong to one message, and
 * opens a group conversation screen when a row is tapped. onCreate reads the arguments, inflates
 * the layout and wires up the list, adapter and search header, then starts a refresh. The refresh
 * listener calls resetAndRequest, which builds request parameters from messageId, pageType and
 * keyword and starts the task with this fragment as the callback. onResult2 ends the refresh,
 * turns off load-more and fills the adapter from the response's "list" array.
 */
package com.calberio.ai.tim.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.tim.GroupConversationActivity;
import com.calberio.ai.tim.ImSearchActivity;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListFragment extends BaseFragment {

    /**
     * Values for pageType: the adapter checks for 1 to send userType with a tapped row, and any
     * other value makes it send groupId.
     */
    public static final int PAGE_TYPE_USER = 1;
    public static final int PAGE_TYPE_GROUP = 2;

    private int pageNum = 1;
    private int pageSize = 20;
    private boolean isRefresh;
    /**
     * These three values come from the arguments and are passed unchanged to both the search
     * screen and the conversation screen.
     */
    private String messageId;
    private String replyEndDate;
    private String replyConfigJson;
    private int pageType;//1:用户,2:群组

    private EditText searchEdit;
    private TextView searchBtn;


    private FullListView listView;
    private BaseAdapter adapter;
    private JSONArray dataList;
    private View headView;
    /**
     * Becomes visible when a successful list response has no rows, and is hidden otherwise.
     */
    private TextView emptyTextView;//null_tv

    /**
     * Stays null until a non-blank search is submitted, then holds the trimmed text, which
     * requestData also sends on every later refresh.
     */
    private String keyword;

    /**
     * Stores the four values in the arguments bundle under the keys that onCreate reads back, so
     * they are still there when Android re-creates the fragment.
     */
    public static GroupListFragment newInstance(String messageId, int pageType, String replyEndDate, String replyConfigJson) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putInt("pageType", pageType);
        bundle.putString("replyEndDate", replyEndDate);
        bundle.putString("replyConfigJson", replyConfigJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs listView to exist already, so initView calls this only after the list and adapter are
     * set up.
     */
    private void setupSearchHeader() {
        headView = LayoutInflater.from(activity).inflate(R.layout.layout_search_im_head, null);
        searchEdit = (EditText) headView.findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.getRoundedDrawable(activity, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        // Returns true only for the search action so the keyboard event counts as handled, and any
        // other action falls through to default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DialogUtils.hideKeyboard(activity);
                // If the input is blank or only whitespace, the keyboard is hidden and nothing
                // else happens, which matches the search button below.
                if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    keyword = searchEdit.getText().toString().trim();
                    Intent intent = new Intent(activity, ImSearchActivity.class);
                    intent.putExtra("keyword", keyword);
                    intent.putExtra("messageId", messageId);
                    intent.putExtra("replyConfigJson", replyConfigJson);
                    intent.putExtra("replyEndDate", replyEndDate);
                    startActivity(intent);
                }
                return true;
            }
            return false;
        });
        searchBtn = (TextView) headView.findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.getRoundedDrawable(activity, Color.WHITE, 20));
        searchBtn.setOnClickListener(v -> {
            DialogUtils.hideKeyboard(activity);
            if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                keyword = searchEdit.getText().toString().trim();
                Intent intent = new Intent(activity, ImSearchActivity.class);
                intent.putExtra("keyword", keyword);
                intent.putExtra("messageId", messageId);
                intent.putExtra("replyConfigJson", replyConfigJson);
                intent.putExtra("replyEndDate", replyEndDate);
                startActivity(intent);
            }
        });
        listView.addHeader(headView);
    }

    /**
     * The request runs asynchronously and its result comes back through onResult2, because this
     * fragment is passed as the listener.
     */
    private void requestData() {
        HashMap<String, Object> result = RequestParams.buildImGroupListParams(messageId, pageType, keyword);
        RequestParams.getInstance(activity).startTask(result, this);
    }

    /**
     * Called by the list's pull-to-refresh callback, and the new response replaces all rows.
     */
    private void resetAndRequest() {
        pageNum = 1;
        isRefresh = true;
        requestData();
    }

    private void loadMore() {
        pageNum++;
        isRefresh = false;
        requestData();
    }

    /**
     * Binds each entry of the base adapter's dataArray, which is filled by setData in onResult2,
     * to a row showing its name and member count.
     */
    class GroupListAdapter extends BaseAdapter {
        public GroupListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, but sets the click listener again on every
            // bind so it uses the current position's object rather than a stale one.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_classification_list, null);
            }

            JSONObject object = dataArray.optJSONObject(position);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView numTv = (TextView) convertView.findViewById(R.id.num_tv);
            nameTv.setText(object.optString("name"));
            numTv.setText(object.optString("memberCount"));

            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(activity, GroupConversationActivity.class);
                intent.putExtra("title", object.optString("name"));
                intent.putExtra("memberCount", object.optString("memberCount"));
                intent.putExtra("messageId", messageId);
                intent.putExtra("replyEndDate", replyEndDate);
                intent.putExtra("replyConfigJson", replyConfigJson);
                // A user-type page sends the row's integer userType, and any other page type sends
                // its groupId string to the conversation screen.
                if (pageType == 1) {
                    intent.putExtra("userType", object.optInt("userType"));
                } else {
                    intent.putExtra("groupId", object.optString("groupId"));
                }
                startActivity(intent);
            });

            return convertView;
        }
    }

    /**
     * The order matters: the list must be found before the adapter is attached and the header is
     * added, since setupSearchHeader adds its view to listView.
     */
    private void initView() {
        emptyTextView = rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onScrollChanged(int index) {
            }

            @Override
            public void onRefresh() {
                resetAndRequest();
            }

            @Override
            public void onLoadMore() {
            }
        });
        adapter = new GroupListAdapter(activity);
        listView.setAdapter(adapter);

        setupSearchHeader();
    }

    @Override
    public void onResult2(TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Every result, including errors, stops the refresh animation and disables load-more, so
        // the list only shows what one request returned.
        listView.finishRefresh();
        listView.setRemoreable(false);
        // On an Error, only its message is shown and the rows already in the list stay unchanged.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_IM_Group_List:
                        // Replaces all rows with the response's array; if "list" is missing, the
                        // data becomes null and the empty text is shown.
                        adapter.setData(json.optJSONArray("list"));
                        if (adapter.getData() == null || adapter.getData().length() == 0) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built here instead of in onCreateView, and getArguments must not be
        // null, so the fragment has to be created through newInstance.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_classification, null);
        messageId = getArguments().getString("messageId");
        pageType = getArguments().getInt("pageType");
        replyConfigJson = getArguments().getString("replyConfigJson");
        replyEndDate = getArguments().getString("replyEndDate");
        initView();
        // Starts the first load only after the arguments are read and all views are wired, so the
        // result finds the adapter and empty view in place.
        listView.startRefresh();
    }
}

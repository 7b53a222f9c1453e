/*
 * Pages a list of notices for one of five page types, chosen through newInstance arguments. A pull
 * refresh sets lastId to 0; load-more uses the last loaded item's "id", or "data_id" for the
 * search page, as the cursor. loadData builds approval-list params for search and type-filtered
 * notice params for the other pages, adding the keyword each time. onResult2 replaces or appends
 * dataList according to isRefresh, reports unReplyNum to the listener on refresh, and toggles
 * load-more and the empty view. Refreshes start on resume, when the page becomes visible, and from
 * the search controls.
 */
package com.calberio.ai.message;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.widget.MessageCellView;
import com.calberio.ai.widget.MsgStuCell;
import com.calberio.ai.widget.TeacherNoticeCell;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListFragment extends BaseFragment {

    /**
     * Page types; loadData picks the request builder and the notice type filter from these.
     */
    public static final int PAGE_TYPE_RECEIVED = 1;
    public static final int PAGE_TYPE_CONFIRM = 2;
    public static final int PAGE_TYPE_SENT = 3;
    public static final int PAGE_TYPE_UNREPLIED = 4;
    public static final int PAGE_TYPE_SEARCH = 5;

    /**
     * Receives unReplyNum from each refresh result, tagged with this fragment's page type.
     */
    public interface UnreadCountListener {
        void onUnreadUpdate(int pageType, int unreadCount);
    }

    private UnreadCountListener unreadListener;
    public void setUnreadListener(UnreadCountListener listener) {
        this.unreadListener = listener;
    }

    public int pageType;
    private int currentPage = 1;
    private int pageSize = 20;
    private FullListView listView;
    private MessageAdapter adapter;
    private RelativeLayout emptyLayout;
    private EditText searchEdit;
    private TextView searchButton;
    private ImageView clearButton;
    private JSONArray dataList;
    private String keyword;
    private boolean isRefresh;
    /**
     * Paging cursor: 0 on refresh, else the id of the last loaded item.
     */
    private int lastId;

    /**
     * onCreate reads pageType back from these arguments, so the fragment expects to be built here.
     */
    public static NoticeListFragment newInstance(int pageType) {
        NoticeListFragment fragment = new NoticeListFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        // isRefresh is set before loadData because onResult2 uses it to choose between replacing
        // and appending.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                currentPage = 1;
                loadData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                currentPage++;
                loadData();
            }

            @Override
            public void onScrollStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        adapter = new MessageAdapter(activity);
        listView.setAdapter(adapter);
    }

    // 加载数据
    private void loadData() {
        // The search page pages by the last item's "data_id"; load-more on an empty list keeps the
        // previous lastId.
        if (pageType == PAGE_TYPE_SEARCH) {
            if (isRefresh) {
                lastId = 0;
            } else {
                if (dataList != null && dataList.length() > 0) {
                    JSONObject lastObject = dataList.optJSONObject(dataList.length() - 1);
                    lastId = lastObject.optInt("data_id");
                }
            }
            HashMap<String, Object> params = RequestParams.buildNoticeApprovalListParams(false, lastId);
            params.put("params_keyword", keyword);
            RequestParams.getInstance(activity).startTask(params, this);
        } else {
            // Received maps to "2", confirm to "0,1", sent to "3", and unreplied to an empty type
            // plus params_is_unreply 1; any other value keeps "2".
            String type = "2";
            switch (pageType) {
                case PAGE_TYPE_RECEIVED:
                    type = "2";
                    break;
                case PAGE_TYPE_CONFIRM:
                    type = "0,1";
                    break;
                case PAGE_TYPE_SENT:
                    type = "3";
                    break;
                case PAGE_TYPE_UNREPLIED:
                    type = "";
                    break;
            }

            if (isRefresh) {
                lastId = 0;
            } else {
                if (dataList != null && dataList.length() > 0) {
                    JSONObject lastObject = dataList.optJSONObject(dataList.length() - 1);
                    lastId = lastObject.optInt("id");
                }
            }

            // Users whose userLevel is not 1 filter by the "groupsId" extra of the host activity;
            // level 1 sends no student id.
            String stuId = null;
            if (userLevel != 1)
                stuId = activity.getIntent().getStringExtra("groupsId");
            HashMap<String, Object> params = RequestParams.noticeParams(type, stuId, lastId);
            params.put("params_keyword", keyword);
            if (pageType == PAGE_TYPE_UNREPLIED)
                params.put("params_is_unreply", 1);
            RequestParams.getInstance(activity).startTask(params, this);
        }
    }

    private void setupSearchBox() {
        searchEdit.setText("");
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the box holds text.
                if (searchEdit.getText().toString().equalsIgnoreCase("")) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard search trims the text, while the search button uses it
                    // untrimmed.
                    keyword = searchEdit.getText().toString().trim();
                    CommonUtils.hideKeyboard(activity);
                    listView.startRefresh();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);

        if (activity != null) {

            // 结束加载刷新状态
            listView.stopRefresh();

            if (object instanceof Error) {
                showMessage(((Error) object).getMessage());
            } else {
                switch (type) {
                    case TaskType_Notice:
                    case TaskType_Notice_Approval_List:
                        if (object instanceof JSONObject) {
                            JSONObject jsonObj = (JSONObject) object;
                            JSONArray dataArray = jsonObj.optJSONArray("list");

                            // A refresh replaces the list and reports the unreplied count;
                            // load-more appends the page.
                            if (isRefresh) {
                                if (unreadListener != null) {
                                    int num = jsonObj.optInt("unReplyNum");
                                    unreadListener.onUnreadUpdate(pageType, num);
                                }
                                dataList = dataArray;
                            } else {
                                dataList = CommonUtils.mergeJsonArrays(dataList, dataArray);
                            }

                            // Load-more stays on only while the last page had items.
                            if (dataArray == null || dataArray.length() < 1) {
                                listView.setRemoreable(false);
                            } else {
                                listView.setRemoreable(true);
                            }

                            adapter.setData(dataList);

                            // The empty layout follows the merged list, not the last page.
                            if (dataList == null || dataList.length() <= 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }

                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootView must exist before initView and setupListView look up their views.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_notice_new_child, null);

        pageType = getArguments().getInt("pageType");

        initView();
        setupListView();
    }

    private void initView() {
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_none);
        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#F8F8F8"), 4));
        searchButton = (TextView) rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = searchEdit.getText().toString();
                CommonUtils.hideKeyboard(activity);
                listView.startRefresh();
            }
        });
        clearButton = (ImageView) rootView.findViewById(R.id.clear_edit);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets both the box and the keyword, then reloads the unfiltered list.
                searchEdit.setText("");
                keyword = "";
                listView.startRefresh();
            }
        });
        setupSearchBox();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both entry points refresh; the null checks cover setUserVisibleHint arriving before
        // onCreate has built the list.
        if (listView != null) {
            listView.startRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && listView != null) {
            listView.startRefresh();
        }
    }

    /**
     * Cells are built from listcell_msg_type1: TeacherNoticeCell for user type 1 and MsgStuCell
     * otherwise. The MessageCellView kept in the view tag binds each item together with the item
     * before it.
     */
    private class MessageAdapter extends BaseAdapter {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Counts the array handed over through setData; no data means an empty list.
            if (this.dataArray == null) return 0;
            return this.dataArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Items are read straight from the array in getView, so getItem and getItemId are not
            // used for binding.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                RequestParams params = RequestParams.getInstance(activity);

                if (params.getUserType() == 1)
                    convertView = new TeacherNoticeCell(activity, null, NoticeListFragment.this, R.layout.listcell_msg_type1, null).createView();
                else
                    convertView = new MsgStuCell(activity, null, NoticeListFragment.this, R.layout.listcell_msg_type1, null).createView();
            }

            MessageCellView c = (MessageCellView)convertView.getTag();
            JSONObject data = this.dataArray.optJSONObject(position);
            JSONObject previous = null;
            // The first row has no previous item, so bindItem gets null there.
            if (position > 0) previous = this.dataArray.optJSONObject(position - 1);

            c.bindItem(data, previous, position, true, true);
            return convertView;
        }
    }
}

/*
 * Lists campaigns for a class or a user and opens CampaignDetailActivity for a tapped row.
 * onCreate calls initView, which sets up the navbar and then setupListView; that builds the header
 * with its banner and search box, wires the list and adapter, and makes the first retryLoad call.
 * Pull-to-refresh and search submits also go through retryLoad, and the response arrives in
 * onResult2, which replaces the shared campaigns array that both the adapter and the click handler
 * read. User type 1 queries by the "class_id" extra; other users query by their own user id.
 */
package com.calberio.ai.campaign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignListActivity extends BaseActivity {
    private FullListView listView;
    /**
     * Null until the first response; getCount treats null as an empty list.
     */
    private JSONArray campaigns;
    private BaseListAdapter adapter;
    private View headerView;
    /**
     * keyword changes only when a search is submitted and is kept afterwards, so a pull-to-refresh
     * repeats the last search.
     */
    private String queryId = "", keyword = "";
    private EditText searchInput;
    private RelativeLayout searchBackground;

    private void setupNavbar() {
        ((TextView)findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            ((TextView)findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
        } else {
            ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
        }
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * With f false the field stops taking focus, so it cannot be typed into until the overlay is
     * tapped again.
     */
    private void setSearchFocusable(boolean f){
        if(searchInput!=null){
            searchInput.setFocusable(f);
            searchInput.setFocusableInTouchMode(f);
            if(f)
                searchInput.requestFocus();
        }
    }

    private void initView() {
        setupNavbar();
        setupListView();
    }

    private void setupHeader() {
        headerView = View.inflate(this, R.layout.item_head_campaign_list, null);
        View headImg = headerView.findViewById(R.id.top_bg);
        LinearLayout.LayoutParams headLayoutParams = (LinearLayout.LayoutParams) headImg.getLayoutParams();
        // The banner keeps a 184:375 height-to-width ratio against the screen width; a 1080 px
        // wide screen gives 1080 * 184 / 375 = 529 px after integer division.
        headLayoutParams.height = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 184 / 375;
        headImg.setLayoutParams(headLayoutParams);
        searchInput = headerView.findViewById(R.id.et_search);
        searchBackground = headerView.findViewById(R.id.rl_bg_search);
        // Only user type 1 sees the search row.
        if (RequestParams.getInstance(this).getUserType() == 1) {
            headerView.findViewById(R.id.rl_search).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.rl_search).setVisibility(View.GONE);
        }
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-blank text hides the placeholder overlay and keeps the field focusable;
                // clearing it back to blank restores the overlay and drops focus.
                if (!TextUtils.isEmpty(s.toString().trim()) && s.toString().trim().length() > 0) {
                    searchBackground.setVisibility(View.GONE);
                    setSearchFocusable(true);
                }else {
                    searchBackground.setVisibility(View.VISIBLE);
                    setSearchFocusable(false);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query; returning true for every action
                // consumes the event either way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword=searchInput.getText().toString().trim();
                    retryLoad();
                    toggleKeyboard(false);
                }
                return true;
            }
        });
        // Tapping the overlay reveals the real field, focuses it and shows the keyboard.
        searchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBackground.setVisibility(View.GONE);
                setSearchFocusable(true);
                toggleKeyboard(true);
            }
        });
    }

    private void setupListView() {
        setupHeader();
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                retryLoad();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScrollChanged(int paramInt) {

            }

            @Override
            public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
                Intent intent = new Intent(CampaignListActivity.this, CampaignDetailActivity.class);
                // Click positions sit one ahead of the campaigns index that getView uses, so click
                // position 1 opens campaign 0.
                intent.putExtra("jsonObjectData", campaigns.optJSONObject(paramInt - 1).toString());
                // The detail screen's member page reads this id, and it is only supplied for user
                // type 1.
                if (RequestParams.getInstance(CampaignListActivity.this).getUserType() == 1){
                    intent.putExtra("activity_id",campaigns.optJSONObject(paramInt-1).optString("id"));
                }
                startActivity(intent);
            }
        });
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return campaigns == null ? 0 : campaigns.length();
            }

            @Override
            public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
                if (paramView == null) {
                    paramView = View.inflate(CampaignListActivity.this, R.layout.item_campaign_list, null);
                }
                JSONObject jsonObject = campaigns.optJSONObject(paramInt);
                ((TextView) paramView.findViewById(R.id.tv_camp_name)).setText(jsonObject.optString("name"));
                ((TextView) paramView.findViewById(R.id.tv_camp_num)).setText(jsonObject.optString("student_count"));
                // The date line shows only when both dates are present; INVISIBLE keeps its space,
                // so row heights stay the same.
                if (!TextUtils.isEmpty(jsonObject.optString("start_date")) && !TextUtils.isEmpty(jsonObject.optString("end_date"))) {
                    ((TextView) paramView.findViewById(R.id.tv_camp_date)).setText(String.format(getString(R.string.campaignlist_start_end_date), jsonObject.optString("start_date"), jsonObject.optString("end_date")));
                    paramView.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
                } else {
                    paramView.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
                }
                TextView tv_camp_status = paramView.findViewById(R.id.tv_camp_status);
                // optInt returns 0 when "state" is missing, so such campaigns show as ongoing; any
                // non-zero state shows as ended.
                if (jsonObject.optInt("state")==0){
                    tv_camp_status.setText(getString(R.string.camp_Ongoing));
                    tv_camp_status.setBackgroundResource(R.drawable.shape_bg_rect_blue);
                    tv_camp_status.setTextColor(Color.parseColor("#ffffff"));
                }else {
                    tv_camp_status.setText(getString(R.string.camp_ended));
                    tv_camp_status.setBackgroundResource(R.drawable.shape_bg_rect_grey);
                    tv_camp_status.setTextColor(Color.parseColor("#A0A0A0"));
                }
                return paramView;
            }
        };
        listView.setAdapter(adapter);
        // The first load starts only after the adapter is attached, so its response has an adapter
        // to refresh.
        listView.setHeaderView(headerView);
        /*重试请求*/
        retryLoad();
    }

    public void toggleKeyboard(boolean show){
        if (searchInput!=null) {
            if (show) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput is given the search field, while hiding uses the window's token,
                // so it closes whatever keyboard the window has open.
                imm.showSoftInput(searchInput, 0);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void retryLoad() {
        listView.startLoading();
        String type_key="class_id";
        if (RequestParams.getInstance(this).getUserType()==1){
            /*老师进入*/
            queryId=getIntent().getStringExtra("class_id");
        }else {
            /*家长或学生进入*/
            queryId=RequestParams.getInstance(this).getUserId();
            type_key="user_id";
        }
        RequestParams.getInstance(this).startTask(RequestParams.campaignListParams(queryId, keyword,type_key), this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // The loading indicator and dialog are cleared before anything else, so they close on both
        // error and success.
        super.onResult2(taskType, result);
        listView.stopLoading();
        removeDialog(DIALOG_LOADING);
        // On an Error the message is shown and campaigns keeps its earlier contents.
        if (result instanceof Error) {
            String msg = ((Error) result).getMessage();
            openNoticeLink(msg);
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject)
            json = (JSONObject) result;
        switch (taskType) {
            case TaskType_CompaignList:
                if (json != null) {
                    campaigns = json.optJSONArray("list");
                    // An empty list installs a centred tip as the list's empty view in place of
                    // rows.
                    if (campaigns.length() == 0) {
                        TextView emptyTv = new TextView(this);
                        emptyTv.setText(getString(R.string.isempty_activity_tip));
                        emptyTv.setGravity(Gravity.CENTER);
                        emptyTv.setLineSpacing(10, 1.0f);
                        LinearLayout.LayoutParams emptyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        emptyTv.setPadding(75, 328, 75, 0);
                        emptyTv.setLayoutParams(emptyLayoutParams);
                        listView.setNoneView(emptyTv);
                        listView.getNoneView().setVisibility(View.VISIBLE);
                    }
                    // Runs for empty and non-empty results alike, so rows from an earlier query
                    // disappear when a search finds nothing.
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_list);

        setTopPaddingHeight(Color.parseColor("#C877C1"));

        initView();
    }
}

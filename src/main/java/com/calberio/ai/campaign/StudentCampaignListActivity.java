/*
 * Lists the user's campaigns in one scrolling list, with school-internal campaigns first and
 * inter-school ones after them, under a header holding a banner and, for user type 1, a search
 * box. onCreate sets up the nav bar and list, and initListView ends by calling retryLoad, which
 * requests campaigns for the current user and keyword with this activity as the callback.
 * onResult2 appends outside_list onto list and records in internalCount where the internal part
 * ends; the adapter uses that boundary to place section labels and hide student counts. Submitting
 * a search stores the trimmed keyword and calls retryLoad again.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class.name: 活动列表
 */
public class StudentCampaignListActivity extends BaseActivity {

    private View headerView;
    private RelativeLayout searchBackground;
    private EditText searchEditText;;
    private String userId = "";
    /**
     * Trimmed search text sent with every request; empty until a search is submitted, and kept for
     * later reloads.
     */
    private String keyword = "";
    /**
     * Number of internal campaigns, which is also the position of the first inter-school campaign
     * in campaignList.
     */
    private int internalCount;
    /**
     * After a response, holds internal campaigns followed by inter-school ones, since outsideList
     * is copied onto its end.
     */
    private JSONArray campaignList;
    private JSONArray outsideList;
    private BaseListAdapter adapter;
    private FullListView listView;
    private void initHeaderView(){
        headerView = View.inflate(this, R.layout.item_head_campaign_list, null);
        View topView = headerView.findViewById(R.id.top_bg);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        // Banner height follows the screen width at a 184:375 ratio. Multiplying before dividing
        // keeps precision in integer math: a 1080 px screen gives 184*1080/375 = 529, whereas
        // dividing first would give 2*184 = 368.
        int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽（像素，如：480px）
        int height = 184 * screenWidth / 375;
        layoutParams.height =height;
        topView.setLayoutParams(layoutParams);
        searchEditText = (EditText)headerView.findViewById(R.id.et_search);
        searchBackground = (RelativeLayout)headerView.findViewById(R.id.rl_bg_search);
        // Only user type 1 sees the search row; for other users keyword stays empty.
        if (RequestParams.getInstance(this).getUserType() == 1){
            headerView.findViewById(R.id.rl_search).setVisibility(View.VISIBLE);
        }else{
            headerView.findViewById(R.id.rl_search).setVisibility(View.GONE);
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The background overlay shows while the box is empty and hides once it holds
                // non-blank text; clearing the text also makes the box unfocusable.
                if(editable.toString().trim().length()>0){
                    searchBackground.setVisibility(View.GONE);
                    applySearchFocus(true);
                }else {
                    searchBackground.setVisibility(View.VISIBLE);
                    applySearchFocus(false);
                }
            }
        });
        // 监听搜索
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // 点击搜索的时候隐藏软键盘
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    // The keyword is stored before retryLoad, which reads it to build the request.
                    keyword = searchEditText.getText().toString().trim();
                    retryLoad();
                    toggleKeyboard(false);
                }
                return true;
            }});
        // search背景点击监听
        searchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay hides it, makes the box focusable and requests focus before
                // asking for the keyboard, since showSoftInput acts on the given view.
                searchBackground.setVisibility(View.GONE);
                applySearchFocus(true);
                toggleKeyboard(true);
            }
        });
    }
    private void initListView(){
        initHeaderView();
        // initHeaderView runs first so headerView exists for addHeadView below.
        this.listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return campaignList == null ? 0 : campaignList.length();
            }
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = View.inflate(StudentCampaignListActivity.this.context, R.layout.item_student_campaign, null);
                JSONObject item = campaignList.optJSONObject(position);
                // Position 0 and the boundary position each get a section label. The boundary
                // check comes first, so with no internal campaigns position 0 is labelled
                // inter-school. Example: 3 internal and 2 inter-school campaigns give the internal
                // label at 0 and the inter-school label at 3.
                if(position==0||position==internalCount){
                    view.findViewById(R.id.camp_type).setVisibility(View.VISIBLE);
                    if(position==internalCount){
                        ((TextView)view.findViewById(R.id.camp_type)).setText(getResources().getString(R.string.activity_type_interschool));
                    }else {
                        ((TextView)view.findViewById(R.id.camp_type)).setText(getResources().getString(R.string.activity_type_internal));
                    }
                }
                ((TextView)view.findViewById(R.id.tv_camp_name)).setText(item.optString("name"));
                // Only internal rows show a student count; from the boundary onward the count and
                // person icon are hidden.
                if(position<internalCount){
                    ((TextView)view.findViewById(R.id.tv_camp_num)).setText(item.optString("student_count"));
                }else if (position==internalCount){
                    view.findViewById(R.id.tv_camp_num).setVisibility(View.GONE);
                    view.findViewById(R.id.v_icon_person).setVisibility(View.GONE);
                }else if (position>internalCount){
                    view.findViewById(R.id.tv_camp_num).setVisibility(View.GONE);
                    view.findViewById(R.id.v_icon_person).setVisibility(View.GONE);
                }else {
                    ((TextView)view.findViewById(R.id.tv_camp_num)).setText(item.optString("student_count"));
                }
                if (!TextUtils.isEmpty(item.optString("start_date")) && !TextUtils.isEmpty(item.optString("end_date"))) {
                    ((TextView)view.findViewById(R.id.tv_camp_date)).setText(String.format(StudentCampaignListActivity.this.getString(R.string.campaignlist_start_end_date), item.optString("start_date"), item.optString("end_date")));
                    view.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
                }
                TextView middleBtn = (TextView)view.findViewById(R.id.tv_camp_status);
                // A state of 0 is shown as ongoing in the blue style; any other value is shown as
                // ended in grey.
                if (item.optInt("state")==0) {
                    middleBtn.setText(StudentCampaignListActivity.this.getString(R.string.camp_Ongoing));
                    middleBtn.setBackgroundResource(R.drawable.shape_bg_rect_blue);
                    middleBtn.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    middleBtn.setText(StudentCampaignListActivity.this.getString(R.string.camp_ended));
                    middleBtn.setBackgroundResource(R.drawable.shape_bg_rect_grey);
                    middleBtn.setTextColor(Color.parseColor("#A0A0A0"));
                }
                //点击进入活动详情界面
                view.findViewById(R.id.camp_cpntent).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(StudentCampaignListActivity.this,CampaignDetailActivity.class);
                        // Reads the row again by position at click time and passes its JSON text
                        // as the jsonObjectData extra.
                        intent.putExtra("jsonObjectData",campaignList.optJSONObject(position).toString());
                        StudentCampaignListActivity.this.context.startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.addHeadView(headerView);
        // The first load starts once the adapter and header are in place.
        retryLoad();
    }
    private void initNavBar(){
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(this.getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));

        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initView(){
        initNavBar();
        initListView();
    }
    // 是否获取焦点
    private void applySearchFocus(boolean b)
    {
        // Does nothing before the header is built; passing false also removes focusability, so the
        // box cannot take focus until it is enabled again.
        if (searchEditText != null)
        {
            searchEditText.setFocusable(b);
            searchEditText.setFocusableInTouchMode(b);
            if (b)
            {
                searchEditText.requestFocus();
            }
        }
    }

    // 弹出/缩回键盘
    public void toggleKeyboard(boolean bShow)
    {
        if (searchEditText != null)
        {
            if (bShow)
            {
                // Showing targets the edit box, while hiding uses the decor view's window token,
                // so it closes the keyboard whichever view in the window holds it.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchEditText, 0);
            }
            else
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }
    @Override
    public void retryLoad() {
        listView.startRefresh();
        // The user id is read anew from RequestParams on each load.
        userId = RequestParams.getInstance(this).getUserId();
        // Sends userId, keyword and the literal "user_id"; the reply comes back in onResult2.
        RequestParams.getInstance(this).startTask(RequestParams.campaignListParams(userId, keyword, "user_id"), this);
    }
    @Override
    public void onResult2(ApiTask.TaskType t, Object data) {
        super.onResult2(t, data);
        // The refresh indicator and loading dialog are cleared before the result is inspected, so
        // errors clear them too.
        listView.stopRefresh();
        removeDialog(DIALOG_LOADING);
        if (data instanceof Error) {
            Error e = (Error) data;
            // Errors are shown through openNoticeLink with their message and leave the current
            // list untouched.
            openNoticeLink(e.getMessage());
        } else {
            JSONObject item = data instanceof JSONObject ? (JSONObject)data : null;
            switch (t) {
                case TaskType_CompaignList:
                    if (item != null) {
                        campaignList = item.optJSONArray("list");//校内活动
                        // Taken before the merge, so it counts only the internal campaigns.
                        internalCount = campaignList.length();
                        outsideList = item.optJSONArray("outside_list");//校际活动
                        // Each inter-school item is appended in order; an entry that getJSONObject
                        // rejects is logged and skipped.
                        for (int i = 0; i < outsideList.length(); i++) {
                            try {
                                campaignList.put(outsideList.getJSONObject(i));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // With nothing in either list, a centred text view becomes the list's
                        // empty view and is made visible.
                        if (campaignList.length() == 0&&outsideList.length()==0) {
                            TextView empty = new TextView(this);
                            empty.setText(getString(R.string.isempty_activity_tip));
                            empty.setGravity(Gravity.CENTER);
                            empty.setLineSpacing(10, 1);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            empty.setPadding(75,328,100,0);
                            empty.setLayoutParams(layoutParams);
                            listView.setNoneView(empty);
                            listView.getNoneView().setVisibility(View.VISIBLE);
                        }
                        // The adapter is notified after every accepted response, so the rows show
                        // the merged list.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_list);
        // Uses the same color value as the nav bar set in initNavBar.
        setTopPaddingHeight(Color.parseColor("#C877C1"));
        initView();
    }
}

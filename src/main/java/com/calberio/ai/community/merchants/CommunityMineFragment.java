/*
 * Shows the user's favorites screen: a header of four shortcut tiles sits above a list that stacks
 * favorite articles, then activities, then curriculum items. A refresh fetches the three sections
 * one after another, and each request is started from onResult2 when the previous response
 * arrives. The shared items array is reset when the articles response arrives and grows with each
 * section. It is handed to the adapter only after the curriculum response. An error at any step
 * ends the chain and the refresh indicator, and the header tiles and optional settings button open
 * other screens, some of them depending on userLevel.
 */
package com.calberio.ai.community.merchants;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.AccountSetActivity;
import com.calberio.ai.biometrics.VerifyFirstDialog;
import com.calberio.ai.community.ActivityCollectActivity;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.adapter.CommunityServiceAdapter;
import com.calberio.ai.daily.DailyCollectActivity;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityMineFragment extends BaseFragment implements View.OnClickListener {

    private CommunityServiceAdapter serviceAdapter;
    private FullListView listView;
    private View headView;
    /**
     * page and pageSize go into all three requests and nothing here changes them, so each refresh
     * asks for page 1 with a page size of 4 for every section.
     */
    private int page = 1;
    private int pageSize = 4;
    /**
     * Holds the rows of all three sections across three responses; it is recreated only in the
     * articles branch, so the activity and curriculum branches append to whatever the last
     * articles response left there.
     */
    private JSONArray items;

    private boolean reloading;

    /**
     * Builds the header and sends all four tiles to onClick; it must run before initView adds
     * headView to the list. For userLevel 2 the payment tile and its separator are hidden.
     */
    private void initHeadView(){
        headView = View.inflate(activity, R.layout.layout_community_mine_head, null);
        headView.findViewById(R.id.payment_layout).setOnClickListener(this);
        headView.findViewById(R.id.collect_layout).setOnClickListener(this);
        headView.findViewById(R.id.cannel_layout).setOnClickListener(this);
        headView.findViewById(R.id.interest_layout).setOnClickListener(this);

        if(userLevel == 2){
            headView.findViewById(R.id.payment_layout).setVisibility(View.GONE);
            headView.findViewById(R.id.line1).setVisibility(View.GONE);
        }
    }

    /**
     * Second step of the refresh chain; its response reaches the activity branch of onResult2,
     * which then starts loadCurriculum.
     */
    private void loadActivities(){
        HashMap<String, Object> params = RequestParams.favoriteCancelActivityParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * First step of the refresh chain, started from onRefresh; this fragment is passed as the
     * callback, so the response comes back through onResult2.
     */
    private void loadArticles(){
        HashMap<String, Object> params = RequestParams.favoriteCancelArticlesParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Last step of the chain; its response branch hands the combined rows to the adapter and ends
     * the refresh.
     */
    private void loadCurriculum(){
        HashMap<String, Object> params = RequestParams.favoriteCancelCurriculumParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Reads rootView, so it needs the inflate in onCreate first. The settings button keeps its
     * layout-defined state unless userLevel is 5, in which case it is shown and sent to onClick.
     */
    private void initView(){
        if (userLevel == 5)
        {
            rootView.findViewById(R.id.community_head_setting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.community_head_setting).setOnClickListener(this);
        }

        initHeadView();
        serviceAdapter = new CommunityServiceAdapter(activity);
        listView = (FullListView)rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setAdapter(serviceAdapter);
        listView.addHeadView(headView);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts the chain from articles, and the articles response
                // then clears items.
                reloading = true;
                loadArticles();
            }

            @Override
            public void onLoadMore() {
                // Load-more starts no request here, and onResult2 switches load-more off on every
                // response.
                reloading = false;
            }

            @Override
            public void onItemCountChanged(int totalItemCount) {

            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // A response that arrives after the fragment has lost its activity is dropped before any
        // view is touched.
        if (activity == null) {
            return;
        }
        // Load-more is disabled on every response, error or not, before the type is checked.
        listView.setRemoreable(false);
        JSONObject data = null;
        if (obj instanceof JSONObject) {
            data = (JSONObject)obj;
        }
        // An Error stops the chain: the later sections are not requested, and the rows collected
        // so far stay in items without reaching the adapter.
        if (obj instanceof Error) {
            listView.onRefreshComplete();
            showMessage(((Error) obj).getMessage());
            return;
        }

        switch (taskType) {
            case TaskType_V3_Favorite_Cannel_Articles:
            {
                //我收藏的东西
                items = new JSONArray();
                if (data != null) {
                    JSONArray jsonArray = data.optJSONArray("list");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            if (object != null) {
                                try {
                                    // Each article row is tagged with CellViewType 12, title tag
                                    // id 6 and a section title; only row 0 also gets
                                    // CATE_TITLE_TAG, so the section heading is set once.
                                    object.put("CellViewType", 12);
                                    object.put("CATE_TITLE_TAG_ID", 6);
                                    object.put("listTitle", getString(R.string.follow_channel_new_article));
                                    if (i == 0) {
                                        object.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_article));
                                    }
                                    // The last row closes the section: with fewer than 3 rows it
                                    // gets line false, otherwise a bottom divider. For example, 2
                                    // articles put line false on row 1, and 5 articles put
                                    // CATE_BOTTOM_DIVIDER on row 4.
                                    if (i == size - 1) {
                                        if (size < 3) {
                                            object.put("line", false);
                                        } else {
                                            object.put("CATE_BOTTOM_DIVIDER", true);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The row is added even if a put failed, keeping whatever tags
                                // were set before the exception.
                                items.put(object);
                            }
                        }
                    }
                }
                // Called even when the articles list is missing or empty, so the activity and
                // curriculum sections still load.
                loadActivities();
            }
            break;
            case TaskType_V3_Favorite_Cannel_Activity:
            {
                // Appends activity rows with CellViewType 16. Unlike articles, a section of fewer
                // than 3 rows gets line true on its last row; with 2 activities, row 1 gets line
                // true.
                if (data != null) {
                    JSONArray jsonArray = data.optJSONArray("list");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            if (object == null) {
                                continue;
                            }
                            try {
                                object.put("CellViewType", 16);
                                object.put("listTitle", getString(R.string.follow_channel_new_activity));
                                if (i == 0) {
                                    object.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_activity));
                                }
                                if (i == jsonArray.length() - 1) {
                                    if (jsonArray.length() < 3) {
                                        object.put("line", true);
                                    } else {
                                        object.put("CATE_BOTTOM_DIVIDER", true);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            items.put(object);
                        }
                    }
                }
                // Moves on to curriculum whether or not any activities came back.
                loadCurriculum();
            }
            break;
            case TaskType_V3_Favorite_Cannel_Curriculum:
            {
                // Same tagging as the activity branch, with CellViewType 17 and the curriculum
                // title.
                if (data != null) {
                    JSONArray jsonArray = data.optJSONArray("list");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            if (object == null) {
                                continue;
                            }
                            try {
                                object.put("CellViewType", 17);
                                object.put("listTitle", getString(R.string.follow_channel_new_curriculum));
                                if (i == 0) {
                                    object.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_curriculum));
                                }
                                if (i == jsonArray.length() - 1) {
                                    if (jsonArray.length() < 3) {
                                        object.put("line", true);
                                    } else {
                                        object.put("CATE_BOTTOM_DIVIDER", true);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            items.put(object);
                        }
                    }
                }
                // The list shows new data only here: the adapter receives the full items array
                // built by the three responses, and then the refresh indicator is cleared.
                serviceAdapter.setData(items);
                listView.onRefreshComplete();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_layout:
                // The tile is hidden for userLevel 2 in initHeadView; if it is still clicked, that
                // level gets a message dialog instead of the payment screen.
                if(userLevel == 2){
                    showMsgDialog(getString(R.string.community_tip1), null, null);
                } else {
                    Intent intent = new Intent(activity, PaymentActivity.class);
                    intent.putExtra("isGoods", true);
                    intent.putExtra("currentItem", 3);
                    startActivity(intent);
                }
                break;
            case R.id.collect_layout:
                // userLevel 0 gets the login dialog; every other level opens the
                // collected-activities screen.
                if (userLevel == 0) {
                    showLoginDialog();
                }
                else {
                    startActivity(new Intent(activity, ActivityCollectActivity.class));
                }
                break;
            case R.id.cannel_layout:
                startActivity(ActivityListActivity.createIntent(
                        activity,
                        getString(R.string.follow_channel),
                        ActivityListActivity.CategoryType.FAVORITE_CHANNEL));
                break;
            case R.id.interest_layout:
                Intent intent = new Intent(activity, DailyCollectActivity.class);
                intent.putExtra("tab_type", 3);
                startActivity(intent);
                break;
            case R.id.community_head_setting:
            {
                Intent intent2 = new Intent(activity, AccountSetActivity.class);
                intent2.putExtra("isVisitor", true);
                startActivity(intent2);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView and initHeadView read rootView, so this inflate must come before them.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mine, null);
        initView();
        // Runs after initView because it acts on listView, which is assigned there.
        listView.autoRefresh();

        // The flag is set to true right after the dialog is shown, so later creations of this
        // fragment skip the dialog while the flag stays set.
        if (!RequestParams.getInstance(activity).isFirstVerify())
        {
            VerifyFirstDialog verifyFirstDialog = new VerifyFirstDialog(activity);
            verifyFirstDialog.showCentered();
            RequestParams.getInstance(activity).setFirstVerify(true);
        }
        //open_tips
        TipsDetailPopUpActivity.showTips(activity, "Person_Center");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current page in CalberioApp.startPage.
        CalberioApp.startPage = "community_person_center";
    }
}

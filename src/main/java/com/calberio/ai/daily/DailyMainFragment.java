/*
 * Shows the daily home screen: a header with a horizontal list of classes above a paged author
 * list whose rows can be followed. A refresh loads the home data with the useCache_ flag set, and
 * its response both fills the class header and restarts the author list at page 1. Load-more
 * fetches further author pages and appends them. Following an author sends a request and, on
 * success, toggles the followed value of the row at clickedPosition.
 */
package com.calberio.ai.daily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyAuthorAdapter;
import com.calberio.ai.adapter.DailyClassAdapter;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.HorizontalListView;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyMainFragment extends BaseFragment {

    View headerView;
    FullListView listView;
    BaseAdapter classAdapter, authorAdapter;

    JSONArray classList, authorList, banners;
    /**
     * page has no start value; the home response sets it to 1 before the first author request.
     */
    int page;
    /**
     * True when the next author response should replace authorList rather than be appended to it.
     */
    boolean refreshing;
    int clickedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_article, null);
        initView();
        listView.autoRefresh();
    }

    private void initView() {
        initClassHeader();
        initAuthorList();
    }

    private void initClassHeader() {
        headerView = View.inflate(activity, R.layout.list_header_daily_main, null);
        // The banner gallery is hidden; only the class list of the shared header layout is used.
        headerView.findViewById(R.id.gallery_banner).setVisibility(View.GONE);
        // This local listView is the header's horizontal class list and shadows the FullListView
        // field.
        HorizontalListView listView = (HorizontalListView) headerView.findViewById(R.id.listview_tag);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listParams.bottomMargin = DensityUtils.dp2px(activity, 10.0F);
        listParams.topMargin = DensityUtils.dp2px(activity, 10.0F);
        listView.setLayoutParams(listParams);
        classAdapter = new DailyClassAdapter(activity);
        listView.setAdapter(classAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonObject = classList.optJSONObject(position);
                if (jsonObject != null) {
                    // Opens the list screen for the tapped class with its name and id, using
                    // CateType.Author.
                    Intent intent = DailyCateListActivity.createClassIntent(activity,
                            jsonObject.optString("name"),
                            jsonObject.optString("id"),
                            DailyCateListActivity.CateType.Author);
                    startActivity(intent);
                }
            }
        });
    }

    private void initAuthorList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the home data, and that response then restarts the author
                // list; the author list is not requested directly here.
                refreshing = true;
                loadHome();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // page is advanced before the request and stepped back by onResult2 if the request
                // fails.
                page++;
                loadAuthorList();
            }

            @Override
            public void onScrollChanged(int offset) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });
        authorAdapter = new DailyAuthorAdapter(activity);
        ((DailyAuthorAdapter) authorAdapter).setListener(new DailyAuthorAdapter.OnAuthorClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (authorList == null || authorList.length() == 0) return;
                JSONObject jsonObject = authorList.optJSONObject(position);
                if (jsonObject != null) {
                    String authorId = jsonObject.optString("id");
                    // Kept so the follow response toggles the same row.
                    clickedPosition = position;
                    submitFollow(authorId);
                }
            }
        });
        listView.setAdapter(authorAdapter);
        listView.setHeaderView(headerView);
    }

    @Override
    public void onResult2(TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity != null) {
            // Dismisses the dialog that submitFollow opens with updateActivityState(BaseActivity.DIALOG_LOADING).
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
            if (taskType == TaskType.TaskType_GetDailyFavArticleListParams) {
                listView.onRefreshComplete();
            }
            if (obj instanceof Error) {
                // A failed load-more asks for the same page again next time.
                if (taskType == TaskType.TaskType_GetDailyAuthorListParams && !refreshing) {
                    page--;
                }
                showMessage(((Error) obj).getMessage());
                // On error the method ends here, so no switch case runs.
                listView.onRefreshComplete();
                return;
            }
            JSONObject jsonObject;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            } else {
                jsonObject = null;
            }
            switch (taskType) {
                case TaskType_GetDailyHomeList: {
                    if (jsonObject != null) {
                        banners = jsonObject.optJSONArray("banners");
                        JSONArray classTemp = jsonObject.optJSONArray("class_list");
                        // classList is rebuilt on every home response; when the object is null it
                        // keeps its old value, yet the author reload below still runs.
                        classList = new JSONArray();
                        if (classTemp != null && classTemp.length() > 0) {
                            for (int i = 0; i < classTemp.length(); i++) {
                                JSONObject item = classTemp.optJSONObject(i);
                                // Classes whose authorcount is 0 or missing are dropped, e.g.
                                // counts 3, 0 and 5 leave two entries.
                                if (item != null && item.optInt("authorcount") > 0) {
                                    classList.put(item);
                                }
                            }
                        }
                    }
                    // Load author
                    page = 1;
                    // A home load always restarts the author list: page goes back to 1, the first
                    // page of user/page_list, and refreshing makes the result replace authorList.
                    refreshing = true;
                    loadAuthorList();
                    classAdapter.setData(classList);
                    break;
                }
                case TaskType_GetDailyAuthorListParams: {
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (refreshing) {
                            authorList = jsonArray;
                        } else {
                            authorList = CommonUtils.mergeJsonArrays(authorList, jsonArray);
                        }
                        // Load-more stays on only while fewer authors than total are held; a
                        // missing total reads as 0 and turns it off.
                        if (authorList == null || authorList.length() >= jsonObject.optInt("total")) {
                            listView.setRemoreable(false);
                        } else {
                            listView.setRemoreable(true);
                        }
                        authorAdapter.setData(authorList);
                        listView.onRefreshComplete();
                    }
                    break;
                }
                case TaskType_GetDailySubmitFavUserParams: {
                    // Returns from onResult2 when the response or the adapter is missing.
                    if (jsonObject == null || authorAdapter == null) return;
                    if (authorList == null || authorList.length() <= 0) return;
                    JSONObject item = authorList.optJSONObject(clickedPosition);
                    if (item != null) {
                        try {
                            // Flips followed between "1" and "2"; any value other than "1" becomes
                            // "1".
                            item.put("followed", item.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    authorAdapter.setData(authorList);
                    showToast(jsonObject.optString("msg"));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void loadHome() {
        HashMap<String, Object> taskParams = RequestParams.buildDailyHomeListParams();
        // Sets the useCache_ key to true on the home request parameters.
        taskParams.put("useCache_", true);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadAuthorList() {
        HashMap<String, Object> taskParams = RequestParams.buildDailyAuthorListParams(page, null, null, false, false);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void submitFollow(String authorId) {
        // Opens the loading dialog that onResult2 removes first thing.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String,Object> taskParams = RequestParams.buildDailySubmitFavUserParams(authorId);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

}

/*
 * Shows one tab of the community search screen, with the tab picked by the pageType argument that
 * newInstance stores. That type decides which adapter is installed, which empty-state text is
 * shown and which request loadCurrentPage sends, always using the keyword read from the hosting
 * CommunitySearchActivity. The goods tab uses a two-column YCRefreshView grid and the other tabs
 * use the FullListView. The shared page and refreshing fields let onResult2 either replace or
 * append results and undo a failed page step. onCreate must run setupNullView, setupViews and
 * setupAdapter before the first load, because later steps use the views found earlier.
 */
package com.calberio.ai.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.adapter.DailyAuthorAdapter;
import com.calberio.ai.adapter.DailyTopicAdapter;
import com.calberio.ai.community.adapter.ActivityClassListAdapter;
import com.calberio.ai.community.adapter.SearchIndexAdapter;
import com.calberio.ai.community.merchants.GoodsListAdapter;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.GridSpacingDecoration;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class CommunitySearchFragment extends BaseFragment {

    /**
     * Tab identifiers passed to newInstance; each one also selects the search category number that
     * loadCurrentPage sends: article 1, goods 6, topic 2, channel 7, course 5, activity 4, while
     * TYPE_ALL uses the grouped index request.
     */
    public static final int TYPE_ALL = 1;
    public static final int TYPE_ARTICLE = 2;
    public static final int TYPE_GOODS = 3;
    public static final int TYPE_TOPIC = 4;
    public static final int TYPE_CHANNEL = 5;
    public static final int TYPE_COURSE = 6;
    public static final int TYPE_ACTIVITY = 7;

    private int pageType;
    private FullListView listView;
    private YCRefreshView refreshView;
    GoodsListAdapter goodsAdapter;
    SearchIndexAdapter searchIndexAdapter;
    DailyAuthorAdapter authorAdapter;
    DailyArticleAdapter articleAdapter;
    DailyTopicAdapter topicAdapter;
    ActivityClassListAdapter classListAdapter;

    private LinearLayout nullLayout;

    private TextView nullText;

    /**
     * True when the pending request starts over from page 1, so onResult2 replaces adapter data;
     * false for load-more, where results are appended and a failure rolls page back.
     */
    private boolean refreshing;

    private String keyword;

    /**
     * One-based page number sent with each search request; pageSize also sets the rule for
     * load-more, which stays enabled only when a page comes back with exactly 10 items.
     */
    private int page = 1;
    private int pageSize = 10;


    /**
     * Builds the fragment with its tab type in the arguments bundle; onCreate reads it back under
     * the same "pageType" key, so both places must use that key.
     */
    public static CommunitySearchFragment newInstance(int pageType) {

        CommunitySearchFragment fragment = new CommunitySearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run after setupViews, because it attaches adapters to listView or refreshView found
     * there; only the adapter field for the current tab is created, and the others stay null.
     */
    private void setupAdapter(){
        switch (pageType){
            case TYPE_ALL:
                searchIndexAdapter = new SearchIndexAdapter(activity);
                listView.setAdapter(searchIndexAdapter);
                // On the TYPE_ALL tab a keyword tap goes to search(), which needs a logged-in user
                // and sends the submit request.
                searchIndexAdapter.setListener(new SearchIndexAdapter.OnKeywordClickListener() {
                    @Override
                    public void onKeywordClick(String keyword) {
                        search(keyword);
                    }
                });
                break;

            case TYPE_ARTICLE:
                articleAdapter = new DailyArticleAdapter(activity);
                listView.setAdapter(articleAdapter);
                break;

            case TYPE_GOODS:
                goodsAdapter = new GoodsListAdapter(activity);
                refreshView.setAdapterWithProgress(goodsAdapter);
                goodsAdapter.setOnItemClickListener(new OnItemClickListener2() {
                    @Override
                    public void onItemClick(int position) {
                        // Opens goods detail with the tapped item's id and name, and sends its
                        // "prices" field under the extra name "price".
                        Intent intent = new Intent(activity, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", goodsAdapter.getAllData().get(position).optString("id"));
                        intent.putExtra("name", goodsAdapter.getAllData().get(position).optString("name"));
                        intent.putExtra("price", goodsAdapter.getAllData().get(position).optString("prices"));
                        activity.startActivity(intent);
                    }
                });

                // Goods load-more advances the page and clears refreshing, so onResult2 hands the
                // next page to the adapter without clearing it first.
                goodsAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        page++;
                        refreshing = false;
                        loadCurrentPage();
                    }
                });


                break;

            case TYPE_TOPIC:
                topicAdapter = new DailyTopicAdapter(activity);
                listView.setAdapter(topicAdapter);
                break;

            case TYPE_CHANNEL:
                authorAdapter = new DailyAuthorAdapter(activity);
                authorAdapter.setUseMerchantPage(true);
                listView.setAdapter(authorAdapter);
                // A tapped channel passes that author's "id" field to search() rather than a typed
                // keyword.
                authorAdapter.setListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        search(authorAdapter.getData().optJSONObject(position).optString("id"));
                    }
                });
                break;

            case TYPE_COURSE:
            case TYPE_ACTIVITY:
                classListAdapter = new ActivityClassListAdapter(activity);
                listView.setAdapter(classListAdapter);
                break;
        }
    }

    private void setupViews(){
        listView = (FullListView) rootView.findViewById(R.id.listView);
        refreshView = (YCRefreshView) rootView.findViewById(R.id.rv_goods);
        // Only the goods tab uses refreshView; its swipe-to-refresh resets to page 1 so the result
        // replaces the grid contents.
        if (pageType == TYPE_GOODS){
            // Goods are shown in a two-column staggered grid instead of the list
            final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                    2, StaggeredGridLayoutManager.VERTICAL);
            // GAP_HANDLING_NONE stops the staggered grid from moving items between columns to fill
            // gaps.
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            refreshView.setLayoutManager(layoutManager);
            GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(20);
            refreshView.addItemDecoration(gridSpacingDecoration);
            refreshView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshing = true;
                    page = 1;
                    loadCurrentPage();
                }
            });
        }else{
            // The other tabs page through FullListView callbacks: refresh goes back to page 1 and
            // replaces data, and load-more moves to the next page and appends.
            listView.setScrollbarFadingEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setReadmoreText(getString(R.string.refresh_more));
            listView.setReadmoreResource(R.drawable.refresh_animation_list);
            listView.setOnListener(new FullListView.OnListListener() {
                @Override
                public void onScrollState(int state) {

                }

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                }

                @Override
                public void onRefresh() {
                    page = 1;
                    refreshing = true;
                    loadCurrentPage();
                }

                @Override
                public void onLoadMore() {
                    page++;
                    refreshing = false;
                    loadCurrentPage();
                }
            });
        }
    }

    /**
     * Finds the empty-state views and sets the message for the current tab; an unknown pageType
     * leaves the layout's default text.
     */
    private void setupNullView(){
        nullLayout = (LinearLayout) rootView.findViewById(R.id.null_layout);
        nullText = (TextView) rootView.findViewById(R.id.null_text);
        switch (pageType){
            case TYPE_ALL:
                nullText.setText(R.string.community_search_null_all);
                break;

            case TYPE_ARTICLE:
                nullText.setText(R.string.community_search_null_article);
                break;

            case TYPE_GOODS:
                nullText.setText(R.string.community_search_null_product);
                break;

            case TYPE_TOPIC:
                nullText.setText(R.string.community_search_null_topic);
                break;

            case TYPE_CHANNEL:
                nullText.setText(R.string.community_search_null_channel);
                break;

            case TYPE_COURSE:
                nullText.setText(R.string.community_search_null_course);
                break;

            case TYPE_ACTIVITY:
                nullText.setText(R.string.community_search_null_activity);
                break;
        }
    }

    /**
     * Hides any earlier empty state before each request; onResult2 decides again whether to show
     * it once data arrives.
     */
    private void loadCurrentPage(){
        nullLayout.setVisibility(View.GONE);
        switch (pageType){
            case TYPE_ALL:
                loadSearchIndex();
                break;

            case TYPE_ARTICLE:
                loadList(1);
                break;

            case TYPE_GOODS:
                loadList(6);
                break;

            case TYPE_TOPIC:
                loadList(2);
                break;

            case TYPE_CHANNEL:
                loadList(7);
                break;

            case TYPE_COURSE:
                loadList(5);
                break;

            case TYPE_ACTIVITY:
                loadList(4);
                break;
        }
    }

    /**
     * Reads the current keyword from the host on every call, so the fragment must live inside
     * CommunitySearchActivity or the cast fails; the reply arrives in onResult2 as
     * TaskType_Api_Search.
     */
    private void loadList(int type){
        keyword = ((CommunitySearchActivity)activity).getKeyword();
        HashMap<String, Object> params = RequestParams.buildSearchParams(type, keyword, page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Requests the grouped overview for the TYPE_ALL tab; the reply is flattened by
     * buildIndexArray in onResult2.
     */
    private void loadSearchIndex(){
        keyword = ((CommunitySearchActivity)activity).getKeyword();
        HashMap<String, Object> params = RequestParams.searchIndexParams(keyword);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    // Flattens the grouped search result into one list, tagging each item with its cell view type
    private JSONArray buildIndexArray(JSONObject object) {
        // Response keys match the category numbers used in loadCurrentPage, and the groups are
        // appended in a fixed order: articles, goods, activities, courses, topics, channels. The
        // items are the response's own objects, changed in place.
        JSONArray array = new JSONArray();
        JSONArray articleArr = null;
        JSONArray goodsArr = null;
        JSONArray channelArr = null;
        JSONArray topicArr = null;
        JSONArray coursrArr = null;
        JSONArray activityArr = null;

        if (object.optJSONArray("1") != null) {
            articleArr = object.optJSONArray("1");
        }
        if (object.optJSONArray("6") != null) {
            goodsArr = object.optJSONArray("6");
        }
        if (object.optJSONArray("2") != null) {
            topicArr = object.optJSONArray("2");
        }
        if (object.optJSONArray("7") != null) {
            channelArr = object.optJSONArray("7");
        }
        if (object.optJSONArray("4") != null) {
            activityArr = object.optJSONArray("4");
        }
        if (object.optJSONArray("5") != null) {
            coursrArr = object.optJSONArray("5");
        }

        // Every group is tagged the same way: the first item carries the section title, plus
        // CATE_TOP_MORE when the group has more than 4 items, and the last item gets "line". With
        // 3 articles, item 0 gets the title and no more-flag and item 2 gets the line. A single
        // item gets both. Only this article loop skips entries that are not objects.
        if (articleArr != null && articleArr.length() > 0) {
            int articleArr_length = articleArr.length();
            for (int i = 0; i < articleArr_length; i++) {
                JSONObject itemObj = articleArr.optJSONObject(i);
                if (itemObj != null) {
                    try {
                        // Articles alone also carry CATE_TITLE_TAG_ID 9; each group sets its own
                        // CellViewType: article 1, goods 2, topic 3, channel 4, activity 5, course
                        // 6.
                        itemObj.put("CATE_TITLE_TAG_ID", 9);
                        itemObj.put("CellViewType", 1);
                        if (i == 0) {
                            itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_article));
                            if (articleArr_length > 4) {
                                itemObj.put("CATE_TOP_MORE", true);
                            }
                        }
                        if (i == articleArr_length - 1) {
                            itemObj.put("line", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(itemObj);
                }
            }
        }

        if (goodsArr != null && goodsArr.length() > 0) {
            for (int i = 0; i < goodsArr.length(); i++) {
                JSONObject itemObj = goodsArr.optJSONObject(i);
                try {
                    itemObj.put("CellViewType", 2);
                    if (i == 0) {
                        itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_goods));
                        if (goodsArr.length() > 4) {
                            itemObj.put("CATE_TOP_MORE", true);
                        }
                    }
                    if (i == goodsArr.length() - 1) {
                        itemObj.put("line", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(itemObj);
            }
        }

        if (activityArr != null && activityArr.length() > 0) {
            for (int i = 0; i < activityArr.length(); i++) {
                JSONObject itemObj = activityArr.optJSONObject(i);
                try {
                    itemObj.put("CellViewType", 5);
                    if (i == 0) {
                        itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_activity));
                        if (activityArr.length() > 4) {
                            itemObj.put("CATE_TOP_MORE", true);
                        }
                    }
                    if (i == activityArr.length() - 1) {
                        itemObj.put("line", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(itemObj);
            }
        }

        if (coursrArr != null && coursrArr.length() > 0) {
            for (int i = 0; i < coursrArr.length(); i++) {
                JSONObject itemObj = coursrArr.optJSONObject(i);
                try {
                    itemObj.put("CellViewType", 6);
                    if (i == 0) {
                        itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_curriculum));
                        if (coursrArr.length() > 4) {
                            itemObj.put("CATE_TOP_MORE", true);
                        }
                    }
                    if (i == coursrArr.length() - 1) {
                        itemObj.put("line", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(itemObj);
            }
        }

        if (topicArr != null && topicArr.length() > 0) {
            for (int i = 0; i < topicArr.length(); i++) {
                JSONObject itemObj = topicArr.optJSONObject(i);
                try {
                    itemObj.put("CellViewType", 3);
                    if (i == 0) {
                        itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_topic));
                        if (topicArr.length() > 4) {
                            itemObj.put("CATE_TOP_MORE", true);
                        }
                    }
                    if (i == topicArr.length() - 1) {
                        itemObj.put("line", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(itemObj);
            }
        }

        if (channelArr != null && channelArr.length() > 0) {
            for (int i = 0; i < channelArr.length(); i++) {
                JSONObject itemObj = channelArr.optJSONObject(i);
                try {
                    itemObj.put("CellViewType", 4);
                    if (i == 0) {
                        itemObj.put("CATE_TITLE_TAG", getString(R.string.community_related_channel));
                        if (channelArr.length() > 4) {
                            itemObj.put("CATE_TOP_MORE", true);
                        }
                    }
                    if (i == channelArr.length() - 1) {
                        itemObj.put("line", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(itemObj);
            }
        }

        // The trailing cell with CellViewType 7 depends on the total across all groups, not on any
        // one group: 2 articles plus 3 goods make 5 entries, so a sixth entry, the more cell, is
        // appended.
        if (array.length() >= 5) {
            JSONObject moreObj = new JSONObject();
            try {
                moreObj.put("CellViewType", 7);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(moreObj);
        }

        return array;
    }



    /**
     * Needs a logged-in user (userLevel 0 shows the login dialog instead) and shows the loading
     * dialog. The reply is handled under TaskType_GetDailySubmitFavUserParams, which reloads the
     * list and shows the returned msg.
     */
    public void search(String keyword) {
        if(userLevel == 0){
            showLoginDialog();
            return;
        }

        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildDailySubmitFavUserParams(keyword);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        // The loading dialog is removed and the list's loading state finished for every reply,
        // including errors and goods-tab replies.
        super.onResult2(taskType, object);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.finishLoading();
        if(object instanceof Error){
            // A failed load-more steps page back so the next attempt asks for the same page again:
            // page 3 fails, page returns to 2, and the next load-more requests 3 again. Refresh
            // failures and page 1 are left alone.
            if(taskType == ApiTask.TaskType.TaskType_Api_Search && !refreshing && page > 1){
                page--;
            }
            showMessage(((Error)object).getMessage());
            return;
        }

        JSONObject jsonObject = null;
        if(object instanceof JSONObject){
            jsonObject = (JSONObject) object;
        }
        if(jsonObject != null){
            switch (taskType) {
                case TaskType_Api_Search_Index:
                    // The grouped index is not paged, so load-more is turned off.
                    listView.setRemoreable(false);
                    // buildIndexArray calls getString, which needs the fragment to be attached, so
                    // the data is only rebuilt while isAdded() holds.
                    if(isAdded()) {
                        searchIndexAdapter.setData(buildIndexArray(jsonObject));
                    }

                    if(searchIndexAdapter.getData() == null || searchIndexAdapter.getData().length() == 0){
                        nullLayout.setVisibility(View.VISIBLE);
                    }else{
                        nullLayout.setVisibility(View.GONE);
                    }
                    break;

                case TaskType_Api_Search:
                    // A reply without a "data" array counts as an empty page, so the length checks
                    // and merges below never see null.
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array == null) {
                        array = new JSONArray();
                    }
                    switch (pageType){
                        case TYPE_ARTICLE:
                            // A full page, meaning exactly pageSize items, keeps load-more
                            // enabled. With 10 items on page 1 and then 4 on page 2, the merged
                            // list has 14 entries and load-more switches off.
                            if (array.length() == pageSize) {
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            if(!refreshing){
                                // On load-more the new page is merged after the adapter's current
                                // items; on refresh the new array replaces them.
                                array = CommonUtils.mergeJsonArrays(articleAdapter.getData(), array);
                            }
                            articleAdapter.setData(array);
                            break;

                        case TYPE_GOODS:
                            // The goods adapter takes a List of JSONObject, so the JSON array is
                            // copied entry by entry first.
                            List<JSONObject> list = new ArrayList<JSONObject>();
                            for(int i = 0; i < array.length(); i++){
                                list.add(array.optJSONObject(i));
                            }

                            // On refresh the grid is cleared before the new page is handed over;
                            // load-more pages go in without clearing.
                            if(refreshing){
                                goodsAdapter.clear();
                            }

                            goodsAdapter.setData(list);
                            break;

                        case TYPE_TOPIC:
                            if (array.length() == pageSize) {
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            if(!refreshing){
                                array = CommonUtils.mergeJsonArrays(topicAdapter.getData(), array);
                            }
                            topicAdapter.setData(array);
                            break;

                        case TYPE_CHANNEL:
                            if (array.length() == pageSize) {
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            if(!refreshing){
                                array = CommonUtils.mergeJsonArrays(authorAdapter.getData(), array);
                            }
                            authorAdapter.setData(array);
                            break;

                        case TYPE_COURSE:
                        case TYPE_ACTIVITY:
                            if (array.length() == pageSize) {
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            if (!refreshing) {
                                array = CommonUtils.mergeJsonArrays(classListAdapter.getData(), array);
                            }
                            classListAdapter.setData(array);
                            break;
                    }

                    // For the list tabs the empty state is only checked after a refresh, so an
                    // empty load-more page leaves the existing items and no empty message.
                    if(refreshing && pageType != TYPE_GOODS) {
                        if (array == null || array.length() == 0) {
                            nullLayout.setVisibility(View.VISIBLE);
                        } else {
                            nullLayout.setVisibility(View.GONE);
                        }
                    }

                    // The goods tab checks the adapter's whole content after every reply, so the
                    // empty state shows only when no goods are held at all.
                    if(pageType ==TYPE_GOODS) {
                        if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                            nullLayout.setVisibility(View.VISIBLE);
                        } else {
                            nullLayout.setVisibility(View.GONE);
                        }
                    }
                    break;

                case TaskType_GetDailySubmitFavUserParams:
                    // After the submit request succeeds, the list is reloaded through its own
                    // refresh call before the server's message is shown as a toast.
                    listView.refreshData();
                    showToast(jsonObject.optString("msg"));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root view is inflated here in onCreate, and everything else in this method and the
        // later callbacks assumes it exists.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_search, null);

        // Setup order matters: the null views and list views must be found before setupAdapter
        // attaches adapters to them.
        pageType = getArguments().getInt("pageType");
        setupNullView();
        setupViews();
        setupAdapter();

        // The goods tab shows its spinner and requests page 1 directly, because the field defaults
        // already give page 1. The other tabs start through the list's own refresh call.
        if(pageType == TYPE_GOODS){
            refreshView.setRefreshing(true);
            loadCurrentPage();
        }else{
            listView.refreshData();
        }
    }



    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        EventType eventType = eventMessage.type;
        switch (eventType){
            // A new search from the host restarts the current tab at page 1 with the host's
            // keyword. The null checks skip the reload if the views have not been found yet.
            case Event_Search:
                keyword = ((CommunitySearchActivity)activity).getKeyword();
                if(pageType == TYPE_GOODS){
                    if(refreshView != null){
                        refreshView.setRefreshing(true);
                        refreshing = true;
                        page = 1;
                        loadCurrentPage();
                    }
                    
                }else{
                    if(listView != null) {
                        listView.refreshData();
                    }
                }
                
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the tab becomes visible, the all, channel, course and activity tabs reload through
        // the list's refresh call, while the article, goods and topic tabs only redraw the data
        // they already hold.
        if(isVisibleToUser){
            switch (pageType){
                case TYPE_ALL:
                    listView.refreshData();
                    break;

                case TYPE_ARTICLE:
                    articleAdapter.notifyDataSetChanged();
                    break;

                case TYPE_GOODS:
                    goodsAdapter.notifyDataSetChanged();
                    break;

                case TYPE_TOPIC:
                    topicAdapter.notifyDataSetChanged();
                    break;

                case TYPE_CHANNEL:
                    listView.refreshData();
                    break;

                case TYPE_COURSE:
                case TYPE_ACTIVITY:
                    listView.refreshData();
                    break;
            }
        }
    }
}

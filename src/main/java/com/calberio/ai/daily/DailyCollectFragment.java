/*
 * Shows one of five collection views chosen by collectType, which must be set through
 * setCollectType before onCreate runs, because onCreate reads it and falls back to Type_Interest
 * when it is null. The interest view loads tag groups and renders them as chips that toggle on
 * tap, and submitTags sends the ids of the checked tags. Every other type gets a paged
 * FullListView whose adapter and loader depend on the type. All requests go through RequestParams
 * with this fragment as the callback, and onResult2 dispatches each response by TaskType. page,
 * refreshing, items and clickedPosition are shared between the list callbacks, the loaders and
 * onResult2.
 */
package com.calberio.ai.daily;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.adapter.DailyAuthorAdapter;
import com.calberio.ai.adapter.DailyTopicAdapter;
import com.calberio.ai.community.ActivityCollectActivity;
import com.calberio.ai.community.adapter.ActivityClassListAdapter;
import com.model.ApiTask.TaskType;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.FlowLayout;
import com.utils.widget.FullListView;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCollectFragment extends BaseFragment {

    /**
     * Type_Interest shows the tag layout; each of the other four picks an adapter in initList and
     * a loader in loadByType.
     */
    public enum CollectType { Type_Interest, Type_Follow, Type_Focus, Type_Collect, Type_Activity }

    FullListView listView;
    BaseListAdapter userAdapter;
    BaseAdapter adapter;

    /**
     * tagGroups holds the tag groups whose tags' checked values are changed in place by taps and
     * read back by submitTags; items is the accumulated list for the paged types.
     */
    JSONArray favUsers, tagGroups, items;
    CollectType collectType;
    /**
     * clickedPosition remembers which row's follow request is in flight so onResult2 can toggle
     * that row; page starts at 1 and is the page the next list request asks for.
     */
    int clickedPosition, page = 1;
    /**
     * Tells showItems whether a list response replaces items (true) or is appended to them
     * (false).
     */
    boolean refreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_collect, null);
        // Falls back to the tag view when setCollectType was not called before onCreate.
        if (collectType == null) {
            collectType = CollectType.Type_Interest;
        }
        // Only the interest type needs setup here; the list types are set up in initList, which
        // returns early for Type_Interest.
        switch (collectType) {
            case Type_Interest: {
                rootView.findViewById(R.id.fav_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.listView).setVisibility(View.GONE);
                loadFavorites();
                break;
            }
        }
        initList();
    }

    private void initList() {
        if (collectType == CollectType.Type_Interest) return;
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more starts off and is turned on by showItems only once a response shows that more
        // items remain.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                // A pull-to-refresh restarts at page 1 and passes true so the response replaces
                // items.
                loadByType(true);
            }

            @Override
            public void onLoadMore() {
                // page is advanced before the request; onResult2 steps it back if this load fails.
                page++;
                loadByType(false);
            }

            @Override
            public void onScrollChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        switch (collectType) {
            case Type_Follow: {
                adapter = new DailyAuthorAdapter(activity);
                ((DailyAuthorAdapter) adapter).setListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        if (items == null || items.length() == 0) return;
                        JSONObject jsonObject = items.optJSONObject(position);
                        if (jsonObject != null) {
                            String authorId = jsonObject.optString("id");
                            // Stored so the follow response toggles the same row; a second tap
                            // before the first response arrives overwrites it.
                            clickedPosition = position;
                            submitFollow(authorId);
                        }
                    }
                });
                break;
            }
            case Type_Focus: {
                adapter = new DailyTopicAdapter(activity);
                break;
            }
            case Type_Collect: {
                adapter = new DailyArticleAdapter(activity);
                break;
            }
            case Type_Activity: {
                adapter = new ActivityClassListAdapter(activity);
                break;
            }
        }
        listView.setAdapter(adapter);
        listView.autoRefresh();
    }

    private void loadFavorites() {
        ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> taskParams = RequestParams.dailyTagsParams(false, true);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void renderTags() {
        if (tagGroups == null || tagGroups.length() == 0) return;
        LinearLayout flowlayout = (LinearLayout) rootView.findViewById(R.id.layout_flow);
        // Cleared first so a repeated tag response does not stack the groups twice.
        flowlayout.removeAllViews();
        for (int i = 0 ; i < tagGroups.length() ; i++) {
            JSONObject jsonObject = tagGroups.optJSONObject(i);
            if (jsonObject == null) continue;
            View itemView = View.inflate(activity,R.layout.layout_daily_interest_item, null);
            TextView title = (TextView) itemView.findViewById(R.id.tv_tag_type);
            title.setText(jsonObject.optString("name"));
            final FlowLayout flowLayout = (FlowLayout) itemView.findViewById(R.id.flowlayout);
            // The adapter keeps this array, so taps change the same objects that tagGroups holds
            // and submitTags later reads.
            final JSONArray tags = jsonObject.optJSONArray("tags");
            flowLayout.setAdapter(new FlowLayout.TagAdapter() {
                @Override
                public void onItemClick(int position) {
                    JSONObject tagItem = tags.optJSONObject(position);
                    // A tag whose checked value is "1" becomes "2", and any other value, including
                    // a missing one, becomes "1".
                    String checked = tagItem.optString("checked").equalsIgnoreCase("1") ? "2" : "1";
                    try {
                        tagItem.put("checked", checked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Redraws the chips so getItem picks up the new checked value.
                    flowLayout.refreshItems();
                    // Also sets a flag on the host activity, for whichever of the two activity
                    // types it is.
                    if (activity instanceof ActivityCollectActivity) {
                        ((ActivityCollectActivity) activity).fromDailyTab = true;
                    }
                    if (activity instanceof DailyCollectActivity) {
                        ((DailyCollectActivity) activity).inFragmentMode = true;
                    }
                }

                @Override
                public FlowLayout.TagItem getItem(int i) {
                    JSONObject tagItem = tags.optJSONObject(i);
                    FlowLayout.TagItem item = new FlowLayout.TagItem();
                    int normalTextColor = Color.parseColor("#969696");
                    int normalBackgroundColor = Color.parseColor("#E8E9E8");
                    int selectedTextColor = Color.WHITE;
                    int selectedBackgroundColor = Color.parseColor("#8EC03C");
                    // Only the string "1", ignoring case, counts as checked, which matches the
                    // toggle in onItemClick.
                    boolean checked = tagItem.optString("checked").equalsIgnoreCase("1");
                    item.textColor = checked ? selectedTextColor : normalTextColor;
                    item.backgroundColor = checked ? selectedBackgroundColor : normalBackgroundColor;
                    item.text = tagItem.optString("name");
                    return item;
                }

                @Override
                public int getCount() {
                    return tags == null ? 0 : tags.length();
                }
            });
            // Corner radius of 10dp and padding of 10dp left and right and 5dp top and bottom,
            // converted to pixels.
            flowLayout.setCornerRadius(DensityUtils.dp2px(activity, 10.0F));
            flowLayout.setPadding(DensityUtils.dp2px(activity, 10.0F),
                    DensityUtils.dp2px(activity, 5.0F),
                    DensityUtils.dp2px(activity, 10.0F),
                    DensityUtils.dp2px(activity, 5.0F));
            flowLayout.refreshItems();
            flowlayout.addView(itemView);
        }
    }

    private void loadAuthors() {
        HashMap<String, Object> taskParams = RequestParams.buildDailyAuthorListParams(page, null, null, false ,false);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadTopics() {
        HashMap<String, Object> taskParams = RequestParams.buildDailyClassListParams(page, null, null, true,false);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadArticles() {
        HashMap<String, Object> taskParams = RequestParams.dailyFavArticleListParams(page, null, null, null,true);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadCurriculum() {
        HashMap<String, Object> taskParams = RequestParams.buildCollectCurriculumParams(page);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadByType(boolean reload) {
        // Recorded here because showItems reads it when the response arrives to choose between
        // replace and append.
        refreshing = reload;
        // Type_Interest has no case, so nothing is loaded for it.
        switch (collectType) {
            case Type_Focus: {
                loadTopics();
                break;
            }
            case Type_Follow: {
                loadAuthors();
                break;
            }
            case Type_Collect: {
                loadArticles();
                break;
            }
            case Type_Activity:
                loadCurriculum();
                break;
        }
    }

    private void submitFollow(String aIds) {
        // Opens the loading dialog that onResult2 removes.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String,Object> taskParams = RequestParams.buildDailySubmitFavUserParams(aIds);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    /**
     * Collects the id of every tag whose checked value is "1" across all groups and sends them in
     * one request.
     */
    public void submitTags() {
        if (tagGroups == null || tagGroups.length() == 0) return;
        // Ids are joined with a trailing comma, e.g. checked ids 3 and 7 give "3,7,"; when no tag
        // is checked the request is still sent with req left empty.
        String req = "";
        for (int i = 0 ; i < tagGroups.length() ; i++) {
            JSONObject group = tagGroups.optJSONObject(i);
            if (group == null) continue;
            JSONArray tags = group.optJSONArray("tags");
            if (tags == null || tags.length() == 0) continue;
            for (int j = 0 ; j < tags.length() ; j++) {
                JSONObject tagItem = tags.optJSONObject(j);
                if (tagItem.optString("checked").equalsIgnoreCase("1")) {
                    req += (tagItem.optString("id") + ",");
                }
            }
        }
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String,Object> taskParams = RequestParams.dailySubmitTagsParams(req);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    /**
     * Has to be called before onCreate; a later change does not rebuild the views or the adapter.
     */
    public void setCollectType(CollectType type) {
        collectType = type;
    }

    private void showItems(int total, JSONArray list) {
        if (refreshing) {
            // A refresh replaces the list with the first page.
            items = list;
        } else {
            // A load-more appends the new page through CommonUtils.mergeJsonArrays.
            items = CommonUtils.mergeJsonArrays(items, list);
        }
        // Load-more stays enabled only while fewer items than total are held, e.g. total 25 with
        // 20 items keeps it on and 25 items turns it off; a missing total reads as 0 and turns it
        // off.
        if (items == null || items.length() >= total) {
            listView.setRemoreable(false);
        } else {
            listView.setRemoreable(true);
        }
        // The empty message defaults to tip_null_collect, which Type_Follow keeps; the other list
        // types get content_message_null filled with the name of their content.
        if (items == null || items.length() == 0) {
            String desc = getString(R.string.tip_null_collect);
            if (collectType == CollectType.Type_Collect) {
                desc = getString(R.string.content_message_null, getString(R.string.daily));
            }
            if (collectType == CollectType.Type_Activity) {
                desc = getString(R.string.content_message_null, getString(R.string.activity_course));
            }
            if (collectType == CollectType.Type_Focus) {
                desc = getString(R.string.content_message_null, getString(R.string.atopic));
            }
            ((TextView) rootView.findViewById(R.id.goods_null)).setText(desc);
            rootView.findViewById(R.id.null_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.null_layout).setVisibility(View.GONE);
        }
        adapter.setData(items);
    }

    @Override
    public void onResult2(TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // Responses that arrive after the fragment has lost its activity are ignored.
        if (activity != null) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
            // An error does not return early. The object is then not a JSONObject, so the list,
            // follow and submit-tags cases skip their work.
            if (obj instanceof Error) {
                showToast(((Error) obj).getMessage());
                // A failed load-more asks for the same page again next time.
                if (!refreshing && page > 1 && taskType != TaskType.TaskType_GetDailySubmitFavUserParams) {
                    page--;
                }
            }
            // listView is null in the interest view because initList returned early.
            if (listView != null) {
                listView.onRefreshComplete();
            }
            JSONObject jsonObject;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            } else {
                jsonObject = null;
            }
            switch (taskType) {
                case TaskType_GetDailyFavUsersParams: {
                    if (jsonObject != null) {
                        favUsers = jsonObject.optJSONArray("data");
                        userAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case TaskType_GetDailyTagsParams: {
                    if (jsonObject != null) {
                        // Tag groups arrive under "list", and renderTags rebuilds the chips from
                        // them.
                        tagGroups = jsonObject.optJSONArray("list");
                        renderTags();
                    }
                    break;
                }
                case TaskType_GetDailyFavArticleListParams:
                case TaskType_GetDailyClassListParams:
                case TaskType_GetDailyAuthorListParams:
                // All four paged list types share the total/list response shape that showItems
                // handles.
                case TaskOrMethod_Activity_Collect_Curriculum: {
                    if (jsonObject != null) {
                        showItems(jsonObject.optInt("total"), jsonObject.optJSONArray("list"));
                    }
                    break;
                }
                case TaskType_GetDailySubmitFavUserParams: {
                    if (jsonObject != null && adapter != null) {
                        // Returns from onResult2 altogether when no list is held.
                        if (items == null || items.length() <= 0) return;
                        JSONObject item = items.optJSONObject(clickedPosition);
                        if (item != null) {
                            try {
                                // Flips the clicked row's followed value between "1" and "2", the
                                // same way tags are toggled.
                                item.put("followed", item.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.setData(items);
                        showToast(jsonObject.optString("msg"));
                        // Posts Event_Tags on the default EventBus with this fragment's class as
                        // the sender.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
                    }
                    break;
                }
                case TaskType_GetDailySubmitTagsParams: {
                    if (jsonObject != null) {
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
                        // After the tags are saved, the host activity is closed.
                        activity.finish();
                    }
                    break;
                }
            }
        }
    }

}

/*
 * Shows one campaign inside a fragment, either as an introduction built from a JSON object or as a
 * paged list of class members fetched from the server. The host must call setViewType, and
 * setDetailData or setQueryId, before onCreate, because onCreate reads them once to choose and
 * build the single content view placed into the frame. Member requests are started by loadMembers
 * with this fragment as the callback. onResult2 then replaces or extends memberList depending on
 * isRefresh and advances pageIndex.
 */
package com.calberio.ai.campaign;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.attendance.StudentProfileActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignDetailFragment extends BaseFragment {
    private FrameLayout contentFrame;
    /**
     * Null leaves the content frame empty, since onCreate builds nothing for an unset type.
     */
    private CampaignViewType viewType = null;
    private JSONObject detailData = null;
    private View contentView;
    private String queryId = "";
    /**
     * Rows of the member list; null until the first response, and while null the adapter reports
     * zero rows.
     */
    private JSONArray memberList;
    private BaseListAdapter adapter;
    private FullListView listView;
    /**
     * Next server page to request, starting at 1; reset on pull-to-refresh and advanced only after
     * a full page arrives.
     */
    private int pageIndex = 1;
    /**
     * Tells onResult2 whether a response replaces memberList (true) or is appended to it (false).
     */
    private boolean isRefresh = true;
    /**
     * 创建活动介绍视图
     */
    private View createDetailView() {
        contentView = View.inflate(activity, R.layout.view_campaign_detail, null);
        if(detailData!=null){
            // The date line is hidden with INVISIBLE rather than GONE when either end of the range
            // is missing, so it keeps its space in the layout.
            if (TextUtils.isEmpty(detailData.optString("start_date")) || TextUtils.isEmpty(detailData.optString("end_date"))) {
                contentView.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) contentView.findViewById(R.id.tv_camp_date)).setText(String.format(getString(R.string.campaignlist_start_end_date), detailData.optString("start_date"), detailData.optString("end_date")));
                contentView.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
            }
            // Each optional section is hidden together with its companion view when its field is
            // empty; optString also yields an empty string for a missing key, so absent and blank
            // fields are treated alike.
            if(detailData.optString("teacher_names").equals("")){
                contentView.findViewById(R.id.ll_camp_teacher).setVisibility(View.GONE);
                contentView.findViewById(R.id.v_camp_teacher).setVisibility(View.GONE);
            }
            if(detailData.optString("class_num").equals("")){
                contentView.findViewById(R.id.ll_camp_num).setVisibility(View.GONE);
                contentView.findViewById(R.id.v_camp_num).setVisibility(View.GONE);
            }
            if(detailData.optString("detail").equals("")){
                contentView.findViewById(R.id.ll_camp_detail).setVisibility(View.GONE);
                contentView.findViewById(R.id.v_camp_detail).setVisibility(View.GONE);
            }
            ((TextView) contentView.findViewById(R.id.tv_camp_ability)).setText(detailData.optString("abilitys_names"));
            ((TextView) contentView.findViewById(R.id.tv_camp_num)).setText(detailData.optString("class_num"));
            ((TextView) contentView.findViewById(R.id.tv_camp_teacher)).setText(detailData.optString("teacher_names"));
            ((TextView) contentView.findViewById(R.id.tv_camp_detail)).setText(detailData.optString("detail"));
        }
        return contentView;
    }

    /**
     * 创建班级成员视图
     */
    private View createMemberView() {
        // Assigned to the shared contentView field, as createDetailView also does; onCreate builds
        // only one of the two per fragment.
        contentView = View.inflate(activity, R.layout.view_campaign_member, null);
        listView = (FullListView) contentView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1 and marks the response as a replacement.
                isRefresh = true;
                pageIndex = 1;
                loadMembers();
            }
            @Override
            public void onLoadMore() {
                // Load-more keeps pageIndex as it is, since onResult2 already advanced it after
                // the previous full page.
                isRefresh = false;
                loadMembers();
            }
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onStateChanged(int i) {
            }
        });
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return memberList == null ? 0 : memberList.length();
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = (convertView == null)? View.inflate(CampaignDetailFragment.this.activity, R.layout.item_campaign_remeber, null):convertView;
                final JSONObject item = memberList.optJSONObject(position);
                ImageLoader2.loadImage(item.optString("head_img"), (ImageView)view.findViewById(R.id.iv_icon), 2);
                ((TextView)view.findViewById(R.id.tv_name)).setText(item.optString("name"));
                ((TextView)view.findViewById(R.id.tv_classname)).setText(item.optString("classno"));
                // A new listener is set on every bind, so a recycled row always opens the profile
                // of the member it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The member's whole JSON text and its userid are handed to
                        // StudentProfileActivity.createIntent.
                        Intent intent = StudentProfileActivity.createIntent(CampaignDetailFragment.this.activity, item.toString(), item.optString("userid"), 0);
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        // The first page is requested as soon as the list is built, with isRefresh still at its
        // initial true.
        loadMembers();
        return contentView;
    }
    /**
     * 加载班级成员
     */
    public void loadMembers() {
        // Only a refresh starts the list's refresh indicator; load-more leaves it alone.
        if(isRefresh){
            listView.startRefresh();
        }
        // The response arrives in onResult2 because this fragment is passed as the task callback.
        RequestParams.getInstance(activity).startTask(RequestParams.campaignMemberListParams(queryId,pageIndex), this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_campaign_detail, null);
        contentFrame = (FrameLayout)rootView.findViewById(R.id.fl_content);
        // Builds exactly one content view from viewType; changing the setters after this point
        // does not rebuild the shown view.
        if(viewType!=null){
            if(viewType==CampaignViewType.Type_CampDetail){
                contentFrame.addView(createDetailView(),new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            }else if(viewType==CampaignViewType.Type_CampMember){
                contentFrame.addView(createMemberView(),new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }
    public void setViewType(CampaignViewType type){
        this.viewType = type;
    }
    public void setDetailData(JSONObject data) {
        this.detailData = data;
    }
    @Override
    public void onResult2(ApiTask.TaskType t, Object data) {
        super.onResult2(t, data);
        // An error shows its message and stops the refresh indicator before returning early.
        if (data instanceof Error) {
            showMessage(((Error) data).getMessage());
            listView.stopRefresh();
            return;
        } else {
            JSONObject item = data instanceof JSONObject ? (JSONObject)data : null;
            switch (t) {
                case TaskType_CompaignMemberList:
                    if (item != null) {
                        JSONArray list = item.optJSONArray("list");
                        // A page shorter than 20 entries, or a missing list, is taken as the last
                        // page: load-more is disabled and pageIndex stays. Example: page 1 with 20
                        // members sets memberList, pageIndex becomes 2 and more is allowed; page 2
                        // with 7 members is merged into 27 rows and more is switched off.
                        if(list == null || list.length()<20){
                            if(isRefresh){
                                memberList = list;
                            }else {
                                memberList = DialogUtils.mergeArrays(memberList, list);
                            }
                            listView.setRemoreable(false);
                        }else {
                            if(isRefresh){
                                memberList = list;
                            }else {
                                memberList = DialogUtils.mergeArrays(memberList, list);
                            }
                            // Advancing only after a full page means the next load-more asks for
                            // the following page.
                            pageIndex++;
                            listView.setRemoreable(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        // Reached for every non-error result, including other task types, so the indicator stops
        // whatever arrived.
        listView.stopRefresh();
    }
}

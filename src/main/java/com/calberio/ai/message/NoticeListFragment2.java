/*
 * Shows a notice list whose header tab bar picks a notice-type filter, fetches notices through
 * RequestParams, and opens a detail screen when a row is tapped. Selecting a tab sets noticeType,
 * cancels any pending notice request and calls refreshList, which checks the first student's
 * purviews before starting a request; onResult2 then replaces or appends the JSON list in messages
 * and notifies the adapter. The messages array and noticeType are shared by the adapter, the click
 * handler, load-more and the read-marking event handler. User type 1 gets its own tab titles, cell
 * class and filter mapping, and sends no group id.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.widget.MessageCellView;
import com.calberio.ai.widget.MsgStuCell;
import com.calberio.ai.widget.TeacherNoticeCell;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.Logger;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListFragment2 extends MessageListPage {
    TabBarView tabBar;
    /**
     * Comma-separated filter sent with each notice request; "2" is what the first tab maps to for
     * both user types, so it agrees with selectTab(0) below.
     */
    String noticeType="2";

    @Override
    public View createTabContainer() {
        // User type 1 gets the teacher tab titles; any other value falls back to the student
        // titles.
        if (RequestParams.getInstance(activity).getUserType() == 1) {
            barTitles = getResources().getStringArray(R.array.noticebar_tea_names);
        } else {
            barTitles = getResources().getStringArray(R.array.noticebar_stu_names);
        }
        return super.createTabContainer();
    }

    @Override
    public View createHeaderView() {
        ViewGroup layout  = (ViewGroup) View.inflate(activity, R.layout.listcell_msg_type2, null);
        ((ImageView)layout.findViewById(R.id.image_top_bg)).setImageResource(R.drawable.bg_replyslip);
        // Compares the runtime class name, so the header is hidden only for this exact class and
        // stays visible in any subclass.
        if (getClass().getName().equals(NoticeListFragment2.class.getName()))
        {
            layout.setVisibility(View.GONE);
        }
        return layout;
    }

    @Override
    public void setupListAdapter() {


        // Uses the same user-type rule as createTabContainer; the tab adapter below reads
        // tabTitles by position, so it must be set before the adapter is attached.
        tabTitles =getResources().getStringArray( RequestParams.getInstance(activity).getUserType()==1? R.array.noticebar_tea_names:R.array.noticebar_stu_names);
        View headView = View.inflate(activity, R.layout.listhead_notice, null);
        tabBar = (TabBarView)headView.findViewById(R.id.tabBarView);
        // For this exact class the head view wraps its content, its background, logo and tab bar
        // are hidden, and the list gets 40 dp of top padding; subclasses instead get a fixed 233
        // dp header with the tab bar left visible.
        if (getClass().getName().equals(NoticeListFragment2.class.getName()))
        {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT);
            headView.setLayoutParams(params);

            headView.findViewById(R.id.image_top_bg).setVisibility(View.GONE);

            View imageLogo  = headView.findViewById(R.id.image_top_logo);
            imageLogo.setVisibility(View.GONE);

            View tabView = headView.findViewById(R.id.tabBarView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            tabView.setLayoutParams(layoutParams);
            tabBar.setVisibility(View.GONE);
            listView.setPadding(0, DensityUtils.dp2px(activity,40),0,0);
        }
        else {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtils.dp2px(activity,233));
            headView.setLayoutParams(params);
        }
        // Unselected tabs show black text with the underline hidden, selected tabs use a blue text
        // colour and show the line; both reuse convertView when one is given.
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(activity,R.layout.item_tab_line,null);
                }
                ViewGroup conv = (ViewGroup) convertView;
                TextView tvName = (TextView) conv.findViewById(R.id.text_name);
                tvName.setText(tabTitles[position]);
                ((TextView) conv.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
                conv.findViewById(R.id.line).setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(activity,R.layout.item_tab_line,null);
                }
                ViewGroup conv = (ViewGroup) convertView;
                TextView tvName = (TextView) conv.findViewById(R.id.text_name);
                tvName.setText(tabTitles[position]);
                ((TextView) conv.findViewById(R.id.text_name)).setTextColor(Color.argb(255,74,144,226));

                conv.findViewById(R.id.line).setVisibility(View.VISIBLE);
                return convertView;
            }

            @Override
            public void onTabStateChanged(View tab, boolean selected) {


            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
            // Teacher tabs map positions 0, 1 and 2 to "2", "0,1" and "3"; other users have two
            // tabs mapping to "2" and "3". An unmapped position leaves noticeType unchanged.
            if(RequestParams.getInstance(activity).getUserType()==1) {
                switch (position) {
                    case 0:
                        noticeType="2";
                        break;
                    case 1:
                        noticeType="0,1";
                        break;
                    case 2:
                        noticeType="3";
                        break;
                }
            }else {
                if(position==0) {
                    noticeType = "2";
                }
                else if(position==1)
                {
                    noticeType="3";
                }
            }
                // Cancels this fragment's in-flight notice request so a late reply for the old
                // filter cannot land in the new list, then resets the list's load state before
                // reloading.
                RequestParams.getInstance(activity).cancelRequest(ApiTask.TaskType.TaskType_Notice,NoticeListFragment2.this);
                listView.resetLoadState();
               refreshList();

            }
        });

        // Selects the first tab so it is drawn as selected; noticeType already holds its value
        // "2".
        tabBar.selectTab(0,false);
        listView.addHeaderView(headView);

        listView.setAdapter(adapter=new BaseAdapter() {
            final int firstType = 0;
            final int secondType = 1;
            @Override
            public int getCount() {
                // The row count follows messages, and a null array yields an empty list.
                return messages==null?0:messages.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }


            @Override
            public View getView(int position, View cv, ViewGroup parent) {
                // New rows get a teacher or student cell whose created view carries the
                // MessageCellView in its tag; recycled rows keep theirs, and every row is rebound
                // on each call.
                if(cv==null)
                {
                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                        cv = new TeacherNoticeCell(activity, null,
                                NoticeListFragment2.this, R.layout.listcell_msg_type1, null).createView();
                    }
                    else {
                        cv = new MsgStuCell(activity, null,
                                NoticeListFragment2.this, R.layout.listcell_msg_type1, null).createView();
                    }
                }
                {
                    MessageCellView cell = (MessageCellView)cv.getTag();
                    // Gives the cell both its item and the item before it, with null for the first
                    // row.
                    cell.bindItem(messages.optJSONObject(position), position>0?messages.optJSONObject(position-1):null, position,
                            true,true);
                }
                return cv;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if(messages!=null&&position != 0)
                {

                    // The header takes list position 0, so list position 1 maps to messages index
                    // 0. The chosen item is stored as the channel in RequestParams before
                    // NoticeDetailActivity starts.
                    JSONObject item = messages.optJSONObject(position-1);
                    RequestParams.getInstance(activity).setChannel(item);
                    Intent intent = new Intent(activity, NoticeDetailActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tab container is built again here to reach its back button, which is hidden when
        // hasActivityType is false.
        View tabContainer = createTabContainer();

        if (!hasActivityType) {
            tabContainer.findViewById(R.id.btn_back).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabSelected(int index) {
        super.onTabSelected(index);
        // Keeps the tab bar's selection in step with the page's tab index.
        tabBar.selectTab(index);

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        if(activity == null) {
            return;
        }
        // An Error result shows its message and stops the loading indicator without touching
        // messages.
        if(result instanceof Error) {
            showMessage(((Error)result).getMessage());
            listView.stopLoading();
            return;
        }
        switch (taskType) {
            case TaskType_Notice:{
                if(result instanceof JSONObject)
                {
                    try {
                        JSONArray arr = ((JSONObject) result).optJSONArray("list");
                        // The list is replaced, with more loading re-enabled, when nothing has
                        // loaded yet or the list's state is 101; otherwise a non-empty page is
                        // appended via mergeJsonArrays, and an empty or missing page turns further
                        // loading off. Example: 20 loaded items plus a 10-item page gives 30 rows.
                        if (messages==null || listView.getCurrentState() == 101) {

                            messages = arr;
                            listView.setRemoreable(true);
                        } else if (arr != null && arr.length() != 0) {
                            messages = DialogUtils.mergeJsonArrays(messages, arr);
                        } else {
                            listView.setRemoreable(false);
                        }
                        updateHeaderVisibility();
                        adapter.notifyDataSetChanged();
                        Logger.info("mContentList==="+messages);
                    }catch (Exception e)
                    {

                    }
                    // Runs even when parsing threw, so the empty view tracks whatever messages
                    // holds afterwards.
                    if(messages != null && messages.length() > 0) {
                        listView.setNoneViewVisibility(View.GONE);
                    } else {
                        listView.setNoneViewVisibility(View.VISIBLE);
                    }
                }
            }	break;

            default:
                break;
        }
        // Loading stops for every non-Error result, including task types other than notices.
        listView.stopLoading();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_AgendaMsgRead: {
                // event.data is cast to JSONObject, so this event must carry one.
                markNoticeRead((JSONObject)event.data);
            }	break;
            case Event_Change_Dept:
                refreshList();
                break;

        }

    }


    /**
     * Finds the first loaded message whose id equals the event's id ignoring case, marks it read,
     * and sets its item's student_status to 2 for notice_type 1 and to 1 otherwise; a status of 3
     * in the event's own item wins. Example: notice_type 0 with event status 3 ends at 3. The
     * adapter is then notified so the row redraws.
     */
    private void markNoticeRead(JSONObject msg) {
        if(messages == null || msg == null) {
            return;
        }

        for(int i = 0; i < messages.length(); i ++) {
            JSONObject m = messages.optJSONObject(i);
            if(m.optString("id").equalsIgnoreCase(
                    msg.optString("id"))) {
                JSONObject item = m.optJSONObject("item");
                try {
                    m.put("is_read", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    m.put("is_read", 1);
                    if(item.optInt("notice_type") == 1) {
                        item.put("student_status", 2);
                    } else {
                        item.put("student_status", 1);
                    }
                    JSONObject temp = msg.optJSONObject("item");
                    if(temp != null && temp.optInt("student_status") == 3) {
                        item.put("student_status", 3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @Override
    public void refreshList() {
        // Returns without any request when the stored user has no students; only the first
        // student's purviews are consulted.
        JSONObject info = RequestParams.getInstance(activity).loadUserInfo();

        JSONArray stuInfos = info.optJSONArray("students");
        if (stuInfos == null || stuInfos.length() == 0) {
            return;
        }
        JSONObject purviews=null;
        JSONObject studentInfo = stuInfos.optJSONObject(0);
        if (studentInfo != null)
            purviews = studentInfo.optJSONObject("purviews");

        ViewGroup viewNone;
        // The empty view is inflated once and stored on the list; later calls reuse it.
        if(listView.getNoneView()==null)
        {
            viewNone = (ViewGroup)View.inflate(activity,R.layout.none_data,null);
            listView.setNoneView(viewNone);
            ((ImageView) viewNone.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
            ((TextView)viewNone.findViewById(R.id.text_none)).setText(getString(R.string.message_no_notice));
        }
        else {
            viewNone = (ViewGroup) listView.getNoneView();
        }
        // A notice purview of "2" swaps the empty view's text for a closed-notice message, hides
        // the list and returns before any request; any other value restores the default icon and
        // text.
        if (purviews != null && purviews.optString("notice").equals("2")) {
            (viewNone.findViewById(R.id.image_none)).setVisibility(View.GONE);

            ((TextView) viewNone.findViewById(R.id.text_none)).setText(getString(R.string.close_no_notice));

            viewNone.setVisibility(View.VISIBLE);
            listView.getlisetView().setVisibility(View.GONE);
            onUserVisibleChanged(true);
            return;
        }
        else {
            (viewNone.findViewById(R.id.image_none)).setVisibility(View.VISIBLE);
            listView.getlisetView().setVisibility(View.VISIBLE);
            ((ImageView) viewNone.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
            ((TextView) viewNone.findViewById(R.id.text_none)).setText(getString(R.string.message_no_notice));
        }
        onUserVisibleChanged(false);
        super.refreshList();
        // Teacher requests send a null group id; other users send the launching intent's groupsId
        // extra as a string, "0" when absent. The last argument is 0 for a fresh load.
        if(RequestParams.getInstance(activity).getUserType() == 1) {
            if(noticeType==null) {
                noticeType = "2";
            }
            RequestParams.getInstance(activity).startTask(RequestParams.noticeParams(noticeType, null,0), this);
        } else {
            RequestParams.getInstance(activity).startTask(RequestParams.noticeParams(noticeType,""+activity.getIntent().getIntExtra("groupsId",0),0), this);
        }
    }

    @Override
    public void onLoadMore(int level) {
        // Uses the same filter and group rule as refreshList, passing level where refreshList
        // passes 0.
        RequestParams.getInstance(activity).startTask(RequestParams.noticeParams(noticeType,
                RequestParams.getInstance(activity).getUserType() == 1 ? null : ""+activity.getIntent().getIntExtra("groupsId",0),level),this);
    }


}

/*
 * Shows the instant-message list on top of the shared message list page, with keyword search,
 * paging, read receipts and a button to compose a new message. refreshList and onLoadMore both
 * start the IM list task with the current keyword. onResult2 then either replaces messages or
 * appends the new page, and toggles load-more and the empty view. For users whose type is not 1,
 * onVisibleRangeChanged collects unread items into pendingItems and sends their ids; the
 * AgendaRead reply marks those same items read. Composing opens AddNewMessageActivity with request
 * code 1011, and an OK result for that code reloads the list.
 */
package com.calberio.ai.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.agenda.HomeWorkActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.PopListWindow;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImMessageFragment extends MessageListPage {


    /**
     * Search text sent as params_keyword with both first-page and load-more requests; the search
     * box and search button set it, trimmed, before a refresh starts.
     */
    String keyword = "";
    @Override
    public void onResult2(ApiTask.TaskType type, Object content) {
        super.onResult2(type, content);
        // Results that arrive after the fragment has lost its activity are dropped before any view
        // is touched.
        if (activity == null) return;

        // An error shows its message and stops the refresh indicator, returning before any list
        // data changes.
        if (content instanceof Error) {
            showMessage(((Error)content).getMessage());
            this.listView.stopRefresh();
            return;
        }
        switch (type) {
            case TaskType_IM:
                if (content instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject)content;
                        JSONArray arr = jsonObject.optJSONArray("list");
                        // Replace the list when nothing is loaded yet or the list reports state
                        // 101, and re-enable load-more; otherwise this is a further page, and an
                        // empty page turns load-more off instead of appending.
                        if (this.messages == null || this.listView.getCurrentState() == 101) {
                            this.messages = arr;
                            listView.setRemoreable(true);
                        } else {
                            if (arr == null || arr.length() == 0) {
                                listView.setRemoreable(false);
                            } else {
                                this.messages = DialogUtils.mergeJsonArrays(this.messages, arr);
                            }
                        }
                        updateHeaderVisibility();
                        this.adapter.notifyDataSetChanged();
                        Logger.info("mContentList===" + this.messages);
                    } catch (Exception e) {

                    }

                    // Runs even if parsing above threw, so the empty view follows whatever
                    // messages holds now.
                    if (messages == null || messages.length() <= 0) {
                        listView.setNoneViewVisibility(View.VISIBLE);
                    } else {
                        listView.setNoneViewVisibility(View.GONE);
                    }
                }
                break;

            // The reply echoes the sent "ids", and markItemsRead applies them to pendingItems from
            // the last visible-range change. This case returns instead of breaking, so this
            // background request never stops the list's refresh indicator.
            case TaskType_AgendaRead:
                if (content instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject)content;
                        String idStr = jsonObject.optString("ids");
                        RequestParams.markItemsRead(idStr, pendingItems);
                    } catch (Exception e) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                }
                return;
        }
        // Reached after IM results and any task type not handled above.
        this.listView.stopRefresh();
    }

    @Override
    public View createTabContainer() {
        // User type 1 gets the admin_group_names tab labels and every other type gets group_names;
        // tabLabels is set before delegating to the base container.
        if (RequestParams.getInstance(activity).getUserType() == 1) {
            tabLabels = getResources().getStringArray(R.array.admin_group_names);
        } else {
            tabLabels = getResources().getStringArray(R.array.group_names);
        }
        return super.createTabContainer();
    }

    @Override
    public View createHeaderView() {
        // Reuses a message cell layout as the header with its content area hidden; onCreate fills
        // its logo and group name.
        View headerView = View.inflate(activity, R.layout.listcell_msg_type2, null);
        headerView.findViewById(R.id.content_layout).setVisibility(View.GONE);
        return headerView;
    }

    public void setupListAdapter(){
        super.setupListAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()   {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The click position indexes messages directly. data_type 1 stores the item as the
                // current channel and opens NoticeDetailActivity, 3 passes the whole item as "js",
                // and 6 passes its "id". Any other type leaves intent null, so nothing opens.
                JSONObject data = messages.optJSONObject(position);
                Intent intent = null;
                switch (data.optInt("data_type")) {
                case 1:
                    RequestParams.getInstance(activity).setChannel(data);
                    intent = new Intent(activity, NoticeDetailActivity.class);
                    break;
                case 3:
                    intent = new Intent(activity, HomeWorkActivity.class);
                    intent.putExtra("js", data.toString());
                    break;
                case 6:
                    intent = new Intent(activity, DiaryDetailActivity.class);
                    intent.putExtra("id", data.optString("id"));
                    break;
                }
                if (intent != null) startActivity(intent);
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1011, the code used to open AddNewMessageActivity,
        // reloads the list.
        if (resultCode == Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 1011) {
                refreshList();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View tabView = createTabContainer();
        // The back button is hidden unless hasActivityType is set.
        if (!this.hasActivityType) {
            tabView.findViewById(R.id.btn_back).setVisibility(View.GONE);
        }

        // The school logo and name are filled only when there is no school, or the school's type
        // is 1.
        if (this.school == null || (this.school != null && this.school.optInt("type") == 1)) {
            ImageView thumbnailView = headerView.findViewById(R.id.image_top_logo);
            TextView textView = headerView.findViewById(R.id.text_group_name);

            JSONObject user = RequestParams.getInstance(activity).getCurrentUser();

            if (thumbnailView != null && user != null) {
                // The logo gets 2dp padding on each side and is center-cropped before the
                // school_icon image is loaded into it.
                thumbnailView.setPadding(DensityUtils.dpToPx(this.activity, 2), DensityUtils.dpToPx(this.activity, 2), DensityUtils.dpToPx(this.activity, 2), DensityUtils.dpToPx(this.activity, 2));
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String logoUrl = user.optString("school_icon");
                String sn = user.optString("school_name");
                ImageLoader2.loadImage(logoUrl, thumbnailView, 2);
            }

            // For userLevel 1 the name comes from loadUserInfo, otherwise from the current user;
            // in both cases only when school is null.
            if (this.userLevel == 1) {
                JSONObject schoolInfo = com.model.RequestParams.getInstance(activity).loadUserInfo();
                if (schoolInfo != null && this.school == null) {
                    textView.setText(schoolInfo.optString("school_name"));
                }
            } else {
                if (user != null && this.school == null) {
                    textView.setText(user.optString("school_name"));
                }
            }
        }

        ViewGroup noneView = (ViewGroup) View.inflate(activity, R.layout.none_data, null);
        // The cast below relies on setNoneView having given the view FrameLayout layout params;
        // the view is pushed 200dp down and shows the no-IM icon and text.
        listView.setNoneView(noneView);
        ((FrameLayout.LayoutParams)noneView.getLayoutParams()).topMargin = DensityUtils.dpToPx(activity, 200);
        ((ImageView)noneView.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
        ((TextView)noneView.findViewById(R.id.text_none)).setText(getString(R.string.message_no_im));

        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For user type 1, popItems is rebuilt on each click with the user's own
                    // school first. Without a linked teacher the composer opens directly with type
                    // 1. Otherwise an "all schools" entry is added and a picker pops up.
                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                        popItems = new JSONArray();
                        popItems.put(getSchoolInfo(false));
                        if (!RequestParams.getInstance(activity).isTeacherLinked()) {
                             Intent i =  new Intent(activity, AddNewMessageActivity.class);
                             i.putExtra("groups_id", RequestParams.getInstance(activity).getSchoolGroupsId());
                             i.putExtra("type", 1);
                             startActivityForResult(i, 1011);
                        } else {
                            popItems.put(getSchoolInfo(true));
                            // The popup is created once and reused; its adapter reads popItems on
                            // every getView, so later clicks see the rebuilt list.
                            if (popWindow == null) {
                                popWindow = new PopListWindow(activity);
                                popWindow.setAdapter(new BaseListAdapter() {
                                    @Override
                                    public int getCount() {
                                        return popItems == null ? 0 : popItems.length();
                                    }

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        if (convertView == null) convertView = View.inflate(activity, R.layout.listcell_function_user_list, null);
                                        JSONObject item = popItems.optJSONObject(position);
                                        if (item != null) {
                                            TextView schoolView = convertView.findViewById(R.id.school);
                                            TextView nameView = convertView.findViewById(R.id.name);
                                            ImageView avatarView = convertView.findViewById(R.id.user_header);
                                            // The own-school entry carries school_icon and loads
                                            // it remotely; the all-schools entry has no icon key,
                                            // so it gets the rounded user_demo_admin bitmap.
                                            if (item.has("school_icon")) {
                                                avatarView.setImageResource(0);
                                                ImageLoader2.loadImage(item.optString("school_icon"), avatarView, ImageLoader2.STYLE_HEAD);
                                            } else {
                                                avatarView.setImageBitmap(ImageLoader2.toRoundBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_demo_admin), 10000));
                                            }
                                            nameView.setText(item.optString("school_name"));
                                            nameView.setTextColor(Color.parseColor("#2a2a2a"));
                                            schoolView.setVisibility(View.GONE);

                                            convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                                            convertView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i =  new Intent(activity, AddNewMessageActivity.class);
                                                    // Row 1 is the all-schools entry, the second item
                                                    // put into popItems, so it opens the composer with
                                                    // linkSchool set.
                                                    if (position == 1) {
                                                        i.putExtra("linkSchool", true);
                                                    }
                                                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                                                        i.putExtra("type", 1);
                                                    }
                                                    i.putExtra("groups_id", RequestParams.getInstance(activity).getSchoolGroupsId());
                                                    startActivityForResult(i, 1011);
                                                    popWindow.dismiss();
                                                }
                                            });
                                        }
                                        return convertView;
                                    }
                                });
                            }
                            popWindow.show(v);
                        }
                    } else {
                        // Users of any other type open the composer without a type extra.
                        Intent i =  new Intent(activity, AddNewMessageActivity.class);
                        i.putExtra("groups_id", RequestParams.getInstance(activity).getSchoolGroupsId());
                        startActivityForResult(i, 1011);
                    }
                }
            });
        }

        listView.setPadding(0, DensityUtils.dpToPx(activity, 90), 0, 0);

        EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#E4E8ED"), 20));
        TextView searchButton = (TextView) rootView.findViewById(R.id.search_btn);
        searchButton.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.WHITE, 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard search action and the search button do the same thing: take the trimmed
        // text, start a refresh and hide the keyboard. Returning true consumes only the search
        // action.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString().trim();
                    listView.startRefresh();
                    DialogUtils.hideKeyboard(activity);
                    return true;
                }
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = searchEdit.getText().toString().trim();
                listView.startRefresh();
                DialogUtils.hideKeyboard(activity);
            }
        });


        TipsDetailPopUpActivity.showTips(activity, "Instant_Message");
    }


    /**
     * Popup created on first use in the compose button handler; popItems is its data, replaced on
     * each click.
     */
    PopListWindow popWindow;
    JSONArray popItems;



    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        // On a department change, clearing messages empties the visible list and makes the next IM
        // result take the replace branch in onResult2.
        if (msg.type == EventType.Event_Change_Dept && adapter != null) {
            messages = null;
            adapter.notifyDataSetChanged();
            refreshList();
        }
    }


    /**
     * With allSchool true, returns an object holding only the localized all_school name. Otherwise
     * it copies name, icon and admin from loadUserInfo, or returns an empty object when there is
     * no stored user info.
     */
    private JSONObject getSchoolInfo(boolean allSchool) {
        JSONObject jo = new JSONObject();
        if (allSchool) {
            JSONObject user = RequestParams.getInstance(activity).getCurrentUser();
            try {
                jo.put("school_name", getString(R.string.all_school));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }
        JSONObject user = RequestParams.getInstance(activity).loadUserInfo();
        if (user == null) return jo;

        try {
            jo.put("school_name", user.optString("school_name"));
            jo.put("school_icon", user.optString("school_icon"));
            jo.put("school_admin", user.optString("school_admin"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }


    public void refreshList() {
        super.refreshList();
        // First page: offset 0, with the current keyword.
        HashMap<String,Object> params = RequestParams.buildImListParams(null, 0);
        params.put("params_keyword", keyword);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Unread items found at the last visible-range change; the AgendaRead reply marks these read.
     */
    ArrayList<JSONObject> pendingItems;

    @Override
    public void onVisibleRangeChanged(int pos1, int pos2) {
        if (RequestParams.getInstance(activity).getUserType()!= 1) {
            // Ids are joined with a trailing comma, so ids 5 and 8 become "5,8,"; with no unread
            // items the string stays empty and no request is sent.
            pendingItems = RequestParams.unreadMessages(messages, pos2);
            String idStr = "";
            for (JSONObject o : pendingItems) {
                idStr += o.optString("id") + ",";
            }
            if (!idStr.isEmpty()) RequestParams.getInstance(activity).startTask(RequestParams.agendaReadParams(idStr), this);
        }
    }

    @Override
    public void onLoadMore(int count) {
        // Same request as refreshList, but the count passed in replaces the 0 offset.
        HashMap<String,Object> params = RequestParams.buildImListParams(null, count);
        params.put("params_keyword", keyword);
        RequestParams.getInstance(activity).startTask(params, this);
    }


    /**
     * The first tab callback is skipped so the search bar keeps its initial visibility; after
     * that, tab 0 shows the search bar and other tabs hide it.
     */
    boolean firstVisit = true;
    @Override
    public void onTabPositionChanged(int newPosition) {
        super.onTabPositionChanged(newPosition);
        if (firstVisit) {
            firstVisit = false;
            return;
        }
        if (newPosition == 0) {
            rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
        }
    }

}

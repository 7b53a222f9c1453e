/*
 * Shows a user's agenda in an expandable list, in one of three modes, and handles the photo and
 * avatar flows started from its rows. onCreate builds the list, the adapter and the empty view,
 * then calls loadAgenda. When the server replies, onResult2 keeps only allowed item types in
 * rawItems, and rebuildList turns them into groups. The `groups` array is shared by the adapter,
 * the group click listener and markAsRead. Idle scrolling stores visible unread items in
 * pendingReadItems, which the later read response consumes. Image work passes through
 * onActivityResult: camera, then crop, then ImageDealActivity; or avatar crop, then upload, then
 * profile update.
 */
package com.calberio.ai.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.FunctionFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.ListViewActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.adapter.AgendaAdapter;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.takepictures.Camera;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullExpandableListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValidFragment is suppressed because of the argument constructor. If the system recreates this
 * fragment through the no-arg constructor, type reads 0 (student agenda), dateFilter is null and
 * callback is null.
 */
@SuppressLint("ValidFragment")
public class AgendaFragment2 extends BaseFragment {
    /**
     * Group list that the adapter, the click listener and markAsRead all index by position.
     * Outside homework mode, index 0 is the header group with data_type -1, which holds the
     * totals. Each agenda result replaces this array, and Event_Update_Agenda from
     * FunctionFragment sets it to null.
     */
    JSONArray groups;
    FullExpandableListView listView;
    int type;//MODE_STUDENT_AGENDA, MODE_TEACHER_AGENDA, MODE_HOMEWORK
    /**
     * Passed to every loadAgenda call. When it is null, the request carries no params_date.
     */
    String dateFilter;
    AgendaAdapter adapter;

    public AgendaFragment2() {
    }

    /**
     * callback is handed to the AgendaAdapter in onCreate, so it must be set before the fragment
     * is created.
     */
    public AgendaFragment2(AgendaFragment callback, int type, String dataFilter) {
        this.type = type;
        this.dateFilter = dataFilter;
        this.callback = callback;
    }

    /**
     * Made visible on every agenda result and hidden again only when the filtered rawItems is
     * non-empty.
     */
    View emptyView;


    /**
     * Filled when the list goes idle and read back when the TaskType_AgendaRead response arrives.
     * A second idle event before that response replaces it.
     */
    ArrayList<JSONObject> pendingReadItems;

    AgendaFragment callback;
    Calendar calendar = Calendar.getInstance();

    /**
     * Server list filtered by RequestParams.isAllowedType. It is the only input to rebuildList.
     */
    JSONArray rawItems;
    Date today = new Date();

    //待办Popup对象
    View todoView;
    /**
     * Built by initTodoPopup, either in onCreate or lazily on the first showTodoPopup call.
     */
    DropDownPopup todoPopup;
    /**
     * Rows rebuilt on each showTodoPopup call. Both the popup adapter and its click handler read
     * them by position.
     */
    JSONArray todoItems;

    private String tempImagePath;
    /**
     * Both crop requests write to the same small.jpg file. The 1004 and 10017 results read this
     * URI back, so only one crop can be pending at a time.
     */
    Uri cropOutputUri;

    BaseAdapter todoAdapter;
    ListView todoListView;

    /**
     * Set by startCamera and read when the CameraID result arrives, to crop the captured photo.
     */
    String cameraFilePath;
    /**
     * Forwarded to ImageDealActivity after the crop. startCamera overwrites it even when the new
     * value is null.
     */
    String groupId;

    /**
     * Runs from onDestroy and resets the static selection state in PhotoUtils. A non-empty list is
     * cleared and then replaced, so any other holder of the old reference sees it empty. The
     * selection limit goes back to 9, and the app's background flag and started count are reset.
     */
    private void resetPhotoState() {
        if (PhotoUtils.selectedPaths.size() != 0) {
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths = new ArrayList<String>();
        }
        if (PhotoUtils.bitmaps.size() != 0) {
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps = new ArrayList<>();
        }
        if (PhotoUtils.encodedImages.size() != 0) {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages = new ArrayList<String>();
        }
        ((CalberioApp) activity.getApplication()).isInBackground = false;
        ((CalberioApp) activity.getApplication()).startedCount = 0;
        PhotoUtils.selectedCount = 0;
        PhotoUtils.maxSelection = 9;
        FileUtils.clearRootDir();
    }


    /**
     * Decides whether an item counts as finished. buildGroups and addToGroup put true items in a
     * group with isFinish true and count them in finishNum; false items count as unfinished. A
     * null entry, or one without an "item" object, is false. Every caller in this class passes
     * isNoneDisplay as true.
     */
    private boolean isDisplayable(JSONObject ji, boolean isNoneDisplay) {
        JSONObject item = ji != null ? ji.optJSONObject("item") : null;
        if (ji == null || item == null) return false;
        switch (ji.optInt("data_type")) {
            case 1://notice
                // For userLevel 3, a notice is finished when it is type 1 with student_status 2, 3
                // or 4, or type 2 with student_status 1. Every other notice is unfinished.
                if (userLevel == 3) {
                    if ((item.optInt("notice_type") == 1 && item.optInt("student_status") == 2) ||//学生{家长}未提交
                            (item.optInt("notice_type") == 1 && item.optInt("student_status") == 3) ||   //学生{家长}提交未批阅
                            (item.optInt("notice_type") == 1 && item.optInt("student_status") == 4) ||   //学生{家长}批阅有错题
                            (item.optInt("notice_type") == 2 && item.optInt("student_status") == 1))    //学生{家长}已读
                        return true;
                    else return false;
                } else if (userLevel == 2) {
                    if (item.optInt("notice_type") == 1) {
                        // The else binds to the inner if. So when replies are allowed and
                        // has_charge isn't 1, the result depends only on student_status being 2, 3
                        // or 4, and is_read is never checked.
                        if ((item.optInt("allow_reply") == 1 && item.optInt("has_charge") != 1))
                            if ((item.optInt("student_status") == 2) ||//学生{家长}未提交
                                    (item.optInt("student_status") == 3) ||   //学生{家长}提交未批阅
                                    (item.optInt("student_status") == 4))    //学生{家长}批阅有错题
                                return true;
                            else return false;
                        // Reached only when replies are not allowed or has_charge is 1. Here a
                        // read notice is finished whatever its status.
                        if (ji.optInt("is_read") == 1) {
                            return true;
                        }
                        if ((item.optInt("student_status") == 2) ||//学生{家长}未提交
                                (item.optInt("student_status") == 3) ||   //学生{家长}提交未批阅
                                (item.optInt("student_status") == 4))    //学生{家长}批阅有错题
                            return true;
                        else return false;
                    } else
                        return ji.optInt("is_read") == 1;
                } else
                    return ji.optInt("is_read") == 1;
            case 3:
                // Homework counts as finished when isfinish is 3, and always for user type 1.
                return item.optInt("isfinish") == 3 || RequestParams.getInstance(activity).getUserType() == 1;
            case 5://message
            case 2: //message
                // Non-important messages are always finished. Important ones depend on is_read:
                // since callers pass true, only is_read 1 makes them finished.
                if (item.optInt("important") != 1) return true;
                if (!isNoneDisplay && ji.optInt("is_read") == 2) //is_none
                    return true;
                if (isNoneDisplay && ji.optInt("is_read") == 1) //is_read
                    return true;
                return false;
            case 7: //IM
            case 8:
            case 11:
            case 9:
                // These types always count as finished, so they land only in finished groups.
                // buildGroups later merges the 7 and 9 groups.
                return true;
            case 4://schedule
                return ji.optInt("is_read") == 1;
            case 6://diary
                return ji.optInt("is_read") == 1;
            case 10://lesson
                // A lesson is finished only when every calendar entry has progress 2. For example,
                // progresses [2,1,2] give false. A missing calendars array leaves isFinished true.
                JSONArray calendars = item.optJSONArray("calendars");
                boolean isFinished = true;
                if (calendars != null) {
                    for (int i = 0; i < calendars.length(); i++) {
                        JSONObject temp = calendars.optJSONObject(i);
                        if (temp.optInt("progress") != 2) isFinished = false;
                    }
                }
                return isFinished;
        }
        // Any data_type not listed above counts as unfinished.
        return false;
    }

    public void submitDiaryFinish(String type, String dateTime, String moodId) {
        ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
        // The loading dialog shown above is removed in onResult2. The TaskType_DiaryCreate result
        // is then posted as Event_Add_Diary. The `type` argument travels as homework_time, and
        // moodid is sent only when moodId is non-null.
        HashMap<String, Object> map = new HashMap<>();
        map.put("homework_time", type);
        map.put("cate_code", "A1");
        map.put("input_role", RequestParams.getInstance(activity).getUserType());
        map.put("content", "");
        map.put("diary_date", dateTime);
        if (moodId != null) {
            map.put("moodid", moodId);
        }
        map.put("diary.user.id", RequestParams.getInstance(activity).getUserId());
        HashMap<String, Object> request = RequestParams.buildDiaryCreateParams(map);
        RequestParams.getInstance(activity).startTask(request, this);
    }


    /**
     * Values for the `type` field. onCreate uses them to choose the empty-view text, and
     * loadAgenda, refreshAgenda and rebuildList branch on MODE_HOMEWORK.
     */
    public static final int MODE_STUDENT_AGENDA = 0;
    public static final int MODE_TEACHER_AGENDA = 1;
    public static final int MODE_HOMEWORK = 2;


    /**
     * Returns the live items array of the first group with this data_type and isFinish flag, so
     * appending to it changes that group in place. When no group matches, it returns a new empty
     * array instead of null.
     */
    private JSONArray findGroupItems(JSONArray target, int type, boolean isNoneFinish) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < target.length(); i++) {
            JSONObject element = target.optJSONObject(i);
            if (element != null && element.optInt("data_type") == type && isNoneFinish == element.optBoolean("isFinish")) {
                return element.optJSONArray("items");
            }
        }
        return array;
    }

    /**
     * When a finished group is directly followed by a group of the same type, the pair is swapped,
     * so the unfinished group comes first. For example, [hdr, {2,finished}, {2,unfinished},
     * {4,unfinished}] becomes [hdr, {2,unfinished}, {2,finished}, {4,unfinished}]. The header has
     * no isFinish and reads false, so it is never swapped.
     */
    private JSONArray mergePairs(JSONArray ja) {
        JSONArray array = new JSONArray();
        if (ja == null || ja.length() <= 0) return array;
        for (int i = 0; i < ja.length(); i++) {
            JSONObject e1 = ja.optJSONObject(i);

            boolean needMerge = false;
            JSONObject next = null;
            if (i < ja.length() - 1) {
                next = ja.optJSONObject(i + 1);
                if (e1.optInt("data_type") == next.optInt("data_type") && e1.optBoolean("isFinish")) {
                    needMerge = true;
                }
            }
            if (needMerge) {
                array.put(next);
                array.put(e1);
                i += 1;
            } else {
                array.put(e1);
            }
        }
        return array;
    }

    private void initTodoPopup() {
        todoAdapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return todoItems == null ? 0 : todoItems.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (activity == null) return convertView;
                if (convertView == null)
                    convertView = View.inflate(activity, R.layout.listcell_agenda_todo_header, null);
                JSONObject json = todoItems.optJSONObject(position);
                if (json == null) return convertView;
                int resourceId = 0;
                String dataName = "";
                // Types 1, 2, 3, 4, 6 and 7 have an icon and a label; type 7 uses the item8 label.
                // Any other type keeps resource 0, which clears the row background, and gets an
                // empty name.
                switch (json.optInt("data_type")) {
                    case 1:
                        dataName = getString(R.string.agenda_header_item1);
                        resourceId = R.drawable.function_icon_replyslip;
                        break;
                    case 2:
                        dataName = getString(R.string.agenda_header_item2);
                        resourceId = R.drawable.function_icon_im;
                        break;
                    case 3:
                        dataName = getString(R.string.agenda_header_item3);
                        resourceId = R.drawable.function_icon_handbook;
                        break;
                    case 4:
                        dataName = getString(R.string.agenda_header_item4);
                        resourceId = R.drawable.function_icon_calendar;
                        break;
                    case 6:
                        dataName = getString(R.string.agenda_header_item6);
                        resourceId = R.drawable.function_icon_diary;
                        break;
                    case 7:
                        dataName = getString(R.string.agenda_header_item8);
                        resourceId = R.drawable.function_icon_im_replay;
                        break;
                }

                convertView.findViewById(R.id.dataTypeImg).setBackgroundResource(resourceId);
                ((TextView) convertView.findViewById(R.id.dataName)).setText(dataName);
                ((TextView) convertView.findViewById(R.id.noFinishNum)).setText(json.optInt("todoNum") + "");
                convertView.findViewById(R.id.noFinishNum).setBackground(DrawableUtils.createRoundRectDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                return convertView;
            }
        };
        todoView = View.inflate(activity, R.layout.agenda_todo_view, null);
        todoListView = (ListView) todoView.findViewById(R.id.list_view);
        // A tap on the popup's own content, outside a list row, dismisses it.
        todoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                todoPopup.dismiss();
            }
        });
        todoListView.setAdapter(todoAdapter);
        todoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity == null) return;
                // Opens ListViewActivity for the row's data_type. Rows built by showTodoPopup have
                // no "date" key, so optInt sends 0. The popup is dismissed whether or not a row
                // was found.
                JSONObject item = todoItems.optJSONObject(position);
                if (item != null) {
                    Intent it = new Intent(activity, ListViewActivity.class);
                    it.putExtra("type", 1);
                    it.putExtra("data_type", item.optInt("data_type"));
                    it.putExtra("date", item.optInt("date"));
                    startActivity(it);
                }
                todoPopup.dismiss();
            }
        });
        // Focusable, touchable outside and given a transparent background, so a touch outside the
        // popup closes it.
        todoPopup = new DropDownPopup(todoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        todoPopup.setFocusable(true);
        todoPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        todoPopup.setOutsideTouchable(true);
        todoPopup.setAnimationStyle(R.style.PopupAnimation);
        todoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * buildGroups calls this twice per item, once with true and once with false. Only the call
     * whose flag equals isDisplayable's result stores the item, so each item lands in exactly one
     * group. A new group is created when no group of that type and flag exists yet.
     */
    private void addToGroup(JSONArray groups, JSONObject original, boolean isNoneFinish) {
        JSONArray child = findGroupItems(groups, original.optInt("data_type"), isNoneFinish);
        if (child == null || child.length() <= 0) {
            if (isNoneFinish == isDisplayable(original, true)) {
                try {
                    JSONArray array = new JSONArray();
                    array.put(original);
                    JSONObject jo = new JSONObject();
                    jo.put("data_type", original.optInt("data_type"));
                    jo.put("items", array);
                    jo.put("isFinish", isNoneFinish);
                    groups.put(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (isDisplayable(original, true) == isNoneFinish) {
                child.put(original);
            }
        }

    }

    /**
     * Turns a flat item list into display groups. Items are sorted by level and split into a
     * finished and an unfinished group per data_type. Groups are reordered so each type's pair
     * sits together behind a header, with the unfinished group first. Item counts are then
     * computed, and all type 7 and 9 groups are folded into a single type 7 group.
     */
    public JSONArray buildGroups(JSONArray json) {
        JSONArray finalGroup = new JSONArray();
        if (json == null || json.length() == 0) return finalGroup;
        //1.根据type分组
        json = sortByKey(json, "level");
        for (int i = 0; i < json.length(); i++) {
            JSONObject ji = json.optJSONObject(i);
            addToGroup(finalGroup, ji, true);
            addToGroup(finalGroup, ji, false);
        }
        //此时完成分组操作，同时完成，过滤已完成/未完成的逻辑
        JSONArray retVal = new JSONArray();
        // Header group at index 0. It later receives finishNum and noFinishNum, and markAsRead
        // decrements it.
        JSONObject empty = new JSONObject();
        try {
            empty.put("data_type", -1);
            retVal.put(empty);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The -1000 sentinel makes sure the first group is always emitted. keys stops a type from
        // being emitted twice. When a type is seen for the first time, its group is emitted,
        // followed by the group of the same type with the other flag. Example: [{2,T},{4,F},{2,F}]
        // gives [hdr,{2,T},{2,F},{4,F}].
        int lastType = -1000;
        ArrayList<Integer> keys = new ArrayList<>();
        for (int i = 0; i < finalGroup.length(); i++) {
            JSONObject temp = finalGroup.optJSONObject(i);
            if (temp == null) continue;
            boolean contains = false;
            for (int j = 0; j < keys.size(); j++) {
                if (keys.get(j) == temp.optInt("data_type"))
                    contains = true;
            }
            if (lastType == -1000 || !contains) {
                lastType = temp.optInt("data_type");
                retVal.put(temp);
                keys.add(lastType);
                for (int j = 0; j < finalGroup.length(); j++) {
                    JSONObject one = finalGroup.optJSONObject(j);
                    if (one == null) continue;
                    if (one.optInt("data_type") == lastType && one.optBoolean("isFinish") != temp.optBoolean("isFinish")) {
                        retVal.put(one);
                    }
                }
            }
        }
        retVal = mergePairs(retVal); // 合并相同类型相邻的已完成和未完成顺序：根据level定
        //此时retVal中包含所有分组数据，缺少正确的未完成条目数
        int finishNum = 0, noFinishNum = 0;
        // Finished items add to finishNum, except types 7 and 10. Unfinished items add to
        // noFinishNum, except type 10.
        for (int i = 0; i < retVal.length(); i++) {
            JSONObject item = retVal.optJSONObject(i);
            if (item == null || item.optInt("data_type") == -1) continue;
            JSONArray items = item.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            for (int j = 0; j < items.length(); j++) {
                JSONObject one = items.optJSONObject(j);
                if (isDisplayable(one, true)) {
                    if (one.optInt("data_type") != 7 && one.optInt("data_type") != 10) //消息提醒不需要计算提醒数
                        finishNum++;
                } else {//显示的，下面区分，不显示的，计算条数
                    if (one.optInt("data_type") != 10) { //lession类型需要取子项数
                        noFinishNum++;
                    }
                    try {
                        // Stores the group's total item count as a String, not its unfinished
                        // count. It is rewritten once for every unfinished item, so a group of 3
                        // items gets "3".
                        item.put("noFinishNum", item.optJSONArray("items").length() + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Lesson groups count unfinished calendar entries of their first item only. For
            // example, progresses [2,0,1] set the group's noFinishNum to 2 and add 2 to the total.
            // A missing item or missing calendars throws, and the exception is swallowed.
            if (item.optInt("data_type") == 10) {//lesson 类型单独处理
                try {
                    JSONObject one = items.optJSONObject(0);
                    JSONObject ji = one.optJSONObject("item");
                    //统计未完成的子项
                    JSONArray calendars = ji.optJSONArray("calendars");
                    int count = 0;
                    for (int h = 0; h < calendars.length(); h++) {
                        JSONObject temp = calendars.optJSONObject(h);
                        if (temp.optInt("progress") != 2) {
                            count++;//需要总和
                            noFinishNum++;//需要总和
                        }
                    }
                    item.put("noFinishNum", count); //1个lession项
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // These totals are stored on the header group at index 0.
            retVal.optJSONObject(0).put("finishNum", finishNum);
            retVal.optJSONObject(0).put("noFinishNum", noFinishNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (noFinishNum == 0) {
            // The appended object has no data_type, so optInt reads it as 0 in rebuildList.
            retVal.put(new JSONObject()); //如果没有相关项的时候添加一个空分组，方便控制显示
        }


        JSONObject iimTemp = null;
        // Gathers every item from groups of type 7 and 9 into one new finished group of type 7.
        JSONArray iimList = new JSONArray();
        for (int h = 0; h < retVal.length(); h++) {
            JSONObject item = retVal.optJSONObject(h);
            if (item.optInt("data_type") == 7 || item.optInt("data_type") == 9) {
                JSONArray array = item.optJSONArray("items");
                if (array != null) {
                    for (int ii = 0; ii < array.length(); ii++) {
                        iimList.put(array.optJSONObject(ii));
                    }
                }
            }
        }
        if (iimList.length() > 0) {
            iimTemp = new JSONObject();
            try {
                iimTemp.put("data_type", 7);
                iimTemp.put("items", iimList);
                iimTemp.put("isFinish", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean setImTemp = false;
        JSONArray tempRet = new JSONArray();
        // The merged group takes the place of the first 7 or 9 group, and the remaining 7 and 9
        // groups are dropped. The merged group has no noFinishNum.
        for (int i = 0; i < retVal.length(); i++) { //此时重新根据retVal转化去除冗余的IM项
            JSONObject object = retVal.optJSONObject(i);
            int data_type = object.optInt("data_type");
            if (data_type == 7 || data_type == 9) { //无需显示本条
                if (!setImTemp) {
                    tempRet.put(iimTemp);//需要添加本条
                    setImTemp = true;
                }
                continue;
            }
            tempRet.put(retVal.optJSONObject(i));
        }

        // tempRet is returned only when the merge group was built. Otherwise it could contain a
        // null.
        if (iimList.length() > 0) return tempRet;

        return retVal;
    }

    /**
     * Sorts on a copy and returns a new array; the input is left in its original order. Missing
     * keys read as 0.
     */
    private JSONArray sortByKey(JSONArray data, final String key) { // 根据key排序
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < data.length(); i++) {
            jsonValues.add(data.optJSONObject(i));
        }
        // Collections.sort is stable, so items with equal levels keep their server order.
        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt(key), b.optInt(key));
            }
        });

        for (int i = 0; i < data.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }


    //构造请求参数
    public HashMap<String, Object> buildMoreParams(String date, String dataType, int lastId, String moreData) {
        // Same request as buildAgendaParams, with params_moredata added. A dataType of "3"
        // switches the task to TaskType_Homework.
        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", ApiTask.TaskType.TaskType_Agenda_More);
        params.put("isPost", true);
        if (date != null)
            params.put("params_date", date);
        if (dataType != null) {
            params.put("params_data_type", dataType);
            if (dataType.equalsIgnoreCase("3")) params.put("taskType", ApiTask.TaskType.TaskType_Homework);
        }
        params.put("params_size", 100);
        params.put("params_last_id", lastId);
        params.put("params_moredata", moreData);
        return params;
    }

    public HashMap<String, Object> buildAgendaParams(String date, String dataType, int lastId) {
        // A lastId of 0 asks for the first page, and each page holds up to 100 items. A dataType
        // of "3", compared ignoring case, makes this a homework request.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Agenda);
        params.put("isPost", true);
        if (date != null)
            params.put("params_date", date);
        if (dataType != null) {
            params.put("params_data_type", dataType);
            if (dataType.equalsIgnoreCase("3")) params.put("taskType", ApiTask.TaskType.TaskType_Homework);
        }
        params.put("params_size", 100);
        params.put("params_last_id", lastId);
        return params;
    }


    /**
     * Resets the list's paging first. In homework mode only data type "3" is requested, so the
     * reply arrives as TaskType_Homework, which onResult2 handles the same way as TaskType_Agenda.
     */
    public void loadAgenda(String date) {
        listView.resetPaging();
        if (type != MODE_HOMEWORK) {
            HashMap<String, Object> params = buildAgendaParams(date, null, 0);
            RequestParams.getInstance(activity).startTask(params, this);
        } else {//homework
            HashMap<String, Object> params = buildAgendaParams(date, "3", 0);
            RequestParams.getInstance(activity).startTask(params, this);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // Results that arrive after the fragment is detached are dropped.
        if (activity == null) return;
        super.onResult2(taskType, result);
        // DIALOG_LOADING is the loading dialog opened in submitDiaryFinish and uploadBitmap.
        activity.removeDialog(BaseActivity.DIALOG_LOADING);
        if (result instanceof Error) {//取消任何操作
            showToast(((Error) result).getMessage());
            listView.stopLoading();
        } else
            switch (taskType) {
                case TaskType_DiaryCreate:
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, result));
                    break;
                case TaskType_Agenda:
                case TaskType_Homework:
                    listView.setRemoreable(false);
                    if (groups != null && groups.length() > 0) {
                        // The adapter is emptied before groups is replaced, so it never shows the
                        // old groups while the new ones are being built.
                        adapter.setData(null);//此方法使Adapter更新以后再重置组
                        adapter.notifyDataSetChanged();
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    groups = new JSONArray();
                    // A non-JSONObject result leaves groups empty and rawItems unchanged, and
                    // skips rebuildList.
                    if (result instanceof JSONObject) {
                        JSONArray ja = ((JSONObject) result).optJSONArray("list");
                        if (ja != null && ja.length() > 0) {
                            rawItems = new JSONArray();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject ji = ja.optJSONObject(i);
                                if (ji == null) continue;
                                if (RequestParams.isAllowedType(ji.optInt("data_type")))
                                    rawItems.put(ji);
                            }
                        } else {
                            rawItems = new JSONArray();
                        }
                        // The empty view stays visible unless at least one allowed item arrived.
                        if (rawItems != null && rawItems.length() > 0)
                            emptyView.setVisibility(View.GONE);
                        rebuildList();
                    }
                    listView.stopLoading();
                    break;
                case TaskType_Uploadfile:
                    if (result instanceof JSONObject) {
                        // The avatar chain continues here. The uploaded file's "name" goes into a
                        // user-modify request, with the user id as username only for user type 3.
                        // That request's TaskType_UserModify result posts Event_Update_Avater.
                        String username = null;
                        if (RequestParams.getInstance(activity).getUserType() == 3) {
                            username = RequestParams.getInstance(activity).getUserId() + "";
                        }
                        HashMap<String, Object> updateProfile = RequestParams.createUserModifyParams(username, null, null,
                                0, null, null, null, null, null, ((JSONObject) result).optString("name"));
                        RequestParams.getInstance(activity).startTask(updateProfile, this);
                    }
                    break;
                case TaskType_UserModify:
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                    break;
                case TaskType_AgendaLabel:
                    break;
                case TaskType_AgendaRead:
                    if (result instanceof JSONObject) {
                        try {
                            // If markItemsRead throws, the method returns early, so the adapter
                            // refresh and the badge update below are both skipped.
                            String ids = ((JSONObject) result).optString("ids");
                            RequestParams.markItemsRead(ids, pendingReadItems);
                        } catch (Exception ex) {
                            return;
                        }
                        adapter.notifyDataSetChanged();
                    }
                    ((MainActivity) activity).updateMessageBadge();
                    break;
                default:
                    listView.stopLoading();
                    break;

            }
    }

    /**
     * Runs from every onResume, but only outside homework mode. On first display, onCreate and
     * onResume therefore both call loadAgenda for the agenda modes.
     */
    public void refreshAgenda() {
        if (type != MODE_HOMEWORK) {
            loadAgenda(dateFilter);
        }
    }

    /**
     * Appends to `groups`, which onResult2 has just reset, so groups must not be null here. Group
     * state 0 goes with expand and state 1 with collapse. In homework mode, all raw items go into
     * one expanded group with data_type -2.
     */
    public void rebuildList() {
        if (type == MODE_HOMEWORK) {
            JSONObject ji = new JSONObject();
            JSONArray array = new JSONArray();
            if (rawItems != null && rawItems.length() > 0) {
                for (int i = 0; i < rawItems.length(); i++) {
                    array.put(rawItems.optJSONObject(i));
                }
            }
            try {
                ji.put("data_type", -2);
                ji.put("items", array);
                groups.put(ji);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.setData(groups);
            for (int i = 0; i < groups.length(); i++) {//首次处理展开
                adapter.setGroupState(i, 0);
                listView.getListView().expandGroup(i);
            }
        } else {
            JSONArray group = buildGroups(rawItems);
            for (int i = 0; i < group.length(); i++) {
                groups.put(group.optJSONObject(i));
            }
            adapter.setData(groups);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject ji = groups.optJSONObject(i);
                if (ji == null) continue;
                int dataType = ji.optInt("data_type");
                // Message-like types are always expanded. Other groups are expanded when
                // unfinished and collapsed when finished. The header and the empty marker read
                // isFinish as false, so they are expanded too.
                if (dataType == 8 || dataType == 7 || dataType == 5 || //消息
                        dataType == 2 || dataType == 9 || dataType == 11) {
                    adapter.setGroupState(i, 0);
                    listView.getListView().expandGroup(i);
                } else if (!ji.optBoolean("isFinish")) {//类型未完全完成的
                    adapter.setGroupState(i, 0);
                    listView.getListView().expandGroup(i);
                } else {
                    adapter.setGroupState(i, 1);
                    listView.getListView().collapseGroup(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void showTodoPopup(View view) {
        // Diary, notice and message rows are added only when their count is positive. The IM row
        // (type 7) is always added, even with a count of 0.
        todoItems = new JSONArray();
        JSONObject json = RequestParams.getInstance(activity).getMoreInfo();
        try {
            if (json.optInt("diaryRemindNum") > 0) {
                JSONObject retVal = new JSONObject();
                retVal.put("data_type", 6);
                retVal.put("todoNum", json.optInt("diaryRemindNum"));
                todoItems.put(retVal);
            }
            if (json.optInt("noticeRemindNum") > 0) {
                JSONObject retVal = new JSONObject();
                retVal.put("data_type", 1);
                retVal.put("todoNum", json.optInt("noticeRemindNum"));
                todoItems.put(retVal);
            }
            if (json.optInt("messageRemindNum") > 0) {
                JSONObject retVal = new JSONObject();
                retVal.put("data_type", 2);
                retVal.put("todoNum", json.optInt("messageRemindNum"));
                todoItems.put(retVal);
            }
            JSONObject retVal1 = new JSONObject();
            retVal1.put("data_type", 7);
            retVal1.put("todoNum", json.optInt("imMsgRemindNum"));
            todoItems.put(retVal1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int todoNum = 0;
        if (todoItems != null && todoItems.length() > 0) {
            for (int i = 0; i < todoItems.length(); i++) {
                todoNum += todoItems.optJSONObject(i).optInt("todoNum");
            }
        }
        int strLength = (todoNum + "").length();
        int spanColor = RequestParams.isChineseLocale(activity) ? 2 : 9;
        String info = todoNum + "";
        String wrapInfo = String.format(getString(R.string.agenda_todo_num), info + "");

        // onCreate skips initTodoPopup for user type 1, so the popup is built here on first use.
        if (todoView == null)
            initTodoPopup();
        SpannableStringBuilder builder = new SpannableStringBuilder(wrapInfo);
        builder.setSpan(new AbsoluteSizeSpan(DensityUtils.dpToPx(activity, 20.0F)), spanColor, strLength + spanColor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) todoView.findViewById(R.id.todo_text)).setText(builder);
        todoPopup.showAsDropDown(view);
    }

    /**
     * The group id is stored before the null check, so a null id clears any previous one and
     * starts nothing. The photo is written to the homework file, and the result returns as
     * CameraID.
     */
    public void startCamera(String groupid) {
        this.groupId = groupid;
        if (groupid == null) return;
        cameraFilePath = ImageStorage.getHomeworkFile(activity).getAbsolutePath();
        Intent intent = new Intent(activity, Camera.class);
        intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
        intent.putExtra("extra_output_file", cameraFilePath);
        startActivityForResult(intent, CameraID);
        return;
    }

    public void cropImage(Uri uri) {
        // Asks the system crop activity to write a JPEG into cropOutputUri instead of returning
        // data in the intent. The result returns as request code 1004.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        cropOutputUri = Uri.fromFile(new File(ImageStorage.getAppDir(activity).getPath() + "/small.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 1004);
    }

    public void cropAvatar(Uri uri) {
        // Square 180x180 crop for the avatar. The result returns as 10017 and is uploaded from
        // there.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        cropOutputUri = Uri.fromFile(new File(ImageStorage.getAppDir(activity).getPath() + "/small.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 10017);
    }

    /**
     * Marks the matching item as read, but only in unfinished groups of the same data_type. The
     * item stays in that group. For notices, student_status becomes 2 for notice type 1 and 1
     * otherwise, or 3 when the incoming item already has status 3.
     */
    public void markAsRead(JSONObject object) { //msg is read
        if (groups == null || groups.length() == 0) return;
        JSONObject topData = null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && group.optInt("data_type") == object.optInt("data_type") && group.optBoolean("isFinish") == false) {
                JSONArray ji = group.optJSONArray("items");
                for (int h = 0; h < ji.length(); h++) {
                    JSONObject temp = ji.optJSONObject(h);
                    if (temp.optInt("id") == object.optInt("id")) {
                        try {
                            temp.put("is_read", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (temp.optInt("data_type") == 1) {
                            try {
                                temp.put("is_read", 1);
                                if (temp.optJSONObject("item").optInt("notice_type") == 1) {
                                    temp.optJSONObject("item").put("student_status", 2);
                                } else
                                    temp.optJSONObject("item").put("student_status", 1);
                                JSONObject obj = object.optJSONObject("item");
                                if (obj != null) {
                                    if (obj.optInt("student_status") == 3)
                                        temp.optJSONObject("item").put("student_status", 3); //已回复
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        topData = group;
                    }
                }
            }
        }
        if (topData != null) {
            try {
                // buildGroups may have stored noFinishNum as a String, which optInt parses, so "3"
                // becomes 2. The counter drops by one only once, even when several items match.
                topData.put("noFinishNum", topData.optInt("noFinishNum") - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject bigTop = groups.optJSONObject(0);
            try {
                bigTop.put("noFinishNum", bigTop.optInt("noFinishNum") - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //更新数组
        adapter.setData(groups);
        adapter.notifyDataSetChanged();
    }

    private final static int CameraID = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. Request codes chain together: CameraID, then
        // crop 1004, then ImageDealActivity; 10015 or 10016, then avatar crop 10017, then upload;
        // 1005 reads a group id and starts the camera.
        if (resultCode == activity.RESULT_OK && resultCode != activity.RESULT_CANCELED) {
            Intent intent;
            switch (requestCode) {
                case CameraID:
                    if (resultCode == Camera.REQUEST_CODE_CAMERA) break;
                    cropImage(Uri.fromFile(new File(cameraFilePath)));
                    break;
                case 10015:
                    cropAvatar(Uri.fromFile(new File(tempImagePath)));
                    break;
                case 1004:
                    // The cropped image is re-encoded as JPEG at quality 100 and handed to
                    // ImageDealActivity as bytes, together with the stored group id. If the bitmap
                    // can't be loaded, nothing starts.
                    intent = new Intent(activity, ImageDealActivity.class);
                    Bitmap bitmap = ImageStorage.loadBitmap(activity, cropOutputUri);
                    if (bitmap == null) break;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bitmapByte = baos.toByteArray();
                    intent.putExtra("bitmap", bitmapByte);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                    break;
                case 10016:
                    try {
                        // Uses the first path in the shared PhotoUtils selection.
                        String selectedPhotoPath = PhotoUtils.selectedPaths.get(0);
                        cropAvatar(Uri.fromFile(new File(selectedPhotoPath)));
                    } catch (Exception ex) {
                        // 无已选图片时忽略
                    }
                    break;
                case 10017://avatar crop.
                    Bitmap _bitmap = ImageStorage.loadBitmap(activity, cropOutputUri);
                    if (_bitmap != null)
                        uploadBitmap(_bitmap);
                    break;
                case 1005: //camera
                    // The returned "result" extra is used as the group id for startCamera.
                    Bundle bundle = data.getExtras();
                    String _groupid = bundle.getString("result");
                    startCamera(_groupid);
                    break;
            }
        }
    }

    /**
     * JPEG at quality 100, Base64-encoded and wrapped by DialogUtils.encodeUploadData, with the
     * current time in milliseconds as the file name. The loading dialog is removed here if
     * building the request throws, and otherwise in onResult2.
     */
    private void uploadBitmap(Bitmap bitmapSmall) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] byteArray = out.toByteArray();
        try {
            ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
            HashMap<String, Object> map = RequestParams.uploadFileParams(DialogUtils.encodeUploadData(Base64.encodeToString(byteArray, Base64.DEFAULT)), (new Date()).getTime() + ".jpg");
            RequestParams.getInstance(activity).startTask(map, AgendaFragment2.this);
        } catch (Exception e) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built in onCreate, and the adapter starts with `groups`, which is still null
        // at this point.
        listView = new FullExpandableListView(activity);
        rootView = new FrameLayout(activity);
        rootView.addView(listView);
        adapter = new AgendaAdapter(groups, this.activity, listView.getListView(), this, callback);
        listView.setAdapter(adapter);
        // Returning true consumes the click, so the list does not expand or collapse the group
        // itself. Returning false lets the list toggle it after the stored state has been flipped.
        // A click on an unfinished group never collapses that group; it acts on the next group
        // when that one has the same type.
        listView.getListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                JSONObject small = groups.optJSONObject(groupPosition);
                if (small != null) {
                    int dataType = small.optInt("data_type");
                    boolean isFinish = small.optBoolean("isFinish");
                    if (isFinish) { // 前置组类型相同时切换本组
                        // Index 0 is the header, so a finished group needs a position greater than
                        // 1 for its previous neighbour to be a real group of the same type.
                        if ((dataType == 2 || dataType == 5) && groupPosition > 1) {
                            JSONObject preGroup = groups.optJSONObject(groupPosition - 1);
                            if (preGroup != null && preGroup.optInt("data_type") == dataType) {
                                if (adapter.getGroupState(groupPosition) == 0) {
                                    adapter.setGroupState(groupPosition, 1);
                                } else if (adapter.getGroupState(groupPosition) == 1) {
                                    adapter.setGroupState(groupPosition, 0);
                                }
                                return false;
                            }
                        }
                    } else { //未完成组，切换后一组(已完成项组)
                        // For unfinished message and reminder groups, a click expands the group
                        // below when it has the same type, and never collapses it.
                        if (dataType == 2 || dataType == 5) { //全部未完成类型 (消息和提醒)
                            JSONObject nextMsgGroup = groups.optJSONObject(groupPosition + 1);
                            if (nextMsgGroup != null && nextMsgGroup.optInt("data_type") == dataType) {
                                adapter.setGroupState(groupPosition + 1, 1);
                                parent.expandGroup(groupPosition + 1);
                            }
                            return true;
                        }
                        JSONObject nextGroup = groups.optJSONObject(groupPosition + 1);
                        if (nextGroup != null && dataType == nextGroup.optInt("data_type")) { //finished 后一组
                            if (adapter.getGroupState(groupPosition + 1) == 0) {
                                adapter.setGroupState(groupPosition + 1, 1);
                                parent.expandGroup(groupPosition + 1);
                            } else if (adapter.getGroupState(groupPosition + 1) == 1) {
                                adapter.setGroupState(groupPosition + 1, 0);
                                parent.collapseGroup(groupPosition + 1);
                            }
                        }
                        return true;
                    }
                }
                if (adapter.getGroupState(groupPosition) == 0) {
                    adapter.setGroupState(groupPosition, 1);
                } else if (adapter.getGroupState(groupPosition) == 1) {
                    adapter.setGroupState(groupPosition, 0);
                }
                return false;
            }
        });
        listView.setOnListener(new FullExpandableListView.OnListEventListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onRefresh() {
                // A pull-to-refresh first sends a client remind request with no result callback,
                // then reloads the agenda.
                HashMap<String, Object> params = RequestParams.clientRemindParams();
                RequestParams.getInstance(activity).startTask(params, null);
                loadAgenda(dateFilter);
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int state) {
                // State 100 is the idle state. For users other than type 1, the ids of unread
                // messages up to the last visible row are joined with a trailing comma, for
                // example "12,15,". They are sent as a read request, whose reply is handled under
                // TaskType_AgendaRead.
                if (state == 100) {
                    System.out.println("State_Idle");
                    if (RequestParams.getInstance(activity).getUserType() != 1) {
                        pendingReadItems = RequestParams.unreadMessages(groups, listView.getPrototype().getLastVisiblePosition());
                        String items = "";
                        Iterator<JSONObject> iterator = pendingReadItems.iterator();
                        while (iterator.hasNext()) {
                            JSONObject object = iterator.next();
                            items += object.optString("id") + ",";
                        }
                        if (items.length() > 0)
                            RequestParams.getInstance(activity).startTask(RequestParams.agendaReadParams(items), AgendaFragment2.this);
                    }
                }
            }
        });
        emptyView = (ViewGroup) View.inflate(activity, R.layout.none_data2, null);
        listView.setNoneView(emptyView);
        TextView textView = (TextView) emptyView.findViewById(R.id.text_none);
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.image_none);
        Random random = new Random();
        // nextInt(10) yields 0 to 9, and % 11 leaves that unchanged. Values 6 to 9 pick the first
        // icon, so it appears 4 times in 10.
        int randomInt = random.nextInt(10) % 11;
        textView.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
        switch (type) {
            case MODE_STUDENT_AGENDA:
                emptyImage.setImageResource(randomInt > 5 ? R.drawable.icon_free_01 : R.drawable.icon_free_02);
                textView.setText(getString(R.string.message_stu_agenda));
                break;
            case MODE_TEACHER_AGENDA:
                textView.setText(getString(R.string.message_tea_agenda));
                break;
            case MODE_HOMEWORK:
                textView.setText(getString(R.string.message_tea_homework));
                break;
            default:
                emptyImage.setImageResource(randomInt > 5 ? R.drawable.icon_free_01 : R.drawable.icon_free_02);
                textView.setText(getString(R.string.message_stu_homework));
                break;
        }
        if (RequestParams.getInstance(activity).getUserType() != 1) {
            initTodoPopup();
        }

        // Homework mode never loads more pages.
        if (type == MODE_HOMEWORK) {
            listView.setRemoreable(false);
        }
        loadAgenda(dateFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the static photo selection state shared through PhotoUtils.
        resetPhotoState();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Update_Agenda:
                // When FunctionFragment sent the event, groups is set to null before the reload.
                // The adapter is only notified here and keeps whatever data it was last given.
                if (event.data == FunctionFragment.class) {
                    groups = null;
                    adapter.notifyDataSetChanged();
                }
                loadAgenda(dateFilter);
                break;
            case Event_BecomeMainParent:
            case Event_LostMainParent:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;

            case Event_AgendaMsgRead:
                JSONObject ji = (JSONObject) event.data;
                if (ji != null)
                    markAsRead(ji);
                break;
            case Event_Change_Dept:
            case Event_Add_Diary:
                // The adapter is cleared only when one of these classes is the event data.
                // submitDiaryFinish posts the server result as data instead, so its event causes
                // only a reload.
                if (event.data == FunctionFragment.class || event.data == AgendaFragment.class || event.data == MainActivity.class) {
                    adapter.setData(null);
                    adapter.notifyDataSetChanged();
                }
                loadAgenda(dateFilter);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the agenda on every resume, except in homework mode.
        refreshAgenda();
    }
}

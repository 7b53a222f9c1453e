/*
 * Feeds an ExpandableListView from a JSONArray of group objects, with each group's "items" array
 * as its children. Missing groups or items count as empty, so counts are 0 and lookups return null
 * instead of failing. Group views pick their header text by data_type. Child views are message
 * cells built once per recycled view and re-bound with the item and the one before it. setData
 * only swaps the array, and redrawing is left to the caller. The expand/collapse map is only
 * stored for the caller to read back.
 */
package com.calberio.ai.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.agenda.AgendaFragment;
import com.calberio.ai.widget.MessageCellView;
import com.calberio.ai.widget.MsgStuCell;
import com.calberio.ai.widget.TeacherNoticeCell;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of one agenda day (AgendaFragment2). Each group is {data_type, items, isFinish}; group 0 is
 * the -1 header with the day's finishNum and noFinishNum, -2 is the single homework group and an
 * empty object stands for "nothing to do". Children are the message cells of the notice list:
 * teacher cells for user type 1, student cells otherwise, so their own taps open the details,
 * the homework check-in (fragment) and the class camera (parentFragment).
 */
public class AgendaAdapter extends BaseExpandableListAdapter {
    /**
     * Replaced whole by setData. It may be null, which reads as no groups.
     */
    private JSONArray groups;
    private final Activity activity;
    private final Fragment fragment;
    /**
     * Passed on to the cells; when it is an AgendaFragment, its view pager goes to them too.
     */
    private final Fragment parentFragment;
    /** 0 expanded, 1 collapsed, as AgendaFragment2 sets it with expandGroup/collapseGroup. */
    private final HashMap<Integer, Integer> groupStates = new HashMap<>();

    public AgendaAdapter(JSONArray groups, Activity activity, ExpandableListView listView, Fragment fragment, Fragment parentFragment) {
        this.groups = groups;
        this.activity = activity;
        this.fragment = fragment;
        this.parentFragment = parentFragment;
    }

    public void setData(JSONArray groups) {
        this.groups = groups;
    }

    public void setGroupState(int groupPosition, int state) {
        groupStates.put(groupPosition, state);
    }

    /**
     * A group that was never set reports 0, which means expanded.
     */
    public int getGroupState(int groupPosition) {
        Integer state = groupStates.get(groupPosition);
        return state == null ? 0 : state;
    }

    /**
     * Always returns an array, a new empty one when the group or its items are missing, so the
     * count and child lookups need no null checks.
     */
    private JSONArray getItems(int groupPosition) {
        JSONObject group = getGroup(groupPosition);
        JSONArray items = group == null ? null : group.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getItems(groupPosition).length();
    }

    @Override
    public JSONObject getGroup(int groupPosition) {
        return groups == null ? null : groups.optJSONObject(groupPosition);
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        return getItems(groupPosition).optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change when setData reorders groups, which is why
        // hasStableIds is false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Maps a data_type to its header title. Several types share a title: 2 and 5 both show
     * agenda_header_item2, and an unlisted type such as 7 falls through to agenda_header_item8.
     */
    private String getGroupName(int dataType) {
        switch (dataType) {
            case 1:
                return activity.getString(R.string.agenda_header_item1);
            case 2:
            case 5:
                return activity.getString(R.string.agenda_header_item2);
            case 3:
                return activity.getString(R.string.agenda_header_item3);
            case 4:
            case 10:
                return activity.getString(R.string.agenda_header_item4);
            case 6:
                return activity.getString(R.string.agenda_header_item6);
            default:
                return activity.getString(R.string.agenda_header_item8);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(activity, R.layout.listcell_agenda_group, null);
        JSONObject group = getGroup(groupPosition);
        // A null group reads as type 0, so its header is hidden like the "nothing to do" group.
        int dataType = group == null ? 0 : group.optInt("data_type");
        TextView title = (TextView) convertView.findViewById(R.id.group_title);
        TextView count = (TextView) convertView.findViewById(R.id.text_agenda_num);
        // The homework group and the "nothing to do" group have no header line.
        convertView.findViewById(R.id.group_layout).setVisibility(dataType == 0 || dataType == -2 ? View.GONE : View.VISIBLE);
        if (dataType == -1) {
            title.setText(String.format(activity.getString(R.string.agenda_todo_num), group.optInt("noFinishNum") + ""));
            count.setText(group.optInt("finishNum") + "");
        } else if (dataType != 0 && dataType != -2) {
            title.setText(getGroupName(dataType));
            // A finished group shows how many items it holds, an open one its noFinishNum:
            // isFinish true with 4 items shows 4.
            count.setText((group.optBoolean("isFinish") ? getChildrenCount(groupPosition) : group.optInt("noFinishNum")) + "");
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A cell is built only for a new view. A recycled view keeps the kind of cell it was built
        // with.
        if (convertView == null) {
            // The cell kind follows the user type, as in NoticeListFragment.
            if (RequestParams.getInstance(activity).getUserType() == 1)
                convertView = new TeacherNoticeCell(activity, fragment, parentFragment, R.layout.listcell_msg_type1,
                        parentFragment instanceof AgendaFragment ? ((AgendaFragment) parentFragment).getViewPager() : null).createView();
            else
                convertView = new MsgStuCell(activity, fragment, parentFragment, R.layout.listcell_msg_type1,
                        parentFragment instanceof AgendaFragment ? ((AgendaFragment) parentFragment).getViewPager() : null).createView();
        }
        // The cell object is read back from the view's tag, which is how a recycled view is
        // re-bound.
        MessageCellView cell = (MessageCellView) convertView.getTag();
        // The item before this one goes to the cell with it; the first child gets null.
        JSONObject previous = childPosition > 0 ? getChild(groupPosition, childPosition - 1) : null;
        cell.bindItem(getChild(groupPosition, childPosition), previous, childPosition, true, true);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

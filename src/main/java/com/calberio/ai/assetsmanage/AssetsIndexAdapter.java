/*
 * Supplies the left expandable list from the activity's treeData and reads it through the activity
 * on every call, keeping no copy. Groups are shown highlighted while expanded, and children are
 * highlighted when their isCheck flag is set. Tapping an unchecked child moves the single check
 * mark to it, collapses all groups, turns off the activity's auto-selection and re-expands the
 * tapped child's group. It then sets classId and the breadcrumb and reloads the asset list.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AssetsIndexAdapter extends BaseExpandableListAdapter {
    final AssetsIndexActivity activity;

    AssetsIndexAdapter(AssetsIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        // There are no groups until the activity has stored the tree.
        return activity.getTreeData() == null ? 0 : activity.getTreeData().length();

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups that are missing or have no children array count as empty instead of failing.
        if (activity.getTreeData() == null) return 0;
        if (activity.getTreeData().optJSONObject(groupPosition) == null) {
            return 0;
        }

        if (activity.getTreeData().optJSONObject(groupPosition).optJSONArray("children") == null) {
            return 0;
        }

        return activity.getTreeData().optJSONObject(groupPosition).optJSONArray("children").length();
    }

    /**
     * Items and ids are not used; rows are built from positions and treeData alone.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity.context, R.layout.item_assets_exlist, null);
        }

        // The position is always below getGroupCount, so a group object is expected here.
        JSONObject group = activity.getTreeData().optJSONObject(groupPosition);

        convertView.setBackgroundColor(Color.parseColor("#F8F8F8"));
        View lineView = convertView.findViewById(R.id.left_line);
        TextView titleTv = convertView.findViewById(R.id.name_tv);
        titleTv.setText(group.optString("name"));
        // The expanded group gets orange text, a tinted background and a rounded accent line.
        // Collapsed groups hide the line, because recycled views may still show it.
        if (isExpanded) {
            titleTv.setTextColor(Color.parseColor("#F38E26"));
            convertView.setBackgroundColor(Color.parseColor("#FFF2E1"));
            lineView.setVisibility(View.VISIBLE);
            lineView.setBackground(DrawableUtils.getRoundDrawable(activity.context, Color.parseColor("#F38E26"), 4));
        } else {
            titleTv.setTextColor(Color.parseColor("#282828"));
            convertView.setBackgroundColor(Color.parseColor("#F8F8F8"));
            lineView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows use the same layout as groups and are told apart only by their background
        // colour.
        if (convertView == null) {
            convertView = View.inflate(activity.context, R.layout.item_assets_exlist, null);
        }

        convertView.setBackgroundColor(Color.parseColor("#EDEEEF"));

        JSONObject object = activity.getTreeData().optJSONObject(groupPosition).
                optJSONArray("children").optJSONObject(childPosition);

        TextView nameTv = convertView.findViewById(R.id.name_tv);
        nameTv.setText(object.optString("name"));

        // The colour has to be set in both branches because row views are recycled.
        if (object.optBoolean("isCheck")) {
            nameTv.setTextColor(Color.parseColor("#F38E26"));
        } else {
            nameTv.setTextColor(Color.parseColor("#282828"));
        }

        // The listener is attached again on every bind, so a recycled row always acts on its
        // current child object.
        nameTv.setOnClickListener(v -> {

            // Tapping the child that is already checked does nothing.
            if (!object.optBoolean("isCheck")) {
                //清空原来选中项
                for (int i = 0; i < activity.getTreeData().length(); i++) {
                    JSONArray temp = activity.getTreeData().optJSONObject(i).optJSONArray("children");
                    if (temp == null) continue;
                    for (int j = 0; j < temp.length(); j++) {
                        try {
                            temp.optJSONObject(j).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    object.put("isCheck", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Collapses every group and then expands the tapped one. With groupSelectable
                // false, the expand listener does not replace this choice with the group's first
                // child.
                for (int i = 0; i < activity.getTreeData().length(); i++) {
                    activity.getLeftListView().collapseGroup(i);
                }
                activity.setGroupSelectable(false);
                activity.getLeftListView().expandGroup(groupPosition);

                activity.setClassId(object.optString("id"));
                activity.getClassNameTv().setText(activity.getTreeData().optJSONObject(groupPosition).optString("name")
                        + " > " + object.optString("name"));

                // Clears the old rows before the reload so that assets of the previous class are
                // not shown.
                activity.getListAdapter().setData(null);
                activity.getRightListView().startRefresh();

            }
        });


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}

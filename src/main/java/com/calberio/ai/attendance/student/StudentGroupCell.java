/*
 * Builds one attendance summary card for a class or group. A header row shows the name, total
 * count and attend rate, and beneath it one inflated row per "periodStatList" entry shows its own
 * counts, its confirm and roll-call icons, and who did them. Each header icon turns coloured only
 * when every child row has that status. Tapping a child row opens AtteStuDetailActivity with the
 * group, child, confirm status and date as extras. Tapping the header collapses or expands the
 * children and saves the choice in the group's "isShow", so the next bind restores it.
 */
package com.calberio.ai.attendance.student;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentGroupCell extends BaseCellHolder {

    /**
     * A layout id of 0 selects the default listcell_atte_stu_group layout; any other value is used
     * as given.
     */
    public StudentGroupCell(Context context, int listcellAtteStuGroup) {
        super(context, listcellAtteStuGroup == 0 ? R.layout.listcell_atte_stu_group : listcellAtteStuGroup);
    }

    /**
     * group must be non-null, since its fields are read without a check. pos only decides whether
     * the section title shows, and date is only passed on to the detail screen.
     */
    public void bindGroup(JSONObject group, int pos, int groupType, String date) {

        LinearLayout titleLayout = itemView.findViewById(R.id.title_layout);
        LinearLayout contentLayout = itemView.findViewById(R.id.content_layout);
        LinearLayout contentParentLayout = itemView.findViewById(R.id.content_parent_layout);
        LinearLayout contentChildLayout = itemView.findViewById(R.id.content_child_layout);
        TextView typeTv = itemView.findViewById(R.id.type_tv);
        TextView parentTitleTv = itemView.findViewById(R.id.parent_title_tv);
        TextView parentTotalCountTv = itemView.findViewById(R.id.parent_totalcount_tv);
        TextView parentAttendRateTv = itemView.findViewById(R.id.parent_attendrate_tv);
        ImageView parentArrowImg = itemView.findViewById(R.id.parent_arrow_img);
        ImageView parentCheckOneImg = itemView.findViewById(R.id.parent_checkone_img);
        ImageView parentCheckTwoImg = itemView.findViewById(R.id.parent_checktwo_img);

        // Only the first cell shows the section title, labelled as groups when groupType is 2 and
        // as classes for any other value.
        if (pos == 0) {
            titleLayout.setVisibility(View.VISIBLE);

            if (groupType == 2) typeTv.setText(R.string.atte_group);
            else typeTv.setText(R.string.atte_class);
        }
        else titleLayout.setVisibility(View.GONE);

        int width = DensityUtils.dpToPx(mContext, 1.0F);
        contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, Color.parseColor("#FAFAFA"), Color.parseColor("#EDEDED"), width));

        contentParentLayout.setBackground(DrawableUtils.createCornerDrawable(Color.WHITE, DrawableUtils.getCornerRadii(mContext, 8, DrawableUtils.CornerPosition.TOP_ALL)));
        parentTitleTv.setText(group.optString("name"));
        parentTotalCountTv.setText(group.optString("totalCount"));
        // optString gives "" for a missing rate, so such a group shows just "%".
        parentAttendRateTv.setText(group.optString("attendRate") + "%");

        // 数组
        JSONArray periodStatList = group.optJSONArray("periodStatList");

        // 所有子项是否均已确认、已点名
        boolean isGroupConfirm = false, isGroupRollcall = false;

        // 解析数组
        contentChildLayout.removeAllViews();
        // The child rows were just cleared so a reused cell keeps no rows from an earlier bind.
        // Both flags become true only when there are children, and any child lacking a status
        // clears that flag; for example, children with confirmStatus true, true, false leave
        // isGroupConfirm false. An empty or missing list leaves both header icons gray.
        if (periodStatList != null && periodStatList.length() > 0) {

            isGroupConfirm = true;
            isGroupRollcall = true;

            for (int i = 0; i < periodStatList.length(); i++) {
                View childView = View.inflate(mContext, R.layout.layout_atte_stu_group_list, null);
                ImageView childCheckOneImg = childView.findViewById(R.id.child_checkone_img);
                ImageView childCheckTwoImg = childView.findViewById(R.id.child_checktwo_img);
                TextView childTitleTv = childView.findViewById(R.id.child_title_tv);
                TextView childConfirmTv = childView.findViewById(R.id.child_confirm_tv);
                TextView childTotalCountTv = childView.findViewById(R.id.child_totalcount_tv);
                TextView childRateTv = childView.findViewById(R.id.child_rate_tv);

                // Each entry is expected to be a JSON object, since child is used below without a
                // null check.
                JSONObject child = periodStatList.optJSONObject(i);
                childTitleTv.setText(child.optString("name"));
                childTotalCountTv.setText(child.optString("totalCount"));
                childRateTv.setText(child.optString("attendRate") + "%");

                boolean confirm = child.optBoolean("confirmStatus");
                boolean rollcall = child.optBoolean("rollcallStatus");
                childCheckOneImg.setImageResource(confirm ? R.drawable.icon_atte_check_blue : R.drawable.icon_atte_check_gray);
                childCheckTwoImg.setImageResource(rollcall ? R.drawable.icon_atte_check_green : R.drawable.icon_atte_check_gray);

                childConfirmTv.setVisibility(View.GONE);
                // Confirmation takes precedence: when both flags are true, only the confirm user
                // and time are shown.
                if (confirm) {
                    childConfirmTv.setVisibility(View.VISIBLE);
                    childConfirmTv.setText(mContext.getString(R.string.atte_item_confirm) + child.optString("confirmUserName") + " " + child.optString("confirmTime"));
                }
                else if (rollcall) {
                    childConfirmTv.setVisibility(View.VISIBLE);
                    childConfirmTv.setText(mContext.getString(R.string.atte_item_rollcall) + child.optString("rollcallUserName") + " " + child.optString("rollcallTime"));
                }

                if (!confirm) isGroupConfirm = false;
                if (!rollcall) isGroupRollcall = false;

                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // child and confirm are captured when the row is built, so the extras
                        // reflect the data from that bind.
                        Intent intent = new Intent(mContext, AtteStuDetailActivity.class);
                        intent.putExtra("groupName", group.optString("name"));
                        intent.putExtra("groupId", group.optString("id"));
                        intent.putExtra("childName", child.optString("name"));
                        intent.putExtra("childId", child.optString("id"));
                        intent.putExtra("confirmStatus", confirm);
                        intent.putExtra("date", date);
                        mContext.startActivity(intent);
                    }
                });
                contentChildLayout.addView(childView);
            }
        }

        parentCheckOneImg.setImageResource(isGroupConfirm ? R.drawable.icon_atte_check_blue : R.drawable.icon_atte_check_gray);
        parentCheckTwoImg.setImageResource(isGroupRollcall ? R.drawable.icon_atte_check_green : R.drawable.icon_atte_check_gray);

        // 显示、隐藏
        if (group.optBoolean("isShow", true)) {
            contentChildLayout.setVisibility(View.VISIBLE);
            // The TOP_ALL corner set is used while the child list is visible below the header, and
            // ALL when the header stands alone.
            contentParentLayout.setBackground(DrawableUtils.createCornerDrawable(Color.WHITE, DrawableUtils.getCornerRadii(mContext, 8, DrawableUtils.CornerPosition.TOP_ALL)));
            parentArrowImg.setImageResource(R.drawable.arrow_vod_down_gray);
        }
        else {
            contentChildLayout.setVisibility(View.GONE);
            contentParentLayout.setBackground(DrawableUtils.createCornerDrawable(Color.WHITE, DrawableUtils.getCornerRadii(mContext, 8, DrawableUtils.CornerPosition.ALL)));
            parentArrowImg.setImageResource(R.drawable.arrow_vod_right_gray);
        }

        // 监听 父布局 点击事件
        contentParentLayout.setOnClickListener(v -> {
            // The current visibility, not "isShow", decides the direction. The flag is then
            // written back so a rebind after scrolling shows the same state.
            if (contentChildLayout.getVisibility() == View.VISIBLE) {
                contentChildLayout.setVisibility(View.GONE);
                contentParentLayout.setBackground(DrawableUtils.createCornerDrawable(Color.WHITE, DrawableUtils.getCornerRadii(mContext, 8, DrawableUtils.CornerPosition.ALL)));
                parentArrowImg.setImageResource(R.drawable.arrow_vod_right_gray);

                try {
                    // JSONObject.put declares JSONException, so even this boolean write has to be
                    // wrapped.
                    group.put("isShow", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                contentChildLayout.setVisibility(View.VISIBLE);
                contentParentLayout.setBackground(DrawableUtils.createCornerDrawable(Color.WHITE, DrawableUtils.getCornerRadii(mContext, 8, DrawableUtils.CornerPosition.TOP_ALL)));
                parentArrowImg.setImageResource(R.drawable.arrow_vod_down_gray);
                try {
                    group.put("isShow", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

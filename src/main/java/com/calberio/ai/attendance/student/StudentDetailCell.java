/*
 * Binds one student's attendance record, held in a JSONObject, into a list cell: avatar, name,
 * class number, check-in time, a status label looked up from a code table, and a cause/remark box.
 * The result code picks the background, border and text colours. These colours are kept in fields
 * so the click handlers set up in bindData can redraw the card border later. In select mode, taps
 * on the avatar, card or cause box flip the item's "isCheck" flag in place and redraw the card;
 * otherwise the avatar and cause box report to an OnItemActionListener set through setListener.
 */
package com.calberio.ai.attendance.student;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentDetailCell extends BaseCellHolder {

    /**
     * A layout id of 0 selects the default listcell_atte_stu_detail layout; any other value is
     * used as given.
     */
    public StudentDetailCell(Context context, int listcellAtteStuDetail) {
        super(context, listcellAtteStuDetail == 0 ? R.layout.listcell_atte_stu_detail : listcellAtteStuDetail);
    }

    private OnItemActionListener listener; // 事件监听

    /**
     * Only bindData writes these, and the click handlers read them again when they redraw the
     * card, so they hold the colours of the most recently bound item.
     */
    private int backgroundColor, statusColor, borderColor, checkedBorderColor; // 背景色、文字色、边框色、选中边框

    private String emptyText = " - - - "; // 空数据

    private boolean selectMode; // 是否是选择模式

    /**
     * Field initializers run after the superclass constructor returns, so this reads mContext as
     * that constructor left it.
     */
    private int borderWidth = DensityUtils.dpToPx(mContext, 1.0F); // 边框宽度

    /**
     * Returns the part of str before the first target character; for example, "Late(10 min)" with
     * '(' gives "Late". Null or empty input, and strings without the target, come back unchanged.
     */
    public String truncateAt(String str, char target) {
        if (str == null || str.isEmpty()) return str;

        int index = str.indexOf(target);
        if (index != -1) return str.substring(0, index);
        return str;
    }

    // 设置选择模式
    public void setSelectMode(boolean selectMode) {
        // The click handlers read this field at click time, so a change affects taps at once, but
        // the check image and border only follow it on the next bindData.
        this.selectMode = selectMode;
    }

    /**
     * Returns early on a null item, leaving the views as their previous binding left them.
     * resultArray must be non-null with object entries whenever the item has a non-empty "result",
     * because the lookup below indexes into it without checks.
     */
    public void bindData(JSONObject item, int pos, JSONArray resultArray) {
        if (item == null) {
            return;
        }

        checkedBorderColor = Color.parseColor("#1C84EC");

        LinearLayout contentLayout = itemView.findViewById(R.id.content_layout);
        ImageView headImg = itemView.findViewById(R.id.head_img);
        TextView nameTv = itemView.findViewById(R.id.name_tv);
        TextView numberTv = itemView.findViewById(R.id.number_tv);
        TextView checkTimeTv = itemView.findViewById(R.id.checkin_time_tv);
        TextView statusTv = itemView.findViewById(R.id.status_tv);
        TextView subStatusTv = itemView.findViewById(R.id.sub_status_tv);
        LinearLayout causeRemarkLayout = itemView.findViewById(R.id.cause_remark_layout);
        TextView causeNullTv = itemView.findViewById(R.id.cause_null_tv);
        TextView causeTv = itemView.findViewById(R.id.cause_tv);
        TextView remarkTv = itemView.findViewById(R.id.remark_tv);

        // 设置头像
        ImageLoader2.loadImage(item.optString("userHeadImg"), headImg, ImageLoader2.STYLE_HEAD);
        nameTv.setText(item.optString("userName"));
        numberTv.setText(item.optString("classNo"));

        String checkin = item.optString("checkinTime");
        // A missing or empty "checkinTime" shows the " - - - " placeholder instead of a blank.
        if (!TextUtils.isEmpty(checkin)) checkTimeTv.setText(checkin);
        else checkTimeTv.setText(emptyText);

        String result = item.optString("result");
        String resultValue = "";
        if (!TextUtils.isEmpty(result)) {
            // There is no break, so if several entries share the code, the last one's "value"
            // becomes the label; no match leaves the label empty.
            for (int i = 0; i < resultArray.length(); i++) {
                if (resultArray.optJSONObject(i).optString("code").equals(result)) {
                    resultValue = resultArray.optJSONObject(i).optString("value");
                }
            }
        }

        // 设置状态、背景色、文字色
        subStatusTv.setVisibility(View.GONE);
        // The sub-status line was hidden just above because the cell is reused, and only the codes
        // below that need it turn it back on. optString gives "" for a missing result, so the
        // switch never sees null and falls to the default colours.
        switch (result) {
            case "11":
                backgroundColor = Color.parseColor("#EBF9FB");
                borderColor = Color.parseColor("#A4E1EA");
                statusColor = Color.parseColor("#7EB900");
                break;

            case "13":
            case "22":
            case "33":
            case "43":
            case "53":
                backgroundColor = Color.parseColor("#FCF2FF");
                borderColor = Color.parseColor("#E7CDEF");
                statusColor = Color.parseColor("#B55DCE");

                // The inner switch refines the shared purple scheme: "22", "43" and "53" add a
                // sub-status label, and "33" swaps in the pale background and border of "11" while
                // keeping the purple text. "13" keeps the plain scheme.
                switch (result) {
                    case "22": // 跳点
                        subStatusTv.setVisibility(View.VISIBLE);
                        subStatusTv.setText(R.string.atte_status_skipped);
                        break;
                    case "33":
                        backgroundColor = Color.parseColor("#EBF9FB");
                        borderColor = Color.parseColor("#A4E1EA");

                        subStatusTv.setVisibility(View.VISIBLE);
                        subStatusTv.setText(R.string.atte_exemption);
                        break;
                    case "43": // 事假
                        subStatusTv.setVisibility(View.VISIBLE);
                        subStatusTv.setText(R.string.atte_status_personal);
                        break;
                    case "53": // 病假
                        subStatusTv.setVisibility(View.VISIBLE);
                        subStatusTv.setText(R.string.atte_status_sick);
                        break;
                }
                break;
            case "12":
            case "32":
            case "34":
            case "35":
            case "14":
            case "15":
                backgroundColor = Color.parseColor("#FFEEF4");
                borderColor = Color.parseColor("#FFCADD");
                statusColor = Color.parseColor("#F36292");

                // Codes "32", "34" and "35" keep the pink text but take the pale background and
                // border of "11" plus the exemption label; "12", "14" and "15" stay fully pink.
                switch (result) {
                    case "32":
                    case "34":
                    case "35":
                        backgroundColor = Color.parseColor("#EBF9FB");
                        borderColor = Color.parseColor("#A4E1EA");

                        subStatusTv.setVisibility(View.VISIBLE);
                        subStatusTv.setText(R.string.atte_exemption);
                        break;
                }
                break;

            default:
                // As an ARGB int, -1 is 0xFFFFFFFF, opaque white, which is used for any code not
                // listed above.
                backgroundColor = -1;
                borderColor = Color.parseColor("#08000000");
                statusColor = Color.parseColor("#50000000");
                break;
        }
        statusTv.setTextColor(statusColor);
        // Only the text before the first '(' of the looked-up value is shown, and this shown text
        // is what onCauseClicked later receives.
        statusTv.setText(truncateAt(resultValue, '('));

        // 设置原因备注
        String cause = item.optString("cause");
        String remark = item.optString("remark");
        // With no cause, the placeholder is shown and the remark is hidden even if "remark" has
        // text.
        if (TextUtils.isEmpty(cause)) {
            causeRemarkLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, Color.parseColor("#F5F7F8"), Color.parseColor("#08000000"), borderWidth));
            causeNullTv.setVisibility(View.VISIBLE);
            causeTv.setVisibility(View.GONE);
            remarkTv.setVisibility(View.GONE);
        }
        else {
            causeRemarkLayout.setBackground(DrawableUtils.createFilledDrawable(mContext, Color.parseColor("#08000000"), 8));
            causeNullTv.setVisibility(View.GONE);
            causeTv.setVisibility(View.VISIBLE);
            remarkTv.setVisibility(View.VISIBLE);

            causeTv.setText(cause);
            remarkTv.setText(remark);
        }

        // 选择状态
        ImageView checkImg = itemView.findViewById(R.id.check_img);
        // The selected look needs both select mode and a true "isCheck"; an item already marked
        // checked shows as unselected while select mode is off.
        if (selectMode && item.optBoolean("isCheck")) {
            checkImg.setVisibility(View.VISIBLE);
            // 选中状态
            contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, backgroundColor, checkedBorderColor, borderWidth));
        }
        else {
            checkImg.setVisibility(View.GONE);
            // 普通状态
            contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, backgroundColor, borderColor, borderWidth));
        }

        // 事件监听
        headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode the avatar toggles "isCheck" on the item object itself, so the
                // choice stays in the data and survives a rebind. Outside select mode it forwards
                // the item to the listener, if one is set.
                if (selectMode) {
                    try {
                        // The new value is read back from the item, and the border redraw uses the
                        // colour fields from the latest bindData.
                        item.put("isCheck", !item.optBoolean("isCheck"));
                        
                        if (item.optBoolean("isCheck")) {
                            checkImg.setVisibility(View.VISIBLE);
                        }
                        else {
                            checkImg.setVisibility(View.GONE);
                        }
                        contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, backgroundColor, item.optBoolean("isCheck") ? checkedBorderColor : borderColor, borderWidth));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    if (listener != null) listener.onItemClicked(item);
                }
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card body only acts in select mode; outside it, taps here do nothing.
                if (selectMode) {
                    try {
                        item.put("isCheck", !item.optBoolean("isCheck"));

                        if (item.optBoolean("isCheck")) {
                            checkImg.setVisibility(View.VISIBLE);
                        }
                        else {
                            checkImg.setVisibility(View.GONE);
                        }
                        contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, backgroundColor, item.optBoolean("isCheck") ? checkedBorderColor : borderColor, borderWidth));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        causeRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    try {
                        item.put("isCheck", !item.optBoolean("isCheck"));

                        if (item.optBoolean("isCheck")) {
                            checkImg.setVisibility(View.VISIBLE);
                        }
                        else {
                            checkImg.setVisibility(View.GONE);
                        }
                        contentLayout.setBackground(DrawableUtils.createRoundedDrawable(mContext, 8, backgroundColor, item.optBoolean("isCheck") ? checkedBorderColor : borderColor, borderWidth));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Passes the truncated status label currently on screen, not the raw result
                    // code.
                    if (listener != null) listener.onCauseClicked(item, statusTv.getText().toString());
                }
            }
        });
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks used outside select mode: onItemClicked comes from the avatar and onCauseClicked
     * from the cause/remark box.
     */
    public interface OnItemActionListener {
        void onItemClicked(JSONObject data);
        void onCauseClicked(JSONObject data, String status);
    }
}

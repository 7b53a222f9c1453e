/*
 * Binds one attendance group cell: a date header shown only when there is a date, the group name,
 * and a nested list with one row per entry in the group's "attes" array. The status array supplies
 * the label text for each row's result code. The result code alone picks the label colour and
 * whether an excuse tag shows. itemView and context are inherited from BaseCellHolder, so
 * bindGroup works on the view built by the constructor.
 */
package com.calberio.ai.attendance.student;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollListView;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceStudentAdapter extends BaseCellHolder {
    private AttendanceStudentAdapter.OnItemClickListener listener;


    /**
     * A layout id of 0 falls back to the default student cell layout; any other value is used as
     * given.
     */
    public AttendanceStudentAdapter(Context context, int layout) {
        super(context, layout == 0 ? R.layout.listcell_atte_stu_user : layout);
    }

    /**
     * Returns the prefix before the first ch, or the whole string when ch is absent; null and
     * empty input come back unchanged. Example: "abc(def)" with '(' gives "abc", and "(x)" gives
     * "".
     */
    public String truncateAt(String str, char ch) {
        if (str == null || str.isEmpty()) return str;
        int pos = str.indexOf(ch);
        return pos == -1 ? str : str.substring(0, pos);
    }


    /**
     * position is not read. status must be non-null whenever any row has a non-empty result,
     * because the lookup loop reads its length.
     */
    public void bindGroup(JSONObject item, int position, JSONArray status) {
        TextView titleTv = itemView.findViewById(R.id.title_tv);
        // optString returns "" for a missing key, so an absent and an empty date_text both hide
        // the header.
        if (TextUtils.isEmpty(item.optString("date_text"))) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(item.optString("date_text"));
        }
        TextView nameTv = itemView.findViewById(R.id.group_name_tv);
        nameTv.setText(item.optString("name"));
        // Rounded backgrounds are rebuilt on every bind rather than cached on the view.
        nameTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#EAF3FE"), 4));
        itemView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 8));
        NoScrollListView listView = itemView.findViewById(R.id.listView);

        // A missing "attes" key yields null, which getCount turns into zero rows rather than a
        // failure.
        JSONArray attes = item.optJSONArray("attes");
        // A new adapter is installed on each bind and captures this group's attes and status.
        // getItem and getItemId return placeholders, so row data comes only from attes by
        // position.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return attes == null ? 0 : attes.length();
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
            public View getView(int position, View view, ViewGroup parent) {
                // Reused row views keep their previous state, so each visible attribute below is
                // reset on every bind.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_atte_tea_detail, null);
                }

                // This item shadows the group object: it is the single attendance entry for this
                // row.
                JSONObject item = attes.optJSONObject(position);
                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView inTv = view.findViewById(R.id.in_time_tv);
                TextView outTv = view.findViewById(R.id.out_time_tv);
                TextView statusTv = view.findViewById(R.id.status_tv);
                TextView excuseTv = view.findViewById(R.id.excuse_tv);
                TextView doubtTv = view.findViewById(R.id.doubt_tv);
                View layout = view.findViewById(R.id.remark_layout);
                layout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F5F7F8"), 4));
                TextView causeTv = view.findViewById(R.id.cause_tv);
                TextView remarkTv = view.findViewById(R.id.remark_tv);
                ImageView editImg = view.findViewById(R.id.edit_img);

                nameTv.setText(item.optString("periodName"));
                // Text colours are restored first because a reused row may still carry the
                // placeholder colour set further down for missing times.
                inTv.setTextColor(Color.parseColor("#282828"));
                outTv.setTextColor(Color.parseColor("#282828"));
                // Hidden by default; only some result codes below show it again, so a reused row
                // never keeps a stale tag.
                excuseTv.setVisibility(View.GONE);
                String result = item.optString("result");
                String resultV = "";
                // Linear scan of status for an entry whose code equals result. There is no break,
                // so when codes repeat, the last match supplies the label. An empty result skips
                // the scan and leaves the label blank.
                if (!TextUtils.isEmpty(result)) {
                    for (int i = 0; i < status.length(); i++) {
                        JSONObject statusItem = status.optJSONObject(i);
                        if (statusItem.optString("code").equals(result)) {
                            resultV = status.optJSONObject(i).optString("value");
                        }
                    }
                }

                // Fallback colour for an empty or unlisted code. optString never returns null, so
                // the switch always has a string to compare.
                int color = Color.parseColor("#50000000");
                switch (result) {
                    case "11":
                        color = Color.parseColor("#7EB900");
                        break;
                    case "22":
                        color = Color.parseColor("#B55DCE");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_status_skipped);
                        break;
                    case "32":
                        color = Color.parseColor("#F36292");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_exemption);
                        break;
                    case "33":
                        color = Color.parseColor("#B55DCE");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_exemption);
                        break;
                    case "34":
                        color = Color.parseColor("#F36292");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_exemption);
                        break;
                    case "35":
                        color = Color.parseColor("#F36292");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_exemption);
                        break;
                    case "43":
                        color = Color.parseColor("#B55DCE");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_status_personal);
                        break;
                    case "53":
                        color = Color.parseColor("#B55DCE");
                        excuseTv.setVisibility(View.VISIBLE);
                        excuseTv.setText(R.string.atte_status_sick);
                        break;
                    case "13":
                        color = Color.parseColor("#B55DCE");
                        break;
                    case "14":
                        color = Color.parseColor("#F36292");
                        break;
                    case "15":
                        color = Color.parseColor("#F36292");
                        break;
                    case "12":
                        color = Color.parseColor("#F36292");
                        break;
                }
                // The label is cut at the first '(' so a bracketed suffix is dropped; for example
                // "abc (def)" becomes "abc ".
                statusTv.setText(truncateAt(resultV, '('));
                statusTv.setTextColor(color);


                // A missing time shows a dash placeholder and overrides the colour reset above
                // with the placeholder colour.
                if (TextUtils.isEmpty(item.optString("checkinTime"))) {
                    inTv.setText(" - - - ");
                    inTv.setTextColor(Color.parseColor("#50000000"));
                } else {
                    inTv.setText(item.optString("checkinTime"));
                }

                if (TextUtils.isEmpty(item.optString("checkoutTime"))) {
                    outTv.setText(" - - - ");
                    outTv.setTextColor(Color.parseColor("#50000000"));
                } else {
                    outTv.setText(item.optString("checkoutTime"));
                }

                // The cause panel shows only when a cause exists. The edit icon is hidden and no
                // click handler is attached, so the panel only displays the cause and remark.
                if (TextUtils.isEmpty(item.optString("cause"))) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    causeTv.setText(item.optString("cause"));
                    remarkTv.setText(item.optString("remark"));
                    editImg.setVisibility(View.GONE);
                }
                return view;
            }
        });
    }

    public void setListener(AttendanceStudentAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(JSONObject item, String key);
    }
}

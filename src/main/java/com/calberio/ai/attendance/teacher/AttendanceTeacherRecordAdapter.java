/*
 * Adapter for a teacher's attendance record list, where each row is one duty with an optional
 * section title, a duty-type tag and a nested list of its attendance entries. Each nested row maps
 * the integer result to a status label, a colour and a cause hint, and shows check-in and
 * check-out times or placeholders. When a row has the "apply" flag but no cause yet, its remark
 * panel becomes a button that opens AttendanceCauseDialog. A successful submission is only
 * forwarded to the RecordChangeListener; the adapter does not refresh its own data. dataArray and
 * context come from the base adapter.
 */
package com.calberio.ai.attendance.teacher;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceTeacherRecordAdapter extends BaseAdapter {
    /**
     * The presence of this key on an item marks the start of a section; the caller adds it to the
     * data before binding.
     */
    public static final String TITLE_KEY = "items_title";

    private RecordChangeListener listener;

    public AttendanceTeacherRecordAdapter(Context context) {
        super(context);
    }

    /**
     * Outer rows are bound in place, and a new inner adapter is created on every bind, so the
     * nested rows always follow the current item.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_att_teacher_record, null);
        }
        JSONObject item = dataArray.optJSONObject(position);
        TextView titleTv = view.findViewById(R.id.title_tv);
        TextView nameTv = view.findViewById(R.id.name_tv);
        TextView typeTv = view.findViewById(R.id.type_tv);

        // Visibility depends on whether the key exists, not on its value, so an item with an empty
        // title still shows a blank title view.
        if (item.has(TITLE_KEY)) {
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        titleTv.setText(item.optString(TITLE_KEY));
        nameTv.setText(item.optString("name"));
        // type 2 selects the special tag regardless of single. Otherwise single equal to 1 gives
        // the personal tag, and any other value, including a missing one that optInt reads as 0,
        // gives the group tag.
        if (item.optInt("type") == 2) {
            typeTv.setText(R.string.atte_special_duties);
        } else {
            if (item.optInt("single") == 1) {
                typeTv.setText(R.string.atte_personal_duties);
            } else {
                typeTv.setText(R.string.atte_group_duties);
            }
        }


        view.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 8));
        view.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#EAF3FE"), 4));
        typeTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#D6E8FC"), 20));
        ListView listView = view.findViewById(R.id.listView);

        // A missing "attes" array gives zero nested rows.
        JSONArray attes = item.optJSONArray("attes");
        listView.setAdapter(new android.widget.BaseAdapter() {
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
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_atte_tea_detail, null);
                }

                // Shadows the outer item: this is the attendance entry for the nested row, and it
                // is the object handed to the dialog.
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

                // Hint for the cause dialog title. Only results 1, 13, 14 and 15 fill it, so other
                // results open the dialog with an empty hint.
                String cause = "";
                nameTv.setText(item.optString("periodName"));
                // Resets the time colours that the late and early cases and the missing-time
                // branches change, since reused rows keep them.
                inTv.setTextColor(Color.parseColor("#282828"));
                outTv.setTextColor(Color.parseColor("#282828"));
                // optInt reads a missing or non-numeric result as 0, which falls to the dash
                // placeholder. For example, result 15 colours the status, check-in and check-out
                // text the same and sets the late-and-early cause hint.
                switch (item.optInt("result")) {
                    case 11:
                        statusTv.setText(R.string.atte_status_school);
                        statusTv.setTextColor(Color.parseColor("#7EB900"));
                        break;
                    case 12:
                        statusTv.setText(R.string.atte_status_goout);
                        statusTv.setTextColor(Color.parseColor("#7EB900"));
                        break;
                    case 1:
                        statusTv.setText(R.string.atte_status_absence);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        cause = context.getString(R.string.atte_cause_absence);
                        break;
                    case 2:
                        statusTv.setText(R.string.atte_status_onleave);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        break;
                    case 10:
                        statusTv.setText(R.string.atte_holiday);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        break;
                    case 13:
                        statusTv.setText(R.string.atte_status_late);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        inTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_late);
                        break;
                    case 14:
                        statusTv.setText(R.string.atte_status_early);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        outTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_early);
                        break;
                    case 15:
                        statusTv.setText(R.string.atte_status_late_early);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        inTv.setTextColor(Color.parseColor("#F36292"));
                        outTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_late_early);
                        break;
                    default:
                        statusTv.setText(" - - - ");
                        statusTv.setTextColor(Color.parseColor("#282828"));
                        break;
                }

                // The placeholder text and colour replace whatever colour the status switch gave
                // the check-in time.
                if (TextUtils.isEmpty(item.optString("checkinTime"))) {
                    inTv.setText(" - - - ");
                    inTv.setTextColor(Color.parseColor("#D6D6D6"));
                } else {
                    inTv.setText(item.optString("checkinTime"));
                }

                if (TextUtils.isEmpty(item.optString("checkoutTime"))) {
                    outTv.setText(" - - - ");
                    outTv.setTextColor(Color.parseColor("#D6D6D6"));
                } else {
                    outTv.setText(item.optString("checkoutTime"));
                }

                // excuse, doubt and apply are independent flags; a missing key reads as false and
                // hides the view.
                if (item.optBoolean("excuse")) {
                    excuseTv.setVisibility(View.VISIBLE);
                } else {
                    excuseTv.setVisibility(View.GONE);
                }

                if (item.optBoolean("doubt")) {
                    doubtTv.setVisibility(View.VISIBLE);
                } else {
                    doubtTv.setVisibility(View.GONE);
                }
                // apply decides whether the remark panel shows at all. The cause and remark below
                // are bound even when it is hidden.
                if (item.optBoolean("apply")) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
                causeTv.setText(item.optString("cause"));
                remarkTv.setText(item.optString("remark"));
                // Without a cause, the panel becomes an edit prompt: the cause line hides, the
                // remark line shows the tip text, and a tap opens the cause dialog.
                if (TextUtils.isEmpty(item.optString("cause"))) {
                    editImg.setVisibility(View.VISIBLE);
                    causeTv.setVisibility(View.GONE);
                    remarkTv.setText(R.string.atte_tips1);
                    // Copied into an effectively final local so the anonymous click handler can
                    // capture it.
                    String finalCause = cause;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog titles itself with periodName plus this hint and submits
                            // against this entry's "id".
                            AttendanceCauseDialog dialog = new AttendanceCauseDialog(context, item, finalCause);
                            dialog.setListener(new AttendanceCauseDialog.OnSubmitListener() {
                                @Override
                                public void onSuccess() {
                                    // Only notifies; this list keeps its old data until its owner
                                    // reloads it.
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    editImg.setVisibility(View.GONE);
                    causeTv.setVisibility(View.VISIBLE);
                    // Cleared because a reused panel may still hold the edit handler from an
                    // earlier row.
                    layout.setOnClickListener(null);
                }
                return view;
            }
        });

        return view;
    }


    public void setListener(RecordChangeListener listener) {
        this.listener = listener;
    }

    public interface RecordChangeListener {
        void onSuccess();
    }
}

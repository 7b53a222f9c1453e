/*
 * Renders one day's group of calendar entries, or a nested sub-group, inside a list row. bind()
 * takes the row's JSON object and styles the row: a top-level row gets a left date column built
 * from its "date", while a sub-item hides that column and uses a tighter padding. It then rebuilds
 * the inner list by creating one CalendarItemCell per entry and marking it grouped. It shows a
 * count footer, and shows a join button for the first entry that is online and whose progress is 0
 * or 1. setSubItem must be called before bind, because bind reads the flag to pick the layout and
 * the JSON path.
 */
package com.calberio.ai.calendar.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarGroupCell extends BaseCellHolder {

    /**
     * Chooses between the two row styles and the two JSON shapes that bind reads: "list" on the
     * item, or "item.calendars".
     */
    private boolean isSubItem;

    /**
     * These initializers run after the superclass constructor returns, so they read whatever
     * context the base holder stored.
     */
    int mediumPadding = DensityUtils.dpToPx(context, 12);
    int largePadding = DensityUtils.dpToPx(context, 16);
    int smallPadding = DensityUtils.dpToPx(context, 8);

    /**
     * A resId of 0 selects the default group layout, and any other value is used as given.
     */
    public CalendarGroupCell(Context context, int resId) {
        super(context, resId == 0 ? R.layout.listcell_calendar_group : resId);
    }

    public void setSubItem(boolean subItem) {
        isSubItem = subItem;
    }

    public void bind(JSONArray data, int index) {
        JSONObject item = data.optJSONObject(index);

        LinearLayout leftDateLayout = (LinearLayout) rootView.findViewById(R.id.left_date_layout);
        TextView monthTv = (TextView) rootView.findViewById(R.id.month_tv);
        TextView dayTv = (TextView) rootView.findViewById(R.id.day_tv);
        TextView weekTv = (TextView) rootView.findViewById(R.id.week_tv);
        if (!isSubItem) {
            rootView.setBackgroundColor(Color.parseColor("#F1F5FA"));
            rootView.setPadding(smallPadding, largePadding, largePadding, 0);
            // The last row in the array also gets bottom padding, so only the final group is
            // closed off with space below it.
            if (index == (data.length() - 1)) {
                rootView.setPadding(smallPadding, largePadding, largePadding, largePadding);
            }
            leftDateLayout.setVisibility(View.VISIBLE);
            Calendar startDay = Calendar.getInstance();
            // The weekday, month and day labels below are all derived from this one parsed date.
            startDay.setTime(CommonUtils.parseDate(item.optString("date")));
            String[] weeks = context.getResources().getStringArray(R.array.weeks);
            String[] months = context.getResources().getStringArray(R.array.months);
            if (RequestParams.isChineseLocale(context)) {
                // Calendar.MONTH is zero-based, so 1 is added. For example, MONTH 2 gives "03月",
                // and MONTH 10 gives "11月" with no leading zero.
                if (startDay.get(Calendar.MONTH) + 1 < 10) {
                    monthTv.setText("0" + (startDay.get(Calendar.MONTH) + 1) + "月");
                } else {
                    monthTv.setText((startDay.get(Calendar.MONTH) + 1) + "月");
                }
            } else {
                // The month name is indexed by the zero-based month, so the months array must
                // follow calendar order starting at January.
                monthTv.setText(months[startDay.get(Calendar.MONTH)]);
            }
            // Today is detected by comparing formatted strings, so this only matches when
            // formatDate produces the same text format as the server's "date" field.
            if (CommonUtils.formatDate(new Date()).equals(item.optString("date"))) {
                weekTv.setText(R.string.calendar_today);
            } else {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 maps Sunday to weeks[0].
                // The array must therefore start on Sunday.
                weekTv.setText(weeks[startDay.get(Calendar.DAY_OF_WEEK) - 1]);
            }

            // Pads single-digit days to two characters: day 7 shows as "07".
            if (startDay.get(Calendar.DAY_OF_MONTH) < 10) {
                dayTv.setText("0" + startDay.get(Calendar.DAY_OF_MONTH));
            } else {
                dayTv.setText(startDay.get(Calendar.DAY_OF_MONTH) + "");
            }
        } else {
            rootView.setBackgroundColor(Color.parseColor("#EDEDED"));
            rootView.setPadding(mediumPadding, mediumPadding, mediumPadding, 0);
            if (index == (data.length() - 1)) {
                rootView.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
            }
            leftDateLayout.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundRectDrawable(context, Color.WHITE, 8));
        LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.list_layout);
        TextView nullTv = (TextView) rootView.findViewById(R.id.null_tv);
        LinearLayout bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        TextView listNumTv = (TextView) rootView.findViewById(R.id.list_num_tv);
        TextView openOnlineTv = (TextView) rootView.findViewById(R.id.open_online_tv);

        // Clearing the list first keeps a rebind of the same holder from appending a second copy
        // of the entries.
        listLayout.removeAllViews();
        JSONArray array = null;
        if (isSubItem) {
            array = item.optJSONObject("item").optJSONArray("calendars");
        } else {
            array = item.optJSONArray("list");
        }
        if (array != null && array.length() > 0) {
            listLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            nullTv.setVisibility(View.GONE);
            for (int i = 0; i < array.length(); i++) {
                // The code relies on createView() tagging the new view with its own holder, which
                // the next line casts back out.
                View itemView = new CalendarItemCell(context, 0).createView();
                CalendarItemCell itemCell = (CalendarItemCell) itemView.getTag();
                // Marking the child as grouped makes it apply the position-based padding for
                // entries stacked inside this card.
                itemCell.setGrouped(true);
                itemCell.bind(array, i);
                listLayout.addView(itemView);
            }
            // The total is the number of entries in the array, passed as a string into the
            // localized format.
            listNumTv.setText(String.format(context.getString(R.string.calendar_total_num), (array.length() + "")));

            boolean showOnline = false;
            JSONObject meetingInfo = null;
            // Stops at the first entry with online 1 and progress 0 or 1. For example, entries
            // with progress [2, 1, 0] all online pick the second entry's meeting.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                int online = jsonObject.optInt("online");
                int progress = jsonObject.optInt("progress");
                if (online == 1 && (progress == 0 || progress == 1)) {
                    meetingInfo = jsonObject.optJSONObject("meeting");
                    showOnline = true;
                    break;
                }
            }
            if (showOnline) {
                openOnlineTv.setVisibility(View.VISIBLE);
                openOnlineTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#1585ED"), 50));
                // A local copy is needed because the lambda may capture only an effectively final
                // variable.
                JSONObject finalMeetingInfo = meetingInfo;
                openOnlineTv.setOnClickListener(v -> {
                    if (finalMeetingInfo != null) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The Uri comes from the meeting's "meetingUrl". Any exception from
                            // resolving or starting the view activity is caught and reported with
                            // a toast.
                            Uri uri = Uri.parse(finalMeetingInfo.optString("meetingUrl"));
                            intent.setData(uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.show("無效地址");
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                openOnlineTv.setVisibility(View.GONE);
            }
        } else {
            // With no entries, the list and footer are hidden and the empty-state text is shown
            // instead.
            listLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            nullTv.setVisibility(View.VISIBLE);
        }
    }
}

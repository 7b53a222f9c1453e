/*
 * Builds a calendar-driven agenda screen: a CalendarView on top and a ScrollViewPager of per-day
 * pages below, which subclasses fill in. onCreate inflates the layout, installs a CalendarView
 * adapter that draws week headers, the month title with previous/next/today buttons, and day
 * cells, then requests label data. loadLabels clears labelJson and asks the server for labels
 * between the calendar's first and last shown dates, tagged with getAgendaType. onResult2 stores
 * the reply and refreshes the calendar so getDayView can show each day's markers. Calendar taps go
 * to onDayClicked, and pager swipes move the calendar selection.
 */
package com.calberio.ai.agenda;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.model.RequestParams;
import com.model.ApiTask.TaskType;
import com.utils.widget.CalendarView;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;

import org.json.JSONObject;

public class BaseAgendaFragment extends BaseFragment{
    /**
     * Day-of-week captions from R.array.weeks, indexed directly by the dayOfWeek that CalendarView
     * passes to getWeekView.
     */
    String[] weekNames;
    protected CalendarView calendarView;
    ScrollViewPager pager;
    /**
     * Latest label reply; it is null from the moment a request starts until its answer arrives,
     * and getDayView hides every label while it is null.
     */
    JSONObject labelJson;
    /**
     * Hook for subclasses: the agenda type sent with the label request, null in this class.
     */
    public String getAgendaType(){
        return null;
    }
    /**
     * Empty hook called from the calendar adapter's onDateSelected; subclasses override it to
     * react to a tapped day.
     */
    public void onDayClicked(final int position, final String year, final String month, final String day){

    }
    public void loadLabels() {
        // Clearing first means cells redrawn before the reply show no labels rather than ones left
        // over from the previous date range; the reply returns through onResult2 as
        // TaskType_AgendaLabel.
        this.labelJson = null;
        String type = getAgendaType();
        RequestParams.getInstance(this.activity).startTask(RequestParams.agendaLabelParams(this.calendarView.getFirstDate(), this.calendarView.getLastDate(), type), this);
    }

    @Override
    public void onResult2(final TaskType code, final Object obj) {
        super.onResult2(code, obj);
        // Results that arrive while activity is null are dropped.
        if (this.activity != null) {
            switch(code) {
                case TaskType_AgendaLabel:
                    if (obj instanceof JSONObject) {
                        this.labelJson = (JSONObject)obj;
                        // Called only after labelJson is stored, so redrawn day cells read the new
                        // labels.
                        this.calendarView.refresh();
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Hook returning an extra view for a time value; this class supplies none.
     */
    public View createExtraView(int time) {
        return null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the adapter is installed because getWeekView indexes into this array.
        this.weekNames = getResources().getStringArray(R.array.weeks);
        this.rootView = (ViewGroup) View.inflate(this.activity, R.layout.fragment_clander,null);
        this.pager = (ScrollViewPager)this.rootView.findViewById(R.id.viewPager_content);
        ((TextView)this.rootView.findViewById(R.id.textView_title)).setText(getString(R.string.page_title_2));
        this.calendarView = (CalendarView)this.rootView.findViewById(R.id.calendarView);
        this.calendarView.getTodayDate();
        this.calendarView.setCalendarAdapter(new CalendarView.CalendarAdapter() {
            public void onPageSelected(int selectedDateIndex) {
                // A new calendar page shows a different date range, so labels are requested again
                // for it.
                BaseAgendaFragment.this.loadLabels();
            }

            public void onDateSelected(int selectedDateIndex, String year, String month, String day) {
                BaseAgendaFragment.this.onDayClicked(selectedDateIndex, year, month, day);
            }

            public View getWeekView(int dayOfWeek) {
                TextView weekview = new TextView(BaseAgendaFragment.this.activity);
                weekview.setText(BaseAgendaFragment.this.weekNames[dayOfWeek]);
                weekview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0F);
                weekview.setPadding(7, 7, 7, 7);
                weekview.setTextColor(Color.argb(255, 188, 188, 188));
                weekview.setGravity(Gravity.CENTER);
                return weekview;
            }

            public View getMonthView(String year, String month, View convertView) {
                // Button listeners are attached only when a cell is inflated; a recycled
                // convertView keeps its listeners and only gets its title text updated.
                if (convertView == null) {
                    convertView = View.inflate(BaseAgendaFragment.this.activity, R.layout.calendar_year, null);
                    convertView.findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            BaseAgendaFragment.this.calendarView.showPrevious();
                        }
                    });
                    convertView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            BaseAgendaFragment.this.calendarView.showNext();
                        }
                    });
                    convertView.findViewById(R.id.btn_today).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            BaseAgendaFragment.this.calendarView.showToday();
                        }
                    });
                }

                // Chinese locale joins year and month with the localized year and month suffixes;
                // otherwise a one-digit month is padded, so month "3" becomes "03" and the text
                // fits the yyyy-MM pattern before reformatting to MMM-yyyy.
                boolean isCh = RequestParams.isChineseLocale(BaseAgendaFragment.this.activity);
                if (isCh) {
                    ((TextView)convertView.findViewById(R.id.textView_year)).setText(year + BaseAgendaFragment.this.getString(R.string.year) + month + BaseAgendaFragment.this.getString(R.string.month));
                } else {
                    String eng = year + "-" + (month.length() == 1 ? "0" + month : month);
                    String t = DialogUtils.formatDate(eng,"yyyy-MM", "MMM-yyyy");
                    ((TextView)convertView.findViewById(R.id.textView_year)).setText(t);
                }
                return convertView;
            }

            public View getDayView(int dayOfWeek, View convertView, String day, String date, boolean isSelectedDate, boolean isToday, boolean isThisMonth) {
                if (convertView == null) {
                    convertView = View.inflate(BaseAgendaFragment.this.activity, R.layout.calendar_day, null);
                }

                TextView dayView = (TextView) convertView.findViewById(R.id.textView_day);
                // Index 0 and any multiple of 7 get the pink text whether or not the day is in
                // this month; other out-of-month days are grey, the rest black.
                if (dayOfWeek % 7 == 0) {
                    dayView.setTextColor(Color.argb(255, 241, 123, 166));
                }
                else if (! isThisMonth) {
                    dayView.setTextColor(Color.argb(255, 152, 142, 157));
                }
                else {
                    dayView.setTextColor(Color.BLACK);
                }

                dayView.setText(day);
                // Today's highlight takes precedence over the selected highlight; resource 0
                // clears a background left on a recycled cell.
                if (isToday) {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(R.drawable.cal_date_current);
                } else if (isSelectedDate) {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(R.drawable.cal_date_selected);
                }
                else {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(0);
                }
                ViewGroup label = (ViewGroup) convertView.findViewById(R.id.layout_label);
                // Labels appear only once labelJson exists and only on cells that are neither
                // today nor selected.
                if (BaseAgendaFragment.this.labelJson == null || isToday || isSelectedDate) {
                    label.setVisibility(View.INVISIBLE);
                }
                else {
                    String format_value = null;
                    // The "list" object maps a date string to comma-separated flags; a missing or
                    // empty entry falls back to "0,0,0", which hides every child.
                    JSONObject json = BaseAgendaFragment.this.labelJson.optJSONObject("list");
                    if (json != null && ! TextUtils.isEmpty(json.optString(date))) {
                        format_value = json.optString(date);
                    }
                    else {
                        format_value = "0,0,0";
                    }
                    String[] result = format_value.split(",");
                    label.setVisibility(View.VISIBLE);
                    // Flag i drives child i of layout_label: "1,0,1" shows the first and third
                    // children and hides the second.
                    for (int i = 0; i < label.getChildCount(); ++i) {
                        label.getChildAt(i).setVisibility(result[i].equalsIgnoreCase("0") ? View.GONE : View.VISIBLE);
                    }
                }
                return convertView;
            }
        });
        // btn_calendar is the icon the click handler below pairs with the expanded state.
        this.rootView.findViewById(R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar);
        this.rootView.findViewById(R.id.btn_clander).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BaseAgendaFragment.this.calendarView.isExpanded()) {
                    BaseAgendaFragment.this.calendarView.setExpanded(false);
                    BaseAgendaFragment.this.rootView.findViewById(com.calberio.ai.R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar_week);
                } else {
                    BaseAgendaFragment.this.calendarView.setExpanded(true);
                    BaseAgendaFragment.this.rootView.findViewById(com.calberio.ai.R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar);
                }

            }
        });

        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int arg0) {
                // Pager pages and calendar days share one index, so swiping to page n selects day
                // n.
                BaseAgendaFragment.this.calendarView.setSelectPosition(arg0);
            }
        });
        // First label request, for the range the calendar shows on creation.
        this.loadLabels();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows a month calendar above a list of dated event groups, both drawn from one "dates" JSON
 * array held in a field. requestDates sends a calendar request for the startDate–endDate range
 * held in fields. onResult2 stores the response's dates, redraws the calendar's day cells and
 * feeds the list adapter. The calendar's page and day callbacks change that range or scroll the
 * list to a day's group. The `loaded` flag makes the list jump to today's group only on the first
 * result, or on the first result after the today button is tapped.
 */
package com.calberio.ai.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.weight.CalendarGroupCell;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.CalendarView;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarIndexActivity extends BaseActivity {
    private FullListView listView;
    private BaseAdapter adapter;
    private View bottomView;
    protected CalendarView calendarView;
    String[] weekNames;
    private ImageView addImage;
    private boolean addEnabled;
    boolean refreshing;

    /**
     * Range sent with every request; set from today's date at setup and replaced whenever the
     * calendar pages.
     */
    private String startDate;
    private String endDate;
    /**
     * Last response's "dates" array; each entry is read for a "date" string and a "list" array,
     * and day cells and the list both read it.
     */
    private JSONArray dates;
    int page = 1;
    int pageSize = 10;
    /**
     * False until a calendar result has been handled; while false, onResult2 scrolls the list to
     * today's group.
     */
    private boolean loaded;

    private void initCalendar() {
        weekNames = getResources().getStringArray(R.array.weeks);
        calendarView = findViewById(R.id.calendarView);
        calendarView.getTodayDate();
        calendarView.setCalendarAdapter(new CalendarView.CalendarAdapter() {
            @Override
            public View createWeekHeader(int i) {
                TextView textView = new TextView(context);
                textView.setText(weekNames[i]);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                textView.setPadding(7,7,7,7);
                textView.setTextColor(Color.parseColor("#3292EE"));
                textView.setGravity(Gravity.CENTER);
                return textView;
            }

            @Override
            public void onDateSelected(int i, String year, String month, String day) {
                String date = formatDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                if (dates != null) {
                    for (int j = 0; j < dates.length(); j++) {
                        JSONObject jsonObject = dates.optJSONObject(j);
                        String mDate = jsonObject.optString("date");
                        if (mDate.equals(date)) {
                            listView.getPrototype().setSelection(j);
                        }
                    }
                }
            }

            @Override
            public View createYearView(String year, String month, View view) {
                if (view == null) {
                    view = View.inflate(context,R.layout.calendar_year,null);
                }
                return view;
            }

            @Override
            public View createDayView(int position, View view, String dayText, String dayDate, boolean isToday, boolean isSelected, boolean isCurrentMonth) {
                if (view == null) {
                    view = View.inflate(context,R.layout.calendar_cal_day,null);
                }
                TextView tv = view.findViewById(R.id.textView_day);
                tv.setText(dayText);
                // Cells are recycled, so the background and the dot are reset before this day's
                // state is applied.
                tv.setBackgroundResource(0);

                View point = view.findViewById(R.id.point);
                point.setVisibility(View.INVISIBLE);
                if (dates != null) {
                    for (int j = 0; j < dates.length(); j++) {
                        JSONObject jsonObject = dates.optJSONObject(j);
                        String date = jsonObject.optString("date");
                        if (date.equals(dayDate)) {
                            JSONArray items = jsonObject.optJSONArray("list");
                            if (items != null && items.length() > 0) {
                                point.setVisibility(View.VISIBLE);
                                // days with events get a blue dot, past ones a grey dot
                                if (CommonUtils.parseDate(dayDate).getTime() >= new Date().getTime()) {
                                    point.setBackground(DrawableUtils.createRoundRect(context,Color.parseColor("#3292EE"),6));
                                } else {
                                    if (isToday) {
                                        point.setBackground(DrawableUtils.createRoundRect(context,Color.parseColor("#3292EE"),6));
                                    } else {
                                        point.setBackground(DrawableUtils.createRoundRect(context,Color.parseColor("#cccccc"),6));
                                    }
                                }
                            }
                        }
                    }
                }
                return view;
            }

            @Override
            public void onPageSelected(int i) {
                startDate = calendarView.getStartDate("");
                endDate = calendarView.getEndDate("");
                adapter.setData(null);
                listView.startLoading();
            }
        });
        // onPageSelected has not fired yet, so the first range comes from today's date; it must be
        // set before onResume's first load.
        startDate = calendarView.getStartDate(calendarView.getTodayDate());
        endDate = calendarView.getEndDate(calendarView.getTodayDate());
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over from the first page.
                page = 1;
                refreshing = true;
                requestDates();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                page += 1;
                requestDates();
            }

            @Override
            public void onScroll(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // createView stores the CalendarGroupCell as the view's tag, which the cast below
                // relies on; bind gets the whole array and the row index.
                if (view == null) {
                    view = new CalendarGroupCell(context, 0).createView();
                }
                CalendarGroupCell cell = (CalendarGroupCell) view.getTag();
                cell.bind(dataArray,i);
                return view;
            }
        };
        listView.setAdapter(adapter);
        // Footer holding the today button; it stays hidden until a result with at least one date
        // arrives.
        bottomView = LayoutInflater.from(CalendarIndexActivity.this).inflate(R.layout.layout_cal_bottom,null);
        TextView todayTv = bottomView.findViewById(R.id.today_tv);
        todayTv.setBackground(DrawableUtils.createRoundRect(context,Color.parseColor("#C2E2FF"),50));
        todayTv.setOnClickListener(view -> {
            if (calendarView != null) {
                // Clearing loaded makes the next result scroll the list back to today's group
                // after the calendar jumps.
                loaded = false;
                calendarView.jumpToToday();
            }
        });
        listView.addFooter(bottomView);
    }

    private void requestDates() {
        // The today button is hidden while a request is in flight; onResult2 shows it again only
        // when dates are returned.
        bottomView.findViewById(R.id.today_tv).setVisibility(View.GONE);
        HashMap<String,Object> params = RequestParams.calendarMyParams(startDate,endDate);
        // The activity is passed as the listener, so the response comes back through onResult2.
        RequestParams.getInstance(this).startTask(params,this);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        findViewById(R.id.manage_btn).setOnClickListener(view -> {
            Intent intent = new Intent(context,CalendarManageActivity.class);
            intent.putExtra("isAdd", addEnabled);
            startActivity(intent);
        });
        findViewById(R.id.search_btn).setOnClickListener(view -> {
            Intent intent = new Intent(context, CalendarSearchActivity.class);
            startActivity(intent);
        });
        addImage = findViewById(R.id.add_img);
        addImage.setOnClickListener(view -> {
            Intent intent = new Intent(context,CalendarAddActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Pads month and day to two digits so the result matches the response's "date" strings; month
     * 3 and day 7 become "03" and "07", joined with dashes after the year.
     */
    public String formatDate(int year, int month, int day) {
        StringBuilder month_str = new StringBuilder();
        if (month < 10) {
            month_str.append("0").append(month);
        } else {
            month_str.append(month);
        }
        StringBuilder day_str = new StringBuilder();
        if (day < 10) {
            day_str.append("0").append(day);
        } else {
            day_str.append(day);
        }
        return year + "-" + month_str + "-" + day_str;
    }

    /**
     * A null object leaves both buttons as they are; the "add" flag also travels to the manage
     * screen as the isAdd extra.
     */
    public void applyManageInfo(JSONObject manage) {
        if (manage == null) {
            return;
        }
        addEnabled = manage.optBoolean("add");
        if (manage.optBoolean("add")) {
            addImage.setVisibility(View.VISIBLE);
        } else {
            addImage.setVisibility(View.GONE);
        }
        if (manage.optBoolean("view")) {
            findViewById(R.id.manage_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.manage_btn).setVisibility(View.GONE);
        }

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        listView.finishLoading();
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            Error err = (Error) obj;
            openNoticeLink(err.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (obj instanceof JSONObject) {
            jsonObject = (JSONObject) obj;
        }
        if (jsonObject == null) {
            return;
        }
        switch (type) {
            case TaskType_Calendar_My:
                // Load-more is switched off, since each result replaces the whole list.
                listView.setRemoreable(false);
                dates = jsonObject.optJSONArray("dates");
                // Must come after dates is assigned, because createDayView reads the field when
                // cells are redrawn.
                calendarView.notifyDataChanged();
                adapter.setData(dates);
                applyManageInfo(jsonObject.optJSONObject("manage"));
                if (dates != null && dates.length() > 0) {
                    bottomView.findViewById(R.id.today_tv).setVisibility(View.VISIBLE);
                    // Entries are compared with CommonUtils.formatDate of now, so that format must
                    // match the response's date strings for the scroll to happen.
                    if (!loaded) {
                        for (int i = 0; i < dates.length(); i++) {
                            String date = dates.optJSONObject(i).optString("date");
                            if (date.equals(CommonUtils.formatDate(new Date()))) {
                                listView.getPrototype().setSelection(i);
                            }
                        }
                    }
                } else {
                    bottomView.findViewById(R.id.today_tv).setVisibility(View.GONE);
                }

                // Set even when no dates came back, so later results do not scroll unless the
                // today button clears it.
                loaded = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_index);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        initView();
        initListView();
        initCalendar();

        trackEvent("","","enter_calendar","");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including return from the add, manage and search screens.
        listView.startLoading();
    }
}

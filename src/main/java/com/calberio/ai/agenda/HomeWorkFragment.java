/*
 * Homework agenda: a BaseAgendaFragment with agenda type "3" whose pager shows one
 * AgendaHomeworkFragment per calendar day. After the base onCreate builds the calendar, this class
 * switches the header to a back-button bar, attaches a pager adapter sized by the calendar's day
 * count, and can preselect a date passed in a "js" JSON extra. Tapping a calendar day moves the
 * pager to that day's page.
 */
package com.calberio.ai.agenda;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calberio.ai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkFragment extends BaseAgendaFragment{
    String selectedDate;
    ViewGroup contentView;
    FragmentStatePagerAdapter pagerAdapter;
    JSONArray schedules;
    String selectedLabel;
    @Override
    public String getAgendaType() {
        return "3";
    }
    @Override
    public void onDayClicked(final int position, final String year, final String month, final String day) {
        super.onDayClicked(position, year, month, day);
        // position is the same index the adapter's getItem uses, so the shown page matches the
        // tapped day.
        pager.setCurrentItem(position);
    }

    /**
     * Needs rootView, which exists only after the base onCreate has inflated it.
     */
    public void initView(){
        ((TextView) rootView.findViewById(R.id.textView_title)).setText(getString(R.string.page_title_1));
        rootView.findViewById(R.id.imageView_avatar).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_notification).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        this.weekNames = getResources().getStringArray(R.array.weeks);
        ((TextView)this.rootView.findViewById(R.id.textView_title)).setText(getString(R.string.page_title_1));
        // Each position gets a new AgendaHomeworkFragment for calendarView.getDate(position), and
        // the page count tracks getDayCount.
        this.pager.setAdapter(this.pagerAdapter = new FragmentStatePagerAdapter(this.activity.getSupportFragmentManager()) {
            public Fragment getItem(int position) {
                return new AgendaHomeworkFragment(HomeWorkFragment.this.calendarView.getDate(position));
            }

            public int getCount() {
                return HomeWorkFragment.this.calendarView.getDayCount();
            }
        });

        // The "time" field is cut at its first space, so a value shaped "<date> <time>" selects
        // "<date>"; invalid JSON is logged and the default selection stays.
        if(activity.getIntent().hasExtra("js")) {
            try {
                String js = activity.getIntent().getStringExtra("js");
                JSONObject jsonObject = new JSONObject(js);
                String time = jsonObject.optString("time");
                calendarView.setSelectDate(time.split(" ")[0]);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // Syncs the pager to the calendar's selection, whether preselected above or left at its
        // default.
        this.pager.setCurrentItem(this.calendarView.getSelectPosition());
    }

}

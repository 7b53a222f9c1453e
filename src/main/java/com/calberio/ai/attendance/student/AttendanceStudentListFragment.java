/*
 * Shows student attendance for a selected day or month in one of four modes chosen by pageType:
 * group lists (1 and 2), one group's members on a date (3), and a month of records grouped by date
 * (4). onCreate reads the arguments, builds the header, the bottom bars and the list, then calls
 * listView.refresh(); the list's onRefresh picks the request for the mode, and onResult2 stores
 * the response in records, fills the adapter and binds the overview header. Shared state includes
 * calendar (the selected date), records (the full unfiltered list), resultFilter and nameFilter
 * (view filters), editing (multi-select mode) and confirmStatus. In mode 3 a user can confirm the
 * roll call or change the result of checked members, and each success posts Event_Atte_Stu_Update
 * so that fragments in modes 1 and 2 reload.
 */
package com.calberio.ai.attendance.student;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.attendance.teacher.AttendanceCauseDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance's mode is fixed at creation, so the layout, the row cell type, the request and the
 * visible controls never change during its lifetime.
 */
public class AttendanceStudentListFragment extends BaseFragment implements View.OnClickListener {

    private String childId;
    private String groupId;
    int pageIndex = 1;
    int pageSize = 10;
    private TextView dateTv;
    private ImageView lastBtn;
    private ImageView nextBtn;

    /**
     * Mode values stored under the "pageType" argument. Modes 1 and 2 share the same request and
     * cell and differ only in the pageType passed to the cell.
     */
    public static final int PAGE_TYPE_1 = 1;
    public static final int PAGE_TYPE_2 = 2;
    public static final int PAGE_TYPE_3 = 3;
    public static final int PAGE_TYPE_4 = 4;

    /**
     * Read once in readArguments. It defaults to PAGE_TYPE_1 when the argument is missing.
     */
    private int pageType;
    private FullListView listView;
    private BaseAdapter adapter;
    /**
     * Last list received from the server, kept unfiltered. The adapter may hold a filtered subset
     * of these same JSONObjects, so flags written on an item show up in both.
     */
    private JSONArray records;
    /**
     * Selected date. Modes 1 to 3 step it by day; mode 4 steps it by month and sends only its year
     * and month.
     */
    private Calendar calendar;
    View headView;
    LinearLayout atteRateLayout;
    LinearLayout totalCountLayout;
    LinearLayout atteCountLayout;
    LinearLayout lateLayout;
    LinearLayout leaveLayout;
    LinearLayout lateLeaveLayout;
    LinearLayout absentLayout;
    LinearLayout centerLayout;
    LinearLayout holidayLayout;
    LinearLayout notInputLayout;
    TextView atteRateTv;
    TextView totalCountTv;
    TextView atteCountTv;
    TextView lateTv;
    TextView leaveTv;
    TextView lateLeaveTv;
    TextView absentHTv;
    TextView absentTv;
    TextView sickLeaveTv;
    TextView personalLeaveTv;
    TextView lateSkipTv;
    TextView holidayTv;
    TextView notInputTv;
    TextView moreTv;
    ImageView arrowImg;
    /**
     * Whether the extra header rows (centerLayout and absentLayout) are shown. It is toggled by
     * the more_layout click.
     */
    boolean expanded;


    /**
     * Starts from the argument and is then overwritten by the server's overview and by a
     * successful confirm request. It only changes the confirm button's label.
     */
    private boolean confirmStatus;
    RelativeLayout settingLayout;
    LinearLayout checkLayout;
    LinearLayout filterLayout;
    TextView setResetTv, setAllTv;
    TextView filterTv;
    LinearLayout bottomLayout;
    TextView bottomUpdateTv, bottomConfirmTv;
    LinearLayout updateLayout;
    TextView updateCancelTv, updateConfirmTv;
    /**
     * Makes sure a successful confirm posts the update event only once for this fragment instance,
     * however many times confirm succeeds.
     */
    private boolean confirmPosted;

    /**
     * Reads the adapter's data, which is the currently visible and filtered list, not records.
     * Rows checked but hidden by a filter are therefore left out of batch counts and updates.
     */
    private JSONArray getCheckedRecords() {
        JSONArray result = new JSONArray();
        JSONArray data = adapter.getData();
        if (data == null) {
            return result;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (!item.optBoolean("isCheck")) {
                continue;
            }
            result.put(item);
        }
        return result;
    }

    /**
     * Joins the ids of the checked visible rows with commas and drops the trailing comma. For
     * example, ids 12 and 15 give "12,15,", which becomes "12,15". With no checked rows it returns
     * an empty string.
     */
    private String getCheckedIds() {
        JSONArray data = getCheckedRecords();
        String text = "";
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            text += item.optString("id") + ",";
        }
        if (!TextUtils.isEmpty(text)) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private int countChecked() {
        JSONArray data = getCheckedRecords();
        return data.length();
    }

    /**
     * Result options read from the config key stuatteResultEnum, each with a "code" sent to the
     * server and a "value" shown to the user. It stays an empty array if date parsing fails first,
     * and it becomes null if the config lacks the key.
     */
    private JSONArray resultEnums;
    /**
     * Sets only the mode. groupId, childId and date are absent, so they read as null, and
     * confirmStatus reads as false.
     */
    public static AttendanceStudentListFragment newInstance(final int pageType) {
        AttendanceStudentListFragment fragment = new AttendanceStudentListFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The date string is used only when pageType is PAGE_TYPE_3. In every other mode the calendar
     * starts at the current time.
     */
    public static AttendanceStudentListFragment newInstanceWithArgs(
            final int pageType,
            final String groupId,
            final String childId,
            final boolean confirmStatus,
            final String date) {
        AttendanceStudentListFragment fragment = new AttendanceStudentListFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        args.putString("groupId", groupId);
        args.putString("childId", childId);
        args.putBoolean("confirmStatus", confirmStatus);
        args.putString("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the whole view here rather than in onCreateView. readArguments must run first because
     * pageType picks the layout and calendar feeds initView. initHeader and initList must come
     * before refreshButtons, which touches the adapter and the filter and check layouts. The final
     * refresh starts the first load through onRefresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        if (pageType == PAGE_TYPE_4) {
            rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_atte_stu_group_list2, null);
        } else {
            rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_atte_stu_group_list, null);
        }
        initView();
        initBottomButtons();
        initHeader();
        initList();
        refreshMoreToggle();
        refreshButtons();
        listView.refresh();
    }

    /**
     * If parsing the date throws, the config lookup is skipped too, so resultEnums stays the empty
     * array created just above and the calendar keeps the current time.
     */
    private void readArguments() {
        pageType = getArguments().getInt("pageType", PAGE_TYPE_1);
        groupId = getArguments().getString("groupId");
        childId = getArguments().getString("childId");
        confirmStatus = getArguments().getBoolean("confirmStatus");
        calendar = Calendar.getInstance();
        resultEnums = new JSONArray();
        try {
            if (pageType == PAGE_TYPE_3) {
                calendar.setTime(CommonUtils.parseDate(getArguments().getString("date")));
            }
            JSONObject config = RequestParams.getInstance(activity).getConfig();
            resultEnums = config.optJSONArray("stuatteResultEnum");
            Logger.debug(resultEnums.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next button gets the lighter background when the selected date is today or later in the
     * current month, which marks that there is no later day to move to. For example, with today
     * the 15th, a selected 15th gets the lighter background and a selected 14th gets the darker
     * one.
     */
    private void initView() {
        lastBtn = rootView.findViewById(R.id.last_btn);
        lastBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#EDEEEF"),
                Color.parseColor("#EDEEEF"), 1));
        lastBtn.setOnClickListener(this);

        nextBtn = rootView.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(this);

        // 判断当前日期和选中日期是否为同天
        int calendarYear = calendar.get(Calendar.YEAR);
        int calendarMonth = calendar.get(Calendar.MONTH);
        int calendarDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        int currentDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if (calendarYear == currentYear && calendarMonth == currentMonth
                && calendarDayOfMonth >= currentDayOfMonth) {
            nextBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#F5F6F7"),
                    Color.parseColor("#F5F6F7"), 1));
        } else {
            nextBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#EDEEEF"),
                    Color.parseColor("#EDEEEF"), 1));
        }
        dateTv = rootView.findViewById(R.id.date_tv);
        dateTv.setText(formatDate());
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. In mode 4 a calendar set to March (month 2)
     * gives year + "年3月". Every other mode uses CommonUtils.formatDate on the full date.
     */
    private String formatDate() {
        if (pageType == PAGE_TYPE_4) {
            return calendar.get(Calendar.YEAR) + "年" +  (calendar.get(Calendar.MONTH) + 1) + "月";
        }
        return CommonUtils.formatDate(calendar.getTime());
    }

    /**
     * The header stays hidden until bindOverview receives a non-null overview. Mode 4 hides the
     * total and attended count panels.
     */
    private void initHeader() {
        headView = rootView.findViewById(R.id.headview_layout);
        headView.setVisibility(View.GONE);

        atteRateLayout = headView.findViewById(R.id.atte_rate_layout);
        totalCountLayout = headView.findViewById(R.id.total_count_layout);
        atteCountLayout = headView.findViewById(R.id.atte_count_layout);
        lateLayout = headView.findViewById(R.id.late_layout);
        leaveLayout = headView.findViewById(R.id.leave_layout);
        lateLeaveLayout = headView.findViewById(R.id.late_leave_layout);
        absentLayout = headView.findViewById(R.id.absent_layout);
        centerLayout = headView.findViewById(R.id.center_layout);

        holidayLayout = headView.findViewById(R.id.holiday_layout);
        notInputLayout = headView.findViewById(R.id.not_input_layout);

        atteRateTv = headView.findViewById(R.id.atte_rate_tv);
        totalCountTv = headView.findViewById(R.id.total_count_tv);
        atteCountTv = headView.findViewById(R.id.atte_count_tv);
        lateTv = headView.findViewById(R.id.late_tv);
        leaveTv = headView.findViewById(R.id.leave_tv);
        lateLeaveTv = headView.findViewById(R.id.late_leave_tv);
        absentHTv = headView.findViewById(R.id.absent_h_tv);
        absentTv = headView.findViewById(R.id.absent_tv);
        sickLeaveTv = headView.findViewById(R.id.sick_leave_tv);
        personalLeaveTv = headView.findViewById(R.id.personal_leave_tv);
        lateSkipTv = headView.findViewById(R.id.late_k_tv);
        holidayTv = headView.findViewById(R.id.holiday_tv);
        notInputTv = headView.findViewById(R.id.not_input_tv);


        moreTv = headView.findViewById(R.id.more_tv);
        arrowImg = headView.findViewById(R.id.arrow_img);
        headView.findViewById(R.id.more_layout).setOnClickListener(this);

        initSettingButtons();


        atteRateLayout.setBackground(DrawableUtils.createStateBackground(activity, Color.WHITE, 8));
        totalCountLayout.setBackground(DrawableUtils.createStateBackground(activity, Color.WHITE, 8));
        atteCountLayout.setBackground(DrawableUtils.createStateBackground(activity, Color.parseColor("#F5FCE8"), 8));
        lateLayout.setBackground(getPanelBackground());
        leaveLayout.setBackground(getPanelBackground());
        holidayLayout.setBackground(getPanelBackground());
        lateLeaveLayout.setBackground(getPanelBackground());
        notInputLayout.setBackground(getPanelBackground());
        absentLayout.setBackground(getPanelBackground());

        if (pageType == PAGE_TYPE_4) {
            totalCountLayout.setVisibility(View.GONE);
            atteCountLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Called once for each panel, so every view gets its own drawable instance rather than sharing
     * one.
     */
    public Drawable getPanelBackground() {
        return DrawableUtils.createRoundedBackground(activity, 8, Color.parseColor("#4DFFFFFF"),
                Color.parseColor("#08000000"), 1);
    }

    /**
     * The row with reset, select-all and the result filter is shown only in mode 3. Inside that
     * row, refreshButtons decides whether the check controls or the filter is visible.
     */
    public void initSettingButtons() {
        settingLayout = headView.findViewById(R.id.setting_layout);
        checkLayout = headView.findViewById(R.id.check_layout);
        setResetTv = headView.findViewById(R.id.set_reset_tv);
        setAllTv = headView.findViewById(R.id.set_all_tv);
        filterLayout = headView.findViewById(R.id.filter_layout);
        filterTv = headView.findViewById(R.id.filter_tv);


        // Clears isCheck on every item in records, including items hidden by the current filter.
        // It then redraws the rows.
        setResetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        try {
                            records.optJSONObject(i).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Sets isCheck on every item in records, including hidden ones. Because getCheckedRecords
        // reads only visible rows, hidden items are still not counted or sent.
        setAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        try {
                            records.optJSONObject(i).put("isCheck", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Opens the picker in filter mode, where the first option means no result filter.
        filterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPicker(false);
            }
        });


        if (pageType == PAGE_TYPE_3) {
            settingLayout.setVisibility(View.VISIBLE);
        } else {
            settingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Two bars share the bottom area. bottomLayout (update and confirm) shows outside editing and
     * updateLayout (cancel and confirm) shows while editing; refreshButtons swaps them.
     */
    public void initBottomButtons() {
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomUpdateTv = rootView.findViewById(R.id.bottom_update_tv);
        bottomConfirmTv = rootView.findViewById(R.id.bottom_confirm_tv);


        updateLayout = rootView.findViewById(R.id.update_layout);
        updateCancelTv = rootView.findViewById(R.id.update_cancel_tv);
        updateConfirmTv = rootView.findViewById(R.id.update_confirm_tv);

        StateListDrawable bg1 = DrawableUtils.createStateBackground(activity, Color.parseColor("#1C84EC"), 48);
        StateListDrawable bg2 = DrawableUtils.createStateBackground(activity, Color.parseColor("#EEF1F3"), 48);

        bottomUpdateTv.setBackground(bg2);
        bottomConfirmTv.setBackground(bg1);
        updateCancelTv.setBackground(bg2);
        updateConfirmTv.setBackground(bg1);


        // Sets the label from the argument value until an overview or a confirm response replaces
        // it.
        refreshConfirmButton();


        // Enters multi-select mode. refreshButtons also notifies the adapter so mode 3 cells
        // redraw with select mode on.
        bottomUpdateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = true;
                refreshButtons();
            }
        });
        bottomConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the user before sending the confirm request. Cancel does nothing.
                showMsgDialog(getString(R.string.atte_tips3), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        requestConfirm();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });

        // Leaves multi-select mode without clearing isCheck flags, so entering editing again shows
        // the earlier selection.
        updateCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = false;
                refreshButtons();
            }
        });
        // Needs at least one checked visible row, then opens the picker in batch mode, where each
        // option maps directly to a result code.
        updateConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = countChecked();
                if (count == 0) {
                    showToast(getString(R.string.atte_tips4));
                    return;
                }
                showFilterPicker(true);
            }
        });
    }

    /**
     * Notifies the adapter first so that cells pick up the current editing flag. Outside mode 3
     * both bottom bars are hidden whatever the editing state.
     */
    public void refreshButtons() {
        adapter.notifyDataSetChanged();
        if (editing) {
            filterLayout.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);

        } else {
            filterLayout.setVisibility(View.VISIBLE);
            checkLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.GONE);
        }

        if (pageType != PAGE_TYPE_3) {
            bottomLayout.setVisibility(View.GONE);
            updateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The label reflects only confirmStatus. The button stays clickable after confirmation.
     */
    public void refreshConfirmButton() {
        if (confirmStatus) {
            bottomConfirmTv.setText(R.string.atte_rollcall_confirmed);
        } else {
            bottomConfirmTv.setText(R.string.atte_rollcall_confirm);
        }
    }

    /**
     * Paging is not used: onLoadMore is empty and onResult2 turns load-more off after every
     * response. pageIndex and refreshing are set on each refresh.
     */
    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                refreshing = true;
                switch (pageType) {
                    case PAGE_TYPE_1:
                    case PAGE_TYPE_2: {
                        requestGroupList();
                        break;
                    }
                    case PAGE_TYPE_3: {
                        requestMembers();
                        break;
                    }
                    case PAGE_TYPE_4: {
                        requestOverview();
                        break;
                    }
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onScroll(int state) {

            }
        });
        // Each mode builds its own cell class, whose createView is expected to set the cell as the
        // view's tag. Because pageType never changes, a recycled convertView always holds the cell
        // type that the cast expects.
        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (pageType == PAGE_TYPE_1 || pageType == PAGE_TYPE_2) {
                    if (convertView == null) {
                        StudentGroupCell cell = new StudentGroupCell(context, 0);
                        convertView = cell.createView();
                    }
                    StudentGroupCell cell = (StudentGroupCell) convertView.getTag();
                    // Passes the selected date's display text along with the group row.
                    cell.bindGroup(dataArray.optJSONObject(position), position, pageType, formatDate());
                }
                if (pageType == PAGE_TYPE_3) {
                    if (convertView == null) {
                        StudentDetailCell cell = new StudentDetailCell(context, 0);
                        convertView = cell.createView();
                    }
                    StudentDetailCell cell = (StudentDetailCell) convertView.getTag();
                    cell.setSelectMode(editing);
                    cell.bindData(dataArray.optJSONObject(position), position, resultEnums);
                    // A new listener is set on every bind so that a recycled view reports the item
                    // it currently shows.
                    cell.setListener(new StudentDetailCell.OnItemActionListener() {

                        @Override
                        public void onCauseClicked(JSONObject item, String cause) {
                            selectedRecord = item;
                            showUpdateDialog(cause);
                        }

                        @Override
                        public void onItemClicked(JSONObject item) {

                        }

                    });
                }
                if (pageType == PAGE_TYPE_4) {
                    if (convertView == null) {
                        AttendanceStudentAdapter cell = new AttendanceStudentAdapter(context, 0);
                        convertView = cell.createView();
                    }
                    AttendanceStudentAdapter cell = (AttendanceStudentAdapter) convertView.getTag();
                    // Mode 4 rows use AttendanceStudentAdapter as a cell. Tapping a row's cause
                    // opens the same edit dialog as in mode 3.
                    cell.bindGroup(dataArray.optJSONObject(position), position, resultEnums);
                    cell.setListener(new AttendanceStudentAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(JSONObject item, String cause) {
                            selectedRecord = item;
                            showUpdateDialog(cause);
                        }
                    });
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Row whose cause was tapped. It is set just before showUpdateDialog and read by the dialog.
     */
    private JSONObject selectedRecord;
    /**
     * Last name text passed to filterByName. It is reapplied whenever the result filter changes so
     * both filters stay combined.
     */
    private String nameFilter;
    /**
     * Ignored while editing, so taps made during multi-select do not open the edit dialog. After a
     * successful submit the list reloads from the server.
     */
    private void showUpdateDialog(String cause) {
        if (editing) {
            return;
        }
        AtteCauseDialog dialog = new AtteCauseDialog(activity, selectedRecord, cause);
        dialog.setCallback(new AttendanceCauseDialog.OnSubmitListener() {
            @Override
            public void onSuccess() {
                listView.refresh();
            }
        });
        dialog.show();
    }

    /**
     * Option indexes differ by mode. In batch mode the list holds only the enum values, so o
     * indexes resultEnums directly. In filter mode "All" is prepended, so o=0 clears the filter
     * and o=2 selects resultEnums[1].
     */
    private void showFilterPicker(final boolean batch) {
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int o, int p1, int p2, View v) {
                if (batch) {
                    // The confirmation text is built from the number of checked visible rows and
                    // the chosen option's display value. Confirming sends that option's code.
                    String text = String.format(getString(R.string.atte_tips5), "" + countChecked(), resultEnums.optJSONObject(o).optString("value"));
                    showTitledMsgDialog(getString(R.string.atte_update_confirm), text, new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            requestBatchUpdate(resultEnums.optJSONObject(o).optString("code"));
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                    return;
                }
                if (o == 0) {
                    resultFilter = "";
                    filterTv.setText(getString(R.string.album_all));
                } else {
                    resultFilter = resultEnums.optJSONObject(o - 1).optString("code");
                    filterTv.setText(resultEnums.optJSONObject(o - 1).optString("value"));
                }
                // Reapplies the name filter on top of the new result filter. With an empty name
                // this falls through to filterByResult.
                filterByName(nameFilter);
            }


        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> options1Items = new ArrayList<>();
        if (!batch) {
            options1Items.add(getString(R.string.album_all));
        }
        if (resultEnums != null) {
            for (int i = 0; i < resultEnums.length(); i++) {
                JSONObject jsonObject = resultEnums.optJSONObject(i);
                String result = jsonObject.optString("value");
                options1Items.add(result);
            }
        }

        pickerView.setPicker(options1Items);
        pickerView.show();
    }




    /**
     * Result code to match against each item's "result". An empty string means no result filter.
     */
    private String resultFilter = "";

    /**
     * An empty name shows the result-filtered list only. Otherwise it keeps items whose userName
     * contains the text as a case-sensitive substring; for example, "B" matches "ABC". The match
     * runs on top of getFilteredRecords, so both filters apply together.
     */
    public void filterByName(String name) {
        nameFilter = name;
        if (TextUtils.isEmpty(name)) {
            filterByResult();
            return;
        }
        JSONArray newData = new JSONArray();
        JSONArray data = getFilteredRecords();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj.optString("userName").contains(name)) {
                newData.put(obj);
            }
        }
        adapter.setData(newData);
        // The null_tv placeholder is shown whenever the visible list is null or empty.
        if (adapter.getData() == null || adapter.getData().length() == 0) {
            rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
        }

    }

    /**
     * Without a result filter it returns records itself rather than a copy, and it returns null
     * when nothing has loaded. Otherwise it returns a new array holding the same JSONObjects whose
     * "result" equals resultFilter.
     */
    public JSONArray getFilteredRecords() {
        if (TextUtils.isEmpty(resultFilter)) {
            return records;
        }
        if (records == null) {
            return null;
        }
        JSONArray newData = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject obj = records.optJSONObject(i);
            if (obj.optString("result").equals(resultFilter)) {
                newData.put(obj);
            }
        }
        return newData;
    }

    /**
     * Uses the same matching rule as getFilteredRecords. When a filter is set but records is null,
     * the adapter keeps its previous data.
     */
    private void filterByResult() {
        if (TextUtils.isEmpty(resultFilter)) {
            adapter.setData(records);
        } else {
            if (records != null) {
                JSONArray newData = new JSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject obj = records.optJSONObject(i);
                    if (obj.optString("result").equals(resultFilter)) {
                        newData.put(obj);
                    }
                }
                adapter.setData(newData);
            }
        }
        if (adapter.getData() == null || adapter.getData().length() == 0) {
            rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
        }
    }

    boolean refreshing;
    /**
     * Multi-select mode, entered from the bottom update button. It is only reachable in mode 3,
     * where the bottom bars are shown.
     */
    private boolean editing;

    /**
     * Only group-list modes reload on Event_Atte_Stu_Update. Modes 3 and 4 ignore the event,
     * including the ones this class posts itself.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Atte_Stu_Update: {
                if (pageType == PAGE_TYPE_1 || pageType == PAGE_TYPE_2) {
                    if (listView != null) {
                        listView.refresh();
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops responses after the fragment has lost its activity. For every other response it hides
     * the loading dialog, ends the list's load state and turns load-more off before looking at the
     * result.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity == null) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.finishLoad();
        listView.setRemoreable(false);

        // An Error result is shown as a toast, and no list or header state changes.
        if (obj instanceof Error) {
            showToast(((Error) obj).getMessage());
            return;
        }

        JSONObject msg = null;
        if (obj instanceof JSONObject) {
            msg = (JSONObject) obj;
        }
        if (msg == null) {
            return;
        }

        // The three list responses share the empty-state check and the overview binding. The group
        // list fills both records and the adapter, and the dated list is flattened into both.
        // Members go only into records, which the filter methods read, and the cast means mode 3
        // must be hosted by AtteStuDetailActivity.
        switch (taskType) {
            case TaskType_Stuatte_Manage_Groups_List:
            case TaskType_Stuatte_Manage_Members:
            case TaskType_Stuatte_Manage_My_Atte_List: {
                JSONArray data;
                if (taskType == ApiTask.TaskType.TaskType_Stuatte_Manage_Groups_List) {
                    records = data = msg.optJSONArray("records");
                    adapter.setData(data);
                }
                if (taskType == ApiTask.TaskType.TaskType_Stuatte_Manage_My_Atte_List) {
                    data = msg.optJSONArray("dates");
                    flattenDates(data);
                }

                if (taskType == ApiTask.TaskType.TaskType_Stuatte_Manage_Members) {
                    records = data = msg.optJSONArray("members");
                    ((AtteStuDetailActivity) activity).clearSearch();
                }
                if (adapter.getData() == null || adapter.getData().length() == 0) {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                bindOverview(msg.optJSONObject("overview"));

                break;
            }
            // Posts the update event only on the first success for this instance, then marks the
            // roll call as confirmed on the button.
            case TaskType_Stuatte_Manage_Update_Confirm: {
                if (!confirmPosted) {
                    confirmPosted = true;
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Atte_Stu_Update, this.getClass()));
                }
                confirmStatus = true;
                refreshConfirmButton();
                break;
            }
            // After a batch change it leaves editing, reloads the list and posts the update event
            // every time so that group lists refresh.
            case TaskType_Stuatte_Manage_Batch_Update_Detail: {
                editing = false;
                refreshButtons();
                listView.refresh();
                ToastUtils.show("修改成功");
                EventBus.getDefault().post(new EventMessage(EventType.Event_Atte_Stu_Update, this.getClass()));
                break;
            }
        }
    }

    /**
     * Does nothing when the response has no overview, so the header keeps its previous values or
     * stays hidden. Split counts are shown as total and excused, so a lateCount of 3 with an
     * excuseLateCount of 1 shows "3 (1)".
     */
    private void bindOverview(JSONObject overview) {
        if (overview == null) {
            return;
        }
        headView.setVisibility(View.VISIBLE);
        atteRateTv.setText(overview.optString("attendRate"));
        totalCountTv.setText(overview.optString("totalCount"));
        atteCountTv.setText(overview.optString("attendCount"));

        lateTv.setText(overview.optString("lateCount") + " (" + overview.optString("excuseLateCount") + ")");
        leaveTv.setText(overview.optString("leaveCount") + " (" + overview.optString("excuseLeaveCount") + ")");
        lateLeaveTv.setText(overview.optString("lateLeaveCount") + " (" + overview.optString("excuseLateLeaveCount") + ")");
        holidayTv.setText(overview.optString("holidayCount"));
        try {
            // Not-entered equals totalCount minus finishCount, so 30 and 27 show "3". optInt gives
            // 0 for a missing key, so if both keys are missing it shows "0".
            notInputTv.setText( "" + (overview.optInt("totalCount") - overview.optInt("finishCount")));
        } catch (Exception e) {

        }
        absentHTv.setText(overview.optString("totalAbsentCount") + " (" + overview.optString("excuseAbsentCount") + ")");
        absentTv.setText(overview.optString("absentCount"));
        sickLeaveTv.setText(overview.optString("absentSickLeaveCount"));
        personalLeaveTv.setText(overview.optString("absentPersonalLeaveCount"));
        lateSkipTv.setText(overview.optString("lateSkipClassCount"));

        // The server's value replaces whatever came from the arguments.
        confirmStatus = overview.optBoolean("confirmStatus");
        refreshConfirmButton();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_layout: {
                expanded = !expanded;
                refreshMoreToggle();
                break;
            }
            case R.id.last_btn: {
                moveToPreviousDate();
                break;
            }

            case R.id.next_btn: {
                moveToNextDate();
                break;
            }
        }
    }

    /**
     * Mode 4 moves forward one month only while the selected month is in a different year or is
     * earlier than the current month. Other modes move forward one day only while the selected
     * date is in a different year or month or is earlier than today. For example, with today the
     * 15th and the 14th selected, one tap selects the 15th and switches to the lighter background,
     * and further taps do nothing. Each successful step reloads the list.
     */
    private void moveToNextDate() {
        // 判断当前日期和选中日期是否为同天
        int calendarYear = calendar.get(Calendar.YEAR);
        int calendarMonth = calendar.get(Calendar.MONTH);
        int calendarDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        int currentDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if (pageType == PAGE_TYPE_4) {
            if (calendarYear != currentYear || calendarMonth < currentMonth) {
                calendar.add(Calendar.MONTH, 1);
                dateTv.setText(formatDate());
                listView.refresh();
                calendarYear = calendar.get(Calendar.YEAR);
                calendarMonth = calendar.get(Calendar.MONTH);
                calendarDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                if (calendarYear == currentYear && calendarMonth == currentMonth) {
                    nextBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#F5F6F7"),
                            Color.parseColor("#F5F6F7"), 1));
                }
            }
        } else {
            if (calendarYear != currentYear || calendarMonth != currentMonth
                    || calendarDayOfMonth < currentDayOfMonth) {
                calendar.add(Calendar.DATE, 1);
                dateTv.setText(formatDate());
                listView.refresh();
                calendarYear = calendar.get(Calendar.YEAR);
                calendarMonth = calendar.get(Calendar.MONTH);
                calendarDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                if (calendarYear == currentYear && calendarMonth == currentMonth
                        && calendarDayOfMonth == currentDayOfMonth) {
                    nextBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#F5F6F7"),
                            Color.parseColor("#F5F6F7"), 1));
                }
            }
        }
    }

    /**
     * There is no lower bound. Any step back leaves a later date to return to, so it always
     * restores the darker next-button background before reloading.
     */
    private void moveToPreviousDate() {
        if (pageType == PAGE_TYPE_4) {
            calendar.add(Calendar.MONTH, -1);
        } else {
            calendar.add(Calendar.DATE, -1);
        }

        dateTv.setText(formatDate());
        nextBtn.setBackground(DrawableUtils.createRoundedBackground(activity, 32, Color.parseColor("#EDEEEF"),
                Color.parseColor("#EDEEEF"), 1));

        listView.refresh();
    }

    // 点击确认考勤
    private void requestConfirm() {
        // The loading dialog shown here is removed in onResult2. The request sends the full
        // selected date with groupId and childId.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildStuatteUpdateConfirmParams(
                CommonUtils.formatDate(calendar.getTime()), groupId, childId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestOverview() {
        // Sends only the selected year and month. The response's "dates" array is flattened by
        // flattenDates.
        HashMap<String, Object> params = RequestParams.buildMyAtteListParams(CommonUtils.formatYearMonth(calendar.getTime()));
        RequestParams.getInstance(activity).startTask(params, AttendanceStudentListFragment.this);
    }

    private void requestMembers() {
        // Uses the selected full date with groupId and childId, which come only from
        // newInstanceWithArgs.
        HashMap<String, Object> params = RequestParams.buildStuatteMembersParams(
                CommonUtils.formatDate(calendar.getTime()), groupId, childId);
        RequestParams.getInstance(activity).startTask(params, AttendanceStudentListFragment.this);
    }


    private void requestGroupList() {
        // Sends only the selected full date. The response's "records" array is shown as is.
        HashMap<String, Object> params = RequestParams.buildStuatteGroupsListParams(CommonUtils.formatDate(calendar.getTime()));
        RequestParams.getInstance(activity).startTask(params, AttendanceStudentListFragment.this);
    }

    private void requestBatchUpdate(String code) {
        // Sends the comma-joined ids of the checked visible rows and the chosen result code. The
        // loading dialog is removed when the response arrives.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildStuatteBatchUpdateDetailParams(getCheckedIds(),  code);
        RequestParams.getInstance(activity).startTask(params, AttendanceStudentListFragment.this);
    }

    /**
     * Turns date entries into one flat list and replaces records with it. Only the first group of
     * each date carries "date_text". For example, d1 with groups g1 and g2 and d2 with g3 give g1
     * with d1, g2, then g3 with d2. Dates without groups are skipped, and null data leaves records
     * and the adapter unchanged.
     */
    private void flattenDates(JSONArray data) {
        if (data == null) {
            return;
        }
        records = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            String date = item.optString("date");
            JSONArray groups = item.optJSONArray("groups");
            if (groups == null) {
                continue;
            }
            for (int j = 0; j < groups.length(); j++) {
                try {

                    JSONObject group = groups.optJSONObject(j);
                    if (j == 0) {
                        group.put("date_text", date);
                    }
                    records.put(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        adapter.setData(records);
    }

    /**
     * The collapsed state hides both the center and the absent rows. The label and the arrow
     * always switch together with them.
     */
    public void refreshMoreToggle() {
        if (expanded) {
            moreTv.setText(R.string.skip_show_less);
            arrowImg.setImageResource(R.drawable.icon_read_more_up);
            centerLayout.setVisibility(View.VISIBLE);
            absentLayout.setVisibility(View.VISIBLE);
        } else {
            moreTv.setText(R.string.skip_show_more);
            arrowImg.setImageResource(R.drawable.icon_read_more_down);
            centerLayout.setVisibility(View.GONE);
            absentLayout.setVisibility(View.GONE);
        }
    }


}

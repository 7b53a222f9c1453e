/*
 * Shows a paged list of calendar records that can be narrowed by a type tab, a category menu and a
 * subject popup. Each filter change updates the shared fields calType, category and subjectId,
 * then calls refreshList on the list view. The list's onRefresh and onLoadMore callbacks set
 * pageNum and refreshing, and loadList builds its request from all of these fields. Every request
 * is sent with this activity as the callback, so onResult2 handles both the subject list, which
 * fills the popup grid, and each record page, which either replaces or extends recordArray.
 */
package com.calberio.ai.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.calendar.weight.CalendarItemCell;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarManageActivity extends BaseActivity {

    private FullListView listView;
    private BaseAdapter adapter;
    private TextView nullText;
    /**
     * Pages are numbered from 1. pageSize is also the threshold onResult2 uses to decide whether
     * another page may exist.
     */
    int pageNum = 1;
    int pageSize = 20;
    private String subjectId;
    private JSONArray subjectArray;
    private VodSingleAdapter subjectAdapter;
    private DropDownPopup subjectPopup;
    private JSONArray recordArray;
    private TextView subjectTv;
    private TextView typeTv;
    /**
     * Filter sent as the type: -1 for all, 1 for the "my" tab and 0 for the "other" tab, as mapped
     * in updateTypeTabs and the tab listeners.
     */
    private int calType = -1;
    /**
     * Filter sent as the category: -1 for all, 0 for the location item and 1 for the online item,
     * as set in showTypeMenu.
     */
    private int category = -1;
    private TextView allCalTv;
    private TextView myCalTv;
    private TextView otherCalTv;
    /**
     * True when the current load should replace recordArray, false when it should append to it.
     * onResult2 also reads it to decide whether to roll back pageNum after a failed load.
     */
    boolean refreshing;

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                refreshing = true;
                loadList();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // The page is advanced before the request is sent, so onResult2 must step it back
                // if this load fails.
                pageNum++;
                loadList();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onScrollStateChanged(int scrollState) {
            }
        });
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A cell is built only when there is no recycled row. Its root view carries the
                // CalendarItemCell as its tag, which the cast below depends on.
                if (convertView == null) {
                    CalendarItemCell createView = new CalendarItemCell(context, 0);
                    convertView = createView.createView();
                }
                CalendarItemCell itemCell = (CalendarItemCell) convertView.getTag();
                // Mode 2 is the display used on this screen; the search screen binds the same cell
                // with mode 3.
                itemCell.setDisplayMode(2);
                itemCell.bind(recordArray, position);
                return convertView;
            }
        });

    }

    private void initSubjectPopup() {
        LinearLayout view = (LinearLayout) View.inflate(context, R.layout.dialog_vod_single, null);
        ((TextView) view.findViewById(R.id.title_tv)).setText(R.string.calendar_subject);
        GridView gridView = view.findViewById(R.id.grid_view);
        gridView.setAdapter(subjectAdapter = new VodSingleAdapter(this));
        // Picking a subject closes the popup, stores that subject's id as the filter, shows its
        // name on the subject label and reloads from page 1. The index refers to subjectArray,
        // which setSubjects keeps in step with the adapter.
        subjectAdapter.setOnItemClickListener(index -> {
            subjectPopup.dismiss();
            this.subjectId = subjectArray.optJSONObject(index).optString("id");
            this.subjectTv.setText(subjectArray.optJSONObject(index).optString("name"));
            listView.refreshList();
        });
        // The popup height is 600dp converted to pixels for the current screen density.
        subjectPopup = new DropDownPopup(view, -1, DensityUtils.dpToPx(context, 600));
        subjectPopup.setFocusable(true);
        subjectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subjectPopup.setOutsideTouchable(true);
        subjectPopup.setAnimationStyle(R.style.AnimBottom);
        // Restores full window opacity, undoing the dimming applied in showSubjectPopup, however
        // the popup is closed.
        subjectPopup.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        });
        float r = DensityUtils.dpToPx(context, 10);
        // Only the first four radius values are nonzero, each 10dp; the last four are zero.
        float[] outRadii = {r, r, r, r, 0, 0, 0, 0};
        view.findViewById(R.id.top_layout).setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F1F5FA"), outRadii));
        view.findViewById(R.id.close_btn).setOnClickListener(v -> subjectPopup.dismiss());
    }

    private void loadInitialData() {
        // Requests the subject list once; the reply arrives in onResult2 and is passed to
        // setSubjects.
        HashMap<String, Object> params = RequestParams.schoolSubjectsParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Every tab is first reset to the grey unselected look, then only the tab that matches calType
     * is highlighted. Note that 0 maps to the "other" tab and 1 to the "my" tab. Any other value
     * leaves all three tabs unselected.
     */
    private void updateTypeTabs() {
        StateListDrawable selectorNormal = DrawableUtils.createSelectorDrawable(context,
                Color.parseColor("#E5E9EE"), 50);
        StateListDrawable selectorSelected = DrawableUtils.createSelectorDrawable(context,
                Color.parseColor("#1C84EC"), 50);
        allCalTv.setBackground(selectorNormal);
        allCalTv.setTextColor(Color.parseColor("#646464"));
        myCalTv.setBackground(selectorNormal);
        myCalTv.setTextColor(Color.parseColor("#646464"));
        otherCalTv.setBackground(selectorNormal);
        otherCalTv.setTextColor(Color.parseColor("#646464"));
        switch (calType) {
            case -1:
                allCalTv.setBackground(selectorSelected);
                allCalTv.setTextColor(Color.WHITE);
                break;
            case 0:
                otherCalTv.setBackground(selectorSelected);
                otherCalTv.setTextColor(Color.WHITE);
                break;
            case 1:
                myCalTv.setBackground(selectorSelected);
                myCalTv.setTextColor(Color.WHITE);
                break;
        }

    }

    private void showSubjectPopup() {
        // The keyboard is hidden first so that it does not cover the bottom-anchored popup.
        CommonUtils.hideKeyboard(CalendarManageActivity.this);
        subjectPopup.showAtLocation((View) findViewById(R.id.content_layout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Dim the window behind the popup once it has started showing, unless it was closed by then
        new Handler().postDelayed(() -> {
            if (!subjectPopup.isShowing()) {
                return;
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
        }, 200);
    }

    private void initView() {
        nullText = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.calendar_manage);
        TextView rightTv = findViewById(R.id.right_tv);
        rightTv.setBackground(DrawableUtils.createSelectorDrawable(context,
                Color.parseColor("#1C84EC"), 50));
        rightTv.setText(R.string.calendar_add);
        rightTv.setOnClickListener(view -> {
            startActivity(new Intent(context, CalendarAddActivity.class));
        });
        // The add button is shown only when the caller passes the "isAdd" extra as true; without
        // the extra it stays hidden.
        if (getIntent().getBooleanExtra("isAdd", false)) {
            rightTv.setVisibility(View.VISIBLE);
        } else {
            rightTv.setVisibility(View.GONE);
        }
        allCalTv = findViewById(R.id.all_cal_tv);
        // Changing the type tab also clears the category and subject filters and restores their
        // default labels, so a new tab always starts unfiltered. subjectId is null until a tab or
        // subject is chosen, and "" after a tab reset.
        allCalTv.setOnClickListener(view -> {
            calType = -1;
            category = -1;
            typeTv.setText(R.string.calendar_category);
            subjectId = "";
            subjectTv.setText(R.string.calendar_subject);
            updateTypeTabs();
            listView.refreshList();
        });
        myCalTv = findViewById(R.id.my_cal_tv);
        myCalTv.setOnClickListener(view -> {
            calType = 1;
            category = -1;
            typeTv.setText(R.string.calendar_category);
            subjectId = "";
            subjectTv.setText(R.string.calendar_subject);
            updateTypeTabs();
            listView.refreshList();
        });
        otherCalTv = findViewById(R.id.other_cal_tv);
        otherCalTv.setOnClickListener(view -> {
            calType = 0;
            category = -1;
            typeTv.setText(R.string.calendar_category);
            subjectId = "";
            subjectTv.setText(R.string.calendar_subject);
            updateTypeTabs();
            listView.refreshList();
        });
        // This is safe to run before subjectTv and typeTv are assigned, because it touches only
        // the three tab views.
        updateTypeTabs();
        subjectTv = findViewById(R.id.subject_tv);
        subjectTv.setOnClickListener(view -> {
            showSubjectPopup();
        });
        // The popup is built after subjectTv is assigned, because its click handler writes to that
        // label.
        initSubjectPopup();
        typeTv = findViewById(R.id.type_tv);
        typeTv.setOnClickListener(view -> {
            showTypeMenu();
        });
    }

    /**
     * Sends the current filters and page position. The fixed 2 is passed unchanged on every call,
     * and subjectId is passed as it stands, whether null, empty or a chosen id.
     */
    public void loadList() {
        HashMap<String, Object> params = RequestParams.createCalendarManageListParams(calType, 2,
                category, subjectId,
                pageNum, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    public void showTypeMenu() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, R.layout.dialog_cal_type);

        dialog.setItemSelectListener(new CommonBottomMenuDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                // Each choice sets category and its label, then reloads from page 1. The cancel
                // item only closes the dialog.
                if (itemId == R.id.dialog_location) {
                    category = 0;
                    typeTv.setText(R.string.calendar_face);
                    listView.refreshList();
                } else if (itemId == R.id.dialog_online) {
                    category = 1;
                    typeTv.setText(R.string.calendar_online_class);
                    listView.refreshList();
                } else if (itemId == R.id.dialog_all) {
                    category = -1;
                    typeTv.setText(R.string.calendar_category);
                    listView.refreshList();
                } else if (itemId == R.id.dialog_cancel) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * A missing array becomes an empty one, so the adapter and the subject click handler never see
     * null.
     */
    public void setSubjects(JSONArray array) {
        if (array == null) {
            array = new JSONArray();
        }
        this.subjectArray = array;
        subjectAdapter.setData(array);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        // The load-more indicator and the loading dialog are cleared before the result is
        // examined, so they end on success, on error and on unknown results alike.
        super.onResult2(taskType, obj);
        listView.onLoadComplete();
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            // A failed load-more request steps the page back. For example, if page 3 fails,
            // pageNum returns to 2, and the next onLoadMore asks for page 3 again. A failed
            // refresh leaves pageNum at 1.
            if (taskType == ApiTask.TaskType.TaskTye_Calendar_Manage_List && !refreshing && pageNum > 1) {
                pageNum--;
            }
            openNoticeLink(((Error) obj).getMessage());
            return;
        }
        // A result that is neither an Error nor a JSONObject is ignored, with no change to the
        // list.
        JSONObject jsonObject = obj instanceof JSONObject ? (JSONObject) obj : null;
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_School_Subjects:
                setSubjects(jsonObject.optJSONArray("data"));
                break;
            case TaskTye_Calendar_Manage_List:
                // A reply without "records" counts as an empty page, so it clears the list on
                // refresh and adds nothing on load-more.
                JSONArray optJSONArray = jsonObject.optJSONArray("records");
                if (optJSONArray == null) {
                    optJSONArray = new JSONArray();
                }
                if (refreshing) {
                    recordArray = optJSONArray;
                } else {
                    recordArray = CommonUtils.mergeJsonArrays(recordArray, optJSONArray);
                }
                // Only a full page enables load-more. With pageSize 20, a reply of 20 records
                // allows another request and a reply of 7 stops paging. When the total is an exact
                // multiple of 20, one extra request returns nothing before paging ends.
                if (optJSONArray.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(recordArray);
                // The empty-state text is shown whenever no records are held after merging,
                // including after a refresh that returns none.
                if (recordArray == null || recordArray.length() == 0) {
                    nullText.setVisibility(View.VISIBLE);
                } else {
                    nullText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are wired before the list is set up and before the subject request goes out. The
        // tab and popup handlers use listView only when clicked, after initListView has run.
        setContentView(R.layout.activity_calendar_manage);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        initView();
        initListView();
        loadInitialData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 each time the screen comes to the foreground: on first display, which
        // performs the initial list load, and on return from the add screen.
        listView.refreshList();
    }
}

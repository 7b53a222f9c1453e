/*
 * Shows one day's sign-in screen: a header with total, signed-in and not-signed-in counts, and a
 * list of entries for a selected date that the previous and next buttons move by one day. Each
 * refresh of the list view sends two requests, one for the counts and one for the entries, and
 * both use the selected date formatted by CommonUtils. Both answers come back through onResult2,
 * which routes them by task type. Counts go to the header views, and entries are regrouped by
 * session before the adapter gets them. The date field is the state these steps share, so it must
 * be updated before a refresh starts.
 */
package com.calberio.ai.interview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.interview.adapter.InterViewAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the title bar and day buttons, and is passed as the listener to
 * every request task it starts.
 */
public class InterViewActivity extends BaseActivity implements View.OnClickListener {

    private TextView dateText;
    private ImageView qrcodeButton;
    private ImageView msgButton;
    private ImageView searchButton;
    private ImageView lastButton;
    private ImageView nextButton;
    private FullListView listView;
    private InterViewAdapter adapter;
    /**
     * The selected day. It starts as the current moment, keeps that time of day through day steps,
     * and every request formats it.
     */
    private Date date;
    /**
     * Inflated with no parent and added to the list as a header, so the three count views scroll
     * with the entries.
     */
    private View headView;

    private TextView allNumText;
    private TextView yesNumText;
    private TextView noNumText;

    private TextView webDetailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_view);
        initDate();
        initView();
        initHeadView();
        initListView();
        // startRefresh reaches the listener set in initListView, so the list view and adapter must
        // be set up before this call.
        listView.startRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so counts changed on the scanner, message or
        // search screens show up here.
        listView.startRefresh();
    }

    private void initDate() {
        date = new Date();
    }

    private void initView() {
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.iv_check_in);
        findViewById(R.id.back_btn).setOnClickListener(this);
        qrcodeButton = findViewById(R.id.menu_qrcode);
        msgButton = findViewById(R.id.menu_msg);
        searchButton = findViewById(R.id.menu_search);

        qrcodeButton.setVisibility(View.VISIBLE);
        msgButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);

        qrcodeButton.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        lastButton = findViewById(R.id.last_btn);
        lastButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#EDEEEF"), 32));
        lastButton.setOnClickListener(this);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#EDEEEF"), 32));
        nextButton.setOnClickListener(this);
        dateText = findViewById(R.id.date_tv);
        dateText.setText(formatDateText());
        webDetailText = findViewById(R.id.web_detail_tv);
        webDetailText.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FEF8DD"), 4));
        webDetailText.setOnClickListener(this);
    }

    private void initHeadView() {
        headView = LayoutInflater.from(context).inflate(R.layout.layout_interview_head, null);
        headView.findViewById(R.id.all_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 8));
        headView.findViewById(R.id.yes_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 8));
        headView.findViewById(R.id.no_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFEAF1"), 8));
        allNumText = headView.findViewById(R.id.all_num_tv);
        yesNumText = headView.findViewById(R.id.yes_num_tv);
        noNumText = headView.findViewById(R.id.no_num_tv);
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
                // The two requests run independently and their answers may arrive in either order;
                // each answer ends the refresh animation in onResult2.
                loadOverview();
                loadList();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScrollStateChanged(int index) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new InterViewAdapter(context);
        listView.setAdapter(adapter);
        listView.addHeadView(headView);
    }

    private void loadList() {
        // Asks for the entries of the selected day only; the label text plays no part in the
        // request.
        HashMap<String, Object> params = RequestParams.buildSignInListParams(CommonUtils.formatDate(date));
        RequestParams.getInstance(this)
                .startTask(params, this);
    }

    /**
     * Compares the formatted forms of now and the selected date, so the today suffix is added
     * exactly when both format to the same string.
     */
    private String formatDateText() {
        String today = CommonUtils.formatDate(new Date());
        String dateStr = CommonUtils.formatDate(date);
        if (dateStr.equals(today)) {
            return dateStr + getString(R.string.iv_today);
        } else {
            return dateStr;
        }
    }

    private void updateCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
    }

    /**
     * The date changes first and the refresh comes last, so both requests started by the refresh
     * already use the new day.
     */
    private void lastDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Steps back one calendar day. The time of day is kept.
        c.add(Calendar.DAY_OF_MONTH, -1);
        date = c.getTime();
        dateText.setText(formatDateText());
        updateCalendar();
        listView.startRefresh();
    }

    private void nextDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Steps forward by one calendar day.
        c.add(Calendar.DAY_OF_MONTH, 1);
        date = c.getTime();
        dateText.setText(formatDateText());
        updateCalendar();
        listView.startRefresh();
    }

    private void loadOverview() {
        // Passes an empty first argument together with the selected day, so the counts match the
        // day the list shows.
        HashMap<String, Object> params = RequestParams.buildSignInOverviewParams("", CommonUtils.formatDate(date));
        RequestParams.getInstance(this)
                .startTask(params, this);
    }

    /**
     * optInt yields 0 for a missing or non-numeric key, so an incomplete answer shows "0" rather
     * than leaving the old count.
     */
    private void showOverview(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                int all = jsonObject.optInt("count");
                int yes = jsonObject.optInt("signInCount");
                int no = jsonObject.optInt("notSignInCount");
                allNumText.setText(all + "");
                yesNumText.setText(yes + "");
                noNumText.setText(no + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Groups the entries by session, then flattens them back in session order;
    // the first entry of each session carries the session name as its title.
    private void bindSessionGroups(JSONArray grades) {
        if (grades == null) {
            return;
        }
        // Each element is {sessionId, sessionName, groups}, and sessions keep the order in which
        // they first appear in the input.
        JSONArray sessionArrays = new JSONArray();
        for (int i = 0; i < grades.length(); i ++) {
            JSONObject o = grades.optJSONObject(i);
            String sessionId = o.optString("sessionId");
            String sessionName = o.optString("sessionName");

            boolean isExist = false;
            int index = 0;
            // A linear search over the sessions found so far. A new sessionId falls through with
            // isExist false and opens a new session.
            for (int k = 0; k < sessionArrays.length(); k ++) {
                JSONObject s = sessionArrays.optJSONObject(k);
                if (s.has("sessionId") && s.optString("sessionId").equals(sessionId)) {
                    isExist = true;
                    index = k;
                    break;
                }
            }
            if (isExist) {
                JSONObject ss = sessionArrays.optJSONObject(index);
                JSONArray groups = ss.optJSONArray("groups");
                groups.put(o);
            } else {
                try {
                    JSONObject s = new JSONObject();
                    s.put("sessionId", sessionId);
                    s.put("sessionName", sessionName);
                    JSONArray groups = new JSONArray();
                    // Only the entry that opens a session gets a title, and the title is written
                    // into the input object itself.
                    o.put("title", sessionName);
                    groups.put(o);
                    s.put("groups", groups);
                    sessionArrays.put(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // Example: input entries e1(A), e2(B), e3(A) give sessions A:[e1,e3] and B:[e2]. They
        // flatten to e1, e3, e2, with titles on e1 and e2.
        JSONArray data = new JSONArray();
        for (int i = 0; i < sessionArrays.length(); i ++) {
            JSONObject s = sessionArrays.optJSONObject(i);
            JSONArray groups = s.optJSONArray("groups");
            for (int k = 0; k < groups.length(); k ++) {
                data.put(groups.optJSONObject(k));
            }

        }
        // Hands over the label text, which may include the today suffix, not the bare formatted
        // date.
        adapter.setDateStr(dateText.getText().toString());
        adapter.setData(data);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Every answer, including an error, closes the loading dialog and stops the refresh
        // animation.
        removeDialog(DIALOG_LOADING);
        listView.finishRefresh();
        if (result instanceof Error) {
            Error error = (Error) result;
            // An error's message is passed to openNoticeLink, and no list or header data is
            // changed.
            openNoticeLink(error.getMessage());
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            // A result that is neither an Error nor a JSONObject is dropped silently.
            if (jsonObject != null)
                switch (taskType) {
                    case TaskType_Admissions_Sign_In_List: {
                        JSONArray grades = jsonObject.optJSONArray("data");
                        bindSessionGroups(grades);
                        // The full day is already bound, so load-more is turned off after each
                        // list result.
                        listView.setRemoreable(false);
                    }
                    break;
                    case TaskType_Admissions_Sign_In_Overview: {
                        showOverview(jsonObject);
                    }
                    break;
                    default:
                        break;
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_qrcode:
                Intent openCameraIntent = new Intent(this, MipcaActivityCapture.class);
                openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openCameraIntent.putExtra("getNotice", true);
                // Starts the scanner for a result with request code 1005 and the getNotice extra;
                // CLEAR_TOP closes any activities above an existing scanner instance in the task.
                startActivityForResult(openCameraIntent, 1005);
                break;
            case R.id.menu_msg:
                Intent msg = new Intent(this, InterViewMsgActivity.class);
                // The isHome extra is set to true when the message screen is opened from here.
                msg.putExtra("isHome", true);
                startActivity(msg);
                break;

            case R.id.menu_search:
                Intent search = new Intent(this, InterViewSearchActivity.class);
                startActivity(search);
                break;
            case R.id.last_btn:
                lastDay();
                break;
            case R.id.next_btn:
                nextDay();
                break;
            default:
                break;
        }
    }
}

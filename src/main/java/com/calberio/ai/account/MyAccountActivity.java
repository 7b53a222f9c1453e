/*
 * Builds the account screen in code rather than from a layout: a scroll view holding a vertical
 * list. bind refills that list on every resume, so changes made in the editor pages show on
 * return. shownUser picks the JSON record, and bind draws the header and rows from it. addRow
 * links a row to BlankActivity only when it is given a non-zero page type. When the current user
 * is null, the list is left empty.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account of the settings header (or of a parent's child, with "isCheckChild"): picture,
 * name and account. On one's own account the name, email, phone and password rows open their
 * editors in BlankActivity; a child's account is shown only.
 */
public class MyAccountActivity extends BaseActivity {

    /**
     * The container bind rebuilds; onCreate creates it before the first onResume.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The grey background shows through each row's 1-pixel top margin and draws the divider
        // lines.
        list.setBackgroundColor(Color.parseColor("#EDEDED"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bind();
    }

    /**
     * The user the screen shows: the child of the "userid" extra, else the signed-in user's own
     * account (the login reply's "user"; a parent's current user is the chosen child).
     */
    private JSONObject shownUser() {
        JSONObject user = RequestParams.getInstance(this).getCurrentUser();
        // Defaults to 0 when absent, so a child view without "userid" matches only a student whose
        // userid is 0 or missing.
        int userId = getIntent().getIntExtra("userid", 0);
        JSONArray students = user == null ? null : user.optJSONArray("students");
        // Falls through to one's own account when the flag is off, the user has no students, or no
        // student has the id.
        if (getIntent().getBooleanExtra("isCheckChild", false) && students != null) {
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = students.optJSONObject(i);
                if (student != null && student.optInt("userid") == userId) {
                    return student;
                }
            }
        }
        // A null current user gives null, which leaves the screen blank. Otherwise the login user
        // info is shown, not the current user.
        return user == null ? null : RequestParams.getInstance(this).getLoginUserInfo();
    }

    private void bind() {
        // Keeps bind from running before onCreate has built the list.
        if (list == null) {
            return;
        }
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        list.removeAllViews();
        JSONObject user = shownUser();
        if (user == null) {
            return;
        }
        // Only one's own account gets editable rows and the password row.
        boolean own = !getIntent().getBooleanExtra("isCheckChild", false);
        // 16 dp in pixels: on a screen of density 2, pad is 32, so the picture is 128 px square.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        header.setBackgroundColor(Color.WHITE);
        ImageView head = new ImageView(this);
        header.addView(head, new LinearLayout.LayoutParams(pad * 4, pad * 4));
        ImageLoader2.loadImage(user.optString("head_img"), head, ImageLoader2.STYLE_HEAD);
        TextView account = new TextView(this);
        account.setPadding(pad, 0, 0, 0);
        account.setTextSize(16);
        account.setText(user.optString("name") + "\n" + user.optString("account"));
        header.addView(account);
        list.addView(header);
        // A page type of 0 makes the row display-only.
        addRow("Name", user.optString("name"), own ? BlankActivity.EDIT_NAME : 0);
        addRow("Email", user.optString("email"), own ? BlankActivity.EMAIL_PAGE : 0);
        addRow("Phone", user.optString("phone"), own ? BlankActivity.PHONE_PAGE : 0);
        if (own) {
            addRow(getString(R.string.account_set_modify_pwd), "", BlankActivity.PASSWORD_PAGE);
        }
    }

    private void addRow(String label, String value, final int blankType) {
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        TextView row = new TextView(this);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(15);
        row.setTextColor(Color.parseColor("#282828"));
        // An empty value shows the label alone, as the password row always does.
        row.setText(value.isEmpty() ? label : label + "   " + value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        list.addView(row, params);
        // 0 is the no-editor marker that bind passes for a child's rows.
        if (blankType != 0) {
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, BlankActivity.class);
                intent.putExtra("type", blankType);
                startActivity(intent);
            });
        }
    }

}

/*
 * Hosts an attendance student list for one group and date under a header, with a search box that
 * filters the list by name. Intent extras supply the title, the subtitle and the group, child,
 * confirm-status and date arguments for an AttendanceStudentListFragment, which is added to
 * fragment_container at the end of onCreate. Every text change calls filterByName on that
 * fragment. The search button and clearSearch both empty the field and hide the keyboard, and
 * emptying the field runs the filter again with an empty string.
 */
package com.calberio.ai.attendance.student;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

public class AtteStuDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atte_stu_detail);
        setTopPaddingHeight(Color.parseColor("#E6FAFB"));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(getIntent().getStringExtra("groupName"));

        TextView subtitleTv = findViewById(R.id.subtitle_tv);
        subtitleTv.setText(getIntent().getStringExtra("childName"));

        // Created before the text watcher so the watcher's closure can capture it. A missing
        // confirmStatus extra defaults to false.
        AttendanceStudentListFragment fragment = AttendanceStudentListFragment.newInstanceWithArgs(3, getIntent().getStringExtra("groupId"), getIntent().getStringExtra("childId"), getIntent().getBooleanExtra("confirmStatus", false), getIntent().getStringExtra("date"));
        
        View searchLayout = findViewById(R.id.search_layout);
        searchLayout.setBackground(DrawableUtils.createStrokeBackground(context, 50, Color.WHITE, Color.parseColor("#C5F0F3"), DensityUtils.dpToPx(this, 1)));

        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the empty text set by the search button and by
                // clearSearch.
                fragment.filterByName(s.toString());
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so the fragment is filtered again
                // with "".
                searchEdit.setText("");
                CommonUtils.hideKeyboard(AtteStuDetailActivity.this);
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * Public, so code holding this activity can reset the search; it does the same as the search
     * button.
     */
    public void clearSearch() {
        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.setText("");
        CommonUtils.hideKeyboard(AtteStuDetailActivity.this);
    }
}

/*
 * Shows the signed-in user's own attendance. The header takes the current user's name, class short
 * name and avatar from RequestParams, and an AttendanceStudentListFragment of PAGE_TYPE_4 is added
 * below it.
 */
package com.calberio.ai.attendance.student;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;

import org.json.JSONObject;

public class AtteStuUserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atte_stu_user);
        setTopPaddingHeight(Color.parseColor("#E6FAFB"));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        JSONObject user = RequestParams.getInstance(this).getCurrentUser();

        String name;
        // Chinese locales use name_zh. Other locales use name_en and fall back to name_zh when
        // name_en is missing or empty, since optString gives "" for a missing key.
        if (RequestParams.isChineseLocale(this)) {
            name = user.optString("name_zh");
        } else {
            name = user.optString("name_en");
            if (name.equalsIgnoreCase("")) {
                name = user.optString("name_zh");
            }
        }
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(name);

        TextView subtitleTv = findViewById(R.id.subtitle_tv);
        subtitleTv.setText(user.optString("class_shortname"));

        // The avatar URL from head_img is loaded with the head style into head_img.
        ImageLoader2.loadImage(user.optString("head_img"), (ImageView)findViewById(R.id.head_img), ImageLoader2.STYLE_HEAD);

        AttendanceStudentListFragment fragment = AttendanceStudentListFragment.newInstance(AttendanceStudentListFragment.PAGE_TYPE_4);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

}

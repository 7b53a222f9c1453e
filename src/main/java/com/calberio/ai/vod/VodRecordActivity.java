/*
 * Shows watch history in two tabs, videos and programmes, each backed by a VodContentFragment, and
 * clears the history of the visible tab. Selecting a page sets recordType to 2 for the first tab
 * and 1 for the second. The clear button shows a confirm message for that type, and loadRecords
 * sends the clear request under a loading dialog. onResult2 dismisses the dialog and refreshes the
 * fragment that matches the current recordType.
 */
package com.calberio.ai.vod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.vod.fragment.VodContentFragment;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description:视频记录界面
 */

public class VodRecordActivity extends BaseActivity {
    private LoadingDialog loadingDialog9;
    private TextView titleView, clearView;
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private VodContentFragment videoRecordFragment, programmeRecordFragment;
    private ArrayList<Fragment> fragments;
    /**
     * 2 stands for the video tab (position 0) and 1 for the programme tab; it starts at 2 because
     * the first tab is shown first.
     */
    private int recordType = 2;
    private List<String> tabTitles;

    private void initView() {
        loadingDialog9 = new LoadingDialog(this);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.vod_watch_record);
        clearView = findViewById(R.id.clear_tv);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm text matches the tab currently selected.
                String msg = recordType == 2 ? getString(R.string.vod_clear_video_record) :
                        getString(R.string.vod_clear_programme_record);
                showMessageDialog(msg, new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        // Confirming sends the clear request for the current recordType.
                        loadRecords();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });

            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.vod_video_record));
        tabTitles.add(getString(R.string.vod_programme_record));
        fragments = new ArrayList<>();
        videoRecordFragment = VodContentFragment.newInstance(VodContentFragment.CateType.Vod_Video_Record, "", "", "");
        programmeRecordFragment = VodContentFragment.newInstance(VodContentFragment.CateType.Vod_Programme_Record, "", "", "");
        fragments.add(videoRecordFragment);
        fragments.add(programmeRecordFragment);
        // The adapter reads fragments and tabTitles, so both lists are filled before it is set.
        viewPager.setAdapter(new VodRecordPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to 2 and any other position maps to 1, matching the request and
                // the refresh choice in onResult2.
                if (position == 0) {
                    recordType = 2;
                } else {
                    recordType = 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void loadRecords() {
        loadingDialog9.show();
        // The request carries recordType as it is when the clear is confirmed.
        HashMap<String, Object> params = RequestParams.videoClearHistoryParams(recordType);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // Dismissed for both success and error results.
        loadingDialog9.dismiss();
        if (object instanceof Error) {
            // Error messages are passed to openNoticeLink instead of a dialog.
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject jsonObject = object instanceof JSONObject ? (JSONObject) object : null;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Video_Clear_History:
                    // Refreshes only the fragment of the current tab, so its list reflects the
                    // cleared history.
                    if (recordType == 2) {
                        videoRecordFragment.refreshListView();
                    } else {
                        programmeRecordFragment.refreshListView();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_record);
        setTopPaddingHeight(getColor(R.color.vod_bg));
        initView();
    }

    /**
     * Serves the two prebuilt fragments in list order, with titles taken from tabTitles by the
     * same index.
     */
    public class VodRecordPagerAdapter extends FragmentPagerAdapter {
        public VodRecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        /**
         * This overload adds the fragment's own view to the container and returns the fragment
         * itself.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}

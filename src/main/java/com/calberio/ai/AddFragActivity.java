/*
 * Hosts one fragment picked by the integer "activityType" intent extra, so the same screen can
 * show several notice, message or diary pages. onCreate sets the window and layout first, then
 * reads the extra and adds the chosen fragment into R.id.fragment_container through showFragment.
 * An unknown or missing type (0 by default) adds no fragment and leaves the container empty.
 */
package com.calberio.ai;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import com.calberio.ai.diary.DiaryFragment;
import com.calberio.ai.message.GroupMessageFragment;
import com.calberio.ai.message.ImMessageFragment;
import com.calberio.ai.message.MessageGroupsFragment;
import com.calberio.ai.message.NoticeMainFragment;

public class AddFragActivity extends BaseActivity {

    /**
     * Values callers put in the "activityType" extra; each one above the default maps to one case
     * in onCreate.
     */
    public static final int ACTIVITY_TYPE_DEFAULT = 0;
    public static final int ACTIVITY_TYPE_COLORED_PAGE = 1;
    public static final int ACTIVITY_TYPE_MESSAGE = 2;
    public static final int ACTIVITY_TYPE_MESSAGE_OVERVIEW = 3;
    public static final int ACTIVITY_TYPE_MESSAGE_LIST = 4;
    public static final int ACTIVITY_TYPE_DIARY = 5;

    /**
     * Adds rather than replaces, so the fragment is stacked into the container without removing
     * anything already there.
     */
    private void showFragment(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_home_work2);
        // A missing extra yields 0, which matches ACTIVITY_TYPE_DEFAULT and falls to the empty
        // default branch.
        int activityType = getIntent().getIntExtra("activityType", 0);
        BaseFragment fragment;
        NoticeMainFragment fragmentMain;
        switch (activityType) {
            case ACTIVITY_TYPE_COLORED_PAGE:
                // Only this case sets the top padding colour and turns on the fragment's back
                // button before it is shown.
                setTopPaddingHeight (Color.parseColor("#F8F8F8"));
                fragmentMain = new NoticeMainFragment();
                fragmentMain.setShowBackButton();
                showFragment(fragmentMain);
                break;
            case ACTIVITY_TYPE_MESSAGE:
                showFragment(new ImMessageFragment());
                break;
            case ACTIVITY_TYPE_MESSAGE_OVERVIEW:
                showFragment(new GroupMessageFragment());
                break;
            case ACTIVITY_TYPE_MESSAGE_LIST:
                // Passes true and the caller's own "fromActivityType" extra, defaulting to 0 when
                // the sender did not supply it.
                fragment = new MessageGroupsFragment(true, getIntent().getIntExtra("fromActivityType", 0));
                showFragment(fragment);
                break;
            case ACTIVITY_TYPE_DIARY:
                fragment = new DiaryFragment();
                showFragment(fragment);
                break;
            default:
                break;
        }
    }
}

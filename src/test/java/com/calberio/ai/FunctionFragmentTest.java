package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * A teacher opens a feature from the function grid of the school tabs, and switches
 * department from its header.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionFragmentTest {

    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static View cellNamed(View view, String name) {
        if (view.getId() == R.id.function_name && name.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cellNamed(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theNoticesCellOpensTheNotices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int functions = 3; // the "Functions" tab (code 9999) of teacher1's school config
        main.tabBar.selectTab(functions);
        waitUntil(() -> main.currentFragment instanceof FunctionFragment && main.currentFragment.getView() != null
                && cellNamed(main.currentFragment.getView(), "Notices") != null);

        View cell = cellNamed(main.currentFragment.getView(), "Notices");
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddFragActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("activityType", 0));
    }

    /**
     * From the app's start: the school's open-day banner at the foot of the Functions tab opens
     * its page in the app. The banner shows pictures without titles, so the finger swipes the list
     * to its foot and taps the picture shown.
     */
    @Test
    public void theSchoolsBannerOpensItsPageInTheApp() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        Finger.tap(main, "Functions");
        // the Functions tab's own grid, once its banner is in: not a list of the tab shown before it
        waitUntil(() -> main.currentFragment instanceof FunctionFragment && main.currentFragment.getView() != null
                && ((ListView) main.currentFragment.getView().findViewById(R.id.listView)).getFooterViewsCount() == 1);
        ListView grid = main.currentFragment.getView().findViewById(R.id.listView);
        assertTrue(server.request("mobile/school_icon/list").contains("schoolCode=CDS01"));
        grid.setSelection(grid.getCount() - 1);
        View[] picture = new View[1];
        waitUntil(() -> {
            ViewGroup pages = ScreenText.find(grid, androidx.viewpager.widget.ViewPager.class);
            for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
                View page = pages.getChildAt(i);
                picture[0] = page.getWidth() > 0 && page.getGlobalVisibleRect(new android.graphics.Rect()) ? page : picture[0];
            }
            return picture[0] != null;
        });
        Finger.tap(picture[0]);
        X5WebViewActivity page = Finger.next(main);
        assertEquals("https://school.example/open-day", page.getIntent().getStringExtra("url"));
    }

    /** The school's page closed with the back key at once, before its web view is built, closes cleanly. */
    @Test
    public void aPageClosedAtOnceClosesCleanly() {
        Intent intent = X5WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "Open day", "https://school.example/open-day", null);
        ActivityController<X5WebViewActivity> page = Robolectric.buildActivity(X5WebViewActivity.class, intent).setup();
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
    }

    @Test
    public void aTeacherSwitchesDepartmentAndIsSignedInAgainThere() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabBar.selectTab(3);
        waitUntil(() -> main.currentFragment instanceof FunctionFragment && main.currentFragment.getView() != null);
        FunctionFragment functions = (FunctionFragment) main.currentFragment;
        // the agenda's to-do pop-up opens on its counts' reply: it comes before the department list
        assertTrue(SchoolServerSession.answered());

        PopupWindow earlier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ScreenText.tap(functions.getView().findViewById(R.id.user_name));
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != earlier);
        PopupWindow departments = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = departments.getContentView().findViewById(R.id.list_view);
        int before = server.requests().length();
        list.getAdapter().getView(0, null, list).performClick();
        // the switch's confirmation, among the dialogs shown (the to-do pop-up may open after it)
        waitUntil(() -> ScreenText.inShownDialog(R.id.left_btn) != null);
        ScreenText.inShownDialog(R.id.left_btn).performClick();

        waitUntil(() -> !departments.isShowing());
        String sent = server.requests().substring(before);
        assertTrue(sent.contains("/mobile/user/school_dept_change"));
        assertTrue(sent.indexOf("/mobile/user/login") > sent.indexOf("/mobile/user/school_dept_change"));
        assertEquals(1, RequestParams.getInstance(server.context).getUserType());
    }
}

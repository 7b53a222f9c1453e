package com.calberio.ai.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.model.AppPreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing the tips, and the first-use tip pop-ups fed by the tips list.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A tip tapped in the list opens on its own pages, not another tip's, and its button opens the next tip. */
    @Test
    public void listsTheTipsAndOpensTheOneTappedOnItsPages() throws Exception {
        TipsActivity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        SchoolServerSession.waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);

        int second = list.getHeaderViewsCount() + 1;
        android.view.View row = list.getAdapter().getView(second, null, list);
        assertEquals("Messages", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        row.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipsDetailActivity.class.getName(), next.getComponent().getClassName());
        // The banner comes first in the pages, so the second tip is page 2.
        assertEquals(2, next.getIntExtra("position", -1));
        assertEquals(4, new JSONArray(next.getStringExtra("dataList")).length());
        TipsDetailActivity tip = Robolectric.buildActivity(TipsDetailActivity.class, next).setup().get();
        android.view.View pages = tip.findViewById(R.id.viewPage);
        SchoolServerSession.waitUntil(() -> ScreenText.find(pages, "Find a message") != null);
        assertTrue(server.request("mobile/tips/page_list").contains("id=22"));
        assertNull(ScreenText.find(pages, "Find a notice"));

        // the button under the pages opens the tip after it
        ScreenText.tap(tip.getWindow().getDecorView(), tip.getString(R.string.tips_next_label));
        assertEquals(3, shadowOf(tip).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void theMainScreenFetchesTheTipsThePopUpsShow() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        server.request("mobile/tips/list");
        SchoolServerSession.waitUntil(() -> new AppPreferenceStore().getAppTip(RuntimeEnvironment.getApplication(), "Instant_Message") != null);
    }

    @Test
    public void aTipPopsUpOnceAndOnlyWhenCached() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TipsDetailPopUpActivity.showTips(screen, "Notice");
        assertNull(shadowOf(screen).getNextStartedActivity());

        JSONArray tips = new JSONArray().put(new JSONObject().put("positionCode", "Notice").put("updateTime", "1"));
        new AppPreferenceStore().saveAppTips(screen, tips);
        TipsDetailPopUpActivity.showTips(screen, "Notice");
        Intent popUp = shadowOf(screen).getNextStartedActivity();
        assertEquals(TipsDetailPopUpActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals("Notice", popUp.getStringExtra("tipsType"));

        TipsDetailPopUpActivity.showTips(screen, "Notice");
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The same list again (same updateTime) keeps the tip marked as shown.
        new AppPreferenceStore().saveAppTips(screen, tips);
        assertTrue(new AppPreferenceStore().getAppTip(screen, "Notice").optBoolean("isShow"));
    }

    /**
     * From the student's start: once the main screen has the tips, the notices' first visit
     * pops up the notices' tip, each page's picture, title and summary in view with the page count,
     * and the close button closes it.
     */
    @Test
    public void theNoticesTipPopsUpWithItsPagesFromTheStart() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        SchoolServerSession.waitUntil(() -> new AppPreferenceStore().getAppTip(RuntimeEnvironment.getApplication(), "Notice") != null);
        AddFragActivity notices = Finger.function(main, "Notices");
        SchoolServerSession.waitUntil(() -> shadowOf(notices).peekNextStartedActivity() != null);
        Intent started = shadowOf(notices).getNextStartedActivity();
        assertEquals(TipsDetailPopUpActivity.class.getName(), started.getComponent().getClassName());
        TipsDetailPopUpActivity popUp = Finger.open(TipsDetailPopUpActivity.class, started);

        assertTrue(server.request("mobile/tips/page_list").contains("positionCode=Notice"));
        Finger.shown(popUp, "Notices");
        Finger.shown(popUp, "Find a notice");
        Finger.shown(popUp, "Search by keyword or pull down to refresh");
        Finger.shown(popUp, "1/2");
        Finger.tap(Finger.view(popUp, R.id.close_btn));
        assertTrue(popUp.isFinishing());
    }
}

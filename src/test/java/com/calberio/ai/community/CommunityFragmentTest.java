package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The community home, the main screen's first tab for a general user (type 5): its
 * sections from the server, a sponsor opened from its card, and the home loaded again for the area
 * chosen in the area picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityFragmentTest {

    private SchoolServerSession server;
    private MainActivity host;
    private CommunityFragment home;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession().signIn("92345678", "general123", 5, "852");
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (f instanceof CommunityFragment) {
                    home = (CommunityFragment) f;
                }
            }
            return home != null && home.adapter != null && home.adapter.getCount() > 0;
        });
        // What the main screen opened on its own (first-use tips) is not this test's.
        shadowOf(host).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
        CommunityFragment.areaCode = "";
    }

    @Test
    public void aSponsorOfTheHomeOpensItsPage() throws Exception {
        assertTrue(server.requests().contains("/daily/community/home"));
        // Sponsors, hot topics, new channels, recommended goods, new courses, new activities.
        assertEquals(6, home.adapter.getCount());

        ViewGroup sponsors = (ViewGroup) home.adapter.getView(0, null, null).findViewById(R.id.item_container);
        sponsors.getChildAt(0).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SponsorDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("5501", started.getStringExtra("id"));
    }

    @Test
    public void anAreaChosenReloadsTheHomeForIt() throws Exception {
        home.getView().findViewById(R.id.activity_header_address_select).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView areas = popup.getContentView().findViewById(R.id.grid_view);
        // the areas come with the reply to the area list, asked beside the home's first page
        SchoolServerSession.waitUntil(() -> areas.getAdapter().getCount() > 1);
        String before = server.requests();

        areas.getAdapter().getView(1, null, areas).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().substring(before.length()).contains("/daily/community/home"));

        String after = server.requests().substring(before.length());
        assertTrue(after.contains("/daily/community/home"));
        assertTrue(after.contains("areaCode=0002"));
        assertEquals("0002", CommunityFragment.areaCode);
    }
}

package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.merchants.CommunityMineFragment;
import com.calberio.ai.daily.DailyCollectActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The community tabs of the main screen, for a general user (type 5), who always has them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        // A general user (type 5) always has the community tabs.
        server = new SchoolServerSession().signIn("92345678", "general123", 5, "852");
    }

    @After
    public void tearDown() {
        server.stop();
        CommunityServiceFragment.areaCode = "";
    }

    private static ListAdapter rows(Fragment page) {
        ListAdapter adapter = ((FullListView) page.getView().findViewById(R.id.listView)).getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private MainActivity openTab(int tab) throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/community/home"));
        host.selectTab2(tab);
        return host;
    }

    /** Job 18: the plaza's recommend page asks for the plaza's area; a recommended course opens. */
    @Test
    public void theRecommendPageShowsTheCoursesOfThePlazaArea() throws Exception {
        MainActivity host = openTab(1);
        // The plaza's pager fills its pages at a later layout pass.
        Fragment[] recommend = new Fragment[1];
        SchoolServerSession.waitUntil(() -> {
            CommunityServiceFragment plaza = null;
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (f instanceof CommunityServiceFragment && f.isAdded()) {
                    plaza = (CommunityServiceFragment) f;
                }
            }
            if (plaza == null) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (Fragment f : plaza.getChildFragmentManager().getFragments()) {
                if (f instanceof CommunityPageFragment && f.getArguments().getInt("pageType") == CommunityPageFragment.TYPE_HOME
                        && f.getView() != null && rows(f).getCount() > 0) {
                    recommend[0] = f;
                }
            }
            return recommend[0] != null;
        });
        String index = server.request("daily/v3/community/index");
        assertTrue(index.contains("areaCode=" + CommunityServiceFragment.areaCode + "}"));

        ViewGroup courses = (ViewGroup) rows(recommend[0]).getView(0, null, null).findViewById(R.id.item_container);
        courses.getChildAt(0).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityClassDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7301", started.getStringExtra("id"));
        assertEquals(ActivityClassDetailActivity.TYPE_COURSE, started.getIntExtra("pageType", 0));
    }

    /** Job 24: "Mine" opens the favourites and the interests. */
    @Test
    public void mineOpensTheFavouritesAndTheInterests() throws Exception {
        MainActivity host = openTab(4);
        CommunityMineFragment[] shown = new CommunityMineFragment[1];
        SchoolServerSession.waitUntil(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (f instanceof CommunityMineFragment && f.getView() != null) {
                    shown[0] = (CommunityMineFragment) f;
                }
            }
            return shown[0] != null;
        });
        CommunityMineFragment mine = shown[0];
        mine.getView().findViewById(R.id.collect_layout).performClick();
        assertEquals(ActivityCollectActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        mine.getView().findViewById(R.id.interest_layout).performClick();
        Intent interests = shadowOf(host).getNextStartedActivity();
        assertEquals(DailyCollectActivity.class.getName(), interests.getComponent().getClassName());
        assertEquals(3, interests.getIntExtra("tab_type", 0));
    }
}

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
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The community tabs of the main screen, for a general user (type 5), who always has them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        // A general user (type 5) always has the community tabs.
        List<Object> replies = new CopyOnWriteArrayList<>();
        RequestParams.getInstance(RuntimeEnvironment.getApplication()).startTask(
                RequestParams.loginParams(null, "92345678", "general123", true, 5, "852", ""), new ApiTask.TaskCallback() {
                    @Override
                    public void onResult2(ApiTask.TaskType type, Object result) {
                        replies.add(result);
                    }

                    @Override
                    public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag) {
                    }

                    @Override
                    public void onCancel2(ApiTask.TaskType type) {
                    }

                    @Override
                    public void onStart2(ApiTask.TaskType type) {
                    }

                    @Override
                    public void onProgress2(ApiTask.TaskType type, int progress, int total) {
                    }
                });
        SchoolServerSession.waitUntil(() -> !replies.isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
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
        // The plaza's pager fills its pages at the next layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        String index = server.requests().split("/daily/v3/community/index")[1].split("\n")[0];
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CommunityMineFragment mine = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityMineFragment) {
                mine = (CommunityMineFragment) f;
            }
        }
        mine.getView().findViewById(R.id.collect_layout).performClick();
        assertEquals(ActivityCollectActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        mine.getView().findViewById(R.id.interest_layout).performClick();
        Intent interests = shadowOf(host).getNextStartedActivity();
        assertEquals(DailyCollectActivity.class.getName(), interests.getComponent().getClassName());
        assertEquals(3, interests.getIntExtra("tab_type", 0));
    }
}

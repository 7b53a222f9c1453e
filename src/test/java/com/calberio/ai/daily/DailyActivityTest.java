package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.ActivityListActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27: the Daily feed shows the Daily home's articles; its topics page shows the hot topics
 * and leads to a topic and the topic's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListAdapter rows(DailyHomeFragment home) {
        return rows(home.listView);
    }

    private static ListAdapter rows(FullListView list) {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void theFeedShowsTheDailyHome() throws Exception {
        DailyActivity activity = Robolectric.buildActivity(DailyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment feed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DailyHomeFragment[] home = new DailyHomeFragment[1];
        SchoolServerSession.waitUntil(() -> {
            for (Fragment f : feed.getChildFragmentManager().getFragments()) {
                if (f instanceof DailyHomeFragment && ((DailyHomeFragment) f).listView != null && rows((DailyHomeFragment) f).getCount() > 0) {
                    home[0] = (DailyHomeFragment) f;
                }
            }
            return home[0] != null;
        });
        assertTrue(server.requests().contains("/daily/daily/home"));
        FullListView list = home[0].listView;
        boolean article = false;
        for (int i = 0; i < rows(list).getCount(); i++) {
            article |= shows(rows(list).getView(i, null, list.getPrototype()), "How to pack a school bag");
        }
        assertTrue("the home's article is shown", article);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.Adapter rows = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                if (shows(rows.getView(i, null, (android.view.ViewGroup) view), text)) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTopicOpensItsPageAndItsActivities() throws Exception {
        DailyActivity activity = Robolectric.buildActivity(DailyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment feed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DailyTopicFragment2[] topics = new DailyTopicFragment2[1];
        // The hot topics, then the followed topic and the new one.
        SchoolServerSession.waitUntil(() -> {
            for (Fragment f : feed.getChildFragmentManager().getFragments()) {
                if (f instanceof DailyTopicFragment2 && ((DailyTopicFragment2) f).listView != null
                        && rows(((DailyTopicFragment2) f).listView).getCount() == 3) {
                    topics[0] = (DailyTopicFragment2) f;
                }
            }
            return topics[0] != null;
        });
        assertTrue(server.requests().indexOf("/daily/daily/home") < server.requests().indexOf("/daily/topic/page_list"));

        FullListView list = topics[0].listView;
        rows(list).getView(2, null, list.getPrototype()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        DailyTopicDetailActivity topic = Robolectric.buildActivity(DailyTopicDetailActivity.class, opened).setup().get();
        assertEquals("Reading at home", ((TextView) topic.findViewById(R.id.tv_name)).getText().toString());

        // The topic's activities are asked for by the topic.
        ((android.view.ViewGroup) topic.findViewById(R.id.menu_layout)).getChildAt(2).performClick();
        Intent activities = shadowOf(topic).getNextStartedActivity();
        assertEquals(ActivityListActivity.CategoryType.Topic_Activity, activities.getSerializableExtra(ActivityListActivity.CATE_TYPE_KEY));
        Robolectric.buildActivity(ActivityListActivity.class, activities).setup();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/topic/find_topic_activity_page"));
        assertTrue(server.requests().split("/daily/topic/find_topic_activity_page")[1].split("\n")[0].contains("topicId=5602"));
    }
}

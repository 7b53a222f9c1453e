/*
 * Robolectric tests of the Daily feed run against a session signed in as a parent. One test starts
 * the app as another user and opens tab index 3. It then taps the visible banner slide and an
 * article row, checking the "id" extra each detail screen receives. The other test builds
 * DailyActivity directly, waits until a topic fragment's list holds three rows, and clicks the
 * third row to open a topic. It then opens that topic's activity list and checks that the request
 * names the topic. rows strips header and footer views, so the counts and positions used count
 * data rows only.
 */
package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.community.ActivityListActivity;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Daily feed shows the Daily home's banner and articles; its topics page shows the hot topics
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

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added, and
     * that wrapper's count includes them; returning the wrapped adapter keeps count 3 and position
     * 2 pointing at data rows.
     */
    private static ListAdapter rows(FullListView list) {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * From the app's start, the general user's Daily tab shows the home's banner and its article
     * sections (the articles liked, those of possible interest, then Explore); the banner's slide
     * and a row open their article.
     */
    @Test
    public void theDailyTabShowsTheHomesBannerAndArticles() throws Exception {
        MainActivity main = Finger.start(server, "92345678", "general123", 5, "852");
        // getTabView is zero-based, so index 3 is the fourth tab.
        Finger.tap(((TabBarView) main.findViewById(R.id.tabBarView)).getTabView(3));
        // the banner's first slide, with its title, opens its article
        Finger.shown(main, "Warm-up games for young players");
        ViewPager slides = ScreenText.find(ScreenText.find(main.getWindow().getDecorView(), Banner.class), ViewPager.class);
        // A ViewPager keeps neighbouring pages as children too, so the loop keeps the last child
        // whose getGlobalVisibleRect reports a visible area; pages off screen leave slide
        // unchanged.
        View slide = null;
        for (int i = 0; i < slides.getChildCount(); i++) {
            slide = slides.getChildAt(i).getGlobalVisibleRect(new Rect()) ? slides.getChildAt(i) : slide;
        }
        Finger.tap(slide);
        DailyArticleDetailActivity bannered = Finger.next(main);
        assertEquals("6104", bannered.getIntent().getStringExtra("id"));

        Finger.shown(main, main.getString(R.string.community_gifted_talent));
        Finger.shown(main, "Winter reading list for P3");
        Finger.shown(main, main.getString(R.string.community_potential_interests));
        Finger.shown(main, "Choosing the right school bag");
        Finger.shown(main, main.getString(R.string.community_let_explore));
        Finger.tap(main, "Reading a clock with your child");
        DailyArticleDetailActivity article = Finger.next(main);
        assertEquals("6103", article.getIntent().getStringExtra("id"));
    }

    @Test
    public void aTopicOpensItsPageAndItsActivities() throws Exception {
        DailyActivity activity = Robolectric.buildActivity(DailyActivity.class).setup().get();
        // Idling the main looper runs the queued fragment transaction, so findFragmentById below
        // finds the fragment that was committed.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment feed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the found fragment out.
        DailyTopicFragment2[] topics = new DailyTopicFragment2[1];
        // The hot topics, then the followed topic and the new one.
        SchoolServerSession.waitUntil(() -> {
            for (Fragment f : feed.getChildFragmentManager().getFragments()) {
                // listView is null until the fragment's view is built. A count of exactly 3 data
                // rows is the loaded state the test waits for: hot topics, then the followed topic
                // and the new one.
                if (f instanceof DailyTopicFragment2 && ((DailyTopicFragment2) f).listView != null
                        && rows(((DailyTopicFragment2) f).listView).getCount() == 3) {
                    topics[0] = (DailyTopicFragment2) f;
                }
            }
            return topics[0] != null;
        });
        // indexOf compares positions in the recorded request text, so the home request must come
        // before the topic page list request.
        assertTrue(server.requests().indexOf("/daily/daily/home") < server.requests().indexOf("/daily/topic/page_list"));

        FullListView list = topics[0].listView;
        // getView builds a fresh row for data position 2, the third row, and performClick fires
        // that row's own click listener, not the list's item click.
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
        // split takes the text after the first recorded find_topic_activity_page up to the next
        // newline, so only that one request line is searched for the topic id.
        assertTrue(server.requests().split("/daily/topic/find_topic_activity_page")[1].split("\n")[0].contains("topicId=5602"));
    }
}

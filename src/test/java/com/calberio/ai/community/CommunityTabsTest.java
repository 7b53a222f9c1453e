/*
 * Robolectric tests drive the main screen's community tabs for a type-5 user signed in on a
 * per-test server session, which setUp opens and tearDown stops. Helpers build MainActivity,
 * switch tabs once the community home request has been recorded, and find the attached fragment of
 * a given class. openFilter and searchFrom chain the plaza's filter and results screens by
 * building each recorded intent into its own activity, since Robolectric does not start them.
 * Assertions match regular expressions against the recorded request text and search the rows' text
 * on screen.
 */
package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.community.merchants.CommunityMineFragment;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyCollectActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.daily.VisitorDailySocialFragment;
import com.calberio.ai.share.ShareDialog;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The community tabs of the main screen, for a general user (type 5), who always has them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsTest {

    /**
     * Session used by every test and helper; the strings returned by requests() and request(path)
     * are what the assertions match against.
     */
    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        // A general user (type 5) always has the community tabs.
        server = new SchoolServerSession().signIn("92345678", "general123", 5, "852");
    }

    @After
    public void tearDown() {
        server.stop();
        // areaCode is a static field, so it outlives the activities of a test; it is reset after
        // each test so a later test does not start with the area left by an earlier one.
        CommunityServiceFragment.areaCode = "";
    }

    /**
     * Returns the list's data adapter without its header wrapper: once a ListView has headers, its
     * adapter is a HeaderViewListAdapter whose positions include the header rows, so the wrapped
     * adapter is returned to make position 0 the first data row.
     */
    private static ListAdapter rows(Fragment page) {
        ListAdapter adapter = ((FullListView) page.getView().findViewById(R.id.listView)).getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Builds MainActivity through setup(), then waits for the community home request to appear in
     * the recorded requests before selecting the tab, so the switch happens after the home data
     * was asked for; tests pass 1 for the plaza and 3 for the Daily feed.
     */
    private MainActivity openTab(int tab) throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/community/home"));
        host.selectTab2(tab);
        return host;
    }

    /**
     * Returns the first fragment of the class that is attached and has a created view, or null;
     * fragments without a view are skipped, so callers can use getView() on a non-null result
     * directly.
     */
    private static <T extends Fragment> T shown(MainActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The plaza's filter, opened from its last tab, once its conditions are listed. */
    private SelectInterestActivity openFilter() throws Exception {
        MainActivity host = openTab(1);
        // The plaza's tab bar has no children until its tabs are built, and getChildCount() - 1
        // below would then be -1, so both the fragment and a filled bar are waited for.
        SchoolServerSession.waitUntil(() -> shown(host, CommunityServiceFragment.class) != null
                && ((TabBarView) shown(host, CommunityServiceFragment.class).getView().findViewById(R.id.tabBarView)).getChildCount() > 0);
        TabBarView tabs = shown(host, CommunityServiceFragment.class).getView().findViewById(R.id.tabBarView);
        // Clears intents queued while the main screen started, so getNextStartedActivity returns
        // the one launched by this tab click.
        shadowOf(host).clearNextStartedActivities();
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        // The recorded intent is built into a SelectInterestActivity by hand, which gives the test
        // the filter's own extras.
        SelectInterestActivity filter = Robolectric.buildActivity(SelectInterestActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView sections = filter.findViewById(R.id.list_view);
        // The filter is returned only once its section list has at least one row to tick.
        SchoolServerSession.waitUntil(() -> sections.getAdapter().getCount() > 0);
        return filter;
    }

    /** Searches with the filter's conditions; the results list once it shows the activity named. */
    private View searchFrom(SelectInterestActivity filter, String shown) {
        // The confirm button records an intent for FilterContentActivity; it is built here and its
        // list returned only once the named activity's text is found in it.
        filter.findViewById(R.id.certain_button).performClick();
        View results = Robolectric.buildActivity(FilterContentActivity.class, shadowOf(filter).getNextStartedActivity())
                .setup().get().findViewById(R.id.listView);
        SchoolServerSession.waitUntil(() -> ScreenText.find(results, shown) != null);
        return results;
    }

    /**
     * From the app's start: the conditions ticked in the plaza's filter, two types of one
     * section among them, are searched, and only the activities that meet them show.
     */
    @Test
    public void theFilterSearchesWithTheTickedConditions() throws Exception {
        // Starts from the app through Finger with the same sign-in as setUp, then taps bar tab 1,
        // which shows the plaza fragment.
        MainActivity main = Finger.start(server, "92345678", "general123", 5, "852");
        Finger.tap(((TabBarView) main.findViewById(R.id.tabBarView)).getTabView(1));
        SchoolServerSession.waitUntil(() -> shown(main, CommunityServiceFragment.class) != null
                && ((TabBarView) shown(main, CommunityServiceFragment.class).getView().findViewById(R.id.tabBarView)).getChildCount() > 0);
        TabBarView tabs = shown(main, CommunityServiceFragment.class).getView().findViewById(R.id.tabBarView);
        Finger.tap(tabs.getChildAt(tabs.getChildCount() - 1));
        SelectInterestActivity filter = Finger.next(main);
        // Two types from one section plus one date condition; the request below must carry both
        // types in classList and the date as dates=week.
        for (String condition : new String[]{"Ball games", "Music", "This week"}) {
            // each tick lays the conditions out again
            SchoolServerSession.answered();
            Finger.tap(filter, condition);
        }
        Finger.tap(Finger.view(filter, R.id.certain_button));
        FilterContentActivity results = Finger.next(filter);

        Finger.shown(results, "Junior football camp");
        Finger.shown(results, "Carol singing for kids");
        // In each pattern \b stops the key matching as the tail of a longer key, and [,}] stops a
        // longer value matching: dates=weekend or areaCode=00012 would fail, while classList=31,32
        // passes whether more fields follow or the map ends.
        String search = server.request("daily/activity/search");
        assertTrue(search, search.matches(".*\\bclassList=31,32[,}].*") && search.matches(".*\\bdates=week[,}].*")
                && search.matches(".*\\bareaCode=0001[,}].*"));
        // The choir workshop is music too, but this month only and in Kowloon.
        assertNull(ScreenText.find(results.getWindow().getDecorView(), "Christmas choir workshop"));
    }

    /** Each region lists its own districts; the district picked shows and is searched, and only its activities show. */
    @Test
    public void aDistrictPickedForTheFilterIsSearched() throws Exception {
        // The filter is opened through openTab and the plaza's last tab rather than by tapping
        // through the app.
        SelectInterestActivity filter = openFilter();
        // Taps the current-address text itself, whatever it reads, which starts the district
        // picker for a result.
        ScreenText.tap(filter.getWindow().getDecorView(), ((TextView) filter.findViewById(R.id.currunt_address_text)).getText().toString());
        // Read as a for-result start so the picker's result can be delivered back to the filter
        // below.
        ShadowActivity.IntentForResult pick = shadowOf(filter).getNextStartedActivityForResult();
        SelectAdressActivity districts = Robolectric.buildActivity(SelectAdressActivity.class, pick.intent).setup().get();
        // A one-element array lets the lambda assign the found list, since a lambda cannot assign
        // a local variable.
        ListView[] regions = new ListView[1];
        SchoolServerSession.waitUntil(() -> {
            // The region list sits in the fragment in layout_content, created after setup, so the
            // fragment and its view are checked before the list is read.
            Fragment page = districts.getSupportFragmentManager().findFragmentById(R.id.layout_content);
            return page != null && page.getView() != null
                    && (regions[0] = page.getView().findViewById(R.id.list_view)).getAdapter().getCount() > 0;
        });
        // Row 1 of the region list is inflated directly and its district grid read; it must hold
        // two districts, and the second, position 1, is picked.
        GridView kowloon = regions[0].getAdapter().getView(1, null, regions[0]).findViewById(R.id.sub_grid);
        assertEquals(2, kowloon.getAdapter().getCount());
        // performItemClick calls the grid's item listener with position 1 and id 0, as a tap on
        // that cell would.
        kowloon.performItemClick(kowloon.getAdapter().getView(1, null, kowloon), 1, 0);

        assertTrue(districts.isFinishing());
        // Robolectric does not pass results between activities built by hand, so the picker's
        // result code and intent are handed to the filter through its shadow.
        shadowOf(filter).receiveResult(pick.intent, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        assertEquals("Tsim Sha Tsui", ((TextView) filter.findViewById(R.id.currunt_address_text)).getText().toString());
        // The search must carry the picked district's code and list only that district's activity,
        // not the two shown in the first test.
        View results = searchFrom(filter, "Christmas choir workshop");
        assertTrue(server.request("daily/activity/search").matches(".*areaCode=000202[,}].*"));
        assertNull(ScreenText.find(results, "Carol singing for kids"));
        assertNull(ScreenText.find(results, "Junior football camp"));
    }

    /** Every interest tab of the Daily feed opens its articles, named in the tag's colour. */
    @Test
    public void everyInterestTabOfTheDailyFeedOpens() throws Exception {
        // The Daily feed is tab 3; the wait holds until its tab bar has exactly four tabs.
        MainActivity host = openTab(3);
        TabBarView[] tabs = new TabBarView[1];
        SchoolServerSession.waitUntil(() -> shown(host, VisitorDailySocialFragment.class) != null
                && (tabs[0] = shown(host, VisitorDailySocialFragment.class).getView().findViewById(R.id.tabBarView)).getChildCount() == 4);
        // Each row gives a tab's name, its tag colour and the classId its article request must
        // carry; these are bar tabs 2 and 3, hence 2 + i.
        String[][] interests = {{"Sports", "#2fc4cb", "3"}, {"Arts", "#c877c1", "4"}};
        for (int i = 0; i < interests.length; i++) {
            ScreenText.tap(tabs[0].getChildAt(2 + i));
            TextView name = tabs[0].getChildAt(2 + i).findViewById(R.id.tv_name);
            assertEquals(interests[i][0], name.getText().toString());
            // Color.parseColor gives an opaque ARGB int, so #2fc4cb becomes 0xFF2FC4CB, the form
            // getCurrentTextColor returns.
            assertEquals(Color.parseColor(interests[i][1]), name.getCurrentTextColor());
            String classId = ".*/daily/article/page_list [^\\n]*classId=" + interests[i][2] + "[,}].*";
            // (?s) lets .* cross the newlines between recorded requests, while [^\n]* keeps the
            // classId on the page_list request's own line.
            SchoolServerSession.waitUntil(() -> server.requests().matches("(?s)" + classId));
        }
    }

    /**
     * The plaza's recommend page asks for the plaza's area; a recommended course opens, and
     * its bar opens its comments and the share sheet.
     */
    @Test
    public void theRecommendPageShowsTheCoursesOfThePlazaArea() throws Exception {
        MainActivity host = openTab(1);
        // The plaza's pager fills its pages at a later layout pass.
        Fragment[] recommend = new Fragment[1];
        SchoolServerSession.waitUntil(() -> {
            CommunityServiceFragment plaza = shown(host, CommunityServiceFragment.class);
            if (plaza == null) {
                return false;
            }
            // Runs the main looper on by one 16 ms frame at each check, so the pager's delayed
            // layout can create its child fragments.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The recommend page is the child fragment whose pageType argument is TYPE_HOME and
            // whose list already has rows.
            for (Fragment f : plaza.getChildFragmentManager().getFragments()) {
                if (f instanceof CommunityPageFragment && f.getArguments().getInt("pageType") == CommunityPageFragment.TYPE_HOME
                        && f.getView() != null && rows(f).getCount() > 0) {
                    recommend[0] = f;
                }
            }
            return recommend[0] != null;
        });
        String index = server.request("daily/v3/community/index");
        // The index request must send the area code the plaza holds once loaded, with the closing
        // brace right after it, so the value ends there.
        assertTrue(index.contains("areaCode=" + CommunityServiceFragment.areaCode + "}"));

        // Row 0 of the recommend list holds the course strip; its first course is clicked.
        ViewGroup courses = (ViewGroup) rows(recommend[0]).getView(0, null, null).findViewById(R.id.item_container);
        courses.getChildAt(0).performClick();

        // The click must start the course detail screen for course 7301 in course mode, read from
        // the recorded intent.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityClassDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7301", started.getStringExtra("id"));
        assertEquals(ActivityClassDetailActivity.TYPE_COURSE, started.getIntExtra("pageType", 0));

        // the course's bar opens its comments and the share sheet, each tapped through its text
        ActivityClassDetailActivity course = Robolectric.buildActivity(ActivityClassDetailActivity.class, started).setup().get();
        assertTrue(server.request("daily/curriculum/detail").contains("id=7301"));
        // The session settles after the detail request, before the bar's labels are tapped.
        SchoolServerSession.settle();
        ScreenText.tap(course.getWindow().getDecorView(), course.getString(R.string.detail_comments_label));
        // The comments label does not start a screen; its effect is the javascript: call left as
        // the WebView's last loaded URL.
        assertEquals("javascript:gotoAll()", shadowOf((WebView) course.findViewById(R.id.webView)).getLastLoadedUrl());
        ScreenText.tap(course.getWindow().getDecorView(), course.getString(R.string.detail_share_label));
        // The share label must leave a ShareDialog as the latest dialog, and showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * From the general user's Me tab: the favourites' tabs say that no article is collected
     * yet, then show the articles, activities and topics collected (the article collected from the
     * Daily tab, not the others; the topic saved, not the others), a topic opens its page, and Mine
     * opens the interests.
     */
    @Test
    public void mineOpensTheFavouritesAndTheInterests() throws Exception {
        // Walks the app from its start: bar tab 4 is the Me tab and tab 3 the Daily tab.
        MainActivity main = Finger.start(server, "92345678", "general123", 5, "852");
        TabBarView tabs = main.findViewById(R.id.tabBarView);
        Finger.tap(tabs.getTabView(4));
        Finger.tap(main, main.getString(R.string.mine_collected_label));
        // First visit: nothing has been collected, so the articles tab shows its empty text.
        ActivityCollectActivity none = Finger.next(main);
        Finger.tap(none, "Articles");
        Finger.shown(none, "No articles yet");
        Finger.tap(none, "Back");
        Finger.back(main, none);

        Finger.tap(tabs.getTabView(3));
        Finger.tap(main, "Reading a clock with your child");
        DailyArticleDetailActivity article = Finger.next(main);
        // Collecting the article turns its label from collect into collected, checked before going
        // back.
        Finger.tap(article, article.getString(R.string.collect));
        Finger.shown(article, article.getString(R.string.collected));
        article.onBackPressed();
        Finger.back(main, article);

        // Second visit: the favourites must now list the article collected here and not another
        // article.
        Finger.tap(tabs.getTabView(4));
        Finger.tap(main, main.getString(R.string.mine_collected_label));
        ActivityCollectActivity favourites = Finger.next(main);
        Finger.tap(favourites, "Articles");
        Finger.shown(favourites, "Reading a clock with your child");
        assertNull(Finger.shown(favourites.getWindow().getDecorView(), "Winter reading list for P3"));
        Finger.tap(favourites, "Activities");
        Finger.shown(favourites, "Watercolour for beginners");
        Finger.tap(favourites, "Topics");
        // Tapping a topic must open DailyTopicDetailActivity with that topic in its topic extra;
        // another topic is not listed.
        Finger.tap(favourites, "Healthy lunch boxes");
        assertNull(Finger.shown(favourites.getWindow().getDecorView(), "Reading at home"));
        DailyTopicDetailActivity topic = Finger.next(favourites);
        assertTrue(topic.getIntent().getStringExtra("topic").contains("Healthy lunch boxes"));

        // Mine's authors label opens DailyCollectActivity with tab_type 3.
        Finger.tap(main, main.getString(R.string.mine_authors_label));
        DailyCollectActivity interests = Finger.next(main);
        assertEquals(3, interests.getIntent().getIntExtra("tab_type", 0));
    }
}

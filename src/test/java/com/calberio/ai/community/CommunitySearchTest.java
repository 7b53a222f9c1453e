/*
 * Opens the community search screen for the keyword art under Robolectric, finds the fragment of
 * the all tab by its pageType argument and waits in setUp until its list has rows. The test then
 * checks the search request, that three rows came back, that the first row opens an article and
 * that the third row's action button sends a follow request.
 */
package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Searching the community: the "all" tab lists what was found by section; a row opens
 * its page and a channel is followed from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunitySearchTest {

    private SchoolServerSession server;
    private CommunitySearchActivity activity;
    private FullListView list;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunitySearchActivity.class).putExtra("keyword", "art");
        activity = Robolectric.buildActivity(CommunitySearchActivity.class, intent).setup().get();
        // Fragments without arguments are skipped. If none has TYPE_ALL, list stays null and the
        // wait below fails with a NullPointerException, and if several match, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("pageType") == CommunitySearchFragment.TYPE_ALL) {
                list = f.getView().findViewById(R.id.listView);
            }
        }
        SchoolServerSession.waitUntil(() -> adapter().getCount() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses the same unwrapping as in the list test, so positions 0 to 2 are the article, goods and
     * channel rows.
     */
    private ListAdapter adapter() {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void foundItemsOpenTheirPagesAndAChannelIsFollowed() throws Exception {
        assertTrue(server.requests().contains("/app/sample-search/api/search_index"));
        assertTrue(server.requests().contains("keyword=art"));
        // The article, the goods and the channel.
        assertEquals(3, adapter().getCount());

        adapter().getView(0, null, list.getPrototype()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyArticleDetailActivity.class.getName(), started.getComponent().getClassName());

        View channel = adapter().getView(2, null, list.getPrototype());
        // The follow goes through the row's btn_action, not a click on the row itself, which for
        // the first row opened a page.
        channel.findViewById(R.id.btn_action).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/user/followed"));
        assertTrue(server.requests().contains("/daily/user/followed"));
        // Both checks look through every recorded request, so id=6301 is not tied to the followed
        // request alone.
        assertTrue(server.requests().contains("id=6301"));
    }
}

package com.calberio.ai.community.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The community notifications: the user's own pushed messages are listed, each type under
 * its tab, and a message seen is marked read and stays read.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityNewMessageAllActivityTest {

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

    /** The shown list of the notification page of a type (0 all, 5 articles). */
    private static ListView list(CommunityNewMessageAllActivity activity, int pageType) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityNewMessageFragment && f.getArguments().getInt("page_type") == pageType && f.getView() != null) {
                return ((FullListView) f.getView().findViewById(R.id.listview)).getPrototype();
            }
        }
        return null;
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * From the parent's community tab: the bell's earlier messages list the user's own
     * pushed messages, and each type's tab, the last ones scrolled to, opens that type's page: the
     * merchants' message opens its merchant.
     */
    @Test
    public void theUsersOwnMessagesAreListedByType() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(((TabBarView) main.findViewById(R.id.tabBarView)).getTabView(2));
        Finger.tap(Finger.view(main, R.id.btn_push));
        CommunityNewMessageActivity bell = Finger.next(main);
        Finger.tap(bell, "Earlier messages");
        CommunityNewMessageAllActivity activity = Finger.next(bell);
        // today's message, then the earlier ones
        Finger.shown(activity, "Sketch books are in the art studio's shop.");
        Finger.shown(activity, "Happy Kids Art Studio has a new course.");
        Finger.shown(activity, "New article: Winter reading list for P3");
        // a message to another user is not listed
        assertNull(ScreenText.find(list(activity, 0), "opens a new studio"));

        ViewPager pager = activity.findViewById(R.id.pager);
        Finger.tap(activity, "Articles");
        turned(pager);
        assertEquals(5, pager.getCurrentItem());
        Finger.shown(activity, "Winter reading list");
        assertTrue(server.requests().matches("(?s).*/daily/eshop/pushmsg/list [^\\n]*subCategory=1[,}].*"));
        assertNull(ScreenText.find(list(activity, 5), "Happy Kids Art Studio has a new course."));
        // the types further along the strip, which scrolls on a phone
        for (String tab : new String[]{"Topics", "Sponsors", "Comment replies", "Merchants"}) {
            Finger.tap(activity, tab);
            turned(pager);
            assertEquals(tab, activity.getResources().getStringArray(R.array.sponsor_tab_arr)[pager.getCurrentItem()]);
        }
        assertTrue(server.requests().matches("(?s).*/daily/eshop/pushmsg/list [^\\n]*subCategory=7[,}].*"));
        Finger.tap(activity, "See details");
        assertEquals("6301", Finger.<CommunityMerchantsActivity>next(activity).getIntent().getStringExtra("id"));
    }

    /** Lets the pager turn to the page tapped, frame by frame, as it does on screen. */
    private static void turned(ViewPager pager) {
        SchoolServerSession.waitUntil(() -> {
            pager.computeScroll();
            return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
        });
    }

    /** The message row of the bell's screen (today's, then the earlier ones) that shows the text. */
    private static View message(ListView list, String text) {
        for (int day = 0; day < rows(list).getCount(); day++) {
            ListView messages = rows(list).getView(day, null, list).findViewById(R.id.listview);
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                View row = messages.getAdapter().getView(i, null, messages);
                if (ScreenText.find(row, text) != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** From the bell: a message seen is marked read, and the list read again shows it read. */
    @Test
    public void aMessageSeenIsMarkedReadAndStaysRead() throws Exception {
        String text = "Happy Kids Art Studio has a new course.";
        CommunityNewMessageActivity activity = Robolectric.buildActivity(CommunityNewMessageActivity.class).setup().get();
        ListView list = ((FullListView) activity.findViewById(R.id.listview)).getPrototype();
        SchoolServerSession.waitUntil(() -> rows(list) != null && rows(list).getCount() > 0 && message(list, text) != null);
        assertEquals(View.VISIBLE, message(list, text).findViewById(R.id.read_dot).getVisibility());

        message(list, text).findViewById(R.id.see_detail_tv).performClick();
        assertEquals(CommunityMerchantsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SchoolServerSession.waitUntil(() -> message(list, text).findViewById(R.id.read_dot).getVisibility() == View.GONE);
        String read = server.request("daily/eshop/pushmsg/update_msg_read_status");
        assertTrue(read, read.contains("messageId=9101") && read.contains("receiverUserId=3001"));

        CommunityNewMessageActivity again = Robolectric.buildActivity(CommunityNewMessageActivity.class).setup().get();
        ListView listed = ((FullListView) again.findViewById(R.id.listview)).getPrototype();
        SchoolServerSession.waitUntil(() -> rows(listed) != null && rows(listed).getCount() > 0 && message(listed, text) != null);
        assertEquals(View.GONE, message(listed, text).findViewById(R.id.read_dot).getVisibility());
    }
}

package com.calberio.ai.community.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23: the community notifications: the user's own pushed messages are listed, each row laid out
 * with its text, each type under its tab, and a message seen is marked read and stays read.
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

    /** Job 23: the user's own pushed messages are listed, each row laid out with its text; a type's tab lists that type's. */
    @Test
    public void theUsersOwnMessagesAreListedByType() throws Exception {
        CommunityNewMessageAllActivity activity = Robolectric.buildActivity(CommunityNewMessageAllActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> rows(list(activity, 0)) != null && rows(list(activity, 0)).getCount() > 0);
        assertTrue(server.requests().contains("/daily/eshop/pushmsg/list"));

        ListView list = list(activity, 0);
        // today's message first, then the earlier ones
        assertNotNull(ScreenText.find(rows(list).getView(0, null, list), "Sketch books are in the art studio's shop."));
        View row = rows(list).getView(1, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView text = row.findViewById(R.id.expandText);
        assertEquals("Happy Kids Art Studio has a new course.", text.getText().toString());
        assertTrue(text.getMeasuredHeight() > 0);
        assertNotNull(ScreenText.find(list, "New article: Winter reading list for P3"));
        // a message to another user is not listed
        assertNull(ScreenText.find(list, "opens a new studio"));

        ScreenText.tap(activity.findViewById(R.id.tabBarView), "Articles");
        SchoolServerSession.waitUntil(() -> list(activity, 5) != null && ScreenText.find(list(activity, 5), "Winter reading list") != null);
        assertTrue(server.requests().matches("(?s).*/daily/eshop/pushmsg/list [^\\n]*subCategory=1[,}].*"));
        assertNull(ScreenText.find(list(activity, 5), "Happy Kids Art Studio has a new course."));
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

    /** Job 23 from the bell: a message seen is marked read, and the list read again shows it read. */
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

package com.calberio.ai.community.message;

import static org.junit.Assert.assertEquals;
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
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 23: the community notifications: the pushed messages are listed, each row laid out with its
 * text, and a message seen is marked read.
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

    private static ListView list(CommunityNewMessageAllActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityNewMessageFragment && f.getView() != null) {
                return ((FullListView) f.getView().findViewById(R.id.listview)).getPrototype();
            }
        }
        return null;
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void thePushedMessagesAreListedAndLaidOut() throws Exception {
        CommunityNewMessageAllActivity activity = Robolectric.buildActivity(CommunityNewMessageAllActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> rows(list(activity)) != null && rows(list(activity)).getCount() > 0);
        assertTrue(server.requests().contains("/daily/eshop/pushmsg/list"));

        ListView list = list(activity);
        View row = rows(list).getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView text = row.findViewById(R.id.expandText);
        assertEquals("Happy Kids Art Studio has a new course.", text.getText().toString());
        assertTrue(text.getMeasuredHeight() > 0);
    }

    /** The first message row of the bell's screen, in its one group. */
    private static View firstMessage(ListView list) {
        ListView messages = rows(list).getView(0, null, list).findViewById(R.id.listview);
        return messages.getAdapter().getView(0, null, messages);
    }

    @Test
    public void aMessageSeenIsMarkedRead() throws Exception {
        CommunityNewMessageActivity activity = Robolectric.buildActivity(CommunityNewMessageActivity.class).setup().get();
        ListView list = ((FullListView) activity.findViewById(R.id.listview)).getPrototype();
        SchoolServerSession.waitUntil(() -> rows(list) != null && rows(list).getCount() > 0);
        assertEquals(View.VISIBLE, firstMessage(list).findViewById(R.id.read_dot).getVisibility());

        firstMessage(list).findViewById(R.id.see_detail_tv).performClick();
        assertEquals(CommunityMerchantsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SchoolServerSession.waitUntil(() -> firstMessage(list).findViewById(R.id.read_dot).getVisibility() == View.GONE);
        String read = server.request("daily/eshop/pushmsg/update_msg_read_status");
        assertTrue(read, read.contains("messageId=9101") && read.contains("receiverUserId=5002"));
    }
}

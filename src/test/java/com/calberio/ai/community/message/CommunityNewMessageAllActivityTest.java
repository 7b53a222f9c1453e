package com.calberio.ai.community.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.eshop.ShopServer;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The community notifications screen lists the pushed messages, each row laid out with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityNewMessageAllActivityTest {

    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = new ShopServer();
        server.signInParent();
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
        ShopServer.waitFor(() -> rows(list(activity)) != null && rows(list(activity)).getCount() > 0);
        assertTrue(server.output().contains("/daily/eshop/pushmsg/list"));

        ListView list = list(activity);
        View row = rows(list).getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView text = row.findViewById(R.id.expandText);
        assertEquals("Happy Kids Art Studio has a new course.", text.getText().toString());
        assertTrue(text.getMeasuredHeight() > 0);
    }
}

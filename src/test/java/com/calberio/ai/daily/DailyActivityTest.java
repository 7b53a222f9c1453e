package com.calberio.ai.daily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.eshop.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27: the Daily feed shows the Daily home's articles and hot topics.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {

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

    private static ListAdapter rows(DailyHomeFragment home) {
        ListAdapter adapter = home.listView.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void theFeedShowsTheDailyHome() throws Exception {
        DailyActivity activity = Robolectric.buildActivity(DailyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment feed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DailyHomeFragment[] home = new DailyHomeFragment[1];
        ShopServer.waitFor(() -> {
            for (Fragment f : feed.getChildFragmentManager().getFragments()) {
                if (f instanceof DailyHomeFragment && ((DailyHomeFragment) f).listView != null && rows((DailyHomeFragment) f).getCount() > 0) {
                    home[0] = (DailyHomeFragment) f;
                }
            }
            return home[0] != null;
        });
        assertTrue(server.output().contains("/daily/daily/home"));
        assertTrue(rows(home[0]).getCount() > 0);
    }
}

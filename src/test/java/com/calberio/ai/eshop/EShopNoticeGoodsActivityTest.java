/*
 * Opens the page of goods attached to a notice with the two ids 7001 and 7003, then waits for its
 * list to fill. It checks the request that was sent, the number of rows and that the buy button
 * leads to the cart. The adapter is read inside the wait through any header wrapper. It is kept in
 * a one-element array, because a lambda cannot assign to a local variable.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The goods attached to a notice, grouped by type, with the way on to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class EShopNoticeGoodsActivityTest {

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

    @Test
    public void theNoticesGoodsAreShownByTypeAndLeadToTheCart() throws Exception {
        // goods_ids is a single comma-separated string, and the request must carry it unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EShopNoticeGoodsActivity.class).putExtra("goods_ids", "7001,7003");
        EShopNoticeGoodsActivity activity = Robolectric.buildActivity(EShopNoticeGoodsActivity.class, intent).setup().get();
        ListView list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        ListAdapter[] types = new ListAdapter[1];
        SchoolServerSession.waitUntil(() -> {
            types[0] = list.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
            return types[0] != null && types[0].getCount() > 0;
        });

        // Only the log from the notice_goods request onward is searched for the ids.
        assertTrue(server.requests().substring(server.requests().indexOf("/daily/eshop/goods/notice_goods")).contains("7001,7003"));
        // Two rows come back, one per goods type in the answer.
        assertEquals(2, types[0].getCount());
        activity.findViewById(R.id.buy_btn).performClick();
        // The buy button starts ShoppingCartActivity within the click, so the intent is read
        // without a wait.
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

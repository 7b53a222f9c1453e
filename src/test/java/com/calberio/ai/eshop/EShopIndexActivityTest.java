package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.eshop.adapter.EShopIndexAdapter;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the school e-shop home, from its screen, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EShopIndexActivityTest {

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

    @Test
    public void theHomeShowsTheShopSectionsInOrderAndTheCartCount() throws Exception {
        EShopIndexActivity activity = Robolectric.buildActivity(EShopIndexActivity.class).setup().get();
        ListAdapter[] adapter = new ListAdapter[1];
        ShopServer.waitFor(() -> {
            adapter[0] = ((FullListView) activity.findViewById(R.id.listView)).getPrototype().getAdapter();
            if (adapter[0] instanceof HeaderViewListAdapter) {
                adapter[0] = ((HeaderViewListAdapter) adapter[0]).getWrappedAdapter();
            }
            return adapter[0] != null && adapter[0].getCount() > 0;
        });

        // The index, its modules and the banners are asked for in that order, each after the last.
        String output = server.output();
        assertTrue(output.indexOf("/daily/eshop/index") < output.indexOf("/daily/api/serviceRecommend/getRecommendByTypeAndModulesLimit"));
        assertTrue(output.indexOf("/daily/api/serviceRecommend/getRecommendByTypeAndModulesLimit") < output.indexOf("/mobile/school_icon/serviceList"));

        assertTrue(adapter[0] instanceof EShopIndexAdapter);
        // Merchant types, new goods, hot goods, one row per article, the recommended goods, then
        // the activities.
        int[] types = {0, 1, 2, 6, 5, 3};
        assertEquals(types.length, adapter[0].getCount());
        ListView list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter[0].getItemViewType(i));
            assertNotNull(adapter[0].getView(i, null, list));
        }
        // An article row opens the article.
        adapter[0].getView(3, null, list).performClick();
        assertEquals(DailyArticleDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", ((TextView) activity.findViewById(R.id.cart_number)).getText().toString());
    }
}

/*
 * Builds the e-shop home after signing in and checks both what it asks the server for and what it
 * shows. The first test checks the order of the three chained home requests and the view type of
 * each row, then follows an article row to its page. The second test follows a hot goods item from
 * the home to its page, then to the cart request and the price on the cart screen. Both tests
 * reach the rows through the FullListView's prototype ListView and rows(), which removes any
 * header wrapper.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.eshop.adapter.EShopIndexAdapter;
import com.calberio.ai.eshop.specsdialog.SpecsDialog;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The school e-shop home, from its screen, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EShopIndexActivityTest {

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
    public void theHomeShowsTheShopSectionsInOrderAndTheCartCount() throws Exception {
        EShopIndexActivity activity = Robolectric.buildActivity(EShopIndexActivity.class).setup().get();
        // The FullListView's prototype is the ListView whose adapter holds the rows.
        ListView list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        TextView cartNumber = activity.findViewById(R.id.cart_number);
        // The rows come with the banners, the last of three chained requests; the cart count
        // comes on its own.
        SchoolServerSession.waitUntil(() -> rows(list) != null && rows(list).getCount() > 0 && "2".equals(cartNumber.getText().toString()));

        // The index, its modules and the banners are asked for in that order, each after the last.
        String output = server.requests();
        // lastIndexOf compares the latest copy of each request, so earlier copies in the log do
        // not upset the order check.
        assertTrue(output.lastIndexOf("/daily/eshop/index") < output.lastIndexOf("/daily/api/serviceRecommend/getRecommendByTypeAndModulesLimit"));
        assertTrue(output.lastIndexOf("/daily/api/serviceRecommend/getRecommendByTypeAndModulesLimit") < output.lastIndexOf("/mobile/school_icon/serviceList"));

        ListAdapter rows = rows(list);
        assertTrue(rows instanceof EShopIndexAdapter);
        // Merchant types, new goods, hot goods, one row per article, the recommended goods, then
        // the activities.
        int[] types = {0, 1, 2, 6, 5, 3};
        assertEquals(types.length, rows.getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], rows.getItemViewType(i));
            assertNotNull(rows.getView(i, null, list));
        }
        // An article row opens that article: its author and its page.
        rows.getView(3, null, list).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        // The started intent is run as a real activity, so its author name and its detail request
        // show which article the row carried.
        DailyArticleDetailActivity detail = Robolectric.buildActivity(DailyArticleDetailActivity.class, article).setup().get();
        SchoolServerSession.waitUntil(() -> "Calberio Daily".equals(((TextView) detail.findViewById(R.id.author_name_tv)).getText().toString()));
        assertTrue(server.request("daily/article/detail").contains("id=4101"));
    }

    /** A hot goods of the home opens with its own detail, and goes into the cart at its own price. */
    @Test
    public void aGoodsOfTheHomeShowsItselfAndGoesIntoTheCartAtItsPrice() throws Exception {
        EShopIndexActivity activity = Robolectric.buildActivity(EShopIndexActivity.class).setup().get();
        ListView list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        // More than two rows means index 2 exists, which is the hot goods row in the order checked
        // above.
        SchoolServerSession.waitUntil(() -> rows(list) != null && rows(list).getCount() > 2);
        ScreenText.tap(list, "School bag");
        Intent started = shadowOf(activity).getNextStartedActivity();
        EShopGoodsDetailActivity goods = Robolectric.buildActivity(EShopGoodsDetailActivity.class, started).setup().get();
        SchoolServerSession.waitUntil(() -> "School bag".equals(((TextView) goods.findViewById(R.id.navbar_top_title)).getText().toString()));

        goods.findViewById(R.id.add_cart).performClick();
        SchoolServerSession.waitUntil(() -> goods.getSupportFragmentManager().findFragmentByTag("specsDialog") != null);
        ((SpecsDialog) goods.getSupportFragmentManager().findFragmentByTag("specsDialog")).getDialog().findViewById(R.id.buy_btn).performClick();
        String added = server.request("daily/eshop/add_cart");
        // The cart request must carry the School bag's goods 7002 and SKU 8003, not the shirt's
        // ids.
        assertTrue(added, added.contains("goodsId=7002") && added.contains("skuId=8003"));

        // A new cart activity is built, so the goods and the HK$280.00 price are read from the
        // cart's own list.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> ScreenText.find(cart.findViewById(R.id.listView), "School bag") != null);
        assertNotNull(ScreenText.find(cart.findViewById(R.id.listView), "HK$280.00"));
    }

    /**
     * Unwraps the HeaderViewListAdapter a ListView uses when it has headers or footers, so that
     * index 0 is the first real row; returns null before any adapter is set.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}

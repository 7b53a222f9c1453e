/*
 * Opens the goods page for item 7001 after signing in, then checks three paths from it. The spec
 * sheet sends a cart request, an incomplete spec choice sends none, and the merchant area starts
 * the store. setUp waits for the goods title, because the page fills from the server after it
 * starts. A fourth test starts from the main screen instead, marks the art set as a favourite and
 * reopens it to see that the star stays on. The helpers open the spec sheet, search a view tree
 * for text and read which drawable the favourite star was made from.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.eshop.specsdialog.SpecsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A goods item is added to the cart from its page, through the spec sheet; its merchant's store opens from it;
 * a goods made a favourite shows so when it is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class EShopGoodsDetailActivityTest {

    private SchoolServerSession server;
    private EShopGoodsDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
        // The id extra 7001 chooses the goods the page asks for, and the cart check below expects
        // the same id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EShopGoodsDetailActivity.class).putExtra("id", "7001");
        // setup() takes the activity through create, start and resume, so its requests begin here.
        activity = Robolectric.buildActivity(EShopGoodsDetailActivity.class, intent).setup().get();
        // The goods have arrived once their name is the title.
        SchoolServerSession.waitUntil(() -> "Summer uniform shirt".equals(((android.widget.TextView) activity.findViewById(R.id.navbar_top_title)).getText().toString()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SpecsDialog openSpecSheet() throws InterruptedException {
        activity.findViewById(R.id.add_cart).performClick();
        // The sheet is a fragment tagged specsDialog that may be added after the click returns, so
        // the test polls for the tag before casting it.
        SchoolServerSession.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("specsDialog") != null);
        SpecsDialog sheet = (SpecsDialog) activity.getSupportFragmentManager().findFragmentByTag("specsDialog");
        assertNotNull(sheet);
        return sheet;
    }

    @Test
    public void theChosenSkuGoesIntoTheCart() throws Exception {
        // The server marks White, the one SKU in stock, as chosen.
        openSpecSheet().getDialog().findViewById(R.id.buy_btn).performClick();
        // The cart request is sent after the click, so the test waits for its path to show up in
        // the request log.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/eshop/add_cart"));

        // Only the log from the first add_cart onward is checked, so ids from earlier requests
        // cannot satisfy the checks.
        String request = server.requests().substring(server.requests().indexOf("/daily/eshop/add_cart"));
        assertTrue(request.contains("goodsId=7001"));
        assertTrue(request.contains("skuId=8001"));
        assertTrue(request.contains("quantity=1"));
    }

    @Test
    public void withoutAFullChoiceNothingIsAdded() throws Exception {
        SpecsDialog sheet = openSpecSheet();
        // Tapping the chosen colour again clears the choice.
        android.view.View white = findText(sheet.getDialog().getWindow().getDecorView(), "White");
        assertNotNull(white);
        // The second click on White deselects it, which leaves the spec choice incomplete before
        // buy is pressed.
        white.performClick();
        sheet.getDialog().findViewById(R.id.buy_btn).performClick();
        SchoolServerSession.settle();

        // With no full choice, no add_cart path may appear anywhere in the log.
        assertFalse(server.requests().contains("/daily/eshop/add_cart"));
    }

    @Test
    public void theMerchantButtonOpensTheGoodsMerchantsStore() {
        activity.findViewById(R.id.merchant_layout).performClick();

        // The store is started within the click, so its intent can be read without waiting; it
        // carries the merchant code and name of the goods shown.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(MerchantIndexActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("M001", store.getStringExtra("merchants_code"));
        assertEquals("School Uniform Co.", store.getStringExtra("name"));
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null when none matches; callers therefore assert the result is not null.
     */
    private static android.view.View findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picture the favourite star shows, once the goods have come. */
    private static int star(EShopGoodsDetailActivity goods) {
        // The star is read only after the title reads "Art set", so this helper works only for the
        // art set's page.
        SchoolServerSession.waitUntil(() -> "Art set".equals(((android.widget.TextView) goods.findViewById(R.id.navbar_top_title)).getText().toString()));
        android.widget.ImageView star = goods.findViewById(R.id.icon_follow_goods);
        // Returns 0 when the star has no drawable, otherwise the resource it was created from, for
        // comparison with the on and off icons.
        return star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /** From the app's start: the art set made a favourite is still a favourite when its page opens again. */
    @Test
    public void aFavouriteGoodsShowsItsStarWhenOpenedAgain() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        EShopGoodsDetailActivity goods = Finger.function(main, "Art set");
        assertEquals(R.drawable.icon_shoucang_off, star(goods));
        Finger.tap(Finger.view(goods, R.id.collect_layout));
        // The star changes only after the server answers, so the test polls star() until the on
        // icon shows.
        SchoolServerSession.waitUntil(() -> star(goods) == R.drawable.icon_shoucang_on);
        String sent = server.request("daily/v3/favorite/addordel");
        // The favourite request must carry goods 6201 and type 9.
        assertTrue(sent, sent.contains("id=6201") && sent.contains("type=9"));

        // Opening the art set again gives a new page, so the on icon it shows is not left over
        // from the first page.
        EShopGoodsDetailActivity again = Finger.function(main, "Art set");
        assertEquals(R.drawable.icon_shoucang_on, star(again));
    }
}

/*
 * Drives the cart screen through Robolectric against a SchoolServerSession that is signed in
 * before the activity is built, reading rows through the ListView that FullListView wraps. setUp
 * waits for the first rows and clears started intents, so each test sees only what its own clicks
 * start. Tests click views got from the adapter's getView, then check started intents, dialogs
 * found by fragment tag, and the requests the server recorded, including their order. The
 * goods-page test hands the page's result back to the cart itself, so the cart reloads as it would
 * on return.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cart, from its screen: a merchant's group is settled with the goods checked in it,
 * and a line changed or deleted is shown so when the cart reloads; a merchant's coupon is
 * collected from the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartActivityTest {

    private SchoolServerSession server;
    private ShoppingCartActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        // Signing in has to come first, because building the cart below starts its load from the
        // server.
        server.signIn("91234567", "parent123", 3, "852");
        activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> adapter() != null && adapter().getCount() > 0);
        // Without this, an intent started during setup would be the first one
        // getNextStartedActivity returns, and the assertNull in
        // aGroupWithNothingCheckedOpensNoOrder would fail.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unwraps a HeaderViewListAdapter so counts and positions are the cart's own rows; position 0
     * is then the first merchant group, not a header.
     */
    private ListAdapter adapter() {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void settlingAGroupOpensTheOrderWithItsCheckedGoods() throws Exception {
        // The merchant's group, then the group of goods that can no longer be bought.
        assertEquals(2, adapter().getCount());

        // A null convertView makes the adapter inflate a fresh row for position 0, whose click
        // listeners work without the row being on screen.
        View group = adapter().getView(0, null, list);
        group.findViewById(R.id.pay_btn).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubmitOrderActivity.class.getName(), started.getComponent().getClassName());
        // The cart extra is JSON holding only the checked goods, here the single line with cart_id
        // 9001.
        JSONArray goods = new JSONObject(started.getStringExtra("cart")).getJSONArray("goods");
        assertEquals(1, goods.length());
        assertEquals("9001", goods.getJSONObject(0).getString("cart_id"));
    }

    @Test
    public void aMerchantsCouponIsCollectedFromItsGroup() throws Exception {
        // The group's coupon link opens the merchant's coupon sheet.
        adapter().getView(0, null, list).findViewById(R.id.coupon_tv).performClick();
        SchoolServerSession.waitUntil(() -> sheetList() != null && sheetList().getAdapter() != null && sheetList().getAdapter().getCount() == 1);
        // Cutting the log at the first merchant_coupon_list request ties the merchantsCode check
        // to that request or a later one.
        assertTrue(server.requests().substring(server.requests().indexOf("/mobile/coupon/merchant_coupon_list")).contains("merchantsCode=M001"));

        ListView coupons = sheetList();
        coupons.getAdapter().getView(0, null, coupons).findViewById(R.id.receive_layout).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/coupon/oneClickCollection"));

        // Collection is expected only after the qrcode_setting request has gone out.
        assertTrue(server.requests().indexOf("/mobile/couponSystem/qrcode_setting") < server.requests().indexOf("/mobile/coupon/oneClickCollection"));
        assertTrue(server.requests().substring(server.requests().indexOf("/mobile/coupon/oneClickCollection")).contains("code=c301"));
        // The sheet is loaded again and shows the coupon as the user's.
        String received = activity.getString(R.string.received);
        SchoolServerSession.waitUntil(() -> ScreenText.find(sheetList(), received) != null);
    }

    @Test
    public void aLineChangedOnItsGoodsPageAndThenDeletedIsShownSoWhenTheCartReloads() throws Exception {
        firstLine().findViewById(R.id.update_tv).performClick();
        // The same intent both builds the goods page and is passed back with its result.
        Intent goodsPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        EShopGoodsDetailActivity page = Robolectric.buildActivity(EShopGoodsDetailActivity.class, goodsPage).setup().get();
        SchoolServerSession.waitUntil(() -> page.getSupportFragmentManager().findFragmentByTag("specsDialog") != null);
        DialogFragment sheet = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("specsDialog");
        sheet.getDialog().findViewById(R.id.add_btn).performClick();
        sheet.getDialog().findViewById(R.id.buy_btn).performClick();
        SchoolServerSession.waitUntil(page::isFinishing);
        assertTrue(server.request("daily/eshop/add_cart").contains("cart_id=9001"));
        // The page is built on its own, so its result is not delivered to the cart without this
        // call; receiving it makes the cart reload, where one added to two gives 數量3 and 3 ×
        // HK$120 = HK$360.00.
        shadowOf(activity).receiveResult(goodsPage, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        SchoolServerSession.waitUntil(() -> ScreenText.find(list, "數量3") != null && ScreenText.find(list, "HK$360.00") != null);

        // Deleted after confirming, the line is gone; the group of goods no longer sold stays.
        firstLine().findViewById(R.id.close_btn).performClick();
        // Deleting asks first; the latest dialog shown is that confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The count drops from 2 to 1 because the merchant group goes with its only line.
        SchoolServerSession.waitUntil(() -> adapter().getCount() == 1);
        assertTrue(server.request("daily/eshop/del_cart").contains("codes=[\"9001\"]"));
        assertNull(ScreenText.find(list, "Summer uniform shirt"));
    }

    /** The first goods line of the first group. */
    private View firstLine() {
        // Each group row holds its own nested ListView of goods lines.
        ListView lines = adapter().getView(0, null, list).findViewById(R.id.goods_list);
        return lines.getAdapter().getView(0, null, lines);
    }

    private ListView sheetList() {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CouponDialog");
        // Returns null until the CouponDialog fragment and its dialog exist, so waitUntil can poll
        // it without throwing.
        return sheet == null || sheet.getDialog() == null ? null : sheet.getDialog().findViewById(R.id.listView);
    }

    @Test
    public void aGroupWithNothingCheckedOpensNoOrder() throws Exception {
        View group = adapter().getView(0, null, list);
        // The group's check box unchecks the group and every goods item in it.
        group.findViewById(R.id.check_img).performClick();
        group.findViewById(R.id.pay_btn).performClick();

        // Null means no activity was started since the clear in setUp.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

package com.calberio.ai.community.merchants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Job 21: a channel's page: its goods, narrowed to one of the channel's goods types, and all of them
 * again once that type is tapped a second time.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityMerchantsActivityTest {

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
    public void theGoodsAreNarrowedToTheChosenType() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityMerchantsActivity.class)
                .putExtra("id", "6301").putExtra("name", "Happy Kids Art Studio");
        CommunityMerchantsActivity activity = Robolectric.buildActivity(CommunityMerchantsActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/v3/eshop/menu"));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/v3/eshop/merchant_goods_types"));
        Fragment goods = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MerchantGoodsFragment) {
                goods = f;
            }
        }

        goods.getView().findViewById(R.id.class_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView types = popup.getContentView().findViewById(R.id.grid_view);
        String before = server.requests();
        types.getAdapter().getView(0, null, types).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().substring(before.length()).contains("/daily/v3/eshop/goods_list"));

        String asked = server.requests().substring(before.length()).split("/daily/v3/eshop/goods_list")[1].split("\n")[0];
        assertTrue(asked, asked.contains("goodsClassCodes=[\"A1\"]"));

        // The same type tapped again is no longer chosen: all the goods are asked for again.
        goods.getView().findViewById(R.id.class_layout).performClick();
        String chosen = server.requests();
        types.getAdapter().getView(0, null, types).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().substring(chosen.length()).contains("/daily/v3/eshop/goods_list"));
        String all = server.requests().substring(chosen.length()).split("/daily/v3/eshop/goods_list")[1].split("\n")[0];
        assertFalse(all, all.contains("A1"));
    }
}

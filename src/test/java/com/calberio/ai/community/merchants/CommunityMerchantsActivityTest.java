/*
 * A Robolectric test opens CommunityMerchantsActivity for channel 6301, waits for the pager
 * adapter, and turns to page 1 for the goods fragment. It opens the filter popup and taps the
 * first goods type twice, snapshotting the request text before each tap. firstPageAfter then finds
 * the page-1 goods_list request made since the snapshot, so the first tap must send that type's
 * code and the second must send none. Signing in and stopping the session happen around each test.
 */
package com.calberio.ai.community.merchants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * A channel's page: its goods, narrowed to one of the channel's goods types, and all of them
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

    /** The first request for the goods' first page made after the requests given. */
    private String firstPageAfter(String before) {
        // The matcher is made once on empty input and reset to the newer request text at each
        // check; group 1 is the rest of the goods_list line, which must hold page=1 followed by a
        // comma, so page=10 does not match.
        Matcher page = Pattern.compile("/daily/v3/eshop/goods_list ([^\\n]*\\bpage=1,[^\\n]*)").matcher("");
        // Only requests recorded after the snapshot's length are scanned, so a page-1 request made
        // before the tap does not count.
        SchoolServerSession.waitUntil(() -> page.reset(server.requests().substring(before.length())).find());
        // The wait ends on a successful find(), so group(1) reads that match.
        return page.group(1);
    }

    @Test
    public void theGoodsAreNarrowedToTheChosenType() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityMerchantsActivity.class)
                .putExtra("id", "6301").putExtra("name", "Happy Kids Art Studio");
        CommunityMerchantsActivity activity = Robolectric.buildActivity(CommunityMerchantsActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // the pages come with the channel's menu
        SchoolServerSession.waitUntil(() -> pager.getAdapter() != null);
        // Page 1 of the pager holds the goods fragment.
        pager.setCurrentItem(1);
        SchoolServerSession.waitUntil(() -> ScreenText.fragment(activity, MerchantGoodsFragment.class) != null);
        MerchantGoodsFragment goods = ScreenText.fragment(activity, MerchantGoodsFragment.class);

        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.filter));
        // The filter popup is taken from the application shadow as the latest popup window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView types = popup.getContentView().findViewById(R.id.grid_view);
        // The type grid has no cells until its types arrive, so it is waited for before position 0
        // is used.
        SchoolServerSession.waitUntil(() -> types.getAdapter().getCount() > 0);
        // Snapshot taken before the tap so firstPageAfter sees only the requests the tap causes.
        String before = server.requests();
        types.getAdapter().getView(0, null, types).performClick();
        String asked = firstPageAfter(before);
        assertTrue(asked, asked.contains("goodsClassCodes=[\"A1\"]"));

        // The same type tapped again is no longer chosen: all the goods are asked for again.
        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.filter));
        // A new snapshot after reopening the popup; the cell at position 0 of the same grid is
        // clicked again.
        String chosen = server.requests();
        types.getAdapter().getView(0, null, types).performClick();
        String all = firstPageAfter(chosen);
        // No A1 anywhere in the request means the type was cleared rather than sent again.
        assertFalse(all, all.contains("A1"));
    }
}

/*
 * A Robolectric test starts SponsorDetailActivity for sponsor 5501, signed in as a type-3 user on
 * a session that setUp opens and tearDown stops. It waits for the name view to fill from the
 * sponsor detail request, then clicks two menu entries and reads the intents Robolectric recorded
 * instead of starting them.
 */
package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.merchants.GoodsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sponsor's page, where a sponsor's channel header leads: the sponsor from the server,
 * and its lists opened for that sponsor.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorDetailActivityTest {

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
    public void showsTheSponsorAndOpensItsLists() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorDetailActivity.class).putExtra("id", "5501");
        SponsorDetailActivity activity = Robolectric.buildActivity(SponsorDetailActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.tv_name);
        // The name stays empty until the detail response is bound, so a non-empty text marks its
        // arrival.
        SchoolServerSession.waitUntil(() -> name.getText().length() > 0);
        assertEquals("City Sports Foundation", name.getText().toString());
        // Path and id are checked separately, so they need not sit together in the recorded text.
        assertTrue(server.requests().contains("/daily/sponsor/detail"));
        assertTrue(server.requests().contains("id=5501"));

        ViewGroup menu = activity.findViewById(R.id.menu_layout);
        // Menu child 3 opens the sponsor's activity list; its intent carries the new-activities
        // category and the same sponsor id.
        menu.getChildAt(3).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityListActivity.CategoryType.SponsorActvityNew, list.getSerializableExtra(ActivityListActivity.CATE_TYPE_KEY));
        assertEquals("5501", list.getStringExtra(ActivityListActivity.SPONSOR_ID_KEY));

        // The last menu child opens the goods list in sponsor mode; its index comes from the child
        // count, so it holds however many entries come before it.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        Intent goods = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
        assertTrue(goods.getBooleanExtra(GoodsListActivity.EXTRA_IS_SPONSOR, false));
        assertEquals("5501", goods.getStringExtra(GoodsListActivity.EXTRA_SPONSOR_ID));
    }
}

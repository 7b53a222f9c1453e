package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FullListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: at checkout the delivery address is chosen from the saved ones, the default preselected.
 */
@RunWith(RobolectricTestRunner.class)
public class ShipSelectAddressActivityTest {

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
    public void theTappedAddressIsTheOneHandedBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShipSelectAddressActivity.class).putExtra("isChoose", true);
        ShipSelectAddressActivity activity = Robolectric.buildActivity(ShipSelectAddressActivity.class, intent).setup().get();
        ListView list = ((FullListView) activity.findViewById(R.id.listView)).getPrototype();
        ListAdapter[] adapter = new ListAdapter[1];
        SchoolServerSession.waitUntil(() -> {
            adapter[0] = list.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
            return adapter[0] != null && adapter[0].getCount() == 2;
        });

        adapter[0].getView(1, null, list).performClick();
        activity.findViewById(R.id.buy_layout).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("302", new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data")).getString("id"));
    }
}

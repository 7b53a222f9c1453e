package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.eshop.ShopServer;
import com.utils.widget.FlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: the interest tags chosen are saved, then the recommended authors are offered.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyInterestSelectActivityTest {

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
    public void theChosenTagsAreSavedBeforeTheAuthors() throws Exception {
        DailyInterestSelectActivity activity = Robolectric.buildActivity(DailyInterestSelectActivity.class).setup().get();
        ViewGroup groups = activity.findViewById(R.id.layout_flow);
        ShopServer.waitFor(() -> groups.getChildCount() > 0);
        FlowLayout tags = groups.getChildAt(0).findViewById(R.id.flowlayout);
        tags.getChildAt(1).performClick();

        activity.findViewById(R.id.btn_next).performClick();
        ShopServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertTrue(server.output().split("/daily/tags/save")[1].split("\n")[0].matches(".*selectTags=32[,}].*"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER, next.getSerializableExtra("viewType"));
    }
}

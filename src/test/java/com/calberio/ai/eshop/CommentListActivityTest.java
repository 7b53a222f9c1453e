package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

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
 * Job 9: a bought goods item is reviewed from the order's review list, which then reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {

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

    private int count(String path) {
        return server.requests().split(path, -1).length - 1;
    }

    @Test
    public void aReviewIsSentWithItsStarsAndTheListReloads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class)
                .putExtra("dataType", 3).putExtra("orderNumber", "T5101");
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        ListView rows = ((FullListView) list.findViewById(R.id.listView)).getPrototype();
        ListAdapter[] goods = new ListAdapter[1];
        SchoolServerSession.waitUntil(() -> {
            goods[0] = rows.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter() : rows.getAdapter();
            return goods[0] != null && goods[0].getCount() == 1;
        });
        assertTrue(server.requests().substring(server.requests().indexOf("/daily/comment/comment_good_list")).contains("orderNumber=T5101"));

        goods[0].getView(0, null, rows).findViewById(R.id.comment_go_tv).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CommentAddActivity review = Robolectric.buildActivity(CommentAddActivity.class, add).setup().get();
        ((RatingBar) review.findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) review.findViewById(R.id.content_edit)).setText("The shirt fits well and washes nicely.");
        review.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.waitUntil(review::isFinishing);

        String request = server.requests().substring(server.requests().indexOf("/daily/comment/reply"));
        assertTrue(request.contains("dataId=7001"));
        assertTrue(request.contains("starRating=4"));
        assertTrue(request.contains("The shirt fits well"));
        shadowOf(list).receiveResult(add, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        SchoolServerSession.waitUntil(() -> count("/daily/comment/comment_good_list") == 2);
        assertEquals(2, count("/daily/comment/comment_good_list"));
    }
}

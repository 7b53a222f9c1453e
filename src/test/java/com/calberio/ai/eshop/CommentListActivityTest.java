/*
 * Drives the app from sign-in through the payment records, confirms that an order has been
 * received, and follows that order into its review list. At each step the test checks the request
 * the screens send. The SchoolServerSession created before each test answers those requests and is
 * stopped after it. The single test is one ordered path: the confirmation must finish before the
 * review list is taken, and the review must be submitted and closed before the list is asked to
 * edit it.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The goods on their way, confirmed received from the payment records, are no
 * longer offered for confirming there; their review list opens, and a review written there is
 * listed as written and opens again with its stars and text.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so no session outlives its test.
        server.stop();
    }

    @Test
    public void theReceivedGoodsAreReviewedAndTheReviewIsKept() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        PaymentActivity payments = Finger.function(main, "Payments");
        Finger.tap(payments, "Records");
        // The label is read from resources so that the later check for its absence matches the
        // exact text the screen shows.
        String confirm = payments.getString(R.string.eshop_delivery_confirm);
        Finger.tap(payments, confirm);
        // The confirm dialog appears after the tap rather than during it, so the test polls until
        // its button exists; looking it up at once could give null.
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.confirm_btn) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.confirm_btn));
        CommentListActivity list = Finger.next(payments);
        // The completion request must name T5101, the order whose confirm button was tapped.
        assertTrue(server.request("daily/eshoporder/set_complete_state").contains("orderNo=T5101"));
        // the records, asked for again, show the goods received
        SchoolServerSession.waitUntil(() -> server.count("mobile/order/listyear") == 2);
        SchoolServerSession.answered();
        // Once the order is received, its confirm label is absent from the whole payments window.
        assertNull(Finger.shown(payments.getWindow().getDecorView(), confirm));

        Finger.tap(Finger.shown(list, "Write a comment"));
        // The review list asks for the goods of the same order, T5101.
        assertTrue(server.request("daily/comment/comment_good_list").contains("orderNumber=T5101"));
        CommentAddActivity review = Finger.next(list);
        ((RatingBar) review.findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) review.findViewById(R.id.content_edit)).setText("The shirt fits well and washes nicely.");
        Finger.tap(review.findViewById(R.id.submit_btn));
        // Returning from the form to the list lets the edit step below run against the list again.
        Finger.back(list, review);
        String sent = server.request("daily/comment/reply");
        // The reply must carry goods 7001, the four stars set above and order item i5101; passing
        // sent as the message shows the whole request if the check fails.
        assertTrue(sent, sent.contains("dataId=7001") && sent.contains("starRating=4") && sent.contains("eshopOrderItemId=i5101"));

        // listed as written, it opens again with what was written
        Finger.tap(Finger.shown(list, "Edit comment"));
        // No "Write a comment" label remains, so the item has switched from writing to editing.
        assertNull(Finger.shown(list.getWindow().getDecorView(), "Write a comment"));
        CommentAddActivity again = Finger.next(list);
        assertEquals("The shirt fits well and washes nicely.", ((EditText) again.findViewById(R.id.content_edit)).getText().toString());
        // getRating returns a float, so a delta of 0 demands exactly the 4 stars that were set.
        assertEquals(4, ((RatingBar) again.findViewById(R.id.ratingbar)).getRating(), 0);
    }
}

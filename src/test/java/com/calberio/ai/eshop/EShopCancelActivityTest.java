package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 8: an unpaid order is cancelled with a reason chosen from the server's list.
 */
@RunWith(RobolectricTestRunner.class)
public class EShopCancelActivityTest {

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
    public void theOrderIsCancelledWithTheChosenReasonAfterConfirming() throws Exception {
        JSONObject order = new JSONObject().put("id", "5001").put("tradeno", "T5001").put("name", "Sports day fee")
                .put("amount", "350.00").put("data_type", 1).put("status", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EShopCancelActivity.class).putExtra("data", order.toString());
        EShopCancelActivity activity = Robolectric.buildActivity(EShopCancelActivity.class, intent).setup().get();

        activity.findViewById(R.id.change_reason_tv).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseReasonActivity reasons = Robolectric.buildActivity(ChooseReasonActivity.class, choose).setup().get();
        ListView list = reasons.findViewById(R.id.listview);
        SchoolServerSession.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(activity).receiveResult(choose, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());

        ((EditText) activity.findViewById(R.id.remark_ed)).setText("Bought two");
        activity.findViewById(R.id.cancel_btn).performClick();
        // Nothing is sent before the user confirms.
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/order/cancel"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String cancelled = activity.getString(R.string.eshop_cancel_success);
        SchoolServerSession.waitUntil(() -> cancelled.equals(message()));

        String request = server.requests().substring(server.requests().indexOf("/mobile/order/cancel"));
        assertTrue(request.contains("tradeNo=T5001"));
        assertTrue(request.contains("reason=c2"));
        assertTrue(request.contains("remark=Bought two"));
        assertEquals(cancelled, message());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }
}

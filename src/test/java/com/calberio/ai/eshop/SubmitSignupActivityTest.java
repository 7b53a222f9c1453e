package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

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
 * Job 10: the sign-up for an activity, as its period and ticket sheet hands it on, is sent with the
 * default delivery address.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitSignupActivityTest {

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
    public void theSignupIsSentWithTheChosenTicketsAndAddress() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitSignupActivity.class)
                .putExtra("acitivtyId", "601").putExtra("periodId", "61")
                .putExtra("orderArray", "[{\"goods_id\":\"601\",\"specifications_id\":\"71\",\"number\":2}]")
                .putExtra("goods_name", "Junior football camp").putExtra("goods_price", "400.0");
        SubmitSignupActivity activity = Robolectric.buildActivity(SubmitSignupActivity.class, intent).setup().get();
        TextView address = activity.findViewById(R.id.address_tv);
        SchoolServerSession.waitUntil(() -> address.getText().length() > 0);

        activity.findViewById(R.id.pay_btn).performClick();
        SchoolServerSession.waitUntil(activity::isFinishing);

        String request = server.requests().substring(server.requests().indexOf("/daily/eshop/order/activitySubmit"));
        assertTrue(request.contains("activityId=601"));
        assertTrue(request.contains("periodId=61"));
        assertTrue(request.contains("\"specifications_id\":\"71\""));
        assertTrue(request.contains("delivery_address_id=a1"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

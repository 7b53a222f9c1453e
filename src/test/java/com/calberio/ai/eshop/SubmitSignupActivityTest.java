package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.ActivityClassDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10: the sign-up for an activity, chosen on its page's period and ticket sheet, is sent with
 * the default delivery address.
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
        // The activity's page: its sign-up button opens the sheet of its periods and tickets.
        Intent page = ActivityClassDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "7101", null,
                ActivityClassDetailActivity.TYPE_ACTIVITY);
        ActivityClassDetailActivity detail = Robolectric.buildActivity(ActivityClassDetailActivity.class, page).setup().get();
        // The page shows its organiser once the activity has come.
        TextView organiser = detail.findViewById(R.id.author_name_tv);
        SchoolServerSession.waitUntil(() -> "City Sports Foundation".equals(organiser.getText().toString()));
        detail.findViewById(R.id.bookmark_right_btn).performClick();
        SchoolServerSession.waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("signUpDialog") != null);
        Dialog sheet = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("signUpDialog")).getDialog();
        // The first period is chosen; one child's ticket for it.
        ListView tickets = sheet.findViewById(R.id.tickets_list);
        assertEquals(2, tickets.getAdapter().getCount());
        tickets.getAdapter().getView(0, null, tickets).findViewById(R.id.add_btn).performClick();
        sheet.findViewById(R.id.buy_btn).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;

        SubmitSignupActivity activity = Robolectric.buildActivity(SubmitSignupActivity.class, intent).setup().get();
        TextView address = activity.findViewById(R.id.address_tv);
        SchoolServerSession.waitUntil(() -> address.getText().length() > 0);

        activity.findViewById(R.id.pay_btn).performClick();
        SchoolServerSession.waitUntil(activity::isFinishing);

        String request = server.request("daily/eshop/order/activitySubmit");
        assertTrue(request.contains("activityId=7101"));
        assertTrue(request.contains("periodId=61"));
        assertTrue(request.contains("\"specifications_id\":\"71\""));
        assertTrue(request.contains("\"number\":1"));
        assertTrue(request.contains("delivery_address_id=301"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

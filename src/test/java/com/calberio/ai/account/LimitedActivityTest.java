/*
 * Checks that the usage statement shown after sign-in starts the main screen only after its
 * agreement box is ticked.
 */
package com.calberio.ai.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The usage statement after the first sign-in goes on to the app only once it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class LimitedActivityTest {

    @Test
    public void theStatementMustBeAcceptedBeforeGoingOn() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            LimitedActivity statement = Robolectric.buildActivity(LimitedActivity.class).setup().get();

            // Pressing Next before ticking starts nothing.
            statement.findViewById(R.id.next_btn).performClick();
            assertNull(shadowOf(statement).getNextStartedActivity());

            // Ticking the agreement row, then pressing Next again, opens the main screen.
            statement.findViewById(R.id.check_layout).performClick();
            statement.findViewById(R.id.next_btn).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(statement).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }
}

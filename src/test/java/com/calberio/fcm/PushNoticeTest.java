/*
 * Sends FCM data messages straight to MyFirebaseMessagingService and follows the notification's
 * tap intent through SplashActivity, StartupActivity and MainActivity, building each one by hand.
 * The first test checks the notification text and that the main screen opens BaseWebViewActivity
 * with the url from the push link. The second follows a ps_id push to BlankActivity's parent-join
 * dialog, approves it, and checks the audit request and the child's parent list. Each test starts
 * its own SchoolServerSession and stops it in finally.
 */
package com.calberio.fcm;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.SplashActivity;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.account.PairAccountActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A push for a signed-in user shows a notification; tapping it while the app is closed starts
 * the app, and the main screen then opens what the push points to. A push that another parent
 * asks to join (ps_id) opens the main parent's approval screen, which sends the approval.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {

    @Test
    public void aTappedPushStartsTheAppAndOpensItsPage() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("calberio@fcm").addData("title", "P4A")
                    .addData("message", "Sports day is on Friday")
                    .addData("extra", "{\"link\":\"https://school.example/n?action=gotoBaseWebView&url=https%3A%2F%2Fschool.example%2Fsports\"}")
                    .build());

            NotificationManager notices = (NotificationManager) server.context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(notices).getAllNotifications();
            // Exactly one notification is expected for the one message.
            assertEquals(1, shown.size());
            assertEquals("Sports day is on Friday", shadowOf(shown.get(0)).getContentText().toString());
            // The PendingIntent's saved intent is what a tap would launch, and it has to target
            // SplashActivity.
            Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
            assertEquals(StartupActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            // the start reaches the main screen, which opens the push's page
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            List<String> opened = new ArrayList<>();
            // Each poll drains the started intents, skips those without a component and records
            // the class name plus the url extra. The wait ends once the web view with the decoded
            // sports url shows up.
            waitUntil(() -> {
                for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null) opened.add(next.getComponent().getClassName() + " " + next.getStringExtra("url"));
                }
                return opened.contains(BaseWebViewActivity.class.getName() + " https://school.example/sports");
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void aParentJoiningPushOpensTheApprovalThatIsSent() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        try {
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("calberio@fcm")
                    .addData("message", "A parent asks to join").addData("extra", "{\"ps_id\":\"58\",\"relation_type\":\"1\"}").build());
            NotificationManager notices = (NotificationManager) server.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent tap = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();

            // the start fetches the base data (the relations' names) and opens the main screen, which opens the approval
            StartupActivity start = Robolectric.buildActivity(StartupActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            // peek leaves the started intent in place, so the next line can take it with
            // getNextStartedActivity and build MainActivity from it.
            waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            // A one-element array lets the lambda store the intent it finds, because a lambda can
            // only read effectively final locals.
            Intent[] approval = new Intent[1];
            waitUntil(() -> {
                for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(BlankActivity.class.getName())) approval[0] = next;
                }
                return approval[0] != null;
            });
            assertEquals(BlankActivity.PARENT_JOIN_DIALOG, approval[0].getIntExtra("type", 0));
            BlankActivity screen = Robolectric.buildActivity(BlankActivity.class, approval[0]).setup().get();
            // The text is the relation's name, Father here, followed by the
            // bind_main_parent_join_tip string.
            assertEquals("Father" + screen.getString(R.string.bind_main_parent_join_tip),
                    ((TextView) screen.findViewById(R.id.content_text)).getText().toString());

            screen.findViewById(R.id.btn_parent_join_y).performClick();
            String audit = server.request("mobile/user/binding_master_audit");
            // psId=58 ties the audit to the push's ps_id, and status=1 is what the yes button
            // sends.
            assertTrue(audit, audit.contains("psId=58") && audit.contains("status=1"));
            waitUntil(screen::isFinishing);
            // the child's parents now hold the father who asked
            server.signIn("student1", "student123", 2, null);
            Finger.shown(Robolectric.buildActivity(PairAccountActivity.class).setup().get(), "Wong Chi Wing");
        } finally {
            // isLoggedIn is a static flag, so it is reset here to keep this sign-in from carrying
            // into later tests in the same process.
            CalberioApp.isLoggedIn = false;
            server.stop();
        }
    }
}

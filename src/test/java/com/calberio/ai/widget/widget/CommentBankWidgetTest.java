/*
 * Drives the home-screen widget's click all the way to the comment bank. A last user is saved
 * first, then the receiver's click is checked to start StartupActivity with isWidget set, and that
 * intent is run through StartupActivity and then a fresh MainActivity. The test passes once the
 * comment bank screen is among the activities the main screen has started.
 */
package com.calberio.ai.widget.widget;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calberio.ai.MainActivity;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.commentbank.teacher.CommentBankTeaIndexActivity;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A tap on the home-screen widget starts the app, which signs in and opens the comment bank.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentBankWidgetTest {

    @Test
    public void theWidgetOpensTheCommentBankThroughTheAppsStart() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            LastUser saved = new LastUser();
            saved.userName = "teacher1";
            // The password is stored as RequestParams.md5Sign of the plain text, not as the plain
            // text, and the name and user type 1 repeat the signIn above.
            saved.pwd = RequestParams.md5Sign("teacher123");
            saved.userType = 1;
            new AppPreferenceStore().saveLastUser(server.context, saved);

            // The receiver is called directly with its click action instead of through a
            // broadcast, so the activity it starts is read from the application's shadow on the
            // next line.
            new CommentBankWidgetReceiver().onReceive(server.context, new Intent(CommentBankWidgetReceiver.ACTION_CLICK));
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
            assertTrue(start.getBooleanExtra("isWidget", false));

            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, start).setup().get();
            // peek leaves StartupActivity's started intent in place; MainActivity below is built
            // on its own and not from that intent.
            waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling the main looper for one second lets work the main screen posted run before
            // its started activities are drained.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            List<String> opened = new ArrayList<>();
            // Every started intent is drained into a list, so the comment bank is found whatever
            // order the screens start in; the list is also the failure message.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                opened.add(next.getComponent().getClassName());
            }
            assertTrue(opened.toString(), opened.contains(CommentBankTeaIndexActivity.class.getName()));
        } finally {
            server.stop();
        }
    }
}

package com.calberio.ai.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;


/**
 * Job 7: a school message to a class, with its members preselected from the class's layers; an
 * empty text is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewMessageActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sendsTheMessageToThePreselectedClassAndNotAnEmptyOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNewMessageActivity.class).putExtra("groups_id", 3);
        AddNewMessageActivity compose = Robolectric.buildActivity(AddNewMessageActivity.class, intent).setup().get();
        server.request("mobile/groups/layers");
        TextView recipients = compose.findViewById(R.id.text_activity);
        SchoolServerSession.waitUntil(() -> recipients.getText().toString().startsWith("4"));

        // onAddNewClick is the publish button's onClick handler in the layout.
        View publish = compose.findViewById(R.id.publish_btn);
        compose.onAddNewClick(publish);
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/message/send"));

        ((EditText) compose.findViewById(R.id.editview)).setText("Sports day on Friday.");
        compose.onAddNewClick(publish);
        String sent = server.request("mobile/message/send");
        assertTrue(sent.contains("title=Sports day on Friday."));
        assertTrue(sent.contains("groups_id=3"));
        String sentToast = compose.getString(R.string.addnew_msg_success);
        SchoolServerSession.waitUntil(() -> sentToast.equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes half a second after the reply.
        SchoolServerSession.waitUntil(compose::isFinishing);
    }
}

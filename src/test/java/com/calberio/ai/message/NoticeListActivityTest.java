package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.model.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Jobs 4 and 5: the sender of a notice sees who replied and who has not, reminds those who have
 * not, and fills one student's reply slip for them.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

    private SchoolServerSession server;
    private NoticeListActivity activity;
    private ListView notReplied;

    /** Opens the list the way the progress ring of a sent notice's row does, on its second tab. */
    @Before
    public void open() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        RequestParams.getInstance(RuntimeEnvironment.getApplication()).setChannel(new JSONObject(
                "{\"id\":\"321\",\"data_type\":1,\"is_read\":1,\"item\":{\"id\":501,\"title\":\"Sports day reply slip\","
                        + "\"notice_type\":1,\"sender\":1,\"send_num\":2,\"reply_num\":1,\"group_id\":3,\"user\":{\"id\":\"1001\"}}}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)
                .putExtra("dataType", 1).putExtra("dataId", 501).putExtra("isReplied", true)
                .putExtra("sendNum", 2).putExtra("groups_id", 3).putExtra("replyNum", 1);
        activity = Robolectric.buildActivity(NoticeListActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("dataId=501, dataType=1, status=1"));
        ViewGroup tabs = activity.findViewById(R.id.navbar_tabbar);
        SchoolServerSession.waitUntil(() -> ((TextView) tabs.getChildAt(0)).getText().toString().endsWith("(1)"));
        tabs.getChildAt(1).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("status=2"));
        notReplied = activity.findViewById(R.id.rightListView);
        SchoolServerSession.waitUntil(() -> notReplied.getAdapter().getCount() == 3);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void remindsTheCheckedStudentsWhoHaveNotReplied() throws Exception {
        TextView remind = activity.findViewById(R.id.navbar_top_right_text);
        assertEquals(View.VISIBLE, remind.getVisibility());
        remind.performClick();
        assertEquals(activity.getString(R.string.notice_select_user), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(2).performClick();
        remind.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewMessageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("sendRemind", false));
        assertEquals(new ArrayList<>(Arrays.asList("3001")), next.getSerializableExtra("userIds"));
        assertEquals(501, next.getIntExtra("dataId", 0));
    }

    @Test
    public void fillsAStudentsSlipOnlyWhenEveryQuestionIsAnsweredAndReloadsTheList() throws Exception {
        row(2).findViewById(R.id.reply_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("3001", next.getStringExtra("student_id"));
        NoticeReplyActivity slip = Robolectric.buildActivity(NoticeReplyActivity.class, next).setup().get();
        server.request("mobile/notice/question");
        ListView questions = ((com.utils.widget.FullListView) slip.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> find(questions, R.id.radio_layout) != null);

        slip.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/notice/teacherReply"));

        ((ViewGroup) find(questions, R.id.radio_layout)).getChildAt(0).performClick();
        SchoolServerSession.settle();
        ((EditText) find(questions, R.id.other_remark_edit)).setText("Bring water");
        slip.findViewById(R.id.submit_btn).performClick();
        String sent = server.request("mobile/notice/teacherReply");
        assertTrue(sent, sent.contains(" student_id=3001") && sent.contains("notice_student_id=9001")
                && sent.contains("{\"question\":801,\"remark\":\"\",\"answer\":\"901\"}"));
        SchoolServerSession.waitUntil(slip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(slip).getResultCode());

        int loads = server.requests().split("status=1}").length;
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        SchoolServerSession.waitUntil(() -> server.requests().split("status=1}").length > loads);
    }

    private View row(int position) {
        return notReplied.getAdapter().getView(position, null, notReplied);
    }

    /** The first view with the id among the rows the question list shows now. */
    private static View find(ListView list, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}

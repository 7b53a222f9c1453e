package com.calberio.ai.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17: the replies to my message (all / by identity / by group), a chat opened from them,
 * pinning, and the chat history (the IM inbox is ImChatTest's way to a chat).
 */
@RunWith(RobolectricTestRunner.class)
public class IMUserListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private ListView openList(Intent intent) throws Exception {
        IMUserListActivity activity = Robolectric.buildActivity(IMUserListActivity.class, intent).setup().get();
        server.request("mobile/im/user_list");
        FullListView list = (FullListView) activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        ListView rows = list.getlisetView();
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3);
        return rows;
    }

    private String nameAt(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.name_tv)).getText().toString();
    }

    @Test
    public void listsWhoRepliedOpensAChatAndKeepsPinnedPeopleFirst() throws Exception {
        Intent intent = new Intent(app, IMUserListActivity.class).putExtra("messageId", "502").putExtra("replyEndDate", "2026-12-31");
        ListView rows = openList(intent);
        assertTrue(server.requests().contains("messageId=502"));
        assertEquals("Wong Mei Ling", nameAt(rows, 0));

        rows.getAdapter().getView(0, null, rows).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(IMC2CChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(RequestParams.getChatIdPrefix() + "3001", chat.getStringExtra("chatId"));
        assertEquals("502", chat.getStringExtra("message_id"));

        app.sendBroadcast(new Intent("RESULT_PINNED_STATE").setPackage(app.getPackageName())
                .putExtra("userId", RequestParams.getChatIdPrefix() + "1002").putExtra("isPinned", true));
        SchoolServerSession.waitUntil(() -> nameAt(rows, 0).equals("Lee Ka Yan"));
        assertEquals("Wong Mei Ling", nameAt(rows, 1));
    }

    @Test
    public void aChatRecordShowsTheMessagesBetweenThePair() throws Exception {
        Intent intent = new Intent(app, ConversationRecordDetailActivity.class)
                .putExtra("data", "{\"userId\":\"3001\",\"sendUserId\":\"1001\",\"userName\":\"Wong Mei Ling\",\"sendUserName\":\"Chan Tai Man\"}");
        ConversationRecordDetailActivity detail = Robolectric.buildActivity(ConversationRecordDetailActivity.class, intent).setup().get();
        assertTrue(server.request("mobile/im/user_context_list").contains("sendUserId=1001"));
        ListView rows = ((FullListView) detail.findViewById(R.id.listView)).getlisetView();
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.title_tv);
        assertEquals("Chan Tai Man: Will Mei join the sports day?", first.getText().toString());
    }
}

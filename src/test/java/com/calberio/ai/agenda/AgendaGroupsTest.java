/*
 * Calls AgendaFragment2.buildGroups directly on JSON items made by hand, using a fragment built
 * from nulls that is never attached. It checks the returned array: a header object first, with
 * data_type -1 and the day's counts, then the groups in order.
 */
package com.calberio.ai.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The day view: how AgendaFragment2 groups a day's items into finished and unfinished
 * groups under a header with the day's counts.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaGroupsTest {

    /**
     * Each item carries id, data_type, an is_read of 0 or 1, and level, with an inner item whose
     * notice_type is 2.
     */
    private static JSONObject item(int id, int dataType, int isRead, int level) throws Exception {
        return new JSONObject().put("id", id).put("data_type", dataType).put("is_read", isRead).put("level", level)
                .put("item", new JSONObject().put("notice_type", 2));
    }

    @Test
    public void unreadAndReadNoticesAreSplitAndChatsFoldIntoOneFinishedGroup() throws Exception {
        // Items 1 and 2 are data_type 1, one unread and one read; item 3 (data_type 7) and item 4
        // (data_type 9) are both unread.
        JSONArray day = new JSONArray().put(item(1, 1, 0, 1)).put(item(2, 1, 1, 1)).put(item(3, 7, 0, 2)).put(item(4, 9, 0, 3));

        JSONArray groups = new AgendaFragment2(null, AgendaFragment2.MODE_STUDENT_AGENDA, null).buildGroups(day);

        // There are four groups: the header with noFinishNum 1 and finishNum 2, an unfinished type
        // 1 group holding item 1, a finished group, and a type 7 group of two items. With only
        // four groups, data_type 9 has no group of its own.
        assertEquals(4, groups.length());
        JSONObject header = groups.optJSONObject(0);
        assertEquals(-1, header.optInt("data_type"));
        assertEquals(1, header.optInt("noFinishNum"));
        assertEquals(2, header.optInt("finishNum"));

        JSONObject unread = groups.optJSONObject(1);
        assertEquals(1, unread.optInt("data_type"));
        assertFalse(unread.optBoolean("isFinish"));
        assertEquals(1, unread.optJSONArray("items").optJSONObject(0).optInt("id"));
        assertTrue(groups.optJSONObject(2).optBoolean("isFinish"));

        JSONObject chats = groups.optJSONObject(3);
        assertEquals(7, chats.optInt("data_type"));
        assertEquals(2, chats.optJSONArray("items").length());
    }

    @Test
    public void aDayWithNothingLeftToDoEndsWithAnEmptyGroup() throws Exception {
        JSONArray groups = new AgendaFragment2(null, AgendaFragment2.MODE_STUDENT_AGENDA, null)
                .buildGroups(new JSONArray().put(item(2, 1, 1, 1)));

        // A single read notice gives the header, its group and a trailing JSONObject with no keys,
        // and noFinishNum is 0.
        assertEquals(3, groups.length());
        assertEquals(0, groups.optJSONObject(0).optInt("noFinishNum"));
        assertEquals(0, groups.optJSONObject(2).length());
    }
}

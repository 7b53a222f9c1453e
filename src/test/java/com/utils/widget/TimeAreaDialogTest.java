/*
 * Opens ManageReplytimeActivity for a signed-in teacher, waits for its two reply areas and edits
 * them through the time dialog each row opens. The first row's end changes from 12 to 13:30 and is
 * confirmed; the second row's start changes and is cancelled. The save must then send hoursJson
 * with only the first change. The helpers find pickers and buttons by walking the dialog's decor
 * view by type and text, not by id.
 */
package com.utils.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.tim.ManageReplytimeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The teacher's reply hours: a time area is changed in the time dialog, which shows the area's
 * times, hands the picked pair back on confirm and changes nothing on cancel; the save sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAreaDialogTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        // settle runs before stop so work the save started can finish first.
        SchoolServerSession.settle();
        server.stop();
    }

    @Test
    public void aReplyTimeAreaPickedInTheDialogIsSaved() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        ManageReplytimeActivity activity = Robolectric.buildActivity(ManageReplytimeActivity.class).setup().get();
        ListView areas = activity.findViewById(R.id.listView);
        // Both the adapter count and the laid-out children must be 2, because rows are clicked
        // through getChildAt.
        SchoolServerSession.waitUntil(() -> areas.getAdapter().getCount() == 2 && areas.getChildCount() == 2);

        areas.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TimePicker> pickers = all(dialog.getWindow().getDecorView(), TimePicker.class);
        // The walk finds the start picker first and the end picker second; 8 and 12 are the first
        // area's hours.
        assertEquals(8, pickers.get(0).getHour());
        assertEquals(12, pickers.get(1).getHour());
        pickers.get(1).setHour(13);
        pickers.get(1).setMinute(30);
        button(dialog, activity.getString(R.string.confirm)).performClick();
        assertFalse(dialog.isShowing());
        SchoolServerSession.waitUntil(() -> "08:00 - 13:30".equals(areaText(areas, 0)));

        areas.getChildAt(1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        all(dialog.getWindow().getDecorView(), TimePicker.class).get(0).setHour(15);
        // The 15 set on the second area's start must not reach the save, which still sends 14:00
        // for it.
        button(dialog, activity.getString(R.string.cancel)).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.right_btn).performClick();
        String saved = server.request("mobile/im/save_user_reply_setting");
        assertTrue(saved, saved.contains("hoursJson=[{\"startTime\":\"08:00\",\"endTime\":\"13:30\"},"
                + "{\"startTime\":\"14:00\",\"endTime\":\"17:00\"}]"));
    }

    private static String areaText(ListView areas, int row) {
        return ((TextView) areas.getChildAt(row).findViewById(R.id.reply_area_tv)).getText().toString();
    }

    private static Button button(Dialog dialog, String text) {
        for (Button b : all(dialog.getWindow().getDecorView(), Button.class)) {
            if (text.equals(b.getText().toString())) {
                return b;
            }
        }
        // The test fails with the missing label when no button's text matches.
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth-first in child order; a matching view is added without searching inside it, so matches
     * nested inside it are never returned.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

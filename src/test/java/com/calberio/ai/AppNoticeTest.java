package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * What the stand-in's heartbeat brings (a notice, an update, a maintenance) shows on the main
 * screen reached from the app's start with a saved sign-in: the notice as a bar over it that the user can close, the update and the
 * maintenance as dialogs, each shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNoticeTest {

    private SchoolServerSession server;

    @Before
    public void freshStart() {
        // what the app remembers of the heartbeat's configs while it runs starts empty
        CalberioApp.heartbeatOk = false;
        CalberioApp.sessionToken = CalberioApp.deviceId = CalberioApp.appChannel = null;
        CalberioApp.isTestMode = false;
    }

    @After
    public void stop() {
        server.stop();
    }

    private static View noticeBar(BaseActivity screen) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            if (view.findViewById(R.id.notice_tv) != null) return view;
        }
        return null;
    }

    private static Dialog dialogShowing(int textId, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(textId);
            if (dialog.isShowing() && view != null && text.contentEquals(view.getText())) return dialog;
        }
        return null;
    }

    @Test
    public void theHeartbeatsNoticeUpdateAndMaintenanceShowOnTheMainScreen() throws Exception {
        server = new SchoolServerSession();
        MainActivity screen = Finger.start(server, "teacher1", "teacher123", 1, null);

        String update = "A new version adds class photo albums";
        String maintenance = "The school server is serviced tonight from 11 pm to midnight";
        waitUntil(() -> noticeBar(screen) != null && dialogShowing(R.id.update_content_tv, update) != null
                && dialogShowing(R.id.maintenance_content_tv, maintenance) != null);
        TextView notice = noticeBar(screen).findViewById(R.id.notice_tv);
        assertEquals("Parents' evening is on Friday, 6 pm to 8 pm", notice.getText().toString());
        // in the notice's own colours
        assertEquals(Color.parseColor("#3A3A3A"), notice.getCurrentTextColor());

        Dialog updateDialog = dialogShowing(R.id.update_content_tv, update);
        Finger.tap(updateDialog.findViewById(R.id.update_tv));
        Intent store;
        do {
            store = shadowOf(screen).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("https://store.example/calberio", store.getDataString());
        // an update that is not a must closes; the maintenance notice closes on its button
        Finger.tap(updateDialog.findViewById(R.id.update_close_img));
        assertFalse(updateDialog.isShowing());
        Dialog maintenanceDialog = dialogShowing(R.id.maintenance_content_tv, maintenance);
        Finger.tap(maintenanceDialog.findViewById(R.id.maintenance_tv));
        assertFalse(maintenanceDialog.isShowing());

        Finger.tap(noticeBar(screen).findViewById(R.id.close_img));
        waitUntil(() -> noticeBar(screen) == null);
        // the next polls leave the closed notice and dialogs closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(noticeBar(screen) == null && dialogShowing(R.id.update_content_tv, update) == null
                && dialogShowing(R.id.maintenance_content_tv, maintenance) == null);
    }
}

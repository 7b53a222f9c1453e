package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * T5: what the heartbeat brings (a notice, a forced update, a maintenance) shows on the screen the
 * user is on: the notice as a bar over it that the user can close, the update and the maintenance
 * as dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNoticeTest {

    private static final String HEARTBEAT = "{\"appHeartbeatHash\":\"hb-t5\",\"appHeartbeatTime\":60,"
            + "\"appNotice\":{\"hash\":\"n1\",\"startTime\":0,\"endTime\":4102444800000,\"content\":\"School closes at noon\"},"
            + "\"appUpdateInfo\":{\"hash\":\"u1\",\"versions\":[{\"androidMinVersion\":0,\"androidMaxVersion\":99999,"
            + "\"must\":true,\"content\":\"Please update\",\"link\":\"https://store.example/calberio\"}]},"
            + "\"appMaintenance\":{\"hash\":\"m1\",\"startTime\":0,\"endTime\":4102444800000,\"content\":\"Down tonight\"}}";

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
        CalberioApp.heartbeatOk = false;
        CalberioApp.sessionToken = CalberioApp.deviceId = CalberioApp.appChannel = null;
        CalberioApp.isTestMode = false;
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
    public void theHeartbeatsNoticeUpdateAndMaintenanceShowOnTheScreen() throws Exception {
        server = new SchoolServerSession("api/appHeartbeat", HEARTBEAT).signIn("teacher1", "teacher123", 1, null);
        waitUntil(() -> server.requests().contains("/api/appHeartbeat") && CalberioApp.heartbeatOk);
        AddFragActivity screen = Robolectric.buildActivity(AddFragActivity.class).setup().get();

        waitUntil(() -> noticeBar(screen) != null && dialogShowing(R.id.update_content_tv, "Please update") != null
                && dialogShowing(R.id.maintenance_content_tv, "Down tonight") != null);
        assertEquals("School closes at noon", ((TextView) noticeBar(screen).findViewById(R.id.notice_tv)).getText().toString());

        dialogShowing(R.id.update_content_tv, "Please update").findViewById(R.id.update_tv).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/calberio", store.getDataString());

        noticeBar(screen).findViewById(R.id.close_img).performClick();
        waitUntil(() -> noticeBar(screen) == null);
        // the next polls leave the closed notice closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(noticeBar(screen) == null);
    }
}

/*
 * Saves a sign-in and a recorded analytics event, starts LoadingActivity, and waits for the
 * collection upload. It then checks that the logged requests carry the event but not the saved
 * password value.
 */
package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.model.AppPreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * When the app comes to the foreground it uploads the analytics events it recorded, and never the
 * saved sign-ins with their passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    @Test
    public void theRecordedEventsAreUploadedNotTheSavedSignIns() throws Exception {
        SchoolServerSession server = new SchoolServerSession();
        try {
            // This password value is what the last assertion looks for in every request sent.
            new AppPreferenceStore().saveUserList(server.context,
                    new JSONArray().put(new JSONObject().put("account", "teacher1").put("password", "a43f01ea3ab95686a5fa32f2ab799abe")));
            AppPreferenceStore.saveCollection(server.context, new JSONArray().put(new JSONObject().put("event", "enter_notice")));

            Robolectric.buildActivity(LoadingActivity.class).setup();

            // Waiting for the upload path first keeps assertFalse from passing on a request log
            // that is still empty.
            waitUntil(() -> server.requests().contains("/app/plat-analysis-api/api/collection"));
            assertTrue(server.requests().contains("enter_notice"));
            assertFalse(server.requests().contains("a43f01ea3ab95686a5fa32f2ab799abe"));
        } finally {
            server.stop();
        }
    }
}

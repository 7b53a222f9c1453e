package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.SchoolServer;

/**
 * Requests built by RequestParams and run by ApiTask against the school server stand-in, started
 * in-process on a free port: signing in, a builder's values and reply, cancelling, and the
 * session kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerSessionTest {

    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private SchoolServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0, new File("stubs/server/data"), new PrintStream(serverOutput, true, "UTF-8"));
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("calberio.server");
    }

    @Test
    public void signsInWithTheRightPasswordAndIsRefusedWithAWrongOne() throws Exception {
        JSONObject refused = run(RequestParams.loginParams(null, "teacher1", "wrong", true, 1, null, ""));
        assertEquals(301, refused.optInt("code"));
        assertFalse(refused.has("token"));
        assertEquals("", RequestParams.getInstance(context).getToken());

        JSONObject reply = run(RequestParams.loginParams(null, "teacher1", "teacher123", true, 1, null, ""));
        assertEquals(200, reply.optInt("code"));
        assertEquals(reply.optString("token"), RequestParams.getInstance(context).getToken());
        assertEquals(1, RequestParams.getInstance(context).getUserType());
        assertTrue(output().contains("POST /mobile/user/login"));
        assertTrue(output().contains("account=teacher1"));
        assertFalse(output().contains("teacher123"));
    }

    @Test
    public void aBuildersValuesReachTheServerAndItsReplyReachesOnResult2() throws Exception {
        String token = run(RequestParams.loginParams(null, "student1", "student123", true, 2, null, "")).optString("token");

        JSONObject reply = run(RequestParams.buildUserInfoParams("2001", true));

        assertTrue(output().contains("/mobile/user/info {token=" + token));
        assertTrue(output().contains("userid=2001"));
        assertTrue(output().contains("withStudents=true"));
        assertEquals("Wong Siu Ming", reply.optJSONObject("base").optString("name"));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        Screen screen = new Screen();
        RequestParams.getInstance(context).startTask(RequestParams.clientRemindParams(), screen);
        RequestParams.getInstance(context).cancelRequest(ApiTask.TaskType.TaskType_ClientRemind, screen);

        for (int i = 0; i < 100 && !output().contains("/mobile/client/remind"); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.results.isEmpty());
    }

    @Test
    public void theSessionSurvivesARestart() throws Exception {
        RequestParams before = RequestParams.getInstance(context);
        String token = run(RequestParams.loginParams(null, "91234567", "parent123", true, 3, "852", "")).optString("token");

        Context restarted = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        RequestParams after = RequestParams.getInstance(restarted);

        assertNotSame(before, after);
        assertEquals(token, after.getToken());
        assertEquals(3, after.getUserType());
        assertEquals(2001L, after.getStudentUserId());
    }

    private String output() {
        return new String(serverOutput.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Starts the request as a screen does and waits for what ApiTask hands back.
     */
    private JSONObject run(HashMap<String, Object> params) throws InterruptedException {
        Screen screen = new Screen();
        RequestParams.getInstance(context).startTask(params, screen);
        for (int i = 0; i < 1000 && screen.results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, screen.results.size());
        return (JSONObject) screen.results.get(0);
    }

    private static class Screen implements ApiTask.TaskCallback {
        final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult2(ApiTask.TaskType taskType, Object result) {
            results.add(result);
        }

        @Override
        public void onCancel2(ApiTask.TaskType taskType) {
        }

        @Override
        public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {
            results.add(result);
        }

        @Override
        public void onStart2(ApiTask.TaskType taskType) {
        }

        @Override
        public void onProgress2(ApiTask.TaskType taskType, int p, int count) {
        }
    }
}

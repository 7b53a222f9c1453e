/*
 * Tests two properties of RequestParams, each against a SchoolServerSession started before the
 * test and stopped after it. Cancelling a task by its type and callback keeps that callback from
 * getting any result. A new instance built for another context reads back the token, user type and
 * student id that the sign-in stored. Screen collects every result delivered through onResult2 or
 * onResultWithTag.
 */
package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the requests of every job rest on: a cancelled request (as the main screen cancels
 * its remind request) delivers nothing, and the session is kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    private SchoolServerSession server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        Screen screen = new Screen();
        RequestParams.getInstance(server.context).startTask(RequestParams.clientRemindParams(), screen);
        // The cancel names the ClientRemind type and this one callback, and comes straight after
        // the start.
        RequestParams.getInstance(server.context).cancelRequest(ApiTask.TaskType.TaskType_ClientRemind, screen);

        // The same request left to run is answered in that time; the cancelled one never is.
        Screen other = new Screen();
        RequestParams.getInstance(server.context).startTask(RequestParams.clientRemindParams(), other);
        // The second, uncancelled request sets the time: once it has answered, settle lets
        // remaining work run before the first list is checked for being empty.
        SchoolServerSession.waitUntil(() -> !other.results.isEmpty());
        SchoolServerSession.settle();

        assertTrue(screen.results.isEmpty());
    }

    @Test
    public void theSessionSurvivesARestart() throws Exception {
        RequestParams before = RequestParams.getInstance(server.context);
        server.signIn("91234567", "parent123", 3, "852");
        String token = before.getToken();

        // The wrapper returns itself as its application context, and assertNotSame below shows
        // that getInstance then builds a new object. That new object must still read back the
        // stored session.
        Context restarted = new ContextWrapper(server.context) {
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

    private static class Screen implements ApiTask.TaskCallback {
        /**
         * A thread-safe list, because results can be added while the test reads it.
         */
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

package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.SchoolServer;

/**
 * The school server stand-in for the message, IM, interview and tips tests: started on a free
 * port, signed in as a given user, with the requests it printed.
 */
public class PartServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final SchoolServer server;

    public PartServer(String account, String password, int userType) throws Exception {
        server = SchoolServer.start(0, new File("stubs/server/data"), new PrintStream(output, true, "UTF-8"));
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
        Context context = RuntimeEnvironment.getApplication();
        Result login = new Result();
        RequestParams.getInstance(context).startTask(RequestParams.loginParams(null, account, password, true, userType, null, ""), login);
        waitUntil(() -> !login.results.isEmpty());
        assertEquals(200, ((JSONObject) login.results.get(0)).optInt("code"));
    }

    public void stop() {
        server.stop();
        System.clearProperty("calberio.server");
    }

    /** What the server printed: one line per request, with its path and parameters. */
    public String requests() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (requests run on other threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets replies on their way arrive (for checking that something did not happen). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Rows of a list's own adapter, without its header and footer views. */
    public static int rowCount(android.widget.ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        return adapter instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
    }

    public void waitForRequest(String path) throws InterruptedException {
        waitUntil(() -> requests().contains(path));
    }

    private static class Result implements ApiTask.TaskCallback {
        final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult2(ApiTask.TaskType taskType, Object result) {
            results.add(result);
        }

        @Override
        public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {
            results.add(result);
        }

        @Override
        public void onCancel2(ApiTask.TaskType taskType) {
        }

        @Override
        public void onStart2(ApiTask.TaskType taskType) {
        }

        @Override
        public void onProgress2(ApiTask.TaskType taskType, int p, int count) {
        }
    }
}

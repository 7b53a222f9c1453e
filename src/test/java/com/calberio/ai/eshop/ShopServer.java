package com.calberio.ai.eshop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.SchoolServer;

/**
 * The school server stand-in for the shop and payment tests, started in-process on a free port,
 * with a parent signed in as the login screen does it.
 */
public class ShopServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final SchoolServer server;

    public ShopServer() throws Exception {
        server = SchoolServer.start(0, new File("stubs/server/data"), new PrintStream(output, true, "UTF-8"));
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
    }

    public void stop() {
        server.stop();
        System.clearProperty("calberio.server");
    }

    /**
     * Every request the server has had, one "[server] POST /path {params}" line each.
     */
    public String output() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public void signInParent() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        final List<Object> results = new CopyOnWriteArrayList<>();
        RequestParams.getInstance(context).startTask(RequestParams.loginParams(null, "91234567", "parent123", true, 3, "852", ""),
                new ApiTask.TaskCallback() {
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
                });
        waitFor(() -> !results.isEmpty());
    }

    /**
     * Lets the requests run and their answers reach the main thread until done holds (or 5 s pass).
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The screens' own delays (a handler posting after 200 ms) pass with the time waited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets a request that should not happen have the time to happen.
     */
    public static void settle() throws InterruptedException {
        waitFor(new BooleanSupplier() {
            private int rounds;

            @Override
            public boolean getAsBoolean() {
                return ++rounds > 30;
            }
        });
    }
}

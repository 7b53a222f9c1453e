package com.calberio.ai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.SchoolServer;

/**
 * The school server stand-in started in-process for the tests of every part, with a user signed
 * in through the app's own login request.
 */
public class SchoolServerSession {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final SchoolServer server;
    private final File data;
    public final Context context = RuntimeEnvironment.getApplication();

    public SchoolServerSession() throws Exception {
        this(new File("stubs/server/data"));
    }

    /**
     * The server answers from a copy of the data in which each given path ("mobile/agenda/list")
     * answers the given JSON instead.
     */
    public SchoolServerSession(String... pathsAndReplies) throws Exception {
        this(copyData(pathsAndReplies));
    }

    private static File copyData(String... pathsAndReplies) throws Exception {
        Path from = Paths.get("stubs/server/data");
        Path to = Files.createTempDirectory("school-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy);
            }
        }
        for (int i = 0; i + 1 < pathsAndReplies.length; i += 2) {
            Path reply = to.resolve(pathsAndReplies[i] + ".json");
            Files.createDirectories(reply.getParent());
            Files.write(reply, pathsAndReplies[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return to.toFile();
    }

    private SchoolServerSession(File data) throws Exception {
        this.data = data;
        // A fresh event bus: screens that earlier tests left open stay subscribed to the old one,
        // and would answer this test's events against their own application.
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = SchoolServer.start(0, data, new PrintStream(output, true, "UTF-8"));
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
    }

    public SchoolServerSession signIn(String account, String password, int userType, String phoneCode) {
        // A second sign-in finds the first one's token set: the stand-in gives each sign-in a new one.
        String before = RequestParams.getInstance(context).getToken();
        RequestParams.getInstance(context).startTask(
                RequestParams.loginParams(null, account, password, true, userType, phoneCode, ""), new ApiTask.TaskCallback() {
                    public void onResult2(ApiTask.TaskType taskType, Object result) {}
                    public void onCancel2(ApiTask.TaskType taskType) {}
                    public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {}
                    public void onStart2(ApiTask.TaskType taskType) {}
                    public void onProgress2(ApiTask.TaskType taskType, int p, int count) {}
                });
        waitUntil(() -> {
            String token = RequestParams.getInstance(context).getToken();
            return !token.isEmpty() && !token.equals(before);
        });
        return this;
    }

    /** What the server printed: one line per request, with its path and parameters. */
    public String requests() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The last request for a path ("mobile/library/detail"), once it has come. */
    public String request(String path) {
        return request(path, 0);
    }

    /** The last request for a path once more than those seen (its count before the tap that sends it) have come. */
    public String request(String path, int seen) {
        waitUntil(() -> count(path) > seen);
        String[] lines = requests().split(" /" + path + " ");
        return lines[lines.length - 1].split("\n")[0];
    }

    /** The last code the server sent to a phone or account (it prints each where an SMS would go). */
    public String code(String receiver) {
        String[] sent = requests().split("code for " + receiver + ": ");
        return sent.length > 1 ? sent[sent.length - 1].substring(0, 4) : null;
    }

    public int count(String path) {
        return requests().split(" /" + path + " ", -1).length - 1;
    }

    /** Changes the reply for a path, on a session started with replies replaced (a copy of the data). */
    public void put(String path, String json) throws Exception {
        Files.write(new File(data, path + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds (requests run
     * on other threads).
     */
    public static void waitUntil(BooleanSupplier condition) {
        assertTrue(runUntil(condition, 2000));
    }

    private static boolean runUntil(BooleanSupplier condition, int steps) {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    /** Gives a request that should not happen the time to happen (about 300 ms). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the requests on their way are answered and their replies handled on the main
     * thread, with the requests those replies send in turn. The images Glide loads on its own
     * threads are not waited for: Finger.tap looks again for a text that one moved.
     */
    public static boolean answered() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // a task being handed to a thread is counted by no thread, but a task RequestParams keeps runs
            // until its reply is handled; one sent with no callback isn't kept, so a test reading it waits for it
            return requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                    && RequestParams.getInstance(RuntimeEnvironment.getApplication()).getTasks().values().stream()
                            .noneMatch(task -> task.getStatus() == AsyncTask.Status.RUNNING);
        }, 500);
    }

    /** Stops the server once the requests on their way are answered, so that no reply reaches the next test. */
    public void stop() {
        answered();
        server.stop();
        // -Dcalberio.requests=FILE appends every session's request lines to FILE
        String log = System.getProperty("calberio.requests");
        if (log != null) {
            try {
                Files.write(Paths.get(log), output.toByteArray(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        System.clearProperty("calberio.server");
    }
}

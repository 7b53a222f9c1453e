package com.calberio.ai.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.SchoolServer;

/**
 * The school server stand-in for the library, asset, supervision, PMI and campaign tests, on a
 * free port over a copy of stubs/server/data (so that a test can change an answer), signed in as
 * a given user, with the requests it printed.
 */
public class LibServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final SchoolServer server;
    private final File data;

    public LibServer(String account, String password, int userType) throws Exception {
        data = Files.createTempDirectory("lib-data").toFile();
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = SchoolServer.start(0, data, new PrintStream(output, true, "UTF-8"));
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
        List<Object> results = new CopyOnWriteArrayList<>();
        RequestParams.getInstance(RuntimeEnvironment.getApplication()).startTask(
                RequestParams.loginParams(null, account, password, true, userType, null, ""), new ApiTask.TaskCallback() {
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
                });
        waitUntil(() -> !results.isEmpty());
        assertEquals(200, ((JSONObject) results.get(0)).optInt("code"));
    }

    public void stop() throws InterruptedException {
        settle();
        server.stop();
        System.clearProperty("calberio.server");
    }

    /** Changes the answer for a path under /mobile/, e.g. put("library/detail", "{...}"). */
    public void put(String path, String json) throws Exception {
        Files.write(new File(data, "mobile/" + path + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** What the server printed: one line per request, with its path and parameters. */
    public String requests() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The last request for a path under /mobile/, with its parameters. */
    public String request(String path) throws InterruptedException {
        waitUntil(() -> requests().contains("/mobile/" + path + " "));
        String found = null;
        for (String line : requests().split("\n")) {
            if (line.contains("/mobile/" + path + " ")) {
                found = line;
            }
        }
        return found;
    }

    public int count(String path) {
        return requests().split("/mobile/" + path + " ", -1).length - 1;
    }

    /** Runs the main looper (and the screens' own delays) until the condition holds, at most 5 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The texts of the visible views of a screen, with every row of its lists. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) view), texts);
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                collect(holder.itemView, texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the innermost list row (an adapter's view) that shows the text. */
    public static boolean clickRow(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                List<String> texts = new ArrayList<>();
                collect(row, texts);
                if (texts.contains(text)) {
                    if (!clickRow(row, text) && !row.performClick()) {
                        ((AdapterView<?>) view).performItemClick(row, i, i);
                    }
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static View withText(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
    }

    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Runs the launch path end to end. It starts a SchoolServer on the data under stubs/server/data,
 * sets the calberio.server property to its url, and can sign a user in and save them first. It
 * then opens the manifest's launcher activity and follows each activity it starts, for at most ten
 * screens. Each screen is idled until it starts another, or for a fixed while if it is
 * MainActivity. Its visible texts are printed and its decor view is drawn to a PNG. The server is
 * stopped in finally, whatever fails.
 */
package com.calberio.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.bean.LastUser;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.SchoolServer;

/**
 * The app's start, as the README runs it (mvn test -Dtest=AppStart): the school server stand-in
 * in this process, then the manifest's launcher activity, and each screen the app opens after
 * it, printed with the texts it shows and saved as target/screens/NN-Activity.png, up to the
 * main screen. With -Dcalberio.user=account:password:userType a saved sign-in is there first,
 * as after an earlier session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start(0, new File("stubs/server/data"), System.out);
        System.setProperty("calberio.server", server.url());
        AppConfig.switchEnvironment(0);
        try {
            String user = System.getProperty("calberio.user", "");
            if (!user.isEmpty()) {
                // Expects account:password:userType with an optional phone code as the fourth
                // part. Fewer than three parts throws ArrayIndexOutOfBoundsException, a
                // non-numeric type throws NumberFormatException, and a password holding a colon is
                // cut at it.
                String[] parts = user.split(":");
                LastUser saved = new LastUser();
                saved.userName = parts[0];
                saved.pwd = RequestParams.md5Sign(parts[1]);
                saved.userType = Integer.parseInt(parts[2]);
                saved.phoneCode = parts.length > 3 ? parts[3] : null;
                new AppPreferenceStore().saveLastUser(RuntimeEnvironment.getApplication(), saved);
                // the earlier session the saved sign-in comes from
                RequestParams.getInstance(RuntimeEnvironment.getApplication()).startTask(RequestParams.loginParams(null,
                        saved.userName, saved.pwd, false, saved.userType, saved.phoneCode, ""), null);
                // Polls at most 500 times with a 10 ms sleep, about 5 seconds, idling the main
                // looper so the login reply is handled. If no token arrives, the run goes on
                // without one.
                for (int i = 0; i < 500 && RequestParams.getInstance(RuntimeEnvironment.getApplication()).getToken().isEmpty(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first launcher match; when there is none, get(0) throws
            // IndexOutOfBoundsException.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Intent next = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            File dir = new File("target/screens");
            dir.mkdirs();
            // The loop ends when a screen starts nothing within its wait, when MainActivity is
            // reached, or after ten screens.
            for (int n = 1; next != null && n <= 10; n++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity screen = Finger.open(type, next);
                next = null;
                // Each round sleeps 10 ms of real time and advances the looper 10 ms, for at most
                // 600 rounds. MainActivity leaves after round 201, since it is the last screen and
                // may start nothing.
                for (int i = 0; i < 600 && next == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    next = shadowOf(screen).getNextStartedActivity();
                    if (screen instanceof MainActivity && i > 200) {
                        break;
                    }
                }
                View root = screen.getWindow().getDecorView();
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                System.out.println("SCREEN " + n + ": " + type.getSimpleName() + " " + texts);
                // For example, screen 3 of class MainActivity is saved as 03-MainActivity.png.
                save(root, new File(dir, String.format("%02d-%s.png", n, type.getSimpleName())));
                if (screen instanceof MainActivity) {
                    break;
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Robolectric has no scroll bar drawables to draw: the views drop their scroll bar state. */
    private static void hideScrollBars(View view) throws Exception {
        // Clears the field on every view in the tree before drawing. If the platform View has no
        // such field, NoSuchFieldException passes up through save.
        java.lang.reflect.Field cache = View.class.getDeclaredField("mScrollCache");
        cache.setAccessible(true);
        cache.set(view, null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideScrollBars(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        hideScrollBars(root);
        // A view that was never laid out has width or height 0; the floor of 1 pixel keeps
        // createBitmap from rejecting it.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

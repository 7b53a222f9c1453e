package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calberio.ai.bean.LastUser;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * What a finger does from the app's start: the launcher's screens with a sign-in saved by an
 * earlier session up to the main screen, a cell of its Functions tab, taps on what the screen or
 * its dialogs show in view with a size (a list or scroll view swiped to it first), and the screen
 * a tap starts, with its result handed back to the screen that asked for it.
 */
public class Finger {

    /** The main screen of the user signed in by the earlier session, reached from the launcher. */
    public static MainActivity start(SchoolServerSession server, String account, String password, int userType, String phoneCode)
            throws Exception {
        server.signIn(account, password, userType, phoneCode);
        LastUser saved = new LastUser();
        saved.userName = account;
        saved.pwd = RequestParams.md5Sign(password);
        saved.userType = userType;
        saved.phoneCode = phoneCode;
        new AppPreferenceStore().saveLastUser(server.context, saved);
        Activity screen = open(StartupActivity.class, null);
        while (!(screen instanceof MainActivity)) {
            screen = next(screen);
        }
        return (MainActivity) screen;
    }

    /** Taps the cell of the Functions tab with this name and opens the screen it starts. */
    public static <T extends Activity> T function(MainActivity main, String name) {
        for (int i = 0; i < main.tabBar.getChildCount(); i++) {
            TextView title = main.tabBar.getTabView(i).findViewById(R.id.textView);
            if (title != null && "Functions".contentEquals(title.getText())) {
                tap(title);
            }
        }
        waitUntil(() -> main.currentFragment instanceof FunctionFragment && main.currentFragment.getView() != null);
        // the grid is built again when a late read or remind reply comes in, leaving a cell found before it off screen
        SchoolServerSession.answered();
        // the cell of that whole name ("Scan", not "Scan check-in"), scrolled to when it lies below the screen
        TextView[] cell = new TextView[1];
        waitUntil(() -> {
            View grid = main.currentFragment.getView();
            frame(grid);
            if ((cell[0] = named(grid, name)) == null) {
                scroll(grid, name);
            }
            return cell[0] != null;
        });
        tap(cell[0]);
        return next(main);
    }

    /** The view with the id nearest a view: under it, or under the first of its parents that holds one (its row's, its card's). */
    public static <T extends View> T beside(View view, int id) {
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    private static TextView named(View view, String name) {
        if (view instanceof TextView && view.isShown() && view.getHeight() > 0 && name.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = named(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text on screen under the root (shown, with a size, in view) that holds the words, or null. */
    public static TextView shown(View view, String words) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words) && onScreen(view)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean onScreen(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect());
    }

    /** The windows a finger can reach: the screen, its dialogs that show and the last pop-up that shows, topmost last. */
    private static List<View> windows(Activity screen) {
        List<View> windows = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        // a copy: a dialog that pops up while one is laid out below would change the list looped over
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == screen) {
                windows.add(onDisplay(dialog.getWindow().getDecorView()));
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            onDisplay(popup.getContentView().getRootView());
            windows.add(popup.getContentView());
        }
        return windows;
    }

    /**
     * Lays out again, where a device's window manager keeps it, a window that lies past the
     * display's edge (a bottom sheet whose y is the display's height): with the size it asks for,
     * moved onto the display. The host otherwise gives a window the display's size at its x and y,
     * and the system bars' insets of a window off the display take its whole width.
     */
    private static View onDisplay(View window) {
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        DisplayMetrics display = window.getResources().getDisplayMetrics();
        if (!window.isAttachedToWindow() || !(window.getLayoutParams() instanceof WindowManager.LayoutParams)
                || at[0] >= 0 && at[1] >= 0 && at[0] + window.getWidth() <= display.widthPixels && at[1] + window.getHeight() <= display.heightPixels) {
            return window;
        }
        String requestedSize = "robolectric.windowManager.useRequestedSize";
        String was = System.setProperty(requestedSize, "true");
        try {
            window.getContext().getSystemService(WindowManager.class).updateViewLayout(window, window.getLayoutParams());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            if (was == null) {
                System.clearProperty(requestedSize);
            } else {
                System.setProperty(requestedSize, was);
            }
        }
        return window;
    }

    /**
     * The text with the words on the screen, or in the topmost dialog or pop-up that shows it,
     * once it is there; a list or scroll view that holds it out of view is scrolled to it first.
     */
    public static TextView shown(Activity screen, String words) {
        // a person looks once the screen has shown the replies on their way; a window just shown
        // (a picker over a dialog) is laid out before anything under it is found
        SchoolServerSession.answered();
        TextView[] found = new TextView[1];
        try {
            waitUntil(() -> {
                windows(screen).forEach(Finger::frame);
                for (View window : windows(screen)) {
                    TextView inWindow = shown(window, words);
                    found[0] = inWindow != null ? inWindow : found[0];
                }
                if (found[0] == null) {
                    windows(screen).forEach(window -> scroll(window, words));
                }
                return found[0] != null;
            });
        } catch (AssertionError notThere) {
            List<String> texts = new ArrayList<>();
            windows(screen).forEach(window -> texts(window, texts));
            throw new AssertionError("'" + words + "' is not on " + screen.getClass().getSimpleName() + ", which shows " + texts);
        }
        return found[0];
    }

    /** Lets the views' scrolls (a pager turning to the page tapped) take the time passed, as a drawn frame does. */
    private static void frame(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            frame(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && onScreen(view) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Scrolls a shown list or scroll view to what holds the words, as a finger swipes to it, if one does. */
    private static void scroll(View view, String words) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words) && view.getHeight() > 0) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row != null && ScreenText.find(row, words, true, true) != null) {
                    if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                        list.setSelection(i);
                        return;
                    }
                    break;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i), words);
        }
    }

    /** The row of a shown list that holds the words, as it is laid out once the list is scrolled to it, or null. */
    public static View row(ListView list, String words) {
        scroll(list, words);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i), words) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view with the id on the screen or in its dialogs that a finger reaches, once it is there. */
    public static View view(Activity screen, int id) {
        SchoolServerSession.answered();
        View[] found = new View[1];
        waitUntil(() -> {
            for (View window : windows(screen)) {
                View inWindow = window.findViewById(id);
                found[0] = inWindow != null && onScreen(inWindow) ? inWindow : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the text with the words on the screen or in its dialogs. */
    public static void tap(Activity screen, String words) {
        tap(shown(screen, words), words, () -> shown(screen, words));
    }

    /** Taps the text with the words under a view, once it is there. */
    public static void tap(View within, String words) {
        tap(found(within, words), words, () -> found(within, words));
    }

    /** The text with the words under a view, once it is there; a list or scroll view under it is scrolled to it first. */
    private static TextView found(View within, String words) {
        SchoolServerSession.answered();
        TextView[] found = new TextView[1];
        waitUntil(() -> {
            frame(within);
            found[0] = shown(within, words);
            if (found[0] == null) {
                scroll(within, words);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Taps a view as a finger would: scrolled into view, it must be shown and have a size; the
     * tap reaches the nearest clickable view around it, which must be enabled, or the list row it
     * lies in.
     */
    public static void tap(View view) {
        tap(view, null, null);
    }

    /**
     * Taps a text found by its words, or, when what the screen handled since the finding took it
     * off the screen or changed it, the text with the words found again, as a person looks again
     * at a list just redrawn: a row's image that Glide loads after the finding (answered() doesn't
     * wait for Glide) makes that row taller, and the list laid out again can leave a row below it
     * off its bottom.
     */
    private static void tap(View view, String words, Supplier<TextView> again) {
        shadowOf(Looper.getMainLooper()).idle();
        if (again != null && !(view.isShown() && ((TextView) view).getText().toString().contains(words))) {
            view = again.get();
        }
        onDisplay(view.getRootView());
        if (view.isShown() && view.getHeight() > 0 && !onScreen(view)) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view + " is not on screen", onScreen(view));
        // a touch puts the device in touch mode, in which the windows it then shows are added
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable()) {
                // a disabled view takes the touch and does nothing with it
                assertTrue(at + " is disabled", at.isEnabled());
                at.performClick();
                return;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(view + " answers no tap");
    }

    /**
     * The screen the last tap started, once it is started (past the tips that pop up, and past an
     * intent that names no screen, as the system's pickers, which DeviceGallery answers), made and shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        waitUntil(() -> {
            while (shadow.peekNextStartedActivity() != null && (shadow.peekNextStartedActivity().getComponent() == null
                    || TipsDetailPopUpActivity.class.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName()))) {
                shadow.getNextStartedActivity();
            }
            return shadow.peekNextStartedActivity() != null;
        });
        Intent intent = marshalled(shadow.getNextStartedActivity());
        // as on a device, the screen beneath is paused, and stopped once the new one shows
        ActivityController<?> covered = from.isFinishing() ? null : SCREENS.get(from);
        if (covered != null) {
            covered.pause();
        }
        T screen;
        try {
            screen = (T) open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (covered != null) {
            covered.stop();
        }
        return screen;
    }

    /** The screens a finger opened, by their controllers, which pause, stop and bring them back. */
    private static final Map<Activity, ActivityController<?>> SCREENS = new WeakHashMap<>();

    /**
     * Starts a screen as Android does: one that finishes in its onCreate is destroyed there, never
     * started or resumed; the others are started, resumed and shown.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        if (screen.get().isFinishing()) {
            return screen.destroy().get();
        }
        SCREENS.put(screen.get(), screen);
        return screen.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void back(Activity from, Activity finished) {
        SchoolServerSession.answered();
        // a screen that finishes on a reply still on its way finishes once it comes
        try {
            waitUntil(finished::isFinishing);
        } catch (AssertionError stays) {
            throw new AssertionError(finished + " stays open, last told: " + ShadowToast.getTextOfLatestToast());
        }
        // as on a device, the screen beneath comes back: started again, handed the result, resumed
        ActivityController<?> beneath = SCREENS.get(from);
        boolean stopped = beneath != null && !from.isFinishing()
                && !((LifecycleOwner) from).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (stopped) {
            beneath.restart().start();
        }
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                marshalled(shadowOf(finished).getResultIntent()));
        if (stopped) {
            beneath.resume().topActivityResumed(true);
        }
    }

    /** The intent as the other screen gets it on a device: a copy through a parcel, not the sender's own objects. */
    private static Intent marshalled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(Finger.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}

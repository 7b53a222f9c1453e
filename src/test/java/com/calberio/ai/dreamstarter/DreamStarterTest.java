/*
 * Robolectric tests drive the Dream Starter screens against a SchoolServerSession, checking which
 * requests reach it and what the lists and rows then show. Each test starts an activity, takes the
 * Intent that Robolectric records as started, and builds the next activity from that Intent, so
 * screens are reached one after another. Helpers find fragment pages and their adapters, and
 * search view trees for text, rows or photo grids. The static LessonCache fields carry the opened
 * class between screens: openClass and row clicks set them, and tearDown clears them after every
 * test. The later tests go through Finger from the student's main screen instead of building each
 * screen by hand.
 */
package com.calberio.ai.dreamstarter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.fragment.DreamStarterClassFragment;
import com.calberio.ai.dreamstarter.fragment.DreamStarterFragment;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Dream Starter from its grid entry: the classes by status, a class opened, and the class's
 * posts grouped by lesson; the student's own posts from the Dream Starter tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamStarterTest {

    /**
     * Reassigned by the test of failed collection pages, so tearDown always stops the session that
     * is current at the end.
     */
    private SchoolServerSession server;
    /**
     * Gives the gallery-pick test real files to pick, and JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // A fresh session for every test; the student tests sign in again through Finger.start
        // with their own account.
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
        // These fields are static and outlive an activity, so a class stored by one test would
        // otherwise still be there when the next test's screen reads it.
        LessonCache.lessonInfo = null;
        LessonCache.userInfo = null;
        LessonCache.courseInfo = null;
    }

    /**
     * FullListView holds a ListView reached through getPrototype. When that ListView has headers
     * or footers, its adapter is a HeaderViewListAdapter, so this unwraps it to the app's own
     * adapter, whose count and rows leave the header views out.
     */
    private static ListAdapter wrapped(FullListView list) {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static ListAdapter adapterOf(Fragment page) {
        return wrapped(page.getView().findViewById(R.id.listView));
    }

    /**
     * Idles the main looper first so that pending fragment transactions run. It then returns the
     * child page whose "status" argument is 0; if there is none, it throws AssertionError so the
     * test fails at the lookup.
     */
    private static DreamStarterClassFragment firstPage(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DreamStarterFragment tab = ScreenText.fragment(activity, DreamStarterFragment.class);
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof DreamStarterClassFragment && f.getArguments().getInt("status") == 0) {
                return (DreamStarterClassFragment) f;
            }
        }
        throw new AssertionError("no page of all classes");
    }

    @Test
    public void aClassOfTheListOpensItsDetail() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        DreamStarterClassFragment page = firstPage(activity);
        // The list loads asynchronously, so the count is polled until rows arrive before the exact
        // count of two is checked.
        SchoolServerSession.waitUntil(() -> adapterOf(page).getCount() > 0);
        assertTrue(server.requests().contains("/mobile/dsla/activity/list"));
        assertEquals(2, adapterOf(page).getCount());

        // getView with no convertView builds a fresh row; clicking it runs the row's listener,
        // which must start the detail screen and store the class in LessonCache.
        View row = adapterOf(page).getView(0, null, null);
        row.performClick();

        // Robolectric records the Intent without launching anything, so only the target class name
        // is checked here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterClassDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8801", LessonCache.getLessonInfo().optString("id"));
    }

    private DreamStarterClassDetailActivity openClass() throws Exception {
        // The class is placed in LessonCache before the activity is built, because the detail
        // screen is built with no Intent of its own here.
        LessonCache.lessonInfo = new JSONObject().put("id", "8801").put("name", "Robotics club").put("isShow", 0);
        return Robolectric.buildActivity(DreamStarterClassDetailActivity.class).setup().get();
    }

    /**
     * Keeps the last DreamStarterClassFragment among the activity's fragments. It copies the
     * result into a final local because classTab is reassigned in the loop and a lambda can only
     * capture an effectively final variable.
     */
    private static DreamStarterClassFragment classTab(DreamStarterClassDetailActivity activity) throws Exception {
        DreamStarterClassFragment classTab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DreamStarterClassFragment) {
                classTab = (DreamStarterClassFragment) f;
            }
        }
        final DreamStarterClassFragment tab = classTab;
        SchoolServerSession.waitUntil(() -> adapterOf(tab).getCount() > 0);
        return tab;
    }

    @Test
    public void theClassTabGroupsThePostsByLesson() throws Exception {
        DreamStarterClassFragment tab = classTab(openClass());
        assertTrue(server.requests().contains("/mobile/dsla/activity/dynamics"));
        assertTrue(server.requests().contains("activityId=8801"));

        // the student's draft comes first, on its own; then the posts grouped by lesson
        JSONArray posts = ((BaseAdapter) adapterOf(tab)).getData();
        // Five rows in all. Row 0 is the draft. Rows 1 and 2 form Lesson 1: row 1 carries the
        // title and row 2 is marked isLast. Rows 3 and 4 form Lesson 2 in the same way. So
        // items_title marks the first post of a group, and isLast marks its end.
        assertEquals(5, posts.length());
        assertTrue(posts.getJSONObject(0).optBoolean("isDraft"));
        assertEquals("Lesson 1", posts.getJSONObject(1).optString("items_title"));
        assertFalse(posts.getJSONObject(1).optBoolean("isLast"));
        assertFalse(posts.getJSONObject(2).has("items_title"));
        assertTrue(posts.getJSONObject(2).optBoolean("isLast"));
        assertEquals("Lesson 2", posts.getJSONObject(3).optString("items_title"));
        assertTrue(posts.getJSONObject(4).optBoolean("isLast"));
    }

    /** A post of the class opens with its detail and its comments. */
    @Test
    public void aPostOpensWithItsDetailAndComments() throws Exception {
        // The click on row 2 picks the second post of Lesson 1, so the ids checked below show that
        // the detail follows the clicked row.
        DreamStarterClassDetailActivity activity = openClass();
        // a later post of the list: its detail, not the first's
        adapterOf(classTab(activity)).getView(2, null, null).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterDynamicDetailActivity.class.getName(), started.getComponent().getClassName());

        // Only what is added to the request log after this point is searched, so requests from
        // loading the class list cannot satisfy the checks.
        String before = server.requests();
        DreamStarterDynamicDetailActivity post = Robolectric.buildActivity(DreamStarterDynamicDetailActivity.class, started).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().substring(before.length()).contains("/mobile/dsla/activity/comment/list"));
        String asked = server.requests().substring(before.length());
        assertTrue(asked.contains("/mobile/dsla/activity/dynamic/detail"));
        // The detail request and the comment-list request both name post 8902, and the class id
        // 8801 comes from the cached class.
        assertTrue(asked.contains("id=8902"));
        assertTrue(asked.contains("dynamicId=8902"));
        assertTrue(asked.contains("activityId=8801"));
        // Waits until the post's own text appears, which shows that the detail response was bound
        // to the screen.
        SchoolServerSession.waitUntil(() -> shows(post.getWindow().getDecorView(), "Team photos."));
    }

    /** Whether the view, or a row of a list in it, shows the text. */
    private static boolean shows(View view, String text) {
        // Searches depth first and returns true at the first match. For an AdapterView, every row
        // is built afresh from its adapter and searched, so rows not yet laid out are still found;
        // the view's attached children are then skipped.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.Adapter rows = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getView(i, null, (android.view.ViewGroup) view);
                if (row != null && shows(row, text)) {
                    return true;
                }
            }
            return false;
        }
        // The instanceof test in the loop condition makes a plain view end the search with zero
        // iterations.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The collections button lists the collected classes; one opens its collection. */
    @Test
    public void aCollectedClassOpensWhatWasCollected() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so the screen is set up before the collect button is
        // clicked.
        activity.findViewById(R.id.collect_btn).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterCollectListActivity.class.getName(), list.getComponent().getClassName());

        DreamStarterCollectListActivity collected = Robolectric.buildActivity(DreamStarterCollectListActivity.class, list).setup().get();
        FullListView rows = collected.findViewById(R.id.listView);
        // The collected classes load asynchronously, so the rows are polled before one is clicked.
        SchoolServerSession.waitUntil(() -> wrapped(rows).getCount() > 0);
        assertTrue(server.requests().contains("/mobile/dsla/activity/collect/activitys"));
        wrapped(rows).getView(0, null, null).performClick();

        Intent started = shadowOf(collected).getNextStartedActivity();
        assertEquals(DreamStarterCollectDetailActivity.class.getName(), started.getComponent().getClassName());
        // Opening a collected class stores that class in LessonCache, as a click on the class list
        // does.
        assertEquals("8801", LessonCache.getLessonInfo().optString("id"));
    }

    /** A post's photo opens full screen, where it is collected for the class. */
    @Test
    public void aPostsPhotoIsCollectedFromTheViewer() throws Exception {
        DreamStarterClassDetailActivity activity = openClass();
        // Row 1 is the first post of Lesson 1, given the grouping checked in
        // theClassTabGroupsThePostsByLesson.
        adapterOf(classTab(activity)).getView(1, null, null).performClick();
        DreamStarterDynamicDetailActivity post = Robolectric.buildActivity(DreamStarterDynamicDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = ((FullListView) post.findViewById(R.id.listView)).getPrototype();
        // Row 0 of the post's detail list holds the photo grid; the row is built with the list as
        // its parent.
        GridView photos = list.getAdapter().getView(0, null, list).findViewById(R.id.gridView);
        // The grid's adapter is set only after the detail loads, so the test waits for exactly one
        // photo before clicking it.
        SchoolServerSession.waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.image).performClick();

        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
        viewer.findViewById(R.id.collect_img).performClick();
        // The space and brace after the path keep this wait from matching longer paths that begin
        // the same way, such as collect/activitys.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/collect {"));

        // Each check passes the request text as the assertion message, so a failure shows what was
        // actually sent.
        String collected = server.request("mobile/dsla/activity/collect");
        assertTrue(collected, collected.contains("activityId=8801"));
        assertTrue(collected, collected.contains("itemType=3"));
        assertTrue(collected, collected.contains("id=9901"));
        assertTrue(collected, collected.contains("isCollect=1"));
    }

    /** The page of the class list for a status, once its list shows. */
    private static DreamStarterClassFragment statusPage(FragmentActivity activity, int status) {
        // A one-element array lets the polling lambda hand the page back, since a lambda cannot
        // assign a local variable.
        DreamStarterClassFragment[] page = new DreamStarterClassFragment[1];
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            DreamStarterFragment tab = (DreamStarterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // Only a page that already has a view counts, because the caller reads its view or
                // its list at once. If several pages match, the last one is kept.
                if (f instanceof DreamStarterClassFragment && f.getArguments().getInt("status") == status && f.getView() != null) {
                    page[0] = (DreamStarterClassFragment) f;
                }
            }
            // The poll ends only when the page exists and the session reports an answer, so the
            // page's list request has been served.
            return page[0] != null && SchoolServerSession.answered();
        });
        return page[0];
    }

    /** Each status tab lists the classes of that status: ongoing, upcoming, and none ended. */
    @Test
    public void eachStatusTabListsItsOwnClasses() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        View tabs = activity.findViewById(R.id.tabBarView);
        com.calberio.ai.ScreenText.tap(tabs, "Ongoing");
        View ongoing = statusPage(activity, 1).getView();
        // The wait for the ongoing club comes before the check for the absent one, so the negative
        // check is not run against a list that is still empty.
        SchoolServerSession.waitUntil(() -> shows(ongoing, "Robotics club"));
        assertFalse(shows(ongoing, "Drama club"));

        com.calberio.ai.ScreenText.tap(tabs, "Upcoming");
        View upcoming = statusPage(activity, 2).getView();
        SchoolServerSession.waitUntil(() -> shows(upcoming, "Drama club"));
        assertFalse(shows(upcoming, "Robotics club"));

        com.calberio.ai.ScreenText.tap(tabs, "Ended");
        DreamStarterClassFragment ended = statusPage(activity, 3);
        // The Ended tab still sends a list request, with status 3, and the page ends up with no
        // rows.
        assertTrue(server.request("mobile/dsla/activity/list").contains("status=3"));
        assertEquals(0, adapterOf(ended).getCount());
    }

    /** A class's collection shows in each tab only what was collected of that kind. */
    @Test
    public void eachCollectionTabShowsItsOwnKind() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.collect_btn).performClick();
        DreamStarterCollectListActivity collected = Robolectric.buildActivity(DreamStarterCollectListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        FullListView rows = collected.findViewById(R.id.listView);
        SchoolServerSession.waitUntil(() -> wrapped(rows).getCount() > 0);
        wrapped(rows).getView(0, null, null).performClick();
        DreamStarterCollectDetailActivity detail = Robolectric.buildActivity(DreamStarterCollectDetailActivity.class,
                shadowOf(collected).getNextStartedActivity()).setup().get();
        View root = detail.getWindow().getDecorView();

        // The article text is awaited first, so the check that the other text is absent runs after
        // the tab has loaded.
        SchoolServerSession.waitUntil(() -> shows(root, "We built our first robot arm."));
        assertFalse(shows(root, "Sensors and motors."));
        com.calberio.ai.ScreenText.tap(detail.findViewById(R.id.tabBarView), "Videos");
        // After the Videos tab is tapped, the video file name must show and the photo's must not.
        SchoolServerSession.waitUntil(() -> shows(root, "motor.mp4"));
        assertFalse(shows(root, "arm.jpg"));
    }

    /** The row of the screen's shown list that holds the words, once the list shows them. */
    private static View shownRow(android.app.Activity screen, String words) {
        // Finger.shown returns the TextView holding the words. The loop climbs its parents until
        // it reaches the view whose parent is a ListView, which is the whole row. So the words
        // must lie inside a ListView row.
        TextView text = Finger.shown(screen, words);
        View row = text;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * From the student's Dream Starter tab: in the Robotics club a post is liked and
     * collected, the student's own post deleted from its menu (the others' posts have none) and
     * the draft edited, saved and sent from its menu; opened again, the class shows what was
     * saved, and Drama club only its own post.
     */
    @Test
    public void aClassOpenedAgainShowsThePostsLikedCollectedDeletedAndReleased() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        Finger.tap(main, "Dream Starter");
        Finger.tap(main, "Robotics club");
        DreamStarterClassDetailActivity robotics = Finger.next(main);
        View team = shownRow(robotics, "Team photos.");
        // Another student's post has no menu icon; the count of one is the baseline that reads two
        // after the class is reopened.
        assertEquals(View.GONE, team.findViewById(R.id.memu_img).getVisibility());
        assertEquals("1", ((TextView) team.findViewById(R.id.like_tv)).getText().toString());
        Finger.tap(team.findViewById(R.id.like_img));
        // The row is looked up again after the like, since the list may have rebuilt its rows.
        Finger.tap(shownRow(robotics, "Team photos.").findViewById(R.id.collect_img));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/collect {"));

        // The student's own post has a menu; deleting it must send post id 8904.
        Finger.tap(shownRow(robotics, "Our motor spins both ways now.").findViewById(R.id.memu_img));
        Finger.tap(robotics, "Delete");
        Finger.tap(Finger.view(robotics, R.id.confirm_btn));
        assertTrue(server.request("mobile/dsla/activity/dynamic/delete").contains("id=8904"));
        SchoolServerSession.answered();
        // The draft row's edit control opens the editor, which loads the draft's detail for post
        // 8905 before its text box fills.
        Finger.tap(shownRow(robotics, "My sensor test").findViewById(R.id.draft_edit_tv));
        DreamStarterAddDynamicActivity edit = Finger.next(robotics);
        EditText content = edit.findViewById(R.id.content_edit);
        SchoolServerSession.waitUntil(() -> content.getText().length() > 0);
        assertTrue(server.request("mobile/dsla/activity/dynamic/detail").contains("id=8905"));
        content.setText("My sensor test, with the readings.");
        Finger.tap(edit, "Save draft");
        String saved = server.request("mobile/dsla/activity/dynamic/save");
        // The save carries the class, the lesson and the draft's id together with the new text.
        assertTrue(saved, saved.contains("activityId=8801") && saved.contains("lessonId=8812") && saved.contains("dynamicId=8905")
                && saved.contains("content=My sensor test, with the readings."));
        Finger.tap(Finger.view(edit, R.id.confirm_btn));
        // The edited draft is found by its new text, and its menu sends the post out with post id
        // 8905.
        Finger.tap(shownRow(robotics, "My sensor test, with the readings.").findViewById(R.id.memu_img));
        Finger.tap(robotics, "Send");
        assertTrue(server.request("mobile/dsla/activity/dynamic/release").contains("id=8905"));
        SchoolServerSession.answered();
        // Finishing the screen and tapping the club again builds a new detail screen, so
        // everything below comes from a fresh load.
        robotics.finish();

        Finger.tap(main, "Robotics club");
        DreamStarterClassDetailActivity again = Finger.next(main);
        View liked = shownRow(again, "Team photos.");
        // After reopening, the like count has risen from one to two and the collect count reads
        // one. The released post has lost its draft controls, the deleted post is gone, and Drama
        // club's post is not listed under this class.
        assertEquals("2", ((TextView) liked.findViewById(R.id.like_tv)).getText().toString());
        assertEquals("1", ((TextView) liked.findViewById(R.id.collect_tv)).getText().toString());
        assertEquals(View.GONE, shownRow(again, "My sensor test, with the readings.").findViewById(R.id.draft_edit_layout).getVisibility());
        assertFalse(shows(again.getWindow().getDecorView(), "Our motor spins both ways now."));
        assertFalse(shows(again.getWindow().getDecorView(), "Read-through of act one."));
        again.finish();

        Finger.tap(main, "Drama club");
        DreamStarterClassDetailActivity drama = Finger.next(main);
        // Drama club shows its own post and none of Robotics club's.
        Finger.shown(drama, "Read-through of act one.");
        assertFalse(shows(drama.getWindow().getDecorView(), "Team photos."));
    }

    /**
     * From the student's Dream Starter tab: a post shows its own comments; a comment
     * saved on it shows, with the post's count, when the post is opened again, and once deleted
     * it is gone.
     */
    @Test
    public void aCommentSavedOnAPostShowsWhenThePostIsOpenedAgainUntilDeleted() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        Finger.tap(main, "Dream Starter");
        Finger.tap(main, "Robotics club");
        DreamStarterClassDetailActivity robotics = Finger.next(main);
        Finger.tap(robotics, "We built our first robot arm.");
        DreamStarterDynamicDetailActivity post = Finger.next(robotics);
        Finger.shown(post, "What a strong arm!");
        // A comment belonging to another post must not show under this one.
        assertFalse(shows(post.getWindow().getDecorView(), "Siu Ming talked about the robot arm all evening!"));
        Finger.tap(post, "Add comment");
        DreamStarterAddCommentActivity add = Finger.next(post);
        ((EditText) add.findViewById(R.id.content_edit)).setText("Can we try it at home?");
        Finger.tap(add, "Send");
        // The confirm button follows the send, before the post screen is closed.
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        post.finish();

        Finger.tap(robotics, "We built our first robot arm.");
        DreamStarterDynamicDetailActivity again = Finger.next(robotics);
        // Reopened, the post counts two comments: the one it had plus the new one.
        Finger.shown(again, "Comments(2)");
        Finger.tap(shownRow(again, "Can we try it at home?").findViewById(R.id.memu_img));
        Finger.tap(again, "Delete");
        Finger.tap(Finger.view(again, R.id.confirm_btn));
        // The request is awaited, and the session is then asked whether it has answered, before
        // the screen is closed.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/comment/delete {"));
        SchoolServerSession.answered();
        again.finish();

        Finger.tap(robotics, "We built our first robot arm.");
        DreamStarterDynamicDetailActivity third = Finger.next(robotics);
        // After the deletion the count falls back to one and the new comment is gone.
        Finger.shown(third, "Comments(1)");
        assertFalse(shows(third.getWindow().getDecorView(), "Can we try it at home?"));
    }

    /**
     * From the student's Dream Starter tab: a post collected in its class shows
     * among the class's collected posts; a collected photo opens full screen and is saved to the
     * gallery, and removed from the collection it is gone when the collection is opened again.
     */
    @Test
    public void aCollectionShowsWhatWasCollectedUntilItIsRemoved() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to this image Uri are captured in the stream, so the saved photo can be
        // compared with the file the server served.
        shadowOf(server.context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        Finger.tap(main, "Dream Starter");
        Finger.tap(main, "Robotics club");
        DreamStarterClassDetailActivity robotics = Finger.next(main);
        Finger.tap(shownRow(robotics, "Team photos.").findViewById(R.id.collect_img));
        // The collect request must reach the server before the class screen is closed, so that the
        // collection already holds the post when it is opened.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/collect {"));
        SchoolServerSession.answered();
        robotics.finish();

        Finger.tap(Finger.view(main, R.id.collect_btn));
        DreamStarterCollectListActivity collections = Finger.next(main);
        Finger.tap(collections, "Robotics club");
        DreamStarterCollectDetailActivity collected = Finger.next(collections);
        Finger.shown(collected, "Team photos.");
        Finger.shown(collected, "We built our first robot arm.");
        Finger.tap(collected, "Photos");
        // The cancel-collect label shows on the Photos tab, and the wait then holds until a grid
        // with a photo is on screen.
        Finger.shown(collected, collected.getString(R.string.ds_dialog_cancel_collect));
        SchoolServerSession.waitUntil(() -> shownGrid(collected.getWindow().getDecorView()) != null);
        GridView photos = shownGrid(collected.getWindow().getDecorView());
        // Exactly one photo was collected, so the grid lays out one child.
        assertEquals(1, photos.getChildCount());
        Finger.tap(photos.getChildAt(0));
        PhotoViewerActivity viewer = Finger.next(collected);
        Finger.tap(viewer.findViewById(R.id.down_img));
        String done = viewer.getString(R.string.img_save_success);
        // The success toast shows that the save finished, so the captured bytes are complete
        // before they are compared.
        SchoolServerSession.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes must equal the stub server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/ds-arm.jpg")), saved.toByteArray());
        viewer.finish();

        // Enters remove mode, selects the photo, chooses to cancel the collection and confirms;
        // this ends in a batch_collect request.
        Finger.tap(collected, collected.getString(R.string.ds_dialog_cancel_collect));
        Finger.tap(photos.getChildAt(0));
        Finger.tap(collected, collected.getString(R.string.ds_confirm_cancel_collect));
        Finger.tap(Finger.view(collected, R.id.confirm_btn));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/batch_collect {"));
        SchoolServerSession.answered();
        collected.finish();

        Finger.tap(collections, "Robotics club");
        DreamStarterCollectDetailActivity again = Finger.next(collections);
        Finger.tap(again, "Photos");
        SchoolServerSession.answered();
        Finger.shown(again, again.getString(R.string.ds_dialog_cancel_collect));
        // Reopened, the Photos tab has no shown grid with a photo, so shownGrid returns null.
        assertNull(shownGrid(again.getWindow().getDecorView()));
    }

    /**
     * From the student's Dream Starter tab: a full page of collected classes, and the next
     * page that fails to load is asked for again when the list is swiped to its end once more.
     */
    @Test
    public void aPageOfCollectionsThatFailedIsAskedForAgain() throws Exception {
        StringBuilder clubs = new StringBuilder();
        // Builds ten records with ids 8811 to 8820 and names Club A to Club J; for example, i=1
        // gives 8811 and 'A', and i=10 gives 8820 and 'J'.
        for (int i = 1; i <= 10; i++) {
            clubs.append(i > 1 ? "," : "").append("{\"id\": \"88").append(i + 10).append("\", \"name\": \"Club ").append((char) ('A' + i - 1)).append("\"}");
        }
        // The total of 11 exceeds the ten records given, so a full first page leaves more to fetch
        // and the list asks for page 2.
        String page = "{\"total\": 11, \"records\": [" + clubs + "]}";
        server.stop();
        // The first session is stopped before a new one is started with this page set as the
        // answer for the collected-classes path.
        server = new SchoolServerSession("mobile/dsla/activity/collect/activitys", page);
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        Finger.tap(main, "Dream Starter");
        Finger.tap(Finger.view(main, R.id.collect_btn));
        DreamStarterCollectListActivity collections = Finger.next(main);
        Finger.shown(collections, "Club A");
        // From now on the path answers with an empty body, so the next page fails to load.
        server.put("mobile/dsla/activity/collect/activitys", "");
        Finger.shown(collections, "Club J");
        // Request 1 of the path must ask for page 2.
        assertTrue(server.request("mobile/dsla/activity/collect/activitys", 1).contains("page=2"));

        // With the page restored, request 2 of the path must ask for page 2 again, so the failed
        // page is retried rather than skipped.
        server.put("mobile/dsla/activity/collect/activitys", page);
        Finger.shown(collections, "Club A");
        Finger.shown(collections, "Club J");
        assertTrue(server.request("mobile/dsla/activity/collect/activitys", 2).contains("page=2"));
    }

    /** The grid of photos that shows on the screen with a photo in it (a page in view), or null. */
    private static GridView shownGrid(View view) {
        // A view that is hidden, or has no visible area (such as a pager page out of view), ends
        // the search with null for its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof GridView) {
            // A grid counts only when it has laid-out children; an empty grid gives null here. Any
            // other view's children are then searched in order, and the first match is returned.
            return ((GridView) view).getChildCount() > 0 ? (GridView) view : null;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            GridView found = shownGrid(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A post's media grid holds 21 items: a gallery pick of more than the free slots fills it to 21 and no more. */
    @Test
    public void aGalleryPickFillsThePostsMediaGridOnlyToItsLimit() throws Exception {
        ArrayList<MediaBean> held = new ArrayList<>();
        // Fills the post with 19 photos of media type 1, with ids 770 to 7718, leaving two of the
        // 21 slots free.
        for (int i = 0; i < 19; i++) {
            MediaBean photo = new MediaBean();
            photo.setId("77" + i);
            photo.setMediaType(1);
            held.add(photo);
        }
        DreamStarterEditMediaActivity edit = Finger.open(DreamStarterEditMediaActivity.class,
                new Intent().putParcelableArrayListExtra("mediaList", held).putExtra("isEdit", true));
        RecyclerView grid = edit.findViewById(R.id.recycler);
        DeviceGallery.allow();
        // Taps the last cell of the grid, which the test takes to be the add cell, and then
        // chooses pictures in the dialog.
        Finger.tap(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.fiv));
        Finger.tap(Finger.view(edit, R.id.dialog_picture));
        // Three 40 by 30 pictures are picked. 19 + 3 = 22 exceeds the limit of 21, so only two of
        // them may be added.
        DeviceGallery.pick(edit, DeviceGallery.picture(folder.newFile("a.jpg"), 40, 30),
                DeviceGallery.picture(folder.newFile("b.jpg"), 40, 30), DeviceGallery.picture(folder.newFile("c.jpg"), 40, 30));
        // The wait holds until the data size changes; the looper is then idled so any further
        // updates land before the size of 21 is checked.
        SchoolServerSession.waitUntil(() -> ((MediaGridAdapter) grid.getAdapter()).getData().size() != 19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, ((MediaGridAdapter) grid.getAdapter()).getData().size());
    }
}

package com.calberio.ai.dreamstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.dreamstarter.fragment.DreamStarterClassFragment;
import com.calberio.ai.dreamstarter.fragment.DreamStarterFragment;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 31: Dream Starter from its grid entry: the classes by status, a class opened, and the class's
 * posts grouped by lesson; jobs 32 and 33 on the student's own posts from the Dream Starter tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamStarterTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
        LessonCache.lessonInfo = null;
        LessonCache.userInfo = null;
        LessonCache.courseInfo = null;
    }

    private static ListAdapter wrapped(FullListView list) {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static ListAdapter adapterOf(Fragment page) {
        return wrapped(page.getView().findViewById(R.id.listView));
    }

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
        SchoolServerSession.waitUntil(() -> adapterOf(page).getCount() > 0);
        assertTrue(server.requests().contains("/mobile/dsla/activity/list"));
        assertEquals(2, adapterOf(page).getCount());

        View row = adapterOf(page).getView(0, null, null);
        row.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterClassDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8801", LessonCache.getLessonInfo().optString("id"));
    }

    private DreamStarterClassDetailActivity openClass() throws Exception {
        LessonCache.lessonInfo = new JSONObject().put("id", "8801").put("name", "Robotics club").put("isShow", 0);
        return Robolectric.buildActivity(DreamStarterClassDetailActivity.class).setup().get();
    }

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
        assertEquals(5, posts.length());
        assertTrue(posts.getJSONObject(0).optBoolean("isDraft"));
        assertEquals("Lesson 1", posts.getJSONObject(1).optString("items_title"));
        assertFalse(posts.getJSONObject(1).optBoolean("isLast"));
        assertFalse(posts.getJSONObject(2).has("items_title"));
        assertTrue(posts.getJSONObject(2).optBoolean("isLast"));
        assertEquals("Lesson 2", posts.getJSONObject(3).optString("items_title"));
        assertTrue(posts.getJSONObject(4).optBoolean("isLast"));
    }

    /** Job 33: a post of the class opens with its detail and its comments. */
    @Test
    public void aPostOpensWithItsDetailAndComments() throws Exception {
        DreamStarterClassDetailActivity activity = openClass();
        // a later post of the list: its detail, not the first's
        adapterOf(classTab(activity)).getView(2, null, null).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterDynamicDetailActivity.class.getName(), started.getComponent().getClassName());

        String before = server.requests();
        DreamStarterDynamicDetailActivity post = Robolectric.buildActivity(DreamStarterDynamicDetailActivity.class, started).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().substring(before.length()).contains("/mobile/dsla/activity/comment/list"));
        String asked = server.requests().substring(before.length());
        assertTrue(asked.contains("/mobile/dsla/activity/dynamic/detail"));
        assertTrue(asked.contains("id=8902"));
        assertTrue(asked.contains("dynamicId=8902"));
        assertTrue(asked.contains("activityId=8801"));
        SchoolServerSession.waitUntil(() -> shows(post.getWindow().getDecorView(), "Team photos."));
    }

    /** Whether the view, or a row of a list in it, shows the text. */
    private static boolean shows(View view, String text) {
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
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Job 34: the collections button lists the collected classes; one opens its collection. */
    @Test
    public void aCollectedClassOpensWhatWasCollected() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.collect_btn).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DreamStarterCollectListActivity.class.getName(), list.getComponent().getClassName());

        DreamStarterCollectListActivity collected = Robolectric.buildActivity(DreamStarterCollectListActivity.class, list).setup().get();
        FullListView rows = collected.findViewById(R.id.listView);
        SchoolServerSession.waitUntil(() -> wrapped(rows).getCount() > 0);
        assertTrue(server.requests().contains("/mobile/dsla/activity/collect/activitys"));
        wrapped(rows).getView(0, null, null).performClick();

        Intent started = shadowOf(collected).getNextStartedActivity();
        assertEquals(DreamStarterCollectDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8801", LessonCache.getLessonInfo().optString("id"));
    }

    /**
     * Jobs 32 and 33 from the student's Dream Starter tab: in a class, the student's own post is
     * deleted from its menu (the others' posts have none), the draft is released from its menu,
     * and edited and published from its edit button.
     */
    @Test
    public void theStudentsOwnPostIsDeletedAndTheDraftReleasedAndEdited() throws Exception {
        server.signIn("student1", "student123", 2, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenText.tab(main, 5);
        DreamStarterClassFragment classes = firstPage(main);
        SchoolServerSession.waitUntil(() -> adapterOf(classes).getCount() > 0);
        adapterOf(classes).getView(0, null, null).performClick();
        DreamStarterClassDetailActivity robotics = ScreenText.open(main, DreamStarterClassDetailActivity.class);
        ListView posts = ((FullListView) classTab(robotics).getView().findViewById(R.id.listView)).getPrototype();

        assertEquals(View.GONE, ScreenText.row(posts, "Team photos.").findViewById(R.id.memu_img).getVisibility());
        ScreenText.row(posts, "Our motor spins both ways now.").findViewById(R.id.memu_img).performClick();
        ScreenText.inShownDialog(R.id.dialog_delete).performClick();
        ScreenText.inShownDialog(R.id.confirm_btn).performClick();
        assertTrue(server.request("mobile/dsla/activity/dynamic/delete").contains("id=8904"));

        View draft = ScreenText.row(posts, "My sensor test");
        draft.findViewById(R.id.memu_img).performClick();
        ScreenText.inShownDialog(R.id.dialog_send).performClick();
        assertTrue(server.request("mobile/dsla/activity/dynamic/release").contains("id=8905"));

        draft.findViewById(R.id.draft_edit_tv).performClick();
        DreamStarterAddDynamicActivity edit = ScreenText.open(robotics, DreamStarterAddDynamicActivity.class);
        EditText content = edit.findViewById(R.id.content_edit);
        SchoolServerSession.waitUntil(() -> content.getText().length() > 0);
        content.setText("My sensor test, with the readings.");
        edit.findViewById(R.id.save_publish_tv).performClick();
        assertTrue(server.request("mobile/dsla/activity/dynamic/detail").contains("id=8905"));
        String saved = server.request("mobile/dsla/activity/dynamic/save");
        assertTrue(saved, saved.contains("activityId=8801") && saved.contains("lessonId=8812") && saved.contains("dynamicId=8905")
                && saved.contains("content=My sensor test, with the readings."));
    }

    /** Community job 32: the student's own-post menu, reached from the app's start, deletes a post and sends the draft. */
    @Test
    public void theStudentsOwnPostMenuDeletesAPostAndSendsTheDraft() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        Finger.tap(main, "Dream Starter");
        Finger.tap(main, "Robotics club");
        DreamStarterClassDetailActivity robotics = Finger.next(main);
        ListView posts = ((FullListView) classTab(robotics).getView().findViewById(R.id.listView)).getPrototype();
        Finger.tap(Finger.row(posts, "Our motor spins both ways now.").findViewById(R.id.memu_img));
        Finger.tap(robotics, "Delete");
        Finger.tap(ScreenText.inShownDialog(R.id.confirm_btn));
        assertTrue(server.request("mobile/dsla/activity/dynamic/delete").contains("id=8904"));
        Finger.tap(Finger.row(posts, "My sensor test").findViewById(R.id.memu_img));
        Finger.tap(robotics, "Send");
        assertTrue(server.request("mobile/dsla/activity/dynamic/release").contains("id=8905"));
    }

    /** Job 35: a post's photo opens full screen, where it is collected for the class. */
    @Test
    public void aPostsPhotoIsCollectedFromTheViewer() throws Exception {
        DreamStarterClassDetailActivity activity = openClass();
        adapterOf(classTab(activity)).getView(1, null, null).performClick();
        DreamStarterDynamicDetailActivity post = Robolectric.buildActivity(DreamStarterDynamicDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = ((FullListView) post.findViewById(R.id.listView)).getPrototype();
        GridView photos = list.getAdapter().getView(0, null, list).findViewById(R.id.gridView);
        SchoolServerSession.waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.image).performClick();

        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
        viewer.findViewById(R.id.collect_img).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/dsla/activity/collect {"));

        String collected = server.request("mobile/dsla/activity/collect");
        assertTrue(collected, collected.contains("activityId=8801"));
        assertTrue(collected, collected.contains("itemType=3"));
        assertTrue(collected, collected.contains("id=9901"));
        assertTrue(collected, collected.contains("isCollect=1"));
    }

    /** The page of the class list for a status, once its list shows. */
    private static DreamStarterClassFragment statusPage(FragmentActivity activity, int status) {
        DreamStarterClassFragment[] page = new DreamStarterClassFragment[1];
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            DreamStarterFragment tab = (DreamStarterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof DreamStarterClassFragment && f.getArguments().getInt("status") == status && f.getView() != null) {
                    page[0] = (DreamStarterClassFragment) f;
                }
            }
            return page[0] != null && SchoolServerSession.answered();
        });
        return page[0];
    }

    /** Job 31: each status tab lists the classes of that status: ongoing, upcoming, and none ended. */
    @Test
    public void eachStatusTabListsItsOwnClasses() throws Exception {
        DreamStarterActivity activity = Robolectric.buildActivity(DreamStarterActivity.class).setup().get();
        View tabs = activity.findViewById(R.id.tabBarView);
        com.calberio.ai.ScreenText.tap(tabs, "Ongoing");
        View ongoing = statusPage(activity, 1).getView();
        SchoolServerSession.waitUntil(() -> shows(ongoing, "Robotics club"));
        assertFalse(shows(ongoing, "Drama club"));

        com.calberio.ai.ScreenText.tap(tabs, "Upcoming");
        View upcoming = statusPage(activity, 2).getView();
        SchoolServerSession.waitUntil(() -> shows(upcoming, "Drama club"));
        assertFalse(shows(upcoming, "Robotics club"));

        com.calberio.ai.ScreenText.tap(tabs, "Ended");
        DreamStarterClassFragment ended = statusPage(activity, 3);
        assertTrue(server.request("mobile/dsla/activity/list").contains("status=3"));
        assertEquals(0, adapterOf(ended).getCount());
    }

    /** Job 34: a class's collection shows in each tab only what was collected of that kind. */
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

        SchoolServerSession.waitUntil(() -> shows(root, "We built our first robot arm."));
        assertFalse(shows(root, "Sensors and motors."));
        com.calberio.ai.ScreenText.tap(detail.findViewById(R.id.tabBarView), "Videos");
        SchoolServerSession.waitUntil(() -> shows(root, "motor.mp4"));
        assertFalse(shows(root, "arm.jpg"));
    }
}

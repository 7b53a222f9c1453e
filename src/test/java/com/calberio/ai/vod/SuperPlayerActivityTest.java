/*
 * Robolectric tests drive the video player screen against a SchoolServerSession that is signed in
 * as the teacher before each test and stopped after it. Some tests open SuperPlayerActivity
 * directly through play(), with a JSON "data" extra naming video 503 and file vod-503. Others walk
 * from the main screen through the Videos function with the Finger helpers. Assertions check the
 * request paths and parameters the server recorded and the text shown on screen, polling with
 * waitUntil for replies that arrive later. The static row helper is also used by other test
 * classes in this package to compare list positions.
 */
package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.vod.fragment.VodArticleFragment;
import com.model.RequestParams;
import com.tencent.liteav.demo.play.SuperPlayerView;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A video opened from a list loads its details, gets the signed playback and plays, and
 * asks for its related material; its tabs are labelled as their pages, and the articles tab lists
 * the video's articles.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPlayerActivityTest {
    /**
     * Holds a new session for each test; it is assigned in signIn() and ended in stop().
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in as teacher1, so an activity built directly with Robolectric
        // already has a session to send requests with.
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        // JUnit runs this after every test, including a failed one, so the session is stopped
        // either way.
        server.stop();
    }

    /**
     * Searches the view tree depth first in child order and returns the first SuperPlayerView it
     * meets. It returns null when the tree has none.
     */
    private static SuperPlayerView player(View view) {
        if (view instanceof SuperPlayerView) {
            return (SuperPlayerView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so a
        // leaf that is not a player returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SuperPlayerView found = player(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds the player screen through its full setup with video 503 in the "data" extra, finds
     * the player view in the window, and returns it only once getPlayState() reports 1.
     */
    private SuperPlayerView play() {
        Intent intent = new Intent(server.context, SuperPlayerActivity.class)
                .putExtra("data", "{\"id\":\"503\",\"fileId\":\"vod-503\"}");
        SuperPlayerActivity activity = Robolectric.buildActivity(SuperPlayerActivity.class, intent).setup().get();
        SuperPlayerView player = player(activity.getWindow().getDecorView());
        // Because this wait happens here, every test that calls play() starts with a player
        // already in state 1.
        SchoolServerSession.waitUntil(() -> player.getPlayState() == 1);
        return player;
    }

    @Test
    public void theVideoIsSignedAndPlaysWithItsMaterial() {
        SuperPlayerView player = play();
        View root = player.getRootView();
        assertTrue(server.requests().contains("/mobile/video/getVideoFile"));
        assertTrue(server.requests().contains("/mobile/video/getPlaySign"));
        assertTrue(ScreenText.find(root, "Telling the time") != null);
        // share_list is polled rather than asserted, because it may be recorded only after the
        // play-state wait has ended.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/video/share_list"));
    }

    @Test
    public void theCommentsComeInWindowsAlongThePlayback() {
        SuperPlayerView player = play();
        // The first comment window spans 0 to 300 seconds of video 503.
        String first = server.request("mobile/video/barrage_list");
        assertTrue(first, first.contains("videoId=503") && first.contains("startTime=0") && first.contains("endTime=300"));
        // once the window has come, a comment shows over the video at its time
        SchoolServerSession.waitUntil(() -> RequestParams.getInstance(server.context).getTasks().keySet().stream()
                .noneMatch(task -> task.startsWith("TaskType_Video_Barrage_list")));
        // Second 12 lies inside the first window (0 to 300), so the comment timed there can show.
        player.onSeekTo(12);
        SchoolServerSession.waitUntil(() -> player.getBarrages().contains(" Wong Siu Ming：Is quarter past the same as 15 minutes?"));
        // the next window is asked for when playback reaches the end of this one, less 5 s
        player.onSeekTo(295);
        // 295 is the window's end of 300 less 5, so seeking there makes the player send a second
        // barrage_list request.
        SchoolServerSession.waitUntil(() -> server.count("mobile/video/barrage_list") == 2);
        // The second window starts where playback stands, 295, not at the first window's end of
        // 300.
        assertTrue(server.request("mobile/video/barrage_list").contains("startTime=295"));
    }

    @Test
    public void theTabsAreLabelledAsTheirPages() {
        // The tab strip is the first child of the XTabLayout, and each of its children is one tab.
        ViewGroup strip = (ViewGroup) ScreenText.find(play().getRootView(), XTabLayout.class).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Reads the first TextView inside each tab as that tab's label.
            labels.add(ScreenText.find(strip.getChildAt(i), TextView.class).getText().toString());
        }
        // The video has comments (2) and no questions.
        assertEquals(Arrays.asList("Details", "Comments 2", "Related", "Articles"), labels);
    }

    @Test
    public void theArticlesTabListsTheVideosArticles() {
        SuperPlayerView player = play();
        ((View) ScreenText.find(ScreenText.find(player.getRootView(), XTabLayout.class), "Articles").getParent()).performClick();
        // Polls until articles() finds a VodArticleFragment whose view has been created after the
        // tab tap.
        SchoolServerSession.waitUntil(() -> articles(player) != null);
        View page = articles(player).getView();
        // The page's parent is the ViewPager, and item 3 is the fourth tab, Articles, in the label
        // order checked above.
        assertEquals(3, ((ViewPager) page.getParent()).getCurrentItem());
        RecyclerView list = ScreenText.find(page, RecyclerView.class);
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) list.getAdapter()).getCount() == 2);
        // Creates and binds a holder for position 0 directly, so the first article's text is
        // checked whatever rows the list has laid out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertTrue(ScreenText.find(row.itemView, "Reading a clock with your child") != null);
        // The articles request carries the video's id, 503, not its file id vod-503.
        assertTrue(server.request("daily/api/serviceRecommend/getRecommendSortByTypeAndModules").contains("vodFileId=503"));
    }

    /** The place in its list of the row that shows the words, once the list is scrolled to it. */
    static int row(Activity screen, String words) {
        // Finger.shown returns the view that shows the words. The loop then climbs until the
        // parent is a list, so the view it stops on is the row itself.
        View row = Finger.shown(screen, words);
        while (!(row.getParent() instanceof AdapterView || row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // A RecyclerView reports the row's adapter position and an AdapterView its position for
        // the view. Both are 0-based, so a smaller number means the row is higher in the list.
        return row.getParent() instanceof RecyclerView ? ((RecyclerView) row.getParent()).getChildAdapterPosition(row)
                : ((AdapterView<?>) row.getParent()).getPositionForView(row);
    }

    /**
     * From the gallery: the player's Comments page shows the video's comments, the last
     * asked first or by the second of the video they were asked at, or the user's own alone, and a video of its Related
     * page opens in the player.
     */
    @Test
    public void theCommentsAndRelatedPagesShowAndARelatedVideoOpens() throws Exception {
        // Starts again from the main screen, signing in through the app's own flow with the same
        // teacher account.
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        VodIndexActivity gallery = Finger.function(main, "Videos");
        Finger.tap(gallery, "Telling the time");
        SuperPlayerActivity player = Finger.next(gallery);
        Finger.tap(player, "Comments 2");
        // In the default order, "Which hand shows the minutes?" comes first (position 0).
        assertEquals(0, row(player, "Which hand shows the minutes?"));
        Finger.tap(player, "By video time");
        // After switching to "By video time", Wong Siu Ming's comment moves to position 0.
        assertEquals(0, row(player, "Wong Siu Ming：Is quarter past the same as 15 minutes?"));
        // the switch keeps the signed-in teacher's own comments: none of the students' shows
        View comments = Finger.shown(player, "Is quarter past the same as 15 minutes?");
        // Climbs from the comment text to its RecyclerView so that its adapter can be watched
        // after the filter is switched.
        while (!(comments instanceof RecyclerView)) {
            comments = (View) comments.getParent();
        }
        RecyclerArrayAdapter<?> shown = (RecyclerArrayAdapter<?>) ((RecyclerView) comments).getAdapter();
        // Tapping isme_image sends barrage_reply_list with filterType=1. The adapter held above
        // must then empty, because the comments shown are all students'.
        Finger.tap(Finger.view(player, R.id.isme_image));
        SchoolServerSession.waitUntil(() -> server.request("mobile/video/barrage_reply_list").contains("filterType=1"));
        SchoolServerSession.waitUntil(() -> shown.getCount() == 0);

        Finger.tap(player, "Related");
        Finger.tap(player, "Fractions in five minutes");
        SuperPlayerActivity related = Finger.next(player);
        // The related video is opened with id 501 in its "data" extra.
        assertEquals("501", new JSONObject(related.getIntent().getStringExtra("data")).optString("id"));
    }

    /**
     * Looks through the player activity's support fragments and returns the first
     * VodArticleFragment that has a view, or null if none does yet.
     */
    private static Fragment articles(SuperPlayerView player) {
        for (Fragment fragment : ((FragmentActivity) player.getContext()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VodArticleFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** The video tapped in the gallery by its name, once it plays. */
    private static SuperPlayerActivity watch(VodIndexActivity videos, String name) {
        // Opens the named video from the gallery, takes the player activity it started, and
        // returns it once its player reports state 1.
        Finger.tap(videos, name);
        SuperPlayerActivity video = Finger.next(videos);
        SuperPlayerView player = player(video.getWindow().getDecorView());
        SchoolServerSession.waitUntil(() -> player.getPlayState() == 1);
        return video;
    }

    /**
     * From the teacher's Functions: another video opens its own file; liked, saved and
     * commented on, it shows the like, the save and the comment when it is opened again.
     */
    @Test
    public void aVideoOpenedAgainShowsItsLikeSaveAndComment() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        VodIndexActivity videos = Finger.function(main, "Videos");
        SuperPlayerActivity water = watch(videos, "The water cycle");
        // This video is loaded by its own id, 504, not the 503 used elsewhere in this class.
        assertTrue(server.request("mobile/video/getVideoFile").contains("videoId=504"));
        Finger.shown(water, "The water cycle");
        TextView like = water.findViewById(R.id.like_tv);
        // The like count starts at 0, so the "1" checked after reopening comes from this tap.
        assertEquals("0", like.getText().toString());
        Finger.tap(like);
        Finger.tap(water.findViewById(R.id.bookmark_tv));
        Finger.tap(water.findViewById(R.id.reply_layout));
        // The comment box is in the dialog opened by reply_layout, so it is found through the
        // latest dialog.
        EditText comment = ShadowDialog.getLatestDialog().findViewById(R.id.bar_edit);
        comment.setText("Where does the rain go in a city?");
        Finger.tap(ShadowDialog.getLatestDialog().findViewById(R.id.send_tv));
        // Polls until the sendBarrage request has been recorded, before the screen is closed.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/video/sendBarrage {"));
        SchoolServerSession.answered();
        water.finish();

        // Reopening goes through the gallery again, so the like, the save and the comment must
        // come back from the server.
        SuperPlayerActivity again = watch(videos, "The water cycle");
        Finger.shown(again, again.getString(R.string.vod_saved));
        assertEquals("1", ((TextView) again.findViewById(R.id.like_tv)).getText().toString());
        // The Comments tab label now counts one comment, the one just sent.
        Finger.tap(again, "Comments 1");
        Finger.shown(again, "Where does the rain go in a city?");
    }
}

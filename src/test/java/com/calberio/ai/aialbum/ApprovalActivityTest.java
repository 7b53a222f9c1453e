/*
 * Robolectric tests of the photo approval, delete and download screens, run as teacher1 against a
 * SchoolServerSession signed in before each test and stopped after it. Screens are either built
 * straight from an intent or reached from MainActivity through Finger, and results are checked
 * against the requests the server recorded. The private button helper searches the view tree for a
 * shown, clickable view with a given id, because list rows reuse the screen's ids. firstTick uses
 * it to turn on select mode and wait for the first tick box. The download test also captures the
 * bytes written to the media store.
 */
package com.calberio.ai.aialbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.time.Duration;

/**
 * The teacher ticks a pending photo and approves it; approving with nothing ticked sends
 * nothing. In an album the teacher ticks a photo and deletes it, or, from the album's menu
 * reached from the Functions tab, downloads it into the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalActivityTest {
    /**
     * Made in signIn for each test and stopped in stop; the tests read its request log and counts.
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The first shown, clickable view with the id (the rows reuse some of the screen's ids). */
    private static View button(View view, int id) {
        // A hidden or listener-less view carrying the id is passed over, so the search goes on
        // into the rows where a usable copy sits.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE && view.hasOnClickListeners()) {
            return view;
        }
        // The search is depth first: a parent is tested before its children, which are tested in
        // index order. The first match wins, and null comes back when nothing matches, for example
        // before the rows are bound.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTickedPhotoIsApproved() {
        ApprovalActivity activity = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/album/file/page"));
        View root = activity.getWindow().getDecorView();
        // approval_tv turns on select mode, and agree_tv pressed with nothing ticked must send no
        // approval request, as the assert below checks.
        button(root, R.id.approval_tv).performClick();
        button(root, R.id.agree_tv).performClick();
        assertFalse(server.requests().contains("/mobile/album/file/approval"));

        // Rows are bound by work posted to the main looper, so each poll moves that looper on 100
        // ms before it looks for a tick box.
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button(root, R.id.iv_check) != null;
        });
        button(root, R.id.iv_check).performClick();
        button(root, R.id.agree_tv).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/album/file/approval"));
        // The recorded requests hold 4001, the id of the one pending photo, once the ticked photo
        // is approved.
        assertTrue(server.requests().contains("4001"));
    }

    /**
     * From the teacher's Functions: the albums tell of the one photo waiting, which the
     * teacher ticks and approves; read again, the albums tell of none.
     */
    @Test
    public void thePhotoWaitingIsApprovedAndTheAlbumsTellOfNoneWaiting() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        // The index shows the waiting count through album_approval_desc formatted with "1".
        Finger.shown(albums, albums.getString(R.string.album_approval_desc, "1"));
        Finger.tap(albums, "Photos to approve");
        ApprovalActivity approval = Finger.next(albums);
        Finger.tap(firstTick(approval.getWindow().getDecorView()));
        Finger.tap(button(approval.getWindow().getDecorView(), R.id.agree_tv));
        assertTrue(server.request("mobile/album/file/approval").contains("4001"));
        SchoolServerSession.answered();

        AiPhotoIndexActivity again = Finger.function(main, "AI albums");
        Finger.shown(again, "Sports day");
        // Once the photo is approved, the index opened again hides notapproval_layout.
        assertFalse(again.findViewById(R.id.notapproval_layout).isShown());
    }

    @Test
    public void theAlbumsPhotosStayWhenTheNextPageComesAndATickedOneIsDeleted() throws Exception {
        // The album id goes in as the string "301" under the "albumId" extra, not as an int.
        Intent intent = new Intent(server.context, AlbumDeleteActivity.class).putExtra("albumId", "301");
        AlbumDeleteActivity activity = Robolectric.buildActivity(AlbumDeleteActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView grid = ScreenText.find(root, RecyclerView.class);
        // getCount on the RecyclerArrayAdapter counts photos, while getItemCount on the
        // RecyclerView side counts every row. The wait below treats the two being equal as the
        // sign that no extra row is left.
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) grid.getAdapter()).getCount() > 0);
        // Scrolled to its end, the grid's "more" row asks for the second page, which the school
        // answers empty: the "more" row goes and the photos stay.
        int rows = ((RecyclerArrayAdapter<?>) grid.getAdapter()).getCount();
        // Scrolling to the last adapter position brings the trailing row into view, and that row
        // asks for the next page.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Two page requests means the first load plus the next page; with the counts equal,
            // the photos are still all there.
            return server.count("mobile/album/file/page") == 2 && grid.getAdapter().getItemCount() == rows;
        });
        assertEquals(rows, ((RecyclerArrayAdapter<?>) grid.getAdapter()).getCount());
        // The test scrolls back to the top so the first photo's tick box is bound and the search
        // can find it.
        grid.scrollToPosition(0);
        button(root, R.id.approval_tv).performClick();
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button(root, R.id.iv_check) != null;
        });
        button(root, R.id.iv_check).performClick();
        // In this screen delete_confirm_tv sends the delete for the ticked photo, 4001.
        button(root, R.id.delete_confirm_tv).performClick();
        assertTrue(server.request("mobile/album/file/delete").contains("4001"));
    }

    @Test
    public void aTickedPhotoIsDownloadedIntoTheGallery() throws Exception {
        // the gallery's first new picture, as the media store numbers it
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // registerOutputStream sends anything written to that media store uri into the in-memory
        // stream, so the saved bytes can be compared at the end.
        shadowOf(server.context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        ViewGroup cell = (ViewGroup) Finger.shown(albums, "Sports day").getParent();
        View cover = null;
        for (int i = 0; cover == null && i < cell.getChildCount(); i++) {
            cover = cell.getChildAt(i).hasOnClickListeners() ? cell.getChildAt(i) : null;
        }
        Finger.tap(cover);
        AlbumDetailActivity album = Finger.next(albums);
        Finger.tap(album.findViewById(R.id.menu_btn));
        // The album_down_photo menu entry opens AlbumDeleteActivity, the same screen as deleting;
        // there delete_confirm_tv starts the download.
        Finger.tap(album, album.getString(R.string.album_down_photo));
        AlbumDeleteActivity download = Finger.next(album);
        View root = download.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> button(root, R.id.approval_tv) != null);
        Finger.tap(button(root, R.id.approval_tv));
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button(root, R.id.iv_check) != null;
        });
        Finger.tap(button(root, R.id.iv_check));
        Finger.tap(button(root, R.id.delete_confirm_tv));

        String done = download.getString(R.string.img_save_success);
        // The img_save_success toast is awaited as the sign that the write has ended before the
        // bytes are compared.
        SchoolServerSession.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("GET /files/relay.jpg"));
        // The saved bytes must equal the file on disk byte for byte, and the log must show it was
        // fetched by GET.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/relay.jpg")), saved.toByteArray());
    }

    /** Waits until the screen shows a photo to tick, in the select mode its button turns on. */
    static View firstTick(View root) {
        // The select button may not exist until the list has loaded, so the helper waits for it
        // before tapping.
        SchoolServerSession.waitUntil(() -> button(root, R.id.approval_tv) != null);
        Finger.tap(button(root, R.id.approval_tv));
        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button(root, R.id.iv_check) != null;
        });
        return button(root, R.id.iv_check);
    }

    /**
     * From the teacher's Functions: the photo waiting for approval is approved, and the
     * approval list read again has none to tick; in Sports day a ticked photo is deleted, and the
     * album read again counts one photo fewer ("Selected 1 of 2").
     */
    @Test
    public void anApprovedPhotoLeavesTheApprovalListAndADeletedOneTheAlbum() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        Finger.tap(albums, "Photos to approve");
        ApprovalActivity approval = Finger.next(albums);
        Finger.tap(firstTick(approval.getWindow().getDecorView()));
        Finger.tap(button(approval.getWindow().getDecorView(), R.id.agree_tv));
        // The approval is sent as the ids in brackets together with state 2.
        assertTrue(server.request("mobile/album/file/approval").contains("ids=[4001], state=2"));
        SchoolServerSession.answered();
        approval.finish();
        // The page count is taken before the list is reopened, so the wait below can tell the new
        // load from the old ones.
        int asked = server.count("mobile/album/file/page");
        Finger.tap(albums, "Photos to approve");
        ApprovalActivity none = Finger.next(albums);
        View noneRoot = none.getWindow().getDecorView();
        // the list read again has come in, with no photo left to tick
        SchoolServerSession.waitUntil(() -> server.count("mobile/album/file/page") > asked && SchoolServerSession.answered());
        // With no rows, turning on select mode sends nothing new, answered still holds, and no
        // tick box appears.
        Finger.tap(button(noneRoot, R.id.approval_tv));
        assertTrue(SchoolServerSession.answered());
        assertNull(button(noneRoot, R.id.iv_check));
        none.finish();

        AlbumDetailActivity sports = AiPhotoIndexActivityTest.open(albums, "Sports day");
        Finger.tap(sports.findViewById(R.id.menu_btn));
        Finger.tap(sports, sports.getString(R.string.album_item_delete));
        AlbumDeleteActivity delete = Finger.next(sports);
        Finger.tap(firstTick(delete.getWindow().getDecorView()));
        // The album counts three photos before the delete, including 4001, which was just
        // approved; after the delete it counts two, as checked below.
        Finger.shown(delete, "Selected 1 of 3");
        Finger.tap(button(delete.getWindow().getDecorView(), R.id.delete_confirm_tv));
        assertTrue(server.request("mobile/album/file/delete").contains("ids=[4001]"));
        SchoolServerSession.answered();
        delete.finish();

        Finger.tap(sports.findViewById(R.id.menu_btn));
        Finger.tap(sports, sports.getString(R.string.album_item_delete));
        AlbumDeleteActivity again = Finger.next(sports);
        Finger.tap(firstTick(again.getWindow().getDecorView()));
        Finger.shown(again, "Selected 1 of 2");
    }
}

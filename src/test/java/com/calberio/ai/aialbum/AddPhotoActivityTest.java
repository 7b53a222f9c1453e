package com.calberio.ai.aialbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.bean.MediaBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Photos picked for an album are uploaded to cloud storage first, and the album then
 * saves them under their stored names.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        System.setProperty("calberio.uploads", folder.newFolder("uploads").getPath());
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("calberio.uploads");
    }

    /**
     * From the teacher's Functions: two pictures picked from the gallery in Science fair
     * show at their cells' size, are uploaded and saved, and its header counts three photos; the
     * newest, first in its photos ("Selected 1 of 3"), shows the picture stored at its cell's size;
     * deleted, the header and the albums read again count two.
     */
    @Test
    // pictures decoded as a device decodes them: a reply that is no picture shows none
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoUploadedToAnAlbumShowsWhenTheAlbumIsReadAgain() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        AlbumDetailActivity fair = AiPhotoIndexActivityTest.open(albums, "Science fair");
        Finger.tap(fair.findViewById(R.id.add_img));
        AddPhotoActivity add = Finger.next(fair);
        RecyclerView picked = add.findViewById(R.id.recycler);
        SchoolServerSession.waitUntil(() -> picked.getChildCount() == 1);
        for (int n = 2; n <= 3; n++) {
            Finger.tap(picked.getChildAt(picked.getChildCount() - 1).findViewById(R.id.fiv));
            DeviceGallery.allow();
            Finger.tap(add, "Picture");
            DeviceGallery.pick(add, DeviceGallery.picture(folder.newFile("volcano" + n + ".jpg"), 80, 60));
            int cells = n;
            SchoolServerSession.waitUntil(() -> picked.getAdapter().getItemCount() == cells);
        }
        fillsItsCell(picked.getChildAt(0).findViewById(R.id.fiv));
        fillsItsCell(picked.getChildAt(1).findViewById(R.id.fiv));
        Finger.tap(add.findViewById(R.id.add_tv));
        CosDSUploadActivity uploader = Finger.next(add);
        Finger.back(add, uploader);
        // the pictures went up to the storage, and the album saves them under their stored names
        ArrayList<MediaBean> stored = shadowOf(uploader).getResultIntent().getParcelableArrayListExtra("mediaList");
        assertTrue(new File(System.getProperty("calberio.uploads"), stored.get(0).getUploadPath()).isFile());
        String saved = server.request("mobile/album/file/save");
        assertTrue(saved, saved.contains("albumId=302") && saved.contains(new File(stored.get(0).getUploadPath()).getName()));
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        Finger.back(fair, add);
        Finger.shown(fair, "· 3 ");

        Finger.tap(fair.findViewById(R.id.menu_btn));
        Finger.tap(fair, fair.getString(R.string.album_item_delete));
        AlbumDeleteActivity photos = Finger.next(fair);
        View tick = ApprovalActivityTest.firstTick(photos.getWindow().getDecorView());
        ImageView picture = Finger.beside(tick, R.id.imageView);
        SchoolServerSession.waitUntil(() -> picture.getDrawable() != null);
        assertTrue(server.requests().contains("GET /mobile/" + stored.get(1).getUploadPath()));
        fillsItsCell(picture);
        Finger.tap(tick);
        Finger.shown(photos, "Selected 1 of 3");
        Finger.tap(photos.findViewById(R.id.delete_confirm_tv));
        assertTrue(server.request("mobile/album/file/delete").contains("ids=[4006]"));
        SchoolServerSession.waitUntil(() -> !photos.findViewById(R.id.delete_layout).isShown());
        Finger.tap(photos.findViewById(R.id.back_btn));
        Finger.back(fair, photos);
        Finger.shown(fair, "· 2 ");

        Finger.shown(Finger.function(main, "AI albums"), "Science fair(2 photos)");
    }

    /**
     * From Science fair's screen, a picture put in another album, picked from the album list,
     * leaves Science fair's count of photos as it was.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPutInAnotherAlbumLeavesTheOpenAlbumsCount() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AlbumDetailActivity fair = AiPhotoIndexActivityTest.open(Finger.function(main, "AI albums"), "Science fair");
        Finger.tap(fair.findViewById(R.id.add_img));
        AddPhotoActivity add = Finger.next(fair);
        Finger.tap(add.findViewById(R.id.album_select_tv));
        AlbumListActivity list = Finger.next(add);
        Finger.tap(list, "Sports day");
        Finger.back(add, list);
        RecyclerView picked = add.findViewById(R.id.recycler);
        SchoolServerSession.waitUntil(() -> picked.getChildCount() == 1);
        Finger.tap(picked.getChildAt(0).findViewById(R.id.fiv));
        DeviceGallery.allow();
        Finger.tap(add, "Picture");
        DeviceGallery.pick(add, DeviceGallery.picture(folder.newFile("relay.jpg"), 80, 60));
        SchoolServerSession.waitUntil(() -> picked.getAdapter().getItemCount() == 2);
        Finger.tap(add.findViewById(R.id.add_tv));
        Finger.back(add, Finger.next(add));
        assertTrue(server.request("mobile/album/file/save").contains("albumId=301"));
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        Finger.back(fair, add);
        Finger.shown(fair, "· 1 ");
    }

    /** The picture takes its grid cell's whole size. */
    private static void fillsItsCell(View picture) {
        View cell = picture;
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        assertEquals(cell.getWidth() + "x" + cell.getHeight(), picture.getWidth() + "x" + picture.getHeight());
    }
}

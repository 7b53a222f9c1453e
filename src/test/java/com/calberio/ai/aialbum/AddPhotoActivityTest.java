package com.calberio.ai.aialbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Job 45: photos picked for an album are uploaded to cloud storage first, and the album then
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

    @Test
    public void picturesAreUploadedThenSavedToTheAlbum() throws Exception {
        File file = folder.newFile("relay.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = LocalMedia.generateLocalMedia(file.getPath(), "image/jpeg");
        media.setRealPath(file.getPath());
        media.setFileName("relay.jpg");
        MediaBean bean = new MediaBean();
        bean.setLocalMedia(media);
        bean.setFileType(1);
        bean.setFileName("relay.jpg");
        ArrayList<MediaBean> picked = new ArrayList<>();
        picked.add(bean);

        Intent intent = new Intent(server.context, AddPhotoActivity.class)
                .putExtra("mediaList", picked).putExtra("name", "Sports day").putExtra("ablumId", "301");
        AddPhotoActivity activity = Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
        activity.findViewById(R.id.add_tv).performClick();
        Intent upload = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CosDSUploadActivity.class.getName(), upload.getComponent().getClassName());

        Activity uploader = Robolectric.buildActivity(CosDSUploadActivity.class, upload).setup().get();
        SchoolServerSession.waitUntil(uploader::isFinishing);
        Intent uploaded = shadowOf(uploader).getResultIntent();
        ArrayList<MediaBean> stored = uploaded.getParcelableArrayListExtra("mediaList");
        assertTrue(new File(System.getProperty("calberio.uploads"), stored.get(0).getUploadPath()).isFile());

        shadowOf(activity).receiveResult(upload, Activity.RESULT_OK, uploaded);
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/album/file/save"));
        assertTrue(server.requests().contains(new File(stored.get(0).getUploadPath()).getName()));
        assertTrue(server.requests().contains("301"));
    }

    /**
     * Job 45 from the teacher's Functions: a picture picked from the gallery in Science fair is
     * uploaded and saved, and the album read again holds one photo more ("Selected 1 of 2").
     */
    @Test
    public void aPhotoUploadedToAnAlbumShowsWhenTheAlbumIsReadAgain() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        AlbumDetailActivity fair = AiPhotoIndexActivityTest.open(albums, "Science fair");
        Finger.tap(fair.findViewById(R.id.add_img));
        AddPhotoActivity add = Finger.next(fair);
        RecyclerView picked = add.findViewById(R.id.recycler);
        SchoolServerSession.waitUntil(() -> picked.getChildCount() == 1);
        Finger.tap(picked.getChildAt(0).findViewById(R.id.fiv));
        DeviceGallery.allow();
        // the choice of camera, video or picture is a bottom sheet with no size yet (s2sheets lays it out): its item is clicked
        ScreenText.inShownDialog(R.id.dialog_picture).performClick();
        DeviceGallery.pick(add, DeviceGallery.picture(folder.newFile("volcano2.jpg"), 80, 60));
        SchoolServerSession.waitUntil(() -> picked.getAdapter().getItemCount() == 2);
        Finger.tap(add.findViewById(R.id.add_tv));
        Activity uploader = Finger.next(add);
        Finger.back(add, uploader);
        assertTrue(server.request("mobile/album/file/save").contains("albumId=302"));
        Finger.tap(Finger.view(add, R.id.confirm_btn));

        Finger.tap(fair.findViewById(R.id.menu_btn));
        Finger.tap(fair, fair.getString(R.string.album_item_delete));
        AlbumDeleteActivity photos = Finger.next(fair);
        Finger.tap(ApprovalActivityTest.firstTick(photos.getWindow().getDecorView()));
        Finger.shown(photos, "Selected 1 of 2");
    }
}

/*
 * Robolectric tests drive the two upload activities with a one-photo media list and read back the
 * list each activity returns to its caller. Before each test a teacher is signed in and the system
 * property "calberio.uploads" is pointed at a fresh temporary folder. After each test the session
 * is stopped and the property is cleared. photo builds the list from a real JPEG on disk, and
 * resultOf waits for the activity to finish and returns its "mediaList" result. The asserts check
 * the request paths the server session recorded, and that the returned name or key resolves to a
 * file inside that folder.
 */
package com.calberio.ai.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The attachment uploads. A picked photo goes to the school server as base64, or to
 * cloud storage with the temporary key; either way the file lands in this machine's upload
 * folder and the caller gets the name it was stored under.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards, so a file left by
     * one test can never satisfy another test's isFile check.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;
    private File uploads;

    @Before
    public void signIn() throws Exception {
        uploads = folder.newFolder("uploads");
        // Set before the session is created and cleared in stop, so each test looks for its
        // uploads under its own folder only.
        System.setProperty("calberio.uploads", uploads.getPath());
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("calberio.uploads");
    }

    /**
     * Writes a real 60x40 green JPEG so the upload has readable image bytes. type becomes the
     * bean's media type: 1 for the photo here, and 2 where a test adds a video.
     */
    private ArrayList<MediaBean> photo(int type) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so photo can be called at
        // most once per test.
        File file = folder.newFile("sports.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = LocalMedia.generateLocalMedia(file.getPath(), "image/jpeg");
        media.setRealPath(file.getPath());
        MediaBean bean = new MediaBean();
        bean.setLocalMedia(media);
        bean.setMediaType(type);
        ArrayList<MediaBean> list = new ArrayList<>();
        list.add(bean);
        return list;
    }

    private static ArrayList<MediaBean> resultOf(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // The result code and intent are read only once isFinishing holds, so the values read are
        // the ones the activity set when it finished.
        SchoolServerSession.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableArrayListExtra("mediaList");
    }

    @Test
    public void aPhotoIsPostedAsBase64AndNamedBack() throws Exception {
        Intent intent = new Intent(server.context, Base64UploadActivity.class).putExtra("mediaList", photo(1));
        Activity activity = Robolectric.buildActivity(Base64UploadActivity.class, intent).setup().get();

        ArrayList<MediaBean> result = resultOf(activity);
        assertTrue(server.requests().contains("/mobile/uploadfile"));
        String name = result.get(0).getUploadName();
        assertFalse(name.isEmpty());
        // The returned name is relative to the uploads folder, and resolving it there must give an
        // existing file, not a directory.
        assertTrue(new File(uploads, name).isFile());
    }

    /** A video picked beside the photo is not posted here, and the photo's name still comes back. */
    @Test
    public void aVideoBesideThePhotoLeavesTheResultComplete() throws Exception {
        ArrayList<MediaBean> media = photo(1);
        MediaBean video = new MediaBean();
        // The video reuses the photo's LocalMedia, so the two entries differ only in their media
        // type.
        video.setLocalMedia(media.get(0).getLocalMedia());
        video.setMediaType(2);
        media.add(video);
        Intent intent = new Intent(server.context, Base64UploadActivity.class).putExtra("mediaList", media);
        Activity activity = Robolectric.buildActivity(Base64UploadActivity.class, intent).setup().get();

        // Only entry 0, the photo, is checked: a non-empty name shows that the video entry did not
        // keep the photo's result from being filled in.
        assertFalse(resultOf(activity).get(0).getUploadName().isEmpty());
    }

    @Test
    public void aPhotoGoesToCloudStorageWithTheTemporaryKey() throws Exception {
        Intent intent = new Intent(server.context, CosDSUploadActivity.class).putExtra("mediaList", photo(1));
        Activity activity = Robolectric.buildActivity(CosDSUploadActivity.class, intent).setup().get();

        ArrayList<MediaBean> result = resultOf(activity);
        assertTrue(server.requests().contains("/app/sample-res/api/cos_tmp_token"));
        String key = result.get(0).getUploadPath();
        // The key already begins with "uploads/" and is resolved against the uploads folder
        // itself, so the stored file sits one directory deeper than the Base64 upload's file.
        assertTrue(key.startsWith("uploads/"));
        assertTrue(new File(uploads, key).isFile());
    }

    @Test
    public void nothingToUploadSendsNothing() {
        Intent intent = new Intent(server.context, Base64UploadActivity.class).putExtra("mediaList", new ArrayList<MediaBean>());
        // setup() runs the activity's create, start and resume; with an empty list the upload path
        // must not appear among the recorded requests.
        Robolectric.buildActivity(Base64UploadActivity.class, intent).setup();
        assertFalse(server.requests().contains("/mobile/uploadfile"));
    }
}

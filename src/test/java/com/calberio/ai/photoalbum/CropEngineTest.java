/*
 * Runs the two crop engines against a Picker fragment hosted in a plain FragmentActivity. Each
 * result is read straight after onStartCrop returns, from the code and intent that reached the
 * fragment's onActivityResult. Crop.getOutput and Crop.getError pull the output file or the error
 * from that intent. Input photos are solid red JPEGs written to a TemporaryFolder. A file that was
 * never written stands for a picture that is gone.
 */
package com.calberio.ai.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calberio.ai.photoalbum.cropimg.CropEngine;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.luck.picture.lib.config.Crop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The crop step of the pickers (avatars, covers, backgrounds): the avatar crop is the centred
 * square, the picture crop keeps the whole picture, and a picture that is gone comes back to the
 * picker as a crop error.
 */
@RunWith(RobolectricTestRunner.class)
public class CropEngineTest {
    /**
     * Gives each test fresh files and removes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each delivery overwrites the last result, so a reused picker always shows the latest crop.
     */
    public static class Picker extends Fragment {
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private Picker picker() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Picker picker = new Picker();
        // commitNow adds the fragment at once, so it is attached before any crop reports back to
        // it.
        activity.getSupportFragmentManager().beginTransaction().add(picker, "picker").commitNow();
        return picker;
    }

    private Uri photo(int width, int height) throws Exception {
        File file = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap output(Picker picker) {
        // assertNotNull fails with a plain message when no output came back, instead of failing on
        // a null path.
        Uri uri = Crop.getOutput(picker.data);
        assertNotNull(uri);
        return BitmapFactory.decodeFile(uri.getPath());
    }

    @Test
    public void theAvatarCropIsSquareAndThePictureCropWhole() throws Exception {
        Picker picker = picker();
        // The 80×50 photo must come out as the centred 50×50 square, the shorter side. The message
        // carries the crop error if the result code is wrong.
        new CropEngine().onStartCrop(picker, photo(80, 50), Uri.fromFile(folder.newFile()), null, Crop.REQUEST_CROP);
        assertEquals(String.valueOf(Crop.getError(picker.data)), Activity.RESULT_OK, picker.resultCode);
        Bitmap square = output(picker);
        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());

        // The same picker is reused. The picture crop must keep all of 80×50.
        new ImageCropEngine().onStartCrop(picker, photo(80, 50), Uri.fromFile(folder.newFile()), null, Crop.REQUEST_CROP);
        Bitmap whole = output(picker);
        assertEquals(80, whole.getWidth());
        assertEquals(50, whole.getHeight());
    }

    @Test
    public void aMissingPictureIsACropError() throws Exception {
        Picker picker = picker();
        // The file is named but never created, so the input points to nothing.
        File gone = new File(folder.getRoot(), "deleted.jpg");
        new CropEngine().onStartCrop(picker, Uri.fromFile(gone), Uri.fromFile(folder.newFile()), null, Crop.REQUEST_CROP);
        // The error must come back as RESULT_CROP_ERROR with an error in the intent, not as a
        // plain cancel.
        assertEquals(Crop.RESULT_CROP_ERROR, picker.resultCode);
        assertNotNull(Crop.getError(picker.data));
    }
}

package com.calberio.ai.photoalbum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calberio.ai.SchoolServerSession;
import com.luck.picture.lib.utils.DoubleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's gallery for the tests: the system picker that PictureSelector opens answers with a
 * picture's media-store Uri, and the media store gives the picture's file, as on a device.
 */
public class DeviceGallery extends ContentProvider {
    private static final List<String> files = new ArrayList<>();

    /** A picture of the given size written to the file. */
    public static File picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Lets the picker open on the next tap: the gallery may be read, and the picker's guard against
     * a second tap within 600 ms forgets the taps of earlier tests (its clock restarts with each).
     */
    public static void allow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        Field lastTap = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, -3_600_000);
    }

    /** The user picks the pictures in the system picker that the activity opened (past the app's own screens started for a result). */
    public static void pick(Activity activity, File... pictures) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(DeviceGallery.class).create(info);
        Intent[] picker = new Intent[1];
        SchoolServerSession.waitUntil(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            picker[0] = started != null && started.requestCode >= 0 && started.intent.getComponent() == null ? started.intent : picker[0];
            return picker[0] != null;
        });
        Intent picked = new Intent();
        for (File picture : pictures) {
            files.add(picture.getPath());
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() - 1));
            if (picked.getData() == null) {
                picked.setData(uri);
            } else {
                // more than one picture comes as the result's clip data, as from a device's picker
                if (picked.getClipData() == null) {
                    picked.setClipData(ClipData.newRawUri(null, picked.getData()));
                }
                picked.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(activity).receiveResult(picker[0], Activity.RESULT_OK, picked);
    }

    private static File file(Uri uri) {
        String id = uri.getLastPathSegment();
        return id.matches("\\d+") ? new File(files.get(Integer.parseInt(id))) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        if (file(uri) != null) {
            cursor.addRow(new Object[]{file(uri).getPath()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

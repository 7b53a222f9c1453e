/*
 * Holds the photo picker's shared static selection state, along with image helpers. selectedPaths
 * collects the files chosen in PhotoAlbumChildActivity, up to maxSelection. loadCompressedBitmap
 * decodes a file at a reduced power-of-two scale and rotates it upright from its EXIF orientation.
 * It then appends a JPEG, Base64 and DialogUtils.encode string of that bitmap to encodedImages,
 * and returns the bitmap.
 */
package com.calberio.ai.photoalbum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import com.utilslibrary.DialogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoUtils {
    public static boolean showHint = true;

    public static List<Bitmap> bitmaps = new ArrayList<>();
    public static List<String> selectedPaths = new ArrayList<>();
    public static List<String> encodedImages = new ArrayList<>();
    public static int selectedCount = 0;
    public static int maxSelection = 10;

    /**
     * Maps the EXIF orientation to 180, 90 or 270 degrees. It returns 0 for normal, for any other
     * value such as a mirrored orientation, and when reading fails.
     */
    public static int getExifRotation(String imgPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imgPath);
            int orientation =exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                return 180;
            }
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                return 90;
            }
            if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap loadCompressedBitmap(String imagePath, boolean needEncode) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(imagePath)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the stream has to be reopened below for the
        // real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(in, null, options);
        in.close();

        // Smallest power-of-two scale that keeps both sides within 2000 px
        int i = 0;
        // For example, 4500×3000 fails at i=1 (2250 wide) and passes at i=2 (1125×750), giving
        // inSampleSize 4. A 1920×1080 image stays at 1.
        while (true){
            if(options.outWidth >> i <= 2000 && options.outHeight >> i <= 2000){
                break;
            }
            i++;
        }
        in = new BufferedInputStream(new FileInputStream(new File(imagePath)));
        options.inSampleSize = (int)Math.pow(2.0D, (double)i);
        options.inJustDecodeBounds = false;
        Bitmap decodedBitmap;
        try {
            decodedBitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // A file the decoder cannot read ends up here as an IOException. Its unknown bounds of -1
        // had already ended the loop at scale 1.
        if (decodedBitmap == null) {
            throw new IOException("Unable to decode image: " + imagePath);
        }

        int rotate = getExifRotation(imagePath);
        if (rotate != 0) {
            Matrix m = new Matrix();
            int oWidth = decodedBitmap.getWidth();
            int oHeight = decodedBitmap.getHeight();
            m.setRotate(rotate);
            // createBitmap applies the rotation and fits the result to its new bounds, so a 90 or
            // 270 turn swaps width and height.
            decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, oWidth, oHeight, m,
                    true);
        }



        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The encoded copy uses quality 70, lower than the 90 in FileUtils.saveBitmap. The
        // returned bitmap itself is not recompressed.
        decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imgBytes = baos.toByteArray();
        String encoded = DialogUtils.encode(Base64.encodeToString(imgBytes, Base64.DEFAULT));
        // encodedImages only grows here, and each call adds exactly one entry.
        encodedImages.add(encoded);


        return decodedBitmap;


    }
}

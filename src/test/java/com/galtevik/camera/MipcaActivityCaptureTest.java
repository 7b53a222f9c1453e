/*
 * Draws a QR code into a PNG with ZXing, decodes it with MipcaActivityCapture's file decoder, and
 * hands the result to the decode handler of a scanner started with getLoginName set. A plain white
 * picture must decode to null, and the teacher1 code must come back as the activity's OK result.
 * Native graphics mode is used so that Bitmap pixels and PNG compression really run.
 */
package com.galtevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A QR code read from a picture on the scanner screen; in sign-in mode the code's text goes
 * back as the account name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MipcaActivityCaptureTest {

    private static File picture(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // With null text the picture stays plain white. Otherwise each pixel is black where
        // QRCodeWriter's 300x300 matrix is set, so the code fills the whole bitmap.
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // The file is a temporary PNG at quality 100, and its path is what decodeQrFromFile reads.
        File file = File.createTempFile("scan", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void theCodeInAPictureGoesBackAsTheAccountName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a phone on silent: no beep on a scan
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class).putExtra("getLoginName", true);
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();

        // The blank picture must decode to null before the real code is tried.
        assertNull(scanner.decodeQrFromFile(picture(null).getPath()));
        Result result = scanner.decodeQrFromFile(picture("teacher1").getPath());
        scanner.handleDecodeResult(result, null);

        // With getLoginName set, the code's text comes back in the result extra named result.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("teacher1", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }
}

/*
 * Drives the scan loop between the main thread and a decode thread. The constructor sets ZXing
 * hints, starts a HandlerThread, starts preview and asks for the first frame. CameraManager
 * delivers each frame to decodeHandler; decode runs on that thread and posts SUCCEEDED or FAILED
 * back to this handler on the main looper, which hands the result on and stops, or asks for
 * another frame. The running flag gates the loop: restartPreviewAndDecode resumes it, and
 * quitSynchronously ends it together with the thread.
 */
package com.galtevik.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calberio.ai.account.QrAccountActivity;
import com.galtevik.camera.CameraManager;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Runs the scan on the scanner's screen: preview frames are decoded one at a time on a thread of
 * their own; a frame that holds a code goes to the screen's handleDecodeResult (handleDecode on
 * the account QR screen), one that doesn't asks for the next frame.
 */
public class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final int SUCCEEDED = 2;
    private static final int FAILED = 3;

    private final Consumer<Result> onResult;
    private final Runnable drawViewfinder;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set only by restartPreviewAndDecode; once a result arrives or quitSynchronously runs, any
     * late SUCCEEDED or FAILED message is dropped.
     */
    private boolean running;

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this(result -> activity.handleDecodeResult(result, null), activity::drawViewfinder, decodeFormats, characterSet);
    }

    public CaptureActivityHandler(QrAccountActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this(result -> activity.handleDecode(result, null), activity::drawViewfinder, decodeFormats, characterSet);
    }

    private CaptureActivityHandler(Consumer<Result> onResult, Runnable drawViewfinder, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Main looper, so handleMessage and the result callback run on the UI thread whichever
        // thread builds this object.
        super(Looper.getMainLooper());
        this.onResult = onResult;
        this.drawViewfinder = drawViewfinder;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // With neither formats nor a character set, the hints are null rather than an empty map.
        reader.setHints(hints.isEmpty() ? null : hints);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Its looper takes one message at a time, so frames are decoded one after another, off the
        // main thread.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        CameraManager.getInstance().startPreview();
        // startPreview has to run first, because requestPreviewFrame does nothing unless preview
        // is running.
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Decodes the whole frame, not a crop, with the size CameraManager sent in arg1 and
            // arg2.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every frame, whether or not decoding threw.
            reader.reset();
        }
        // Goes back to the main looper; on FAILED the object is null.
        obtainMessage(result != null ? SUCCEEDED : FAILED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
            case SUCCEEDED:
                running = false;
                onResult.accept((Result) msg.obj);
                break;
            case FAILED:
                // Asks for exactly one more frame, so the loop ends once a code is found until
                // restartPreviewAndDecode runs.
                CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
                break;
        }
    }

    /** Starts decoding again, after a result was handled. */
    public void restartPreviewAndDecode() {
        running = true;
        CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
        CameraManager.getInstance().requestAutoFocus();
        drawViewfinder.run();
    }

    public void quitSynchronously() {
        running = false;
        CameraManager.getInstance().stopPreview();
        // Waits at most 500 ms for the decode thread; a message it posts after the removals below
        // is still dropped, since running is already false.
        decodeThread.quit();
        try {
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(SUCCEEDED);
        removeMessages(FAILED);
    }
}

/*
 * Holds one process-wide camera for the scanner. init creates the single instance once, and
 * getInstance and get both return null until it has run. openDriver opens a camera and attaches it
 * to a surface, startPreview and stopPreview keep the previewing flag in step, and frame and focus
 * requests act only while preview runs. closeDriver stops preview before releasing, then clears
 * the camera so a later openDriver opens one afresh.
 */
package com.galtevik.camera;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera the scanner previews and decodes from: opened on the facing asked for (0 back,
 * 1 front), shown on the scanner's surface, and asked for single preview frames and focus.
 */
public class CameraManager {

    private static CameraManager instance;
    private final Application application;
    private Camera camera;
    /**
     * True between startPreview and stopPreview; it keeps starts and stops from repeating and
     * gates frame and focus requests.
     */
    private boolean previewing;

    private CameraManager(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new CameraManager(application);
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public static CameraManager get() {
        return instance;
    }

    public void openDriver(SurfaceHolder holder, int facing) throws IOException {
        // A second call while a camera is open does nothing, even with another holder or facing.
        if (camera == null) {
            // Stays 0 when no camera matches, so the first camera opens; facing 1 on a device with
            // only a back camera opens camera 0.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                // Any facing other than 1 matches the first camera that is not front-facing.
                if ((facing == 1) == (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            if (camera == null) {
                throw new IOException("no camera");
            }
            // Rotates the shown preview by 90 degrees; the frames handed out by
            // requestPreviewFrame are not rotated by this.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Drops a pending one-shot request so no frame reaches a handler after preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame is sent to handler as message what, with width and height. */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // One-shot: each call yields at most one frame, with its width in arg1, its height in
            // arg2 and the bytes in obj, so the caller must ask again for every further frame.
            camera.setOneShotPreviewCallback((data, cam) -> {
                Camera.Size size = cam.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            });
        }
    }

    public void requestAutoFocus() {
        if (camera != null && previewing) {
            try {
                // The focus outcome is ignored, and a RuntimeException from autoFocus is only
                // logged.
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}

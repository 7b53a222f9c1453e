package com.calberio.ai.takepictures;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the camera preview size that best fits a view.
 */
public class CameraHelper {
    private static final CameraHelper INSTANCE = new CameraHelper();

    public static CameraHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The size whose aspect ratio is nearest the view's, then whose area is nearest; with portrait
     * set the camera's landscape sizes are compared turned. Null for an empty list.
     */
    public Camera.Size chooseClosestSize(int viewWidth, int viewHeight, List<Camera.Size> sizes, boolean portrait) {
        if (sizes == null || sizes.isEmpty() || viewWidth <= 0 || viewHeight <= 0) {
            return sizes == null || sizes.isEmpty() ? null : sizes.get(0);
        }
        double ratio = (double) viewWidth / viewHeight;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE, bestAreaDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int w = portrait ? size.height : size.width;
            int h = portrait ? size.width : size.height;
            double ratioDiff = Math.abs((double) w / h - ratio);
            double areaDiff = Math.abs((double) w * h - (double) viewWidth * viewHeight);
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }
}

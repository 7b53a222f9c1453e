/*
 * Keeps two matrices for an ImageView. baseMatrix fits the drawable into the view, and suppMatrix
 * holds the user's zoom and pan; drawMatrix is base followed by supp. Every touch goes to a scale
 * detector and a gesture detector. Pinch, double tap and drag change suppMatrix, and each change
 * goes through apply, which pulls the picture back over the view and installs the product. update
 * and any change of view size refit the picture and drop the zoom.
 */
package com.calberio.ai.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the picture is fitted to the view, pinch or double tap zooms it
 * (1x to 3x), a drag moves the zoomed picture, and a single tap goes to the OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;
    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // getScale is 1 when the picture is fitted. A zoomed picture snaps back to the
                // fit, and an unzoomed one zooms to 2x (3 / 1.5) around the tap.
                if (getScale() > 1f) {
                    suppMatrix.reset();
                    apply();
                } else {
                    zoomBy(MAX_SCALE / 1.5f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At 1x a drag is left unhandled, so the fitted picture never moves.
                if (getScale() <= 1f) {
                    return false;
                }
                // dx and dy are how far the finger moved back from the previous event, so the
                // picture moves by their negation; apply then clamps it.
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /** Fits a new picture to the view at 1x. */
    public void update() {
        Drawable d = imageView.getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        // Before layout the view has zero size, and a drawable may report no intrinsic size. In
        // those cases baseMatrix stays identity until a later size change calls update again.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /**
     * Reads only suppMatrix's x scale. The zoom is always uniform, so this is the zoom over the
     * fit: 1 when fitted, up to 3.
     */
    public float getScale() {
        float[] v = new float[9];
        suppMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float x, float y) {
        float scale = getScale();
        // Clamps the wanted scale to 1..3 and scales by the ratio around the focus. For example,
        // at 2.5 a factor of 1.5 wants 3.75, gets 3, and scales by 1.2.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, x, y);
        apply();
    }

    private void apply() {
        Drawable d = imageView.getDrawable();
        if (d != null) {
            // Keep the zoomed picture over the view: no gap at an edge it covers.
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = fit(rect.left, rect.right, imageView.getWidth());
            float dy = fit(rect.top, rect.bottom, imageView.getHeight());
            // The correction goes into suppMatrix, not only into drawMatrix, so later pans and
            // zooms start from the corrected place; drawMatrix is rebuilt from it below.
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * Shift along one axis for a picture spanning start..end in a view of the given size. A
     * picture no longer than the view is centred: start 100, length 400 and size 1080 shift by
     * 240, to start at 340. A longer one is pulled so its gap closes: start 20 shifts by -20, and
     * end 900 in 1080 shifts by 180.
     */
    private static float fit(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Decided once per gesture, at the first touch: at 1x the parent may still take the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // A zoomed picture keeps the drag from the pager around it.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of width or height refits; a move alone keeps the current zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}

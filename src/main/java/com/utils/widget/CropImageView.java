/*
 * Shows a bitmap through a single Matrix under a square frame centred in the view. resetMatrix
 * scales the image to just cover the frame; drags and pinches change the matrix, and fitFrame then
 * pulls it back so the image still covers the frame. onDraw draws through the matrix, darkens
 * everything outside the frame and outlines the frame. getCropImage inverts the matrix to map the
 * frame into bitmap pixels and copies that region. The frame is recomputed only by setBitmap and
 * onSizeChanged, both through resetMatrix.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 方形裁剪：中间是裁剪框（边长为宽高中较小者减去 padding），图片可以拖动、双指缩放，始终盖满裁剪框；
 * getCropImage 取出框内的那块图片
 */
public class CropImageView extends View {

    /**
     * While null, the view ignores touches, draws nothing and getCropImage returns null.
     */
    private Bitmap bitmap;
    private int padding;
    /**
     * Maps bitmap pixels to view coordinates. Every read and write of it is wrapped in
     * synchronized(matrix).
     */
    private final Matrix matrix = new Matrix();
    /**
     * The crop square in view coordinates, set only by updateFrame.
     */
    private final RectF frame = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    /**
     * The previous pointer position; each MOVE translates by the distance from it.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        // A pinch scales about the fingers' focus, then fitFrame restores full cover, so pinching
        // in stops at the size where the image just covers the frame.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                fitFrame();
                invalidate();
                return true;
            }
        });
    }

    /**
     * 设置要裁剪的图片
     *
     * @param padding 裁剪框比视图短边小多少（px）
     */
    public void setBitmap(Bitmap bitmap, int padding) {
        // Recomputes the frame for the new padding and re-fits the image, so any earlier drag or
        // zoom is dropped.
        this.bitmap = bitmap;
        this.padding = padding;
        resetMatrix();
        invalidate();
    }

    /** 裁剪框里的图片（没有图片时为 null） */
    public Bitmap getCropImage() {
        Bitmap source = bitmap;
        if (source == null || frame.isEmpty()) {
            return null;
        }
        // The inverse takes view coordinates back to bitmap pixels.
        Matrix inverse = new Matrix();
        synchronized (matrix) {
            matrix.invert(inverse);
        }
        RectF rect = new RectF(frame);
        inverse.mapRect(rect);
        // Rounded edges are clamped to the bitmap so createBitmap gets an in-range region.
        int left = Math.max(0, Math.round(rect.left));
        int top = Math.max(0, Math.round(rect.top));
        int right = Math.min(source.getWidth(), Math.round(rect.right));
        int bottom = Math.min(source.getHeight(), Math.round(rect.bottom));
        // A frame that misses the bitmap entirely leaves nothing to copy.
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void updateFrame() {
        // Side is the shorter view edge minus padding, floored at 0. For 1080x1920 with padding
        // 100 the side is 980, so the frame starts at 50, 470. A padding larger than the short
        // edge gives an empty frame.
        float side = Math.max(0, Math.min(getWidth(), getHeight()) - padding);
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        frame.set(left, top, left + side, top + side);
    }

    /** 图片缩放到刚好盖满裁剪框并居中 */
    private void resetMatrix() {
        updateFrame();
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        synchronized (matrix) {
            // The larger of the two ratios makes the image cover the frame. For a 980 frame and a
            // 2000x1000 bitmap the scale is max(0.49, 0.98) = 0.98, giving 1960x980, then it is
            // centred on the frame.
            float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2,
                    frame.centerY() - bitmap.getHeight() * scale / 2);
        }
    }

    /** 拖动或缩放后让图片仍盖满裁剪框 */
    private void fitFrame() {
        if (bitmap == null) {
            return;
        }
        synchronized (matrix) {
            RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
            // After zooming out, the image is scaled back up about the frame's centre and
            // re-mapped before the edge checks.
            if (image.width() < frame.width() || image.height() < frame.height()) {
                float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
                matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
                image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(image);
            }
            float dx = 0;
            float dy = 0;
            // Once the image is at least as big as the frame, at most one side per axis can show a
            // gap, so each axis needs only one shift.
            if (image.left > frame.left) dx = frame.left - image.left;
            if (image.right < frame.right) dx = frame.right - image.right;
            if (image.top > frame.top) dy = frame.top - image.top;
            if (image.bottom < frame.bottom) dy = frame.bottom - image.bottom;
            matrix.postTranslate(dx, dy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // The scale detector sees every event first, so isInProgress below reflects the current
        // gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag moves the image only with one finger and no pinch running, but the last
                // position is updated on every MOVE so the next drag does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    synchronized (matrix) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    }
                    fitFrame();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一个手指后，以剩下的手指为拖动起点
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Returning true claims the whole gesture, so MOVE and POINTER_UP events keep arriving.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        synchronized (matrix) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        maskPath.reset();
        // Even-odd filling turns the frame, nested inside the full-view rectangle, into a hole, so
        // the mask darkens only the outside.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addRect(frame, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}

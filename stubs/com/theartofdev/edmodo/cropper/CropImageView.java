// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): shows a picture with a crop frame that is moved by dragging inside and resized by dragging a corner.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * One View draws both the picture and the frame here. The library's view is a FrameLayout holding
 * an image view and a separate crop overlay, and offers rotation, flipping, aspect-ratio locking
 * and an oval shape, which this stub lacks.
 */
public class CropImageView extends View {
    public enum Guidelines {OFF, ON_TOUCH, ON}

    /** What a crop gives back: the written picture's Uri, or the error. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF image = new RectF();
    private final RectF frame = new RectF();
    private final float touchSlop;
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int corner = -1;
    private boolean touching;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = 24 * context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        frame.setEmpty();
        requestLayout();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        frame.setEmpty();
    }

    private void fit() {
        if (bitmap == null || getWidth() == 0 || !frame.isEmpty()) return;
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        frame.set(image);
        frame.inset(w * 0.1f, h * 0.1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        fit();
        canvas.drawBitmap(bitmap, null, image, null);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        shade.addRect(frame, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(shade, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(touchSlop / 8);
        canvas.drawRect(frame, paint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3, y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || frame.isEmpty()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                corner = -1;
                // Only the four corners resize the frame here, and a press elsewhere inside it
                // moves the whole frame; the library also lets each edge be dragged on its own and
                // snaps the frame to the picture's edges.
                float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - corners[i][0]) < touchSlop && Math.abs(y - corners[i][1]) < touchSlop) corner = i;
                }
                if (corner < 0 && !frame.contains(x, y)) {
                    touching = false;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                if (corner < 0) {
                    dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, dx));
                    dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else {
                    float min = touchSlop * 2;
                    if (corner % 2 == 0) frame.left = Math.max(image.left, Math.min(frame.right - min, x));
                    else frame.right = Math.min(image.right, Math.max(frame.left + min, x));
                    if (corner < 2) frame.top = Math.max(image.top, Math.min(frame.bottom - min, y));
                    else frame.bottom = Math.min(image.bottom, Math.max(frame.top + min, y));
                }
                break;
            default:
                touching = false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** The part of the picture inside the crop frame, at the picture's own resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        fit();
        if (frame.isEmpty()) return bitmap;
        // The crop is scaled back only to this bitmap's size, not to the source file's, so a
        // picture sampled down on load comes out at that reduced resolution.
        float scale = bitmap.getWidth() / image.width();
        int left = Math.max(0, Math.round((frame.left - image.left) * scale));
        int top = Math.max(0, Math.round((frame.top - image.top) * scale));
        int width = Math.min(bitmap.getWidth() - left, Math.max(1, Math.round(frame.width() * scale)));
        int height = Math.min(bitmap.getHeight() - top, Math.max(1, Math.round(frame.height() * scale)));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }
}

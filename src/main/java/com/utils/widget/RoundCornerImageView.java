/*
 * Clips the image to a rounded rectangle before the normal draw. rounds sets one radius, and the
 * four corner flags choose which corners use it.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 圆角图片：按 setRounds 的半径（px）裁剪指定的角
 * <p>
 * 没有单独指定哪个角时四个角都是圆角。
 */
public class RoundCornerImageView extends AppCompatImageView {

    private float rounds = 0;
    private boolean leftUp;
    private boolean rightUp;
    private boolean leftDown;
    private boolean rightDown;

    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 圆角半径 px */
    public void setRounds(float rounds) {
        this.rounds = rounds;
        invalidate();
    }

    public void setAllRounds(boolean all) {
        leftUp = rightUp = leftDown = rightDown = all;
        invalidate();
    }

    public void setLeftUp(boolean leftUp) {
        this.leftUp = leftUp;
        invalidate();
    }

    public void setRightUp(boolean rightUp) {
        this.rightUp = rightUp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of zero or less skips clipping and draws the plain image.
        if (rounds <= 0) {
            super.onDraw(canvas);
            return;
        }
        // When no flag is set, all four corners are rounded.
        boolean any = leftUp || rightUp || leftDown || rightDown;
        float lu = !any || leftUp ? rounds : 0;
        float ru = !any || rightUp ? rounds : 0;
        float rd = !any || rightDown ? rounds : 0;
        float ld = !any || leftDown ? rounds : 0;
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        // Radii go in x,y pairs clockwise from top-left: top-left, top-right, bottom-right,
        // bottom-left.
        path.addRoundRect(rect, new float[]{lu, lu, ru, ru, rd, rd, ld, ld}, Path.Direction.CW);
        // Saving and restoring keeps the clip from reaching anything drawn after the image.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

/*
 * Static drawing helpers shared by the custom month and week views, which pass each cell's origin
 * and size so every shape is centered on its cell.
 */
package com.utils.widget.calendarview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.haibin.calendarview.Calendar;

/**
 * 自定义月视图 / 周视图共用的画法：选中日期画成圆或连续的色带，日期数字居中
 */
final class DayPainter {

    private DayPainter() {
    }

    /**
     * 画选中标记：前后都选中时画满格的色带，只连前一天或后一天时半边是方的，单独一天画圆
     */
    static void drawSelected(Canvas canvas, Paint paint, int x, int y, int width, int height,
                             boolean selectedPre, boolean selectedNext) {
        float cx = x + width / 2f;
        float cy = y + height / 2f;
        // Leaves a gap of 4 inside the smaller side: a 100 by 80 cell gives radius 36, centered at
        // (50, 40) from the cell origin.
        float radius = Math.min(width, height) / 2f - 4;
        if (selectedPre) {
            // Each half-rectangle spans the circle's height from a cell edge to the center, so
            // with both neighbours selected the band crosses the whole cell and meets the bands in
            // the cells next to it.
            canvas.drawRect(x, cy - radius, cx, cy + radius, paint);
        }
        if (selectedNext) {
            canvas.drawRect(cx, cy - radius, x + width, cy + radius, paint);
        }
        canvas.drawOval(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
    }

    /** 有标记的日期：数字下方画一个小点 */
    static void drawScheme(Canvas canvas, Paint paint, int x, int y, int width, int height) {
        // The dot sits a sixth of the height above the bottom with radius height/16: in an 80-high
        // cell its center is at y + 66.67 and its radius is 5.
        canvas.drawCircle(x + width / 2f, y + height - height / 6f, height / 16f, paint);
    }

    /** 画日期数字：选中、今天、本月、非本月各用各的颜色 */
    static void drawText(Canvas canvas, Calendar calendar, int x, int y, int width, float baseLine,
                         boolean isSelected, Paint selectPaint, Paint curDayPaint,
                         Paint curMonthPaint, Paint otherMonthPaint) {
        // Selection takes priority over today, and today over the current month.
        Paint paint = isSelected ? selectPaint
                : calendar.isCurrentDay() ? curDayPaint
                : calendar.isCurrentMonth() ? curMonthPaint : otherMonthPaint;
        canvas.drawText(String.valueOf(calendar.getDay()), x + width / 2f, y + baseLine, paint);
    }
}

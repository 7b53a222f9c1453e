/*
 * Drives the gesture-setting screen under Robolectric by giving its lock view a fixed size and
 * feeding it synthetic touch strokes, then checks the tip text, the error text, the dialog and
 * what AppPreferenceStore holds. The two static helpers are also imported by the lock and quick
 * sign-in tests, so the grid geometry they assume is shared: call gestureView first, then draw.
 */
package com.calberio.ai.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.model.AppPreferenceStore;
import com.utils.widget.GestureLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Turning on the gesture lock: the pattern is drawn twice and kept once both match. */
@RunWith(RobolectricTestRunner.class)
public class GestureSetActivityTest {

    /** Drags a finger over the given points of the 3x3 grid (0 top left, 8 bottom right). */
    static void draw(GestureLockView view, int... points) {
        // The grid is taken as a square of three cells on the view's shorter side; at the 600 by
        // 600 size gestureView gives, each cell is 200 pixels.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // These offsets centre that square in a view that is not square; at 600 by 600 both are 0.
        float left = (view.getWidth() - cell * 3) / 2, top = (view.getHeight() - cell * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // A point's column is its index mod 3 and its row is its index divided by 3, aimed at
            // the cell's centre: point 7 gives column 1 and row 2, so x = 300 and y = 500.
            float x = left + cell * (points[i] % 3 + 0.5f), y = top + cell * (points[i] / 3 + 0.5f);
            // Only the first point presses down; the rest are moves in the same stroke, each one
            // millisecond later.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == points.length - 1) {
                // The lift comes at the last point, so the view receives one finished stroke.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Runs the work the view or the activity posted to the main looper, so the assertions see
        // the result of the stroke.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GestureLockView gestureView(Activity activity, int id) {
        GestureLockView view = activity.findViewById(id);
        // Without a measure and a layout, the width and height stay 0, every cell would be 0 wide
        // and all the points would land on the same spot.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
        return view;
    }

    @Test
    public void aPatternDrawnTwiceIsKeptAsTheGestureLock() {
        Activity activity = Robolectric.buildActivity(GestureSetActivity.class).setup().get();
        GestureLockView view = gestureView(activity, R.id.gestureView);

        draw(view, 0, 3, 6, 7, 8);
        assertEquals(activity.getString(R.string.verify_gesture_tips2),
                ((TextView) activity.findViewById(R.id.tip_tv)).getText().toString());
        draw(view, 0, 3, 6, 7, 8);

        // A second stroke that matches the first is expected to open a confirmation dialog before
        // anything is stored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, new AppPreferenceStore().getCurrentVerifyBean(activity).getVerifyType());
        // The stored pattern is expected to be the drawn point indices written as digits in stroke
        // order.
        assertEquals("03678", new AppPreferenceStore().getCurrentVerifyBean(activity).getGesturePassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondPatternThatDiffersStartsOverAndKeepsNothing() {
        Activity activity = Robolectric.buildActivity(GestureSetActivity.class).setup().get();
        GestureLockView view = gestureView(activity, R.id.gestureView);

        draw(view, 0, 3, 6, 7, 8);
        draw(view, 2, 5, 8, 7, 6);

        assertEquals(activity.getString(R.string.verify_gesture_tips1),
                ((TextView) activity.findViewById(R.id.tip_tv)).getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(android.text.TextUtils.isEmpty(new AppPreferenceStore().getCurrentVerifyBean(activity).getGesturePassword()));
    }

    @Test
    public void aPatternOfFewerThanFourPointsIsRefused() {
        Activity activity = Robolectric.buildActivity(GestureSetActivity.class).setup().get();
        GestureLockView view = gestureView(activity, R.id.gestureView);

        draw(view, 0, 1, 2);

        assertEquals(activity.getString(R.string.verify_tips5),
                ((TextView) activity.findViewById(R.id.error_tv)).getText().toString());
    }
}

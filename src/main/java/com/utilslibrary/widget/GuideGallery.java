/*
 * The frame stacks an inner Gallery that fills it and a horizontal LinearLayout of ImageView dots.
 * The gallery's selection listener lights the matching dot. buildDots runs after both setAdapter
 * and setIndicator, so either may come first. Touches on the gallery keep the pager, or else this
 * frame's parent, from intercepting until the finger lifts.
 */
package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

/**
 * A Gallery of pages with a row of dots over it that follows the selected page. While a finger
 * is on the gallery the page swipe goes to the gallery and not to the pager set by setPager.
 */
@SuppressWarnings("deprecation")
public class GuideGallery extends FrameLayout {

    private final Gallery gallery;
    private final LinearLayout guide;
    private ViewGroup pager;
    private int selectedRes;
    private int normalRes;
    private int dotWidth;
    private int dotHeight;
    private int dotSpacing;

    public GuideGallery(Context context) {
        this(context, null);
    }

    public GuideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        gallery = new Gallery(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Without a pager, the request goes to this frame's direct parent; a frame with no
                // parent asks nothing.
                ViewGroup target = pager != null ? pager : (ViewGroup) GuideGallery.this.getParent();
                if (target != null) {
                    // Any action but UP and CANCEL, DOWN and MOVE included, keeps interception
                    // blocked. The release on lift lets the pager take the next gesture.
                    boolean down = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
                    target.requestDisallowInterceptTouchEvent(down);
                }
                return super.onTouchEvent(event);
            }
        };
        // Pages touch by default; setSpacing can change this later.
        gallery.setSpacing(0);
        addView(gallery, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guide = new LinearLayout(context);
        guide.setOrientation(LinearLayout.HORIZONTAL);
        // The guide is added after the gallery, so it is drawn over it, at the bottom centre.
        addView(guide, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This runs for swipes and for setSelection calls alike, so the dots follow any
                // change of page.
                selectDot(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public Gallery getGallery() {
        return gallery;
    }

    public void setPager(ViewGroup pager) {
        this.pager = pager;
    }

    public void setSpacing(int spacing) {
        gallery.setSpacing(spacing);
    }

    /** Dot images for the selected and the other pages, dot size and the space between dots. */
    public void setIndicator(int selectedRes, int normalRes, int dotWidth, int dotHeight, int spacing) {
        this.selectedRes = selectedRes;
        this.normalRes = normalRes;
        this.dotWidth = dotWidth;
        this.dotHeight = dotHeight;
        this.dotSpacing = spacing;
        buildDots();
    }

    public void setupIndicator(int selectedRes, int normalRes, int dotWidth, int dotHeight, int spacing) {
        setIndicator(selectedRes, normalRes, dotWidth, dotHeight, spacing);
    }

    public void setIndicatorStyle(int selectedRes, int normalRes, int dotWidth, int dotHeight, int spacing) {
        setIndicator(selectedRes, normalRes, dotWidth, dotHeight, spacing);
    }

    public void setGuideLayoutParams(FrameLayout.LayoutParams params) {
        guide.setLayoutParams(params);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        gallery.setAdapter(adapter);
        buildDots();
    }

    private void buildDots() {
        guide.removeAllViews();
        SpinnerAdapter adapter = gallery.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // A single page needs no guide.
        if (count < 2 || selectedRes == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            // Only dots after the first get a margin. Four dots 10 pixels wide with spacing 6 take
            // 4 × 10 + 3 × 6 = 58 pixels.
            if (i > 0) {
                lp.leftMargin = dotSpacing;
            }
            guide.addView(dot, lp);
        }
        // A negative position, reported while nothing is selected yet, lights the first dot.
        selectDot(gallery.getSelectedItemPosition() < 0 ? 0 : gallery.getSelectedItemPosition());
    }

    private void selectDot(int position) {
        // A position outside the dots leaves every dot normal; with no dots the loop does nothing.
        for (int i = 0; i < guide.getChildCount(); i++) {
            ((ImageView) guide.getChildAt(i)).setImageResource(i == position ? selectedRes : normalRes);
        }
    }
}

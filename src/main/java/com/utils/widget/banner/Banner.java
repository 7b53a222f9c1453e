/*
 * Shows a paged image carousel with a strip below it for a title, a page number or dots. start()
 * builds a looping adapter over copies of the images and titles, jumps to the middle of it,
 * rebuilds the indicator and schedules autoPlayTask on a main-looper Handler. That task advances
 * one page every delayTime and reposts itself. Each selected page goes through onPageSelected to
 * updateIndicator, which maps the pager position back to a real image index. Attaching to a window
 * restarts the timer once an adapter exists, and detaching cancels it.
 */
package com.utils.widget.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.utils.widget.FixedSpeedScroller;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：图片由 BannerImageLoader 加载，可自动轮播、循环滑动，下方一行显示标题和指示点
 * <p>
 * 用法：setImageLoader、setImages（可加 setBannerTitles）后调用 start() 或 startAutoPlay()；数据变了用 updateBanner。
 */
public class Banner extends FrameLayout {

    /** 样式：不显示指示 */
    private static final int STYLE_NONE = 0;
    /** 样式：圆点 */
    private static final int STYLE_CIRCLE = 1;
    /** 样式：页码 */
    private static final int STYLE_NUM = 2;
    /** 样式：页码 + 标题 */
    private static final int STYLE_NUM_TITLE = 3;
    /** 样式：圆点 + 标题（4 和 5 相同） */
    private static final int STYLE_CIRCLE_TITLE = 4;
    private static final int STYLE_CIRCLE_TITLE_INSIDE = 5;

    /** 指示点位置 */
    private static final int GRAVITY_LEFT = 5;
    /**
     * Any value other than GRAVITY_LEFT or GRAVITY_RIGHT, this one included, centers the
     * indicator.
     */
    private static final int GRAVITY_CENTER = 6;
    private static final int GRAVITY_RIGHT = 7;

    /** 循环滑动时每张图重复的次数 */
    private static final int LOOP = 1000;

    private Context context;
    private ViewPager viewPager;
    private LinearLayout bottomLayout;
    private TextView titleView;
    private TextView numView;
    private LinearLayout indicatorLayout;

    /**
     * These are the banner's own lists; setImages and setBannerTitles clear and refill them, so
     * later changes to the caller's lists do not reach the banner.
     */
    private final List<Object> images = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private BannerImageLoader imageLoader;
    private OnBannerClickListener bannerClickListener;

    private boolean autoPlay = true;
    /**
     * Milliseconds between automatic page turns; it is also the delay before the first turn after
     * startAutoPlay.
     */
    private int delayTime = 2000;
    private int bannerStyle = STYLE_CIRCLE;
    private int indicatorGravity = GRAVITY_CENTER;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Moves one page forward with animation and reposts itself. Once autoPlay is off or there is
     * at most one image, it stops without reposting, and the chain stays ended until startAutoPlay
     * posts it again.
     */
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1 && autoPlay) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        super(context);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        viewPager = new ViewPager(context);
        // Height 0 with weight 1 lets the pager take all the height left after the fixed 24dp
        // bottom strip.
        root.addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // 轮播切换用固定速度滑动
        try {
            // Reflects into ViewPager's private scroller field and swaps in a FixedSpeedScroller
            // with a duration of 800. If the field is missing or inaccessible, the exception is
            // swallowed and the pager keeps its own scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(context);
            scroller.setScrollDuration(800);
            field.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // 取不到时用 ViewPager 自带的滑动速度
        }

        bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(10);
        bottomLayout.setPadding(padding, 0, padding, 0);
        root.addView(bottomLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        bottomLayout.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        bottomLayout.addView(indicatorLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        numView = new TextView(context);
        numView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        numView.setTextColor(Color.DKGRAY);
        bottomLayout.addView(numView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    private int dp(float dp) {
        // Adds 0.5 so the cast rounds instead of truncating: at density 2.75, 10dp gives 27.5 +
        // 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 当前是第几张 */
    private int realPosition() {
        // Pager positions repeat the images, so the modulo gives the real index: position 1501
        // with 3 images is image 1. With no images it returns 0 without dividing.
        return images.isEmpty() ? 0 : viewPager.getCurrentItem() % images.size();
    }

    // ---------------------------------------------------------------- 设置

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** 轮播间隔（毫秒） */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * setInterval, setIndicatorStyle, setTitles, setOnBannerListener and update are alternate
     * names that forward to the matching methods.
     */
    public void setInterval(int delayTime) {
        setDelayTime(delayTime);
    }

    public void setBannerStyle(int bannerStyle) {
        // Style and indicator gravity take effect only at the next start(), because buildIndicator
        // reads them there.
        this.bannerStyle = bannerStyle;
    }

    public void setIndicatorStyle(int bannerStyle) {
        setBannerStyle(bannerStyle);
    }

    /** 指示点位置：GRAVITY_LEFT、GRAVITY_RIGHT，其余居中 */
    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
    }

    public void setPageLimit(int limit) {
        viewPager.setOffscreenPageLimit(limit);
    }

    public void setImageLoader(BannerImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImages(List<?> images) {
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
    }

    public void setBannerTitles(List<String> titles) {
        this.titles.clear();
        if (titles != null) {
            this.titles.addAll(titles);
        }
    }

    public void setTitles(List<String> titles) {
        setBannerTitles(titles);
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.bannerClickListener = listener;
    }

    public void setOnBannerListener(OnBannerClickListener listener) {
        setOnBannerClickListener(listener);
    }

    // ---------------------------------------------------------------- 显示

    /** 按当前图片和标题建页面并开始轮播 */
    public void start() {
        viewPager.setAdapter(new BannerAdapter());
        int count = images.size();
        // Starts in the middle of the repeated range so the user can swipe back as far as forward.
        // With 3 images there are 3000 pages, and the start is 1500, which is image 0 since 1500 %
        // 3 is 0. With one or no images there is no repetition and position 0 is used.
        viewPager.setCurrentItem(count > 1 ? count * (LOOP / 2) : 0, false);
        buildIndicator();
        updateIndicator();
        startAutoPlay();
    }

    /** 换成新的图片和标题并重新开始 */
    public void updateBanner(List<?> images, List<String> titles) {
        setImages(images);
        setBannerTitles(titles);
        start();
    }

    public void update(List<?> images, List<String> titles) {
        updateBanner(images, titles);
    }

    /** 开始轮播；还没建页面时先按当前图片和标题建 */
    public void startAutoPlay() {
        // With no adapter, start() builds the pages and then calls back here with an adapter now
        // set, so the two calls never loop.
        if (viewPager.getAdapter() == null) {
            start();
            return;
        }
        // Removing first keeps repeated calls from running two timer chains at once, which would
        // turn pages twice as often.
        handler.removeCallbacks(autoPlayTask);
        if (autoPlay && images.size() > 1) {
            handler.postDelayed(autoPlayTask, delayTime);
        }
    }

    private void stopAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only after start() has run, so attaching before any data is set does not build
        // an empty banner.
        if (viewPager.getAdapter() != null) {
            startAutoPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoPlay();
    }

    private void buildIndicator() {
        indicatorLayout.removeAllViews();
        // The two circle-with-title styles behave the same here; STYLE_NONE hides the whole strip
        // whatever the other flags say.
        boolean circle = bannerStyle == STYLE_CIRCLE || bannerStyle == STYLE_CIRCLE_TITLE
                || bannerStyle == STYLE_CIRCLE_TITLE_INSIDE;
        boolean num = bannerStyle == STYLE_NUM || bannerStyle == STYLE_NUM_TITLE;
        boolean title = bannerStyle == STYLE_NUM_TITLE || bannerStyle == STYLE_CIRCLE_TITLE
                || bannerStyle == STYLE_CIRCLE_TITLE_INSIDE;
        bottomLayout.setVisibility(bannerStyle == STYLE_NONE ? View.GONE : View.VISIBLE);
        // Dots show only when there is more than one image; a single image has nothing to
        // indicate.
        indicatorLayout.setVisibility(circle && images.size() > 1 ? View.VISIBLE : View.GONE);
        numView.setVisibility(num ? View.VISIBLE : View.GONE);
        titleView.setVisibility(title ? View.VISIBLE : View.GONE);
        // 没有标题时指示按 indicatorGravity 摆放；有标题时标题在左、指示在右
        int gravity = indicatorGravity == GRAVITY_LEFT ? Gravity.LEFT
                : indicatorGravity == GRAVITY_RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        bottomLayout.setGravity((title ? Gravity.LEFT : gravity) | Gravity.CENTER_VERTICAL);
        int size = dp(6);
        // One 6dp dot per image, with half a dot of margin on each side, so neighbouring dots sit
        // one dot-width apart; updateIndicator colors them.
        for (int i = 0; i < images.size(); i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            indicatorLayout.addView(dot, params);
        }
    }

    private void updateIndicator() {
        int current = realPosition();
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // A new drawable is made for every dot on each call; the current dot gets one color
            // and all the others another.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? Color.parseColor("#1C84EC") : Color.parseColor("#D6D6D6"));
            indicatorLayout.getChildAt(i).setBackground(dot);
        }
        // The page number is one-based, so real index 1 of 3 shows "2/3"; an index with no title
        // shows empty text.
        numView.setText(images.isEmpty() ? "" : (current + 1) + "/" + images.size());
        titleView.setText(current < titles.size() ? titles.get(current) : "");
    }

    /**
     * Repeats the image list LOOP times when there is more than one image, so swiping and auto
     * play can keep going in either direction. Each page is a new ImageView filled by the image
     * loader.
     */
    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size() > 1 ? images.size() * LOOP : images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount is 0 when there are no images, so this runs only with images present. The
            // real index is captured so that a click reports the 0-based image, not the repeated
            // pager position.
            final int index = position % images.size();
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // With no loader set, the page stays a blank ImageView.
            if (imageLoader != null) {
                imageLoader.displayImage(context, images.get(index), imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerClickListener != null) {
                        bannerClickListener.onBannerClick(index);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

/*
 * Shows a full-screen, swipeable image viewer in a PopupWindow, with page dots, a close button,
 * and a download button that opens a save menu. The caller sets image sources through the setters
 * and then calls show. show restyles the host BaseActivity's bars, runs initViews, opens the popup
 * and registers a dismiss listener that undoes the styling. ViewerPagerAdapter, the dot setup and
 * the download handler each take the first non-empty source in the same order: urlArray, url,
 * urls, imageList, then the shared PhotoUtils.bitmaps list. currentIndex gives the start page and
 * is updated on each swipe.
 */
package com.calberio.ai.photoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.widget.CustomBottomDialog;
import com.model.RequestParams;
import com.utils.MediaSaveUtils;
import com.utils.StatusBarUtil;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.PageGuide;
import com.utils.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The layouts are inflated with a null parent, so the inflate lint warning is suppressed for the
 * class.
 */
@SuppressLint("InflateParams")
public class ImageViewerPopup
{
    private PopupWindow popupWindow;
    private Context     context;
    private String[]    urls;
    private FrameLayout container;
    private PageGuide   pageGuide;
    private int currentIndex;
    /**
     * When set before show, this is installed on the popup after the built-in restoring listener.
     */
    private PopupWindow.OnDismissListener dismissListener;

    private HackyViewPager viewPager;
    private ArrayList<Object> imageList;
    private String  url;
    private CustomBottomDialog bottomDialog;
    private JSONArray urlArray;

    /**
     * Stored by its setter but not read anywhere in this class.
     */
    private HashMap<Integer, Boolean> selectedMap = null;

    /**
     * currentIndex is the page shown first. Sources must be set before show, because initViews
     * reads them when the popup is built.
     */
    public ImageViewerPopup(Context context, int currentIndex)
    {
        this.context = context;
        this.currentIndex = currentIndex;
    }

    public void setDismissListener(PopupWindow.OnDismissListener dismissListener)
    {
        this.dismissListener = dismissListener;
    }

    /**
     * Reads the outer fields on every call, so the page count and contents follow whichever source
     * is first non-empty when the pager asks.
     */
    class ViewerPagerAdapter extends PagerAdapter
    {
        /**
         * Only the first non-empty source counts. For example, an empty urlArray plus a non-empty
         * url gives 1 page even if urls holds 5 entries.
         */
        @Override
        public int getCount()
        {
            if (null != urlArray && urlArray.length() > 0)
                return urlArray.length();
            if (null != url && url.length() > 0)
                return 1;
            if (null != urls && urls.length > 0)
                return urls.length;
            if (null != imageList && imageList.size() > 0)
                return imageList.size();
            // PhotoUtils.bitmaps is static shared state, used only when every field-based source
            // is null or empty.
            if (null != PhotoUtils.bitmaps && PhotoUtils.bitmaps.size() > 0)
                return PhotoUtils.bitmaps.size();
            return 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            // Each page gets its own inflated cell, so pages never share a PhotoView.
            FrameLayout layout = (FrameLayout) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.photoview_cell, null);
            PhotoView photoView = (PhotoView) layout.findViewById(R.id.photoview);

            // Pages check their sources in the same order as getCount: urlArray, url, urls,
            // imageList, then bitmaps. An imageList entry is either a URL string or a list of a
            // picked picture's bitmap and file path, and only the bitmap is shown.
            if (null != urlArray && urlArray.length() > 0)
                ImageLoader2.loadImage(urlArray.optString(position), photoView, ImageLoader2.STYLE_PLAIN);
            else if (null != url && url.length() > 0)
                ImageLoader2.loadImage(url, photoView);
            else if (null != urls && urls.length > 0)
                ImageLoader2.loadImage(urls[position], photoView, ImageLoader2.STYLE_PLAIN);
            else if (null != imageList && imageList.size() > 0)
            {
                if (imageList.get(position) instanceof String)
                    ImageLoader2.loadImage((String) imageList.get(position), photoView, ImageLoader2.STYLE_PLAIN);
                else if (imageList.get(position) instanceof ArrayList)
                    photoView.setImageBitmap(((ArrayList<Bitmap>) imageList.get(position)).get(0));
            }
            else if (PhotoUtils.bitmaps != null && PhotoUtils.bitmaps.size() > 0)
                photoView.setImageBitmap(PhotoUtils.bitmaps.get(position));

            // -1 is MATCH_PARENT, so the page fills the pager.
            container.addView(layout, -1, -1);
            // A tap on the photo closes the whole viewer, not just the page.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    dismissPopup();
                }
            });
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * The isShowing check makes repeated taps harmless after the popup is gone.
     */
    private void dismissPopup()
    {
        if (null != popupWindow && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Builds the popup content from whichever source is set. It is called only from show, before
     * the PopupWindow wraps the container.
     */
    private void initViews(Context context)
    {
        // 加载popupview布局并获得视图
        container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.popupwin_photoviewer, null);
        pageGuide = (PageGuide) container.findViewById(R.id.photoview_pageguide);
        pageGuide.setDotResources(R.drawable.pageguid_p, R.drawable.pageguid_white);

        // Dot counts follow the same source order as getCount, so there is one 8dp dot per page.
        if (null != urlArray && urlArray.length() > 0)
            pageGuide.initDots(urlArray.length(), DensityUtils.dp2px(context, 8.0F),
                    DensityUtils.dp2px(context, 8.0F));
        else if (null != url && url.length() > 0)
            pageGuide.initDots(1, DensityUtils.dp2px(context, 8.0F), DensityUtils.dp2px(context, 8.0F));
        else if (null != urls && urls.length > 0)
            pageGuide.initDots(urls.length, DensityUtils.dp2px(context, 8.0F), DensityUtils.dp2px(context, 8.0F));
        else if (null != imageList && imageList.size() > 0)
            pageGuide.initDots(imageList.size(), DensityUtils.dp2px(context, 8.0F), DensityUtils.dp2px(context, 8.0F));
        else if (null != PhotoUtils.bitmaps && PhotoUtils.bitmaps.size() > 0)
            pageGuide.initDots(PhotoUtils.bitmaps.size(), DensityUtils.dp2px(context, 8.0F), DensityUtils.dp2px(context, 8.0F));

        // Marks the start page's dot before any swipe happens.
        pageGuide.setSelect(currentIndex);
        viewPager = (HackyViewPager) container.findViewById(R.id.photoview_viewpager);
        // Leaves a 5dp gap between neighbouring pages while swiping.
        viewPager.setPageMargin(DensityUtils.dp2px(context, 5.0F));
        viewPager.setAdapter(new ViewerPagerAdapter());

        // Called after setAdapter, so the start index is applied against the adapter's page count.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }

            @Override
            public void onPageSelected(int index)
            {
                // Keeps the dots and currentIndex in step with the page the user swiped to.
                pageGuide.setSelect(index);
                currentIndex = index;
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {

            }
        });

        // An empty click listener makes this view clickable, so taps on it are consumed here.
        container.findViewById(R.id.photoview_colorview).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });

        container.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != popupWindow && popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        });

        // Finds the current image by the same source order, using the pager's current item rather
        // than currentIndex.
        container.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Resolve the URL of the image currently shown
                String url = "";
                if (null != urlArray && urlArray.length() > 0) {
                    url = urlArray.optString(viewPager.getCurrentItem());
                    System.out.println("===url " + url);
                    System.out.println("===mImgsArr " + urlArray);
                    System.out.println("===curItem " + viewPager.getCurrentItem());
                } else if (null != ImageViewerPopup.this.url && ImageViewerPopup.this.url.length() > 0)
                    url = ImageViewerPopup.this.url;
                else if (null != urls && urls.length > 0)
                    url = urls[viewPager.getCurrentItem()];
                else if (null != imageList && imageList.size() > 0) {
                    if (imageList.get(viewPager.getCurrentItem()) instanceof String)
                        url = (String) imageList.get(viewPager.getCurrentItem());
                    else if (imageList.get(viewPager.getCurrentItem()) instanceof ArrayList)
                        url = (String) ((ArrayList<?>) imageList.get(viewPager.getCurrentItem())).get(1);
                } else if (PhotoUtils.bitmaps != null && PhotoUtils.bitmaps.size() > 0) {
                    if (null != urlArray)
                        url = urlArray.optString(viewPager.getCurrentItem());
                }

                // An empty url reaches the menu unchanged when no branch matched.
                showActionMenu(context, url);
            }
        });
    }

    /**
     * Builds a bottom dialog whose list acts as a menu. The last entry is always cancel, and the
     * other entries act on imgUrl.
     */
    private void showActionMenu(Context context, final String imgUrl)
    {
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setPadding(DensityUtils.dp2px(context, 10.0F),
                DensityUtils.dp2px(context, 5.0F), DensityUtils.dp2px(context, 10.0F),
                DensityUtils.dp2px(context, 5.0F));
        // A transparent selector hides the default press highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Kept in a field so the item click listener can close the dialog.
        bottomDialog = new CustomBottomDialog(context, listView);

        final String[] strs;
        // User type 1 gets only save and cancel. Every other type also gets the add-to-diary entry
        // at position 1.
        if (RequestParams.getInstance(context).getUserType() != 1)
            strs = new String[] { context.getString(R.string.img_save), context.getString(R.string.img_add_diary),
                context.getString(R.string.cancel) };
        else
            strs = new String[] { context.getString(R.string.img_save), context.getString(R.string.cancel) };

        listView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                TextView textView = null;
                // Builds the rounded, centred TextView row once; recycled rows reuse it as child
                // 0.
                if (null == convertView) {
                    convertView = new FrameLayout(context);

                    textView = new TextView(context);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#64A5F4"));
                    // Each row is 45dp tall with 5dp margins above and below, centred in its
                    // frame.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 45.0F));
                    params.topMargin = DensityUtils.dp2px(context, 5.0F);
                    params.bottomMargin = DensityUtils.dp2px(context, 5.0F);
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    int padding = DensityUtils.dp2px(context, 5.0F);
                    textView.setPadding(0, padding, 0, padding);
                    textView.setBackground(
                            DrawableUtils.createRoundedRectDrawable(context, 3,
                                    Color.WHITE, Color.parseColor("#e5e5e5")));
                    ((ViewGroup) convertView).addView(textView);
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    textView = (TextView) ((ViewGroup) convertView).getChildAt(0);
                }
                // Row text comes straight from strs by position, so the row order is the order of
                // the array.
                textView.setText(strs[position]);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // strs is always assigned before the adapter is created, so this returns its
                // length, either 2 or 3.
                if (null == strs)
                    return 0;
                return strs.length;
            }
        });

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                bottomDialog.dismissDialog();
                // Tapping the last entry (cancel) only closes the dialog. With 3 entries that is
                // position 2; with 2 it is position 1.
                if (position != strs.length - 1) {
                    // Both the save and the add-to-diary actions work from the file that
                    // ImageLoader2 maps this URL to.
                    String path = ImageLoader2.getCachePath(imgUrl);
                    System.out.println("===url " + imgUrl);
                    System.out.println("===path " + path);
                    File file = new File(path);
                    if (position == 0) {
                        MediaSaveUtils.saveToGallery(context, file, MediaSaveUtils.TYPE_IMAGE);
                    }
                    // The user type is checked again because position 1 is cancel for type 1 users
                    // and is already excluded above.
                    if (RequestParams.getInstance(context).getUserType() != 1 && position == 1) {
                        // Opens AddNewActivity with the image's local path and URL so the new
                        // entry can start with this picture.
                        Intent intent = new Intent(context, AddNewActivity.class);
                        intent.putExtra("hasImg", true);
                        intent.putExtra("imgPath", path);
                        intent.putExtra("url", imgUrl);
                        context.startActivity(intent);
                    }
                }
            }
        });
        bottomDialog.showDialog();
    }

    /**
     * urlArray takes precedence over every other source once it holds at least one entry.
     */
    public void setUrlArray(JSONArray urlArray)
    {
        this.urlArray = urlArray;
    }

    public  void setSelectedMap(HashMap<Integer, Boolean> selectedMap)
    {
        this.selectedMap = selectedMap;
    }

    public void setImageList(ArrayList<Object> imageList)
    {
        this.imageList = imageList;
    }

    public void setUrls(String[] urls)
    {
        this.urls = urls;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void show(View rootView)
    {
        // The viewer opens only with a non-null context, and for an Activity only while it is not
        // finishing.
        if (null != context && ( !(context instanceof Activity) || !((Activity) context).isFinishing())) {
            if (context instanceof BaseActivity) {
                // Failures while restyling the host screen are ignored so the viewer still opens.
                try
                {
                    // On DiaryDetailActivity the top view is shown while viewing and hidden again
                    // on dismiss.
                    if (context instanceof DiaryDetailActivity)
                        ((BaseActivity) context).setTopViewVisible(true);
                    ((BaseActivity) context).setTopPaddingHeight(Color.BLACK);
                    ((BaseActivity) context).setBottomPaddingHeight(Color.BLACK);
                    ((BaseActivity) context).getWindow().setNavigationBarColor(Color.BLACK);
                    StatusBarUtil.setLightStatusBar(((BaseActivity) context).getWindow(), false);
                }
                catch (Exception e) {}
            }
            // Must run before the PopupWindow is created, because it builds the container that the
            // popup wraps.
            initViews(context);
            // Full-screen and focusable, so the popup takes key and touch input while shown.
            popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.FadeShowAnimation);
            // Opaque black behind the pages fills the screen around images that do not cover it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            popupWindow.update();
            // Reverses the styling from show: -1 for both padding heights, a white navigation bar
            // and the light status bar again.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (context instanceof BaseActivity) {
                        try
                        {
                            if (context instanceof DiaryDetailActivity)
                                ((BaseActivity) context).setTopViewVisible(false);
                            ((BaseActivity) context).setTopPaddingHeight(-1);
                            ((BaseActivity) context).setBottomPaddingHeight(-1);
                            ((BaseActivity) context).getWindow().setNavigationBarColor(Color.WHITE);
                            StatusBarUtil.setLightStatusBar(((BaseActivity) context).getWindow(), true);
                        }
                        catch (Exception e) {}
                    }
                }
            });

            // A PopupWindow keeps one dismiss listener, so a caller-supplied one takes the place
            // of the restoring listener set just above.
            if (null != dismissListener)
                popupWindow.setOnDismissListener(dismissListener);
        }
    }
}

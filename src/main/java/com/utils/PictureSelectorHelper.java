/*
 * Builds the configuration pieces handed to the PictureSelector library: a layout-injection
 * listener that swaps in custom selector and preview layouts, a fixed light theme, a mode value
 * derived from locale, and a video thumbnail listener. The thumbnail listener has Glide decode a
 * scaled bitmap and passes it to ThumbnailSaveTarget. That target calls back into getThumbnailDir
 * to find where to write the JPEG. None of the methods keep state between calls.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.calberio.ai.R;
import com.luck.picture.lib.interfaces.OnInjectLayoutResourceListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.model.RequestParams;

import java.io.File;

/**
 * PictureSelector 配置辅助类：布局注入监听、样式与缩略图生成。
 */
public class PictureSelectorHelper {

    public static OnInjectLayoutResourceListener createInjectLayoutListener(Activity activity) {
        // A null activity yields no listener instead of one that would dereference it inside
        // getLayoutResourceId.
        if (activity == null) return null;
        return new OnInjectLayoutResourceListener() {
            @Override
            public int getLayoutResourceId(Context context, int resourceSource) {
                // Gesture navigation picks the ps_gesture_* layouts and anything else picks
                // ps_new_*. In both cases only API 35 (VANILLA_ICE_CREAM) and above get a custom
                // layout, with resourceSource 1 mapped to the *_fragment_selector layout and 2 to
                // *_fragment_preview.
                if (NavigationBarUtils.isGestureNavigation(activity, activity.getWindow().getDecorView())) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        if (resourceSource == 1)
                            return R.layout.ps_gesture_fragment_selector;
                        if (resourceSource == 2)
                            return R.layout.ps_gesture_fragment_preview;
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        if (resourceSource == 1)
                            return R.layout.ps_new_fragment_selector;
                        if (resourceSource == 2)
                            return R.layout.ps_new_fragment_preview;
                    }
                }
                // 0 keeps the library's default layout
                return 0;
            }
        };
    }

    public static int getLayoutMode(Context context) {
        // Returns 1 when RequestParams.isChineseLocale reports a Chinese locale and 2 for every
        // other locale; getLanguage returns this same value.
        if (RequestParams.isChineseLocale(context)) {

            return 1;
        }

        return 2;
    }

    public static PictureSelectorStyle createPictureStyle(Context context) {
        // Assembles four sub-styles (title bar, bottom bar, main list and window animation) and
        // attaches them to one new PictureSelectorStyle, so each call returns a fresh object.
        PictureSelectorStyle mPictureSelectorStyle = new PictureSelectorStyle();
        TitleBarStyle numberBlackTitleBarStyle = new TitleBarStyle();
        // White title bar with black text, a black back icon and a dividing line under it.
        numberBlackTitleBarStyle.setTitleBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_white));
        numberBlackTitleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        numberBlackTitleBarStyle.setTitleTextColor(ContextCompat.getColor(context, R.color.ps_color_black));
        numberBlackTitleBarStyle.setTitleCancelTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        numberBlackTitleBarStyle.setDisplayTitleBarLine(true);
        /******** BottomNavBar ********/
        BottomNavBarStyle numberBlueBottomNavBarStyle = new BottomNavBarStyle();
        // Light gray bottom bar; the count tips on the complete button are turned off further
        // down.
        numberBlueBottomNavBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        numberBlueBottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        numberBlueBottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        numberBlueBottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.gesture_select_color));
        numberBlueBottomNavBarStyle.setCompleteCountTips(false);
        numberBlueBottomNavBarStyle.setBottomEditorTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        numberBlueBottomNavBarStyle.setBottomOriginalTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        /******** SelectMainStyle ********/
        SelectMainStyle numberSelectMainStyle = new SelectMainStyle();
        numberSelectMainStyle.setStatusBarColor(ContextCompat.getColor(context, R.color.ps_color_white));
        // White status bar with dark icons, matching the white title bar.
        numberSelectMainStyle.setDarkStatusBarBlack(true);
        numberSelectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        numberSelectMainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.gesture_select_color));
        numberSelectMainStyle.setPreviewSelectBackground(R.drawable.selector_check_blue);
        numberSelectMainStyle.setSelectBackground(R.drawable.selector_check_blue);
        numberSelectMainStyle.setSelectText(context.getString(R.string.ps_done_front_num));
        numberSelectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_white));
        PictureWindowAnimationStyle numberBlueWindowAnimationStyle = new PictureWindowAnimationStyle();
        // The selector animates up on open and down on close.
        numberBlueWindowAnimationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        numberBlueWindowAnimationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);
        mPictureSelectorStyle.setWindowAnimationStyle(numberBlueWindowAnimationStyle);
        mPictureSelectorStyle.setTitleBarStyle(numberBlackTitleBarStyle);
        mPictureSelectorStyle.setBottomBarStyle(numberBlueBottomNavBarStyle);
        mPictureSelectorStyle.setSelectMainStyle(numberSelectMainStyle);
        return mPictureSelectorStyle;
    }

    /**
     * 创建视频/GIF 缩略图生成监听器
     */
    public static OnVideoThumbnailEventListener createVideoThumbnailListener() {
        // sizeMultiplier(0.6F) has Glide decode the bitmap at 60% of its width and height, e.g. a
        // 1920x1080 frame becomes 1152x648. ThumbnailSaveTarget then writes it and reports the
        // file path for videoPath through call.
        return (context, videoPath, call) -> Glide.with(context).asBitmap().sizeMultiplier(0.6F)
                .load(videoPath).into(new ThumbnailSaveTarget(context, call, videoPath));
    }

    static String getThumbnailDir(Context context) {
        return ensureThumbnailDir(context);
    }

    private static String ensureThumbnailDir(Context context) {
        // Resolves to a Thumbnail folder inside the app-specific external files directory,
        // creating it with any missing parents on first use.
        File externalFilesDir = context.getExternalFilesDir("");
        File thumbPath = new File(externalFilesDir.getAbsolutePath(), "Thumbnail");
        if (!thumbPath.exists()) {
            thumbPath.mkdirs();
        }
        // The trailing separator lets callers treat the result as a directory prefix;
        // ThumbnailSaveTarget wraps it in a File.
        return thumbPath.getAbsolutePath() + File.separator;
    }

    /**
     * The selector language for context's locale, the same value as getLayoutMode.
     */
    public static int getLanguage(Context context) {
        return getLayoutMode(context);
    }
}

/*
 * A callback the banner uses to show the item for one page in an ImageView.
 */
package com.utils.widget.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * 轮播图的图片加载：把 path（通常是图片地址）显示到 imageView
 */
public interface BannerImageLoader {
    void displayImage(Context context, Object path, ImageView imageView);
}

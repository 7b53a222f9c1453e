/*
 * Wraps Glide in view-first load methods that all go through show. show resolves relative paths
 * with ImageLoader2, sets the placeholder and error images, and rounds corners given in dp.
 * Avatars go to ImageLoader2's head style instead. init sets up Universal-Image-Loader on its own.
 */
package com.calberio.ai.config;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The view-first loader: (view, url[, placeholder[, error]], corner radius in dp).
 */
public final class ImageLoader {

    /** Sets up Universal-Image-Loader, which loads the push notices' pictures. */
    public static void init(Application app) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
    }

    /**
     * A null view returns before any Glide call is made.
     */
    private static void show(ImageView view, String url, Drawable placeholder, Drawable error, int radiusDp) {
        if (view == null) {
            return;
        }
        RequestBuilder<Drawable> request = Glide.with(view.getContext()).load(ImageLoader2.resolveImageUrl(url))
                .placeholder(placeholder).error(error != null ? error : placeholder);
        // This converts dp to px: radius 8 on a density 2.0 screen gives 16 px. A radius of 0 or
        // below skips both cropping and rounding.
        int radiusPx = (int) (radiusDp * view.getResources().getDisplayMetrics().density);
        if (radiusPx > 0) {
            // CenterCrop runs before rounding, so the corners are cut from a picture that already
            // fills the view.
            request = request.transform(new CenterCrop(), new RoundedCorners(radiusPx));
        }
        request.into(view);
    }

    public static void loadImage(ImageView view, String url) {
        show(view, url, null, null, 0);
    }

    public static void loadImage(ImageView view, String url, Drawable placeholder, int radiusDp) {
        show(view, url, placeholder, null, radiusDp);
    }

    public static void loadImage(ImageView view, String url, Drawable placeholder, Drawable error, int radiusDp) {
        show(view, url, placeholder, error, radiusDp);
    }

    /** Head pictures: round, the default head while loading. */
    public static void loadAvatar(ImageView view, String url) {
        // Passes radius 0 and STYLE_HEAD, which ImageLoader2 turns into a circle crop with the
        // default head as placeholder and error image.
        ImageLoader2.show(url, view, 0, ImageLoader2.STYLE_HEAD);
    }
}

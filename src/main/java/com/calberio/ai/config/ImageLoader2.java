package com.calberio.ai.config;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calberio.ai.R;
import com.model.AppConfig;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the app's remote images with Glide. The last int of most calls is either a drawable to
 * show while loading and on failure, or one of the styles below.
 */
public final class ImageLoader2 {

    /** The picture as it is (full-screen viewers). */
    public static final int STYLE_PLAIN = 0;
    /** A head picture: cut round, the default head while loading. */
    public static final int STYLE_HEAD = 3;

    private static Application application;

    private ImageLoader2() {
    }

    public static void init(Application app) {
        application = app;
    }

    /** Relative paths from the server are resolved against the server's address. */
    public static String resolveImageUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://") || url.startsWith("/storage") || url.startsWith("file")) {
            return url;
        }
        return AppConfig.mobileBaseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }

    static void show(String url, ImageView view, int radiusPx, int styleOrPlaceholder) {
        if (view == null) {
            return;
        }
        boolean isDrawable = (styleOrPlaceholder >>> 24) != 0;
        int placeholder = isDrawable ? styleOrPlaceholder
                : styleOrPlaceholder == STYLE_HEAD ? R.drawable.bg_head_default : 0;
        RequestBuilder<Drawable> request = Glide.with(view.getContext()).load(resolveImageUrl(url));
        if (placeholder != 0) {
            request = request.placeholder(placeholder).error(placeholder);
        }
        if (!isDrawable && styleOrPlaceholder == STYLE_HEAD) {
            request = request.transform(new CircleCrop());
        } else if (radiusPx > 0) {
            request = request.transform(new CenterCrop(), new RoundedCorners(radiusPx));
        } else if (isDrawable || styleOrPlaceholder != STYLE_PLAIN) {
            request = request.transform(new CenterCrop());
        }
        request.into(view);
    }

    public static void loadImage(String url, ImageView view) {
        show(url, view, 0, STYLE_PLAIN);
    }

    public static void loadImage(String url, ImageView view, int style) {
        show(url, view, 0, style);
    }

    /** Corners rounded by radiusPx, the picture cut to fill the view. */
    public static void loadRoundedImage(String url, ImageView view, int radiusPx) {
        show(url, view, radiusPx, 1);
    }

    public static void loadRoundedImage(String url, ImageView view, int radiusPx, int style) {
        show(url, view, radiusPx, style);
    }

    public static void loadWithPlaceholder(String url, ImageView view, int placeholder, int error) {
        Glide.with(view.getContext()).load(resolveImageUrl(url)).placeholder(placeholder).error(error).into(view);
    }

    /** Loads the picture again, past what the view showed before. */
    public static void reloadImage(String url, ImageView view) {
        Glide.with(view.getContext()).clear(view);
        show(url, view, 0, STYLE_PLAIN);
    }

    /** The file of the picture in the loader's cache (downloaded first when it isn't there yet). */
    public static String getCachePath(String url) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            File file = executor.submit(
                    () -> Glide.with(application).asFile().load(resolveImageUrl(url)).submit().get()).get();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        } finally {
            executor.shutdown();
        }
    }

    /** The bitmap cut into a circle of the given diameter. */
    public static Bitmap toRoundBitmap(Bitmap bitmap, int size) {
        Bitmap square = Bitmap.createScaledBitmap(bitmap, size, size, true);
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return round;
    }

    /** The bitmap scaled so that its longer side is maxSide px. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSide) {
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The bitmap scaled down, keeping its shape, to at most maxPixels pixels. */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxPixels) {
        int pixels = bitmap.getWidth() * bitmap.getHeight();
        if (pixels <= maxPixels) {
            return bitmap;
        }
        double scale = Math.sqrt((double) maxPixels / pixels);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
}

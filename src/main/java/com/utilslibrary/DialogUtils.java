package com.utilslibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.model.AppPreferenceStore;
import com.utils.CommonUtils;
import com.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: dialog window sizing, the soft keyboard, the loading
 * dialog of an activity, app and device facts, date text, JSON merging and upload encoding.
 */
public class DialogUtils {

    /**
     * Dialog id that BaseActivity.onCreateDialog builds as its loading dialog.
     */
    private static final int DIALOG_LOADING = 1000;

    /**
     * Bitmaps decoded by cacheFile, keyed by file path and version, read back by toImagePath.
     */
    private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(4);

    private DialogUtils() {
    }

    // ---- dialog windows: width and gravity, height wraps the content ----

    public static void setDialogLayout(Dialog dialog, Context context, int width, int gravity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;
        window.setAttributes(lp);
    }

    public static void setDialogWidth(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setDialogPosition(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setWindowAttributes(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setDialogWindow(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setWidthAndGravity(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setDialogWidthAndGravity(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void setWindowLayout(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void showCenterDialog(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    public static void showDialogAtGravity(Dialog dialog, Context context, int width, int gravity) {
        setDialogLayout(dialog, context, width, gravity);
    }

    // The dialog keeps its width; only its height and gravity change.
    public static void resizeDialog(Dialog dialog, Context context, int height, int gravity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = height;
        lp.gravity = gravity;
        window.setAttributes(lp);
    }

    public static void setDialogGravity(Dialog dialog, Context context, int gravity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = gravity;
        window.setAttributes(lp);
    }

    // ---- the activity's loading dialog (built by its onCreateDialog) ----

    public static void showLoadingDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            activity.showDialog(DIALOG_LOADING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressDialog(Activity activity) {
        showLoadingDialog(activity);
    }

    public static void dismissDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.removeDialog(DIALOG_LOADING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- soft keyboard ----

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideInput(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    // ---- app and device ----

    public static int getVersionCode(Context context) {
        return CommonUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return CommonUtils.getVersionName(context);
    }

    public static String getAppVersionName(Context context) {
        return CommonUtils.getVersionName(context);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceId(Context context) {
        return DeviceInfo.getAndroidId(context);
    }

    // The push token saved when the push service registered this device.
    public static String getDeviceToken(Context context) {
        return AppPreferenceStore.getDeviceToken(context);
    }

    // ---- text ----

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    // Date text from one pattern to another, month names in English; "" when it does not parse.
    public static String formatDate(String date, String srcPattern, String dstPattern) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        return CommonUtils.reformatDate(date, srcPattern, dstPattern);
    }

    public static String convertDateFormat(String date, String srcPattern, String dstPattern) {
        return formatDate(date, srcPattern, dstPattern);
    }

    // "yyyy-MM-dd HH:mm:ss" to "HH:mm".
    public static String formatTime(String dateTime) {
        return CommonUtils.formatHourMinute(dateTime);
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    // month is 1-based; 0 is Sunday and 6 Saturday.
    public static int getWeekIndex(int year, int month, int day) {
        return CommonUtils.getDayOfWeek(year, month, day);
    }

    // ---- JSON ----

    // Copies every key of source into target, replacing values already there.
    public static void mergeJson(JSONObject target, JSONObject source) {
        if (target == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // A new array with the items of first followed by those of second; a null side counts as empty.
    public static JSONArray mergeJsonArrays(JSONArray first, JSONArray second) {
        JSONArray merged = new JSONArray();
        if (first != null) {
            for (int i = 0; i < first.length(); i++) {
                merged.put(first.opt(i));
            }
        }
        if (second != null) {
            for (int i = 0; i < second.length(); i++) {
                merged.put(second.opt(i));
            }
        }
        return merged;
    }

    public static JSONArray mergeArrays(JSONArray first, JSONArray second) {
        return mergeJsonArrays(first, second);
    }

    public static JSONArray appendJsonArray(JSONArray first, JSONArray second) {
        return mergeJsonArrays(first, second);
    }

    // ---- upload encoding: Base64 text made safe for a form field ----

    public static String encode(String base64) {
        return CommonUtils.urlEncode(base64);
    }

    public static String encodeParam(String base64) {
        return encode(base64);
    }

    public static String encodeString(String base64) {
        return encode(base64);
    }

    public static String encodeUploadData(String base64) {
        return encode(base64);
    }

    public static String formatBase64(String base64) {
        return encode(base64);
    }

    public static String uploadBase64(String base64) {
        return encode(base64);
    }

    // ---- images and assets ----

    // Scales the bitmap down so that its longer side is at most maxSize, keeping its proportions.
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSize || longer == 0) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    // Decodes a local image file ahead of toImagePath.
    public static void cacheFile(String path) {
        if (TextUtils.isEmpty(path) || imageCache.get(cacheKey(path)) != null || !new File(path).isFile()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            imageCache.put(cacheKey(path), bitmap);
        }
    }

    // The cache key of a file: its path with its modification time and size.
    private static String cacheKey(String path) {
        File file = new File(path);
        return path + "#" + file.lastModified() + "#" + file.length();
    }

    /**
     * A local image file becomes its encoded JPEG data, ready for the upload request. Anything
     * else (a server path or URL) comes back unchanged.
     */
    public static String toImagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        Bitmap bitmap = imageCache.get(cacheKey(path));
        if (bitmap == null && new File(path).isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            return path;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return encode(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
    }

    public static String readAsset(Context context, String fileName) {
        String text = CommonUtils.readAssetFile(context, fileName);
        return text == null ? "" : text;
    }

    // The asset script as a "javascript:" URL for WebView.loadUrl.
    public static String getScriptUrl(Context context, String fileName) {
        String script = readAsset(context, fileName).trim();
        if (script.startsWith("javascript:")) {
            return script;
        }
        return "javascript:" + script;
    }
}

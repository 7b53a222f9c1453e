/*
 * Shows a full-screen startup image tied to the current user's "school_img", counts down on a
 * button, then opens MainActivity. onCreate calls loadAdvertisement, which either jumps straight
 * to the main screen or shows the cached picture (or a stored fallback path) and starts a
 * one-second Timer. The Timer task, the skip button and onDestroy all end in cancelling that
 * Timer, and goToMain also clears the task fields. attachBaseContext chooses the UI locale from
 * the saved user's language options before any layout is inflated.
 */
package com.calberio.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.AdvertiseLoader;
import com.model.AppPreferenceStore;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.CalberioContextWrapper;
import com.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementActivity extends BaseActivity {

    /**
     * Seconds shown on the skip button; the timer task decrements it once per tick, on the UI
     * thread.
     */
    int secondsLeft = 3;
    Timer startupTimer;

    /**
     * Static helper the anonymous timer code calls, given the outer instance explicitly.
     */
    static void goToMainFromTask(AdvertisementActivity activity) {
        activity.goToMain();
    }

    /**
     * Cancels timer and task before starting MainActivity, so no further tick can call this again
     * and open a second main screen.
     */
    private void goToMain () {
        if (startupTimer != null) {
            startupTimer.cancel();
            startupTimer = null;
        }
        if (startupTask != null) {
            startupTask.cancel();
            startupTask = null;;
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * No user or an empty "school_img" means there is no picture to show, so the main screen opens
     * at once.
     */
    private void loadAdvertisement() {
        JSONObject currentUser = RequestParams.getInstance(this).getCurrentUser();
        if (currentUser == null || currentUser.optString("school_img").equalsIgnoreCase("")) {
            goToMain();
            return;
        }

        // The decoded name is the file name looked up under the school image directory and also
        // passed to the loader.
        String bgName = AdvertiseLoader.decodeSafely(currentUser.optString("school_img"));

        File advertisePicFile = new File (ImageStorage.getSchoolDir(this).getPath() + "/" + bgName);
        Logger.info("bgname:===="+bgName);
        if (advertisePicFile.exists()) {
            showBackgroundImage(advertisePicFile.getPath());
            startCountdown();
            return;
        }
        else {
            // When the named file is not cached, a previously stored file path is shown instead if
            // there is one.
            String name = AppPreferenceStore.getSchoolAdFileName(this);
            if (name != null) {
                showBackgroundImage(name);
                startCountdown();
            }
            else {
                goToMain();
            }
        }
        // Reached only when the cached file was missing; the early return above skips this when it
        // exists.
        AdvertiseLoader loader = new AdvertiseLoader(getApplicationContext());
        loader.execute(bgName, currentUser.optString("school_img"));

    }

    TimerTask startupTask;
    /**
     * Ticks at 0 ms and then every 1000 ms. With secondsLeft 3 the button shows "3", "2", "1", and
     * on the fourth tick shows an empty count and opens the main screen.
     */
    private void startCountdown() {
        startupTimer = new Timer();
        startupTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = (TextView)findViewById(R.id.btn_jump);
                        // Timer runs on a background thread, so view access is posted to the UI
                        // thread.
                        tv.setText(getString(R.string.jump_tip, secondsLeft != 0 ? ("" + secondsLeft) : ""));
                        if (secondsLeft == 0) {
                            goToMainFromTask(AdvertisementActivity.this);
                        }
                        secondsLeft --;
                    }
                });
            }
        };
        startupTimer.schedule(startupTask, 0, 1000);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The device default is kept unless an enabled entry names a supported code.
        Locale lang = Locale.getDefault();
        JSONObject user = RequestParams.getInstance(newBase).loadUserInfo();
        if (user != null) {
            JSONArray langs = user.optJSONArray("langs");
            if (langs != null && langs.length() > 0) {
                for (int i = 0; i < langs.length(); i++) {
                    JSONObject obj = langs.optJSONObject(i);
                    // Every entry with opt 1 is checked in order, so a later matching entry
                    // overrides an earlier one; codes other than cht, zh and en change nothing.
                    if (obj.optInt("opt") == 1) {
                        // get lang and use it
                        if (obj.optString("lang_code").equalsIgnoreCase("cht"))
                            lang = Locale.TRADITIONAL_CHINESE;
                        if (obj.optString("lang_code").equalsIgnoreCase("zh"))
                            lang = Locale.SIMPLIFIED_CHINESE;
                        if (obj.optString("lang_code").equalsIgnoreCase("en"))
                            lang = Locale.ENGLISH;
                    }
                }
            }
        }
        // Wrapping here applies the locale before onCreate inflates any layout.
        super.attachBaseContext(CalberioContextWrapper.wrap(newBase, lang));
    }

    /**
     * Tapping the countdown button skips the rest of the wait.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_jump) {
            goToMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalberioApp.getInstance().addActivity(this);
        setContentView(R.layout.acivity_advertisement);
        setTopViewVisible(false);
        setBottomViewVisible(false);

        loadAdvertisement();
    }

    @Override
    protected void onDestroy() {
        // Leaving with back during the countdown stops it, so it opens no main screen later.
        if (startupTimer != null) {
            startupTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Decoding failure or a null bitmap returns early and leaves the image view unchanged.
     */
    public void showBackgroundImage(String bgPath) {

        Bitmap bitmap = null;
        try {
            FileInputStream stream = new FileInputStream(bgPath);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (bitmap == null)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // scale down to the screen width, keeping the aspect ratio
        if (bitmap.getWidth() > screenWidth) {
            // Multiplying before dividing keeps integer precision: a 1440×2560 image on a
            // 1080-pixel-wide screen gives h = 1080×2560/1440 = 1920.
            int h = screenWidth * bitmap.getHeight() / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, h, true);
        }
        ((ImageView) findViewById(R.id.startup_bg_view)).setImageBitmap(bitmap);

    }
}

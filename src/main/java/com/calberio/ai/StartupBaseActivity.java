/*
 * Base for startup screens. It shows a full-screen splash image and offers a LoadTask whose
 * callbacks call the onLoadStart and finishLoading hooks, both empty here, for subclasses to
 * override. The background step does no work, so the hooks only mark the start and end of an empty
 * load.
 */
package com.calberio.ai;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StartupBaseActivity extends BaseActivity implements LoadCallback {
    protected ImageView splashView = null;
    protected StartupBaseActivity.LoadTask loadTask = null;
    protected int splashResId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT closes this screen right away, before
        // any splash is built.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=0){
            finish();
            return;
        }
        splashResId = R.drawable.bg_loading;
        ViewGroup layout = new FrameLayout(this);
        FrameLayout.MarginLayoutParams para = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        para.setMargins(0, 0, 0, 0);
        splashView = new ImageView(this);
        splashView.setLayoutParams(para);
        splashView.setBackgroundColor(Color.LTGRAY);
        // FIT_XY stretches the splash drawable to fill the view, ignoring its aspect ratio; the
        // light gray background shows wherever the image is transparent.
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        splashView.setImageResource(splashResId);
        layout.addView(splashView);
        setContentView(layout);
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void finishLoading() {

    }

    @Override
    public void onLoadError() {

    }

    protected class LoadTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // onLoadStart runs on the main thread before the background step, so subclasses can
            // start requests from it.
            onLoadStart();
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {
            // Returns null without doing any work, so onPostExecute gets null and calls
            // finishLoading soon after.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            finishLoading();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}

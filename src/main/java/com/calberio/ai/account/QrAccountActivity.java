/*
 * Runs a camera scanning screen that also lists grades with their classes, and ends by returning a
 * string under the key "result". onCreate sets up the viewfinder, the inactivity timer and the
 * list, then requests the class list. onResult2 stores the returned "grades" array and refreshes
 * the outer list, and each of its rows holds a grid of that grade's classes. onResume opens the
 * camera once a preview surface exists, either at once or later from surfaceCreated, and onPause
 * stops the capture handler and closes the driver, so every resume opens them again. A decode goes
 * through handleDecode, which beeps, vibrates and returns the text, while a tapped class returns
 * its "id" instead.
 */
package com.calberio.ai.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.CameraManager;
import com.galtevik.decoding.CaptureActivityHandler;
import com.galtevik.decoding.InactivityTimer;
import com.galtevik.view.ViewfinderView;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.StaticGridView;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

/**
 * QR code scanning screen.
 * 
 * Opens the camera behind a viewfinder and returns the scanned text as the
 * result. A class picked from the list below is returned by its id instead.
 */
@SuppressLint("InflateParams")
public class QrAccountActivity extends BaseActivity implements SurfaceHolder.Callback
{

    /**
     * Passed to setVolume for both the left and right channels of the beep player.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds, used by playBeepAndVibrate after a decode.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * True while the preview surface exists. surfaceCreated sets it and surfaceDestroyed clears
     * it, and onResume reads it to decide whether to open the camera at once or wait for the
     * callback.
     */
    private boolean hasSurface;

    /**
     * Reset to null on every resume and passed unchanged to the capture handler, together with
     * characterSet.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;

    private String characterSet;

    /**
     * Told about each decode in handleDecode and shut down in onDestroy.
     */
    private InactivityTimer inactivityTimer;

    /**
     * Created lazily by initBeepSound and kept across resumes. It stays null if loading the sound
     * failed, and onDestroy releases it and sets it back to null.
     */
    private MediaPlayer beepPlayer;

    /**
     * Worked out again on each resume. It is false when the ringer mode is not normal, and then
     * initBeepSound creates no player either.
     */
    private boolean playBeep;

    private boolean vibrate;

    private ViewfinderView viewfinder;

    /**
     * Built by initCamera only after the driver opens and dropped in onPause, so getHandler
     * returns null while the camera is closed.
     */
    private CaptureActivityHandler captureHandler;

    private ListView listView;

    /**
     * Null until a class-list response carrying a "grades" key arrives. The outer adapter's
     * getCount and getView both read it.
     */
    private JSONArray grades;

    private BaseListAdapter listAdapter;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.activity_capture);

        setTopPaddingHeight(Color.parseColor("#f4f5f5")); // 顶部背景

        // Runs here, before onResume and onPause call CameraManager.get().
        CameraManager.init(getApplication());

        viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

        // The surface does not exist yet, so the first onResume registers for surfaceCreated
        // rather than opening the camera.
        hasSurface = false;

        inactivityTimer = new InactivityTimer(this);

        FrameLayout.LayoutParams red = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // Places the hint text below the square scan area. The top margin is the display width
        // minus dip2px(65), so on a wider screen the text sits lower.
        red.topMargin = getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dip2px(this, 65);
        View scanText = findViewById(R.id.scan_text);
        scanText.setLayoutParams(red);

        // Besides building the list, this also starts the class-list request.
        initListView();
    }

    private void initListView()
    {
        listView = (ListView) findViewById(R.id.listview);

        // Outer adapter with one row per grade. Each row holds a StaticGridView of that grade's
        // classes.
        listAdapter = new BaseListAdapter()
        {

            @Override
            public int getCount()
            {
                // Returns 0 while grades is null or empty, so no row is built before the data
                // arrives.
                if (grades != null && grades.length() > 0) {
                    return grades.length();
                }
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ClassCellHolder holder;
                // A recycled row keeps its holder in the view tag, so the inner grid and its
                // adapter are made once per inflated row and then reused.
                if (convertView == null) {
                    convertView = View.inflate(QrAccountActivity.this, R.layout.listcell_class_cell, null);

                    holder = new ClassCellHolder();
                    holder.gridView = (StaticGridView) convertView.findViewById(R.id.gridView);
                    holder.adapter = new ClassGridAdapter();
                    holder.gridView.setAdapter(holder.adapter);
                    convertView.setTag(holder);
                } else {
                    holder = (ClassCellHolder) convertView.getTag();
                }

                JSONObject grade = grades.optJSONObject(position);
                if (grade != null) {
                    TextView gtView = (TextView) convertView.findViewById(R.id.textview_name);
                    gtView.setText(grade.optString("short_name"));

                    // May be null when a grade has no "claz" array. The inner adapter then counts
                    // 0 items.
                    JSONArray claz = grade.optJSONArray("claz");

                    holder.adapter.setData(claz);
                    // A new listener is attached on every bind and captures this row's array, so a
                    // recycled row returns classes from the grade it now shows.
                    holder.gridView.setOnItemClickListener(new ClassCellClickListener(claz));

                }
                // Runs even when the grade object is missing. In that case the grid keeps whatever
                // array the recycled holder already had.
                holder.adapter.notifyDataSetChanged();

                return convertView;
            }
        };

        listView.setAdapter(listAdapter);

        // Dialog id 1000 must match the removeDialog(DIALOG_LOADING) call in onResult2.
        showLoading(DIALOG_LOADING);

        // Passes this activity as the callback, and the answer comes back through onResult2 as
        // TaskType_SchoolClzs.
        RequestParams.getInstance(this).startTask(RequestParams.schoolClzsParams(), this);

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result)
    {
        super.onResult2(taskType, result);
        // The dialog is removed for every outcome, including null and error results.
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            // An Error result only shows its message, and grades keeps its previous value.
            if (result instanceof Error) {
                Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            switch (taskType) {
                case TaskType_SchoolClzs:
                    if (result instanceof JSONObject) {
                        JSONObject data = (JSONObject) result;
                        // A response without "grades" keeps the previous array. optJSONArray gives
                        // null if the key holds something other than an array.
                        if (data.has("grades")) {
                            grades = data.optJSONArray("grades");
                        }
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * View holder stored as the row's tag: the inner grid and the adapter bound to it.
     */
    class ClassCellHolder
    {
        StaticGridView gridView;

        ClassGridAdapter adapter;
    }

    /**
     * Inner adapter listing one grade's classes by "short_name". setData only swaps the array, so
     * a notifyDataSetChanged call must follow, and the outer getView makes it.
     */
    class ClassGridAdapter extends BaseListAdapter
    {

        JSONArray data;

        public void setData(JSONArray claz)
        {
            data = claz;

        }

        @Override
        public int getCount()
        {
            if (data != null && data.length() > 0) {
                return data.length();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            if (convertView == null) {
                convertView = LayoutInflater.from(QrAccountActivity.this).inflate(R.layout.class_bgcell, null);
            }

            // An entry that is not a JSON object leaves the recycled cell's old text in place.
            JSONObject item = data.optJSONObject(position);
            if (item != null) {
                TextView title = (TextView) convertView.findViewById(R.id.textview_name);

                title.setText(item.optString("short_name"));

            }

            return convertView;
        }

    }

    /**
     * Returns the tapped class's "id" under "result", the same key handleDecode uses, and
     * finishes. A position without a JSON object is ignored and the screen stays open.
     */
    class ClassCellClickListener implements ListView.OnItemClickListener
    {

        JSONArray classes;

        public ClassCellClickListener(JSONArray classes)
        {

            this.classes = classes;

        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {

            JSONObject claz = classes.optJSONObject(i);

            if (claz != null) {
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", claz.optString("id"));
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        }

    }

    @Override
    public void onDestroy()
    {
        // The timer and the beep player are freed here rather than in onPause, because both are
        // reused from one resume to the next.
        inactivityTimer.shutdown();
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    public void onLeftClick(View view)
    {
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The handler is stopped before the driver closes. Setting it to null lets initCamera
        // build a fresh one on the next resume.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface lived through the pause, the camera reopens at once. Otherwise
        // surfaceCreated opens it once the surface is ready.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // The formats and charset are cleared before any surfaceCreated callback can pass them to
        // a new handler.
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, silent or vibrate, turns the beep off until the next
        // resume.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Must come after the playBeep decision, because initBeepSound creates a player only when
        // playBeep is true and none exists yet.
        initBeepSound();
        vibrate = true;
    }

    /**
     * 初始化摄像头
     *
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder)
    {
        // If opening the driver throws an IOException or a RuntimeException, the method returns
        // without a handler. No decoding runs until a later resume opens the camera.
        try {
            CameraManager.get().openDriver(surfaceHolder, 0);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The guard keeps a repeated callback from opening the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Only the flag is cleared here. onPause closes the camera.
        hasSurface = false;

    }

    public void drawViewfinder()
    {
        viewfinder.drawViewfinder();
    }

    /**
     * Returns null while the camera is closed or failed to open.
     */
    public Handler getHandler()
    {
        return captureHandler;
    }

    public ViewfinderView getViewfinder()
    {
        return viewfinder;
    }

    /**
     * 
     * 若二维码正确即获得到正确的返回值，需要返回给上一个页面，所以在此处调用setResult()传入解析的结果
     * 
     *
     * @param rawResult
     * @param barcode
     */
    public void handleDecode(Result rawResult, Bitmap barcode)
    {
        // Runs for every decode, including an empty one.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = rawResult.getText();
        // An empty text shows a toast and sets no result. The screen still finishes below, so the
        // caller gets no "result" extra.
        if (resultString.equals("")) {
            Toast.makeText(QrAccountActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {

            Intent result = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", resultString);
            result.putExtras(bundle);
            setResult(RESULT_OK, result);

        }
        finish();
    }

    private void playBeepAndVibrate()
    {
        // beepPlayer is null when the ringer was not normal at the last resume or when loading the
        // sound failed, and the beep is then skipped.
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    // 定义声音OnCompletionListener，
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            // Rewinds after each playback so the next start() plays the beep from its beginning.
            mediaPlayer.seekTo(0);
        }
    };

    // 准备扫码成功后的提示音
    private void initBeepSound()
    {
        if (playBeep && beepPlayer == null) {
            // Points the volume keys at the music stream, the same stream the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength());
                // The descriptor is closed once setDataSource has been given it. If setDataSource
                // or prepare throws IOException, beepPlayer becomes null and later decodes skip
                // the beep.
                fileDescriptor.close();
                beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }
}

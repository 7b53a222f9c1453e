/*
 * Shows the user a QR code and a points balance, replaces the code every 60 seconds with an
 * on-screen countdown, and listens on a server-sent event stream for the result of a scan.
 * onCreate sends the code and points requests; both replies come back through onResult2, which
 * fills the views, starts the event stream and restarts the countdown. onResume builds the stream
 * and onPause closes it. A scan message with status 1 or 2 opens VMResultActivity with the message
 * JSON. Name, class and points are read from the static VMSession fields, which other screens also
 * write.
 */
package com.calberio.ai.vm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.EventSource;
import com.launchdarkly.eventsource.MessageEvent;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class VMCodeActivity extends BaseActivity implements OnClickListener {

    private TextView classTv;
    private TextView nameTv;
    private TextView pointsTv;
    private ImageView qrcodeImg;
    private TextView timeTv;
    /**
     * Built by connectScanMonitor but only started by a QR code reply or by onResume; it is closed
     * in onPause and onDestroy.
     */
    private EventSource eventSource;
    Timer countdownTimer;
    TimerTask countdownTask;
    /**
     * Seconds left before the next code request; it is read and changed only inside the
     * runOnUiThread block, so the timer thread never touches it.
     */
    int countdown;

    /**
     * The reply comes back asynchronously to onResult2, since this activity is passed as the
     * callback.
     */
    private void requestQrCode(){
        HashMap<String, Object> params = RequestParams.futureBotQrcodeParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    private void requestPoints(){
        HashMap<String, Object> params = RequestParams.futureBotPointsParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * The layout flags let the window draw under the status bar, and the light flag asks for dark
     * status icons on the light background; adjustTopLayout pads the header to make up for this.
     */
    private void setTransparentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Sizes the header to 305dp plus the status bar and pads its top by the status bar height, so
     * content sits below the icons. Example: at density 2 with a 48px status bar, the header is
     * 610 + 48 = 658px tall with 48px top padding.
     */
    private void adjustTopLayout() {
        LinearLayout layout = findViewById(R.id.top_layout);
        int statusHeight = ScreenUtils.getStatusBarHeight(this);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int contentHeight = DensityUtils.dp2px(this, 305f);
        int full = contentHeight + statusHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, full);
        layout.setLayoutParams(params);
        layout.setPadding(0, statusHeight, 0, 0);
    }

    /**
     * Resets the countdown to 60 and ticks once a second with no first delay, so the first tick
     * shows 60. The label shows 60, 59 … 0; on the tick that shows 0 the timer stops and a new
     * code is requested, whose reply calls this method again.
     */
    private void startCountdown(){
        countdown = 60;
        // A code fetched after a scan comes while the last countdown still runs.
        if(countdownTimer != null){
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on a background thread, and views may only be changed on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTv.setText(getString(R.string.vm_refresh_time, "" + countdown));
                        if(countdown == 0){
                            countdownTimer.cancel();
                            requestQrCode();
                        }
                        countdown -- ;
                    }
                });
            }
        };
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Must run after setContentView, because every view is looked up here; greeting and class come
     * from VMSession, which must already be filled.
     */
    private void initView(){
        adjustTopLayout();
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.back_img).setOnClickListener(this);
        classTv = findViewById(R.id.class_tv);
        nameTv = findViewById(R.id.name_tv);
        pointsTv = findViewById(R.id.points_tv);
        qrcodeImg = findViewById(R.id.qrcode_img);
        timeTv = findViewById(R.id.time_tv);

        nameTv.setText(VMSession.greeting);
        classTv.setText(VMSession.className);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
     * null when the bytes are not a known image, which clears the ImageView.
     */
    private Bitmap decodeBase64Image(String base64Str) {
        byte[] imageBytes = Base64.decode(base64Str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Only builds the stream; it does not start it. The URL is the server base plus
     * /mobile/futureBot/scanMonitor, with the user token as the XPS-Usertoken query value.
     */
    private void connectScanMonitor(){
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void onComment(String event) throws Exception {
                Logger.debug("SEE Comm:" + event);
            }

            @Override
            public void onMessage(String event, MessageEvent messageEvent) throws Exception {
                Logger.debug("SEE MSG:" + event + messageEvent.getData());
                // A message that is not valid JSON is logged and dropped, so one bad event does
                // not stop later ones.
                try {
                    JSONObject jsonObject = new JSONObject(messageEvent.getData());
                    int status = jsonObject.optInt("status");
                    // Status 1 fetches a fresh code and the points left, and opens the success
                    // page. Status 2 opens the failure page. Any other status is ignored.
                    if(status == 1){
                        requestQrCode();
                        requestPoints();
                        startResultActivity(jsonObject, VMResultActivity.TYPE_SUCCESS);
                    }
                    else if(status == 2){
                        startResultActivity(jsonObject, VMResultActivity.TYPE_FAIL);
                    }
                }
                catch (Exception e){
                    Logger.debug("SEE MSG JSONError");
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen() throws Exception {
                Logger.debug("SEE Open");
            }

            @Override
            public void onClosed() throws Exception  {
                Logger.debug("SEE Close");
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug("SEE Error:" + t.getMessage());
            }

        };
        HttpUrl url = HttpUrl.get(AppConfig.serverUrl).newBuilder()
                .addPathSegment("mobile")
                .addPathSegment("futureBot")
                .addPathSegment("scanMonitor")
                .addQueryParameter("XPS-Usertoken", RequestParams.getInstance(this).getToken())
                .build();

        eventSource = new EventSource.Builder(eventHandler, url).build();
    }

    /**
     * The JSON travels as a string extra; a null object is sent as an empty string, and
     * VMResultActivity parses it back.
     */
    private void startResultActivity(JSONObject jsonObject, int type){
        Intent intent = new Intent(this, VMResultActivity.class);
        intent.putExtra("data", jsonObject != null ? jsonObject.toString() : "");
        intent.putExtra("pageType", type);
        startActivity(intent);
    }

    /**
     * Handles both the code and the points replies. An Error result shows a notice and stops; any
     * result that is not a JSONObject is ignored.
     */
    @Override
    public void onResult2(ApiTask.TaskType task, Object result) {
        super.onResult2(task, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            this.openNoticeLink(((Error)result).getMessage());
            return;
        }
        JSONObject resultJson = result instanceof JSONObject ?(JSONObject) result: null;
        if (resultJson != null) {
            switch (task) {
                case TaskType_FutureBot_Points:
                    // The value is stored in VMSession as well, so VMResultActivity and onResume
                    // show the same balance.
                    String points = resultJson.optString("points");
                    VMSession.points = points;
                    pointsTv.setText(points);
                    break;
                case TaskType_FutureBot_Qrcode:
                    qrcodeImg.setImageBitmap(decodeBase64Image(resultJson.optString("qrcodeImg")));
                    // On the first reply after onCreate, onResume has already built the stream, so
                    // this is where listening begins.
                    if(eventSource != null){
                        eventSource.start();
                    }
                    startCountdown();
                    break;
            }
        }
    }

    /**
     * Plays the slide-down animation that pairs with the slide-up used in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_close_bottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.back_img:
                finish();
                // The back image closes this screen and also the VMIndexActivity instance looked
                // up by class name.
                CalberioApp.getInstance().findActivityByClassName(VMIndexActivity.class.getName()).finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
        setContentView(R.layout.activity_vmcode);
        setTopViewVisible(false);
        setBottomViewVisible(false);
        setTransparentStatusBar();
        initView();

        requestQrCode();
        requestPoints();
    }

    /**
     * Cancelling the timer stops ticks that would touch this activity's views or request codes
     * after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(eventSource != null){
            eventSource.close();
        }
        if(countdownTimer != null){
            countdownTimer.cancel();
        }
    }

    /**
     * While paused, no scan events are received; onResume builds a new stream.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(eventSource != null){
            eventSource.close();
        }
    }

    /**
     * After onCreate the field is still null, so the stream is only built here and started by the
     * QR code reply. After a pause it is rebuilt and started at once, since the code is already on
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pointsTv.setText(VMSession.points);
        if(eventSource != null){
            connectScanMonitor();
            eventSource.start();
        }else {
            connectScanMonitor();
        }
    }
}

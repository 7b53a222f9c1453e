/*
 * Shows the outcome of a redeem scan, either success or failure, from extras sent by
 * VMCodeActivity: "pageType" picks the layout, and "data" is the message JSON. onCreate parses the
 * intent before building the views, because initView reads both fields. The header shows the name
 * and points from VMSession, and a points reply in onResult2 updates both the session value and
 * the views. The buttons either close this page or also close VMCodeActivity.
 */
package com.calberio.ai.vm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class VMResultActivity extends BaseActivity implements OnClickListener {

    private TextView classTv;
    private TextView nameTv;
    private TextView pointsTv;

    private ImageView statusImg;
    private TextView failTv;
    private LinearLayout successLayout;
    private TextView backHomeTv;
    private TextView againTv;
    private TextView dateTv;
    private TextView goodsTv;
    private TextView payTypeTv;
    private TextView payNumTv;
    private TextView tipsTv;

    /**
     * TYPE_FAIL or TYPE_SUCCESS; any value other than TYPE_FAIL gets the success layout.
     */
    public int pageType;
    public static final int TYPE_FAIL = 0;
    public static final int TYPE_SUCCESS = 1;
    /**
     * Null when the "data" extra could not be parsed; the success fields are then left empty.
     */
    public JSONObject data;

    private void initView(){
        setTransparentStatusBar();
        adjustTopLayout();

        findViewById(R.id.back_btn).setOnClickListener(this);
        classTv = findViewById(R.id.class_tv);
        nameTv = findViewById(R.id.name_tv);
        pointsTv = findViewById(R.id.points_tv);

        statusImg = findViewById(R.id.status_img);
        failTv = findViewById(R.id.fail_tv);
        successLayout = findViewById(R.id.success_layout);
        backHomeTv = findViewById(R.id.back_home_tv);
        againTv = findViewById(R.id.again_tv);

        dateTv = findViewById(R.id.date_tv);
        goodsTv = findViewById(R.id.goods_tv);
        payTypeTv = findViewById(R.id.pay_type_tv);
        payNumTv = findViewById(R.id.pay_num_tv);
        tipsTv = findViewById(R.id.tips_tv);

        // Builds both button backgrounds in code: a white rounded button with a 2dp outline in the
        // accent colour, and a solid rounded button in the same accent colour.
        backHomeTv.setBackground(DrawableUtils.getStrokeRoundDrawable(context, 8, Color.WHITE, Color.parseColor("#F2A74F"), DensityUtils.dp2px(context, 2f)));
        againTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#F2A74F"), 8));

        backHomeTv.setOnClickListener(this);
        againTv.setOnClickListener(this);
        // On failure, the success block is made INVISIBLE, so it keeps its space; on success, the
        // failure text is GONE and takes no space.
        if(pageType == TYPE_FAIL){
            statusImg.setImageResource(R.drawable.icon_vm_fail);
            failTv.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_vm_fail);
            tipsTv.setText(R.string.vm_convert_fail);
        }else {
            statusImg.setImageResource(R.drawable.icon_vm_sucess);
            failTv.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_vm_success);
            tipsTv.setText(R.string.vm_convert_success);
            if(data != null){
                dateTv.setText(data.optString("redeemTime"));
                goodsTv.setText(data.optString("redeemDes"));
                payTypeTv.setText(data.optString("payType"));
                payNumTv.setText(data.optString("redeemNo"));
            }
        }

        // classTv shows the remaining points through a format string rather than the class name;
        // onResult2 refreshes it the same way.
        classTv.setText(getString(R.string.vm_last_points, VMSession.points));
        nameTv.setText(VMSession.greeting);
        pointsTv.setText(VMSession.points);

    }



    /**
     * A missing "pageType" extra gives TYPE_FAIL. Any exception while building the JSON, including
     * a missing or empty string, leaves data null.
     */
    private void parseIntent(){
        Intent intent = getIntent();
        pageType = intent.getIntExtra("pageType", TYPE_FAIL);
        try {
            data = new JSONObject(intent.getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestQrCode() {
        HashMap<String, Object> params = RequestParams.futureBotPointsParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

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
     * Same method as in VMCodeActivity, but the header is 400dp plus the status bar height.
     * Example: at density 3 with a 72px status bar, it is 1200 + 72 = 1272px tall with 72px top
     * padding.
     */
    private void adjustTopLayout() {
        LinearLayout layout = findViewById(R.id.top_layout);
        int statusHeight = ScreenUtils.getStatusBarHeight(this);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int contentHeight = DensityUtils.dp2px(this, 400f);
        int full = contentHeight + statusHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, full);
        layout.setLayoutParams(params);
        layout.setPadding(0, statusHeight, 0, 0);
    }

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
                    String points = resultJson.optString("points");
                    VMSession.points = points;
                    classTv.setText(getString(R.string.vm_last_points, points));
                    pointsTv.setText(VMSession.points);
                    break;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_close_bottom);
    }

    /**
     * Back and the retry button only close this page. The home button first closes the
     * VMCodeActivity instance looked up by class name and then this page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.again_tv:
                finish();
                break;
            case R.id.back_home_tv:
                CalberioApp.getInstance().finishActivityByClassName(VMCodeActivity.class.getName());
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
        setContentView(R.layout.activity_vmresult);
        setTopViewVisible(false);
        setBottomViewVisible(false);
        // Must run before initView, which reads pageType and data to choose the layout.
        parseIntent();
        initView();
    }
}

/*
 * Shows a payment QR image with the order name and amount passed in the launching Intent, and lets
 * the user save the image, close the screen or confirm payment. Confirming asks again in a dialog,
 * then starts a request for the "orderid" extra. A TaskType_SubmitFPSPay result starts a second
 * request. A TaskType_CheckOrderPay result finishes the screen with RESULT_OK and "isFinal" set to
 * true. Closing or pressing back also returns RESULT_OK, but without that extra.
 */
package com.calberio.ai.Payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.MediaSaveUtils;
import com.utils.ToastUtils;

import com.utils.DensityUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PayFpsQrActivity extends BaseActivity implements View.OnClickListener {
    private ImageView qr_img;
    private ImageView close_btn;
    private TextView desc_tv;
    private TextView price_tv;
    private TextView confirm_btn;
    private TextView desc1_tv;
    private TextView desc2_tv;
    private TextView down_code;

    private void initView() {
        qr_img = findViewById(R.id.qr_img);
        close_btn = findViewById(R.id.close_btn);
        desc_tv = findViewById(R.id.desc_tv);
        price_tv = findViewById(R.id.price_tv);
        confirm_btn = findViewById(R.id.confirm_btn);
        desc1_tv = findViewById(R.id.desc1_tv);
        desc2_tv = findViewById(R.id.desc2_tv);
        down_code = findViewById(R.id.down_code);

        down_code.setOnClickListener(this);
        close_btn.setOnClickListener(this);
        confirm_btn.setOnClickListener(this);

        // Every value here comes from the Intent extras "name", "amount", "imgs" (the image loaded
        // into qr_img) and "code", so the launcher must supply them, "code" above all.
        desc_tv.setText(getIntent().getStringExtra("name"));
        // The amount is shown with an "HK" prefix, so "100.00" becomes "HK100.00".
        price_tv.setText("HK" + getIntent().getStringExtra("amount"));
        ImageLoader2.loadRoundedImage(getIntent().getStringExtra("imgs"), qr_img, DensityUtils.dpToPx(context, 0), R.drawable.bg_default_rounds);
        // Code "13" selects the two bank-specific description strings; any other code uses the
        // general FPS text.
        if (getIntent().getStringExtra("code").equals("13")) {
            desc1_tv.setText(R.string.fps_bocom_desc1);
            desc2_tv.setText(R.string.fps_bocom_desc2);
        } else {
            desc1_tv.setText(R.string.fps_dec1);
            desc2_tv.setText(R.string.fps_dec2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fps_qr);
        initView();
    }

    @Override
    public void onResult2(ApiTask.TaskType tasktype, Object data) {
        super.onResult2(tasktype, data);
        // The loading dialog is removed before branching, so it closes on errors as well as on
        // success.
        removeDialog(DIALOG_LOADING);
        if (data instanceof Error) {
            Error error = (Error) data;
            showMessageDialog(error.getMessage(), null, null);
            return;
        }
        boolean result = data instanceof JSONObject;
        switch (tasktype) {
            case TaskType_SubmitFPSPay:
                submitFpsPay();
                break;
            // RESULT_OK with "isFinal" lets the caller tell this outcome apart from the plain
            // RESULT_OK sent by close and back.
            case TaskType_CheckOrderPay:
                Intent intent = new Intent();
                intent.putExtra("isFinal", true);
                setResult(-1, intent);
                finish();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the screen on key down with RESULT_OK. Both the down and the up back
        // events are consumed, so the default back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(-1);
            finish();
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // The cancel listener is empty, so dismissing the dialog leaves the screen
                // unchanged.
                showMessageDialog(getString(R.string.eshop_tip11), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        checkOrder();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                    }
                });
                break;
            case R.id.close_btn:
                setResult(-1);
                finish();
                break;
            case R.id.down_code:
                saveQrCode();
                break;
        }
    }

    /**
     * Second step of the confirm flow: sends the request built by buildOrderPayCheckParams. It is
     * called only from onResult2, after a TaskType_SubmitFPSPay response.
     */
    private void submitFpsPay() {
        String orderid = getIntent().getStringExtra("orderid");

        showLoading(DIALOG_LOADING);
        HashMap<String, Object> parames = RequestParams.buildOrderPayCheckParams(orderid);
        RequestParams.getInstance(this).startTask(parames, this);
    }

    /**
     * First step of the confirm flow: shows the loading dialog and sends the request built by
     * submitFpsPayParams for the order id from the Intent.
     */
    private void checkOrder() {
        String orderid = getIntent().getStringExtra("orderid");
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> parames = RequestParams.submitFpsPayParams(orderid);
        RequestParams.getInstance(this).startTask(parames, this);
    }

    private void saveQrCode() {
        // The rendered QR view is copied onto a white canvas of the same size, so transparent
        // pixels become white in the saved file. The drawing cache is released before the result
        // is checked.
        qr_img.setDrawingCacheEnabled(true);  //启用DrawingCache并创建位图
        Bitmap b = qr_img.getDrawingCache();
        Bitmap img = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                b.getConfig());  //创建一个相同大小的位图
        Canvas canvas = new Canvas(img);     //创建画布
        int color = Color.WHITE;
        canvas.drawColor(color);      //设置画布背景色
        canvas.drawBitmap(b, 0, 0, null);  //在 0，0坐标开始画入原始位图

        File f = ImageStorage.saveFpsImage(context, img);
        qr_img.setDrawingCacheEnabled(false);  //关闭并销毁DrawingCache
        qr_img.destroyDrawingCache();

        // A null file from ImageStorage.saveFpsImage means saving failed, so a toast is shown
        // instead of adding the file to the gallery.
        if (f != null)
            MediaSaveUtils.saveToGallery(context, f, 1);
        else
            ToastUtils.show(context.getString(R.string.eshop_tip13));
    }
}

/*
 * Shows the outcome of a gift exchange from the JSON reply passed in the result extra. onCreate
 * parses that string into result before initView, which binds the views and picks success or
 * failure styling from exchangeStatus. On success (exchangeStatus 1) the colors, icon, text and
 * bottom image switch to the success set and the exchange time and number appear. Otherwise the
 * failure set is used and errorMessage is shown. Closing the screen after a success posts an
 * EventBus update event for the received gift list.
 */
package com.calberio.ai.commentbank.gift;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.model.EventMessage;
import com.model.EventType;
import com.utils.CommonUtils;
import com.utils.Logger;

import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换结果reusult
 */
public class ConvertResultActivtiy extends BaseActivity {

    /**
     * Parsed exchange reply; stays null when the extra cannot be parsed, and then only the avatar,
     * buttons and bottom image size are set up.
     */
    private JSONObject result;

    private TextView remainingPointsTv;
    private ImageView statusImg;
    private TextView statusTv;
    private TextView deductedPointsTv;
    private TextView failReasonTv;
    private LinearLayout successLayout;
    private TextView convertTimeTv;
    private TextView convertGoodsTv;
    private TextView convertNumberTv;
    private ImageView bgBottomImg;
    private ShapeLinearLayout topLayout;
    private RelativeLayout toolbarLayout;

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Back and cancel both go through the overridden finish, so either one posts the update
        // event after a success.
        findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView userImg = findViewById(R.id.user_img);
        ImageLoader2.loadImage(getIntent().getStringExtra("headImg"),userImg,ImageLoader2.STYLE_HEAD);

        remainingPointsTv = findViewById(R.id.remaining_points_tv);
        statusImg = findViewById(R.id.status_img);
        statusTv =  findViewById(R.id.status_tv);
        deductedPointsTv = findViewById(R.id.deducted_points_tv);
        failReasonTv = findViewById(R.id.fail_reason_tv);
        successLayout = findViewById(R.id.success_layout);
        convertTimeTv = findViewById(R.id.convert_time_tv);
        convertGoodsTv = findViewById(R.id.convert_goods_tv);
        convertNumberTv = findViewById(R.id.convert_number_tv);
        bgBottomImg = findViewById(R.id.bg_bottom_img);
        topLayout = findViewById(R.id.top_layout);
        toolbarLayout = findViewById(R.id.toolbar_layout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bgBottomImg.getLayoutParams();
        // The bottom background image is sized to half the screen height, e.g. 960 px on a screen
        // 1920 px tall.
        layoutParams.height = ScreenUtils.getScreenHeight(context)/2;
        bgBottomImg.setLayoutParams(layoutParams);

        if(result!=null){



            // Remaining and deducted points are shown for both outcomes; the remaining value is
            // read as a string and inserted into the cb_remaining_points format.
            remainingPointsTv.setText(getString(R.string.cb_remaining_points,CommonUtils.normalizeNumber(result.optString("remainingPoints"))));
            deductedPointsTv.setText(CommonUtils.normalizeNumber(result.optString("deductedPoints")));
            if(result.optInt("exchangeStatus")==1){

                // Status bar padding, toolbar and top card share one color per outcome; onCreate
                // already set the success color, and the failure branch overrides all three.
                setTopPaddingHeight(Color.parseColor("#F5FCE8"));
                toolbarLayout.setBackgroundColor(Color.parseColor("#F5FCE8"));
                topLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F5FCE8")).intoBackground();
                statusImg.setImageResource(R.drawable.icon_cb_convert_success);
                statusTv.setText(R.string.cb_convert_success);
                failReasonTv.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                convertTimeTv.setText(result.optString("exchangeTime"));
                convertNumberTv.setText(result.optString("exchangeNum"));
                bgBottomImg.setImageResource(R.drawable.bg_cb_convert_success);


            }else {

                setTopPaddingHeight(Color.parseColor("#FFEAF1"));
                toolbarLayout.setBackgroundColor(Color.parseColor("#FFEAF1"));
                topLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFEAF1")).intoBackground();
                statusImg.setImageResource(R.drawable.icon_cb_convert_fail);
                statusTv.setText(R.string.cb_convert_fail);
                failReasonTv.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                // The failure text comes from the reply's errorMessage, and the success block is
                // hidden.
                failReasonTv.setText(result.optString("errorMessage"));
                convertNumberTv.setText(" - - - ");
                bgBottomImg.setImageResource(R.drawable.bg_cb_convert_fail);
            }

        }






    }

    private void parseResult(){
        try {
            // A parse failure is only logged, leaving result null.
            result = new JSONObject(getIntent().getStringExtra("result"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
    }

    @Override
    public void finish() {
        // The event is posted only for a parsed reply with exchangeStatus 1, tagged with this
        // class, and before the activity actually finishes.
        if(result!=null && result.optInt("exchangeStatus")==1){

            EventMessage messge = new EventMessage(EventType.Event_Gift_Receive_List_Update,getClass());
            EventBus.getDefault().post(messge);

        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_result);
        // Set before parsing so the screen has the success color even when result is null;
        // initView may then replace it.
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        parseResult();
        initView();
    }
}

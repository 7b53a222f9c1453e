/*
 * Shows one gift's details and lets the user change its checkCount with reduce and add buttons,
 * then hands the edited gift back to the caller. onCreate parses the data extra into gift before
 * initView, which fills the views and wires the buttons only when parsing succeeded. Each accepted
 * tap writes the new count into gift, refreshes the count label and calls updateButtonColors so
 * the styling follows the same limits. Save returns the whole edited JSON in the data extra with
 * RESULT_OK; the back button leaves without setting a result.
 */
package com.calberio.ai.commentbank.gift;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼品详情
 */
public class GiftDetailActivity extends BaseActivity {
    /**
     * The gift being edited; its checkCount is changed in place, and the object is returned as a
     * string on save.
     */
    private JSONObject gift;
    private ImageView coverImg;
    private TextView nameTv;
    private TextView pointsTv;
    private TextView limitNumTv;
    private TextView descTv;
    private ShapeTextView reduceTv;
    private ShapeTextView addTv;

    private TextView countTv;
    private TextView saveTv;

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nameTv = findViewById(R.id.name_tv);
        pointsTv = findViewById(R.id.points_tv);
        descTv = findViewById(R.id.desc_tv);
        limitNumTv = findViewById(R.id.limit_num_tv);

        coverImg = findViewById(R.id.cover_img);

        reduceTv = findViewById(R.id.reduce_tv);
        addTv = findViewById(R.id.add_tv);

        countTv = findViewById(R.id.count_tv);
        saveTv = findViewById(R.id.save_tv);

        if(gift!=null){

            ImageLoader.loadImage(coverImg,gift.optString("picture"),null,new ColorDrawable(Color.TRANSPARENT),4);

            nameTv.setText(gift.optString("name"));
            pointsTv.setText(CommonUtils.normalizeNumber(gift.optString("points")));

            // userMaxNum is displayed here and, like stock, bounds the add button below.
            int userMaxNum = gift.optInt("userMaxNum");
            //兑换上限 -1-无限制
            if(userMaxNum==-1){
                limitNumTv.setTextColor(Color.parseColor("#1D000000"));
                limitNumTv.setText(getString(R.string.cb_not_limit));
            }else {
                limitNumTv.setTextColor(Color.parseColor("#F38E26"));
                // A limit of 5, for example, shows the each-person label followed by " 5"; a
                // missing userMaxNum is read as 0.
                limitNumTv.setText(getString(R.string.cb_each_person_num)+" "+userMaxNum);
            }

            descTv.setText(gift.optString("content"));
            // Captured once for the add handler, while updateButtonColors reads stock again from
            // gift on each call.
            final int  stock = gift.optInt("stock");
            // The starting count comes from the checkCount already on the gift, so a count set
            // before this screen opened is shown and edited further.
            countTv.setText(""+gift.optInt("checkCount"));

            updateButtonColors();

            reduceTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Reduce stops at 0; e.g. from 1 a tap gives 0, and a further tap does
                    // nothing.
                    if(gift.optInt("checkCount")<=0){
                        return;
                    }

                    try {
                        // Writing into gift keeps the count that save returns equal to the label.
                        gift.put("checkCount",gift.optInt("checkCount")-1);
                        countTv.setText(""+gift.optInt("checkCount"));
                    } catch (JSONException e) {
                        Logger.debug(e.getMessage());
                    }

                    updateButtonColors();



                }
            });
            addTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //stock 库存  -1 表示无限
                    boolean stockEnough = (stock==-1? false:gift.optInt("checkCount")>= stock)
                            || (userMaxNum != -1 && gift.optInt("checkCount") >= userMaxNum);
                    // Add is ignored once the count reaches stock or the per-person limit. For
                    // example, with stock 3 and count 3 nothing changes. A stock of 0 or a missing
                    // stock (optInt gives 0) always blocks, and -1 never does.
                    if(stockEnough){
                        return;
                    }

                    try {
                        // Each accepted tap raises the count by exactly one, so the limit check
                        // above stops it exactly at the bound.
                        gift.put("checkCount",gift.optInt("checkCount")+1);
                        countTv.setText(""+gift.optInt("checkCount"));
                    } catch (JSONException e) {
                        Logger.debug(e.getMessage());
                    }

                    updateButtonColors();

                }
            });
            saveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(gift!=null){
                        Intent intent = new Intent();
                        intent.putExtra("data",gift.toString());
                        // The caller receives the edited gift under the data key with RESULT_OK,
                        // then the screen closes.
                        setResult(Activity.RESULT_OK,intent);

                    }else {
                        ToastUtils.show("DATA ERROR");
                    }
                    finish();
                }
            });

        }

    }

    private void parseGift(){

        try {
            // On a parse failure gift stays null, so initView sets no text and wires no buttons,
            // and the screen only offers back.
            gift = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }

    }

    /**
     * Must apply the same limits as the click handlers. Add is styled as blocked at stock or the
     * per-person limit, and reduce at a count of 0.
     */
    private void updateButtonColors(){
        // Limits are read again from gift on every call, so the styling follows the count the
        // handlers just wrote.
        int  stock = gift.optInt("stock");
        int userMaxNum = gift.optInt("userMaxNum");
        boolean stockEnough = (stock==-1? false:gift.optInt("checkCount")>= stock)
                || (userMaxNum != -1 && gift.optInt("checkCount") >= userMaxNum);
        if(stockEnough){
            addTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#33333333")).intoBackground();
        }else{
            addTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1C84EC")).intoBackground();
        }

        if(gift.optInt("checkCount")>0){
            reduceTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1C84EC")).intoBackground();
        }else{
            reduceTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#33333333")).intoBackground();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_detail);
        parseGift();
        initView();
    }
}

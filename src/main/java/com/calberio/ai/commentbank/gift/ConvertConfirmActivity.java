/*
 * Shows the gifts picked on the selection screen, totals their points, and after the user confirms
 * submits them as one exchange request. onCreate parses the dataArray extra into convertList
 * first, because both the point total in initView and the list in setupListView read it. The
 * confirm button opens a dialog whose confirm action calls confirmExchange. That method shows the
 * loading dialog and starts the request with this activity as its listener. The reply lands in
 * onResult2, which closes the loading dialog and, for the gift exchange task, hands the JSON reply
 * to ConvertResultActivtiy and finishes this screen.
 */
package com.calberio.ai.commentbank.gift;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.view.ShapeTextView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.MathUtil;
import com.utils.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertConfirmActivity extends BaseActivity {
    /**
     * Selected gifts, each a JSON object read for id, name, picture, points and checkCount; filled
     * once in onCreate and then only read.
     */
    private JSONArray convertList;
    private NoScrollListView listView;
    private BaseAdapter adapter;
    private TextView totalPointsTv;

    private void initView(){

        findViewById(R.id.back_btn).setOnClickListener((view -> finish()));

        ImageView userImg = findViewById(R.id.user_img);
        ImageLoader2.loadImage(getIntent().getStringExtra("headImg"),userImg,ImageLoader2.STYLE_HEAD);

        TextView pointsTv  = findViewById(R.id.points_tv);
        pointsTv.setText(getIntent().getStringExtra("currentPoints"));

        totalPointsTv = findViewById(R.id.total_points_tv);
        // Sums checkCount times points over every selected gift; e.g. 2 × 15.5 plus 1 × 10 gives
        // 41.0, and the string "41.0" is what normalizeNumber formats. An empty list yields 0.0.
        double totalPoints = 0.0f;
        for(int i=0; i<convertList.length(); i++){
            JSONObject giftItem = convertList.optJSONObject(i);
            double iTotalPoints = MathUtil.multiply(giftItem.optInt("checkCount"),giftItem.optDouble("points"));
            totalPoints += iTotalPoints;
        }
        totalPointsTv.setText(CommonUtils.normalizeNumber(""+totalPoints));


        findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exchange runs only from the dialog's confirm action; the cancel action is
                // empty, so dismissing leaves the screen as it was.
                showMessageDialog(getString(R.string.commentbank_tip40), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        confirmExchange();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });

    }

    /**
     * 提交兑换
     */
    private void confirmExchange(){
        // Loading id 1000 must match the removeDialog call in onResult2, or the loading view
        // is not dismissed.
        showLoading(DIALOG_LOADING);
        // Only id and count are sent per gift, e.g. a gift with id 7 and checkCount 2 becomes
        // {"giftId":7,"num":2}; the request carries the whole array as one JSON string.
        JSONArray giftArray = new JSONArray();
        for(int i=0; i<convertList.length(); i++){
            JSONObject  obj = new JSONObject();
            try {
                obj.put("giftId",convertList.optJSONObject(i).optInt("id"));
                obj.put("num",convertList.optJSONObject(i).optInt("checkCount"));
                giftArray.put(obj);
            } catch (JSONException e) {
                // An item whose put fails is logged and left out of the array, while the other
                // items are still sent.
                Logger.debug(e.getMessage());
            }
        }
        HashMap<String, Object> params = RequestParams.giftExchangeParams(giftArray.toString());
        // Passing this activity as the listener routes the server reply to onResult2.
        RequestParams.getInstance(context).startTask(params,this);
    }


    private void parseDataArray(){
        try {
            // On a parse failure convertList becomes an empty array rather than staying null, so
            // the total shows 0 and the list has no rows.
            convertList = new JSONArray(getIntent().getStringExtra("dataArray"));
        } catch (JSONException e) {
            convertList  = new JSONArray();
            Logger.debug(e.getMessage());
        }
    }

    private void setupListView(){
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if(view==null){

                    view = View.inflate(ConvertConfirmActivity.this.context,R.layout.item_cb_gift_list,null);

                }
                JSONObject giftItem = dataArray.optJSONObject(position);
                View line = view.findViewById(R.id.line);
                // The divider is hidden only under the last gift; rows are recycled, so the
                // visible case must be set back explicitly for every other position.
                if(position == convertList.length()-1){
                    line.setVisibility(View.GONE);

                }else {
                    line.setVisibility(View.VISIBLE);
                }

                ImageView coverImg = view.findViewById(R.id.cover_img);
                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView countTv = view.findViewById(R.id.count_tv);
                TextView pointsTv = view.findViewById(R.id.points_tv);

                ShapeTextView statusTv = view.findViewById(R.id.status_tv);
                // This screen shows no status badge, so the row layout's status view is always
                // hidden.
                statusTv.setVisibility(View.GONE);

                ImageLoader.loadImage(coverImg,giftItem.optString("picture"),new ColorDrawable(Color.TRANSPARENT),new ColorDrawable(Color.TRANSPARENT),4);

                nameTv.setText(giftItem.optString("name"));

                countTv.setText("x"+giftItem.optInt("checkCount"));

                // The row subtotal is the same product as in the header total, e.g. checkCount 3
                // and points 5 give 15.0 before normalizeNumber formats it.
                double  points = MathUtil.multiply(giftItem.optDouble("checkCount"),giftItem.optDouble("points"));
                pointsTv.setText(CommonUtils.normalizeNumber(points+"")+" "+getString(R.string.cb_points));

                return view;
            }
        });
        adapter.setData(convertList);
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object resObj) {
        super.onResult2(type, resObj);

        // Replies that arrive while the screen is finishing or destroyed are dropped, so no dialog
        // is touched on a closed window.
        if(isFinishing() || isDestroyed()){

            return;

        }

        // The loading dialog is removed before any of the early returns below, so an empty, error
        // or non-JSON reply still clears it.
        removeDialog(DIALOG_LOADING);

        if(resObj == null){

            return;

        }
        // Failures arrive as an Error object, whose message is shown in a dialog with no
        // listeners.
        if(resObj instanceof Error){
            showMessageDialog(((Error) resObj).getMessage(),null,null);
            return;

        }

        JSONObject result = null;
        if(resObj instanceof JSONObject){
            result = (JSONObject)resObj;
        }

        // Any reply that is not a JSONObject is ignored once the loading dialog is gone.
        if(result ==null ){

            return;

        }

        switch (type){
            case TaskType_Commentbank_Gift_Exchange:

                // The result screen gets the raw reply and the avatar URL; this screen finishes
                // whether the exchange succeeded or not.
                Intent intent = new Intent(context,ConvertResultActivtiy.class);
                intent.putExtra("result",result.toString());
                intent.putExtra("headImg",getIntent().getStringExtra("headImg"));
                startActivity(intent);
                ConvertConfirmActivity.this.finish();
                // exchangeStatus 1 is the success case, as on the result screen; only then is the
                // selection screen also closed, by passing its class name to the app object.
                if(result.optInt("exchangeStatus")==1){
                    CalberioApp.getInstance().finishActivityByClassName(GiftConvertActivity.class.getName());
                }



                break;
            default:
                break;
        }







    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_confirm);
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        parseDataArray();
        initView();
        setupListView();
    }
}

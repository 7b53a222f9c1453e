/*
 * Lists the question prompts passed in the "tipsReferArray" extra, each row showing its "content".
 * Tapping a row returns that prompt's whole JSON object, as a string in the "tipsReferObj" extra
 * with RESULT_OK, and closes the screen.
 */
package com.calberio.ai.commentbank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommmentBankTipsActivity extends BaseActivity {



    private ListView listView;
    private BaseAdapter tipsAdapter;
    /**
     * Stays null when the extra is missing or malformed, and is then handed to the adapter as is.
     */
    private JSONArray tipsArray;

    private void initView(){
        CommmentBankTipsActivity activity = this;
        findViewById(R.id.back_btn).setOnClickListener(view -> activity.finish());
        listView = (ListView) findViewById(R.id.listView);
        tipsAdapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if(view == null){
                    view = View.inflate(CommmentBankTipsActivity.this.context,R.layout.item_commentbank_tips,null);
                }
                JSONObject data = dataArray.optJSONObject(i);
                TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
                titleTv.setText(data.optString("content"));

                // The click listener is set again on every bind, so a recycled row returns the
                // object for its current position, captured as data.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("tipsReferObj",data.toString());
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }
                });

                return view;
            }
        };

        listView.setAdapter(tipsAdapter);
        tipsAdapter.setData(tipsArray);
    }

    private void parseTipsArray(){
        try{
            String str = getIntent().getStringExtra("tipsReferArray");
            tipsArray = new JSONArray(str);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // parseTipsArray must run before initView because initView passes tipsArray to the
        // adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_tips);
        parseTipsArray();
        initView();
    }
}

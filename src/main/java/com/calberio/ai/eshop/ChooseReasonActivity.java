/*
 * Fetches order reasons from the server and shows them as a list. The "type" extra decides whether
 * the refund or the cancel array from the response fills the list. requestReasons starts the call
 * with this activity as the callback; onResult2 then stores the chosen array and refreshes the
 * adapter. Tapping a row returns that reason's code and val in an OK result and closes the screen.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//选择取消原因，或者退款原因
public class ChooseReasonActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    /**
     * Null until the response arrives, and it stays null if the response lacks the chosen array.
     */
    private JSONArray reasonList;
    private BaseAdapter adapter;
    public static final int REASON_TYPE_REFUND = 1;
    public static final int REASON_TYPE_CANCEL = 2;
    /**
     * Compared with the two constants above when the response is handled.
     */
    private int reasonType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_reason);
        initView();
        loadReasonType();
    }

    private void initView(){
        ((TextView)findViewById(R.id.navbar_top_title)).setText(R.string.eshop_change_reason);
        findViewById(R.id.btn_left).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reports zero rows before the response arrives or when no array was found.
                if(getReasonList() == null){
                    return 0;
                }
                return getReasonList().length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row and its cached TextView when one is given, and inflates a
                // new row only when convertView is null.
                ViewHolder holder = null;
                if(convertView == null){
                    convertView= LayoutInflater.from(ChooseReasonActivity.this).inflate(R.layout.item_choose_reason,null);
                    holder = new ViewHolder();
                    holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                    convertView.setTag(holder);
                }else {
                    holder = (ViewHolder) convertView.getTag();
                }
                JSONObject object = getReasonList().optJSONObject(position);
                holder.nameTv.setText(object.optString("val"));

                return convertView;
            }

            class ViewHolder{
                public TextView nameTv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // Reads both extras from the tapped entry; a missing key becomes an empty string
                // through optString.
                intent.putExtra("code",getReasonList().optJSONObject(position).optString("code"));
                intent.putExtra("val",getReasonList().optJSONObject(position).optString("val"));
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    private JSONArray getReasonList() {
        return reasonList;
    }

    private void loadReasonType(){
        // Falls back to the refund reasons when the caller passes no "type".
        reasonType = getIntent().getIntExtra("type", REASON_TYPE_REFUND);
        requestReasons();
    }

    private void requestReasons() {
        showLoading(DIALOG_LOADING);
        HashMap<String,Object> params = RequestParams.orderCauseParams();
        // Passes this activity as the callback, so the reply arrives in onResult2.
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object ret) {
        super.onResult2(taskType, ret);
        // Dismisses the loading dialog before the error check, so it closes on both the error and
        // the success path.
        removeDialog(DIALOG_LOADING);
        if(ret instanceof Error){
            showMessageDialog(((Error) ret).getMessage(),null,null);
            return;
        }
        JSONObject result = null;
        // Any other result type leaves result null, so reasonList keeps its earlier value.
        if(ret instanceof JSONObject){
            result = (JSONObject) ret;
        }
        switch (taskType){
            case TaskType_Order_Cause:
                if(result != null) {
                    // A reasonType that matches neither constant leaves reasonList unchanged.
                    if(reasonType == REASON_TYPE_REFUND){
                        reasonList = result.optJSONArray("order_refund_cause");
                    }

                    if(reasonType == REASON_TYPE_CANCEL){
                        reasonList = result.optJSONArray("order_cancel_cause");
                    }
                }
                // Runs even when result is null, so the list always redraws from whatever
                // reasonList holds.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;
        }
    }
}

/*
 * Shows the user's shipping addresses in a pull-to-refresh list, and lets the user manage the
 * list, return a chosen address to the caller, or place an order with the checked address.
 * initView reads the isManage and isChoose extras before setupListView builds the adapter and
 * starts the first refresh, which runs loadAddressList. Every network reply arrives in onResult2:
 * an address page fills the adapter, and a submitted order opens the payment screen and closes
 * earlier screens through finishByType. The adapter's JSONArray is shared state, since onResult2
 * sets an ischeck flag on each entry and onClick reads it back.
 */
package com.calberio.ai.eshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.adapter.ShipAddressListAdapter;
import com.calberio.ai.message.NoticeDetailActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WrongViewCast")
public class ShipSelectAddressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for opening ShipAddAddressActivity from here; a RESULT_OK answer to it makes
     * onActivityResult reload the list.
     */
    public static final int REQUEST_SELECT_ADDRESS = 101;// 选择地址

    private FullListView listView;

    private ShipAddressListAdapter adapter;

    /**
     * Taken from the isManage extra; when true the buy bar is hidden and the adapter is put into
     * manage mode.
     */
    private boolean isManage = false;// 是否是管理收货地址

    /**
     * Taken from the isChoose extra; onClick uses it to decide whether the confirm bar returns the
     * checked address (true) or submits an order (false).
     */
    private boolean isChoose = false;// 是否是选择收货地址

    private TextView emptyText;// 列表为空显示


    /**
     * Has to run after setContentView. It reads the extras before calling setupListView, because
     * setupListView hands isManage to the adapter.
     */
    private void initView() {
        emptyText = (TextView) findViewById(R.id.null_text);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.buy_layout).setOnClickListener(this);
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_select_address));

        // 收货地址管理的关键入口显示
        TextView textView = (TextView) findViewById(R.id.navbar_top_right_text);
        // The right-hand title text is the add-address entry; onClick opens ShipAddAddressActivity
        // from it.
        textView.setVisibility(View.VISIBLE);
        textView.setText(getString(R.string.addnew));
        textView.setOnClickListener(this);
        findViewById(R.id.bottom_driver_line).setBackgroundColor(Color.parseColor("#e5e5e5"));
        findViewById(R.id.bottom_driver_line).setVisibility(View.VISIBLE);

        // 是否是管理收货地址
        isManage = getIntent().getBooleanExtra("isManage",false);
        // In manage mode the title changes and the buy bar is hidden, so the order and choose
        // paths in onClick cannot be reached.
        if(isManage){
            ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_address_manage));
            findViewById(R.id.buy_layout).setVisibility(View.GONE);
        }

        // 是否是选择收货地址
        isChoose = getIntent().getBooleanExtra("isChoose",false);

        // Called last so that isManage is already set when the adapter is created.
        setupListView();
    }


    /**
     * Closes the screens of the purchase flow after an order goes through. Type 1 closes
     * NoticeDetailActivity and GoodsDetailActivity and then this screen; type 2 closes
     * GoodsDetailActivity and then this screen; any other value, including the default 0, leaves
     * this activity open.
     */
    private void finishByType(){
        int type = getIntent().getIntExtra("type",0);
        if(type == 1){
            CalberioApp.getInstance().finishActivityByClassName(NoticeDetailActivity.class.getName());
            CalberioApp.getInstance().finishActivityByClassName(GoodsDetailActivity.class.getName());
            finish();
        }
        if(type == 2){
            CalberioApp.getInstance().finishActivityByClassName(GoodsDetailActivity.class.getName());
            finish();
        }
    }


    private void setupListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        // Pull-to-refresh and load-more both reload the whole address page through
        // loadAddressList; this class keeps no paging state.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                loadAddressList();
            }

            @Override
            public void onLoadMore() {
                loadAddressList();
            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        adapter = new ShipAddressListAdapter(this);
        adapter.setManage(isManage);
        listView.setAdapter(adapter);
        // refresh fires onRefresh, which performs the first load.
        listView.refresh();
    }


    /**
     * 获取地址列表
     */
    private void loadAddressList() {
        // The empty-list text is hidden while loading, and onResult2 decides whether to show it
        // again.
        emptyText.setVisibility(View.GONE);
        HashMap<String, Object> params = RequestParams.buildUserAddressPageParams();
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * The loading dialog shown here is dismissed in onResult2. onClick supplies the arguments: the
     * noticeId and code extras, followed by the checked address id.
     */
    private void submitOrder(String id,String create_time,String address){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.submitOrderParams(id, create_time,address);
        RequestParams.getInstance(this).startTask(params, this);
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        // Every reply, whether success or error, removes the dialog and ends the refresh
        // animation. Load-more is switched off because the list arrives in a single request.
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();
        listView.setRemoreable(false);
        if (object instanceof Error) {
            openNoticeLink(((Error)object).getMessage());
        } else {
            JSONObject result = null;
            if (object instanceof JSONObject) {
                result = (JSONObject) object;
            }
            switch (type) {
                case TaskType_Query_User_Address_Page:// 获取收货地址列表
                    if (result != null) {
                        JSONArray array = result.optJSONArray("list");
                        // A missing list and an empty list are treated the same way. Both show the
                        // empty text and open the add-address screen with type 1. The early return
                        // leaves the adapter holding whatever data it had before.
                        if(array == null){
                            emptyText.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(this,ShipAddAddressActivity.class);
                            intent.putExtra("type",1);
                            startActivityForResult(intent,REQUEST_SELECT_ADDRESS);
                            return;
                        }
                        if(array.length() == 0){
                            emptyText.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(this,ShipAddAddressActivity.class);
                            intent.putExtra("type",1);
                            startActivityForResult(intent,REQUEST_SELECT_ADDRESS);
                            return;
                        }
                        emptyText.setVisibility(View.GONE);
                        // Each entry with is_default 1 is marked checked and every other entry
                        // unchecked. If several entries are defaults, all of them end up checked.
                        boolean defaultFlag = false;
                        for (int i = 0; i < array.length(); i++) {
                            if(array.optJSONObject(i).optInt("is_default") == 1){
                                try {
                                    array.optJSONObject(i).put("ischeck",true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                defaultFlag = true;
                            }else{
                                try {
                                    array.optJSONObject(i).put("ischeck",false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // With no default, the first entry becomes checked. For example, three
                        // entries with is_default 0 end with only index 0 checked.
                        if(array.length() > 0 && !defaultFlag){
                            try {
                                array.optJSONObject(0).put("ischeck",true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.setData(array);
                    }
                    break;
                // After a successful order, the payment screen opens with currentItem 3, and
                // finishByType decides which screens to close.
                case TaskType_Submit_Order:  // 提交订单

                    Intent intent = new Intent(ShipSelectAddressActivity.this, PaymentActivity.class);
                    intent.putExtra("currentItem", 3);
                    startActivity(intent);
                    finishByType();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only when the add-address screen reports RESULT_OK for this request
        // code.
        if (requestCode == REQUEST_SELECT_ADDRESS && resultCode == RESULT_OK) {
            listView.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_left){
            finish();
            return;
        }
        if(view.getId() == R.id.buy_layout){// 收货地址选择：确定购买
            // Order path. It scans every entry and keeps the id of the last one flagged ischeck.
            // If the id is empty, because nothing is checked or the data is null, a toast is shown
            // and no request is sent.
            if(!isChoose){// 购买
                JSONArray array = adapter.getData();
                String addressId = "";
                if(array != null){
                    for (int i = 0; i < array.length(); i++) {
                        if(array.optJSONObject(i).optBoolean("ischeck")){
                            addressId = array.optJSONObject(i).optString("id");
                        }
                    }
                }
                if(TextUtils.isEmpty(addressId)){
                    ToastUtils.showToast(getString(R.string.eshop_tip1));
                    return;
                }
                String id = getIntent().getStringExtra("noticeId");
                String create_time = getIntent().getStringExtra("code");
                submitOrder(id,create_time,addressId);
            }else{// 选择收货地址
                JSONArray array = adapter.getData();
                if(array != null){
                    for (int i = 0; i < array.length(); i++) {
                        if(array.optJSONObject(i).optBoolean("ischeck")){
                            Intent intent = new Intent();
                            intent.putExtra("data",array.optJSONObject(i).toString());
                            setResult(RESULT_OK,intent);
                            finish();
                            return;
                        }
                    }
                    ToastUtils.showToast(getString(R.string.eshop_tip1));
                }
            }
        }
        // Reached with no early return, but the view ids differ, so only one branch acts per
        // click.
        if(view.getId() == R.id.navbar_top_right_text){// 添加收货地址
            Intent intent = new Intent(this,ShipAddAddressActivity.class);
            intent.putExtra("type",1);
            startActivityForResult(intent,REQUEST_SELECT_ADDRESS);
        }
    }


    /**
     * Inflates the layout before initView, because initView looks up views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ship_address);
        initView();
    }
}

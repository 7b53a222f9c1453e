/*
 * Screen for spreading an asset's stock over storage positions (distribute mode) or for entering
 * how many units go back to each position (return mode). The intent extra "type" picks the mode,
 * and onCreate then requests either the asset's position stock list or the existing application's
 * return list through RequestParams.startTask, with replies arriving in onResult2. The rows on
 * screen are the selectedPositions array, which StockAdapter renders and which StockCountWatcher
 * and StockLocationClickListener edit in place, also updating totalCount and allCountTv. The
 * confirm button opens a dialog, and the submit method sends the rows. On success the screen posts
 * a record-list event and finishes.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsStockReceiveActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_DISTRIBUTE = 1;
    public static final int TYPE_RETURN = 2;
    private ListView listView;
    private BaseAdapter stockAdapter;
    private String recordId;
    private String borrowerId;
    private LinearLayout lostLayout;
    private TextView lostNumTv;
    TextView allCountTv;
    private TextView stockStateTv;
    private TextView stockUnitTv;
    View footerView;
    /**
     * Every position holding stock for the asset, as returned by the server in distribute mode;
     * null until that reply arrives and never filled in return mode.
     */
    private JSONArray positionList;
    /**
     * Rows shown in the list and later submitted; the adapter holds this same array, so removals
     * and field edits made elsewhere show after notifyDataSetChanged.
     */
    JSONArray selectedPositions;
    int type = TYPE_DISTRIBUTE;
    private String assetId;
    private TextView confirmBtn;
    /**
     * Requested quantity from the intent; the denominator of the distribute counter.
     */
    int applicationNum;
    /**
     * Quantity from the application reply; the denominator of the return counter.
     */
    int useNum;
    /**
     * Sum of the entered quantities, rebuilt by StockCountWatcher on every edit and shown in the
     * return confirmation text.
     */
    int totalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_stock_receive);
        // Must run before initView and setupListView, since both branch on type.
        loadIntentExtras();
        initView();
        setupListView();
        if (type == TYPE_DISTRIBUTE) {
            loadAssetStock();
        } else {
            loadApplication();
        }
    }

    private void loadIntentExtras() {
        recordId = getIntent().getStringExtra("id");
        borrowerId = getIntent().getStringExtra("borrowerId");
        assetId = getIntent().getStringExtra("assetId");
        applicationNum = getIntent().getIntExtra("applicationNum", 0);
        // Missing extra falls back to distribute mode.
        type = getIntent().getIntExtra("type", TYPE_DISTRIBUTE);
    }

    /**
     * 设置ListView及附加视图
     */
    private void setupListView() {
        listView = findViewById(R.id.listview);
        // The adapter reads type and selectedPositions from this activity, so it is created only
        // after the intent extras are loaded.
        listView.setAdapter(stockAdapter = new StockAdapter(this, this));
        if (type == TYPE_DISTRIBUTE) {
            // Only distribute mode lets the user add rows, so only it gets the add footer.
            footerView = View.inflate(this, R.layout.layout_assets_add_stock, null);
            footerView.findViewById(R.id.add_icon_tv).setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#f5f5f5"), 40));
            footerView.findViewById(R.id.add_layout).setBackground(DrawableUtils.getStrokeRoundDrawable(context, 8, Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dp2px(context, 1.0F)));
            footerView.findViewById(R.id.add_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedPositions == null) {
                        selectedPositions = new JSONArray();
                    }

                    // Appends a copy of the first position not yet chosen. For example, with
                    // positions A, B and C and only A selected, B is added. The footer hides once
                    // every position is used.
                    if (getUnselectedPositions().length() > 0) {
                        // The copy carries no applicationNum, so the new row's input starts empty
                        // until the user types.
                        selectedPositions.put(copyPosition(getUnselectedPositions().optJSONObject(0)));
                        stockAdapter.setData(selectedPositions);
                        if (getUnselectedPositions().length() == 0) {
                            footerView.setVisibility(View.GONE);
                        }
                    } else {
                        // Also reached when positionList has not loaded yet, because
                        // getUnselectedPositions then returns an empty array.
                        ToastUtils.show("NULL");
                    }
                }
            });
            listView.addFooterView(footerView);
        }
    }

    /**
     * 提交分配资产库存请求
     */
    private void submitDistribute() {
        showLoading(DIALOG_LOADING);
        JSONArray jsonArray = new JSONArray();
        if (selectedPositions != null) {
            try {
                // Builds [{positionId, applicationNum}, ...]. optInt turns blank or non-numeric
                // input into 0, so a row left empty is sent as 0.
                for (int i = 0; i < selectedPositions.length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("positionId", selectedPositions.optJSONObject(i).optInt("positionId"));
                    jsonObject.put("applicationNum", selectedPositions.optJSONObject(i).optInt("applicationNum"));
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The position array is passed to the request as a JSON string.
        HashMap<String, Object> params = RequestParams.buildAssetBorrowParams(recordId, borrowerId, jsonArray.toString());
        // The reply comes back through onResult2.
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * 加载我的申领详情
     */
    private void loadApplication() {
        HashMap<String, Object> params = RequestParams.buildPositionStockApplicationParams(recordId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * 加载固定资产库存
     */
    private void loadAssetStock() {
        HashMap<String, Object> params = RequestParams.buildPositionStockListParams(assetId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * 提交归还固定资产库存请求
     */
    private void submitReturn() {
        showLoading(DIALOG_LOADING);
        JSONArray jsonArray = new JSONArray();
        if (selectedPositions != null) {
            try {
                // Same shape as the distribute request, but each row's expectRtnNum is sent under
                // the key returnNum.
                for (int i = 0; i < selectedPositions.length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("positionId", selectedPositions.optJSONObject(i).optInt("positionId"));
                    jsonObject.put("returnNum", selectedPositions.optJSONObject(i).optInt("expectRtnNum"));
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HashMap<String, Object> params = RequestParams.assetReturnParams(recordId, borrowerId, jsonArray.toString());
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void setStatusBarStyle() {
        // Clearing the translucent flag and enabling system bar drawing is what lets
        // setStatusBarColor apply. The light-status-bar flag switches the icons to dark so they
        // stay visible on white.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        TextView titleTv = findViewById(R.id.title_tv);
        lostLayout = findViewById(R.id.lost_layout);
        lostNumTv = findViewById(R.id.lost_num_tv);
        confirmBtn = findViewById(R.id.confirm_tv);
        allCountTv = findViewById(R.id.all_count_tv);
        stockStateTv = findViewById(R.id.stock_state_tv);
        stockUnitTv = findViewById(R.id.stock_unit_tv);
        confirmBtn.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#1C84EC"), 50));
        confirmBtn.setOnClickListener(this);

        if (type == TYPE_DISTRIBUTE) {
            // In return mode the counter is filled later from useNum in onResult2.
            allCountTv.setText("0/" + applicationNum);
        }

        if (type == TYPE_DISTRIBUTE) {
            titleTv.setText(R.string.assets_stock_distribute);
            confirmBtn.setText(R.string.assets_distribute_confirm);
            lostLayout.setVisibility(View.GONE);
            stockStateTv.setText(R.string.assets_distribute_state);
            stockUnitTv.setText(R.string.assets_distribute_unit);
            allCountTv.setTextColor(Color.parseColor("#F36292"));
        } else {
            titleTv.setText(R.string.assets_stock_return);
            confirmBtn.setText(R.string.assets_return_confirm);
            lostLayout.setVisibility(View.VISIBLE);
            stockStateTv.setText(R.string.assets_return_state);
            stockUnitTv.setText(R.string.assets_return_unit);
            allCountTv.setTextColor(Color.parseColor("#282828"));
        }
    }

    /**
     * Returns a new array of positionList entries whose positionId matches no selected row. The
     * result is empty when positionList is null. Callers call this again after each change rather
     * than caching it.
     */
    public JSONArray getUnselectedPositions() {
        JSONArray array = new JSONArray();
        if (positionList != null) {
            for (int i = 0; i < positionList.length(); i++) {
                JSONObject object = positionList.optJSONObject(i);
                boolean isInclude = false;
                if (selectedPositions != null) {
                    for (int j = 0; j < selectedPositions.length(); j++) {
                        // Compared with optInt because copied rows store positionId as a string.
                        // optInt parses it, so "5" matches 5.
                        if (selectedPositions.optJSONObject(j).optInt("positionId") == object.optInt("positionId")) {
                            isInclude = true;
                        }
                    }
                }
                if (!isInclude) {
                    array.put(object);
                }
            }
        }
        return array;
    }

    /**
     * Copies only id, positionId, stockNum and positionVo into a new object. A null argument
     * raises a NullPointerException that is caught, and an empty object is returned.
     */
    public JSONObject copyPosition(JSONObject object) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", object.optString("id"));
            jsonObject.put("positionId", object.optString("positionId"));
            jsonObject.put("stockNum", object.optString("stockNum"));
            jsonObject.put("positionVo", object.optJSONObject("positionVo"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // Dismisses the loading dialog shown by the submit methods. For the initial loads no such
        // dialog was opened.
        removeDialog(DIALOG_LOADING);
        // Error results show their message and stop any further handling.
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
            return;
        }

        // Results that are not a JSONObject are ignored.
        JSONObject res = object instanceof JSONObject ? (JSONObject) object : null;
        if (res != null) {
            switch (taskType) {
                case TaskType_Asset_List_Position_Stock:
                    // Only stored; the list is not redrawn, because the footer and the location
                    // picker read it on demand.
                    positionList = res.optJSONArray("data");
                    break;
                case TaskType_Asset_List_Application_Position_Stock:
                    useNum = res.optInt("useNum");
                    allCountTv.setText("0/" + useNum);
                    lostNumTv.setText(res.optInt("lostNum") + "");
                    // The server's return list replaces the rows. Rendering them sets each
                    // EditText, which fires StockCountWatcher, so the "0/useNum" text is
                    // recomputed at once.
                    selectedPositions = res.optJSONArray("positionReturnList");
                    stockAdapter.setData(selectedPositions);
                    break;
                case TaskType_Asset_Borrow:
                case TaskType_Asset_Return:
                    // Lets the record list refresh before this screen closes.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.confirm_tv:
                if (type == TYPE_DISTRIBUTE) {
                    // The submit runs only if the user confirms; cancel does nothing.
                    showMessageDialog(getString(R.string.assets_tips9), this::submitDistribute, () -> {
                    });
                } else {
                    // The current totalCount is formatted into the return confirmation message.
                    showMessageDialog(getString(R.string.assets_tip10, totalCount + ""), this::submitReturn, () -> {
                    });
                }
                break;
        }
    }
}

/*
 * Browses goods categories in two panes: a left list of top-level types and a right grid with the
 * sub-types of the selected one. One request loads the type tree, and onResult2 stores it in
 * goodsTypes. The selection is kept inside that JSON as an "isCheck" flag on a top-level entry,
 * which is not part of the response. updateGrids reads the flag to feed both adapters. A left-row
 * tap moves the flag and redraws, and a grid-cell tap opens GoodsListActivity with that sub-type's
 * code.
 */
package com.calberio.ai.community.merchants;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsClassActivity extends BaseActivity {
    private ListView leftList;
    private RightCategoryAdapter rightAdapter;
    private LeftCategoryAdapter leftAdapter;
    private GridView rightGrid;
    /**
     * The whole type response, including the selection flags written into it. It stays null until
     * the answer arrives, and until then the left list has no rows to tap.
     */
    private JSONObject goodsTypes;

    private void initView() {
        leftList = (ListView) findViewById(R.id.left_list);
        leftAdapter = new LeftCategoryAdapter(this);
        leftList.setAdapter(leftAdapter);
        rightGrid = (GridView) findViewById(R.id.right_grid);
        rightAdapter = new RightCategoryAdapter(this);
        rightGrid.setAdapter(rightAdapter);

        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected returns at once and skips a redraw.
                boolean isCheck = goodsTypes.optJSONArray("types").optJSONObject(position).optBoolean("isCheck");
                if (isCheck) {
                    return;
                }
                // Sets the flag true only at the tapped position and false everywhere else, so
                // exactly one entry is checked. With three types, a tap on row 2 leaves the flags
                // false, false, true.
                for (int i = 0; i < goodsTypes.optJSONArray("types").length(); i++) {
                    if (i == position) {
                        try {
                            goodsTypes.optJSONArray("types").optJSONObject(i).put("isCheck", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            goodsTypes.optJSONArray("types").optJSONObject(i).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                updateGrids();
            }
        });
    }

    private void requestGoodsTypes() {
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.v3EShopGoodsTypeParams(), this);
    }

    /**
     * The left adapter always gets the whole array, and the right grid gets the "types" array of
     * the checked entry. If several entries were checked, the last one wins. If none is checked,
     * the right grid keeps whatever data it had.
     */
    private void updateGrids() {
        JSONArray arr = goodsTypes.optJSONArray("types");
        leftAdapter.setData(arr);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cGoods = arr.optJSONObject(i);
            boolean isCheck = cGoods.optBoolean("isCheck");
            if (isCheck) {
                JSONArray sArr = arr.optJSONObject(i).optJSONArray("types");
                rightAdapter.setData(sArr);
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // Only one kind of request is made here, so the dialog is removed for every result,
        // including errors.
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            String msg = ((Error) obj).getMessage();
            openNoticeLink(msg);
            return;
        }
        JSONObject jObject = obj instanceof JSONObject ? (JSONObject) obj : null;
        switch (taskType) {
            case TaskType_V3_EShop_Base_Goods_Type:
                this.goodsTypes = jObject;
                JSONArray types = jObject != null ? jObject.optJSONArray("types") : null;
                // Pre-checks the first type so that its sub-types fill the grid when the screen
                // opens. An empty array leaves nothing checked, and the grid stays empty.
                if (types != null && types.optJSONObject(0) != null) {
                    try {
                        types.optJSONObject(0).put("isCheck", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (types != null) {
                    updateGrids();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_class);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        initView();
        requestGoodsTypes();
    }

    /**
     * Renders one sub-type per cell from dataArray, which the base adapter holds after setData.
     */
    private class RightCategoryAdapter extends com.utils.widget.BaseAdapter {

        public RightCategoryAdapter(Context cs) {
            super(cs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GoodsClassActivity.this).inflate(R.layout.item_goods_class_right, null);
            }
            final JSONObject dataObj = dataArray.optJSONObject(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(dataObj.optString("name"));
            ImageView icon_img = (ImageView) convertView.findViewById(R.id.icon_img);
            ImageLoader2.loadImage(dataObj.optString("icon"), icon_img);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodsClassActivity.this, GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    intent.putExtra("type_name",dataObj.optString("name"));
                    // type_code is sent as a JSON array string holding one code: code c1 is sent
                    // as ["c1"].
                    JSONArray array = new JSONArray();
                    array.put(dataObj.optString("code"));
                    intent.putExtra("type_code", array.toString());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * The checked row is drawn in the highlight color with its background marker visible. Other
     * rows are drawn grey with the marker kept invisible, so row height does not change.
     */
    private class LeftCategoryAdapter extends com.utils.widget.BaseAdapter {

        public LeftCategoryAdapter(Context cs) {
            super(cs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GoodsClassActivity.this).inflate(R.layout.item_goods_class_left, null);
            }
            JSONObject dataObj = dataArray.optJSONObject(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(dataObj.optString("name"));
            LinearLayout bg_select = (LinearLayout) convertView.findViewById(R.id.bg_select);
            boolean isCheck = dataObj.optBoolean("isCheck");
            if (isCheck) {
                name_tv.setTextColor(Color.parseColor("#E99D3D"));
                bg_select.setVisibility(View.VISIBLE);
            } else {
                name_tv.setTextColor(Color.parseColor("#7F7F7F"));
                bg_select.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}

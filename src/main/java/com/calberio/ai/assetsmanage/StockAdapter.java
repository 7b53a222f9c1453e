/*
 * Renders each selected position as a card with its location text, a quantity input and a stock
 * count label. Every row reads its data from the activity's selectedPositions, so edits write
 * straight into the same objects that are later submitted. Distribute mode adds a delete icon and
 * a clickable location that opens StockLocationClickListener. StockCountWatcher is attached to
 * each input to keep the label and the activity total in sync.
 */
package com.calberio.ai.assetsmanage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class StockAdapter extends BaseAdapter {
    final AssetsStockReceiveActivity activity;

    public StockAdapter(AssetsStockReceiveActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call gets a fresh EditText, and the watcher added
        // below is the only one attached to it.
        View view = View.inflate(activity.context, R.layout.item_assets_stock, null);
        int borderWidth = DensityUtils.dp2px(activity.context, 1.0F);
        view.findViewById(R.id.content_layout).setBackground(DrawableUtils.getStrokeRoundDrawable(activity.context, 8, Color.WHITE, Color.parseColor("#EDEDED"), borderWidth));
        view.findViewById(R.id.store_count_layout).setBackground(DrawableUtils.getStrokeRoundDrawable(activity.context, 4, Color.parseColor("#F5F7F8"), Color.parseColor("#E5E5E5"), borderWidth));
        view.findViewById(R.id.store_location_layout).setBackground(DrawableUtils.getStrokeRoundDrawable(activity.context, 4, Color.parseColor("#F5F7F8"), Color.parseColor("#E5E5E5"), borderWidth));

        // dataArray is whatever the activity passed to setData, which is selectedPositions. The
        // row object is therefore the same instance that the watcher and the picker mutate.
        final JSONObject object = dataArray.optJSONObject(position);
        TextView storeNameTv = view.findViewById(R.id.store_name_tv);
        ImageView deleteImg = view.findViewById(R.id.delete_img);
        TextView locationTv = view.findViewById(R.id.store_location_tv);
        TextView countTv = view.findViewById(R.id.store_count_tv);
        EditText countEidt = view.findViewById(R.id.store_count_eidt);
        // Rows are labelled with the distribute-confirm text followed by a 1-based index.
        storeNameTv.setText(activity.getString(R.string.assets_distribute_confirm) + (position + 1));
        if (activity.type == AssetsStockReceiveActivity.TYPE_DISTRIBUTE) {
            deleteImg.setVisibility(View.VISIBLE);
            deleteImg.setOnClickListener(v -> {
                // Removes by the index captured when this row was drawn. The adapter shares the
                // array, so notifying is enough to redraw.
                activity.selectedPositions.remove(position);
                notifyDataSetChanged();
                if (activity.getUnselectedPositions().length() > 0) {
                    // A freed position makes the add footer useful again.
                    activity.footerView.setVisibility(View.VISIBLE);
                }

            });
            view.findViewById(R.id.store_location_arrow_img).setVisibility(View.VISIBLE);
            view.findViewById(R.id.store_location_layout).setOnClickListener(new StockLocationClickListener(this, object));
        } else {
            deleteImg.setVisibility(View.GONE);
            view.findViewById(R.id.store_location_arrow_img).setVisibility(View.GONE);
            view.findViewById(R.id.store_location_layout).setOnClickListener(null);
        }

        final String stockNum = object.optString("stockNum");
        final String unReturnNum = object.optString("unReturnNum");
        JSONObject positionVoObj = object.optJSONObject("positionVo");
        String positionStr = "";
        if (positionVoObj != null) {
            // The label is the position's name, or "name > first child name" when children exist.
            // For example, "Store > Shelf 1".
            JSONArray tmpArrays = positionVoObj.optJSONArray("children");
            if (tmpArrays == null || tmpArrays.length() == 0) {
                positionStr = positionVoObj.optString("name");
            } else {
                positionStr = positionVoObj.optString("name") + " > " + tmpArrays.optJSONObject(0).optString("name");
            }
        }
        locationTv.setText(positionStr);
        // Attached before setText below, so setting the initial value fires the watcher and fills
        // the count label and the activity totals.
        countEidt.addTextChangedListener(new StockCountWatcher(this, object, countTv, stockNum, unReturnNum));

        if (activity.type == AssetsStockReceiveActivity.TYPE_DISTRIBUTE) {
            // Restores the quantity already typed, so redraws keep user input. The cursor is
            // placed at the end of the text.
            countEidt.setText(object.optString("applicationNum"));
            countEidt.setSelection(object.optString("applicationNum").length());
        } else {
            countEidt.setText(object.optString("expectRtnNum"));
            countEidt.setSelection(object.optString("expectRtnNum").length());
        }


        return view;
    }
}

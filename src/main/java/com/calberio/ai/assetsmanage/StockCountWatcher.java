/*
 * Keeps one row's quantity input in sync with its data and with the screen total. After each edit
 * it writes the raw text into the row's JSON object, refreshes that row's count label against the
 * available stock or the unreturned amount, and recomputes the activity's totalCount over every
 * selected row. It also runs when StockAdapter sets a row's initial text, so the totals are
 * correct right after a redraw.
 */
package com.calberio.ai.assetsmanage;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.calberio.ai.R;

import org.json.JSONException;
import org.json.JSONObject;

class StockCountWatcher implements TextWatcher {
    final StockAdapter adapter;
    final JSONObject object;
    final TextView countView;
    final String stockNum;
    final String unReturnNum;


    StockCountWatcher(StockAdapter adapter, final JSONObject object, final TextView countView, final String stockNum, final String unReturnNum) {
        this.adapter = adapter;
        this.object = object;
        this.countView = countView;
        this.stockNum = stockNum;
        this.unReturnNum = unReturnNum;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence temp, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Distribute mode uses applicationNum, stockNum and the requested total; return mode uses
        // expectRtnNum, unReturnNum and useNum.
        if (adapter.activity.type == AssetsStockReceiveActivity.TYPE_DISTRIBUTE) {
            try {
                // Stored as text; the submit methods convert it with optInt.
                object.put("applicationNum", editable.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(editable.toString())) {
                // An empty input shows as 0 in the label.
                countView.setText(adapter.activity.getString(R.string.assets_stock_num, "0", stockNum));
            } else {
                countView.setText(adapter.activity.getString(R.string.assets_stock_num, editable.toString(), stockNum));
            }
            // The total is rebuilt from all rows rather than adjusted, so deleting or clearing a
            // row cannot leave a stale sum. For example, inputs "3", "" and "2" give 5, shown as
            // "5/10" when applicationNum is 10.
            adapter.activity.totalCount = 0;
            // selectedPositions is non-null here, since rows exist only after the footer created
            // it or the server reply set it.
            for (int j = 0; j < adapter.activity.selectedPositions.length(); j++) {
                adapter.activity.totalCount = adapter.activity.totalCount + adapter.activity.selectedPositions.optJSONObject(j).optInt("applicationNum");
            }
            adapter.activity.allCountTv.setText(adapter.activity.totalCount + "/" + adapter.activity.applicationNum);

        } else {
            try {
                object.put("expectRtnNum", editable.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(editable.toString())) {
                countView.setText(adapter.activity.getString(R.string.assets_store_return_num, "0", unReturnNum));
            } else {
                countView.setText(adapter.activity.getString(R.string.assets_store_return_num, editable.toString(), unReturnNum));

            }
            adapter.activity.totalCount = 0;
            for (int j = 0; j < adapter.activity.selectedPositions.length(); j++) {
                adapter.activity.totalCount = adapter.activity.totalCount + adapter.activity.selectedPositions.optJSONObject(j).optInt("expectRtnNum");
            }
            // The return total is shown against useNum from the application reply.
            adapter.activity.allCountTv.setText(adapter.activity.totalCount + "/" + adapter.activity.useNum);
        }
    }
}

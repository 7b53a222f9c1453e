/*
 * Lets the user move a distribute-mode row to another storage position. On click it hides the
 * keyboard, takes the positions not yet selected, and shows a single-column picker of their
 * location labels. On selection it copies the chosen position's fields into the row object and
 * redraws the list. The row's previous position then counts as unselected again.
 */
package com.calberio.ai.assetsmanage;

import android.view.View;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StockLocationClickListener implements View.OnClickListener {
    final StockAdapter adapter;
    final JSONObject object;

    StockLocationClickListener(StockAdapter adapter, final JSONObject object) {
        this.adapter = adapter;
        this.object = object;
    }

    @Override
    public void onClick(View view) {
        // Snapshot taken at click time; the picker index options1 indexes this same array, so
        // labels and positions line up.
        JSONArray arrays = adapter.activity.getUnselectedPositions();
        //关闭键盘
        CommonUtils.hideKeyboard(adapter.activity);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(adapter.activity.context, (options1, option2, options3, v) -> {
            JSONObject json = arrays.optJSONObject(options1);
            try {
                // Overwrites the row's position fields but keeps its applicationNum. A null json
                // raises a NullPointerException that is caught, and the row is left as it was.
                object.put("id", json.optString("id"));
                object.put("positionId", json.optString("positionId"));
                object.put("stockNum", json.optString("stockNum"));
                object.put("positionVo", json.optJSONObject("positionVo"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The redraw updates this row's location and stock label.
            adapter.notifyDataSetChanged();
        }).setCancelText(adapter.activity.getString(R.string.cancel)) //取消按钮文字
                .setSubmitText(adapter.activity.getString(R.string.confirm)) //确认按钮文字
                .build();
        List<String> strings = new ArrayList<String>();
        if (arrays == null || arrays.length() == 0) {
            // With no free position the picker is built but never shown.
            return;
        } else {
            for (int i = 0; i < arrays.length(); i++) {
                // Same label format as the adapter's location text, so list and picker entries
                // read alike.
                JSONObject tmpObj = arrays.optJSONObject(i).optJSONObject("positionVo");
                String tmpStr = "";
                if (tmpObj != null) {
                    JSONArray tmpArrays = tmpObj.optJSONArray("children");
                    if (tmpArrays == null || tmpArrays.length() == 0) {
                        tmpStr = tmpObj.optString("name");
                    } else {
                        tmpStr = tmpObj.optString("name") + " > " + tmpArrays.optJSONObject(0).optString("name");
                    }
                }
                strings.add(tmpStr);
            }
            pvOptions.setPicker(strings);
            pvOptions.show();
        }

    }
}

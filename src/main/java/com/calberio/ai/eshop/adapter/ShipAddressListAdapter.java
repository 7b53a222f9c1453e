/*
 * Renders delivery addresses with a single-choice check written back into the adapter's array
 * under ischeck. Manage mode hides the check and ignores row taps. The edit button starts
 * ShipAddAddressActivity for a result from the hosting activity, so the answer goes to that
 * activity and not to the adapter.
 */
package com.calberio.ai.eshop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.eshop.ShipAddAddressActivity;
import com.calberio.ai.eshop.ShipSelectAddressActivity;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery addresses. Tapping a row checks it alone ("ischeck", read back by the address
 * screen), except in manage mode, where rows have no check; the edit button opens the address in
 * ShipAddAddressActivity (type 2), whose RESULT_OK reloads the list.
 */
public class ShipAddressListAdapter extends BaseAdapter {

    /**
     * False by default, so rows start checkable.
     */
    private boolean isManage;

    public ShipAddressListAdapter(Context context) {
        super(context);
    }

    /**
     * Does not redraw; rows take the new mode on their next getView, so the caller must notify a
     * data change.
     */
    public void setManage(boolean isManage) {
        this.isManage = isManage;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_eshop_ship_address, parent, false);
        }
        // Final so both click listeners read the address of this row.
        final JSONObject address = dataArray.optJSONObject(position);
        ((TextView) convertView.findViewById(R.id.name_tv)).setText(address.optString("user_name"));
        ((TextView) convertView.findViewById(R.id.phone_tv)).setText(address.optString("phone"));
        ((TextView) convertView.findViewById(R.id.address_tv)).setText(address.optString("address"));
        ImageView checkImg = convertView.findViewById(R.id.check_img);
        checkImg.setVisibility(isManage ? View.GONE : View.VISIBLE);
        // A missing ischeck reads as false and shows unchecked.
        checkImg.setImageResource(address.optBoolean("ischeck") ? R.drawable.form_check_on : R.drawable.form_check_off);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manage mode the tap does nothing, so the flags stay as they were.
                if (isManage) {
                    return;
                }
                // Writes true only at the tapped position and false at every other one, leaving a
                // single checked address.
                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        dataArray.optJSONObject(i).put("ischeck", i == position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyDataSetChanged();
            }
        });
        // The edit button works in both modes.
        convertView.findViewById(R.id.edit_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity, since the launch goes through
                // startActivityForResult with REQUEST_SELECT_ADDRESS.
                Intent intent = new Intent(context, ShipAddAddressActivity.class);
                intent.putExtra("type", ShipAddAddressActivity.TYPE_EDIT);
                // The whole address goes as a JSON string under "data", with type set to
                // TYPE_EDIT.
                intent.putExtra("data", address.toString());
                ((Activity) context).startActivityForResult(intent, ShipSelectAddressActivity.REQUEST_SELECT_ADDRESS);
            }
        });
        return convertView;
    }
}

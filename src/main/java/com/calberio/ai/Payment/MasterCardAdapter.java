/*
 * List adapter that shows one selectable row per card from the inherited dataArray. It labels each
 * row with the brand and last four digits and can add a handling-charge line. The three setters
 * hold values shared by every row, so they must be set before the list is drawn or refreshed. A
 * row's check mark follows its isCheck flag.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class MasterCardAdapter extends BaseAdapter {

    private boolean showHandlingCharge;
    private String cardBrand;
    private String handlingCharge;

    public void setShowHandlingCharge(boolean showHandlingCharge) {
        this.showHandlingCharge = showHandlingCharge;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setHandlingCharge(String handlingCharge) {
        this.handlingCharge = handlingCharge;
    }

    public MasterCardAdapter(Context context) {
        super(context);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mode_list, null);
        }

        JSONObject obj = dataArray.optJSONObject(position);

        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView rateTv = convertView.findViewById(R.id.rate_tv);
        convertView.findViewById(R.id.arrow_img).setVisibility(View.GONE);
        convertView.findViewById(R.id.tip_tv).setVisibility(View.GONE);
        // Each row combines the shared brand with its own digits, for example brand "BRAND" and
        // last4 "1234" give "BRAND(1234)". A brand never set prints as "null".
        nameTv.setText(cardBrand + "(" + obj.optString("last4") + ")");
        if (showHandlingCharge) {
            rateTv.setVisibility(View.VISIBLE);
            // The same charge text goes on every row, for example handlingCharge "5" gives "+5"
            // followed by a space and the handling-charge string.
            rateTv.setText("+" + handlingCharge + " " + context.getString(R.string.payment_handling_charges));
        } else {
            rateTv.setVisibility(View.GONE);
        }

        // Only isCheck equal to 1 shows the mark. Any other value, or no value, uses INVISIBLE, so
        // the row keeps the same width either way.
        if (obj.optInt("isCheck") == 1) {
            convertView.findViewById(R.id.isCheck).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.isCheck).setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}

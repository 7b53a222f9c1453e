/*
 * Fills payment list rows from a JSONArray of item objects. Each row shows the name, with a
 * quantity suffix when above one, and either a dollar amount or a student count. Items with
 * approval_status 4 are struck through in a highlight colour and show an extra notice line. Data
 * comes from the constructor or setData, and getCount follows its length. Which branch applies
 * depends on the logged-in user type and the showApproval flag.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDialogListAdapater extends BaseAdapter {
    private Context adapterContext;
    private JSONArray data;
    private boolean showApproval; // 是否显示审核未通过的商品

    public PaymentDialogListAdapater(Context context, JSONArray data) {
        super(context);
        this.adapterContext = context;
        this.data = data;

    }

    /**
     * Does not set data; getCount is 0 until setData is called.
     */
    public PaymentDialogListAdapater(Context context) {
        super(context);
        this.adapterContext = context;
    }

    /**
     * Replaces the array and asks the list to redraw; null empties the list.
     */
    @Override
    public void setData(JSONArray data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public void setShowApproval(boolean showApproval) {
        this.showApproval = showApproval;
    }

    /**
     * Rows are read straight from data in getView, so item lookup returns null and every id is 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        } else {
            return data.length();
        }
    }

    /**
     * Inflates the row and caches its three text views in a ViewHolder on first use, then reads
     * the row's object by position.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder viewHolder;
        if (v == null) {
            v = View.inflate(adapterContext, R.layout.list_payname_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) v.findViewById(R.id.activity_name);
            viewHolder.moneyView = (TextView) v.findViewById(R.id.activity_money);
            viewHolder.emailView = (TextView) v.findViewById(R.id.eman_tv);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        JSONObject obj = data.optJSONObject(position);
        // User type 1 without showApproval shows the student_num value instead of a price and
        // hides the notice; that branch sets no colour or paint flags.
        if (RequestParams.getInstance(adapterContext).getUserType() == 1) {
            if (showApproval) {
                if (obj.optInt("approval_status") == 4) {
                    viewHolder.moneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中横线
                    viewHolder.nameView.setTextColor(Color.parseColor("#e3639a"));
                    viewHolder.moneyView.setTextColor(Color.parseColor("#e3639a"));
                    // e.g. amount "20" shows "$20".
                    viewHolder.moneyView.setText("$" + obj.optString("amount"));
                    viewHolder.emailView.setVisibility(View.VISIBLE);
                } else {
                    // setFlags replaces all paint flags, so this also clears a strike-through left
                    // on a recycled row.
                    viewHolder.moneyView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                    viewHolder.nameView.setTextColor(Color.parseColor(("#5B7896")));
                    viewHolder.moneyView.setTextColor(Color.parseColor(("#5B7896")));
                    viewHolder.moneyView.setText("$" + obj.optString("amount"));
                    viewHolder.emailView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.emailView.setVisibility(View.GONE);
                viewHolder.moneyView.setText(obj.optString("student_num"));

            }
        } else {
            if (obj.optInt("approval_status") == 4) {
                viewHolder.moneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中横线
                viewHolder.nameView.setTextColor(Color.parseColor("#e3639a"));
                viewHolder.moneyView.setTextColor(Color.parseColor("#e3639a"));
                viewHolder.moneyView.setText("$" + obj.optString("amount"));
                viewHolder.emailView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.moneyView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                viewHolder.nameView.setTextColor(Color.parseColor(("#5B7896")));
                viewHolder.moneyView.setTextColor(Color.parseColor(("#5B7896")));
                viewHolder.moneyView.setText("$" + obj.optString("amount"));
                viewHolder.emailView.setVisibility(View.GONE);
            }
        }
        // optInt gives 0 for a missing num, so the suffix appears only for two or more; e.g. name
        // "Pen" with num 3 shows "PenX3".
        if (obj.optInt("num") > 1) {
            viewHolder.nameView.setText(obj.optString("name") + "X" + obj.optString("num"));
        } else {
            viewHolder.nameView.setText(obj.optString("name"));
        }
        //限时活动
        if (obj.optInt("ruleStatus") == 1) {
            // Replaces whatever the money line held with the deadline text formatted with
            // ruleTime.
            viewHolder.moneyView.setText(String.format(context.getString(R.string.eshop_deadline_less), obj.optString("ruleTime")));
        }
        return v;
    }


    /**
     * Stored in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView moneyView;
        TextView emailView;
    }

}

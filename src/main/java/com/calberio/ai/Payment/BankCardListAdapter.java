/*
 * Renders the saved bank-card list, one row per card, with a header tip on the first row and a
 * bottom tip on the last row. When the list is empty the adapter still reports one row, so the
 * add-card entry has a row to appear in. setData switches that empty row from fully hidden to the
 * add-card prompt. Tapping a card opens BankCardRelieveActivity with the card's fields, and
 * tapping add opens BankCardAddActivity, both for a result, so the host context must be an
 * Activity.
 */
package com.calberio.ai.Payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardListAdapter extends BaseAdapter {

    /**
     * Stays true until the first setData call and never resets, so an empty list can be shown
     * blank before any data arrives and as the add-card prompt afterwards.
     */
    private boolean initialState = true;

    public BankCardListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(JSONArray jsonArray) {
        // Cleared before the superclass stores the data, so the redraw that follows already sees
        // the loaded state.
        initialState = false;
        super.setData(jsonArray);
    }

    /**
     * Extra switch the host can turn off; getView applies it last, so it overrides every other
     * rule for the header tip.
     */
    public boolean showHeadTips = true;

    @Override
    public int getCount() {
        // An empty or null array still counts as one row, for example 0 cards gives 1 and 2 cards
        // gives 2, so getView must handle a position with no JSON object behind it.
        return dataArray == null || dataArray.length() == 0 ? 1 : dataArray.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_list, null);
        }

        TextView headTips = convertView.findViewById(R.id.head_tips_tv);
        TextView bottomTip = convertView.findViewById(R.id.bottom_tip_tv);
        RelativeLayout addCardLy = convertView.findViewById(R.id.card_add_layout);
        RelativeLayout detailLy = convertView.findViewById(R.id.card_detail_layout);
        TextView cardNumTv = convertView.findViewById(R.id.card_number_tv);
        TextView defaultTv = convertView.findViewById(R.id.default_tv);
        TextView weChatNameTv = convertView.findViewById(R.id.name_tv);
        // Hidden with INVISIBLE rather than GONE, so the name keeps its space in the row layout.
        weChatNameTv.setVisibility(View.INVISIBLE);

        if (dataArray == null || dataArray.length() == 0) {
            // Before any data arrives the single placeholder row shows nothing; once an empty list
            // is loaded it shows the tips and the add-card entry.
            if (initialState) {
                detailLy.setVisibility(View.GONE);
                headTips.setVisibility(View.GONE);
                bottomTip.setVisibility(View.GONE);
                addCardLy.setVisibility(View.GONE);
            } else {
                detailLy.setVisibility(View.GONE);
                headTips.setVisibility(View.VISIBLE);
                bottomTip.setVisibility(View.VISIBLE);
                addCardLy.setVisibility(View.VISIBLE);
            }
        } else {
            detailLy.setVisibility(View.VISIBLE);

            if (position == 0) {
                headTips.setVisibility(View.VISIBLE);
            } else {
                headTips.setVisibility(View.GONE);
            }

            // The bottom tip and the add button go only on the last row, and add appears only
            // while fewer than 3 cards are stored: with 2 cards, row 1 is last and 2 < 3 shows
            // add, while with 3 cards it stays hidden.
            if (position == getCount() - 1) {
                bottomTip.setVisibility(View.VISIBLE);
                if (getCount() < 3) {
                    addCardLy.setVisibility(View.VISIBLE);
                } else {
                    addCardLy.setVisibility(View.GONE);
                }
            } else {
                bottomTip.setVisibility(View.GONE);
                addCardLy.setVisibility(View.GONE);
            }
            defaultTv.setVisibility(View.INVISIBLE);

            cardNumTv.setText(dataArray.optJSONObject(position).optString("last4"));
        }


        // The card fields are read from dataArray when the tap happens, not when the row is drawn.
        // In the empty case this layout is GONE and cannot receive the tap.
        detailLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BankCardRelieveActivity.class);
                intent.putExtra("cardNum", dataArray.optJSONObject(position).optString("last4"));
                intent.putExtra("cardid", dataArray.optJSONObject(position).optString("cardid"));
                intent.putExtra("isdefault", dataArray.optJSONObject(position).optInt("isdefault"));
                intent.putExtra("brand", dataArray.optJSONObject(position).optString("brand"));
                ((Activity) context).startActivityForResult(intent, 1001);
            }
        });

        addCardLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BankCardAddActivity.class);
                // pageType 1 is passed to the add screen, and the result comes back under
                // BankCardActivity's request code.
                intent.putExtra("pageType", 1);
                ((Activity) context).startActivityForResult(intent, BankCardActivity.REQUEST_CODE_ADD_CARD);
            }
        });

        // The header tip survives only for user type 1 or a user whose stored profile has
        // has_coupon equal to 1; this runs after the position rule, so it can hide a tip set
        // visible above.
        JSONObject userObj = RequestParams.getInstance(context).loadUserInfo().optJSONObject("user");
        if (RequestParams.getInstance(context).getUserType() != 1 && userObj.optInt("has_coupon") != 1) {
            headTips.setVisibility(View.GONE);
        }

        if (!showHeadTips) {
            headTips.setVisibility(View.GONE);
        }

        return convertView;
    }
}

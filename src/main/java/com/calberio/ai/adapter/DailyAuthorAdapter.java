/*
 * Binds author rows from the inherited dataArray into recycled DailyAuthorCell views. Actions
 * raised inside a cell go to the OnAuthorClickListener set through setListener. A tap on the whole
 * row opens CommunityMerchantsActivity with that author's name and id.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.widget.daily.DailyAuthorCell;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class DailyAuthorAdapter extends BaseAdapter {

    private OnAuthorClickListener listener;
    private boolean useMerchantPage = false;

    public DailyAuthorAdapter(Context context) {
        super(context);
    }

    public void setUseMerchantPage(boolean useMerchantPage) {
        this.useMerchantPage = useMerchantPage;
    }
    /**
     * Does nothing when the row is not a JSON object. Otherwise it passes the item's name and id
     * as extras, which are empty strings when those fields are missing.
     */
    private void openMerchant(int position) {
        JSONObject w = dataArray.optJSONObject(position);
        if (w == null)
            return;
        if(useMerchantPage){
            Intent intent = new Intent(context, CommunityMerchantsActivity.class);
            intent.putExtra("name", w.optString("name"));
            intent.putExtra("id", w.optString("id"));
            context.startActivity(intent);
            return;
        }
        Intent intent = new Intent(this.context, CommunityMerchantsActivity.class);
        intent.putExtra("name", w.optString("name"));
        intent.putExtra("id", w.optString("id"));
        context.startActivity(intent);
    }
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        DailyAuthorCell cell;
        if (v == null) {
            cell = new DailyAuthorCell(context, 0);
            v = cell.createView();
        }
        cell = (DailyAuthorCell) v.getTag();
        // A fresh state object on every bind means nothing carries over from the row a recycled
        // view showed before.
        DailyAuthorCell.AuthorCellState state = new DailyAuthorCell.AuthorCellState();
        cell.bindAuthor(dataArray, position, state);
        // Forwards the cell's index and anchor view unchanged, and drops the action when no
        // listener is set.
        cell.setListener(new DailyAuthorCell.OnAuthorActionListener() {
            @Override
            public void onAuthorAction(int index, View anchor) {
                if (listener != null) {
                    listener.onItemClick(index, anchor);
                }
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMerchant(position);
            }
        });
        return v;
    }

    public void setListener(OnAuthorClickListener l) {
        this.listener = l;
    }

    /**
     * Callback for actions inside an author cell, carrying the row index and the anchor view the
     * cell reports.
     */
    public interface OnAuthorClickListener {
        void onItemClick(int index, View anchor);
    }
}

/*
 * Builds one row of a payment-method list from the inherited dataArray, choosing the layout, icon,
 * label and check mark from each item's integer "code". getView inflates a new row and sets
 * default name colour, arrow and tip. A switch on the code then overrides them, and an optional
 * fee line follows, controlled by showRate. A code-1 item with a non-empty "cardlist" is returned
 * as the layout_zhanwei_null view instead of the row built here.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModeListAdapter extends BaseAdapter {
    /**
     * When true, every row gets a "+rate handling charges" line. Changing it through setShowRate
     * does not redraw rows by itself; it takes effect when getView next runs.
     */
    private boolean showRate;

    public ModeListAdapter(Context c) {
        super(c);
    }

    public void setShowRate(boolean showRate) {
        this.showRate = showRate;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The code is read before any view exists because it picks the layout: 1 gets the large
        // layout and every other value the normal one. A fresh row is inflated on each call, so
        // the passed-in view is never reused.
        int code = dataArray.optJSONObject(position).optInt("code");
        if (code == 1)
            view = LayoutInflater.from(context).inflate(R.layout.item_mode_list_big, null);
        else
            view = LayoutInflater.from(context).inflate(R.layout.item_mode_list, null);
        JSONObject jsonObject = dataArray.optJSONObject(position);
        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView rate_tv = (TextView) view.findViewById(R.id.rate_tv);
        ImageView cardimg = (ImageView) view.findViewById(R.id.card_img);
        TextView tip_tv = (TextView) view.findViewById(R.id.tip_tv);
        ImageView arrow_img = (ImageView) view.findViewById(R.id.arrow_img);
        ImageView isCheck = (ImageView) view.findViewById(R.id.isCheck);

        // Defaults applied before the switch. Codes the switch does not list, such as 5, keep this
        // dark name, hidden arrow and hidden tip, plus whatever icon and check state the layout
        // defines.
        name_tv.setText(jsonObject.optString("name"));
        name_tv.setTextColor(Color.parseColor("#282828"));
        arrow_img.setVisibility(View.GONE);
        tip_tv.setVisibility(View.GONE);

        switch (code) {
            case 1:
                // The recommended label goes in front of the name for a Chinese locale and after
                // it otherwise.
                if (RequestParams.isChineseLocale(context))
                    name_tv.setText(context.getString(R.string.recommended) + jsonObject.optString("name"));
                else
                    name_tv.setText(jsonObject.optString("name") + context.getString(R.string.recommended));
                tip_tv.setVisibility(View.VISIBLE);
                tip_tv.setText(context.getString(R.string.payment_methods_master_tips));
                cardimg.setImageResource(R.drawable.mc_list_logo);
                isCheck.setVisibility(View.GONE);
                arrow_img.setVisibility(View.VISIBLE);
                break;
            // The tip is made visible but keeps the text from the layout, since unlike code 1 none
            // is set here.
            case 2:
                cardimg.setImageResource(R.drawable.payicon_card);
                tip_tv.setVisibility(View.VISIBLE);
                isCheck.setVisibility(View.GONE);
                arrow_img.setVisibility(View.VISIBLE);
                break;
            case 3:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_gfb);
                // For codes 3, 4, 7, 8, 11, 12 and 13 the check mark follows the item's "isCheck"
                // flag. INVISIBLE rather than GONE keeps its space in the row. Codes 7, 12 and 13
                // share the same icon.
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 4:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_we);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 7:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_fps);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 8:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_tng);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 11:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_payme);
                // Only code 11 overrides the default name colour, drawing it in red.
                name_tv.setTextColor(Color.RED);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 12:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_fps);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
            case 13:
                arrow_img.setVisibility(View.GONE);
                cardimg.setImageResource(R.drawable.payicon_fps);
                if (jsonObject.optInt("isCheck") == 1)
                    isCheck.setVisibility(View.VISIBLE);
                else
                    isCheck.setVisibility(View.INVISIBLE);
                break;
        }
        if (showRate) {
            rate_tv.setVisibility(View.VISIBLE);
            // For example, a "rate" of "1.5" gives "+1.5 " followed by the localized
            // handling-charges text. A missing rate gives "+ " and the text, because optString
            // returns an empty string.
            rate_tv.setText("+" + jsonObject.optString("rate") + " " + context.getString(R.string.payment_handling_charges));
        } else
            rate_tv.setVisibility(View.GONE);

        // This runs after all binding, so a matching code-1 item discards the row built above.
        if (code == 1) {
            JSONArray chipCardList = jsonObject.optJSONArray("cardlist");
            if (chipCardList != null && chipCardList.length() > 0) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_zhanwei_null, null);
            }
        }
        return view;
    }
}

package com.calberio.ai.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Districts grouped by region: each row is a region ("name_zh") with a grid of its "sub_area"
 * entries. A tap on a district reaches the listener with the grid as parent, whose tag is the
 * region's index.
 */
public class AddressListAdapter extends BaseAdapter {

    private AdapterView.OnItemClickListener listener;

    public AddressListAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_community_address_group, parent, false);
        JSONObject group = dataArray.optJSONObject(position);
        ((TextView) v.findViewById(R.id.tv_group_name)).setText(group.optString("name_zh"));
        ArrayList<String> names = new ArrayList<>();
        JSONArray subAreas = group.optJSONArray("sub_area");
        for (int i = 0; subAreas != null && i < subAreas.length(); i++) {
            names.add(subAreas.optJSONObject(i).optString("name_zh"));
        }
        NoScrollGridView grid = v.findViewById(R.id.sub_grid);
        grid.setTag(position);
        grid.setAdapter(new ArrayAdapter<>(context, R.layout.item_community_tag, R.id.tv_name, names));
        grid.setOnItemClickListener(listener);
        return v;
    }
}

/*
 * Lists the sub-areas of one country and returns the tapped area to the hosting activity.
 * newInstance stores the country's "sub_area" array as a JSON string argument, and onCreate parses
 * it back and builds the list at once. A tap sets a RESULT_OK result with "address" and "code",
 * the keys SelectInterestActivity reads, then finishes the host.
 */
package com.calberio.ai.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.AddressListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubAreaFragment extends BaseFragment {
    private ListView listView;
    private AddressListAdapter adapter;
    /**
     * Holds the most recently created fragment; each newInstance call replaces it.
     */
    private static SubAreaFragment instance;
    private JSONArray subAreas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If parsing fails, subAreas stays null.
            subAreas = new JSONArray(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView();
    }

    public static SubAreaFragment newInstance(JSONObject country){
        instance = new SubAreaFragment();
        Bundle bundle = new Bundle();
        // The country must hold a "sub_area" array; its string form is the only argument this
        // fragment gets.
        bundle.putString("data", country.optJSONArray("sub_area").toString());
        instance.setArguments(bundle);
        return instance;
    }

    private void initView(){
        rootView = (ViewGroup) View.inflate(activity,R.layout.activity_adress_list_view,null);
        listView = rootView.findViewById(R.id.list_view);
        adapter = new AddressListAdapter(activity);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's tag is read as an index into subAreas, and position picks the inner
                // entry: tag 2 with position 0 reads subAreas[2].sub_area[0].
                int parentIndex = (int)parent.getTag();
                // Always takes the Chinese name, whatever the locale.
                String address = subAreas.optJSONObject(parentIndex).optJSONArray("sub_area").optJSONObject(position).optString("name_zh");
                String code = subAreas.optJSONObject(parentIndex).optJSONArray("sub_area").optJSONObject(position).optString("code");
                Intent intent = new Intent();
                intent.putExtra("address", address);
                intent.putExtra("code", code);
                // Sets the result on the host activity and closes it, so the caller's
                // onActivityResult receives the area.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        listView.setAdapter(adapter);
        adapter.setData(subAreas);
    }
}

/*
 * Shows classes as a grid of cards and opens a class's campaign list when a card is tapped.
 * onCreate inflates rootView and calls initView, which styles the top bar, wires the grid click,
 * shows the loading dialog and starts the class-list request. onResult2 removes that dialog. For a
 * TaskType_TeachRoomList JSON result, loadClassList stores class_list, loads the card backgrounds
 * and attaches the adapter, which then draws one card per entry.
 */
package com.calberio.ai.campaign;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachRoomActivity2 extends BaseFragment {
    private GridView gridView;

    private TypedArray bgArray;
    private JSONArray classList;

    /**
     * Reads classList and bgArray directly. Both are set in loadClassList before the adapter is
     * attached to the grid, so getView never runs without them.
     */
    private BaseListAdapter adapter = new BaseListAdapter() {

        @Override
        public int getCount() {
            // A missing class_list array leaves classList null, which shows as an empty grid
            // rather than an error.
            return classList == null ? 0 : classList.length();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled card when the grid offers one and inflates a new one only
            // otherwise.
            if (convertView == null) convertView = View.inflate(activity, R.layout.item_teach_room_list, null);
            JSONObject item = classList.optJSONObject(position);
            if (item != null) {
                // Backgrounds cycle through the teachroom_item_bg array: with 4 drawables,
                // position 5 takes index 5 % 4 = 1.
                convertView.findViewById(R.id.iv_room).setBackgroundDrawable(bgArray.getDrawable(position % bgArray.length()));
                ((TextView) convertView.findViewById(R.id.tv_classroom1)).setText(item.optString("short_name"));
                ((TextView) convertView.findViewById(R.id.tv_classroom2)).setText(item.optString("short_name"));
                ((TextView) convertView.findViewById(R.id.tv_active_num)).setText(String.format(getString(R.string.teachroom_item_active_num), item.optString("activity_count")));
            }
            return convertView;
        }
    };

    private void loadClassList(JSONObject result) {
        // optJSONArray gives null when class_list is absent or not an array, and getCount then
        // reports zero.
        classList = result.optJSONArray("class_list");
        bgArray = getResources().obtainTypedArray(R.array.teachroom_item_bg);
        gridView.setAdapter(adapter);
    }

    private void initTopBar() {
        View v = rootView.findViewById(R.id.top_bg);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Scales the header height to 184/375 of the screen width, multiplying before dividing to
        // keep integer precision. For example, a 1080-pixel width gives 184 * 1080 / 375 = 529.
        params.height = 184 * activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 375;
        v.setLayoutParams(params);
        ((TextView) rootView.findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
        ((TextView) rootView.findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
        rootView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        rootView.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        rootView.findViewById(R.id.btn_left).setVisibility(View.GONE);
    }

    private void initView() {
        initTopBar();

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Passes the tapped entry's id as class_id and its short_name as the title to
            // CampaignListActivity.
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Intent intent = new Intent(activity, CampaignListActivity.class);
                intent.putExtra("class_id", classList.optJSONObject(position).optString("id"));
                intent.putExtra("title", classList.optJSONObject(position).optString("short_name"));
                startActivity(intent);
            }
        });

        // 加载班级列表
        updateActivityState(BaseActivity.DIALOG_LOADING);
        // The loading dialog shown above stays until onResult2 removes it, whatever the outcome.
        RequestParams.getInstance(activity).startTask(RequestParams.buildTeachRoomListParams(), this);
    }

    @Override
    public void onResult2(ApiTask.TaskType task, final Object result) {
        super.onResult2(task, result);

        JSONObject jsonResult = null;
        // Removed before any other check, so an error or empty result never leaves the loading
        // dialog up.
        activity.removeDialog(BaseActivity.DIALOG_LOADING);
        if (result != null) {
            if (result instanceof Error) {
                showMsgDialog(((Error) result).getMessage(), null, null);
                return;
            }
            // A result that is neither an Error nor a JSONObject leaves jsonResult null, so
            // nothing is loaded.
            if (result instanceof JSONObject) jsonResult = (JSONObject) result;

            switch (task) {
                case TaskType_TeachRoomList:
                    if (jsonResult != null) loadClassList(jsonResult);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootView must exist before initView, which looks up every view through it.
        rootView = (ViewGroup) View.inflate(activity, R.layout.activity_teach_room, null);

        initView();
    }

}

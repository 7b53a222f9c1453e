/*
 * Shows classrooms as a grid fetched from the server and opens a class's campaign list when a cell
 * is tapped. initView requests the room list with this activity as callback; onResult2 passes the
 * reply to loadClassList, which stores class_list, loads the cell background array and only then
 * attaches the adapter. Cells cycle through those backgrounds by position, and an empty view is
 * shown when no classes arrive.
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
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class.name: 教室列表
 */
public class TeachRoomActivity extends BaseActivity {
    private GridView gridView;
    /**
     * Loaded in loadClassList before the adapter is attached, because getView indexes into it for
     * every cell.
     */
    private TypedArray itemBackgrounds;
    private JSONArray classList;
    private TextView emptyView;
    private BaseListAdapter adapter = new BaseListAdapter() {
        @Override
        public int getCount() {
            return classList == null ? 0 : classList.length();
        }
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = (convertView == null)? View.inflate(TeachRoomActivity.this, R.layout.item_teach_room_list, null):convertView;
            JSONObject item = classList.optJSONObject(i);
            // Cells whose entry is not a JSON object keep whatever a reused view already showed.
            if(item!=null){
                // Backgrounds repeat by position: with 4 drawables, cell 5 uses 5 % 4 = 1.
                view.findViewById(R.id.iv_room).setBackgroundDrawable(itemBackgrounds.getDrawable(i%itemBackgrounds.length()));
                ((TextView)view.findViewById(R.id.tv_classroom1)).setText(item.optString("short_name"));
                ((TextView)view.findViewById(R.id.tv_classroom2)).setText(item.optString("short_name"));
                ((TextView)view.findViewById(R.id.tv_active_num)).setText(String.format(TeachRoomActivity.this.getString(R.string.teachroom_item_active_num), item.optString("activity_count")));
            }
            return view;
        }
    };
    private void initView(){
        initNavBar();
        emptyView = (TextView)findViewById(R.id.null_tv);
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(TeachRoomActivity.this,CampaignListActivity.class);
                // The tapped cell's id and short name are passed as the class_id and title extras.
                intent.putExtra("class_id",classList.optJSONObject(i).optString("id"));
                intent.putExtra("title",classList.optJSONObject(i).optString("short_name"));
                startActivity(intent);
            }
        });
        // The loading dialog is removed in onResult2 whichever result arrives.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.teachRoomListParams(), this);
    }
    private void loadClassList(JSONObject data) {
        classList = data.optJSONArray("class_list");
        itemBackgrounds = getResources().obtainTypedArray(R.array.teachroom_item_bg);
        gridView.setAdapter(adapter);
        // The empty view appears both for a missing class_list and for an empty one.
        if(classList!=null && classList.length()>0){
            emptyView.setVisibility(View.GONE);
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    private void initNavBar(){
        View topView = findViewById(R.id.top_bg);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽（像素，如：480px）
        // Same width ratio as the campaign list header: a 750 px screen gives 184*750/375 = 368
        // px.
        int height = 184 * screenWidth / 375;
        layoutParams.height =height;
        topView.setLayoutParams(layoutParams);
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(this.getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onResult2(ApiTask.TaskType t, Object data) {
        super.onResult2(t, data);
        removeDialog(DIALOG_LOADING);
        // A null result only dismisses the dialog; errors are shown in a message dialog.
        if (data != null) {
            if (data instanceof Error) {
                showMessageDialog(((Error) data).getMessage(), null, null);
            } else {
                JSONObject item = data instanceof JSONObject ? (JSONObject)data : null;
                switch (t) {
                    case TaskType_TeachRoomList:
                        if (item != null) {
                            loadClassList(item);
                        }
                        break;

                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach_room);
        setTopPaddingHeight(Color.parseColor("#C877C1"));
        initView();
    }
}

/*
 * Lets the user pick a base region from a server list, narrowed by a search box, and saves the
 * choice. onCreate reads the stored user info to find the current region code, then requests the
 * full list. onResult2 marks the matching entry with an "isCheck" flag that getView uses to
 * highlight it. Tapping a different region asks for confirmation and sends an update request. On
 * success the code rewrites the flags, updates and stores the user's base_region, and posts an
 * Event_UpDate_Area event carrying the new code.
 */
package com.calberio.ai.account;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAreaActivity extends BaseActivity implements View.OnClickListener
{
    private ListView listView;
    private EditText searchEdit;
    private BaseAdapter regionAdapter;
    /**
     * Stored user object, loaded once, edited in place after a successful update and saved back.
     */
    private JSONObject userInfo;
    /**
     * Code of the user's current base region. It stays null when the stored user has no
     * base_region, and then no row is highlighted.
     */
    private String currentCode;
    /**
     * Code tapped last. It becomes currentCode only when the update request succeeds.
     */
    private String selectedCode;
    /**
     * Full list from the server. The search filter always builds from this array, not from the
     * adapter's filtered data.
     */
    private JSONArray regions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);
        setTopPaddingHeight(Color.parseColor("#F7F8F7"));

        loadCurrentRegion();
        initView();
    }

    private void loadCurrentRegion()
    {
        showLoading(DIALOG_LOADING);
        userInfo = RequestParams.getInstance(this).loadUserInfo();
        // Both the "user" and "base_region" objects are checked, since either may be absent.
        if (userInfo.optJSONObject("user") != null && userInfo.optJSONObject("user").optJSONObject("base_region") != null) {
            currentCode = userInfo.optJSONObject("user").optJSONObject("base_region").optString("code");
        }
        // The list arrives in onResult2 as TaskType_User_RegionList, and the dialog shown above is
        // removed there.
        RequestParams.getInstance(this).startTask(RequestParams.buildRegionListParams("", "", ""), this);
    }

    private void updateRegion(String code)
    {
        showLoading(DIALOG_LOADING);
        // The answer comes back as TaskType_User_UpdateUserRegion, and only then does currentCode
        // change.
        RequestParams.getInstance(this).startTask(RequestParams.buildUpdateRegionParams(code), this);
    }

    private void initView()
    {
        findViewById(R.id.back_btn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview);
        regionAdapter = new BaseAdapter(this)
        {
            @Override
            public Object getItem(int position)
            {
                return dataArray.optJSONObject(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null){
                    convertView = LayoutInflater.from(SelectAreaActivity.this).inflate(R.layout.item_select_area, null);
                }

                JSONObject item = dataArray.optJSONObject(position);

                ((TextView) convertView.findViewById(R.id.name_tv)).setText(item.optString("name"));

                // isCheck is set in onResult2. The current region gets a fixed highlight colour,
                // and the other rows get the normal clickable background.
                if (item.optBoolean("isCheck")) {
                    convertView.findViewById(R.id.content_layout).setBackgroundColor(0xFFBCD9FC);
                } else {
                    convertView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.daily_click_bg);
                }
                return convertView;
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {

                // The item is read from the adapter, so while a search is active the position
                // refers to the filtered list.
                selectedCode = ((JSONObject) regionAdapter.getItem(i)).optString("code");
                // Tapping the current region does nothing: no dialog and no request.
                if (selectedCode.equals(currentCode)) {
                    return;
                }
                showMessageDialog(getString(R.string.account_select_area_tip),
                        new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                updateRegion(selectedCode);
                            }
                        },
                        new MsgDialog.CancelListener() {
                            @Override
                            public void onClick() {

                            }
                        });
            }
        });
        listView.setAdapter(regionAdapter);

        searchEdit = (EditText) findViewById(R.id.editview);
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Clearing the text restores the full list.
                if (TextUtils.isEmpty(editable)) {
                    regionAdapter.setData(regions);
                    return;
                }
                if (regions != null) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < regions.length(); i++) {
                        // A case-sensitive substring test on "name". For example, typing "ou"
                        // keeps "South" but not "OUTER".
                        if (regions.optJSONObject(i).optString("name").contains(editable)) {
                            array.put(regions.optJSONObject(i));
                        }
                    }
                    regionAdapter.setData(array);
                }
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result)
    {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        // The error message is shown with no confirm or cancel listeners.
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject data = null;
        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }
        // A null result or one that is not a JSON object ends here, and the list is left
        // unchanged.
        if (data == null) {
            return;
        }
        switch (taskType) {
            case TaskType_User_RegionList:
                // optJSONArray gives null if "list" is missing, and setData below then receives
                // null.
                regions = data.optJSONArray("list");
                if (regions != null) {
                    for (int i = 0; i < regions.length(); i++) {
                        try {
                            if (regions.optJSONObject(i).optString("code").equals(currentCode)) {
                                regions.optJSONObject(i).put("isCheck", true);
                            } else {
                                regions.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                regionAdapter.setData(regions);
                break;
            case TaskType_User_UpdateUserRegion:
                // The update succeeded, so the pending choice becomes the current one.
                currentCode = selectedCode;
                // listview isCheck
                if (regions != null) {
                    for (int i = 0; i < regions.length(); i++) {
                        try {
                            if (regions.optJSONObject(i).optString("code").equals(currentCode)) {
                                regions.optJSONObject(i).put("isCheck", true);
                                if (userInfo.optJSONObject("user").optJSONObject("base_region") != null) {
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("code", regions.optJSONObject(i).optString("code"));
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("name", regions.optJSONObject(i).optString("name"));
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("short_name", regions.optJSONObject(i).optString("short_name"));
                                } else {
                                    JSONObject area = new JSONObject();
                                    area.put("code", regions.optJSONObject(i).optString("code"));
                                    area.put("name", regions.optJSONObject(i).optString("name"));
                                    area.put("short_name", regions.optJSONObject(i).optString("short_name"));
                                    userInfo.optJSONObject("user").put("base_region", area);

                                }
                                RequestParams.getInstance(this).setUserInfo(userInfo);
                            } else {
                                regions.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // While a filter is active the adapter holds a separate array. Its flags are
                // rewritten as well, and setData is called again to redraw the list.
                JSONArray array = regionAdapter.getData();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            if (array.optJSONObject(i).optString("code").equals(currentCode)) {
                                array.optJSONObject(i).put("isCheck", true);
                            } else {
                                array.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                regionAdapter.setData(array);
                // Posts the new code on the default EventBus under Event_UpDate_Area.
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area, currentCode));
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}

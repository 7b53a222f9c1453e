/*
 * Lets the user pick an area. It fetches the subarea list once, shows up to three subareas as tabs
 * and puts a SubAreaFragment for the chosen tab into layout_content. The right nav text returns an
 * "all area" choice with an empty code as RESULT_OK. Tab names and fragments are built in the same
 * loop in setupTabs, so a tab's position indexes both lists.
 */
package com.calberio.ai.community;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utilslibrary.widget.TabBarView;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAdressActivity extends BaseActivity {
    /**
     * subareas is the "data" array from the response. Each entry supplies name_zh and name_en and
     * is handed whole to SubAreaFragment.
     */
    private JSONArray subareas;
    private TextView rightText;
    ArrayList<String> tabNames;
    TabBarView tabBar;
    /**
     * fragments and tabNames are filled together, so index i in both refers to the same subarea.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private FragmentManager areaFragmentManager;
    /**
     * Each tab selection begins and commits its own transaction in this field.
     */
    private FragmentTransaction areaTransaction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_adresss);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        initView();
    }

    private void initView() {
        rightText = (TextView) findViewById(R.id.nav_right_tv);
        // This returns the all_area string with an empty code right away, without waiting for the
        // subarea list.
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("address", getResources().getString(R.string.all_area));
                data.putExtra("code","");
                setResult(RESULT_OK,data);
                finish();
            }
        });
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        // Dialog id 1000 matches removeDialog(DIALOG_LOADING) in onResult2, which runs for errors too.
        showLoading(DIALOG_LOADING);
        // The request is built with an empty argument, and this activity is its listener, so the
        // reply arrives in onResult2.
        HashMap<String, Object> params = RequestParams.subareaListParams("");
        RequestParams.getInstance(this).startTask(params,this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        // On failure the message is shown in a dialog and no tabs are built.
        if (result instanceof Error)
        {
            String strMsg = ((Error) result).getMessage();
            showMessageDialog(strMsg, null, null);
            return;
        }
        JSONObject mainData = result instanceof JSONObject ? (JSONObject) result : null;
        // Only the subarea list task builds the tabs.
        if (type == ApiTask.TaskType.TaskOrMethod_Artivity_Subarea_List) {
            subareas = mainData.optJSONArray("data");
            setupTabs();
        }

    }
    
    private void setupTabs() {
        tabNames = new ArrayList<String>();
        // At most the first three subareas become tabs; fewer entries give fewer tabs.
        for (int i = 0; i < 3 && i < subareas.length(); i++) {
            // The locale is checked for each tab to choose between the Chinese and English name.
            if (RequestParams.isChineseLocale(this)) {
                tabNames.add(subareas.optJSONObject(i).optString("name_zh"));
            } else {
                tabNames.add(subareas.optJSONObject(i).optString("name_en"));
            }
            fragments.add(SubAreaFragment.newInstance(subareas.optJSONObject(i)));
        }
        areaFragmentManager = getSupportFragmentManager();
        areaTransaction = areaFragmentManager.beginTransaction();
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View convertView) {
                // item_tab_line is inflated only when there is no view to reuse. A normal tab has
                // black text and a hidden underline.
                if (convertView == null) {
                    convertView = View.inflate(SelectAdressActivity.this, R.layout.item_tab_line, null);
                }
                ViewGroup linear = (ViewGroup) convertView;
                ((TextView) linear.findViewById(R.id.text_name)).setText(tabNames.get(position));
                ((TextView) linear.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
                linear.findViewById(R.id.line).setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                // A selected tab has accent-colored text and a visible underline, inset 25 dp on
                // each side and converted to pixels by DensityUtils.
                if (convertView == null) {
                    convertView = View.inflate(SelectAdressActivity.this, R.layout.item_tab_line, null);
                }
                ViewGroup linear = (ViewGroup) convertView;
                ((TextView) linear.findViewById(R.id.text_name)).setText(tabNames.get(position));
                ((TextView) linear.findViewById(R.id.text_name)).setTextColor(Color.parseColor("#DB8526"));
                View line = linear.findViewById(R.id.line);
                line.setVisibility(View.VISIBLE);
                line.setBackgroundColor(Color.parseColor("#FED200"));
                RelativeLayout.LayoutParams vl = (RelativeLayout.LayoutParams) line.getLayoutParams();
                vl.leftMargin = DensityUtils.dp2px(context,25);
                vl.rightMargin = DensityUtils.dp2px(context,25);
                return convertView;
            }

            @Override
            public void onTabStateChanged(View view, boolean isAddNewView) {

            }

            @Override
            public int getCount() {
                return tabNames.size();
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Selecting a tab replaces whatever is in layout_content with that tab's fragment.
                // commitAllowingStateLoss lets the commit run even after state has been saved, at
                // the cost that it may not survive a state restore.
                areaTransaction = areaFragmentManager.beginTransaction();
                areaTransaction.replace(R.id.layout_content, fragments.get(position));
                areaTransaction.commitAllowingStateLoss();
            }
        });
        // The first tab is selected after the listener is attached. An empty subarea list skips
        // this, leaving no tab selected.
        if (!tabNames.isEmpty()) tabBar.selectTab(0);
    }
}

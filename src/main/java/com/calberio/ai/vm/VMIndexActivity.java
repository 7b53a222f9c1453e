/*
 * Hosts the main screen of this section as a tab bar with four fragments. Before the layout is
 * set, onCreate loads the current user's profile into VMSession; the code and result screens later
 * read name, class and avatar from there. initTabBar fills the base class's fragment, title and
 * icon lists by position, attaches a tab adapter, and then calls the base setup.
 */
package com.calberio.ai.vm;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calberio.ai.R;
import com.calberio.ai.TabFragmentActivity;
import com.model.RequestParams;
import com.utilslibrary.widget.TabBarView;
import com.calberio.ai.vm.fragment.VmIndexFragment;
import com.calberio.ai.vm.fragment.VmRecordFragment;
import com.calberio.ai.vm.fragment.VmMessageFragment;
import com.calberio.ai.vm.fragment.VmTermsFragment;
import com.utils.widget.DrawableUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class VMIndexActivity extends TabFragmentActivity {

    private void initEmptyLayout(){
    }

    private void setTransparentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Chooses a display name from the user JSON and writes the greeting, class short name and
     * avatar into VMSession. For user types 1, 2 and 3 a Chinese locale uses name_zh; otherwise
     * name_en is used, falling back to name_zh when name_en is empty. Any other type leaves the
     * name empty, giving the greeting "Hey,". If there is no current user, VMSession is left
     * unchanged.
     */
    private void loadUserInfo(){
        JSONObject json = RequestParams.getInstance(context).getCurrentUser();
        if (json != null) {
            String user_name = "";
            switch (userType) {
                case 1:
                case 2:
                    if (RequestParams.isChineseLocale(context)) {
                        user_name = json.optString("name_zh");
                    } else {
                        if (json.optString("name_en").equalsIgnoreCase("")) {
                            user_name = json.optString("name_zh");
                        } else {
                            user_name = json.optString("name_en");
                        }
                    }
                    break;
                case 3:
                    if (RequestParams.isChineseLocale(context)) {
                        user_name = json.optString("name_zh");
                    } else {
                        if (json.optString("name_en").equalsIgnoreCase("")) {
                            user_name = json.optString("name_zh");
                        } else {
                            user_name = json.optString("name_en");
                        }
                    }
                    break;
            }
            VMSession.headImg = json.optString("head_img");
            VMSession.greeting = "Hey,"+user_name;
            VMSession.className = json.optString("class_shortname");
        }
    }

    /**
     * tabBar is assigned only in initTabBar, so calls made earlier do nothing.
     */
    public void selectTab(int index){
        if(tabBar != null){
            tabBar.selectTab(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_stay);

        // Runs before setContentView and before the fragments are created, so VMSession is filled
        // before any other screen reads it.
        loadUserInfo();
        setTransparentStatusBar();
        setContentView(R.layout.activity_vmindex);

        setTopViewVisible(false);
        setBottomViewVisible(false);
        initTabBar();
    }

    /**
     * The fragment list, the titles array and both icon lists are indexed by the same tab
     * position, so adding or reordering a tab means changing all of them together; the adapter
     * reads icons with get(position) for each position up to the fragment count. The base setup
     * runs last, after all of these are set.
     */
    @Override
    protected void initTabBar() {
        fragments.add(new VmIndexFragment());
        fragments.add(new VmRecordFragment());
        fragments.add(new VmMessageFragment());
        fragments.add(new VmTermsFragment());
        tabTitles = getResources().getStringArray(R.array.vm_tabs);

        selectIconIds = new ArrayList<>();
        selectIconIds.add(R.drawable.icon_vm_home_actived);
        selectIconIds.add(R.drawable.icon_vm_record_actived);
        selectIconIds.add(R.drawable.icon_vm_msg_actived);
        selectIconIds.add(R.drawable.icon_vm_terms_actived);
        unselectIconIds = new ArrayList<>();
        unselectIconIds.add(R.drawable.icon_vm_home);
        unselectIconIds.add(R.drawable.icon_vm_record);
        unselectIconIds.add(R.drawable.icon_vm_msg);
        unselectIconIds.add(R.drawable.icon_vm_terms);
        containerId = R.id.layout_content;

        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onTabStateChanged(View convertView, boolean isSelected) {

            }

            // Reuses convertView when one is passed and inflates the tab item only otherwise.
            // Unselected tabs get colour 0, which is Color.TRANSPARENT, with corner radius 5.
            @Override
            public View getNormalView(int position, View convertView) {
                if(convertView == null) {
                    convertView = View.inflate(context,R.layout.item_tab_vm,null);
                }
                ((ViewGroup)convertView).findViewById(R.id.view).setBackground(DrawableUtils.getRoundDrawable(context, 0, 5));
                ((ImageView)((ViewGroup)convertView).findViewById(R.id.imageView)).setImageResource(unselectIconIds.get(position));
                convertView.findViewById(R.id.imageView).setPadding(10,10,10,10);
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if(convertView == null) {
                    convertView = View.inflate(context,R.layout.item_tab_vm,null);
                }
                ((ImageView)((ViewGroup)convertView).findViewById(R.id.imageView)).setImageResource(selectIconIds.get(position));
                ((ViewGroup)convertView).findViewById(R.id.view).setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#F38E26"), 5));
                convertView.findViewById(R.id.imageView).setPadding(10,10,10,10);
                return convertView;
            }

            @Override
            public int getCount() {
                if(fragments == null) return 0;
                return fragments.size();
            }
        });
        super.initTabBar();
    }

}

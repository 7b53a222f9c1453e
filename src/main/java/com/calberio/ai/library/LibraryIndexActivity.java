/*
 * Library home screen with a header showing the current user's photo and name, four tab fragments
 * under a bottom tab bar, and a management menu. On create it builds the header and tabs, then
 * asks the server for the user's library permissions. onResult2 shows the menu button only when
 * the reply marks the user as management. The menu opens book return scanning, borrow management
 * or cycle counting, and the header buttons open the QR code and message screens. The public
 * methods switch tabs or set the ranking type, and they rely on the fragment order fixed in
 * initTabBar.
 */
package com.calberio.ai.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.TabFragmentActivity;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.library.fragment.LibraryClassFragment;
import com.calberio.ai.library.fragment.LibraryIndexFragment;
import com.calberio.ai.library.fragment.LibraryRankingFragment;
import com.calberio.ai.library.fragment.LibraryRecordFragment;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LibraryIndexActivity extends TabFragmentActivity implements View.OnClickListener {

    public boolean isLoaded = false;

    private void setupHeader() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.qrcode_img).setOnClickListener(this);
        findViewById(R.id.msg_img).setOnClickListener(this);
        findViewById(R.id.menu_img).setOnClickListener(this);

        TextView titleTv = findViewById(R.id.title_tv);
        TextView nameTv = findViewById(R.id.subtitle_tv);
        ImageView headImg = findViewById(R.id.head_img);
        // Without a current user the header keeps its layout defaults.
        JSONObject user = RequestParams.getInstance(context).getCurrentUser();
        if (user != null) {
            ImageLoader2.loadImage(user.optString("head_img"), headImg, ImageLoader2.STYLE_HEAD);
            // userType comes from the base class; type 1 shows only the name, while other types
            // also show the class short name in the subtitle.
            if (userType == 1) {
                if(RequestParams.isChineseLocale(context)){
                    titleTv.setText(user.optString("name_zh"));
                }
                else {
                    // optString gives "" for a missing key, so an absent or empty English name
                    // falls back to the Chinese one.
                    titleTv.setText(user.optString("name_en").equalsIgnoreCase("") ? user.optString("name_zh") : user.optString("name_en"));
                }
            } else {
                // The subtitle is shown only on this branch, and its text is the class short name
                // in all three cases below.
                nameTv.setVisibility(View.VISIBLE);
                if(RequestParams.isChineseLocale(context)){
                    titleTv.setText(user.optString("name_zh"));
                    nameTv.setText(user.optString("class_shortname"));
                }
                else {
                    if(user.optString("name_en").equalsIgnoreCase("")){
                        titleTv.setText(user.optString("name_zh"));
                        nameTv.setText(user.optString("class_shortname"));
                    }
                    else{
                        titleTv.setText(user.optString("name_en"));
                        nameTv.setText(user.optString("class_shortname"));
                    }

                }

            }
        }
    }

    private void showMenuDialog() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_lib_menu);
        // Item ids come from dialog_lib_menu; the dialog is dismissed after any selection,
        // including ids not matched below.
        dialog.setItemSelectListener(id -> {
            switch (id) {
                case R.id.dialog_return:
                    // Opens the scanner in book return mode with scanType 1 and an empty user id.
                    Intent intent = new Intent(context,
                            MipcaActivityCapture.class);
                    intent.putExtra("getIsQrBooks", true);
                    intent.putExtra("userId", "");
                    intent.putExtra("scanType", 1);
                    intent.putExtra("isReturn", true);
                    startActivity(intent);
                    break;
                case R.id.dialog_borrow:
                    // The shared static text is reset to empty before borrow management opens, so
                    // a value set earlier does not carry into this visit.
                    LibraryStringHolder.sharedText = "";
                    Intent intent1 = new Intent(this, BorrowManageActivity.class);
                    startActivity(intent1);
                    break;
                case R.id.dialog_cycle:
                    Intent intent2 = new Intent(this, CycleManageActivity.class);
                    intent2.putExtra("pageType", CycleManageActivity.TYPE_CYCLE_COUNT_LIST);
                    startActivity(intent2);
                    break;
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    private void initView() {
        setupHeader();
        initTabBar();
    }

    /**
     * Position 1 is the ranking fragment in initTabBar's order; nothing happens before tabBar is
     * assigned.
     */
    public void selectFirstTab() {
        if (tabBar != null) {
            tabBar.selectTab(1);
        }
    }

    public void loadLibraryInfo(){
        // Permission check whose reply arrives in onResult2 as TaskType_Library_Check_Auth.
        HashMap<String,Object> params = RequestParams.libraryCheckAuthParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    public void refreshRankPage(int type) {
        // Index 1 must stay LibraryRankingFragment to match the add order in initTabBar, or this
        // cast throws ClassCastException.
        LibraryRankingFragment rankPage = (LibraryRankingFragment)fragments.get(1);
        rankPage.selectType(type);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result){
        super.onResult2(taskType, result);
        // On failure the message goes to openNoticeLink and menu_img keeps its current visibility.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            if(result instanceof JSONObject){
                json = (JSONObject)result;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Library_Check_Auth:
                        // optBoolean returns false when the key is missing, so the menu stays
                        // hidden unless the server sets isManagement to true.
                        if (json.optBoolean("isManagement")) {
                            findViewById(R.id.menu_img).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.menu_img).setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.qrcode_img:
                Intent intent1 = new Intent(this, AccountQrCodeActivity.class);
                intent1.putExtra("isLib",true);
                startActivity(intent1);
                break;
            case R.id.msg_img:
                startActivity(new Intent(this, LibMsgActivity.class));
                break;
            case R.id.menu_img:
                showMenuDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_index);
        setTopPaddingHeight(Color.parseColor("#99C81F"));
        // The header and tabs are built before the permission request, so menu_img is already
        // wired when the result arrives.
        initView();
        loadLibraryInfo();
    }

    @Override
    protected void initTabBar() {

        // 3dp icon padding is converted to pixels once and reused by both tab view callbacks.
        int padding = DensityUtils.dp2px(this, 3.0F);
        // The add order fixes the tab positions: 0 index, 1 ranking, 2 class, 3 record.
        // refreshRankPage and selectFirstTab depend on this order.
        fragments.add(new LibraryIndexFragment());
        fragments.add(new LibraryRankingFragment());
        fragments.add(new LibraryClassFragment());
        fragments.add(new LibraryRecordFragment());

        // The titles and both icon lists are indexed by tab position, so each needs an entry for
        // every fragment.
        tabTitles = getResources().getStringArray(R.array.lib_tab_names);
        selectIconIds = new ArrayList<>();
        selectIconIds.add(R.drawable.icon_lib_index_pre);
        selectIconIds.add(R.drawable.icon_lib_rank_pre);
        selectIconIds.add(R.drawable.icon_lib_class_pre);
        selectIconIds.add(R.drawable.icon_lib_mine_per);

        unselectIconIds = new ArrayList<>();
        unselectIconIds.add(R.drawable.icon_lib_index_nor);
        unselectIconIds.add(R.drawable.icon_lib_rank_nor);
        unselectIconIds.add(R.drawable.icon_lib_class_nor);
        unselectIconIds.add(R.drawable.icon_lib_mine_nor);

        containerId = R.id.layout_content;
        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public void onTabStateChanged(View view, boolean selected) {
            }

            @Override
            public int getCount() {
                // The tab count follows the fragment list and is 0 when the list is null.
                return fragments == null ? 0 : fragments.size();
            }

            @Override
            public View getNormalView(int position, View contentView) {
                // A view passed in is reused, and item_tab_main is inflated only when none is
                // given.
                if (contentView == null) {
                    contentView = View.inflate(context, R.layout.item_tab_main, null);
                }
                ViewGroup layout = (ViewGroup) contentView;
                ((TextView) layout.findViewById(R.id.textView)).setText(tabTitles[position]);
                ((TextView) layout.findViewById(R.id.textView)).setTextColor(Color.parseColor("#666666"));
                ((ImageView) layout.findViewById(R.id.imageView)).setImageResource(unselectIconIds.get(position));
                ((ImageView) layout.findViewById(R.id.imageView)).setPadding(padding, padding, padding, padding);
                return contentView;
            }

            @Override
            public View getSelectedView(int position, View contentView) {
                // Same layout as the normal view, but with the selected icon and blue text instead
                // of grey.
                if (contentView == null) {
                    contentView = View.inflate(context, R.layout.item_tab_main, null);
                }
                ViewGroup layout = (ViewGroup) contentView;
                ((TextView) layout.findViewById(R.id.textView)).setText(tabTitles[position]);
                ((ImageView) layout.findViewById(R.id.imageView)).setImageResource(selectIconIds.get(position));
                ((TextView) layout.findViewById(R.id.textView)).setTextColor(Color.parseColor("#007AFF"));
                ((ImageView) layout.findViewById(R.id.imageView)).setPadding(padding, padding, padding, padding);
                return contentView;
            }
        });

       // Runs last so the fragments, titles, icons, container id, tab bar and adapter set above
       // are in place when the base class sets up the tabs.
       super.initTabBar();

    }
}

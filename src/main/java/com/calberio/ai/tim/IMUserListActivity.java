/*
 * Shows the instant-messaging user list for one message, either as a single management list or as
 * three tabs, chosen by the isManage extra. onCreate reads the intent extras, builds the pager in
 * initView, registers a receiver for pin-state and record broadcasts, then requests IM
 * permissions. Every server reply returns through onResult2, which acts on the task type. The
 * permission reply decides whether the record button and teacher entry appear, and may preload the
 * teacher list that showTeacherDialog shows in a popup opening a one-to-one chat. Confirming the
 * dialog calls loadMessageUsers, whose reply refreshes the conversation tab.
 */
package com.calberio.ai.tim;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.tim.fragment.AllListFragment;
import com.calberio.ai.tim.fragment.ConversationListFragment;
import com.calberio.ai.tim.fragment.GroupListFragment;
import com.calberio.ai.widget.LoadingDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.CenterConfig;
import com.tencent.qcloud.tuicore.TUICore;
import com.utils.Logger;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMUserListActivity extends BaseActivity {

    private XTabLayout tabLayout;
    private ScrollViewPager viewPager; //进行左右滑动的pager
    /**
     * Pages shown by the pager, matched by index with tabTitles, since TabPagerAdapter reads both
     * lists at the same position.
     */
    private ArrayList<Fragment> fragments;
    private List<String> tabTitles;

    /**
     * Intent extras read in onCreate before initView, which passes them to the conversation and
     * group fragments.
     */
    private String messageId;
    private LoadingDialog loadingDialog7;
    private String replyEndDate;
    private String replyConfigJson;
    /**
     * Read from the isManage extra, default false; it selects the single-list layout in initView
     * and changes how the pin broadcast and the permission reply are handled.
     */
    private boolean isManage;
    /**
     * Set only outside management mode, while allFragment is set only inside it, so code using
     * either checks the mode or null first.
     */
    private ConversationListFragment imListFragment;
    private AllListFragment allFragment;
    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        removeDialog(DIALOG_LOADING);
        loadingDialog7.dismiss();
        if (obj instanceof Error) {
            String errorText = ((Error) obj).getMessage();
            openNoticeLink(errorText);
        } else {
            JSONObject reader = null;
            if (obj instanceof JSONObject) {
                reader = (JSONObject)obj;
            }
            if (reader != null) {
                switch (type) {

                    case TaskType_IM_Get_Im_Auth:
                        // Each flag is true only when its field equals 1; a missing field reads as
                        // 0 and so gives false.
                        hasIm = reader.optInt("has_im") == 1;
                        hasImHistory = reader.optInt("has_im_history") == 1;
                        imContactTeacher = reader.optInt("im_contact_teacher") == 1;
                        if( hasImHistory) {
                            recordButton.setVisibility(View.VISIBLE);
                        }
                        // In management mode with a userType other than 1, the teacher list is
                        // preloaded so that the popup can open at once on a later click.
                        if (isManage && userType != 1) {
                            loadTeacherList();
                            if (imContactTeacher) {
                                findViewById(R.id.userlist_img).setVisibility(View.VISIBLE);
                                findViewById(R.id.userlist_img).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A null list means no reply has arrived yet; the flag
                                        // makes the coming teacher-list reply open the popup
                                        // itself.
                                        if (teacherList == null) {
                                            pendingTeacherDialog = true;
                                            loadTeacherList();
                                        } else {
                                            showTeacherDialog();
                                        }
                                    }
                                });
                            } else {
                                findViewById(R.id.userlist_img).setVisibility(View.GONE);
                            }
                        }
                        break;
                    case TaskType_IM_End_Message_IM: {
                        // Reply to loadMessageUsers; it refreshes the conversation tab, which does
                        // not exist in management mode.
                        if (imListFragment != null)
                            imListFragment.refresh();
                    }
                    break;

                    case TaskType_User_Student_Teacher_List: {
                        // An empty array is stored as is, so a later click shows the popup with
                        // its empty-list text instead of reloading; a missing field leaves the
                        // list null.
                        teacherList = reader.optJSONArray("data");
                        if (pendingTeacherDialog) {
                            pendingTeacherDialog = false;
                            showTeacherDialog();
                        }
                    }
                    default:
                    break;
                }
            }
        }
    }



    /**
     * Set when the teacher image is clicked before the list has loaded; cleared once the reply
     * opens the popup.
     */
    private boolean pendingTeacherDialog;
    private boolean hasIm;
    private boolean hasImHistory;
    private boolean imContactTeacher;
    /**
     * Null until the teacher-list reply arrives; null and empty are handled differently by the
     * click handler.
     */
    private JSONArray teacherList;
    TextView rightButton;
    ImageView recordButton, replyTimeButton;


    /**
     * Asks for confirmation; confirming calls loadMessageUsers through ReloadClickListener, and
     * cancelling does nothing.
     */
    private void showConfirmDialog(View v) {
        showMessageDialog(getString(R.string.im_tip1), new ReloadClickListener(this), new EmptyClickListener(this));
    }

    /**
     * Shows the loading dialog, which onResult2 dismisses when the reply arrives.
     */
    private void loadTeacherList() {
        loadingDialog7.show();
        HashMap<String, Object> params = RequestParams.buildStudentTeacherListParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Builds a new popup on each call, listing teacherList; tapping a row opens a one-to-one chat
     * with that teacher and closes the popup.
     */
    private void showTeacherDialog() {
        final Dialog popDialog = new Dialog(this, R.style.AwardDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_chat_user, null);
        contentView.setBackground(DrawableUtils.roundDrawable(this, Color.parseColor("#F1F5FA"), 4));
        contentView.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDialog.dismiss();
            }
        });
        TextView nullTv = (TextView) contentView.findViewById(R.id.null_tv);
        ListView listView = (ListView) contentView.findViewById(R.id.listView);

        // Rows come from dataArray, which the base adapter holds after setData; a given
        // convertView is reused rather than inflated again.
        class TeacherListAdapter extends BaseAdapter {

            public TeacherListAdapter(Context context) {
                super(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_user_dialog, null);
                }

                final JSONObject item = dataArray.optJSONObject(position);

                ImageView headImg = (ImageView) convertView.findViewById(R.id.head_img);
                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                TextView msgTv = (TextView) convertView.findViewById(R.id.msg_tv);
                ImageLoader2.loadImage(item.optString("head_img"), headImg, ImageLoader2.STYLE_HEAD);
                nameTv.setText(item.optString("name"));
                msgTv.setText(item.optString("subject_name"));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat screen is opened by name through TUICore. chatId is
                        // RequestParams.getEnvPrefix() joined to the row id, and class_no joins
                        // classShortName and classNo, so "A" and "3" give "A3".
                        Bundle bundle = new Bundle();
                        bundle.putInt("chatType", 1);
                        bundle.putString("chatId", RequestParams.getEnvPrefix() + item.optString("id"));
                        bundle.putString("chatName", item.optString("name"));
                        bundle.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
                        bundle.putInt("user_type", 1);
                        bundle.putString("user_img", item.optString("head_img"));
                        bundle.putString("mine_img", RequestParams.getInstance(IMUserListActivity.this.context).getHeadImg2());
                        bundle.putString("mine_name", RequestParams.getInstance(IMUserListActivity.this.context).getDisplayName2());
                        bundle.putString("user_type_name", getString(R.string.account_set_teacher));
                        bundle.putInt("im_status", item.optInt("imStatus"));
                        bundle.putInt("banStatus", item.optInt("banStatus"));
                        bundle.putBoolean("is_manage", true);
                        bundle.putBoolean("isPinned", item.optBoolean("isPinned"));
                        // hasPinned is true when the row carries a non-empty message field.
                        bundle.putBoolean("hasPinned", false == TextUtils.isEmpty(item.optString("message")));
                        bundle.putInt("im_push", item.optInt("imPush"));
                        TUICore.startActivity("IMC2CChatActivity", bundle);
                        popDialog.dismiss();
                    }
                });

                return convertView;
            }
        }

        TeacherListAdapter adapter = new TeacherListAdapter(this);
        listView.setAdapter(adapter);
        // The empty-list text covers both a null list and an empty one; setData receives the list
        // either way.
        if (teacherList == null || teacherList.length() == 0) {
            nullTv.setVisibility(View.VISIBLE);
        } else {
            nullTv.setVisibility(View.GONE);
        }
        adapter.setData(teacherList);

        popDialog.setContentView(contentView);
        popDialog.setCanceledOnTouchOutside(true);
        popDialog.show();
        // The window is sized to 300 dp, converted to pixels, and centred, after the dialog is
        // shown.
        int width = com.utils.DensityUtils.dpToPx(IMUserListActivity.this, 300f);
        DialogUtils.setDialogWindow(popDialog, IMUserListActivity.this, width, Gravity.CENTER);
    }

    /**
     * Must run after the extras are read, since both the mode and the fragment arguments come from
     * them.
     */
    private void initView() {
        loadingDialog7 = new LoadingDialog(this);
        TextView validTimeTv = (TextView) findViewById(R.id.valid_date_tv);
        rightButton = (TextView) findViewById(R.id.right_btn);
        rightButton.setBackground(DrawableUtils.strokeRoundDrawable(this, 20, 0xFFFAFBFC, 0xFFEDEDED, 1));
        rightButton.setOnClickListener(v -> showConfirmDialog(v));

        recordButton = (ImageView)findViewById(R.id.record_btn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ConversationRecordListAcitivty.class));
            }
        });
        replyTimeButton = (ImageView)findViewById(R.id.replytime_btn);
        replyTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ManageReplytimeActivity.class));
            }
        });
        tabLayout = (XTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ScrollViewPager) findViewById(R.id.viewPager);

        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        // Management mode: one list, with the tabs, the expiry text and the confirm button hidden;
        // replyTimeButton appears only when userType is 1.
        if (isManage) {
            if (userType == 1) {
                replyTimeButton.setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.title_tv)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            rightButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            validTimeTv.setVisibility(View.GONE);
            tabTitles.add(getString(R.string.im_tab_all));
            allFragment = AllListFragment.newInstance();
            fragments.add(allFragment);

        } else {
            // Normal mode: three tabs whose titles are added in the same order as the fragments
            // below.
            rightButton.setVisibility(View.VISIBLE);
            validTimeTv.setText(String.format(getString(R.string.im_reply_expire_on), replyEndDate));
            tabTitles.add(getString(R.string.im_tab_all));
            tabTitles.add(getString(R.string.im_tab_identity));
            tabTitles.add(getString(R.string.im_tab_groups));

            imListFragment = ConversationListFragment.newInstance(messageId, "", 0, replyEndDate, replyConfigJson);
            fragments.add(imListFragment);

            // The two group tabs differ only in the 1 or 2 passed as the second argument.
            fragments.add(GroupListFragment.newInstance(messageId, 1, replyEndDate, replyConfigJson));
            fragments.add(GroupListFragment.newInstance(messageId, 2, replyEndDate, replyConfigJson));
        }
        // setupWithViewPager takes its tab titles from the adapter's getPageTitle, so the adapter
        // is set first.
        viewPager.setAdapter(new IMUserListActivity.TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    // Requests the current user's IM permissions
    public void loadImAuth() {
        HashMap<String, Object> params = RequestParams.buildImAuthParams();
        RequestParams.getInstance(this).startTask(params, this);
    }
    // Ends the IM replies of this message
    public void loadMessageUsers() {
        loadingDialog7.show();
        HashMap<String, Object> params = RequestParams.imEndMessageParams(messageId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Serves fragments and tabTitles by position, so the two lists need the same size and order.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; handles the two actions added to the
     * intent filter.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESULT_PINNED_STATE")) {
                if (isManage) {
                    // In management mode a pin change reloads the whole list; otherwise only that
                    // user's row is pinned or unpinned.
                    allFragment.refreshList();
                } else {
                    String userId = intent.getStringExtra("userId");
                    // Keeps only the text after the first underscore, so "x_42" gives "42"; an id
                    // with no underscore stays whole, since indexOf returns -1.
                    userId = userId.substring(userId.indexOf("_")+1, userId.length());
                    imListFragment.setUserTop(userId, intent.getBooleanExtra("isPinned", false));
                }
            }
            if (intent.getAction().equals("RESULT_RECORD")) {
                // A failed put is caught, and the detail screen still opens with whatever fields
                // were already set.
                JSONObject reader = new JSONObject();
                try {
                    String userId = intent.getStringExtra("userId");
                    String sendUserId = intent.getStringExtra("sendUserId");
                    reader.put("userId", userId);
                    // sendUserId loses everything up to its first underscore, while userId is
                    // passed on unchanged.
                    sendUserId = sendUserId.substring(sendUserId.indexOf("_")+1, sendUserId.length());
                    reader.put("sendUserId", sendUserId);
                    reader.put("hasTitle", true);
                    Logger.debug(reader.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent detailIntent = new Intent(IMUserListActivity.this.context, ConversationRecordDetailActivity.class);
                detailIntent.putExtra("data", reader.toString());
                startActivity(detailIntent);
            }
        }
    };

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imuser_list);
        // Stores the login user id as a string in the shared config before any chat screen can be
        // started from here.
        CenterConfig.getInstance().setUserId("" + RequestParams.getInstance(this).getLoginUserId());
        messageId = getIntent().getStringExtra("messageId");
        replyEndDate = getIntent().getStringExtra("replyEndDate");
        replyConfigJson = getIntent().getStringExtra("replyConfigJson");
        isManage = getIntent().getBooleanExtra("isManage", false);
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RESULT_PINNED_STATE");
        intentFilter.addAction("RESULT_RECORD");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter);
        }
        // Sent last, so the reply finds the views and buttons that initView has already set up.
        loadImAuth();
    }

    @Override
    protected void onDestroy(){
        // Notice display is set true in onResume and false here, when the activity is destroyed.
        CenterConfig.getInstance().setShowNotice(false);
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        CenterConfig.getInstance().setShowNotice(true);
        super.onResume();
    }
}

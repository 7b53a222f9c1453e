/*
 * Shows the function screen: a header for the current user, a grid of app functions grouped into
 * sections, a drop-down list for switching student or department, and an optional banner footer.
 * buildFunctionList turns the stored app_config features into the sections array, giving each
 * server code an internal FunctionItemIds value and an icon. FunctionSectionAdapter and its nested
 * FunctionItemAdapter draw those sections and send each tap to an activity or to a MainActivity
 * tab. Requests go through RequestParams with this fragment as callback, and onResult2 finishes
 * each flow. selectedUserId and schools are shared between the popup's click handlers and those
 * results, so each is set before its request starts.
 */
package com.calberio.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;
import com.calberio.ai.account.AccountSetActivity;
import com.calberio.ai.account.BindParentActivity;
import com.calberio.ai.account.PairAccountActivity;
import com.calberio.ai.account.ProfileActivity;
import com.calberio.ai.account.RecordActivity;
import com.calberio.ai.agenda.HomeWork2Activity;
import com.calberio.ai.agenda.HomeWorkActivity;
import com.calberio.ai.attendance.AttendanceActivity;
import com.calberio.ai.attendance.AttendanceClassesActivity;
import com.calberio.ai.attendance.AttendanceTeacherActivity;
import com.calberio.ai.biometrics.VerifyFirstDialog;
import com.calberio.ai.calendar.CalendarIndexActivity;
import com.calberio.ai.campaign.StudentCampaignListActivity;
import com.calberio.ai.campaign.TeachRoomActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyActivity;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyInterestSubmitActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.dreamstarter.DreamStarterActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.EShopIndexActivity;
import com.calberio.ai.message.AdminProfileActivity;
import com.calberio.ai.tips.TipsActivity;
import com.calberio.ai.vod.VodIndexActivity;
import com.calberio.ai.widget.FunctionLockDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.banner.Banner;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.DropDownPopup;
import com.utilslibrary.widget.StaticGridView;

import com.utils.DensityUtils;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header bar and the settings button. bindUserInfo attaches
 * both listeners, and onClick tells them apart by view id.
 */
public class FunctionFragment extends BaseFragment implements View.OnClickListener{


    /**
     * Arrow rotations for the popup, created on first use and then reused. Fill-after keeps
     * icon_next at 90 or 0 degrees once each run ends.
     */
    private RotateAnimation expandAnim, collapseAnim;
    /**
     * Sections built by buildFunctionList, each a JSON object with a name and an items array.
     * Every rebuild replaces the whole array, and FunctionSectionAdapter reads it by position.
     */
    private JSONArray sections;
    /**
     * Per-student entries from the parent students-count result. Only getAgendaNum in the popup
     * adapter reads them, matching each entry's id against a popup row's userid.
     */
    private JSONArray students;
    /**
     * Rows of the user popup. For user type 3, buildFunctionList fills it with a copy of the
     * stored students. For other types it resets to empty, and the school-departments result
     * supplies the schools array later.
     */
    private JSONArray schools;
    private ListView listView, userListView;
    private FunctionSectionAdapter functionAdapter;
    /**
     * Current user object, reloaded from RequestParams in onCreate and on every bindUserInfo call.
     */
    private JSONObject userInfo;
    /**
     * Badge counts. buildFunctionList copies serviceMsgRemind, homeworkRemindNum, noticeRemindNum,
     * messageRemindNum and videoStatus from it into each matching item's hasNew value.
     */
    private JSONObject remindInfo;
    private BaseAdapter userAdapter;
    private DropDownPopup userPopup;
    /**
     * Student id picked for a switch. It is set just before the change request starts and read
     * when TaskType_UserChangeStu returns, so MainActivity learns which student is now active.
     */
    private int selectedUserId;
    private String goodsCode;
    /**
     * Read only by gateAndOpenFunction, together with subscribed, to decide whether attendance
     * opens directly for an account that is not charged.
     */
    boolean identityVerified = false;
    boolean subscribed = false;
    boolean pending = false;
    /**
     * Makes the school icon request go out once per fragment instance. Each of its results adds a
     * list footer through setupBanner, so repeated requests would stack banners.
     */
    private boolean configRequested = false;

    /**
     * Outer list adapter with one row per section. Each row holds a four-column grid, and the
     * grid's own adapter draws that section's items.
     */
    class FunctionSectionAdapter extends BaseListAdapter {
        @Override
        public int getCount() {
            // sections is null before the first buildFunctionList call, which gives an empty list.
            if (sections == null) {
                return 0;
            }
            return sections.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            FunctionSectionHolder holder = null;
            // Holder pattern: the grid and its adapter are made once per row view and reused when
            // the list recycles that view, so only the data is rebound below.
            if (view == null) {
                holder = new FunctionSectionHolder();
                view = View.inflate(activity, R.layout.listcell_grid_in_list, null);
                holder.titleView = (TextView) view.findViewById(R.id.list_title);
                holder.gridView = (StaticGridView) view.findViewById(R.id.gridView);
                holder.gridView.setNumColumns(4);
                holder.iconView = (ImageView) view.findViewById(R.id.imageView);
                holder.itemAdapter = new FunctionItemAdapter();
                holder.gridView.setAdapter(holder.itemAdapter);
                view.setTag(holder);
            } else {
                holder = (FunctionSectionHolder) view.getTag();
            }

            JSONObject section = sections.optJSONObject(position);
            holder.titleView.setText(section.optString("name"));
            JSONArray items = section.optJSONArray("items");
            // A section with no items shows its img resource instead of the grid. optInt returns 0
            // when img is missing, and a 0 resource clears the background.
            if (items == null || items.length() == 0) {
                holder.gridView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setBackgroundResource(section.optInt("img"));
            } else {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
            }

            // The row's item adapter is pointed at this section's items and told to redraw. This
            // matters because a recycled row may still hold another section's items.
            holder.itemAdapter.setItems(items);
            holder.itemAdapter.notifyDataSetChanged();

            return view;
        }

        class FunctionSectionHolder {
            TextView titleView;
            StaticGridView gridView;
            FunctionItemAdapter itemAdapter;
            ImageView iconView ;
        }

        /**
         * Inner grid adapter for one section's items. It keeps only a reference to the array given
         * through setItems.
         */
        class FunctionItemAdapter extends BaseListAdapter {
            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                // Null items, as set for an empty section, give zero cells.
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every cell is inflated anew, with no recycling, so each state set below starts
                // from the layout's defaults.
                View view = View.inflate(activity, R.layout.item_function, null);
                final JSONObject item = items.optJSONObject(position);
                // Background and badge are cleared before the null check, so an empty slot shows
                // neither a click highlight nor a badge.
                view.setBackgroundResource(0);
                view.findViewById(R.id.function_red_point).setVisibility(View.INVISIBLE);
                if (item != null) {
                    // Only store, homework, notice, message and video items get a hasNew value.
                    // For every other item optInt yields 0, which hides the badge.
                    int unreadNum = item.optInt("hasNew");
                    TextView tvRedPoint = (TextView) view.findViewById(R.id.function_red_point);

                    if (unreadNum > 0 && !item.optBoolean("disable")) {
                        tvRedPoint.setVisibility(View.VISIBLE);
                        // Counts above 99 are capped: hasNew 150 shows 99+, and hasNew 7 shows 7.
                        tvRedPoint.setText(unreadNum > 99 ? "99+" : "" + unreadNum);
                    } else {
                        tvRedPoint.setVisibility(View.INVISIBLE);
                    }
                    // The video item turns the badge into a 10dp dot with no text. The dot shows
                    // only when hasNew, taken from videoStatus, is exactly 1; any other value, 2
                    // included, hides it and overrides the number set above.
                    if (item.optInt("itemId") == FunctionItemIds.ITEM_VOD) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvRedPoint.getLayoutParams();
                        params.width = DensityUtils.dp2px(activity, 10.0f);
                        params.height = DensityUtils.dp2px(activity, 10.0f);
                        tvRedPoint.setLayoutParams(params);
                        tvRedPoint.setBackground(
                                DrawableUtils.createStrokeDrawable(activity,
                                        18,
                                        Color.parseColor("#EC6E9D"),
                                        Color.parseColor("#00FFFFFF"),
                                        0));
                        if (unreadNum == 1) {
                            tvRedPoint.setVisibility(View.VISIBLE);
                            tvRedPoint.setText("");
                        } else {
                            tvRedPoint.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The store item uses the same plain dot but shows it for any nonzero
                    // serviceMsgRemind count, negative ones included.
                    if (item.optInt("itemId") == FunctionItemIds.ITEM_STORE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvRedPoint.getLayoutParams();
                        params.width = DensityUtils.dp2px(activity, 10.0f);
                        params.height = DensityUtils.dp2px(activity, 10.0f);
                        tvRedPoint.setLayoutParams(params);
                        tvRedPoint.setBackground(
                                DrawableUtils.createStrokeDrawable(activity,
                                        18,
                                        Color.parseColor("#EC6E9D"),
                                        Color.parseColor("#00FFFFFF"),
                                        0));
                        if (unreadNum != 0) {
                            tvRedPoint.setVisibility(View.VISIBLE);
                            tvRedPoint.setText("");
                        } else {
                            tvRedPoint.setVisibility(View.INVISIBLE);
                        }
                    }

                    view.setBackgroundResource(item.has("function_name") ? R.drawable.click_bg : 0);

                    ImageView iconView = (ImageView)view.findViewById(R.id.function_icon);
                    iconView.setVisibility(View.VISIBLE);

                    // function_code was stored with optString, and org.json's optInt turns a
                    // numeric string back into an int, so the stored "404" reads as 404 here.
                    int itemCode = item.optInt("function_code");
                    // Codes 401 to 413 and 901 carry an icon URL in function_icon, which is loaded
                    // into the image. Every other code carries a drawable resource id, set as the
                    // background; an unmapped code gives 0, which clears it. The unused slot is
                    // reset each time so nothing stale stays visible.
                    if((itemCode > 400 && itemCode < 414)|| itemCode == 901) {
                        ImageLoader2.loadImage(item.optString("function_icon"), iconView);
                        iconView.setBackgroundResource(0);
                    }else {
                        view.findViewById(R.id.function_icon).setBackgroundResource(item.optInt("function_icon"));
                        iconView.setImageResource(0);
                    }

                    // The name label is hidden only when function_name is absent.
                    // buildFunctionList sets that key for every item, though the value may be an
                    // empty string.
                    view.findViewById(R.id.function_name).setVisibility(item.has("function_name") ? View.VISIBLE : View.GONE);
                    if (item.optBoolean("disable")) {
                        ((TextView) view.findViewById(R.id.function_name)).setTextColor(Color.parseColor("#9F9F9F"));
                    }

                    ((TextView) view.findViewById(R.id.function_name)).setText(item.optString("function_name"));
                    // This later assignment decides the final background: enabled items get
                    // click_bg and disabled ones none, whatever the function_name check above set.
                    view.setBackgroundResource((!item.optBoolean("disable") ? R.drawable.click_bg : 0));

                    // Captured for the listener. Items with an unmapped server code have no itemId
                    // and read as 0 (ITEM_NONE), which matches no case below.
                    final int itemId = item.optInt("itemId");
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled items stop here, with a toast only for named items, so
                            // neither the navigation nor the daily refresh at the end runs.
                            if (item.optBoolean("disable")) {
                                if (item.has("function_name")) {
                                    Toast.makeText(activity, getString(R.string.function_stop_tip), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            readUserRole(itemId);

                            // Dispatch uses the internal id given in buildFunctionList, not the
                            // server code.
                            switch (itemId) {
                                case FunctionItemIds.ITEM_PROFILE:
                                    startActivity(new Intent(activity, ProfileActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_FILES:
                                    checkAppFlags("my_files_id");
                                    startActivity(new Intent(activity, RecordActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_PAIR_ACCOUNT:
                                    checkAppFlags("account_associated_id");
                                    startActivity(new Intent(activity, PairAccountActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_CAMPAIGN: {
                                    checkAppFlags("activity_information_id");
                                    Intent intent = null;
                                    // User types 2 and 3 both open the student campaign list, and
                                    // type 1 opens the teaching room. Any other type starts
                                    // nothing.
                                    switch (RequestParams.getInstance(activity).getUserType()) {
                                        case 2:
                                            intent = new Intent(activity, StudentCampaignListActivity.class);
                                            break;
                                        case 1:
                                            intent = new Intent(activity, TeachRoomActivity.class);
                                            break;
                                        case 3:
                                            intent = new Intent(activity, StudentCampaignListActivity.class);
                                            break;
                                    }
                                    if (intent != null) {
                                        startActivity(intent);
                                    }
                                }
                                break;
                                case FunctionItemIds.ITEM_ANALYSIS: {
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    String url = "";
                                    // The URL depends on userLevel. Levels 2 and 3 use the student
                                    // analysis page and add userid; level 1 uses the general page.
                                    // Both send token, schoolcode and Accept-Language as query
                                    // parameters. Any other level leaves url empty, but the web
                                    // view still opens with it.
                                    if (userLevel == 3 || userLevel == 2) {
                                        url = AppConfig.gradeAnalysisStudentUrl + "?token="
                                                + RequestParams.getInstance(activity).loadUserInfo().optString("token") + "&schoolcode=" + RequestParams.getInstance(activity).getSchoolCode()
                                                + "&" + "userid=" + RequestParams.getInstance(activity).getUserId() + "&" + "Accept-Language=" + RequestParams.getInstance(activity).getLanguage();
                                    }
                                    if (userLevel == 1) {
                                        url = AppConfig.gradeAnalysisUrl + "?token="
                                                + RequestParams.getInstance(activity).loadUserInfo().optString("token") + "&schoolcode=" + RequestParams.getInstance(activity).getSchoolCode()
                                                + "&" + "Accept-Language=" + RequestParams.getInstance(activity).getLanguage();
                                    }
                                    intent.putExtra("title", getString(R.string.function_analysis));
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemIds.ITEM_COUPON:
                                    // This intent is declared without braces, so under Java's
                                    // switch scoping the same variable stays in scope for the
                                    // later cases, which reassign it.
                                    Intent intent = new Intent(activity, PaymentCouponMastercardActivity.class);
                                    intent.putExtra("url", item.optString("jump_url"));
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_ADD_DIARY: {
                                    // activityType tells AddFragActivity which page to show. In
                                    // this listener, 5 opens the diary page, 1 the notices and 2
                                    // instant messages.
                                    intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 5);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemIds.ITEM_DAILY: {
                                    ((BaseActivity) activity).trackEvent("", "", "enter_daily", "");

                                    // When the daily config has no daily content, the interest
                                    // form opens and the handler returns early, so the
                                    // loadDailyData call at the end is skipped on that path.
                                    if(RequestParams.getInstance(activity).buildDailyConfig().isHasDaily()) {
                                        startActivity(new Intent(activity, DailyActivity.class));
                                    } else {
                                        startActivity(new Intent(activity, DailyInterestSubmitActivity.class));
                                        return;
                                    }
                                }
                                break;
                                case FunctionItemIds.ITEM_PAYMENT: {
                                    startActivity(new Intent(activity, PaymentActivity.class));
                                }
                                break;
                                case FunctionItemIds.ITEM_PAYMENT_ALT: {
                                    startActivity(new Intent(activity, PaymentActivity.class));
                                }
                                break;
                                case FunctionItemIds.ITEM_HOMEWORK: {
                                    checkAppFlags("homework_log_id");
                                    // Type 1 gets HomeWork2Activity and types 2 and 3 get
                                    // HomeWorkActivity; other types open nothing.
                                    switch (RequestParams.getInstance(activity).getUserType()) {
                                        case 1:
                                            startActivity(new Intent(activity, HomeWork2Activity.class));
                                            break;
                                        case 3:
                                        case 2:
                                            startActivity(new Intent(activity, HomeWorkActivity.class));
                                            break;
                                    }
                                }
                                break;
                                case FunctionItemIds.ITEM_BLANK_TYPE_6:
                                    // Both ids open BlankActivity, and the type extra picks which
                                    // placeholder page it shows.
                                    intent = new Intent(activity, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.DUTY_COMING_SOON);
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_BLANK_TYPE_7:
                                    intent = new Intent(activity, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.ACHIEVEMENT_COMING_SOON);
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_NOTICE:
                                    ((BaseActivity) activity).trackEvent("", "", "enter_notice", "");
                                    intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 1);
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_MESSAGE: {
                                    ((BaseActivity) activity).trackEvent("", "", "enter_instant_message", "");
                                    intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 2);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemIds.ITEM_ATTENDANCE: {
                                    // Type 1 picks a class first. Other types open the attendance
                                    // screen directly with activityType 1. Both paths log the same
                                    // tracking event.
                                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                                        ((BaseActivity) activity).trackEvent("", "", "enter_students_attendance", "");
                                        startActivity(new Intent(activity, AttendanceClassesActivity.class));
                                    } else {
                                        ((BaseActivity) activity).trackEvent("", "", "enter_students_attendance", "");
                                        final Intent attendanceIntent = new Intent(new Intent(activity, AttendanceActivity.class));
                                        attendanceIntent.putExtra("activityType", 1);
                                        startActivity(attendanceIntent);
                                    }

                                }
                                break;
                                case FunctionItemIds.ITEM_CLASS_GROUPS:
                                    // Only user type 1 reaches the class and group screen. For
                                    // other types the tap does nothing except the daily refresh at
                                    // the end.
                                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                                        checkAppFlags("classes_and_groups_id");
                                        startActivity(new Intent(activity, AdminProfileActivity.class));
                                    }
                                    break;
                                case FunctionItemIds.ITEM_STORE:
                                    ((BaseActivity) activity).trackEvent("", "", "enter_service", "");
                                    startActivity(new Intent(activity, EShopIndexActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_ARTICLE:
                                    ((BaseActivity) activity).trackEvent("", "", "click_article", item.optString("data_id"));

                                    // The article screen gets the whole item object, while the
                                    // topic screen below gets it serialised with toString; both
                                    // also get data_id.
                                    intent = DailyArticleDetailActivity.createIntent(activity, item, item.optString("data_id"));
                                    startActivity(intent);

                                    break;
                                case FunctionItemIds.ITEM_TOPIC:
                                    intent = DailyTopicDetailActivity.createIntent(activity, item.toString(), item.optString("data_id"));
                                    startActivity(intent);

                                    break;
                                case FunctionItemIds.ITEM_WEB_LINK:
                                    // Opens jump_url in whichever app handles ACTION_VIEW. If
                                    // starting it throws, for instance when no app can handle the
                                    // URI, a toast is shown instead.
                                    try {
                                        String start = item.optString("jump_url");
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);    
                                        Uri content_url = Uri.parse(start);   
                                        intent.setData(content_url);  
                                        startActivity(intent);  
                                     } catch (Exception e) {
                                         ToastUtils.showToast("無效地址");
                                         e.printStackTrace();
                                    }

                                    break;
                                case FunctionItemIds.ITEM_DREAM_STARTER:
                                    startActivity(new Intent(activity, DreamStarterActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_VOD:
                                    ((BaseActivity) activity).trackEvent("", "", "enter_vod", "");
                                    startActivity(new Intent(activity, VodIndexActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_ACTIVITY:
                                    ((BaseActivity) activity).trackEvent("", "", "click_activity", item.optString("data_id"));
                                    intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 1);
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_LINK:
                                    // Custom link items, from server code 901, hand their link
                                    // string to CommonEventUtil.openLink.
                                    CommonEventUtil.openLink(activity, item.optString("link"));
                                    break;
                                case FunctionItemIds.ITEM_CURRICULUM:

                                    ((BaseActivity) activity).trackEvent("", "", "click_curriculum", item.optString("data_id"));
                                    intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 2);
                                    startActivity(intent);

                                    break;
                                case FunctionItemIds.ITEM_CALENDAR:
                                    startActivity(new Intent(activity, CalendarIndexActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_TIPS:
                                    startActivity(new Intent(activity, TipsActivity.class));
                                    break;
                                case FunctionItemIds.ITEM_GOODS:
                                    ((BaseActivity) activity).trackEvent("", "", "click_goods", item.optString("data_id"));

                                    intent = new Intent(activity, EShopGoodsDetailActivity.class);
                                    intent.putExtra("id", item.optString("data_id"));
                                    startActivity(intent);
                                    break;
                                case FunctionItemIds.ITEM_MERCHANTS:
                                    intent = new Intent(activity, CommunityMerchantsActivity.class);
                                    intent.putExtra("id", item.optString("data_id"));
                                    startActivity(intent);
                                    break;
                                // Tab items pass control to MainActivity: the pending position and
                                // an optional sub position are set first, then onMainButtonClick
                                // acts on them. A sets position 1, B position 1 with sub 2, C sets
                                // nothing, D position 3, and E position 1 with sub 3. Outside
                                // MainActivity these cases do nothing.
                                case FunctionItemIds.ITEM_MAIN_TAB_A:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setPendingPosition(1);
                                        ((MainActivity) activity).onMainButtonClick();
                                    }
                                    break;
                                case FunctionItemIds.ITEM_MAIN_TAB_B:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setPendingPosition(1);
                                        ((MainActivity) activity).setSubPosition(2);
                                        ((MainActivity) activity).onMainButtonClick();
                                    }
                                    break;
                                case FunctionItemIds.ITEM_MAIN_TAB_C:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).onMainButtonClick();
                                    }
                                    break;
                                case FunctionItemIds.ITEM_MAIN_TAB_D:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setPendingPosition(3);
                                        ((MainActivity) activity).onMainButtonClick();
                                    }
                                    break;
                                case FunctionItemIds.ITEM_MAIN_TAB_E:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setPendingPosition(1);
                                        ((MainActivity) activity).setSubPosition(3);
                                        ((MainActivity) activity).onMainButtonClick();
                                    }
                                    break;
                                // The scanner is started for a result with request code 1005, and
                                // onActivityResult matches that code to handle the scanned text.
                                case FunctionItemIds.ITEM_QR_SCAN: {
                                    intent = new Intent(activity,
                                            MipcaActivityCapture.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("getNotice", true);
                                    startActivityForResult(intent, 1005);
                                }
                                break;
                                case FunctionItemIds.ITEM_TEACHER_ATTENDANCE: {
                                    intent = new Intent(activity, AttendanceTeacherActivity.class);
                                    // The teacher attendance screen gets the link from the server
                                    // entry, which buildFunctionList copied into the item.
                                    intent.putExtra("link", item.optString("link"));
                                    startActivity(intent);
                                }
                                break;
                            }
                            // Every enabled tap except tab items B to E asks MainActivity to
                            // reload daily data. Tab A is not in this list, so its tap does
                            // trigger the refresh.
                            if (itemId != FunctionItemIds.ITEM_MAIN_TAB_B
                            && itemId != FunctionItemIds.ITEM_MAIN_TAB_C
                            && itemId != FunctionItemIds.ITEM_MAIN_TAB_D
                            && itemId != FunctionItemIds.ITEM_MAIN_TAB_E) {
                                ((MainActivity)activity).loadDailyData();

                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.function_icon).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.function_name)).setText("");
                }

                return view;
            }
        }

        /**
         * Gate for a locked function when the account is not charged. For resource 8 (the same
         * value as ITEM_ATTENDANCE), user type 1 needs identityVerified and otherwise gets a
         * message; other types need identityVerified and subscribed and otherwise get a lock
         * dialog. Every other resource shows the lock dialog. In each dialog, confirming still
         * opens the function through openFunctionByCode.
         */
        private void gateAndOpenFunction(final int resourceId, String msg) {
            if (RequestParams.getInstance(activity).isCharged()) {
                openFunctionByCode(resourceId);
            } else {
                System.out.println(identityVerified + "====" + subscribed);
                if (resourceId == 8) {
                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                        if (identityVerified) {
                            openFunctionByCode(resourceId);
                        } else {
                            showMessage(msg);
                        }
                    } else {
                        if (identityVerified && subscribed) {
                            openFunctionByCode(resourceId);
                        } else {
                            FunctionLockDialog dialog = new FunctionLockDialog(activity, getString(R.string.function_pay_tip), msg);
                            dialog.setOnConfirmListener(new FunctionLockDialog.OnConfirmListener() {
                                @Override
                                public void onClick() {
                                    openFunctionByCode(resourceId);
                                }
                            });

                            dialog.showDialog();
                        }
                    }
                } else {
                    FunctionLockDialog dialog = new FunctionLockDialog(activity, getString(R.string.function_pay_tip), msg);
                    dialog.setOnConfirmListener(new FunctionLockDialog.OnConfirmListener() {
                        @Override
                        public void onClick() {
                            openFunctionByCode(resourceId);
                        }
                    });

                    dialog.showDialog();
                }
            }
        }
        private void readUserRole(int resourceId) {
            RequestParams.getInstance(activity).getUserType();
        }
        /**
         * Opens a function by number. The values 8, 5, 4 and 6 equal ITEM_ATTENDANCE, ITEM_NOTICE,
         * ITEM_HOMEWORK and ITEM_MESSAGE and open the same screens as those grid cases. The one
         * difference is that 4 always opens HomeWorkActivity whatever the user type. Other numbers
         * do nothing.
         */
        private void openFunctionByCode(final int resourceId) {
            switch (resourceId) {
                case 8: {
                    if (RequestParams.getInstance(activity).getUserType() == 1) {
                        startActivity(new Intent(activity, AttendanceClassesActivity.class));
                    } else {
                        final Intent intent = new Intent(new Intent(activity, AttendanceActivity.class));
                        intent.putExtra("activityType", 1);
                        startActivity(intent);
                    }
                }
                break;
                case 5: {
                    Intent intent = new Intent(activity, AddFragActivity.class);
                    intent.putExtra("activityType", 1);
                    startActivity(intent);
                }
                break;
                case 4: {
                    startActivity(new Intent(activity, HomeWorkActivity.class));
                }
                break;
                case 6: {
                    Intent intent = new Intent(activity, AddFragActivity.class);
                    intent.putExtra("activityType", 2);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Builds the footer holding the banner from the school icon result's data array. Only the
     * TaskType_School_Icon result calls it, and the configRequested guard sends that request once
     * per instance, so one footer is added.
     */
    private void setupBanner(final JSONArray banners) {
        View vBottom = LayoutInflater.from(activity).inflate(R.layout.layout_function_bottom, null);
        vBottom.findViewById(R.id.banner_whatsapp).setVisibility(View.GONE);
        Banner banner = (Banner) vBottom.findViewById(R.id.banner);
        banner.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // The height keeps a 170:375 ratio to the screen width: a 1080 pixel wide display gives
        // 1080 * 170 / 375 = 489 pixels, because integer division drops the .6.
        params.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(params);
        banner.setAutoPlay(false);
        banner.setDelayTime(5000);
        banner.setIndicatorGravity(0);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Glide refuses loads tied to a destroyed activity, so images that arrive after
                // the activity has died are dropped here.
                if (CalberioApp.isActivityDead(activity)) {
                    return;
                }
                Glide.with(activity).load((String) path)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null)
                        .into(imageView);
            }
        });
        // The footer is attached and the banner started only when there is at least one entry.
        // Each entry adds its icon_img as an image and its name as a title, in the same order, so
        // index i of both lists refers to the same entry.
        if(banners != null && banners.length() > 0) {
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < banners.length(); i++) {
            urls.add(banners.optJSONObject(i).optString("icon_img"));
            titles.add(banners.optJSONObject(i).optString("name"));
        }
        banner.setImages(urls);
        banner.setBannerTitles(titles);
        listView.addFooterView(vBottom);
        banner.start();
        }
        banner.setOnBannerListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int i) {
                // The tapped index is looked up in the same banners array. The codes follow the
                // grid items built in buildFunctionList, except that 403 opens the in-app
                // X5WebViewActivity instead of an external viewer and 901 is not handled. The tab
                // codes 408 and 410 to 413 set MainActivity positions the same way as grid tabs A
                // to E.
                if (banners != null && banners.length() > 0) {
                    JSONObject item = banners.optJSONObject(i);
                    if (item != null) {
                        int code = item.optInt("code");

                        Intent intent = null;
                        switch (code) {
                            case 403:
                                intent = X5WebViewActivity.createIntent(activity, item.optString("name"), item.optString("jump_url"), null);
                                break;
                            case 404:
                                ((BaseActivity) activity).trackEvent("", "", "click_activity", item.optString("data_id"));
                                intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 1);
                                break;
                            case 405:
                                ((BaseActivity) activity).trackEvent("", "", "click_curriculum", item.optString("data_id"));
                                intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 2);
                                break;
                            case 401:
                                ((BaseActivity) activity).trackEvent("", "", "click_article", item.optString("data_id"));
                                intent = DailyArticleDetailActivity.createIntent(activity, item, item.optString("data_id"));
                                break;
                            case 402:
                                intent = DailyTopicDetailActivity.createIntent(activity, item.toString(), item.optString("data_id"));
                                break;
                            case 407:
                                intent = new Intent(activity, CommunityMerchantsActivity.class);
                                intent.putExtra("id", item.optString("data_id"));
                                break;
                            case 406:
                                ((BaseActivity) activity).trackEvent("", "", "click_goods", item.optString("data_id"));

                                intent = new Intent(activity, EShopGoodsDetailActivity.class);
                                intent.putExtra("id", item.optString("data_id"));
                                break;
                            case 409:
                                intent = new Intent(activity, PaymentCouponMastercardActivity.class);
                                intent.putExtra("url", item.optString("jump_url"));
                                break;
                            case 408:
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 410:
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).setSubPosition(2);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 411:
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 412:
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(3);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 413:
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).setSubPosition(3);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                        }
                        // intent stays null for tab codes and unknown codes, so nothing is started
                        // for them.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        vBottom.findViewById(R.id.lineTop).setVisibility(View.VISIBLE);
        vBottom.findViewById(R.id.lineBottom).setVisibility(View.VISIBLE);
    }

    /**
     * Makes sure a default student is active. If the stored students list has entries but none is
     * marked default 1, it switches to the first entry with a change request, and the result
     * handler then stores the new data and rebinds the header. Otherwise it rebuilds the grid,
     * rebinds the header, refreshes the popup list and broadcasts the update events directly.
     */
    private void loadDefaultStudent() {
        JSONArray userList = RequestParams.getInstance(activity).loadUserInfo().optJSONArray("students");
        JSONObject userUnExist = null;
        boolean isHasDefault = false;
        if(userList != null && userList.length() > 0) {
            for(int i = 0; i < userList.length(); i++) {
                JSONObject item = userList.optJSONObject(i);
                if(item != null) {
                    if (item.optInt("default") == 1) {
                        isHasDefault = true;
                    }
                    // Only index 0 is kept as the fallback. If the first entry is not a JSON
                    // object, no switch happens even when later entries exist.
                    if(i == 0) {
                        userUnExist = item;
                    }
                }
            }
        }

        if (!isHasDefault && userUnExist != null) {
            ((BaseActivity) activity).showDialog(BaseActivity.DIALOG_LOADING);
            // selectedUserId must be set before the request, because the TaskType_UserChangeStu
            // result reads it to tell MainActivity which student was chosen.
            selectedUserId = userUnExist.optInt("userid");
            RequestParams.getInstance(activity).startTask(RequestParams.userChangeStuParams(userUnExist.optInt("userid")), this);
        } else {
            buildFunctionList();
            bindUserInfo();
            userAdapter.notifyDataSetChanged();
            postUpdateEvents();
        }
    }

    /**
     * Rebuilds sections, plus schools for user type 3, from the stored app_config features. Each
     * features entry becomes a section carrying its name. Each entry of its list becomes an item
     * holding function_name, function_code, data_id, jump_url and link, plus an icon and an
     * internal itemId chosen by the server code. Unknown codes keep only those five fields. The
     * adapter still has to be notified afterwards, which reloadFunctions does.
     */
    public void buildFunctionList() {
        if (!configRequested) {
            configRequested = true;
            // The first call also requests the school icons; the result comes back to onResult2 as
            // TaskType_School_Icon and builds the banner.
            RequestParams.getInstance(activity).startTask(RequestParams.schoolIconParams(2, RequestParams.getInstance(activity).getSchoolCode()), this);
        }
        JSONObject schoolInfo = RequestParams.getInstance(activity).loadUserInfo().optJSONObject("app_config");
        JSONArray diaryList = schoolInfo.optJSONArray("features");
        // schools is reset on every rebuild, and only user type 3 refills it here.
        schools = new JSONArray();
        // Badge counts are read from RequestParams.getMoreInfo on each rebuild, before any item
        // copies its hasNew value.
        remindInfo = RequestParams.getInstance(activity).getMoreInfo();

        // For user type 3 the popup rows are the stored students, copied by reparsing their JSON
        // text so that the copy is a separate array from the stored one. A missing or empty list
        // leaves schools empty.
        if (RequestParams.getInstance(activity).getUserType() == 3) {
            JSONObject add = new JSONObject();
            try {
                add.put("addUser", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
            JSONArray users = new JSONArray();
            if(userInfo != null && userInfo.has("students"))
                users = userInfo.optJSONArray("students");
            if(users != null && users.length() > 0) {
                try {
                    schools = new JSONArray(users.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        sections = new JSONArray();

        // A JSONException inside one section is printed and that section is still appended, with
        // whatever fields were set before the failure.
        for (int i = 0; i < diaryList.length(); i++) {
            JSONObject section = new JSONObject(); //区块
            try {
                section.put("name", diaryList.optJSONObject(i).optString("name"));
                JSONArray items = new JSONArray();
                for (int j = 0; j < diaryList.optJSONObject(i).optJSONArray("list").length(); j++) {
                    JSONObject item = new JSONObject(); //条目

                    JSONObject temp = diaryList.optJSONObject(i).optJSONArray("list").optJSONObject(j);
                    item.put("function_name", temp.optString("name"));
                    item.put("function_code", temp.optString("code"));
                    item.put("data_id", temp.optString("data_id"));
                    item.put("jump_url", temp.optString("jump_url"));
                    item.put("link", temp.optString("link"));
                    // The server code is read again as an int for this switch; the same value was
                    // already stored as a string under function_code for the cell renderer.
                    int itemCode = diaryList.optJSONObject(i).optJSONArray("list").optJSONObject(j).optInt("code");
                    switch (itemCode) {
                        // Codes 401 to 413 are content and tab entries whose icon is a server
                        // image URL. The cell renderer loads these by URL because their codes fall
                        // in that range.
                        case 401:
                            //文章
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_ARTICLE);
                            break;
                        case 402:
                            //主題
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_TOPIC);
                            break;
                        case 403:
                            //網頁連接
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_WEB_LINK);
                            break;
                        case 404:
                            //活動
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_ACTIVITY);
                            break;
                        case 405:
                            //課程
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_CURRICULUM);
                            break;
                        case 406:
                            //商品
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_GOODS);
                            break;
                        case 407:
                            //商戶
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MERCHANTS);
                            break;
                        case 408:
                            //Tab項目 A
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MAIN_TAB_A);
                            break;
                        case 409:
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_COUPON);
                            break;
                        case 410:
                            //Tab項目 B
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MAIN_TAB_B);
                            break;
                        case 411:
                            //Tab項目 C
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MAIN_TAB_C);
                            break;
                        case 412:
                            //Tab項目 D
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MAIN_TAB_D);
                            break;
                        case 413:
                            //Tab項目 E
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MAIN_TAB_E);
                            break;
                        // Service store: the badge takes serviceMsgRemind and goodsCode keeps the
                        // entry's goods_code. Entries that carry badges (602, 104, 102, 101 and 8)
                        // set hasNew only when remindInfo is present; otherwise the renderer reads
                        // 0.
                        case 602:
                            if(remindInfo != null) {
                                item.put("hasNew", remindInfo.optInt("serviceMsgRemind"));
                            }
                            item.put("function_icon", R.drawable.icon_store);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_STORE);
                            goodsCode = diaryList.optJSONObject(i).optJSONArray("list").optJSONObject(j).optString("goods_code");
                            break;
                        // The remaining codes use bundled drawables, stored as int resource ids,
                        // which the renderer applies as backgrounds.
                        case 104:
                            if(remindInfo != null) {
                                item.put("hasNew", remindInfo.optInt("homeworkRemindNum"));
                            }
                            item.put("function_icon", R.drawable.icon_handbook_fun);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_HOMEWORK);
                            break;
                        case 102:
                            if(remindInfo != null) {
                                item.put("hasNew", remindInfo.optInt("noticeRemindNum"));
                            }
                            item.put("function_icon", R.drawable.icon_replyslip_fun);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_NOTICE);
                            break;
                        case 101:
                            if(remindInfo != null) {
                                item.put("hasNew", remindInfo.optInt("messageRemindNum"));
                            }
                            item.put("function_icon", R.drawable.icon_im_fun);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_MESSAGE);
                            break;
                        case 114:
                            item.put("function_icon", R.drawable.icon_user);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_PAIR_ACCOUNT);
                            break;
                        case 112:
                            item.put("function_icon", R.drawable.icon_portfolio_fun);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_PROFILE);
                            break;
                        case 113:
                            //我的檔案
                            item.put("function_icon", R.drawable.icon_portfolio);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_FILES);
                            break;
                        case 301:
                            item.put("function_icon", R.drawable.icon_attendance);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_ATTENDANCE);
                            break;
                        case 801:
                            item.put("function_icon", R.drawable.icon_video_qrcode);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_QR_SCAN);
                            break;
                        case 110:
                            item.put("function_icon", R.drawable.icon_diary_actived);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_ADD_DIARY);
                            break;
                        case 3:
                            item.put("function_icon", R.drawable.icon_class);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_CLASS_GROUPS);
                            break;
                        case 4:
                            item.put("function_icon", R.drawable.icon_eca);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_CAMPAIGN);
                            break;
                        case 5:
                            item.put("function_icon", R.drawable.icon_daily);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_DAILY);
                            break;
                        case 6:
                            //費用
                            item.put("function_icon", R.drawable.icon_payment);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_PAYMENT_ALT);
                            break;
                        case 7:
                            item.put("function_icon", R.drawable.icon_score);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_ANALYSIS);
                            break;
                        // Video gallery: hasNew takes videoStatus, and the renderer shows its dot
                        // only when that value is 1.
                        case 8:
                            if(remindInfo != null) {
                                item.put("hasNew", remindInfo.optInt("videoStatus"));
                            }
                            item.put("function_icon", R.drawable.icon_video_gallery);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_VOD);
                            break;
                        case 10:
                            item.put("function_icon", R.drawable.icon_tab_ds_actived);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_DREAM_STARTER);
                            break;
                        case 304:
                            item.put("function_icon", R.drawable.icon_t_attendance);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_TEACHER_ATTENDANCE);
                            item.put("link", diaryList.optJSONObject(i).optJSONArray("list").optJSONObject(j).optString("link"));
                            break;
                        case 9:
                            item.put("function_icon", R.drawable.icon_stickers);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_TIPS);
                            break;
                        case 10302:
                            item.put("function_icon", R.drawable.icon_agenda_calendar);
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_CALENDAR);
                            break;
                        // 901 is a custom link entry. Like 401 to 413 its icon is a URL, and the
                        // renderer's separate 901 check loads it that way.
                        case 901:
                            item.put("function_icon", temp.optString("icon_img"));
                            item.put(FunctionItemIds.ITEM_ID_KEY, FunctionItemIds.ITEM_LINK);
                            break;

                    }
                    items.put(item);
                }
                section.put("items", items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sections.put(section);
        }
    }

    /**
     * All setup runs in onCreate inside one try block, so any exception stops the remaining steps
     * and is only printed. The order matters: the root view must exist before initView binds into
     * it, and initView must create listView and functionAdapter before reloadFunctions notifies
     * the adapter and the banner result adds its footer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            userInfo = RequestParams.getInstance(activity).getCurrentUser();

            rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_function2, null);

            initView();

            // The remind result rebuilds the grid so the badges redraw, and it updates
            // MainActivity's message badge.
            RequestParams.getInstance(activity).startTask(RequestParams.clientRemindParams(), this);
            reloadFunctions();
            // The first-verify dialog appears only once, because the flag is stored right after it
            // is shown.
            if(!RequestParams.getInstance(activity).isFirstVerify()) {
                new VerifyFirstDialog(activity).showCentered();
                RequestParams.getInstance(activity).setFirstVerify(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the current user. For user types other than 1, the name line is the
     * localized name, a dash and the class short name, type 3 adds the main-parent or parent
     * label, and the school comes from the current user. For type 1, only the localized name is
     * shown and the school comes from the stored login info. Both click listeners are set on every
     * call, replacing the earlier ones.
     */
    protected void bindUserInfo() {
        userInfo = RequestParams.getInstance(activity).getCurrentUser();
        if (userInfo != null) {
            ((TextView) rootView.findViewById(R.id.user_name)).setText(userInfo.optString("name"));
            ImageView userHeader = (ImageView) rootView.findViewById(R.id.user_header);
            if(RequestParams.getInstance(activity).getUserType() != 1) {
                // Choosing the name key: a Chinese locale uses name_zh; otherwise name_en is used,
                // unless it is empty, in which case name_zh is used. So with name_en empty the
                // line reads name_zh, " - ", then class_shortname.
                String user_name = userInfo.optString(RequestParams.isChineseLocale(activity) ? "name_zh" : userInfo.optString("name_en").equalsIgnoreCase("") ? "name_zh" : "name_en") + " - " + userInfo.optString("class_shortname");
                if(RequestParams.getInstance(activity).getUserType() == 3) {
                    if(RequestParams.getInstance(activity).isMaster())
                        user_name += "  " + getString(R.string.user_type_main_parent);
                    else
                        user_name += "  " + getString(R.string.user_type_parent);
                }

                ((TextView) rootView.findViewById(R.id.user_name)).setText(user_name);
                ((TextView) rootView.findViewById(R.id.user_school)).setText(userInfo.optString("school_name"));
            } else {
                // Type 1 uses the same locale rule but without the class short name or a role
                // label.
                if(RequestParams.isChineseLocale(activity)) {
                    ((TextView) rootView.findViewById(R.id.user_name)).setText(userInfo.optString("name_zh"));
                } else {
                    ((TextView) rootView.findViewById(R.id.user_name)).setText(userInfo.optString("name_en").equalsIgnoreCase("") ? userInfo.optString("name_zh") : userInfo.optString("name_en"));
                }
                JSONObject myInfo = RequestParams.getInstance(activity).loadUserInfo();
                if(myInfo != null) {
                    ((TextView) rootView.findViewById(R.id.user_school)).setText(myInfo.optString("school_name"));
                }
            }
            ImageLoader2.loadImage(userInfo.optString("head_img"), userHeader, ImageLoader2.STYLE_HEAD);
            // Type 2 gets no arrow, because onClick does nothing for that type when the header is
            // tapped.
            if(RequestParams.getInstance(activity).getUserType() == 2) {
                rootView.findViewById(R.id.icon_next).setVisibility(View.GONE);
            }
        }
        rootView.findViewById(R.id.headbar).setOnClickListener(this);
        rootView.findViewById(R.id.function_setting).setOnClickListener(this);
    }


    /**
     * Rebuilds the data and then redraws the grid; the null check covers calls made before
     * initView has created the adapter.
     */
    public void reloadFunctions() {
        buildFunctionList();
        if(functionAdapter != null)
            functionAdapter.notifyDataSetChanged();
    }

    /**
     * Broadcasts five update events on the default EventBus, each tagged with this class.
     * Event_Change_Dept and Event_Update_Avater are among the types this class's onEventMainThread
     * handles.
     */
    public void postUpdateEvents() {
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Diary, getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater, getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record, getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Change_Dept, getClass()));
    }

    /**
     * A department change rebinds the header, an avatar update reloads only the header image, a
     * message-read event rebinds and rebuilds the grid, and a user-info update runs the
     * default-student check, which may send a switch request.
     */
    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch (msg.type) {
            case Event_Change_Dept:
                bindUserInfo();
                break;
            case Event_Update_Avater:
                ImageLoader2.loadImage(RequestParams.getInstance(activity).getCurrentUser().optString("head_img"),
                        (ImageView) rootView.findViewById(R.id.user_header), ImageLoader2.STYLE_HEAD);
                break;
            case Event_MsgRead:
                bindUserInfo();
                reloadFunctions();
                break;
            case Event_Update_UserInfo:
                loadDefaultStudent();
                break;
        }
    }

    /**
     * The popup has to exist before any request result tries to show it, and the list view has to
     * be set before the banner footer can be added to it.
     */
    protected void initView() {
        bindUserInfo();
        setupUserPopup();
        listView = (ListView) rootView.findViewById(R.id.listView);
        functionAdapter = new FunctionSectionAdapter();
        listView.setAdapter(functionAdapter);
    }

    /**
     * A header tap fetches the popup data first and shows the popup only when the result arrives.
     * Type 3 asks for the students' agenda counts, type 1 asks for school departments, and every
     * other type does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headbar:
                if(RequestParams.getInstance(activity).getUserType() == 3) {
                    ((BaseActivity) activity).showDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
                    RequestParams.getInstance(activity).startTask(RequestParams.buildUserParentStudentsNumParams(), this);
                } else if (RequestParams.getInstance(activity).getUserType() == 1) {
                    ((BaseActivity) activity).showDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
                    RequestParams.getInstance(activity).startTask(RequestParams.buildUserSchoolDeptsParams(), this);
                }
                break;
            case R.id.function_setting:
                startActivity(new Intent(activity, AccountSetActivity.class));
                break;
        }
    }

    /**
     * Builds the adapter and the drop-down popup used for switching. Rows come from schools. For
     * type 1 each row is a department with its own agenda_num; for other types each row is a
     * student whose count comes from students through getAgendaNum.
     */
    private void setupUserPopup() {
        userAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return schools == null ? 0 : schools.length();
            }

            // Linear search of students for an id equal to the given user id, ignoring case. A
            // missing list or no match gives 0.
            public int getAgendaNum(String userId) {
                if(students == null || students.length() == 0) return 0;
                for(int i = 0; i < students.length(); i++) {
                    JSONObject item = students.optJSONObject(i);
                    if(item != null && item.optString("id").equalsIgnoreCase(userId)) {
                        return item.optInt("agenda_num");
                    }
                }
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(activity, R.layout.listcell_function_user_list, null);
                }
                final JSONObject user = schools.optJSONObject(position);
                if (user != null) {
                    TextView school = (TextView) view.findViewById(R.id.school),
                            name = (TextView) view.findViewById(R.id.name);
                    ImageView userHeader = (ImageView) view.findViewById(R.id.user_header);
                    view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    TextView agendaNum = (TextView) view.findViewById(R.id.text_agenda_num);

                    if(RequestParams.getInstance(activity).getUserType() == 1) {
                        ImageLoader2.loadImage(user.optString("icon"), userHeader, ImageLoader2.STYLE_HEAD);
                        name.setText(user.optString("name"));
                        name.setTextColor(Color.parseColor("#2a2a2a"));
                        school.setVisibility(View.GONE);

                        int agendaCount = user.optInt("agenda_num");
                        // Badge rule: 1 to 99 shows the number, 100 or more shows an ellipsis, and
                        // 0 or a negative value hides it. So 42 shows 42 and 250 shows "...".
                        if(agendaCount > 0 && agendaCount < 100) {
                            agendaNum.setText("" + agendaCount);
                            agendaNum.setVisibility(View.VISIBLE);
                            agendaNum.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else if(agendaCount >= 100) {
                            agendaNum.setText("...");
                            agendaNum.setVisibility(View.VISIBLE);
                            agendaNum.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else {
                            agendaNum.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        ImageLoader2.loadImage(user.optString("head_img"), userHeader, ImageLoader2.STYLE_HEAD);
                        String userName = user.optString(RequestParams.isChineseLocale(activity) ? "name_zh" : user.optString("name_en").equalsIgnoreCase("") ? "name_zh" : "name_en") + " - " + user.optString("class_shortname");
                        if(RequestParams.getInstance(activity).getUserType() == 3) {
                            // ismaster is compared as the string "1" to choose the main-parent
                            // label over the parent label.
                            if(user.optString("ismaster").equalsIgnoreCase("1"))
                                userName += "  " + getString(R.string.user_type_main_parent);
                            else
                                userName += "  " + getString(R.string.user_type_parent);
                        }
                        name.setText(userName);
                        name.setTextColor(Color.parseColor("#2a2a2a"));
                        school.setText(user.optString("school_name"));
                        school.setVisibility(View.VISIBLE);
                        int agendaCount = getAgendaNum(user.optString("userid"));
                        if(agendaCount > 0 && agendaCount < 100) {
                            agendaNum.setText("" + agendaCount);
                            agendaNum.setVisibility(View.VISIBLE);
                            agendaNum.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else if(agendaCount >= 100) {
                            agendaNum.setText("...");
                            agendaNum.setVisibility(View.VISIBLE);
                            agendaNum.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else {
                            agendaNum.setVisibility(View.INVISIBLE);
                        }
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switching for type 1 needs confirmation first, and the change
                            // request's result leads to a fresh login. Other types switch student
                            // at once, with selectedUserId recorded before the request because the
                            // result reads it.
                            if(RequestParams.getInstance(activity).getUserType() == 1) {
                                CustomerMsgDialog msgDialog = new CustomerMsgDialog(activity, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.function_change_dept));
                                msgDialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                                    @Override
                                    public void onClick() {
                                        ((BaseActivity) activity).showDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
                                        RequestParams.getInstance(activity).startTask(RequestParams.buildUserSchoolDeptsChangeParams(user.optString("id")), FunctionFragment.this);
                                    }
                                });
                                msgDialog.showCentered();
                            } else {
                                userPopup.dismiss();
                                ((BaseActivity) activity).showDialog(BaseActivity.DIALOG_LOADING);
                                selectedUserId = user.optInt("userid");
                                RequestParams.getInstance(activity).startTask(RequestParams.userChangeStuParams(selectedUserId), FunctionFragment.this);
                            }
                        }
                    });
                }
                return view;
            }
        };

        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg, null);
        userListView = (ListView) layout.findViewById(R.id.list_view);
        // Taps on the popup's background layout, outside the list rows, close it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPopup.dismiss();
            }
        });
        userListView.setAdapter(userAdapter);

        // Full width and wrapping its content, focusable and touchable outside, so a tap beyond
        // the popup also dismisses it.
        userPopup = new DropDownPopup(layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        userPopup.setFocusable(true);
        userPopup.setOutsideTouchable(true);
        userPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        userPopup.setAnimationStyle(R.style.PopupAnimation);
        // Every dismissal, whatever caused it, rotates the arrow back from 90 to 0 degrees,
        // undoing showUserPopup.
        userPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (collapseAnim == null) {
                    collapseAnim = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    collapseAnim.setDuration(300);
                    collapseAnim.setFillAfter(true);
                }
                rootView.findViewById(R.id.icon_next).startAnimation(collapseAnim);
            }
        });
    }

    /**
     * Rotates the arrow from 0 to 90 degrees about its centre over 300 ms, then opens the popup
     * below the given view.
     */
    public void showUserPopup(View view) {
        if(expandAnim == null) {
            expandAnim = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            expandAnim.setDuration(300);
            expandAnim.setFillAfter(true);
        }
        rootView.findViewById(R.id.icon_next).startAnimation(expandAnim);
        userPopup.showAsDropDown(view);
    }

    /**
     * A single callback for every request this fragment starts. Loading dialogs are cleared first.
     * DIALOG_LOADING_FINISHABLE stays up after a department change, because that result starts a
     * login request, and the login result clears the dialog. An Error result only shows its
     * message.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // Results that arrive after the fragment has lost its activity are ignored.
        if (activity == null) {
            return;
        }
        activity.removeDialog(BaseActivity.DIALOG_LOADING);
        if(type != ApiTask.TaskType.TaskType_UserSchoolDeptsChange) {
            ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
        }
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
                JSONObject jResult = null;
            // Results that are not JSON leave jResult null, and most cases then skip their work.
            if(result instanceof JSONObject) {
                jResult = (JSONObject) result;
            }
            switch (type) {
                case TaskType_ClientRemind:
                    if (jResult != null) {
                        // Triggers a rebuild so the grid redraws its badges, then updates
                        // MainActivity's message badge.
                        remindInfo = (JSONObject) result;
                        reloadFunctions();
                        ((MainActivity) activity).updateMessageBadge();
                    }
                    break;
                case TaskType_UserSchoolDepts:
                    if (jResult != null) {
                        // For type 1 the popup rows are replaced by the returned schools, and the
                        // popup then opens below the header.
                        schools = jResult.optJSONArray("schools");
                        userAdapter.notifyDataSetChanged();
                        showUserPopup(rootView.findViewById(R.id.headbar));
                    }
                    break;
                case TaskType_UserChangeStu:{
                    // This is a local userInfo, not the field. The stored login info gets the
                    // returned students, app_config and school_code and is saved back. Only then
                    // is MainActivity told the selectedUserId chosen before the request, and the
                    // header is rebound.
                    JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
                    try {
                        userInfo.putOpt("students", jResult.optJSONArray("students"));
                        userInfo.putOpt("app_config", jResult.optJSONObject("app_config"));
                        userInfo.putOpt("school_code", jResult.optString("school_code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestParams.getInstance(activity).setUserInfo(userInfo);

                    ((MainActivity) activity).switchStudent(selectedUserId);
                    bindUserInfo();
                }
                    break;
                case TaskType_UserSchoolDeptsChange:
                    if (jResult != null) {
                        // The returned account and pwd are used to log in again with the stored
                        // device id. The login result closes the popup and switches MainActivity
                        // to the school tabs.
                        String deviceId = AppPreferenceStore.getLocationAddress(activity);
                        RequestParams.getInstance(activity).startTask(RequestParams.loginParams(null,jResult.optString("account"), jResult.optString("pwd"), false,1,null, deviceId), FunctionFragment.this);
                    }
                    break;
                case TaskType_UserLogin:{
                    userPopup.dismiss();
                    ((MainActivity) activity).switchToSchoolTabs();
                }
                    break;
                case TaskType_School_Icon:
                    // The banner is built only for a non-empty data array.
                    if(jResult != null && jResult.optJSONArray("data") != null && jResult.optJSONArray("data").length() > 0) {
                        setupBanner(jResult.optJSONArray("data"));
                    }
                    break;
                case TaskType_UserParentStudentsNum:
                    if(jResult != null) {
                        // Counts arrive for type 3. The popup rows are still the schools copied
                        // from the stored students, and each row looks up its agenda count in this
                        // array.
                        students = jResult.optJSONArray("students");
                        showUserPopup(rootView.findViewById(R.id.headbar));
                        userAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the scanner that the QR grid item started with request code 1005.
        switch (requestCode) {
            //扫描二维码
            case 1005:
                if (data != null && data.getExtras() != null) {
                    String result = data.getExtras().getString("result");


                    // Only text starting with the calberio_login: prefix opens the parent binding
                    // screen, with the rest passed as qr_code. Any other text, or a null result,
                    // shows an error toast. A scan returning no data or no extras shows nothing.
                    if (null != result && result.length() > 12 && result.startsWith("calberio_login:")) {
                        // Keeps only the payload after the prefix: "calberio_login:abc" yields "abc".
                        String queryString = result.substring("calberio_login:".length());

                        Intent intent = new Intent(activity, BindParentActivity.class);
                        intent.putExtra("qr_code", queryString);
                        intent.putExtra("title", getString(R.string.login_parent_register_hint2));
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Internal ids for grid items. buildFunctionList stores them under ITEM_ID_KEY, and the cell
     * click listener dispatches on them. They are separate from the server codes, which
     * buildFunctionList maps onto them.
     */
    class FunctionItemIds {

        public static final String ITEM_ID_KEY = "itemId";

        /**
         * 0 is also what optInt returns for an item without an itemId, so unmapped items read as
         * ITEM_NONE.
         */
        public static final int ITEM_NONE = 0;
        public static final int ITEM_PAIR_ACCOUNT = 1;
        public static final int ITEM_BLANK_TYPE_6 = 2;
        public static final int ITEM_BLANK_TYPE_7 = 3;
        public static final int ITEM_HOMEWORK = 4;
        public static final int ITEM_NOTICE = 5;
        public static final int ITEM_MESSAGE = 6;
        public static final int ITEM_CLASS_GROUPS = 7;
        public static final int ITEM_ATTENDANCE = 8;
        public static final int ITEM_FILES = 9;
        public static final int ITEM_CAMPAIGN = 10;
        public static final int ITEM_DAILY = 11;
        public static final int ITEM_PROFILE = 12;
        public static final int ITEM_PAYMENT = 13;
        public static final int ITEM_PAYMENT_ALT = 14;
        public static final int ITEM_ADD_DIARY = 15;
        public static final int ITEM_ANALYSIS = 16;
        public static final int ITEM_STORE = 17;
        public static final int ITEM_ARTICLE = 18;
        public static final int ITEM_TOPIC = 19;
        public static final int ITEM_WEB_LINK = 20;
        public static final int ITEM_ACTIVITY = 21;
        public static final int ITEM_CURRICULUM = 22;
        public static final int ITEM_GOODS = 23;
        public static final int ITEM_MERCHANTS = 24;
        public static final int ITEM_MAIN_TAB_A = 25;
        public static final int ITEM_COUPON = 26;
        public static final int ITEM_MAIN_TAB_B = 27;
        public static final int ITEM_MAIN_TAB_C = 28;
        public static final int ITEM_MAIN_TAB_D = 29;
        public static final int ITEM_MAIN_TAB_E = 30;
        public static final int ITEM_VOD = 31;
        public static final int ITEM_QR_SCAN = 32;
        public static final int ITEM_TIPS = 33;
        public static final int ITEM_CALENDAR = 34;
        public static final int ITEM_TEACHER_ATTENDANCE = 35;
        public static final int ITEM_DREAM_STARTER = 36;
        public static final int ITEM_LINK = 37;
    }
}

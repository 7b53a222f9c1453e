/*
 * Shows one day's homework record in its host activity as a full-size photo with a reload button
 * and a 45dp row pinned to the bottom; the row's content depends on the user's role. onCreate
 * builds the views, binds any record passed in the "js" intent extra, and requests the day's
 * details in every case. onResult2 binds the first record in the reply, or shows an empty-state
 * message, and marks the record read. For roles other than 1, the row opens a dialog whose time
 * and mood choices are sent by submitHomework. The diary-creation reply marks the record done and
 * closes the activity.
 */
package com.calberio.ai.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.NoticeListActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.TimeSpentTypeView;
import com.calberio.ai.widget.dialog.AwardDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.RoundProgressBar;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AgendaHomeworkFragment extends BaseFragment {
    /**
     * Set only by the one-argument constructor and passed as the date of every details request.
     */
    String date;
    /**
     * Bottom row, inflated lazily by the first bindItem call that finds an "item"; null until
     * then, which setContentVisible tolerates.
     */
    ViewGroup itemView;

    /**
     * The record currently shown. onResult2 replaces it with the first list entry or with null, so
     * later uses check for null.
     */
    private JSONObject homeworkData = new JSONObject();

    /**
     * Read from the record and sent with the details request only for role 1; it stays null when
     * there is no "js" extra.
     */
    String groupsId;

    /**
     * URL of the photo; the photo click opens the viewer only when this is non-empty.
     */
    String imageUrl;

    ImageView photoView;

    ImageView refreshView;

    String[] timeSpentItems;

    public AgendaHomeworkFragment() {}

    public AgendaHomeworkFragment(String date) {
        super();
        this.date = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads a string array resource into the field; the dialogs below read their own
        // time_lengths_ten array into locals instead.
        timeSpentItems = activity.getResources().getStringArray(R.array.timespent_ten);

        photoView = new ImageView(activity);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A tap opens a full-screen viewer anchored on the photo itself, after logging an
        // analytics event.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUrl != null && imageUrl.length() > 0) {
                    ((BaseActivity) activity).trackEvent("", "", "enter_homework_log", "");
                    ImageViewerPopup imageViewerPopup = new ImageViewerPopup(activity, 0);
                    imageViewerPopup.setUrl(imageUrl);
                    imageViewerPopup.show(photoView);
                }
            }
        });

        // The 45dp bottom margin equals the height bindItem gives the bottom row, so the photo
        // stops exactly where that row starts.
        RelativeLayout.LayoutParams photoViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        photoViewParam.bottomMargin = DensityUtils.dp2px(activity, 45);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_page_homework, null);
        // Added after inflation, so the photo draws above the layout's own children; the refresh
        // icon, added next, draws above the photo.
        rootView.addView(photoView, photoViewParam);
        refreshView = new ImageView(activity);
        // A 35dp square icon pinned 10dp from the top and right edges.
        RelativeLayout.LayoutParams refreshViewParm = new RelativeLayout.LayoutParams(DensityUtils.dp2px(activity, 35), DensityUtils.dp2px(activity, 35));
        refreshViewParm.setMargins(0, DensityUtils.dp2px(activity, 10), DensityUtils.dp2px(activity, 10), 0);
        refreshViewParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        refreshViewParm.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        refreshView.setImageResource(R.drawable.icon_homework_refre);

        rootView.addView(refreshView, refreshViewParm);

        Intent it = activity.getIntent();

        // Without a "js" extra, no record is known yet, so the request carries no group id.
        if (!it.hasExtra("js")) {
            RequestParams.getInstance(activity).execute(
                    RequestParams.createHomeworkDetailsTask(date, null), this);
        } else {
            try {
                // A malformed extra is only logged; homeworkData keeps its empty object and
                // groupsId stays null.
                homeworkData = new JSONObject(it.getStringExtra("js"));

                groupsId = homeworkData.optString("groups_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Role 1 narrows the request to the group taken from the extra; every other role sends
            // null just like the branch above.
            if(RequestParams.getInstance(activity).getRole()==1){
                RequestParams.getInstance(activity).execute(
                        RequestParams.createHomeworkDetailsTask(date, groupsId), this);
            }else {
                RequestParams.getInstance(activity).execute(
                        RequestParams.createHomeworkDetailsTask(date, null), this);
            }

            // Binds the extra's record at once so the row exists before the reply arrives;
            // bindItem returns without effect when there is no "item" object.
            bindItem(homeworkData);
        }

        // Hides the photo, refresh icon and row until onResult2 has a record with an "item" and
        // calls setContentVisible(true).
        setContentVisible(false);
    }


    /**
     * Toggles the photo, refresh icon and bottom row together. Checking photoView also covers
     * refreshView because onCreate creates both; itemView is checked separately because it may not
     * be inflated yet.
     */
    public void setContentVisible(boolean isVisible){
        if(photoView!=null){
            refreshView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            photoView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        if(itemView!=null){
            itemView.setVisibility(isVisible? View.VISIBLE:View.GONE);
        }
    }

    /**
     * Defaults used by submitHomework until the dialog listeners overwrite them; moodId stays null
     * if no mood is picked.
     */
    String timeLength = "0.5";
    String moodId;

    /**
     * Shows the loading dialog and sends a diary-creation request whose reply comes back to
     * onResult2 as TaskType_DiaryCreate. The read event is posted right after the request is
     * queued, without waiting for that reply.
     */
    public void submitHomework(String timeLength, String create_time, final JSONObject data, String moodId) {
        ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
        Map<String, Object> params = new HashMap<>();

        params.put("homework_time", timeLength);
        // Fixed values sent with every submission: category code "A1" and an empty content.
        params.put("cate_code", "A1");
        params.put("input_role", RequestParams.getInstance(activity).getRole());
        params.put("content", "");
        // Expected to hold the first ten characters of the item's create_time, or an empty string
        // if those could not be taken.
        params.put("diary_date", create_time);
        params.put("diary.user.id", RequestParams.getInstance(activity).getUserId());
        params.put("moodid", moodId);

        RequestParams.getInstance(activity).execute(
                RequestParams.createDiaryTask(params),
                AgendaHomeworkFragment.this);

        EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, data));
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {

        // Replies can arrive after the fragment is detached; returning early avoids touching views
        // that are gone.
        if (activity == null || !this.isAdded()) {
            return;
        }
       super.onResult2(taskType, result);

        // Every reply that gets past the check above dismisses the loading dialog, including
        // replies to mark-read requests, which the switch then ignores.
        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        // Error replies show their message and skip the switch, so the current record and views
        // stay as they were.
        if (result instanceof Error) {
            // show the error
            Error e = (Error) result;
            showMessage(e.getMessage());
            return;
        }

        // Any non-JSONObject result becomes null, which the details case treats the same as an
        // empty list.
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
        switch (taskType) {
            case TaskType_Homework_Details:
                JSONObject firstItem = null;
                if(Objects.nonNull(json)){
                    // Only the first entry of "list" is used. A missing key, an empty array, or a
                    // null result all leave firstItem null.
                    if(json.has("list") && json.optJSONArray("list").length()>0){
                        firstItem = (JSONObject) json.optJSONArray("list").opt(0);
                    }
                }
                homeworkData = firstItem;
                TextView textView = (TextView) rootView.findViewById(R.id.text_none);
                ImageView imageView = (ImageView) rootView.findViewById(R.id.image_none);
                if(homeworkData==null){
                    setContentVisible(false);
                    // nextInt(10) gives 0 to 9 and % 11 leaves that range unchanged, so values 6
                    // to 9 (four in ten) pick icon_free_01 and 0 to 5 pick icon_free_02.
                    Random random = new Random();
                    int value = random.nextInt(10) % (11);
                    textView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    // For role 1 only the text changes; the image keeps whatever drawable the
                    // layout gives it.
                    if (RequestParams.getInstance(activity).getRole() == 1) {
                        textView.setText(getString(R.string.message_tea_homework));
                    } else {
                        imageView.setImageResource(value > 5 ? R.drawable.icon_free_01 : R.drawable.icon_free_02);
                        textView.setText(getString(R.string.message_stu_homework));
                    }

                    // Role 1 hides layout_content only when a layout_check view exists; other
                    // roles hide layout_check itself.
                    if(RequestParams.getInstance(activity).getRole() == 1) {
                        if(rootView.findViewById(R.id.layout_check) !=null) {
                            rootView.findViewById(R.id.layout_content).setVisibility(View.INVISIBLE);
                        }
                    }else {
                        if(rootView.findViewById(R.id.layout_check)!=null){
                            rootView.findViewById(R.id.layout_check).setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                // A record refreshes groupsId, binds the row, and reverses the empty-state changes
                // made above.
                groupsId = homeworkData.optString("groups_id");
                bindItem(homeworkData);
                // These lookups are not null-checked, unlike the ones in the empty branch.
                if(RequestParams.getInstance(activity).getRole() != 1 ) {
                    rootView.findViewById(R.id.layout_check).setVisibility(View.VISIBLE);
                }else {
                    rootView.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
                }
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                // The photo and row become visible only for records that carry an "item"; imgs
                // from it is loaded again even though bindItem already loaded it.
                if (homeworkData.has("item")) {
                    setContentVisible(true);
                    imageUrl = homeworkData.optJSONObject("item").optString("imgs");
                    ImageLoader2.loadImage(imageUrl,
                            photoView);
                } else {
                    setContentVisible(false);
                }
                // optInt returns 0 when "is_read" is missing, so a record without that key is also
                // marked read.
                if(homeworkData!=null && homeworkData.optInt("is_read")!=1){
                    RequestParams.getInstance(activity).execute(
                            RequestParams.createMarkReadTask(homeworkData.optString("id")),
                            this);
                }
                break;

            case TaskType_DiaryCreate:
                // A diary reply after an empty details reply is ignored, though the loading dialog
                // is already gone.
                if (homeworkData == null) return;
                JSONObject diary = homeworkData.optJSONObject("item");
                if (diary != null) {
                    try {
                        // Setting isfinish to 3 locally makes the rebind below show the done
                        // state, with mood icon and time text, without a new details request.
                        diary.put("isfinish", 3);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    bindItem(homeworkData);
                    // The server's diary result goes out with Event_Add_Diary, then the agenda is
                    // told to update before the activity closes.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, result));
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, null));

                    activity.finish();
                }
                break;

        }
    }


    /**
     * Fills the bottom row from data's "item" object; it does nothing when that object is missing.
     * The row is inflated once and then reused, so each call rebinds the same views and replaces
     * their click listeners. It ends by loading the item's photo and wiring the refresh icon.
     */
    public void bindItem(final JSONObject data) {
        JSONObject item = data.optJSONObject("item");
        if (item == null) return;

        // Role 1 gets the listcell_msg_tea layout with a read-progress ring; every other role gets
        // listcell_msg_stu with a check or status area.
        if (RequestParams.getInstance(activity).getRole() == 1) {
            if (itemView == null) {
                itemView = (ViewGroup) View.inflate(activity, R.layout.listcell_msg_tea, null);
                // Starts hidden; setContentVisible shows it once a record with an item is loaded.
                itemView.setVisibility(View.GONE);
                itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
                // The right padding is negative 10dp, so the content extends 10dp past the row's
                // right edge.
                itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), -DensityUtils.dp2px(activity, 10), itemView.getPaddingBottom());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 45));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rootView.addView(itemView, params);
            }
            ViewGroup checkItem = (ViewGroup) itemView.findViewById(R.id.layout_check);
            checkItem.setVisibility(View.VISIBLE);
            RoundProgressBar rpb = (RoundProgressBar) itemView.findViewById(R.id.progress_ad);
            TextView textCheck = (TextView) itemView.findViewById(R.id.text_check);
            TextView textCount = (TextView) itemView.findViewById(R.id.text_count);

            textCheck.setText(activity.getString(R.string.checked));
            textCount.setText(String.format(activity.getString(R.string.percent_people), item.optInt("read_num"), item.optInt("send_num")));
            rpb.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
            // The read share as a whole percent, e.g. read_num 3 and send_num 8 give 37.5,
            // truncated to 37, which is below 50 and colors pink. With send_num 0 the double
            // division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
            int progress = (int) (item.optDouble("read_num") / item.optDouble("send_num") * 100);
            if (progress < 50) {
                rpb.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                textCount.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
            } else {
                rpb.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                textCount.setTextColor(DiaryCellFactory.COLOR_CYAN);
            }
            rpb.setProgress(progress);

            // Opens the notice list for this item. replyNum carries reply_num when notice_type is
            // 1 and read_num for any other type.
            rpb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(activity, NoticeListActivity.class);
                    it.putExtra("dataType", 3);
                    it.putExtra("dataId", item.optInt("id"));
                    //isReplied
                    it.putExtra("isReplied", item.optInt("notice_type") == 1);
                    it.putExtra("sendNum", item.optInt("send_num"));
                    // The value is read from the item's "group_id" key but sent under the extra
                    // name "groups_id".
                    it.putExtra("groups_id", item.optInt("group_id"));
                    if (item.optInt("notice_type") == 1) {
                        it.putExtra("replyNum", item.optInt("reply_num"));

                    } else {
                        it.putExtra("replyNum", item.optInt("read_num"));

                    }
                    startActivity(it);
                }
            });

            // A missing or null "groups" leaves only the title string as the label.
            String groupsName = item.optJSONObject("groups") != null ? item.optJSONObject("groups").optString("name_zh") : "";
            TextView groupTimeLabel = (TextView) itemView.findViewById(R.id.text_group_time);
            groupTimeLabel.setPadding(0, 0, 0, DensityUtils.dp2px(activity, 2));
            // The time shown is the outer record's "time", not the item's.
            groupTimeLabel.setText(DialogUtils.formatTime(data.optString("time")));
            TextView groupNameLabel = (TextView) itemView.findViewById(R.id.text_group_name);
            groupNameLabel.setText(getString(R.string.item_title_3) + groupsName);
            ImageView logoView = (ImageView) itemView.findViewById(R.id.image_logo);
            logoView.setImageResource(R.drawable.function_icon_handbook);
            itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            ((ImageView) itemView.findViewById(R.id.image_logo)).setVisibility(View.VISIBLE);
            // A "homework_num" of "0" or an absent key hides the count badge. When the badge is
            // shown, both labels shift 15dp right to clear it.
            if (item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))) {
                itemView.findViewById(R.id.view_homework_progress).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.text_num)).setText(item.optString("homework_num"));
                groupTimeLabel.setPadding(DensityUtils.dp2px(activity, 15), 0, 0, 0);
                groupNameLabel.setPadding(DensityUtils.dp2px(activity, 15), 0, 0, DensityUtils.dp2px(activity, 5));
            } else {
                groupNameLabel.setPadding(0, 0, 0, DensityUtils.dp2px(activity, 5));
            }

        } else {
            if (itemView == null) {
                itemView = (ViewGroup) View.inflate(activity, R.layout.listcell_msg_stu, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 45));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rootView.addView(itemView, params);
            }

            // The lookups below reuse the same row each call, so every bind first hides the
            // elements it may show, then re-enables them from the current item.
            itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

            ((TextView) itemView.findViewById(R.id.pay_msg_bottom_title)).setVisibility(View.GONE);
            ((TextView) itemView.findViewById(R.id.pay_msg_bottom_time)).setVisibility(View.GONE);
            ((TextView) itemView.findViewById(R.id.pay_msg_bottom_button)).setVisibility(View.GONE);

            TextView groupTimeLabel = (TextView) itemView.findViewById(R.id.text_only_time);
            groupTimeLabel.setVisibility(View.VISIBLE);
            groupTimeLabel.setText(getString(R.string.homework_progress));
            groupTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            groupTimeLabel.setPadding(DensityUtils.dp2px(activity, 50), 0, 0, 0);

            TextView textCheckLabel = (TextView) itemView.findViewById(R.id.text_check);
            ImageView imageCheck = (ImageView) itemView.findViewById(R.id.image_check);

            itemView.findViewById(R.id.layout_check).setVisibility(View.VISIBLE);

            textCheckLabel.setVisibility(View.GONE);
            imageCheck.setVisibility(View.GONE);
            // This arrow is looked up in rootView rather than in the row, unlike the neighbouring
            // views.
            rootView.findViewById(R.id.check_image_arrow).setVisibility(View.GONE);

            ImageView logoView = (ImageView) itemView.findViewById(R.id.image_logo);
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageResource(R.drawable.function_icon_handbook);

            TextView statusView = (TextView) itemView.findViewById(R.id.text_status);
            statusView.setVisibility(View.GONE);
            // The listeners below capture this value when the row is bound, so a later change to
            // the item only takes effect after bindItem runs again.
            int isfinish = item.optInt("isfinish"); // 3 已打卡
            // Value 3 shows the check icon; 1 or 2 show the status text; any other value leaves
            // both hidden.
            switch (isfinish) {
                case 3:
                    imageCheck.setImageResource(R.drawable.icon_list_check);
                    imageCheck.setVisibility(View.VISIBLE);
                    break;

                case 1:
                case 2:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(getString(R.string.finish));
                    break;
            }

            if (item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))) {
                itemView.findViewById(R.id.view_homework_progress).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.text_num)).setText(item.optString("homework_num"));
            }

            // For value 3, the check icon from the switch is replaced by the mood icon, or by the
            // add-mood image when "moodid" is absent. The spent-time text is then shown next to
            // it.
            if (isfinish == 3) {
                if (item.has("moodid"))
                    imageCheck.setImageResource(DiaryCellFactory.getMoodIcon(item.optString("moodid")));
                else
                    imageCheck.setImageResource(R.drawable.add_new_mood);
                rootView.findViewById(R.id.check_image_arrow).setVisibility(View.VISIBLE);

                textCheckLabel.setVisibility(View.VISIBLE);
                textCheckLabel.setTextSize(14);
                textCheckLabel.setTextColor(Color.parseColor("#646464"));
                textCheckLabel.setPadding(0, 0, DensityUtils.dp2px(activity, 5), 0);
                textCheckLabel.setText(String.format(getString(R.string.homework_spend_time), item.optString("time_length")));
            }

            // Role 3 users who are not the main parent keep the status text's space but cannot see
            // it; the main-parent events make onEventMainThread rebind so this is recomputed.
            if (!RequestParams.getInstance(activity).isMainParent() && RequestParams.getInstance(activity).getRole() == 3)
                statusView.setVisibility(View.INVISIBLE);
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only records with data_type 3 whose item state is 1 or 2 open the submission
                    // dialog.
                    if (data.optInt("data_type") != 3) return;
                    if (isfinish != 1 && isfinish != 2) return;


                    // Time choices are indexed by the dialog's selected position, so this array
                    // must have an entry for every position the dialog offers.
                    String[] timeSpentItems = getResources().getStringArray(R.array.time_lengths_ten);

                    AwardDialog awardDialog = new AwardDialog(activity, R.layout.dialog_homework, data);
                    awardDialog.setSpentTypeListener(new TimeSpentTypeView.OnSpentTypeListener() {
                        @Override
                        public void onSpentTypeSelected(int position) {
                            // Stores the choice in the shared field that the option listener reads
                            // when it submits.
                            timeLength = timeSpentItems[position];
                        }
                    });
                    awardDialog.setMoodListener(new AwardDialog.OnMoodListener() {
                        @Override
                        public void onMoodSelected(String moodId, String metaName, Drawable drawable) {
                            AgendaHomeworkFragment.this.moodId = moodId;
                        }
                    });
                    awardDialog.setOptionListener(new AwardDialog.OnOptionListener() {
                        @Override
                        public void onClick(String code) {
                            String create_time = "";
                            try {
                                // Takes the first ten characters of create_time. A shorter or
                                // missing value throws, the exception is swallowed, and an empty
                                // date is sent.
                                create_time = item.optString("create_time").substring(0, 10);
                            } catch (Exception e) {
                            }
                            submitHomework(timeLength, create_time, data, moodId);
                        }
                    });
                    awardDialog.showCentered();
                }
            });

            // Same gating and dialog as the status text. Value 3 instead opens the diary given by
            // the item's "diary_id"; other states do nothing.
            itemView.findViewById(R.id.layout_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.optInt("data_type") != 3) {
                        return;
                    }
                    if (isfinish != 3) {
                        if (isfinish == 1 || isfinish == 2) {
                            String[] timeSpentItems = getResources().getStringArray(R.array.time_lengths_ten);

                            AwardDialog awardDialog = new AwardDialog(activity, R.layout.dialog_homework, data);
                            awardDialog.setSpentTypeListener(new TimeSpentTypeView.OnSpentTypeListener() {
                                @Override
                                public void onSpentTypeSelected(int position) {
                                    timeLength = timeSpentItems[position];
                                }
                            });
                            awardDialog.setMoodListener(new AwardDialog.OnMoodListener() {
                                @Override
                                public void onMoodSelected(String moodId, String metaName, Drawable drawable) {
                                    AgendaHomeworkFragment.this.moodId = moodId;
                                }
                            });
                            awardDialog.setOptionListener(new AwardDialog.OnOptionListener() {
                                @Override
                                public void onClick(String code) {
                                    //提交课后打卡

                                    String create_time = "";
                                    try {
                                        create_time = item.optString("create_time").substring(0, 10);
                                    } catch (Exception e) {
                                    }
                                    submitHomework(timeLength, create_time, data, moodId);
                                }
                            });
                            awardDialog.showCentered();
                        }
                        return;
                    }
                    Intent it = new Intent(activity, DiaryDetailActivity.class);
                    it.putExtra("id", item.optString("diary_id"));
                    startActivity(it);
                }
            });
        }


        // The row's top section stays hidden for every role.
        itemView.findViewById(R.id.layout_top).setVisibility(View.GONE);

        // Resets the photo URL from the item, so the photo click and the refresh icon always use
        // the last bound record.
        imageUrl = item.optString("imgs");

        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh listener reads the field when tapped, so it picks up any later
                // rebind.
                ImageLoader2.reloadImage(imageUrl,
                        photoView);
            }
        });

        ImageLoader2.loadImage(imageUrl,
                photoView);
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        // A diary created or updated anywhere closes this screen.
        switch (msg.type) {
            case Event_Update_Diary:
            case Event_Add_Diary:
                activity.finish();
                break;

            // A change in main-parent status rebinds the current record so the status text
            // visibility above is recomputed.
            case Event_BecomeMainParent:
            case Event_LostMainParent:
                if (homeworkData != null)
                    bindItem(homeworkData);
        }
    }
}

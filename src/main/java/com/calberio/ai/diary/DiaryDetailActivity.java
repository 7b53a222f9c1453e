/*
 * Shows one diary entry whose id comes from the launching intent. onCreate builds the view tree
 * through initView and then requests the entry's detail. Every task result arrives in onResult2,
 * and a DiaryRule result goes to bindDiaryRule. That method paints the category colour, lays out
 * the positioned cells, and fills the image gallery, comment list, endorse button and
 * homework-time strip. Posting a comment, pulling to refresh and an Event_Update_DiaryDetails
 * event all re-request the detail, so the screen is rebuilt from fresh data. The reply emoji
 * choice lives in selectedEmoji, which EmojiAdapter reads and EmojiClickListener writes.
 */
package com.calberio.ai.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.DiaryRule;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.share.ShareDialog;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.ChangeTopView;
import com.utils.widget.ContentDialog;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.GuideGallery;
import com.utilslibrary.widget.HorizontalListView;
import com.utilslibrary.widget.StaticListView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryDetailActivity extends BaseActivity {
    /**
     * Read from the "id" intent extra in onCreate. It is sent with the detail, delete and confirm
     * requests, so it must be set before any of those are started.
     */
    String diaryId;

    /**
     * Top and bottom bars handed to changeTopView; navBar's icons are swapped by the
     * transparent/opaque callbacks set in initView.
     */
    View navBar;
    View inputBar;
    ChangeTopView changeTopView;
    GuideGallery guideGallery;
    /**
     * Root of content_diary_detail, queried by id throughout bindDiaryRule; it is the content of
     * changeTopView, so it exists only after initView.
     */
    ViewGroup contentView;

    /**
     * Reads "imgs" from diaryRule on every call rather than holding a copy, so it must be notified
     * after diaryRule is replaced.
     */
    BaseAdapter imageAdapter;
    BaseAdapter emojiAdapter;
    /**
     * diaryRule is assigned inside bindDiaryRule; detailRule is set to the same object right after
     * binding in onResult2 and is the one handed to the share dialog.
     */
    DiaryRule diaryRule;
    DiaryRule detailRule;

    /**
     * Built once on first use by showEditMenu and reused for later taps.
     */
    PictureDialog editDialog;

    /**
     * URL string of the chosen reply emoji, or null for none; EmojiClickListener writes it,
     * EmojiAdapter reads it for the check mark, and onResult2 clears it after a comment succeeds.
     */
    String selectedEmoji;
    /**
     * Replaced on every bind from diaryRule.getCommentJson(); while null the comment list shows no
     * rows.
     */
    JSONArray commentArray;

    View confirmButton;
    StaticListView commentListView;
    BaseAdapter commentAdapter;
    /**
     * Kept so the next bind can detach the previous watcher before adding a new one; without this
     * each refresh would stack another listener on edit_reply.
     */
    private TextWatcher replyWatcher;

    /**
     * Builds the bottom input bar: an emoji grid fed from the config's "expres" array, a toggle
     * between that grid and the soft keyboard, and a send button. It ends by attaching the bar to
     * changeTopView, so changeTopView must already exist.
     */
    private void setupInputBar(){
        inputBar = View.inflate(this, R.layout.diary_detail_input_bar, null);

        final GridView emojiGrid=inputBar.findViewById(R.id.emoji_gridView);
        // A missing "expres" array gives a null adapter source, which EmojiAdapter.getCount turns
        // into an empty grid.
        JSONArray array= RequestParams.getInstance(this).getConfig().optJSONArray("expres");
        emojiAdapter=new EmojiAdapter(this, array);
        emojiGrid.setAdapter(emojiAdapter);

        final EditText commentEdit=inputBar.findViewById(R.id.comment_editText);

        final View emojiButton=inputBar.findViewById(R.id.btn_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid and the keyboard are kept mutually exclusive: closing the grid re-opens
                // the keyboard, while opening it first hides the keyboard and only shows the grid
                // 200 ms later, after the hide request has been issued.
                if(emojiGrid.getVisibility()== View.VISIBLE){
                    emojiGrid.setVisibility(View.GONE);
                    emojiButton.setBackgroundResource(R.drawable.diary_emoji_selector);

                    DialogUtils.showSoftInput(DiaryDetailActivity.this);
                }else{
                    DialogUtils.hideSoftInput(DiaryDetailActivity.this);
                    emojiButton.setBackgroundResource(R.drawable.diary_softkeybord_selector);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            emojiGrid.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        });
        // Tapping the text field brings the keyboard up, so the grid is hidden and the button goes
        // back to its emoji icon to keep the toggle state consistent.
        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiGrid.setVisibility(View.GONE);
                emojiButton.setBackgroundResource(R.drawable.diary_emoji_selector);
            }
        });
        final View replyButton=inputBar.findViewById(R.id.btn_reply);

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the diary-reply switch is off and userType is 2, only a notice is shown and
                // nothing is sent.
                if(!RequestParams.getInstance(context).isDiaryReplyOn() && userType == 2){
                    showMessageDialog(context.getString(R.string.account_function_close),null,null);
                }else {
                    // The per-user first-use flag is cleared and saved on the first tap, which
                    // shows only the tips dialog and returns; the comment itself is sent on a
                    // later tap.
                    FirstUse firstUse = new AppPreferenceStore().getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
                    if (firstUse.firstDiaryReply) {
                        firstUse.firstDiaryReply = false;
                        new AppPreferenceStore().saveFirstUse(context, firstUse);
                        //下面的Dialog
                        showMessageDialog(context.getString(R.string.account_function_use_tips), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {

                            }
                        }, null);
                        return;
                    }
                    // Reads the same "id" extra that onCreate stored in diaryId.
                    String id = getIntent().getStringExtra("id");
                    // Text may be empty only if an emoji is selected: empty text with no emoji
                    // shows a toast and stops, while empty text plus an emoji sends an emoji-only
                    // comment.
                    if (TextUtils.isEmpty(commentEdit.getText().toString())){
                        if (selectedEmoji == null){
                            Toast.makeText(DiaryDetailActivity.this,R.string.can_not_null,Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The loading dialog is removed in onResult2; the grid is closed now, but the
                    // text and emoji are cleared only when the comment succeeds.
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(DiaryDetailActivity.this).startTask(RequestParams.buildDiaryCommentParams(id, commentEdit.getText().toString(), selectedEmoji), DiaryDetailActivity.this);
                    emojiGrid.setVisibility(View.GONE);
                    emojiButton.setBackgroundResource(R.drawable.diary_emoji_selector);
                }
            }
        });

        changeTopView.setBottomBar(inputBar);
    }

    /**
     * Wires the comment list adapter; rows are drawn from commentArray, and the current user's own
     * comments get a separate layout.
     */
    private void setupCommentList(){
        commentListView=findViewById(R.id.comment_listview);
        // Compared case-insensitively with each comment's "user_id" to decide which layout a row
        // uses; onResult2 uses the same id to detect the diary's author.
        final String id=RequestParams.getInstance(this).getUserId3();
        commentAdapter=new BaseListAdapter() {

            // Splits the timestamp on "-" and returns "" when there are fewer than three parts.
            // For Chinese locales the year, the month and the first two characters of the third
            // part (the day, before the time) fill the user_center_ymd format. Other locales
            // reformat the whole "yyyy-MM-dd HH:mm:ss" string as "MMM dd yyyy".
            public String formatCommentDate(String s) {
                String[] sa = s.split("-");
                if (sa == null || sa.length < 3) {
                    return "";
                } else {
                    if (RequestParams.isChineseLocale(DiaryDetailActivity.this)) {
                        return String.format(getString(R.string.user_center_ymd), sa[0], sa[1], sa[2].substring(0, 2));
                    } else {
                        return DialogUtils.formatDate(s, "yyyy-MM-dd HH:mm:ss", "MMM dd yyyy");
                    }

                }
            }
            @Override
            public int getCount() {
                if(commentArray==null){
                    return 0;
                }else{
                    return commentArray.length();
                }
            }
            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                // A position holding something other than a JSON object leaves the inflated or
                // recycled view as it was.
                JSONObject jsonObject=commentArray.optJSONObject(position);

                if(convertView==null){
                    convertView=View.inflate(DiaryDetailActivity.this, R.layout.cell_diary_comment,null);
                }
                if(jsonObject==null){
                    return convertView;
                }

                View parentLayout=convertView.findViewById(R.id.parent_layout);
                View myLayout=convertView.findViewById(R.id.my_layout);

                String find_id=jsonObject.optString("user_id");
                TextView contentTextView;
                ImageView emojiImageView;
                // Own comments use my_layout on a pale background with no name line; others use
                // parent_layout on white with the sender's name. Both visibilities are set every
                // time because a recycled row may have shown the other kind.
                if(id.equalsIgnoreCase(find_id)){
                    myLayout.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FFF1D2"),3));
                    myLayout.setVisibility(View.VISIBLE);
                    parentLayout.setVisibility(View.GONE);

                    TextView textView=convertView.findViewById(R.id.date_text2);
                    textView.setText(formatCommentDate(jsonObject.optString("create_time")));
                    contentTextView=convertView.findViewById(R.id.content_text2);
                    ImageLoader2.loadWithPlaceholder(jsonObject.optString("head_img"), (ImageView) convertView.findViewById(R.id.my_header), R.drawable.user_pic_mask, R.drawable.user_pic_mask);
                    emojiImageView = convertView.findViewById(R.id.emojiImageView2);
                }else{
                    myLayout.setVisibility(View.GONE);
                    parentLayout.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FFFFFF"),3));
                    parentLayout.setVisibility(View.VISIBLE);
                    TextView textView=convertView.findViewById(R.id.date_text);
                    textView.setText(formatCommentDate(jsonObject.optString("create_time")));
                    TextView identity=convertView.findViewById(R.id.identity_text);
                    identity.setText(jsonObject.optString("name"));
                    contentTextView=convertView.findViewById(R.id.content_text);
                    ImageLoader2.loadWithPlaceholder(jsonObject.optString("head_img"), (ImageView) convertView.findViewById(R.id.parent_header), R.drawable.user_pic_mask, R.drawable.user_pic_mask);
                    emojiImageView = convertView.findViewById(R.id.emojiImageView);
                }

                // optString gives "" when "expre_img" is absent, so the emoji image is hidden;
                // visibility is set in both branches because rows are recycled.
                String expre_img = jsonObject.optString("expre_img");
                if(expre_img.equalsIgnoreCase("")){

                    emojiImageView.setVisibility(View.GONE);
                }else{
                    emojiImageView.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(expre_img, emojiImageView);
                }

                contentTextView.setText(jsonObject.optString("content"));
                // Empty content hides the text view, so an emoji-only comment shows just its
                // image.
                if(jsonObject.optString("content").equalsIgnoreCase("")){
                    contentTextView.setVisibility(View.GONE);
                }else {
                    contentTextView.setVisibility(View.VISIBLE);
                }
                return convertView;
            }

        };
        commentListView.setAdapter(commentAdapter);
    }
    @SuppressLint("StringFormatInvalid")
    private void bindDiaryRule(DiaryRule diaryRule){
        this.diaryRule=diaryRule;

        // The colour depends on both "cate_code" and "time_length"; the gallery backdrop depends
        // on "cate_code" alone.
        int color= DiaryCellFactory.getCategoryColor(this.diaryRule.getDayInfo().optString("cate_code"),this.diaryRule.getDayInfo().optInt("time_length"));
        int gID=DiaryCellFactory.getCategoryBackground(this.diaryRule.getDayInfo().optString("cate_code"));
        guideGallery.setBackgroundResource(gID);

        changeTopView.setBackgroundColor(color);
        contentView.setBackgroundColor(color);
        FrameLayout contentLayout=contentView.findViewById(R.id.layout_content);

        // Cleared first so that a refresh does not stack a second copy of every cell. Items in the
        // content list get click handlers; items in the other list are drawn as plain white cells.
        contentLayout.removeAllViews();
        for (DiaryRule.ItemInfo item:this.diaryRule.getContentList()){
            addItemView(item, true);
        }
        for (DiaryRule.ItemInfo item:this.diaryRule.getInvalibList()){
            addItemView(item, false);
        }

        imageAdapter.notifyDataSetChanged();

        findViewById(R.id.edit_reply).setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#22000000"),3));

        TextView textLabel = findViewById(R.id.text_subject);
        // The subject label is shown only when "subject_names" is non-empty.
        if(!this.diaryRule.getJS().optString("subject_names").equalsIgnoreCase("")){
            textLabel.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#22000000"),3));
            textLabel.setText(this.diaryRule.getJS().optString("subject_names"));
            textLabel.setVisibility(View.VISIBLE);
        }else{
            textLabel.setVisibility(View.GONE);
        }
        System.out.println("===dresult "+this.diaryRule.getDayInfo());

        commentArray=this.diaryRule.getCommentJson();
        commentAdapter.notifyDataSetChanged();

        EditText commentEdit = contentView.findViewById(R.id.edit_reply);
        // The first watcher shows btn_reply on any text change; nothing in this class hides it
        // again.
        commentEdit.removeTextChangedListener(replyWatcher);
        replyWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contentView.findViewById(R.id.btn_reply).setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        commentEdit.addTextChangedListener(replyWatcher);

        // A "confirm" of 1 shows the endorse button disabled with the "on" art. Otherwise a user
        // of type 3 sees it enabled with the "off" art, and all other users get the block hidden.
        // The locale picks the Chinese or English artwork.
        if (this.diaryRule.getDayInfo().optInt("confirm") == 1) {
            confirmButton.setEnabled(false);
            contentView.findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
            if(RequestParams.isChineseLocale(this)){
                confirmButton.setBackgroundResource(R.drawable.inner_endorse_on);
            }else{
                confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_on_en);
            }
        } else {
            if (RequestParams.getInstance(this).getUserType() == 3) {
                confirmButton.setEnabled(true);
                contentView.findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
                if(RequestParams.isChineseLocale(this)){
                    confirmButton.setBackgroundResource(R.drawable.inner_endorse_off);
                }else{
                    confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_off_en);
                }
            } else {
                contentView.findViewById(R.id.layout_confirm).setVisibility(View.GONE);
            }
        }

        JSONObject srcJS = this.diaryRule.getSrcJson();
        // Builds the homework-time strip from the raw source JSON.
        this.showHomeworkTimes(srcJS);

        (contentView.findViewById(R.id.layout_author)).setVisibility(View.VISIBLE);
        ImageLoader2.loadRoundedImage(this.diaryRule.getDayInfo().optString("author_headimg"),(ImageView)contentView.findViewById(R.id.image_avatar), 3);
        ((TextView)contentView.findViewById(R.id.text_author)).setText(getString(R.string.author)+this.diaryRule.getDayInfo().optString("author_name"));
        // The author line always shows; the edit line is filled only when "update_name" exists.
        // The date part before the space is split on "-" for the Chinese format, or reformatted as
        // " MMM dd yyyy" otherwise.
        if(this.diaryRule.getDayInfo().has("update_name")) {
            String string = this.diaryRule.getDayInfo().optString("update_time");
            String[] array = string.split(" ")[0].split("-");
            if(RequestParams.isChineseLocale(this)){
                ((TextView) contentView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.edit_info), this.diaryRule.getDayInfo().optString("update_name"), array[0], array[1], array[2]));
            }else {
                ((TextView) contentView.findViewById(R.id.text_date)).setText(this.diaryRule.getDayInfo().optString("update_name") + getString(R.string.edit_info) + CommonUtils.formatDate(string, "yyyy-MM-dd", " MMM dd yyyy"));
            }
        }

    }

    /**
     * Keeps only the entries of "times" whose "my" or "average" is non-zero. If none remain, the
     * strip and its two captions are left as they are. Each kept day becomes a column of small
     * segments, one segment per half unit of the value.
     */
    private void showHomeworkTimes(JSONObject srcJS){
        JSONArray srcTimes = srcJS != null ? srcJS.optJSONArray("times") : null;
        JSONArray dataArr = null;
        if(srcTimes != null && srcTimes.length() > 0){
            // keep only days with recorded time
            dataArr = new JSONArray();
            for (int i = 0; i < srcTimes.length(); i++) {
                JSONObject jo = srcTimes.optJSONObject(i);
                if (jo.optDouble("my", 0) != 0 || jo.optDouble("average", 0) != 0) {
                    dataArr.put(jo);
                }
            }
        }

        // A missing or empty "times", or one where every day is zero for both values, skips the
        // strip.
        if(dataArr != null && dataArr.length() >0) {

            // Effectively-final copy so the adapter and the click listener can capture it.
            final JSONArray times = dataArr;


            final HorizontalListView horizontalListView = contentView.findViewById(R.id.horizontalListView);
            horizontalListView.setAdapter(new BaseListAdapter() {
                @Override
                public int getCount() {
                    return times == null ? 0 : times.length();
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {

                    if (view == null) {
                        view = View.inflate(DiaryDetailActivity.this,
                                R.layout.listcell_homework_time, null);
                    }

                    // Both columns are emptied first because a recycled cell still holds the
                    // previous day's segments.
                    LinearLayout viewClass = (LinearLayout) ViewHolderUtil.get(view,
                            R.id.view_class);
                    viewClass.removeAllViews();
                    LinearLayout viewMy = (LinearLayout) ViewHolderUtil.get(view,
                            R.id.view_my);
                    viewMy.removeAllViews();

                    JSONObject jo = times.optJSONObject(i);
                    if (jo != null) {

                        TextView textTime = (TextView) view.findViewById(R.id.text_time);
                        String date = "";
                        try {
                            // Takes characters 8–10 and 5–7 of a "yyyy-MM-dd" date to show
                            // "dd/MM"; a missing or shorter date throws inside the try and leaves
                            // the label empty.
                            date = jo.optString("date").substring(8, 10) + "/" + jo.optString("date").substring(5, 7);
                        } catch (Exception e) {

                        }
                        textTime.setText(date);

                        // Doubling and truncating gives one segment per half unit: an average of
                        // 2.5 gives 5 segments, and 1.3 gives 2.
                        int average = (int) (jo.optDouble("average") * 2);
                        if (average > 0) {
                            for (int a = 0; a < average; a++) {
                                View v = View.inflate(DiaryDetailActivity.this,
                                        R.layout.item_homework_time, null);
                                // The first 7 class segments use the lighter colour and any beyond
                                // 7 the darker one; for example, 9 segments give 7 light and 2
                                // dark.
                                int color = a < 7 ? Color.parseColor("#9FFFEE") : Color.parseColor("#19FFDC");
                                v.findViewById(R.id.num_view).setBackgroundColor(color);
                                viewClass.addView(v);
                            }
                        }

                        int my = (int) (jo.optDouble("my") * 2);
                        if (my > 0) {
                            for (int a = 0; a < my; a++) {
                                View v = View.inflate(DiaryDetailActivity.this,
                                        R.layout.item_homework_time, null);
                                int color = Color.WHITE;
                                // Own segments are white unless there are more than 7, in which
                                // case the first my−7 are tinted. For example, my = 4.5 gives 9
                                // segments: 2 tinted, then 7 white.
                                if (my > 7) {
                                    if (a < my - 7) {
                                        color = Color.parseColor("#FFD3DD");
                                    }
                                }
                                v.findViewById(R.id.num_view).setBackgroundColor(color);
                                viewMy.addView(v);
                            }
                        }
                    }
                    return view;
                }
            });
            // The popup title is the "stitle" of the first detail cell whose "cell_type" string is
            // "15"; with no such cell, tapping a day shows nothing.
            horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    JSONObject jo = times.optJSONObject(i);
                    if (jo != null) {
                        JSONObject cellJS = null;
                        JSONObject detail = diaryRule.getSrcJson().optJSONObject("detail");
                        if (detail != null) {
                            JSONArray array = detail.optJSONArray("cell");
                            if (array != null && array.length() > 0) {
                                for (int a = 0; a < array.length(); a++) {
                                    JSONObject obj = array.optJSONObject(a);
                                    if (obj != null && obj.optString("cell_type").equalsIgnoreCase("15")) {
                                        cellJS = obj;
                                        break;
                                    }
                                }
                            }
                        }

                        if (cellJS != null) {
                            String title = cellJS != null ? cellJS.optString("stitle") : "";
                            new DiaryDetailActivity.HomeworkPopup(DiaryDetailActivity.this).showPopup(horizontalListView, title, jo.optString("my"), jo.optString("average"));
                        }
                    }

                }
            });
            // Asks for the furthest possible offset so the strip opens at the end of the array, on
            // the last days.
            horizontalListView.scrollToX(Integer.MAX_VALUE);
            horizontalListView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.progressText1).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.progressText2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Small tooltip for one day's values, anchored over the homework strip; each tap creates a new
     * instance.
     */
    class HomeworkPopup{

        Context context;
        PopupWindow popup;
        public HomeworkPopup(Context _context){
            context = _context;
        }

        private void showPopup(View view, String title, String time, String classTime){
            View v = View.inflate(context, R.layout.pop_view_homework_num, null);
            v.setBackground(DrawableUtils.createRoundDrawable(DiaryDetailActivity.this.context, Color.parseColor("#80000000"),3));
            ((TextView) v.findViewById(R.id.textNum)).setText(title);
            ((TextView) v.findViewById(R.id.textTime)).setText(time);
            ((TextView) v.findViewById(R.id.textClassNum)).setText(classTime);

            // The popup is 110 dp wide. The x offset width/2 − w/2 centres it on a screen-wide
            // anchor. The y offset lifts it from the anchor's bottom to its top and then half the
            // popup width higher. For example, on a 1080 px screen with w = 330 px, x is 375 and y
            // is −height − 165.
            int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int w = DensityUtils.dp2px(context, 110);
            popup = new PopupWindow(v, w, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable, with a background and outside touch enabled, so a tap outside the popup
            // closes it.
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            // Showing a window for an activity that is finishing would fail, so the popup is
            // skipped then.
            if(DiaryDetailActivity.this != null && !DiaryDetailActivity.this.isFinishing()){
                popup.showAsDropDown(view, width/2 - w/2, -view.getHeight() - w/2);
                // Closes itself after 3 s unless it has already been dismissed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(popup != null && popup.isShowing()){
                            popup.dismiss();
                        }

                    }
                }, 3000);
            }

        }
    }
    /**
     * Does nothing for a null argument. With no "cell_data" the dialog is built but never shown.
     * Each of the four detail rows appears only when its field is non-empty, and if all four are
     * empty the lower panel is hidden.
     */
    private void showAchievementDialog(JSONObject js){
        if (js != null) {
            View v = View.inflate(this, R.layout.dialog_diary_achievement, null);
            final ContentDialog dialog = new ContentDialog(this, v);
            dialog.setCanceledOnTouchOutside(false);
            v.findViewById(R.id.top_layout).setBackground(DrawableUtils.
                    createDrawable(Color.WHITE, DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.TOP_ALL)));
            v.findViewById(R.id.content_layout).setBackground(DrawableUtils.
                    createDrawable(Color.parseColor("#FFFAC7"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
            v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

            ((TextView) v.findViewById(R.id.tv_title)).setText(js.optString("mtitle"));
            ((TextView) v.findViewById(R.id.tv_stitle)).setText(js.optString("stitle"));

            JSONObject jsCell = js.optJSONObject("cell_data");
            if (jsCell != null) {

                ImageLoader2.loadImage(jsCell.optString("prize_url"), (ImageView) v.findViewById(R.id.imageView));


                TextView txtCate1 = (TextView) v.findViewById(R.id.tv_type_hint);
                TextView txtCate2 = (TextView) v.findViewById(R.id.tv_type_value);
                if(!jsCell.optString("cate_name").equalsIgnoreCase("")){
                    txtCate1.setVisibility(View.VISIBLE);
                    txtCate2.setVisibility(View.VISIBLE);
                    txtCate2.setText(jsCell.optString("cate_name"));
                }

                TextView txtOrg1 = (TextView) v.findViewById(R.id.tv_org_hint);
                TextView txtOrg2 = (TextView) v.findViewById(R.id.tv_org_value);
                if(!jsCell.optString("org").equalsIgnoreCase("")){
                    txtOrg1.setVisibility(View.VISIBLE);
                    txtOrg2.setVisibility(View.VISIBLE);
                    txtOrg2.setText(jsCell.optString("org"));
                }

                TextView txtDate1 = (TextView) v.findViewById(R.id.tv_date_hint);
                TextView txtDate2 = (TextView) v.findViewById(R.id.tv_date_value);
                if(!jsCell.optString("date").equalsIgnoreCase("")){
                    txtDate1.setVisibility(View.VISIBLE);
                    txtDate2.setVisibility(View.VISIBLE);
                    txtDate2.setText(jsCell.optString("date"));
                }

                TextView txtAbility1 = (TextView) v.findViewById(R.id.tv_ability_hint);
                TextView txtAbility2 = (TextView) v.findViewById(R.id.tv_ability_value);
                if(!jsCell.optString("ability_names").equalsIgnoreCase("")){
                    txtAbility1.setVisibility(View.VISIBLE);
                    txtAbility2.setVisibility(View.VISIBLE);
                    txtAbility2.setText(jsCell.optString("ability_names"));
                }

                if(jsCell.optString("cate_name").equalsIgnoreCase("") && jsCell.optString("org").equalsIgnoreCase("") && jsCell.optString("date").equalsIgnoreCase("") && jsCell.optString("ability_names").equalsIgnoreCase("")){
                    v.findViewById(R.id.content_layout).setVisibility(View.GONE);
                }

                // "status" 1, 2 and 3 each get their own label and colour; 0, a missing value or
                // any other number hides the badge.
                int status = jsCell.optInt("status");
                TextView textView = (TextView) v.findViewById(R.id.tv_approval);
                switch (status) {
                    case 0:
                        textView.setVisibility(View.GONE);
                        break;
                    case 1:
                        textView.setText(getString(R.string.record_sign2));
                        textView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#3878DE"), 3));
                        break;
                    case 2:
                        textView.setText(getString(R.string.diary_sign2));
                        textView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E88A2D"), 3));
                        break;
                    case 3:
                        textView.setText(getString(R.string.record_sign3));
                        textView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E84F88"), 3));
                        break;
                    default:
                        textView.setVisibility(View.GONE);
                        break;
                }

                dialog.showDialog();
            }
        }
    }

    /**
     * Same title and four optional rows as the achievement dialog, without the image, the status
     * badge or the hiding of an all-empty panel; the dialog is shown only when "cell_data" exists.
     */
    private void showActivityDialog(JSONObject js){

        View v = View.inflate(this, R.layout.dialog_diary_activity, null);
        final ContentDialog dialog = new ContentDialog(this, v);
        v.findViewById(R.id.top_layout).setBackground(DrawableUtils.
                createDrawable(Color.WHITE, DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.TOP_ALL)));
        v.findViewById(R.id.content_layout).setBackground(DrawableUtils.
                createDrawable(Color.parseColor("#F3E6F7"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) v.findViewById(R.id.tv_title)).setText(js.optString("mtitle"));
        ((TextView) v.findViewById(R.id.tv_stitle)).setText(js.optString("stitle"));

        v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        JSONObject jsCell = js.optJSONObject("cell_data");
        if (jsCell != null) {
            TextView txtCate1 = (TextView) v.findViewById(R.id.tv_type_hint);
            TextView txtCate2 = (TextView) v.findViewById(R.id.tv_type_value);
            if(!jsCell.optString("cate_name").equalsIgnoreCase("")){
                txtCate1.setVisibility(View.VISIBLE);
                txtCate2.setVisibility(View.VISIBLE);
                txtCate2.setText(jsCell.optString("cate_name"));
            }

            TextView txtOrg1 = (TextView) v.findViewById(R.id.tv_org_hint);
            TextView txtOrg2 = (TextView) v.findViewById(R.id.tv_org_value);
            if(!jsCell.optString("org").equalsIgnoreCase("")){
                txtOrg1.setVisibility(View.VISIBLE);
                txtOrg2.setVisibility(View.VISIBLE);
                txtOrg2.setText(jsCell.optString("org"));
            }

            TextView txtDate1 = (TextView) v.findViewById(R.id.tv_date_hint);
            TextView txtDate2 = (TextView) v.findViewById(R.id.tv_date_value);
            if(!jsCell.optString("date").equalsIgnoreCase("")){
                txtDate1.setVisibility(View.VISIBLE);
                txtDate2.setVisibility(View.VISIBLE);
                txtDate2.setText(jsCell.optString("date"));
            }

            TextView txtAbility1 = (TextView) v.findViewById(R.id.tv_ability_hint);
            TextView txtAbility2 = (TextView) v.findViewById(R.id.tv_ability_value);
            if(!jsCell.optString("ability_names").equalsIgnoreCase("")){
                txtAbility1.setVisibility(View.VISIBLE);
                txtAbility2.setVisibility(View.VISIBLE);
                txtAbility2.setText(jsCell.optString("ability_names"));
            }

            dialog.showDialog();
        }
    }

    /**
     * Edit opens AddNewActivity with the diary JSON as the "data" extra. Delete asks for
     * confirmation and then sends a delete request for diaryId; its result posts an update event
     * and closes this screen in onResult2.
     */
    private void showEditMenu(){
        if(editDialog == null){
            editDialog = new PictureDialog(this, R.layout.dialog_edit);
            editDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int id) {
                    switch (id){
                        case R.id.btn_edit:
                            if(diaryRule != null && diaryRule.getJS() != null){
                                Intent intent = new Intent(DiaryDetailActivity.this, AddNewActivity.class);
                                intent.putExtra("data", diaryRule.getJS().toString());
                                startActivity(intent);
                            }
                            break;
                        case R.id.btn_del:
                            showMessageDialog(getString(R.string.message_delete_diary), new MsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    showLoading(DIALOG_LOADING);
                                    RequestParams.getInstance(DiaryDetailActivity.this).startTask(RequestParams.buildDiaryDeleteParams(diaryId), DiaryDetailActivity.this);
                                }
                            }, new MsgDialog.CancelListener() {
                                @Override
                                public void onClick() {

                                }
                            });
                            break;
                        case R.id.btn_cancel:
                            editDialog.dismissDialog();
                            break;
                    }
                }
            });
        }
        editDialog.showDialog();
    }

    /**
     * Needs both a bound diary and a current user, otherwise it returns silently. The title
     * combines the user's name with "cate_name". The text is the "mtitle" of the first cell of
     * type 13. The link is the short-link base followed by the Base64 of the day's "id". The first
     * image is attached when there is one, and nothing is shared when the source JSON is null.
     */
    private void shareDiary(){
        RequestParams params = RequestParams.getInstance(this);
        JSONObject obj = params.getCurrentUser();
        if(diaryRule == null || obj == null){
            return;
        }
        ShareDialog shareDialog = new ShareDialog(this);
        if(diaryRule.getDayInfo().has("cate_name")){
            shareDialog.setShareTitle(getString(R.string.share_to_title, obj.optString("name"), diaryRule.getDayInfo().optString("cate_name")));
        }

        String id = "";
        if(diaryRule.getDayInfo().has("id")){
            id = diaryRule.getDayInfo().optString("id");
        }

        shareDialog.setDiaryRule(detailRule);

        JSONObject js = diaryRule.getSrcJson();
        if(js != null){
            JSONArray jsArray = null;
            if(js != null && js.optJSONObject("detail") != null){
                jsArray = js.optJSONObject("detail").optJSONArray("cell");
            }
            String mTitle = "";
            if(jsArray != null && jsArray.length() > 0){
                for (int i = 0;i<jsArray.length();i++){
                    JSONObject jo = jsArray.optJSONObject(i);
                    if(jo != null && jo.optInt("cell_type") == 13){
                        mTitle = jo.optString("mtitle");
                        break;
                    }
                }
            }
            shareDialog.setShareContent(mTitle);

            String url = AppConfig.shortLinkBaseUrl + Base64.encodeToString(id.getBytes(), Base64.DEFAULT);
            if(diaryRule.getDayInfo().has("imgs")){
                JSONArray imgs = diaryRule.getDayInfo().optJSONArray("imgs");
                if(imgs != null && imgs.length() > 0){
                    shareDialog.setShareImage(imgs.optString(0));
                }
            }
            shareDialog.setShareUrl(url);
            shareDialog.share();
        }
    }

    /**
     * Shows the teacher-comment cell inside a dialog. Its main layout is switched to wrap its
     * content, with a 15 dp top margin and at least 110 dp of height, so the text is not cut to
     * the cell's fixed size.
     */
    private void showTeacherComment(JSONObject js){
        View view = View.inflate(this, R.layout.cell_diary_teacher_comment, null);
        DiaryCellFactory.bindTeacherCommentCell(this, js, view, false);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.comment_main_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.topMargin = DensityUtils.dp2px(this, 15);
        layout.setMinimumHeight(DensityUtils.dp2px(this, 110));
        final ContentDialog dialog = new ContentDialog(this, view);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.showDialog();
    }

    /**
     * Builds the screen in a fixed order. changeTopView comes first, since contentView, navBar and
     * the input bar are attached to it. Then come the gallery, the listeners and the endorse
     * button. The comment list is set up last. No data is bound here; that happens when the detail
     * result arrives.
     */
    private void initView(){
        changeTopView = new ChangeTopView(this);
        changeTopView.setBackgroundColor(Color.parseColor("#EDEDED"));
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_layout);
        frameLayout.addView(changeTopView);

        contentView = (ViewGroup) View.inflate(this, R.layout.content_diary_detail, null);
        changeTopView.setContent(contentView);
        changeTopView.setHorizontalMoveAble(true);

        navBar = View.inflate(this, R.layout.navbar_diary, null);
        // The bar is made status-bar height taller and padded by the same amount, so its 45 dp of
        // controls sit below the status bar.
        int height = ScreenUtils.getStatusBarHeight(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 45) + height);
        navBar.setLayoutParams(layoutParams);
        navBar.setPadding(0, height, 0, 0);
        changeTopView.setTopBar(navBar);

        JSONObject user = RequestParams.getInstance(this).getCurrentUser();
        if(user != null){((TextView)navBar.findViewById(R.id.diary_navbar_title)).setText(user.optString("name"));}

        setupInputBar();

        navBar.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiaryDetailActivity.this.finish();
            }
        });
        if(RequestParams.getInstance(this).getUserType() == 2){
            navBar.findViewById(R.id.btn_edit).setVisibility(View.GONE);
        }

        // The edit button starts hidden for every user; onResult2 reveals it after the detail
        // loads, for the master account or the diary's author.
        navBar.findViewById(R.id.btn_edit).setVisibility(View.GONE);
        navBar.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditMenu();
            }
        });

        navBar.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDiary();
            }
        });

        guideGallery = (GuideGallery) contentView.findViewById(R.id.guideGallery);
        guideGallery.setupIndicator(R.drawable.bg_point_p,R.drawable.bg_point_n,DensityUtils.dp2px(this, 8),DensityUtils.dp2px(this, 8),DensityUtils.dp2px(this, 10));
        // The page indicator is placed at the bottom-right of the gallery, 17 dp from the right
        // edge and 33 dp from the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        params.rightMargin = DensityUtils.dp2px(this, 17);
        params.bottomMargin = DensityUtils.dp2px(this, 33);
        guideGallery.setGuideLayoutParams(params);

        // Each call creates a fresh centre-cropped ImageView and loads the image URL at index i
        // from "imgs"; convertView is not reused.
        imageAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if(diaryRule == null || diaryRule.getDayInfo() == null || !diaryRule.getDayInfo().has("imgs")){
                    return 0;
                }

                JSONArray array = diaryRule.getDayInfo().optJSONArray("imgs");
                if(array == null){
                    return 0;
                }else{
                    return array.length();
                }
            }
            @Override
            public Object getItem(int i) {
                return null;
            }
            @Override
            public long getItemId(int i) {
                return 0;
            }
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ImageView imageView = new ImageView(DiaryDetailActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                ImageLoader2.loadImage(diaryRule.getDayInfo().optJSONArray("imgs").optString(i), imageView);
                return imageView;
            }
        };
        guideGallery.setAdapter(imageAdapter);
        // Opens the full-screen viewer at the tapped index with the whole image array, so the user
        // can swipe through all of them.
        guideGallery.getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                JSONArray array = diaryRule.getDayInfo().optJSONArray("imgs");
                if(array != null && array.length() > 0){
                    ImageViewerPopup viewerPopup = new ImageViewerPopup(DiaryDetailActivity.this, i);
                    viewerPopup.setUrlArray(array);
                    viewerPopup.show(view);
                }
            }
        });
        changeTopView.setOnListener(new ChangeTopView.TopViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh re-requests without the loading dialog; onResult2 stops the
                // refresh indicator.
                RequestParams.getInstance(DiaryDetailActivity.this).startTask(RequestParams.buildDiaryDetailParams(diaryId), DiaryDetailActivity.this);
            }
            @Override
            public void onTopBarTransparent() {
                // The transparent state uses the light icon set and the round backdrops; the
                // opaque state switches to the dark icons and hides the backdrops.
                navBar.findViewById(R.id.layout_top).setBackgroundColor(Color.TRANSPARENT);
                navBar.findViewById(R.id.icon_back).setBackgroundResource(R.drawable.btn_icon_prev_w);
                navBar.findViewById(R.id.icon_edit).setBackgroundResource(R.drawable.btn_icon_edit_w);
                navBar.findViewById(R.id.icon_share).setBackgroundResource(R.drawable.btn_icon_share_w);

                navBar.findViewById(R.id.icon_round_l).setVisibility(View.VISIBLE);
                navBar.findViewById(R.id.icon_round_r).setVisibility(View.VISIBLE);
                navBar.findViewById(R.id.icon_round_r1).setVisibility(View.VISIBLE);
            }
            @Override
            public void onTopBarOpaque() {
                navBar.findViewById(R.id.layout_top).setBackgroundColor(Color.parseColor("#ddfffafa"));
                navBar.findViewById(R.id.icon_back).setBackgroundResource(R.drawable.btn_icon_prev_b);
                navBar.findViewById(R.id.icon_edit).setBackgroundResource(R.drawable.btn_icon_edit_b);
                navBar.findViewById(R.id.icon_share).setBackgroundResource(R.drawable.btn_icon_share_b);

                navBar.findViewById(R.id.icon_round_l).setVisibility(View.GONE);
                navBar.findViewById(R.id.icon_round_r).setVisibility(View.GONE);
                navBar.findViewById(R.id.icon_round_r1).setVisibility(View.GONE);
            }
        });

        confirmButton = contentView.findViewById(R.id.btn_confirm);
        // Non-Chinese locales start with the English "off" artwork; bindDiaryRule sets the final
        // art once data arrives.
        if(!RequestParams.isChineseLocale(this)){
            confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_off_en);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the master account sends the confirm request; everyone else gets a notice
                // text.
                if(RequestParams.getInstance(DiaryDetailActivity.this).isMaster()){
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(DiaryDetailActivity.this).startTask(RequestParams.buildDiaryConfirmParams(diaryId), DiaryDetailActivity.this);
                }else{
                    openNoticeLink(getString(R.string.notice_main_parent_tip2));
                }
            }
        });

        setupCommentList();
    }

    @Override
    @SuppressLint("StringFormatMatches")
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);

        removeDialog(DIALOG_LOADING);
        changeTopView.setRefreshing(false);
        if(obj instanceof Error){
            openNoticeLink(((Error) obj).getMessage());
            return;
        }
        switch (taskType){
            case TaskType_DiaryComment:
                // After a successful comment the emoji choice and text are cleared, the grid's
                // check marks redraw, and the detail is fetched again so the new comment appears.
                selectedEmoji = null;
                if(emojiAdapter != null){
                    emojiAdapter.notifyDataSetChanged();
                }
                ((EditText) findViewById(R.id.comment_editText)).setText("");
                RequestParams.getInstance(this).startTask(RequestParams.buildDiaryDetailParams(diaryId), this);
                DialogUtils.hideSoftInput(DiaryDetailActivity.this);
                break;
            case TaskType_DiaryDetail:
                // Binds first so diaryRule is set, then unhides the edit button for the master
                // account or when "author_user_id" equals the current user id.
                if(obj instanceof DiaryRule){
                    bindDiaryRule((DiaryRule) obj);
                    detailRule = (DiaryRule)obj;
                    if(diaryRule == null){
                        return;
                    }
                    RequestParams params = RequestParams.getInstance(this);
                    String authID = diaryRule.getJS().optString("author_user_id");
                    if(params.isMaster() || authID.equals(params.getUserId3())){
                        navBar.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
                    }
                }
                break;
            case TaskType_DiaryDelete:
                // Posts an update event before finishing so that other listeners can react to the
                // deletion.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Diary, obj));
                finish();
                break;
            case TaskType_DiaryConfirm:
                // The endorse button is disabled and switched to the "on" art in the matching
                // locale, matching what a later bind of a confirmed diary would show.
                confirmButton.setEnabled(false);
                if(RequestParams.isChineseLocale(this)){
                    confirmButton.setBackgroundResource(R.drawable.inner_endorse_on);
                }else{
                    confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_on_en);
                }
                break;
        }
    }

    /**
     * initView must run before the first request, because the result handler and bindDiaryRule use
     * the views it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_detail);
        setTopViewVisible(false);

        initView();

        diaryId = getIntent().getStringExtra("id");
        RequestParams.getInstance(this).startTask(RequestParams.buildDiaryDetailParams(diaryId), this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        // Another screen's update event triggers a reload with the refresh indicator shown; other
        // event types are left to the base class.
        if(eventMessage.type == EventType.Event_Update_DiaryDetails){
            changeTopView.setRefreshing(true);
            RequestParams.getInstance(this).startTask(RequestParams.buildDiaryDetailParams(diaryId), this);
        }
    }

    /**
     * Places one cell at absolute coordinates: the item's x and y become the left and top margins
     * in the content frame, sized width × height. Real cells get a click action chosen by
     * "cell_type": 13 opens a text dialog, 16 the activity dialog, 17 the achievement dialog, 18
     * the teacher comment, and 19 the image viewer. Other types get none, and non-auto items
     * become white cells.
     */
    public void addItemView(DiaryRule.ItemInfo itemInfo, boolean autoListener){
        FrameLayout frameLayout = (FrameLayout)contentView.findViewById(R.id.layout_content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemInfo.width, itemInfo.height);
        layoutParams.leftMargin = itemInfo.x;
        layoutParams.topMargin = itemInfo.y;
        View view;
        if(autoListener){
            view = DiaryCellFactory.createCell(this, itemInfo.jsObj);
            switch (itemInfo.jsObj.optInt("cell_type")){
                case 13:
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            View v = View.inflate(DiaryDetailActivity.this, R.layout.dialog_diary_detail, null);
                            ((TextView)v.findViewById(R.id.text_content)).setLayoutParams(new FrameLayout.LayoutParams(contentView.getWidth(),
                                    contentView.getHeight()));
                            final ContentDialog dialog = new ContentDialog(DiaryDetailActivity.this, v);
                            dialog.setCanceledOnTouchOutside(false);
                            ((TextView)v.findViewById(R.id.text_content)).setText(itemInfo.jsObj.optString("mtitle"));
                            v.findViewById(R.id.btn_cross).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.showDialog();
                        }
                    });
                    break;
                case 14:
                    // Type 14 registers a listener that does nothing, so the cell is clickable but
                    // a tap has no effect.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    break;
                case 16:
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showActivityDialog(itemInfo.jsObj);
                        }
                    });
                    break;
                case 17:
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAchievementDialog(itemInfo.jsObj);
                        }
                    });
                    break;
                case 18:
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showTeacherComment(itemInfo.jsObj);
                        }
                    });
                    break;
                case 19:
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without "cell_data" the tap does nothing; otherwise its "img" opens
                            // alone in the viewer at index 0.
                            JSONObject cell_data = itemInfo.jsObj.optJSONObject("cell_data");
                            if(cell_data != null){
                                ImageViewerPopup viewerPopup = new ImageViewerPopup(DiaryDetailActivity.this, 0);
                                viewerPopup.setUrl(cell_data.optString("img"));
                                viewerPopup.show(view);
                            }
                        }
                    });
                    break;
            }
        }else{
            view = DiaryCellFactory.createWhiteCell(this);
        }
        frameLayout.addView(view, layoutParams);
    }
}

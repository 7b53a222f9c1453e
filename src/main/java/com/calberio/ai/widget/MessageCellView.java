/*
 * Renders one message record into a reusable list cell: a JSONObject carrying "item", "time",
 * "data_type", "level", "is_read" and "push_ext". addCellView builds the content frame and an
 * overlay view with id layoutId; bindItem then looks up both. bindItem first resets every optional
 * section, then styles the cell by "level" and fills it by "data_type": notice, group message,
 * homework, calendar, diary, attendance or comment card, and payment. It then attaches click
 * handlers that open detail screens. The item and push_ext of the record last bound are kept in
 * fields, which the package's listener and callback classes read through getItem2 and getPushExt
 * at click time.
 */
package com.calberio.ai.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.agenda.HomeWorkActivity;
import com.calberio.ai.attendance.AttendanceActivity;
import com.calberio.ai.attendance.StudentProfileActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.tim.IMUserListActivity;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ExpandableLayout;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.GuideGallery;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is reused for many records, so every visibility, text and background that one data
 * type changes must be reset before another type is bound.
 */
public class MessageCellView extends BaseCellHolder {
    public static final int REQUEST_CODE_SECOND = 1002;
    public static final int REQUEST_CODE_THIRD = 1003;
    /**
     * Handed to the image gallery in bindItem through GuideGallery.setPager.
     */
    ScrollViewPager pager;
    private String timeText;
    private String titleText;
    private String numberText;
    /**
     * The "item" object of the record last bound, replaced by an empty JSONObject when the record
     * has none. Listener classes read it through getItem2 when a tap happens, not when the cell is
     * bound.
     */
    private JSONObject item;
    /**
     * Like item, this is never null after bindItem. The pay button reads it through getPushExt
     * when tapped.
     */
    private JSONObject pushExt;
    JSONObject detailJson;
    View contentView;
    /**
     * The dialog id shared by MeetingJoinClickListener, which shows the loading dialog, and both
     * meeting callbacks, which remove it. The values must match for the dialog to close.
     */
    public static final int PROGRESS_DIALOG_ID = 1000;
    String mode = "1";
    /**
     * Assigned as the id of the overlay ImageView in addCellView and looked up in bindItem to hide
     * or show that overlay.
     */
    int layoutId = 11111111;
    /**
     * Compared with R.layout.listcell_msg_type1. In addCellView it decides whether the content is
     * wrapped in an extra type1 layout, and in bindItem whether the first row hides its overlay.
     */
    int layoutRes;
    private Dialog dialog;
    Fragment fragment;
    Fragment parentFragment;
    /**
     * Weekday names indexed by CommonUtils.getDayOfWeekFromString when the date header is built,
     * so the array must cover every index that method returns.
     */
    String[] weeks;
    JSONObject extraJson;
    private EditText inputEdit;
    JSONArray fileArray;
    /**
     * Taken from the record's "isFromAgenda" flag; it is false when missing. It switches on the
     * group header for type 2 and the group-info click on the left area.
     */
    boolean isFromAgenda;


    /**
     * Only stores the fragments and pager and loads the weekday names. The visible structure is
     * built later by addCellView.
     */
    public MessageCellView(Context context, Fragment fragment, Fragment parentFragment, int layoutRes, ScrollViewPager pager) {
        super(context, layoutRes);
        this.layoutRes = layoutRes;
        this.fragment = fragment;
        this.parentFragment = parentFragment;
        weeks = context.getResources().getStringArray(R.array.weeks2);
        this.pager = pager;
    }

    /**
     * Picks a file-type icon by substring after lower-casing, testing in the order below so the
     * first match wins. For example, "Report.DOCX" becomes "report.docx", which contains ".doc"
     * and gets the doc icon. ".pptx" and ".xlsx" match their short forms the same way. Anything
     * unmatched, including an empty string, gets the generic file icon.
     */
    private int getFileIconRes(String ext) {

        ext = ext.toLowerCase();

        if (ext.contains(".png")) {
            return R.drawable.file_type_image;
        } else if (ext.contains(".jpg")) {
            return R.drawable.file_type_image;
        } else if (ext.contains(".doc")) {
            return R.drawable.file_type_doc;
        } else if (ext.contains(".pdf")) {
            return R.drawable.file_type_pdf;
        } else if (ext.contains(".ppt")) {
            return R.drawable.file_type_ppt;
        } else if (ext.contains(".xls")) {
            return R.drawable.file_type_xls;
        } else if (ext.contains(".mp3")) {
            return R.drawable.file_type_mp3;
        } else if (ext.contains(".mp4")) {
            return R.drawable.file_type_mp4;
        } else {
            return R.drawable.file_type_file;
        }
    }

    /**
     * Turns a length in seconds into clock text. Under one hour it uses minutes and seconds, from
     * one hour up it adds hours. For example, 125 becomes 125000 ms and formats as "02:05", and
     * 3725 formats as "01:02:05".
     */
    public static String formatDuration(int duration) {

        String formatStr;
        if (duration >= 3600) {
            formatStr = "HH:mm:ss";
        } else {
            formatStr = "mm:ss";
        }
        // DateFormat.format accepts a Number and treats it as milliseconds since the epoch, so the
        // duration is converted to milliseconds and formatted as a time of day.
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        duration = duration * 1000;
        // With the zone set to GMT, the epoch instant reads 00:00:00, so the output is the plain
        // elapsed time and not shifted by the device's local offset.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return formatter.format(duration);
    }

    /**
     * Rebuilds the attachment rows: one 60 dp row per non-null JSON entry, showing an icon chosen
     * from "ext", the name and the size. Tapping a row whose URL contains ".xls" or ".doc" opens
     * the openFile chooser. Any other URL, PDFs included, goes straight to an ACTION_VIEW intent.
     * Any exception while opening, such as no app able to handle the URI, shows the
     * invalid-address toast.
     */
    private void addFileItems(LinearLayout linkInfoLayout, JSONArray fileArray) {

        // Cleared first because the cell is reused; otherwise a rebind would append a second copy
        // of the rows.
        linkInfoLayout.removeAllViews();
        for (int i = 0; i < fileArray.length(); i++) {
            JSONObject file = fileArray.optJSONObject(i);
            if (file != null) {
                View row = View.inflate(context, R.layout.listcell_msg_extra, null);
                linkInfoLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 60)));
                row.findViewById(R.id.extea_img).setBackgroundResource(getFileIconRes(file.optString("ext")));
                ((TextView) row.findViewById(R.id.tv_extea_name)).setText(file.optString("name"));
                ((TextView) row.findViewById(R.id.tv_extea_size)).setText(file.optString("size"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            // Read when the row is tapped, from the file object captured for that
                            // row.
                            String fileUrl = file.optString("url");
                            if (fileUrl.contains(".xls") || fileUrl.contains(".doc")) {
                                openFile(fileUrl);
                            } else {
                                intent.setData(Uri.parse(fileUrl));
                                context.startActivity(intent);
                            }

                        } catch (Exception e2) {
                            // Catches everything thrown while parsing or starting, so a bad or
                            // unhandled URL only produces a toast.
                            ToastUtils.showToast(context.getString(R.string.url_invalid_address));
                            e2.printStackTrace();
                        }

                    }
                });

            }
        }
    }

    /**
     * Adds one 200 dp preview row per non-null link, with image, icon, title and shown URL. A null
     * or empty array returns before anything changes, so the layout keeps the visibility the
     * caller gave it (bindItem hides it first). Tapping a row opens the link's "vurl" field, which
     * can differ from the "url" text shown in the row.
     */
    private void addLinkItems(LinearLayout linkInfoLayout, JSONArray linkArray) {
        if (linkArray == null || linkArray.length() <= 0) {
            return;
        }
        // Made visible here, because bindItem hides this layout for every record before the
        // type-specific code runs.
        linkInfoLayout.setVisibility(View.VISIBLE);
        linkInfoLayout.removeAllViews();
        for (int i = 0; i < linkArray.length(); i++) {
            JSONObject link = linkArray.optJSONObject(i);
            if (link != null) {
                View row = View.inflate(context, R.layout.item_diary_linkinfo, null);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A failure to parse or start the view intent is logged and reported
                            // with a short "url error" toast.
                            Uri uri = Uri.parse(link.optString("vurl"));
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                ImageLoader2.loadImage(link.optString("img"), ((ImageView) row.findViewById(R.id.linkImageView)));
                ImageLoader2.loadImage(link.optString("icon"), ((ImageView) row.findViewById(R.id.view_link_icon)), 1);
                ((TextView) row.findViewById(R.id.textLinkTitle)).setText(link.optString("title"));
                ((TextView) row.findViewById(R.id.textLinkUrl)).setText(link.optString("url"));

                linkInfoLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 200)));
            }
        }
    }

    /**
     * Wraps the inflated content in a FrameLayout together with a full-size round_bg ImageView
     * given the id layoutId. For the type1 layout, the frame goes straight into itemView. For any
     * other layout, it goes inside a newly inflated type1 layout placed with a 121 dp top margin.
     * Finally, descendant focus is blocked so child views cannot take focus away from the row.
     */
    protected void addCellView(int resid) {

        View line = new ImageView(context);
        line.setBackgroundResource(R.drawable.round_bg);
        ViewGroup layout = new FrameLayout(context);
        if (layoutRes == R.layout.listcell_msg_type1) {
            // contentView is assigned here, and bindItem later sets its background by level, so
            // this method must run before bindItem.
            layout.addView(contentView = View.inflate(context, resid, null));
            line.setId(layoutId);
            // The overlay is added after the content, so it is drawn on top of it at the full size
            // of the frame.
            layout.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) itemView).addView(layout);
        } else {
            // A second copy of the type1 layout serves as the outer container for other layouts,
            // with this cell's content frame added inside it.
            ViewGroup layout1 = (ViewGroup) View.inflate(context, R.layout.listcell_msg_type1, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = DensityUtils.dpToPx(context, 121);
            layout1.setLayoutParams(layoutParams);
            layout.addView(contentView = View.inflate(context, resid, null));
            line.setId(layoutId);
            layout.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout1.addView(layout);
            ((ViewGroup) itemView).addView(layout1);
        }
        ((ViewGroup) itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public interface OnItemActionListener {
        void onItemAction(int what, JSONObject item);
    }

    /**
     * Replaces any previously set listener; only one is kept per cell.
     */
    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private OnItemActionListener actionListener;

    /**
     * Fills the cell from one record; last is the previous record and position its index in the
     * list. The steps run in order: date header, overlay, a reset of all optional views, images,
     * styling by level, content by data type, then click handlers. The handlers capture this
     * call's data, so taps act on this record. The isConsecutive flag must be true for the date
     * header to be touched at all.
     */
    public void bindItem(final JSONObject data, JSONObject last, int position, boolean shouldChangeLanguage, boolean isConsecutive) {
        // optBoolean returns false when the key is missing, so records without the flag take the
        // non-agenda layout.
        isFromAgenda = data.optBoolean("isFromAgenda");
        item = data.optJSONObject("item");
        // The record's own push_ext, which the pay button later uses.
        pushExt = data.optJSONObject("push_ext");

        // An empty object lets every later optString and optJSONObject call return defaults
        // instead of failing on a missing item. getItem2 then returns this empty object too.
        if (item == null) {
            item = new JSONObject();
        }
        if (pushExt == null) {
            pushExt = new JSONObject();
        }

        // When the record has no "time" or isConsecutive is false, the header's visibility is left
        // as the reused view last had it.
        TextView dateText = (TextView) itemView.findViewById(R.id.text_date);
        if (data.has("time") && isConsecutive) {
            // The first row, or a row with no previous record, always shows its date. The day is
            // the part of "time" before the first space, followed by the weekday name.
            if (position <= 0 || last == null) {
                String day = data.optString("time").split(" ")[0];
                itemView.findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
                dateText.setText(day + " " + weeks[CommonUtils.getDayOfWeekFromString(day)]);
            } else {
                // Later rows show the header only when their day text differs from the previous
                // record's day, ignoring case, so a run of same-day records shares one header.
                final String day = data.optString("time").split(" ")[0];
                // If the previous record has no "time", neither branch runs and the header keeps
                // its earlier visibility.
                if (last.has("time")) {
                    String lastDay = last.optString("time").split(" ")[0];
                    if (day.equalsIgnoreCase(lastDay)) {
                        itemView.findViewById(R.id.layout_date).setVisibility(View.GONE);
                    } else {
                        itemView.findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
                        dateText.setText(day + " " + weeks[CommonUtils.getDayOfWeekFromString(day)]);
                    }
                }
            }
        }


        // The overlay is made invisible, still taking its space, only on the first row of layouts
        // other than type1. Every other row shows it.
        if (layoutRes != R.layout.listcell_msg_type1 && position == 0) {
            itemView.findViewById(layoutId).setVisibility(View.INVISIBLE);
        } else {
            itemView.findViewById(layoutId).setVisibility(View.VISIBLE);
        }

        // This block resets the shared views to defaults: title and group texts cleared, padding
        // zeroed, optional sections hidden, bottom bar white. The switches below then turn on only
        // what their type needs.
        ImageView image = (ImageView) itemView.findViewById(R.id.image_logo);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TextView textTitle = (TextView) itemView.findViewById(R.id.text_title);
        textTitle.setText("");
        TextView text_is_notice_charge = (TextView) itemView.findViewById(R.id.text_is_notice_charge);
        text_is_notice_charge.setVisibility(View.GONE);
        View layoutBottom = itemView.findViewById(R.id.layout_bottom);
        layoutBottom.setVisibility(View.VISIBLE);
        layoutBottom.setBackgroundColor(Color.WHITE);
        itemView.findViewById(R.id.view_homeWork).setVisibility(View.GONE);
        View layoutLeft = itemView.findViewById(R.id.layout_left);
        layoutLeft.setVisibility(View.GONE);
        View groupMsgView = layoutLeft.findViewById(R.id.group_msg_view);
        groupMsgView.setVisibility(View.GONE);
        TextView groupMsgName = (TextView) groupMsgView.findViewById(R.id.text_group_name);
        groupMsgName.setPadding(0, 0, 0, 0);
        groupMsgName.setText("");
        TextView textGroupTime = (TextView) groupMsgView.findViewById(R.id.text_group_time);
        textGroupTime.setText("");
        textGroupTime.setPadding(0, 0, 0, 0);
        View view_homework_progress = itemView.findViewById(R.id.view_homework_progress);
        view_homework_progress.setVisibility(View.GONE);
        LinearLayout linkInfoLayout = (LinearLayout) itemView.findViewById(R.id.view_linkinfo);
        linkInfoLayout.setVisibility(View.GONE);
        LinearLayout extraLayout = (LinearLayout) itemView.findViewById(R.id.layout_extra);
        extraLayout.setVisibility(View.GONE);
        // Missing "data_type" gives 0, which matches no case below, leaving only the reset state,
        // images and level styling.
        final int diaryType = data.optInt("data_type");

        GuideGallery guideGallery = (GuideGallery) itemView.findViewById(R.id.guideGallery);
        guideGallery.setPager(pager);
        ImageView footView = (ImageView) itemView.findViewById(R.id.image_guide);
        View bottomLine = itemView.findViewById(R.id.bottom_line);
        bottomLine.setVisibility(View.VISIBLE);
        View mAddImageView = itemView.findViewById(R.id.btn_add_diary);
        // Hidden by default. Types 2, 4 and 5 reveal it below for users whose type is not 1, and
        // type 5 hides it again when it has a sender.
        mAddImageView.setVisibility(View.INVISIBLE);
        // Images are a comma-separated list in "imgs". For example, "a,b" gives two entries.
        if (item.has("imgs") && !TextUtils.isEmpty(item.optString("imgs"))) {
            // Homework (type 3) shows only a single cover image, so its bottom line is hidden.
            // Every other type gets the swipeable gallery.
            if (diaryType == 3) {
                bottomLine.setVisibility(View.GONE);
            }
            final String[] imageUrls = item.optString("imgs").split(",");
            if (diaryType != 3) {
                guideGallery.setVisibility(View.VISIBLE);
                footView.setVisibility(View.GONE);
                footView.setImageBitmap(null);
                // Page indicators use the selected and normal point drawables. The three sizes are
                // each 6 dp converted to pixels.
                guideGallery.setIndicatorStyle(R.drawable.bg_point_p, R.drawable.bg_point_n,
                        DensityUtils.dpToPx(context, 6), DensityUtils.dpToPx(context, 6), DensityUtils.dpToPx(context, 6));
                // Places the indicator row centred at the bottom of the gallery, 65 dp above its
                // lower edge.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                layoutParams.bottomMargin = DensityUtils.dpToPx(context, 65);
                guideGallery.setGuideLayoutParams(layoutParams);
                guideGallery.setSpacing(DensityUtils.dpToPx(context, 0));

                if (imageUrls.length > 1) {
                    guideGallery.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 288)));
                } else {
                    guideGallery.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 288)));
                }

                // Builds each page from the image list captured for this bind. getItem and
                // getItemId return fixed placeholders, and getView inflates a new page on every
                // call.
                guideGallery.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return imageUrls.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {

                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each URL is loaded into the page image before the code decides whether
                        // the entry is a video or a photo.
                        String url = imageUrls[position];
                        View vi = LayoutInflater.from(context).inflate(R.layout.item_message_viewpage, null);
                        vi.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        LinearLayout tagLayout = vi.findViewById(R.id.tag_layout);
                        ImageView typeImg = vi.findViewById(R.id.type_img);
                        TextView title_tv = vi.findViewById(R.id.title_tv);
                        ImageView imageView = vi.findViewById(R.id.imageView);
                        RelativeLayout maskLayout = vi.findViewById(R.id.mask_layout);
                        TextView timeTv = vi.findViewById(R.id.time_tv);
                        ImageLoader2.loadImage(url, imageView);
                        // A URL containing "?fileId" is treated as a video. It gets the video
                        // badge, a duration label, a title and tags from the item's
                        // "video_info_json".
                        if (url.contains("?fileId")) {
                            timeTv.setVisibility(View.VISIBLE);
                            typeImg.setImageResource(R.drawable.icon_msg_vod);
                            maskLayout.setVisibility(View.VISIBLE);
                            // The file id is everything after the first "=". For example,
                            // "clip?fileId=abc" gives "abc".
                            String fileId = url.substring(url.indexOf("=") + 1, url.length());
                            JSONObject videoInfo = null;
                            // The video info is parsed from the string in the currently bound item
                            // on every page build. A parse failure leaves videoInfo null, so the
                            // page shows only the badge and mask.
                            try {
                                videoInfo = new JSONObject(getItem2(MessageCellView.this).optString("video_info_json"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only a video whose id has an entry in the video info gets duration,
                            // file name and tags. Otherwise those views keep whatever text the
                            // inflated layout has.
                            if (videoInfo != null && !TextUtils.isEmpty(fileId)) {
                                JSONObject object = videoInfo.optJSONObject(fileId);
                                if (object != null) {
                                    // "duration" is in seconds and goes through formatDuration.
                                    // For example, 95 is shown as "01:35".
                                    timeTv.setText(formatDuration(object.optInt("duration")));
                                    title_tv.setText(videoInfo.optJSONObject(fileId).optString("fileName"));
                                    String key1 = "zh";
                                    String key2 = "en";
                                    String name = "name";
                                    // Tags are collected in a fixed order: phase name, course
                                    // name, each category, each unit. The locale picks the "_zh"
                                    // or "_en" keys.
                                    JSONArray tagArray = new JSONArray();
                                    try {
                                        if (RequestParams.isChineseLocale(context)) {
                                            if (!TextUtils.isEmpty(object.optString("phaseNames_" + key1))) {
                                                JSONObject jb = new JSONObject();
                                                jb.put(name, object.optString("phaseNames_" + key1));
                                                tagArray.put(jb);
                                            }
                                            if (!TextUtils.isEmpty(object.optString("courseName_" + key1))) {
                                                JSONObject jb = new JSONObject();
                                                jb.put(name, object.optString("courseName_" + key1));
                                                tagArray.put(jb);
                                            }
                                            if (!TextUtils.isEmpty(object.optString("categoryList_" + key1))) {
                                                // Category and unit fields hold JSON array text, and
                                                // each element becomes one tag. For example,
                                                // "[\"A\",\"B\"]" adds the tags A and B.
                                                JSONArray jsonArray = new JSONArray(object.optString("categoryList_" + key1));
                                                if (jsonArray.length() > 0) {
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jb = new JSONObject();
                                                        jb.put(name, jsonArray.optString(i));
                                                        tagArray.put(jb);
                                                    }
                                                }
                                            }
                                            if (!TextUtils.isEmpty(object.optString("unitList_" + key1))) {
                                                JSONArray jsonArray = new JSONArray(object.optString("unitList_" + key1));
                                                if (jsonArray.length() > 0) {
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jb = new JSONObject();
                                                        jb.put(name, jsonArray.optString(i));
                                                        tagArray.put(jb);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (!TextUtils.isEmpty(object.optString("phaseNames_" + key2))) {
                                                JSONObject jb = new JSONObject();
                                                jb.put(name, object.optString("phaseNames_" + key2));
                                                tagArray.put(jb);
                                            }
                                            if (!TextUtils.isEmpty(object.optString("courseName_" + key2))) {
                                                JSONObject jb = new JSONObject();
                                                jb.put(name, object.optString("courseName_" + key2));
                                                tagArray.put(jb);
                                            }
                                            if (!TextUtils.isEmpty(object.optString("categoryList_" + key2))) {
                                                JSONArray jsonArray = new JSONArray(object.optString("categoryList_" + key2));
                                                if (jsonArray.length() > 0) {
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jb = new JSONObject();
                                                        jb.put(name, jsonArray.optString(i));
                                                        tagArray.put(jb);
                                                    }
                                                }
                                            }
                                            if (!TextUtils.isEmpty(object.optString("unitList_" + key2))) {
                                                JSONArray jsonArray = new JSONArray(object.optString("unitList_" + key2));
                                                if (jsonArray.length() > 0) {
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jb = new JSONObject();
                                                        jb.put(name, jsonArray.optString(i));
                                                        tagArray.put(jb);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed list stops tag collection at that point, but
                                        // the tags gathered before it are still shown below.
                                        e.printStackTrace();
                                    }
                                    // The tag row is cleared before refilling, because a page can
                                    // be built more than once.
                                    tagLayout.setVisibility(View.VISIBLE);
                                    tagLayout.removeAllViews();

                                    for (int i = 0; i < tagArray.length(); i++) {
                                        TextView tv = new TextView(context);
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                                        tv.setPadding(DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1), DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1));
                                        // Each tag is a 10 dip grey label with a grey 1-width
                                        // stroke, a corner value of 2, a transparent fill and a 5
                                        // dp gap after it.
                                        tv.setBackground(DrawableUtils.createStrokeBackground(context, 2, Color.TRANSPARENT, Color.parseColor("#949494"), 1));
                                        ViewGroup.MarginLayoutParams svImgLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        svImgLayoutParam.setMargins(0, 0, DensityUtils.dpToPx(context, 5), 0);
                                        tv.setLayoutParams(svImgLayoutParam);
                                        tv.setTextColor(Color.parseColor("#949494"));
                                        tv.setText(tagArray.optJSONObject(i).optString(name));
                                        tagLayout.addView(tv);
                                    }
                                }

                            }
                        } else {
                            // Photo entries hide the video-only parts and use the class photo
                            // title.
                            timeTv.setVisibility(View.GONE);
                            maskLayout.setVisibility(View.GONE);
                            typeImg.setImageResource(R.drawable.icon_msg_picture);
                            title_tv.setText(context.getString(R.string.class_photo));
                            tagLayout.setVisibility(View.GONE);
                        }
                        return vi;
                    }
                });
                // Tapping a video page opens the player with that video's info entry as JSON text,
                // or an empty string when there is no entry. Tapping any other page opens the
                // image viewer at that position over the whole URL list.
                guideGallery.getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (imageUrls[position].contains("?fileId")) {
                            String url = imageUrls[position];
                            // Extracts the file id in the same way as the page builder: the text
                            // after the first "=".
                            String fileId = url.substring(url.indexOf("=") + 1, imageUrls[position].length());
                            JSONObject videoInfo = null;
                            try {
                                videoInfo = new JSONObject(getItem2(MessageCellView.this).optString("video_info_json"));
                                Intent intent = new Intent(context, SuperPlayerActivity.class);
                                intent.putExtra("isBackOpenWindows", false);
                                intent.putExtra("data", videoInfo.optString(fileId));
                                context.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ImageViewerPopup imageViewerPopup = new ImageViewerPopup(context, position);
                            imageViewerPopup.setUrls(imageUrls);
                            imageViewerPopup.show(view);
                        }
                    }
                });
            } else {

                // Homework shows only the first URL, in the single cover image view.
                guideGallery.setVisibility(View.GONE);
                footView.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(imageUrls[0], footView);
            }
        } else {
            // Without images, both the gallery and the cover view are hidden, so a reused cell
            // does not keep the previous record's pictures.
            guideGallery.setVisibility(View.GONE);
            footView.setVisibility(View.GONE);

        }
        // The number label is hidden for every record; no branch below shows it.
        TextView numberTv = itemView.findViewById(R.id.notice_number_tv);
        numberTv.setVisibility(View.GONE);

        // The expandable text view is reset to left-aligned black text on white and made visible.
        // Several types hide it or recolour it later.
        ExpandableLayout textContentView = (ExpandableLayout) itemView.findViewById(R.id.text_content);
        textContentView.setTextGravity(Gravity.LEFT);
        textContentView.setBackgroundColor(Color.WHITE);
        textContentView.setTextColor(Color.BLACK);
        textContentView.setVisibility(View.VISIBLE);
        // Taps on the text are forwarded to the row, so they trigger the same detail navigation as
        // tapping the cell.
        textContentView.setOnTextClickLisenter(v -> itemView.performClick());
        RelativeLayout payRelativeLayout = itemView.findViewById(R.id.pay_relativeLayout);
        payRelativeLayout.setVisibility(View.GONE);

        RelativeLayout pay_bottom_view = itemView.findViewById(R.id.pay_bottom_view);
        pay_bottom_view.setVisibility(View.GONE);
        LinearLayout listContainer = itemView.findViewById(R.id.list_cell_container);
        listContainer.setBackgroundColor(Color.WHITE);
        TextView linkSchoolText = itemView.findViewById(R.id.text_link_school);
        linkSchoolText.setVisibility(View.GONE);
        View layoutCalberioMsg = itemView.findViewById(R.id.layout_calberio_msg);
        layoutCalberioMsg.setVisibility(View.GONE);
        View layoutCalendar = itemView.findViewById(R.id.layout_calendar);
        layoutCalendar.setVisibility(View.GONE);
        // "level" controls the colours: levels 1 to 5 set the content background and a bottom bar
        // with rounded bottom corners. Any other value, including a missing one (0), leaves
        // contentView with the background from its previous bind.
        int level = data.optInt("level");


        switch (level) {
            case 1:
                // Level 1 uses a pale pink card with a white bottom bar and pink text. The other
                // levels keep the black text set above.
                contentView.setBackground(DrawableUtils.createSolidBackground(context, DiaryCellFactory.COLOR_PALE_PINK, 3));
                layoutBottom.setBackground(
                        DrawableUtils.createBackground(Color.WHITE,
                                DrawableUtils.createCornerDrawable(context,
                                        3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                textContentView.setTextColor(Color.parseColor("#F46BA2"));

                break;
            // Levels 2 and 5 produce identical styling, gold with a translucent white bar.
            case 2:
                contentView.setBackground(DrawableUtils.createSolidBackground(context, DiaryCellFactory.COLOR_GOLD, 3));
                layoutBottom.setBackground(
                        DrawableUtils.createBackground(DiaryCellFactory.COLOR_TRANSLUCENT_WHITE,
                                DrawableUtils.createCornerDrawable(context,
                                        3, DrawableUtils.CornerPosition.BOTTOM_ALL)));

                break;
            case 3:
                contentView.setBackground(DrawableUtils.createSolidBackground(context, Color.WHITE, 3));
                layoutBottom.setBackground(
                        DrawableUtils.createBackground(DiaryCellFactory.COLOR_TRANSLUCENT_WHITE,
                                DrawableUtils.createCornerDrawable(context,
                                        3, DrawableUtils.CornerPosition.BOTTOM_ALL)));

                break;
            case 4:
                contentView.setBackground(DrawableUtils.createSolidBackground(context, DiaryCellFactory.COLOR_TEAL_ALT, 3));
                layoutBottom.setBackground(
                        DrawableUtils.createBackground(DiaryCellFactory.COLOR_MINT_PALE,
                                DrawableUtils.createCornerDrawable(context,
                                        3, DrawableUtils.CornerPosition.BOTTOM_ALL)));

                break;
            case 5:
                contentView.setBackground(DrawableUtils.createSolidBackground(context, DiaryCellFactory.COLOR_GOLD, 3));
                layoutBottom.setBackground(
                        DrawableUtils.createBackground(DiaryCellFactory.COLOR_TRANSLUCENT_WHITE,
                                DrawableUtils.createCornerDrawable(context,
                                        3, DrawableUtils.CornerPosition.BOTTOM_ALL)));

                break;
        }

        // The sender is taken from "send_user" when that key exists, otherwise from "user". It can
        // be null, and each use below checks for that.
        JSONObject sender = item.has("send_user") ? item.optJSONObject("send_user") : item.optJSONObject("user");
        // The notice separator line is shown only for notices, type 1.
        if (diaryType == 1) {
            itemView.findViewById(R.id.bottom_notice_line).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bottom_notice_line).setVisibility(View.GONE);
        }

        // jitsi
        itemView.findViewById(R.id.jitsi_layout).setVisibility(View.GONE);
        itemView.findViewById(R.id.im_reply_layout).setVisibility(View.GONE);
        // Each case below only turns on and fills the sections its type needs, on top of the reset
        // state.
        switch (diaryType) {
            // Notice: the title with its number goes into the text view, the logo is hidden, and
            // important notices (important == 1) get a pale pink background.
            case 1: {

                textContentView.setTextWithTitle(item.optString("title"), item.optString("number"));
                image.setVisibility(View.GONE);
                layoutLeft.setVisibility(View.VISIBLE);
                textContentView.setBackgroundColor(item.optInt("important") == 1 ? DiaryCellFactory.COLOR_PALE_PINK : Color.WHITE);
                // The header text is the hour and minute of "time", three spaces, then the
                // sender's name when there is a sender and "status" is not "0".
                String textStr = CommonUtils.formatHourMinute(data.optString("time")) + "   ";
                if (sender != null && !item.optString("status").equalsIgnoreCase("0")) {
                    // The Chinese name is used in a Chinese locale or when the English name is
                    // empty; otherwise the English name.
                    if (RequestParams.isChineseLocale(context) || sender.optString("name_en").equalsIgnoreCase("")) {
                        textStr += String.format(context.getString(R.string.from_send_user),
                                sender.optString("name_zh"));
                    } else {
                        textStr += String.format(context.getString(R.string.from_send_user),
                                sender.optString("name_en"));
                    }
                }
                // The charge label appears only when has_charge is 1. It was hidden in the reset
                // step.
                if (item.optInt("has_charge") == 1) {
                    text_is_notice_charge.setVisibility(View.VISIBLE);
                }
                textTitle.setText(textStr);

                break;
            }
            // Types 2 and 5 share this branch, and differences are applied by checking diaryType
            // inside it.
            case 2:
            case 5: {

                // The meeting block is shown only when the item has a meeting_id and an "exp_item"
                // object. The button label, name, start, end and password all come from exp_item.
                if (item.has("meeting_id") && item.optJSONObject("exp_item") != null) {
                    JSONObject exp_item = item.optJSONObject("exp_item");
                    itemView.findViewById(R.id.jitsi_layout).setVisibility(View.VISIBLE);
                    LinearLayout jitsi_detail_btn_layout = (LinearLayout) itemView.findViewById(R.id.jitsi_detail_btn_layout);
                    LinearLayout link_jitsi_layout = (LinearLayout) itemView.findViewById(R.id.link_jitsi_layout);
                    link_jitsi_layout.setBackgroundColor(item.optInt("important") == 1 ? DiaryCellFactory.COLOR_PALE_PINK : Color.WHITE);
                    TextView linkJitsiText = (TextView) itemView.findViewById(R.id.link_jitsi);
                    linkJitsiText.setText(exp_item.optString("meeting_button_name"));
                    linkJitsiText.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#1890ff"), 2));
                    // MeetingJoinClickListener keeps exp_item for the host check but reads
                    // meeting_id from the cell's current item when tapped.
                    linkJitsiText.setOnClickListener(new MeetingJoinClickListener(this, exp_item));
                    LinearLayout jitsiDetailLayout = (LinearLayout) itemView.findViewById(R.id.jitsi_detail_layout);
                    TextView jitsi_name_tv = (TextView) itemView.findViewById(R.id.jitsi_name_tv);
                    TextView jitsi_start_date_tv = (TextView) itemView.findViewById(R.id.jitsi_start_date_tv);
                    TextView jitsi_end_date_tv = (TextView) itemView.findViewById(R.id.jitsi_end_date_tv);
                    TextView jitsi_password_tv = (TextView) itemView.findViewById(R.id.jitsi_password_tv);
                    // Each line is a localized label, a full-width colon, then the exp_item value.
                    jitsi_name_tv.setText(context.getString(R.string.metting_name) + "：" + exp_item.optString("title"));
                    jitsi_start_date_tv.setText(context.getString(R.string.metting_start_date) + "：" + exp_item.optString("start_time"));
                    jitsi_end_date_tv.setText(context.getString(R.string.metting_end_date) + "：" + exp_item.optString("end_time"));
                    jitsi_password_tv.setText(context.getString(R.string.metting_password) + "：" + exp_item.optString("pwd"));

                    TextView jitsi_detail_btn = (TextView) itemView.findViewById(R.id.jitsi_detail_btn);
                    // The detail panel's open state is stored in the item as "isJitsiDetailShow".
                    // It is written into the bound item when toggled, so later binds of that
                    // record can restore it.
                    if (item.optBoolean("isJitsiDetailShow")) {
                        jitsiDetailLayout.setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_up);
                    } else {
                        jitsiDetailLayout.setVisibility(View.GONE);
                        itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_down);
                    }
                    itemView.findViewById(R.id.jitsi_detail_btn_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles by the panel's current visibility, writes the new state into
                            // the item and swaps the arrow icon to match.
                            if (jitsiDetailLayout.getVisibility() == View.GONE) {
                                try {
                                    getItem2(MessageCellView.this).put("isJitsiDetailShow", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jitsiDetailLayout.setVisibility(View.VISIBLE);
                                itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_up);
                            } else {
                                try {
                                    getItem2(MessageCellView.this).put("isJitsiDetailShow", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jitsiDetailLayout.setVisibility(View.GONE);
                                itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_down);
                            }
                        }
                    });
                    // Opens the meeting user manual address from AppConfig in an external viewer.
                    itemView.findViewById(R.id.jitsi_desc).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = null;
                            try {
                                uri = Uri.parse(AppConfig.jitsiUserManualUrl);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show();
                            }
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    });

                } else {
                    itemView.findViewById(R.id.jitsi_layout).setVisibility(View.GONE);
                }
                // The reply section appears only when hasReply is 1. It shows the reply deadline
                // and, when there are unread replies, a blue badge with the count.
                if (item.optInt("hasReply") == 1) {
                    itemView.findViewById(R.id.im_reply_layout).setVisibility(View.VISIBLE);
                    TextView date_tv = itemView.findViewById(R.id.valid_date_tv);
                    date_tv.setText(String.format(context.getString(R.string.im_reply_before), item.optString("replyEndDate")));
                    TextView unreadnum_tv = itemView.findViewById(R.id.unreadnum_tv);
                    if (item.optInt("unReadMsgCount") > 0) {
                        unreadnum_tv.setVisibility(View.VISIBLE);
                        unreadnum_tv.setBackground(DrawableUtils.createSolidBackground(context, Color.parseColor("#1C84EC"), 20));
                        unreadnum_tv.setText(item.optInt("unReadMsgCount") + context.getString(R.string.im_reply_unread));
                    } else {
                        unreadnum_tv.setVisibility(View.GONE);
                    }
                    if (sender != null) {
                    // The conversation id is "c2c_", then the environment prefix, then the
                    // sender's id.
                    String mCurrentConversationID = "c2c_" + RequestParams.getEnvPrefix() + sender.optString("id");
                    // Looks up the chat conversation with the sender asynchronously. When it has a
                    // last message, the pin state is copied onto the sender JSON, and the chat
                    // bundle later reads it from there. If the tap comes before this finishes,
                    // hasPinned and isPinned read as false.
                    V2TIMManager.getConversationManager().getConversation(mCurrentConversationID, new V2TIMValueCallback<V2TIMConversation>() {
                        @Override
                        public void onSuccess(V2TIMConversation v2TIMConversation) {
                            if (v2TIMConversation.getLastMessage() != null) {
                                try {
                                    sender.put("isPinned", v2TIMConversation.isPinned());
                                    sender.put("hasPinned", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onError(int code, String desc) {
                            Logger.debug(desc);
                        }
                    });
                    }
                    // Tapping the reply section does nothing without a sender. Otherwise it opens
                    // either the reply user list or a one-to-one chat.
                    itemView.findViewById(R.id.im_reply_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sender == null) {
                                return;
                            }

                            // User type 2 compares against getUserId, and other types against
                            // getLoginUserId. When the sender is the current user, the list of
                            // conversations for this message opens instead of a chat.
                            String currentUserId = RequestParams.getInstance(context).getUserType() == 2 ? RequestParams.getInstance(context).getUserId() : "" + RequestParams.getInstance(context).getLoginUserId();
                            if (sender.optString("id").equals(currentUserId)) {
                                // The sender's own view lists the conversations for this message,
                                // passing its id, reply deadline and reply configuration.
                                Intent intent = new Intent(context, IMUserListActivity.class);
                                intent.putExtra("messageId", getItem2(MessageCellView.this).optString("id"));
                                intent.putExtra("replyEndDate", getItem2(MessageCellView.this).optString("replyEndDate"));
                                // The item is expected to carry a "replyConfigJson" object; it is
                                // passed on as JSON text.
                                intent.putExtra("replyConfigJson", getItem2(MessageCellView.this).optJSONObject("replyConfigJson").toString());
                                context.startActivity(intent);
                            } else {
                                // Users of type 2 whose IM is switched off get an explanatory
                                // dialog, and no chat opens.
                                if (!RequestParams.getInstance(context).isImOn() && RequestParams.getInstance(context).getUserType() == 2) {
                                    showMessageDialog(context.getString(R.string.account_im_close), null, null);
                                    return;
                                }
                                // The first-use flags are stored per login user id. The IM flag is
                                // cleared and saved before the tips dialog appears, so the tips
                                // are shown once even if the user cancels.
                                FirstUse firstUse = new AppPreferenceStore().getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
                                if (firstUse.firstIm) {
                                    firstUse.firstIm = false;
                                    new AppPreferenceStore().saveFirstUse(context, firstUse);
                                    // On first use, the chat opens only from the dialog's confirm
                                    // button.
                                    showMessageDialog(context.getString(R.string.account_function_use_tips), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            // This bundle is built the same way as the direct path
                                            // below, so any change to chat extras must be made in
                                            // both places.
                                            String chatName = RequestParams.isChineseLocale(context) || sender.optString("name_en").equalsIgnoreCase("") ? sender.optString("name_zh") : sender.optString("name_en");
                                            String chatId = RequestParams.getEnvPrefix() + sender.optString("id");
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("chatType", 1);
                                            bundle.putString("chatId", chatId);
                                            bundle.putString("chatName", chatName);
                                            bundle.putString("message_id", getItem2(MessageCellView.this).optString("id"));
                                            bundle.putInt("user_type", sender.optInt("type"));
                                            bundle.putString("user_img", sender.optString("head_img"));
                                            bundle.putString("mine_img", RequestParams.getInstance(context).getHeadImg2());
                                            bundle.putString("mine_name", RequestParams.getInstance(context).getDisplayName2());
                                            bundle.putString("user_type_name", context.getString(R.string.account_set_teacher));
                                            bundle.putInt("im_status", getItem2(MessageCellView.this).optInt("imStatus"));
                                            bundle.putString("replyEndDate", getItem2(MessageCellView.this).optString("replyEndDate"));
                                            bundle.putString("replyConfigJson", getItem2(MessageCellView.this).optJSONObject("replyConfigJson").toString());
                                            bundle.putInt("im_push", sender.optInt("im_push"));
                                            bundle.putBoolean("hasPinned", sender.optBoolean("hasPinned"));
                                            bundle.putBoolean("isPinned", sender.optBoolean("isPinned"));
                                            bundle.putInt("banStatus", getItem2(MessageCellView.this).optInt("banStatus"));
                                            bundle.putBoolean("isClose", true);
                                            // Starts the chat screen by its registered name
                                            // through TUICore, not through an Intent.
                                            TUICore.startActivity("IMC2CChatActivity", bundle);
                                        }
                                    }, null);
                                    return;
                                }

                                String chatName = RequestParams.isChineseLocale(context) || sender.optString("name_en").equalsIgnoreCase("") ? sender.optString("name_zh") : sender.optString("name_en");
                                String chatId = RequestParams.getEnvPrefix() + sender.optString("id");
                                Bundle bundle = new Bundle();
                                bundle.putInt("chatType", 1);
                                bundle.putString("chatId", chatId);
                                bundle.putString("chatName", chatName);
                                bundle.putString("message_id", getItem2(MessageCellView.this).optString("id"));
                                bundle.putInt("user_type", sender.optInt("type"));
                                bundle.putString("user_img", sender.optString("head_img"));
                                bundle.putString("mine_img", RequestParams.getInstance(context).getHeadImg2());
                                bundle.putString("mine_name", RequestParams.getInstance(context).getDisplayName2());
                                bundle.putString("user_type_name", context.getString(R.string.account_set_teacher));
                                bundle.putInt("im_status", getItem2(MessageCellView.this).optInt("imStatus"));
                                bundle.putString("replyEndDate", getItem2(MessageCellView.this).optString("replyEndDate"));
                                bundle.putString("replyConfigJson", getItem2(MessageCellView.this).optJSONObject("replyConfigJson").toString());
                                bundle.putInt("im_push", sender.optInt("im_push"));
                                bundle.putBoolean("hasPinned", sender.optBoolean("hasPinned"));
                                bundle.putBoolean("isPinned", sender.optBoolean("isPinned"));
                                bundle.putInt("banStatus", getItem2(MessageCellView.this).optInt("banStatus"));
                                bundle.putBoolean("isClose", true);
                                TUICore.startActivity("IMC2CChatActivity", bundle);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.im_reply_layout).setVisibility(View.GONE);
                }

                // The add/edit button is shown for every user type except 1.
                if (RequestParams.getInstance(context).getUserType() != 1) {
                    mAddImageView.setVisibility(View.VISIBLE);
                }

                textContentView.setText(item.optString("content"));

                if (diaryType == 2) {
                    textContentView.setBackgroundColor(item.optInt("important") == 1 ? DiaryCellFactory.COLOR_PALE_PINK : Color.WHITE);
                }

                // With a group, its logo is loaded into the hidden logo view and the title shows
                // the group name. The time line below then overwrites that title unless the agenda
                // branch runs.
                final JSONObject groups = item.optJSONObject("groups");
                if (groups != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setVisibility(View.GONE);
                    ImageLoader2.loadImage(groups.optString("logo"), image, 2);
                    textTitle.setText(groups.optString("name_zh") + context.getString(R.string.groups_info));
                }
                layoutLeft.setVisibility(View.VISIBLE);
                // Holds the sender part of the header. It stays empty without a sender and is
                // cleared again for type 5.
                String textStr = "";
                if (sender != null) {
                    if (RequestParams.isChineseLocale(context) || sender.optString("name_en").equalsIgnoreCase("")) {
                        textStr = String.format(context.getString(R.string.from_send_user), sender.optString("name_zh"));
                    } else {
                        textStr = String.format(context.getString(R.string.from_send_user), sender.optString("name_en"));
                    }
                    // Type 5 hides the edit button and logo and drops the sender text, so its
                    // header shows only the time.
                    if (diaryType == 5) {
                        mAddImageView.setVisibility(View.INVISIBLE);
                        image.setVisibility(View.GONE);
                        textStr = "";
                    }
                }
                // Type 5 text backgrounds depend only on level: pink for level 1, light blue
                // otherwise. This replaces the white set in the reset step.
                if (diaryType == 5) {
                    if (data.optInt("level") == 1) {
                        textContentView.setBackgroundColor(Color.parseColor("#FFE9F1"));
                    } else {
                        textContentView.setBackgroundColor(Color.parseColor("#EBF7FE"));
                    }
                }
                textTitle.setText(CommonUtils.formatHourMinute(data.optString("time")) + "   " + textStr);
                // The linked-school label appears only for items with is_relation "1" when the
                // user type is 1.
                if (item.optString("is_relation").equalsIgnoreCase("1") && RequestParams.getInstance(context).getUserType() == 1) {
                    linkSchoolText.setVisibility(View.VISIBLE);
                    linkSchoolText.setText(context.getString(R.string.link_school));
                }
                addLinkItems(linkInfoLayout, item.optJSONArray("linkinfo"));

                // Opened from the agenda, a type 2 message shows a group header instead of the
                // plain title. The header uses the localized group name, or the generic group
                // label when the name is empty or there is no group, with the time and sender on
                // the line below.
                if (isFromAgenda && diaryType == 2) {
                    groupMsgView.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    textTitle.setText("");
                    layoutLeft.setVisibility(View.VISIBLE);
                    groupMsgName.setVisibility(View.VISIBLE);

                    if (groups != null) {
                        if (RequestParams.isChineseLocale(context)) {
                            groupMsgName.setText(TextUtils.isEmpty(groups.optString("name_zh")) ? context.getString(R.string.groups_info)
                                    : groups.optString("name_zh"));
                        } else {
                            groupMsgName.setText(TextUtils.isEmpty(groups.optString("name_en")) ? context.getString(R.string.groups_info)
                                    : groups.optString("name_en"));
                        }
                    } else {
                        groupMsgName.setText(context.getString(R.string.groups_info));
                    }
                    textGroupTime.setVisibility(View.VISIBLE);
                    textGroupTime.setText(CommonUtils.formatHourMinute(data.optString("time")) + "   " + textStr);

                } else {
                    // In every other case the logo and group name stay hidden.
                    image.setVisibility(View.GONE);
                    groupMsgName.setVisibility(View.GONE);

                }
                // The attachments section appears only when "files" is a JSON array.
                if (item.optJSONArray("files") != null) {
                    extraLayout.setVisibility(View.VISIBLE);
                    addFileItems(extraLayout, item.optJSONArray("files"));
                }
                break;
            }

            // Homework. A missing or null "groups" gives an empty group name.
            case 3: {
                mAddImageView.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.function_icon_handbook);
                groupMsgView.setVisibility(View.VISIBLE);
                String groupName = item.optJSONObject("groups") != null ? item.optJSONObject("groups").optString("name") : "";

                itemView.findViewById(R.id.text_content).setVisibility(View.GONE);
                layoutLeft.setVisibility(View.VISIBLE);
                groupMsgName.setText(context.getString(R.string.item_title_3) + groupName);
                groupMsgName.setVisibility(View.VISIBLE);
                textGroupTime.setText(CommonUtils.formatHourMinute(data.optString("time")));
                textGroupTime.setVisibility(View.VISIBLE);

                // Homework progress appears only when homework_num is present and not "0". Name
                // and time are then indented 15 dp to make room for the count.
                if (item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))) {
                    groupMsgName.setPadding(DensityUtils.dpToPx(context, 15), 0, 0, 0);
                    textGroupTime.setPadding(DensityUtils.dpToPx(context, 15), 0, 0, 0);
                    view_homework_progress.setVisibility(View.VISIBLE);
                    TextView text_num = (TextView) view_homework_progress.findViewById(R.id.text_num);
                    text_num.setText(item.optString("homework_num"));
                }

                break;

            }
            // Calendar: the text and bottom sections are hidden and the calendar card shows the
            // title, type and time range.
            case 4: {

                if (RequestParams.getInstance(context).getUserType() != 1) {
                    mAddImageView.setVisibility(View.VISIBLE);
                }
                bottomLine.setVisibility(View.GONE);
                textContentView.setVisibility(View.GONE);
                layoutCalendar.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.GONE);
                TextView calendarTitle = (TextView) layoutCalendar.findViewById(R.id.text_calendar_title);
                calendarTitle.setText(item.optString("title"));
                TextView calendarType = (TextView) layoutCalendar.findViewById(R.id.text_calendar_type);
                calendarType.setText(item.optString("type"));
                // is_read 1 gives a white time background, and every other value a light blue one.
                if (data.optInt("is_read") == 1) {
                    layoutCalendar.findViewById(R.id.text_calendar_time).setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    layoutCalendar.findViewById(R.id.text_calendar_time).setBackgroundColor(Color.parseColor("#F5FBFF"));
                }
                String end_time = item.optString("end_time");
                TextView calendarTime = (TextView) layoutCalendar.findViewById(R.id.text_calendar_time);

                try {
                    // A range from "00:00" to "24:00" is shown as all day. Otherwise the start
                    // time, the localized "to" text and the end time are shown, with a line break
                    // before the end time outside a Chinese locale.
                    if (item.optString("start_time").equalsIgnoreCase("00:00")
                            && end_time.equalsIgnoreCase("24:00")) {
                        calendarTime.setText(context.getString(R.string.agenda_all_day));
                    } else {
                        if (RequestParams.isChineseLocale(context)) {
                            calendarTime.setText(item.optString("start_time") + context.getString(R.string.agenda_date_to)
                                    + end_time);
                        } else {
                            calendarTime.setText(item.optString("start_time") + context.getString(R.string.agenda_date_to)
                                    + "\n" + end_time);
                        }
                    }

                    // Only is_read 2 gets the blue time text; other values are grey.
                    if (data.optInt("is_read") == 2) {
                        calendarTime.setTextColor(Color.parseColor("#59A3E7"));
                    } else {
                        calendarTime.setTextColor(Color.parseColor("#898989"));
                    }

                } catch (Exception e) {

                }

                // The logo and title are set even though the bottom section holding the title is
                // hidden for this type.
                image.setImageResource(R.drawable.function_icon_calendar);
                textTitle.setText(context.getString(R.string.item_title_1));
                break;
            }
            // Diary: white text on teal, with the time as the title and the logo hidden.
            case 6: {
                layoutLeft.findViewById(R.id.image_logo).setVisibility(View.GONE);
                textTitle.setText(CommonUtils.formatHourMinute(data.optString("time")) + "   ");
                textContentView.setBackgroundColor(DiaryCellFactory.COLOR_TEAL);
                textContentView.setTextColor(DiaryCellFactory.COLOR_WHITE);
                textContentView.setText(item.optString("content"));
                break;
            }
            // Attendance (7) and comment (8) cards replace the text and bottom sections with one
            // coloured card showing the content.
            case 7:
            case 8:
                bottomLine.setVisibility(View.GONE);
                textContentView.setVisibility(View.GONE);
                layoutBottom.setVisibility(View.GONE);
                layoutCalberioMsg.setVisibility(View.VISIBLE);
                ExpandableLayout calberio_msg_title = (ExpandableLayout) layoutCalberioMsg.findViewById(R.id.calberio_msg_title);
                calberio_msg_title.setText(item.optString("content"));
                calberio_msg_title.setTextGravity(Gravity.LEFT);
                View image_calberio_right_bg = layoutCalberioMsg.findViewById(R.id.image_calberio_right_bg);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image_calberio_right_bg.getLayoutParams();
                // Type 7 uses the attendance background flush to the right edge, and type 8 the
                // comments background with a 10 dp right margin.
                if (diaryType == 7) {
                    image_calberio_right_bg.setBackgroundResource(R.drawable.card_attend_bg);
                    layoutParams.rightMargin = 0;
                } else {
                    image_calberio_right_bg.setBackgroundResource(R.drawable.card_comments);
                    layoutParams.rightMargin = DensityUtils.dpToPx(context, 10);
                }
                image_calberio_right_bg.setLayoutParams(layoutParams);
                // Level 1 gives a pink card with pink text; other levels a light blue card with
                // blue text.
                if (data.optInt("level") == 1) {
                    layoutCalberioMsg.setBackgroundColor(Color.parseColor("#FFE9F1"));
                    calberio_msg_title.setTextColor(Color.parseColor("#EF6A9A"));
                } else {
                    layoutCalberioMsg.setBackgroundColor(Color.parseColor("#EBF7FE"));
                    calberio_msg_title.setTextColor(Color.parseColor("#4A90E2"));
                }
                layoutCalberioMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // push_ext is read from this record at tap time. Without it, or with a
                        // type_code not handled below, the tap does nothing.
                        JSONObject push_ext = data.optJSONObject("push_ext");

                        if (push_ext != null) {
                            int type_code = push_ext.optInt("type_code");
                            if (type_code == 101) { //请假详情的页面
                                int leave_id = push_ext.optInt("leave_id");

                                // The leave detail page is opened in the in-app web view, with the
                                // leave id, session token and language appended as query
                                // parameters.
                                String baseUrl = AppConfig.leaveDetailUrl + "?";
                                baseUrl += "leave_id=" + leave_id;
                                baseUrl += "&token=" + RequestParams.getInstance(context).getToken();
                                baseUrl += "&Accept-Language=" + RequestParams.getInstance(context).getLanguage();

                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", baseUrl);
                                intent.putExtra("title", context.getString(R.string.leave_apply));
                                context.startActivity(intent);
                            } else if (type_code == 102) { //考勤记录详情
                                Intent intent = new Intent(new Intent(context, AttendanceActivity.class));
                                intent.putExtra("activityType", 1);
                                context.startActivity(intent);
                            } else if (type_code == 742) {
                                if (push_ext.optInt("is_delete") == 0) {
                                    JSONObject js = null;
                                    try {
                                        js = new JSONObject(push_ext.toString());
                                        // In a Chinese locale it uses name_cn. Otherwise it uses
                                        // name_en, falling back to name_cn when name_en is empty.
                                        js.put("name", RequestParams.isChineseLocale(context) ? push_ext.optString("name_cn") : push_ext.optString("name_en").equalsIgnoreCase("") ? push_ext.optString("name_cn") : push_ext.optString("name_en"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (js != null) {
                                        Intent intent = StudentProfileActivity.createIntent(context, js.toString(), "" + push_ext.optInt("stu_user_id"), 2);
                                        intent.putExtra("activityType", 1);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            // Payment: the content title replaces the text view. The amount button is labelled
            // "HK$" plus the push_ext amount and starts hidden; the pay_status branch below
            // decides whether it shows.
            case 9:
                textContentView.setVisibility(View.GONE);
                layoutBottom.setBackgroundResource(R.drawable.pay_bottom_view_bg);
                payRelativeLayout.setVisibility(View.VISIBLE);
                TextView title = itemView.findViewById(R.id.pay_content_view_title);
                title.setText(item.optString("content"));

                ImageView status_image = itemView.findViewById(R.id.pay_status_image);
                status_image.setVisibility(View.GONE);
                TextView pay_msg_bottom_time = itemView.findViewById(R.id.pay_msg_bottom_time);
                TextView buttonText = itemView.findViewById(R.id.pay_msg_bottom_button);
                buttonText.setVisibility(View.GONE);
                buttonText.setText("HK$" + pushExt.optString("amount"));
                // Reads the cell's pushExt when tapped, so it uses the record bound at that time.
                buttonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Master users of type 3 open payments, on the tab with index 3 when
                        // type_code is 105. Users of type 1 open payments at the default tab.
                        // Other users get no action.
                        if (RequestParams.getInstance(context).getUserType() == 3 && RequestParams.getInstance(context).isMaster()) {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            if (getPushExt(MessageCellView.this).optInt("type_code") == 105) {
                                intent.putExtra("currentItem", 3);
                            }
                            context.startActivity(intent);
                        } else if (RequestParams.getInstance(context).getUserType() == 1) {
                            if (!AppConfig.productionServer || AppConfig.uatMode) {
                            }
                            context.startActivity(new Intent(context, PaymentActivity.class));
                        }
                    }
                });

                // The relative "time ago" text is used only by the statuses that show a time line:
                // 2, 3, 51, 52 and 53.
                String text = CommonUtils.formatTimeAgo(context, data.optString("time"));

                // A missing pay_status reads as 0 and takes the first case.
                switch (item.optInt("pay_status")) {
                    // Status 0 shows the amount button on a pink card, with no status icon and no
                    // image gallery.
                    case 0:
                        itemView.findViewById(R.id.guideGallery).setVisibility(View.GONE);
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        layoutBottom.setVisibility(View.GONE);
                        status_image.setVisibility(View.GONE);
                        status_image.setBackgroundResource(R.drawable.icon_wait_red);
                        buttonText.setVisibility(View.VISIBLE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;
                    // Status 1 shows the wait icon on a normal card and no button.
                    case 1:
                        layoutBottom.setVisibility(View.GONE);
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        status_image.setVisibility(View.VISIBLE);
                        status_image.setBackgroundResource(R.drawable.icon_wait);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;

                    // Status 2 is the only one that keeps the regular bottom bar and line. It
                    // shows the time and the button, with no extra padding.
                    case 2:
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        pay_msg_bottom_time.setText(text);
                        buttonText.setVisibility(View.VISIBLE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style);
                        listContainer.setPadding(0, 0, 0, 0);

                        break;
                    // Statuses 3, 51 and 52 show only the time on a normal card, and 53 does the
                    // same on a pink card.
                    case 3:
                        layoutBottom.setVisibility(View.GONE);
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        pay_msg_bottom_time.setText(text);
                        buttonText.setVisibility(View.GONE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;
                    // Status 4 looks like status 0 but also shows the red wait icon.
                    case 4:
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        layoutBottom.setVisibility(View.GONE);
                        status_image.setVisibility(View.VISIBLE);
                        status_image.setBackgroundResource(R.drawable.icon_wait_red);
                        buttonText.setVisibility(View.VISIBLE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;

                    // Status 5 changes nothing, so the payment bottom view stays hidden from the
                    // reset step.
                    case 5:
                        break;
                    case 51:
                    case 52:
                        layoutBottom.setVisibility(View.GONE);
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        pay_msg_bottom_time.setText(text);
                        buttonText.setVisibility(View.GONE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;

                    case 53:
                        layoutBottom.setVisibility(View.GONE);
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        pay_msg_bottom_time.setText(text);
                        buttonText.setVisibility(View.GONE);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;
                    // Any other status shows the red wait icon on a pink card, with the button
                    // left hidden.
                    default:
                        pay_bottom_view.setVisibility(View.VISIBLE);
                        status_image.setVisibility(View.VISIBLE);
                        status_image.setBackgroundResource(R.drawable.icon_wait_red);
                        listContainer.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
                        listContainer.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
                        itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);

                        break;

                }
        }
        // item is never null at this point, so this always reads the group, if any, from the bound
        // item.
        final JSONObject groups = item == null ? null : item.optJSONObject("groups");
        // Tapping the left area opens the group information screen only for types 2 and 5 opened
        // from the agenda with a group. Other records ignore the tap.
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (diaryType == 5 || diaryType == 2) {
                    if (groups != null && isFromAgenda) {
                        Intent intent = new Intent(context, AddFragActivity.class);
                        intent.putExtra("activityType", 3);
                        intent.putExtra("isNotice", false);
                        intent.putExtra("isFromGroupInfo", true);
                        intent.putExtra("title", groups.optString("name"));
                        intent.putExtra("groupsId", groups.optInt("id"));
                        intent.putExtra("js", groups.toString());
                        context.startActivity(intent);
                    }
                }
            }
        });


        // A new popup listener is created on each bind with this record's item, type and data, so
        // editing always targets the record currently shown.
        mAddImageView.setOnClickListener(new EditPopupClickListener(this, item, diaryType, data));
        int dataTypeCheck = data.optInt("data_type");
        if ((dataTypeCheck == 1) || (dataTypeCheck == 3) || (dataTypeCheck == 6) || (dataTypeCheck == 9)) {
            textContentView.bindTouchListener();
        }

        // The row click re-reads "item" from data at tap time into a local that hides the field of
        // the same name.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject item = data.optJSONObject("item");
                int dataType = data.optInt("data_type");
                switch (dataType) {

                    // Homework opens only when the item has an "imgs" key, and the whole record is
                    // passed as JSON text.
                    case 3:
                        if (item != null && item.has("imgs")) {
                            Intent intent = new Intent(MessageCellView.this.context, HomeWorkActivity.class);
                            intent.putExtra("js", data.toString());
                            MessageCellView.this.context.startActivity(intent);
                        }
                        break;
                    // Notices store the record with RequestParams.setChannel before opening the
                    // notice detail screen, which receives no extras.
                    case 1: {
                        RequestParams.getInstance(MessageCellView.this.context).setChannel(data);
                        Intent intent = new Intent(MessageCellView.this.context, NoticeDetailActivity.class);
                        MessageCellView.this.context.startActivity(intent);
                        break;
                    }

                    // Diary detail is opened with the item's id.
                    case 6:
                        Intent intent = new Intent(MessageCellView.this.context, DiaryDetailActivity.class);
                        intent.putExtra("id", data.optJSONObject("item").optString("id"));
                        MessageCellView.this.context.startActivity(intent);
                        break;
                    // Payment messages open the notice detail only when pay_status is 1. Types 2,
                    // 4, 5, 7 and 8 do nothing on a row tap.
                    case 9:

                        if (item.optInt("pay_status") == 1) {
                            RequestParams.getInstance(MessageCellView.this.context).setChannel(data);
                            Intent intents = new Intent(MessageCellView.this.context, NoticeDetailActivity.class);
                            MessageCellView.this.context.startActivity(intents);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Lets package classes read the item of the record last bound; it is never null once bindItem
     * has run.
     */
    static JSONObject getItem2(MessageCellView cellView) {
        return cellView.item;
    }

    /**
     * Like getItem2, but for the record's push_ext, which is an empty object when the record had
     * none.
     */
    static JSONObject getPushExt(MessageCellView cellView) {
        return cellView.pushExt;
    }

    /**
     * The data argument is passed through but not used; the result is the not-supported toast.
     */
    static void callUnsupported(MessageCellView messageCellView, JSONObject data) {
        messageCellView.showUnsupported(data);
    }

    private void showUnsupported(JSONObject data) {
        ToastUtils.showToast(context.getString(R.string.not_support_funciton));
    }

    /**
     * Plays a fade-and-grow mark on the done view and marks the record as read. It runs only for
     * messages that are not important, were not sent by the current user (send_user id equal to
     * getUserId3), and have is_read 2.
     */
    protected void showReadAnimation(JSONObject data) {
        JSONObject json = data.optJSONObject("item");
        int important = 0;
        boolean isShow = false;
        if (json != null) {
            important = data.optJSONObject("item").optInt("important") == 1 ? 1 : 0;
            // Without a send_user object, the message counts as not sent by the current user.
            isShow = json.optJSONObject("send_user") != null ? json.optJSONObject("send_user").optString("id").equals(RequestParams.getInstance(context).getUserId3()) : false;
        }
        if (important == 0 && !isShow) {
            // A layout without the done view skips the animation, the request and the flag update.
            if (data.optInt("is_read") == 2) {
                View liveData = itemView.findViewById(R.id.view_msg_finish);
                if (liveData != null) {
                    Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(2500);

                    // Grows from zero to full size around the view's centre over 1.5 s, while the
                    // fade in above takes 2.5 s.
                    Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(1500);
                    // false lets each animation keep its own interpolator inside the set.
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.addAnimation(scaleAnimation);
                    liveData.setVisibility(View.VISIBLE);
                    liveData.startAnimation(animationSet);
                    // The mark-read request is sent with no callback, so its outcome is not
                    // checked here.
                    RequestParams.getInstance(context).startTask(RequestParams.buildMarkReadParams(data.optString("id")), null);

                    try {
                        // Setting is_read to 1 on the record means a later call for the same
                        // record no longer matches is_read 2, so the animation plays once.
                        data.put("is_read", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Offers two ways to open a document in a bottom menu. The first item opens the URL with any
     * app that handles ACTION_VIEW. The second uses a viewer page: the in-app web view with a PDF
     * viewer prefix for URLs containing ".pdf", otherwise an online document viewer prefix opened
     * externally. Both prefixes go through AppConfig.local, and the file URL is appended as it is.
     */
    public void openFile(String url) {

        CommonBottomMenuDialog commonBottomMenuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_notice_open_file);
        commonBottomMenuDialog.setItemSelectListener(i -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            switch (i) {
                case R.id.dialog_item1:
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    break;
                case R.id.dialog_item2:
                    if (url.contains(".pdf")) {
                        Intent mIntent = new Intent(context, BaseWebViewActivity.class);
                        mIntent.putExtra("url", com.model.AppConfig.local("https://files.schoolapp.example/pdfViewer/viewer.html?file=") + url);
                        mIntent.putExtra("isFinish", true);
                        context.startActivity(mIntent);
                    } else {
                        intent.setData(Uri.parse(com.model.AppConfig.local("http://docs.google.com/gview?embedded=true&url=") + url));
                        context.startActivity(intent);
                    }
                    break;
            }
            // The menu is dismissed after any selection, including ids that match neither case.
            commonBottomMenuDialog.dismiss();
        });
        commonBottomMenuDialog.show();
    }

    /**
     * Shows a centred message dialog, attaching each listener only when it is not null. Any
     * exception while building or showing the dialog is logged and nothing is shown.
     */
    protected void showMessageDialog(String message, MsgDialog.ConfirmListener confirmListener,
                                     MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null, message);
            if (confirmListener != null) {
                msgDialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

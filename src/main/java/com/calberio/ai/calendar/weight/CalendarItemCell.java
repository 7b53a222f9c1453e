/*
 * Binds one calendar entry from a JSON array into a card view, in one of three display modes set
 * through setDisplayMode. The normal and date-header modes colour a status badge and the time
 * texts from "progress". Date-header mode then replaces the badge text with the entry's date.
 * Detail mode uses fixed grey styling and picks its labels from "repeatType". After the
 * mode-specific part, all modes fill the shared fields: title, the online or face-to-face tag, the
 * stop tag, the unread badge and the host or teacher avatars. Each also wires three click targets
 * to openDetail. setGrouped and setDisplayMode must be called before bind, since bind only reads
 * those fields.
 */
package com.calberio.ai.calendar.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.calendar.CalendarDetailActivity;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarItemCell extends BaseCellHolder {

    /**
     * The three mode constants are compared by value in bind and openDetail. A value outside them
     * skips every mode-specific block, leaving the status and time views as the layout or a
     * previous bind left them.
     */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_DETAIL = 2;
    public static final int MODE_DATE_HEADER = 3;

    /**
     * Defaults to normal mode, so a holder created without setDisplayMode renders the standard
     * list style.
     */
    private int displayMode = MODE_NORMAL;


    /**
     * Set by the group cell, which makes normal mode choose its padding from the entry's position
     * in the array.
     */
    private boolean grouped;

    /**
     * Converted from dp once per holder and reused by the grouped and detail paddings.
     */
    private int contentPadding = DensityUtils.dpToPx(context, 16);
    private int smallPadding = DensityUtils.dpToPx(context, 8);

    /**
     * A resId of 0 falls back to the default item layout.
     */
    public CalendarItemCell(Context context, int resId) {
        super(context, resId == 0 ? R.layout.listcell_calendar_item : resId);

    }

    /**
     * Builds a 24dp square avatar whose left margin is index × 20dp. The avatars therefore overlap
     * by 4dp: index 2 sits 40dp from the left edge.
     */
    public ImageView createHeadImage(JSONObject data, int index) {
        ImageView iv = new ImageView(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 24), DensityUtils.dpToPx(context, 24));
        params.leftMargin = index * DensityUtils.dpToPx(context, 20);
        iv.setLayoutParams(params);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The "headImg" URL is passed to the image loader with its head style. An absent key
        // yields an empty string from optString.
        ImageLoader2.loadImage(data.optString("headImg"), iv, ImageLoader2.STYLE_HEAD);
        return iv;
    }

    /**
     * Passes the entry's id and date to the detail screen. The manage flag is true only when this
     * holder is in detail mode.
     */
    public void openDetail(JSONObject data) {
        Intent intent = new Intent(context, CalendarDetailActivity.class);
        intent.putExtra("id", data.optString("id"));
        intent.putExtra("date", data.optString("date"));
        intent.putExtra("isManage", displayMode == MODE_DETAIL);

        context.startActivity(intent);
    }

    /**
     * bind sets every view it touches on each call, both visibility and content. This matters
     * because the same holder can be bound to different entries.
     */
    public void bind(JSONArray array, int index) {
        JSONObject data = array.optJSONObject(index);
        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        View line = rootView.findViewById(R.id.line);
        LinearLayout statusLayout = (LinearLayout) rootView.findViewById(R.id.status_layout);
        TextView statusTv = (TextView) rootView.findViewById(R.id.status_tv);
        TextView startDateTv = (TextView) rootView.findViewById(R.id.start_date_tv);
        TextView endDateTv = (TextView) rootView.findViewById(R.id.end_date_tv);
        TextView centerDateTv = (TextView) rootView.findViewById(R.id.center_date_tv);
        // Only in normal mode do "progress" and "allDay" drive the badge and the time texts.
        if (displayMode == MODE_NORMAL) {
            // 上课时间
            if (grouped) {
                // The padding is chosen by position. For three entries, index 0 gets padding on
                // all sides, index 2 gets side padding only, and index 1 gets sides plus bottom. A
                // lone entry gets sides and top with no bottom.
                if (index == 0) {
                    contentLayout.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
                    if (array.length() == 1) {
                        contentLayout.setPadding(contentPadding, contentPadding, contentPadding, 0);
                    }
                } else if (index == array.length() - 1) {
                    contentLayout.setPadding(contentPadding, 0, contentPadding, 0);
                } else {
                    contentLayout.setPadding(contentPadding, 0, contentPadding, contentPadding);
                }
            }
            // optInt returns 0 when "progress" is missing, so an entry without it is styled as
            // case 0.
            int progress = data.optInt("progress");
            switch (progress) {
                // Progress -1 hides the badge text but still sets its colours and background, so a
                // later rebind that shows the badge starts from a defined style.
                case -1:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#08000000"), 4));
                    statusTv.setVisibility(View.GONE);
                    statusTv.setTextColor(Color.parseColor("#646464"));
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#D9D9D9"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#646464"));
                    endDateTv.setTextColor(Color.parseColor("#646464"));
                    centerDateTv.setTextColor(Color.parseColor("#646464"));
                    break;
                case 0:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#FFECF6"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_upcoming);
                    statusTv.setTextColor(Color.WHITE);
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F36292"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#F36292"));
                    endDateTv.setTextColor(Color.parseColor("#F36292"));
                    centerDateTv.setTextColor(Color.parseColor("#F36292"));
                    break;
                case 1:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#EBF5FF"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_in_progress);
                    statusTv.setTextColor(Color.WHITE);
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#1C84EC"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    endDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    centerDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    break;
                case 2:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#08000000"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_ended);
                    statusTv.setTextColor(Color.parseColor("#848484"));
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#D8D8D8"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                    endDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                    centerDateTv.setTextColor(Color.parseColor("#CFCFCF"));

                    break;
                // Unlisted progress values hide the badge and use grey time text. The status
                // layout background is left as it was.
                default:
                    statusTv.setVisibility(View.GONE);
                    startDateTv.setTextColor(Color.parseColor("#646464"));
                    endDateTv.setTextColor(Color.parseColor("#646464"));
                    centerDateTv.setTextColor(Color.parseColor("#646464"));
                    break;
            }

            // An all-day entry hides the start and end times and shows the all-day label at 12dp.
            // A timed entry shows both times with a small 5dp "▼" between them.
            if (data.optInt("allDay") == 1) {
                startDateTv.setVisibility(View.GONE);
                endDateTv.setVisibility(View.GONE);
                centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                centerDateTv.setText(R.string.calendar_all_day);
            } else {
                startDateTv.setVisibility(View.VISIBLE);
                endDateTv.setVisibility(View.VISIBLE);
                centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                startDateTv.setText(data.optString("startTime"));
                endDateTv.setText(data.optString("endTime"));
                centerDateTv.setText("▼");
            }
        }

        // Date-header mode uses the same progress colours as normal mode. It skips the grouped
        // padding.
        if (displayMode == MODE_DATE_HEADER) {
            int progress = data.optInt("progress");
            switch (progress) {
                case -1:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#08000000"), 4));
                    statusTv.setVisibility(View.GONE);
                    statusTv.setTextColor(Color.parseColor("#646464"));
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#D9D9D9"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#646464"));
                    endDateTv.setTextColor(Color.parseColor("#646464"));
                    centerDateTv.setTextColor(Color.parseColor("#646464"));
                    break;
                case 0:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#FFECF6"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_upcoming);
                    statusTv.setTextColor(Color.WHITE);
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F36292"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#F36292"));
                    endDateTv.setTextColor(Color.parseColor("#F36292"));
                    centerDateTv.setTextColor(Color.parseColor("#F36292"));
                    break;
                case 1:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#EBF5FF"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_in_progress);
                    statusTv.setTextColor(Color.WHITE);
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#1C84EC"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    endDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    centerDateTv.setTextColor(Color.parseColor("#1C84EC"));
                    break;
                case 2:
                    statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#08000000"), 4));
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.calendar_ended);
                    statusTv.setTextColor(Color.parseColor("#848484"));
                    statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#D8D8D8"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
                    startDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                    endDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                    centerDateTv.setTextColor(Color.parseColor("#CFCFCF"));

                    break;
                default:
                    statusTv.setVisibility(View.GONE);
                    startDateTv.setTextColor(Color.parseColor("#646464"));
                    endDateTv.setTextColor(Color.parseColor("#646464"));
                    centerDateTv.setTextColor(Color.parseColor("#646464"));
                    break;
            }
            // This overrides the switch above: the badge is always visible here and shows the
            // entry's date, even for progress -1 or unlisted values. Only the colours from the
            // switch remain.
            statusTv.setVisibility(View.VISIBLE);
            statusTv.setText(data.optString("date"));
            if (data.optInt("allDay") == 1) {
                startDateTv.setVisibility(View.GONE);
                endDateTv.setVisibility(View.GONE);
                centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                centerDateTv.setText(R.string.calendar_all_day);
            } else {
                startDateTv.setVisibility(View.VISIBLE);
                endDateTv.setVisibility(View.VISIBLE);
                centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                startDateTv.setText(data.optString("startTime"));
                endDateTv.setText(data.optString("endTime"));
                centerDateTv.setText("▼");
            }
        }

        // Detail mode ignores progress. It uses tighter vertical padding, shows the divider line
        // and applies one fixed grey badge style.
        if (displayMode == MODE_DETAIL) {
            contentLayout.setPadding(contentPadding, smallPadding, contentPadding, smallPadding);
            line.setVisibility(View.VISIBLE);
            // With optInt, a missing "repeatType" reads as 0. That value matches no case, so only
            // the common styling above is applied.
            int repeatType = data.optInt("repeatType");
            statusLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#08000000"), 4));
            statusTv.setTextColor(Color.WHITE);
            statusTv.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#9CA9B2"), DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.TOP_ALL)));
            centerDateTv.setTextColor(Color.parseColor("#646464"));
            startDateTv.setTextColor(Color.parseColor("#646464"));
            endDateTv.setTextColor(Color.parseColor("#646464"));
            statusTv.setText(data.optString("date"));
            switch (repeatType) {
                // Repeat type 1 shows the date badge, then either the all-day label or the start
                // and end times, using the same sizes as the other modes.
                case 1:
                    statusTv.setVisibility(View.VISIBLE);
                    if (data.optInt("allDay") == 1) {
                        startDateTv.setVisibility(View.GONE);
                        endDateTv.setVisibility(View.GONE);
                        centerDateTv.setText(R.string.calendar_all_day);
                        centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    } else {
                        startDateTv.setVisibility(View.VISIBLE);
                        endDateTv.setVisibility(View.VISIBLE);
                        centerDateTv.setText("▼");
                        startDateTv.setText(data.optString("startTime"));
                        endDateTv.setText(data.optString("endTime"));
                        centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                    }
                    break;
                // Repeat types 2 and 3 hide the date badge and both times, and show a single 12dp
                // label for multi-day or repeating entries.
                case 2:
                    statusTv.setVisibility(View.GONE);
                    startDateTv.setVisibility(View.GONE);
                    endDateTv.setVisibility(View.GONE);
                    centerDateTv.setText(R.string.calendar_multi_day);
                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    break;
                case 3:
                    statusTv.setVisibility(View.GONE);
                    startDateTv.setVisibility(View.GONE);
                    endDateTv.setVisibility(View.GONE);
                    centerDateTv.setText(R.string.calendar_repeating);
                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    break;
            }
        }

        TextView messageNumTv = (TextView) rootView.findViewById(R.id.message_num_tv);
        messageNumTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#F36292"), 16));
        // The unread badge appears only in normal and date-header modes, and only when
        // "messageRemindNum" is above zero. Detail mode always hides it.
        if (displayMode == MODE_NORMAL || displayMode == MODE_DATE_HEADER) {
            if (data.optInt("messageRemindNum") > 0) {
                messageNumTv.setVisibility(View.VISIBLE);
                messageNumTv.setText(data.optString("messageRemindNum"));
            } else {
                messageNumTv.setVisibility(View.GONE);
            }
        } else {
            messageNumTv.setVisibility(View.GONE);
        }
        // 标题
        TextView titleTv = (TextView) rootView.findViewById(R.id.title_tv);
        titleTv.setText(data.optString("title"));

        TextView typeTv = (TextView) rootView.findViewById(R.id.type_tv);
        TextView subjectTv = (TextView) rootView.findViewById(R.id.subject_tv);
        TextView stopTv = (TextView) rootView.findViewById(R.id.stop_tv);
        subjectTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#E5E9EE"), 50));
        subjectTv.setText(data.optString("subjectName"));
        // An "online" value of 1 selects the online tag and its colours. Any other value,
        // including a missing key, gets the face-to-face tag.
        if (data.optInt("online") == 1) {
            // 线上上課
            typeTv.setText(R.string.calendar_online_class);
            typeTv.setTextColor(Color.parseColor("#FF7F28"));
            typeTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#FFF2EA"), 50));
        } else {
            // 線下上課
            typeTv.setText(R.string.calendar_face);
            typeTv.setTextColor(Color.parseColor("#7EB900"));
            typeTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#F5FCE8"), 50));
        }
        // The stop tag is hidden only when "status" is exactly 1. A missing status reads as 0 and
        // shows the tag.
        if (data.optInt("status") == 1) {
            stopTv.setVisibility(View.GONE);
        } else {
            stopTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#CCCCCC"), 50));
            stopTv.setVisibility(View.VISIBLE);
        }
        TextView selectUserTv = (TextView) rootView.findViewById(R.id.select_user_tv);
        selectUserTv.setText(data.optString("selectObjectDes"));

        TextView hostTv = (TextView) rootView.findViewById(R.id.host_tv);
        ImageView hostIconImg = (ImageView) rootView.findViewById(R.id.host_icon_img);
        RelativeLayout teacherHeadLayout = (RelativeLayout) rootView.findViewById(R.id.teacher_head_layout);
        TextView teacherNameTv = (TextView) rootView.findViewById(R.id.teacher_name_tv);
        // When the entry is hosted by the viewer, the host label and the selected-object
        // description are shown in place of the teacher avatars.
        if (data.optBoolean("host")) {
            hostTv.setVisibility(View.VISIBLE);
            hostIconImg.setVisibility(View.VISIBLE);
            teacherHeadLayout.setVisibility(View.GONE);
            teacherNameTv.setVisibility(View.GONE);
            selectUserTv.setVisibility(View.VISIBLE);
        } else {
            hostTv.setVisibility(View.GONE);
            hostIconImg.setVisibility(View.GONE);
            selectUserTv.setVisibility(View.GONE);
            JSONArray hostUserList = data.optJSONArray("hostUserList");
            if (hostUserList != null && hostUserList.length() > 0) {
                // The avatar container is cleared before adding, so rebinding does not stack
                // avatars from an earlier entry.
                teacherHeadLayout.removeAllViews();
                teacherHeadLayout.setVisibility(View.VISIBLE);
                // A single host shows its name next to one avatar. Several hosts show overlapping
                // avatars only, with no name.
                if (hostUserList.length() == 1) {
                    teacherNameTv.setVisibility(View.VISIBLE);
                    teacherNameTv.setText(hostUserList.optJSONObject(0).optString("name"));
                    teacherHeadLayout.addView(createHeadImage(hostUserList.optJSONObject(0), 0));
                } else {
                    teacherNameTv.setVisibility(View.GONE);
                    // The avatars are added from last to first, so index 0 is added last. It is
                    // therefore drawn on top of the others that overlap it.
                    for (int i = hostUserList.length() - 1; i >= 0; i--) {
                        teacherHeadLayout.addView(createHeadImage(hostUserList.optJSONObject(i), i));
                    }
                }
            } else {
                teacherHeadLayout.setVisibility(View.GONE);
                teacherNameTv.setVisibility(View.GONE);
            }
        }

        // All three click targets open the detail screen and hide the unread badge locally.
        // Rebinding replaces these listeners so they use the new entry.
        rootView.setOnClickListener(v -> {
            openDetail(data);
            messageNumTv.setVisibility(View.GONE);
        });

        rootView.findViewById(R.id.item1_layout).setOnClickListener(v -> {
            openDetail(data);
            messageNumTv.setVisibility(View.GONE);
        });

        rootView.findViewById(R.id.item2_layout).setOnClickListener(v -> {
            openDetail(data);
            messageNumTv.setVisibility(View.GONE);
        });
    }

    /**
     * Must be set before bind to take effect, because the grouped padding is read only inside
     * bind.
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /**
     * Expects one of the MODE_ constants, and must be set before bind.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
}

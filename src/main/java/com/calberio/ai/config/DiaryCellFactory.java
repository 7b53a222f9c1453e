/*
 * Builds Android views for growth-record cells described by JSON objects and fills them with text,
 * images, status badges and backgrounds. createCell reads "cell_type" and dispatches to a bind
 * method. Each bind method inflates its layout when passed a null view, otherwise it refills the
 * view it was given, then loads images through ImageLoader2 and builds coloured backgrounds with
 * DrawableUtils. State shared across calls lives in static fields: week, month and mood name
 * arrays loaded lazily by loadStringArrays, and a cached item width. The colour and resource
 * tables, with their lookup helpers, map category codes and mood ids to colours, backgrounds and
 * icons.
 */
package com.calberio.ai.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

/**
 * 成长档案相关全局方法
 */
public class DiaryCellFactory {
    /**
     * Both sentinels are -1, which as an ARGB colour int is the same value as opaque white, so
     * views painted with COLOR_DEFAULT render white.
     */
    public static final int COLOR_NONE = -1;
    public static final int COLOR_DEFAULT = -1;

    public static final int COLOR_WHITE = Color.parseColor("#FFFFFF");
    public static final int COLOR_LIGHT_YELLOW = Color.parseColor("#FFEBA0");
    public static final int COLOR_LIGHT_PINK = Color.parseColor("#EFC4CE");

    public static final int COLOR_TEAL = Color.parseColor("#08B7BE");
    /**
     * COLOR_YELLOW and COLOR_GOLD hold the same value, as do COLOR_TEAL_DEEP and COLOR_TEAL_ALT,
     * and COLOR_PINK and COLOR_PINK_ALT, so switching between the paired names changes nothing on
     * screen.
     */
    public static final int COLOR_YELLOW = Color.parseColor("#FBD100");
    public static final int COLOR_TEAL_DEEP = Color.parseColor("#08B8BF");
    public static final int COLOR_PINK = Color.parseColor("#EF6A9A");
    /**
     * An alpha of 230 out of 255 leaves this near-white about ninety percent opaque.
     */
    public static final int COLOR_TRANSLUCENT_WHITE = Color.argb(230, 252, 252, 252);

    public static final int COLOR_PALE_PINK = Color.parseColor("#FFE9F1");
    public static final int COLOR_GOLD = Color.parseColor("#FBD100");
    public static final int COLOR_TEAL_ALT = Color.parseColor("#08B8BF");
    public static final int COLOR_MINT_PALE = Color.parseColor("#E5F7F8");
    /**
     * An eight-digit hex string is read as AARRGGBB, so the leading 55 is the alpha byte and this
     * grey is mostly transparent.
     */
    public static final int COLOR_GREY_TRANSLUCENT = Color.parseColor("#55AAAAAA");
    public static final int COLOR_CYAN = Color.parseColor("#29C2C8");
    public static final int COLOR_PINK_ALT = Color.parseColor("#EF6A9A");

    /**
     * The first four entries equal the strong colour (slot 2) that getCellGradientColors returns
     * for cell types 11 to 14, in that order. The fifth is a grey with no gradient counterpart.
     */
    public static final int[] MOOD_COLORS = new int[]{
            Color.parseColor("#08B7BF"),
            Color.parseColor("#EF6A9A"),
            Color.parseColor("#A14E9A"),
            Color.parseColor("#4A90E2"),
            Color.parseColor("#8f8f8f")
    };

    /**
     * Holds four entries, one fewer than MOOD_COLORS, so an index that is valid for MOOD_COLORS
     * may run past the end of this array.
     */
    public static final int[] CLOCK_ICONS = new int[]{
            R.drawable.icon_clock_g,
            R.drawable.icon_clock_r,
            R.drawable.icon_clock_p,
            R.drawable.icon_clock_b,
    };

    public static final int[] CATEGORY_COLORS_LIGHT = new int[]{
            Color.parseColor("#42C6A9"),
            Color.parseColor("#C779C0"),
            Color.parseColor("#9FC655"),
            Color.parseColor("#3AC4CA"),
            Color.parseColor("#F9AEBE"),
            Color.parseColor("#67A7F1"),
            Color.parseColor("#E79C47"),
            Color.parseColor("#c2bac6"),
            Color.parseColor("#e0dfb4")
    };

    public static final int[] CATEGORY_COLORS_DARK = new int[]{
            Color.parseColor("#EF6A9A"),
            Color.parseColor("#EF6A9A"),
            Color.parseColor("#9FC655"),
            Color.parseColor("#33CCCC"),
            Color.parseColor("#EFC4CE"),
            Color.parseColor("#EFC4CE"),
            Color.parseColor("#E79C47")
    };

    /**
     * Nine drawables, one for each category letter A through I. getCategoryBackground defaults to
     * the G entry (index 6).
     */
    public static final int[] CATEGORY_BACKGROUNDS = new int[]{
            R.drawable.diary_bg_cat_a_base,
            R.drawable.diary_bg_cat_b_base,
            R.drawable.diary_bg_cat_c_base,
            R.drawable.diary_bg_cat_d_base,
            R.drawable.diary_bg_cat_e_base,
            R.drawable.diary_bg_cat_f_base,
            R.drawable.diary_bg_cat_g_base,
            R.drawable.diary_bg_cat_h_base,
            R.drawable.diary_bg_cat_i_base
    };

    //空内容Cell
    public static View createEmptyCell(Context context) {
        // The result is discarded. The call only fills cachedItemWidth on first use so that later
        // callers read the cached value.
        getItemWidth(context);
        return View.inflate(context, R.layout.cell_diary_none, null);
    }

    public static View createWhiteCell(Context context) {
        return View.inflate(context, R.layout.cell_diary_white, null);
    }

    /**
     * The reused view must come from the same layout, because every lookup below assumes the
     * achievement cell's ids. Here "mtitle" fills the R.id.stitle view and "stitle" fills
     * R.id.text.
     */
    public static View bindAchievementCell(Context context, JSONObject jsObj, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_achievement, null);
        }

        TextView tView = ((TextView) view.findViewById(R.id.text));
        TextView stTitle = ((TextView) view.findViewById(R.id.stitle));
        stTitle.setText(jsObj.optString("mtitle"));
        tView.setMaxLines(3);
        tView.setText(jsObj.optString("stitle"));


        JSONObject cellData = jsObj.optJSONObject("cell_data");
        if (cellData != null) {
            ImageLoader2.loadImage(cellData.optString("prize_url"), (ImageView) view.findViewById(R.id.image_prize), 1);

            //成就状态
            int status = cellData.optInt("status");
            TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
            // Visibility is set before the switch because a recycled view may still be hidden from
            // an earlier status 0. When cell_data is absent, the badge keeps whatever state the
            // reused view had.
            tvStatus.setVisibility(View.VISIBLE);
            // Statuses 1 to 3 each pair a label string with a badge colour. Status 0 and any
            // unknown value hide the badge, so for example status 7 shows nothing.
            switch (status) {
                case 0:
                    tvStatus.setVisibility(View.GONE);
                    break;

                case 1:
                    tvStatus.setText(context.getString(R.string.record_sign2));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#3878DE"), 3));
                    break;

                case 2:
                    tvStatus.setText(context.getString(R.string.diary_sign2));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E88A2D"), 3));
                    break;

                case 3:
                    tvStatus.setText(context.getString(R.string.record_sign3));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E84F88"), 3));
                    break;

                default:
                    tvStatus.setVisibility(View.GONE);
                    break;
            }
        }


        // The round background is only ever switched on, never off. A view first shown inside
        // MainActivity keeps it if it is later reused elsewhere.
        if (context instanceof MainActivity) {
             view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE); //圆角背景
        }
        return view;
    }

    /**
     * Loads the "img" URL of cell_data into the single image view. When cell_data is missing, a
     * reused view keeps its old image.
     */
    public static View bindActivityImageCell(Context context, JSONObject jsObj, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_activity_image, null);
        }
        ImageView activityImage = (ImageView) view.findViewById(R.id.activity_image);
        JSONObject cellData = jsObj.optJSONObject("cell_data");
        if (cellData != null) {
            // The extra argument is 5dp converted to pixels for the current screen density, so the
            // same visual size is kept on every display.
            ImageLoader2.loadRoundedImage(cellData.optString("img"), activityImage, DensityUtils.dpToPx(context, 5.0F));
        }
        return view;
    }

    /**
     * Mirrors bindAchievementCell with a different layout. The prize image is loaded through the
     * two-argument loadImage overload, without the trailing 1.
     */
    public static View bindActivityCell(Context context, JSONObject jsObj, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_activity, null);
        }


        TextView tView = ((TextView) view.findViewById(R.id.text));
        TextView stTitle = ((TextView) view.findViewById(R.id.stitle));
        stTitle.setText(jsObj.optString("mtitle"));
        tView.setMaxLines(3);
        tView.setText(jsObj.optString("stitle"));


        JSONObject cellData = jsObj.optJSONObject("cell_data");
        if (cellData != null) {
            ImageLoader2.loadImage(cellData.optString("prize_url"), (ImageView) view.findViewById(R.id.image_prize));


            //活动状态
            int status = cellData.optInt("status");
            TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
            // The same status-to-badge mapping as the achievement cell: 1 to 3 get a label and
            // colour, 0 and unknown values hide the badge.
            tvStatus.setVisibility(View.VISIBLE);
            switch (status) {
                case 0:
                    tvStatus.setVisibility(View.GONE);
                    break;

                case 1:
                    tvStatus.setText(context.getString(R.string.record_sign2));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#3878DE"), 3));
                    break;

                case 2:
                    tvStatus.setText(context.getString(R.string.diary_sign2));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E88A2D"), 3));
                    break;

                case 3:
                    tvStatus.setText(context.getString(R.string.record_sign3));
                    tvStatus.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E84F88"), 3));
                    break;

                default:
                    tvStatus.setVisibility(View.GONE);
                    break;
            }

        }

        if (context instanceof MainActivity) {
             view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE); //圆角背景
        }
        return view;
    }

    /**
     * Fills an "add new" prompt cell. The minimum of two lines keeps every prompt the same height
     * whether its title wraps or not.
     */
    public static View bindAddNewCell(Context context, int imgId, String title, View view) {
        getItemWidth(context);
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_addnew, null);
        }
        ImageView img = ((ImageView) view.findViewById(R.id.image));
        img.setImageResource(imgId);
        if (imgId == R.drawable.diarytype_diary) {
            DensityUtils.dpToPx(context, 7.0F);
        }
        ((TextView) view.findViewById(R.id.text)).setText(title);
        ((TextView) view.findViewById(R.id.text)).setMinLines(2);

        return view;
    }

    /**
     * date must start with a yyyy-MM-dd part. A missing part or a non-numeric part throws out of
     * this method, because nothing here catches the split or parse errors.
     */
    public static View bindDateCell(Context context, String date, View view) {
        // Drops anything after the first space, so a value carrying a time of day keeps only its
        // date part.
        date = date.split(" ")[0];
        loadStringArrays(context);
        String[] ymd = date.split("-");
        // Months are 1-based in the string, so a month of "05" reads monthNames[4]. The day text
        // is shown as given, including any leading zero such as "07".
        String month = monthNames[Integer.parseInt(ymd[1]) - 1];
        String day = ymd[2];
        // loadStringArrays has already run at this point, so weekNames is non-null when it is
        // indexed with the weekday that DialogUtils computes from year, month and day.
        String week = weekNames[DialogUtils.getWeekIndex(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]))];

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_date, null);
        }

        ((TextView) view.findViewById(R.id.text_month)).setText(month);
        ((TextView) view.findViewById(R.id.text_day)).setText(day);
        ((TextView) view.findViewById(R.id.text_week)).setText(week);
        view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, Color.parseColor("#4a90e2"), 3));

        return view;
    }

    /**
     * Sets the caption and loads the map snapshot from the given URL into R.id.image.
     */
    public static View bindMapCell(Context context, String url, String title, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_map, null);
        }

        ((TextView) view.findViewById(R.id.text)).setText(title);
        ImageLoader2.loadImage(url, (ImageView) view.findViewById(R.id.image), 1);

        return view;
    }

    /**
     * Unlike the activity cells, "stitle" fills the R.id.stitle view and "mtitle" fills R.id.text
     * here.
     */
    public static View bindMemoCell(final Context context, JSONObject jsObj, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_memo, null);
        }

        final TextView tView = ((TextView) view.findViewById(R.id.text));
        // The auto-link mask only takes effect on text set afterwards, so it has to come before
        // setText below for web URLs in the memo to become links.
        tView.setAutoLinkMask(Linkify.WEB_URLS);
        tView.setLinkTextColor(context.getResources().getColor(R.color.calberio_color));
        TextView stTitle = ((TextView) view.findViewById(R.id.stitle));
        stTitle.setText(jsObj.optString("stitle"));
        tView.setMaxLines(3);
        tView.setText(jsObj.optString("mtitle"));
        final View arrowView = view.findViewById(R.id.image_arrow);
        // Before the first layout pass a TextView has no Layout and reports zero lines. In that
        // case the arrow decision is deferred to a layout listener that runs once the text has
        // been measured.
        if (tView.getLineCount() == 0) {
            tView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Three lines is the cap set above, so reaching it means the memo may be cut
                    // off, and the arrow is shown to hint at more text.
                    if (tView.getLineCount() >= 3) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }
            });
        } else if (tView.getLineCount() >= 3) {
            // The text was already laid out on a reused view, so the line count is valid and the
            // arrow can be decided at once.
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, Color.parseColor("#BFE5F5"), 3));
        return view;
    }

    /**
     * Moods are ids made of a "p" or "n" prefix plus a level from 1 to 5. An empty id turns the
     * cell into an "add today's mood" prompt instead.
     */
    public static View bindMoodCell(Context context, JSONObject jsObj, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_mood, null);
        }

        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView tView = ((TextView) view.findViewById(R.id.text));

        String moodId = jsObj.optString("moodid");

        if (TextUtils.isEmpty(moodId)) {
            view.setBackgroundResource(R.drawable.bg_diary_line);
            image.setImageResource(R.drawable.add_new_mood);
            tView.setText(context.getString(R.string.today_mood));
            tView.setTextColor(Color.parseColor("#626262"));

            // The prompt text is visible only when the record's "date" equals today's date in
            // yyyy-MM-dd form. INVISIBLE, rather than GONE, keeps the cell's layout size the same
            // on other days.
            if (!new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equalsIgnoreCase(jsObj.optString("date"))) {
                tView.setVisibility(View.INVISIBLE);
            } else {
                tView.setVisibility(View.VISIBLE);
            }
        } else {
            // An id that is just a prefix, or has a non-numeric tail, leaves level at 0. Then no
            // name is set, and a reused view keeps its previous text.
            int level = 0;
            try {
                level = Integer.parseInt(moodId.substring(1));
            } catch (Exception e) {
            }

            loadStringArrays(context);
            tView.setVisibility(View.VISIBLE);
            tView.setTextColor(Color.BLACK);

            // Ids starting with neither "p" nor "n" only get the black text colour. Image,
            // background and text are left as the reused view had them.
            if (moodId.startsWith("p")) {
                image.setImageResource(getMoodIcon(moodId));
                view.setBackground(DrawableUtils.createBackground(context, COLOR_TEAL_DEEP, 3));
                if (level > 0) {
                    // Positive moods read from the second half of moodNames. With a ten-name
                    // array, for example, "p1" gives index 1 + (5 - 1) = 5 and "p5" gives 9.
                    tView.setText(moodNames[level + (moodNames.length / 2 - 1)]);
                }

            } else if (moodId.startsWith("n")) {
                view.setBackground(DrawableUtils.createBackground(context, COLOR_PINK, 3));
                image.setImageResource(getMoodIcon(moodId));
                if (level > 0) {
                    // Negative moods take the first half: "n1" gives index 0 and "n5" gives index
                    // 4.
                    tView.setText(moodNames[level - 1]);
                }

            }
        }

        return view;
    }

    /**
     * cell_data must be present on jsObj, since it is read below without a null check. createCell
     * only calls this when it is, and when imgArray holds at least one entry.
     */
    public static View bindNormalLongCell(Context context, String imgUrl, JSONObject jsObj, JSONArray imgArray, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_normal_long, null);
        }

        // The icon URL is loaded into R.id.image, while the first entry of imgArray becomes the
        // photo preview and the array length is shown as the photo count.
        ImageLoader2.loadImage(imgUrl, (ImageView) view.findViewById(R.id.image), 1);
        ((TextView) view.findViewById(R.id.text_title)).setText(jsObj.optString("mtitle"));
        ((TextView) view.findViewById(R.id.text_time)).setText(jsObj.optString("stitle"));
        ((TextView) view.findViewById(R.id.text_count)).setText("" + imgArray.length());

        ImageLoader2.loadImage(imgArray.optString(0), (ImageView) view.findViewById(R.id.image_photo));

        // Only a confirm value of exactly 1 shows the confirmation mark. A missing field reads as
        // 0 and hides it.
        if (jsObj.optJSONObject("cell_data").optInt("confirm") == 1) {
            view.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.confirm).setVisibility(View.GONE);
        }
        // The count is tested as an int but displayed with optString, so the raw field value
        // appears in the badge.
        if (jsObj.optJSONObject("cell_data").optInt("comment_num") > 0) {
            view.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.text_comment)).setText(jsObj.optJSONObject("cell_data").optString("comment_num"));
        } else {
            view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
        }

        // Unlike the activity cells, this one always shows the round background, whatever the
        // context.
        view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Like bindNormalLongCell, this needs a non-null cell_data on jsonObject.
     */
    public static View bindNormalCell(Context context, String imgUrl, JSONObject jsonObject, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_normal, null);
        }

        // Newlines are stripped from "stitle" so the time line never breaks on its own.
        ImageLoader2.loadImage(imgUrl, (ImageView) view.findViewById(R.id.image), 1);
        ((TextView) view.findViewById(R.id.text_title)).setText(jsonObject.optString("mtitle"));
        ((TextView) view.findViewById(R.id.text_time)).setText(jsonObject.optString("stitle").replaceAll("\n", ""));

        System.out.println("jsObj===" + jsonObject);
        if (jsonObject.optJSONObject("cell_data").optInt("confirm") == 1) {
            view.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.confirm).setVisibility(View.GONE);
        }
        // Single-line mode is forced on the time text only when there are no comments. The
        // with-comments branch leaves the line mode as the reused view had it.
        if (jsonObject.optJSONObject("cell_data").optInt("comment_num") >0) {
            view.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.text_comment)).setText(jsonObject.optJSONObject("cell_data").optString("comment_num"));
        }else {
            ((TextView) view.findViewById(R.id.text_time)).setSingleLine(true);
            view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The score argument fills R.id.text_score and stitle fills R.id.text_title. createCell passes
     * the record's "stitle" as the score and "mtitle" as the title.
     */
    public static View bindScoreCell(Context context, int imgId, String score, String stitle, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_score, null);
        }

        ((ImageView) view.findViewById(R.id.image)).setImageResource(imgId);
        ((TextView) view.findViewById(R.id.text_score)).setText(score);
        ((TextView) view.findViewById(R.id.text_title)).setText(stitle);

        return view;
    }

    /**
     * Reads "icon", "temperature" and "des" directly from jsObj, not from a nested cell_data
     * object, and always sets a white background.
     */
    public static View bindWeatherCell(Context context, JSONObject jsObj, View view) {
        getItemWidth(context);

        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_weather, null);
        }

        ImageLoader2.loadImage(jsObj.optString("icon"), (ImageView) view.findViewById(R.id.image), 1);
        ((TextView) view.findViewById(R.id.text_temperature)).setText(jsObj.optString("temperature"));
        ((TextView) view.findViewById(R.id.text_weather)).setText(jsObj.optString("des"));
        view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, Color.WHITE, 3));

        return view;
    }


    /**
     * Same field mapping as the activity cells, except the title is held to one line.
     */
    public static View bindHomeworkNumCell(Context context, JSONObject jsObj, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_homework_num, null);
        }


        TextView tView = ((TextView) view.findViewById(R.id.text));
        TextView stTitle = ((TextView) view.findViewById(R.id.stitle));
        stTitle.setText(jsObj.optString("mtitle"));
        stTitle.setSingleLine(true);
        tView.setMaxLines(3);
        tView.setText(jsObj.optString("stitle"));

        return view;
    }

    /**
     * allMode selects a collapsed one-line preview with an expand arrow. When false, the full
     * comment is shown, up to 15 lines.
     */
    public static View bindTeacherCommentCell(final Context context, JSONObject jsonObject, View view, final boolean allMode) {
        if (view == null) {
            view = View.inflate(context, R.layout.cell_diary_teacher_comment, null);
        }

        // The background is rebuilt on every bind, so a reused view always gets the pale yellow
        // panel.
        view.findViewById(R.id.comment_main_layout).setBackground(DrawableUtils.createBackground(context, Color.parseColor("#FFF7B7"), 3));
        final TextView commentView = (TextView) view.findViewById(R.id.tv_comment);
        commentView.setText(jsonObject.optString("mtitle"));
        // The arrow is reset on every bind. The layout listener below is the only code that shows
        // it again.
        view.findViewById(R.id.icon_arrow_down).setVisibility(View.INVISIBLE);
        final View frameLayout = view;
        // 单行显示时，评论超过一行则显示展开箭头；否则最多显示 15 行
        commentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The line count is checked before single-line mode is applied, because it drops
                // to 1 after that. The setSingleLine call triggers another layout pass in which
                // the count is 1, and the arrow set on the first pass stays visible.
                if (allMode) {
                    if (commentView.getLineCount() > 1) {
                        frameLayout.findViewById(R.id.icon_arrow_down).setVisibility(View.VISIBLE);
                    }
                    commentView.setSingleLine(true);
                } else {
                    // The compound drawables are cleared in this mode, so the expanded comment
                    // shows only its text.
                    commentView.setSingleLine(false);
                    commentView.setMaxLines(15);
                    ((TextView) frameLayout.findViewById(R.id.tv_comment)).setCompoundDrawables(null, null, null, null);
                }
            }
        });

        //没有评论时隐藏框
        String c = jsonObject.optString("mtitle");
        // An empty or missing "mtitle" hides both the comment text and the divider above it.
        if (c.equalsIgnoreCase("")) {
            commentView.setVisibility(View.GONE);
            view.findViewById(R.id.top_line).setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
        }

        JSONObject cellData = jsonObject.optJSONObject("cell_data");

        ImageView imageAvatar2 = (ImageView) view.findViewById(R.id.image_avatar2);
        // Avatar, name, date and stars are filled only when cell_data exists. Otherwise a reused
        // view keeps the values from its last binding.
        if (cellData != null) {
            ImageLoader2.loadImage(cellData.optString("headimg"), imageAvatar2, ImageLoader2.STYLE_HEAD);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            tvName.setText(cellData.optString("username"));

            TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
            String time = cellData.optString("comment_time");
            String date = "";
            try {
                // Expects "comment_time" to carry year, month and day at offsets 0-4, 5-7 and
                // 8-10. A shorter string throws, the error is caught, and the date label is set to
                // the empty string.
                date = String.format(context.getString(R.string.format_y_m_d), time.substring(0, 4), time.substring(5, 7), time.substring(8, 10));

            } catch (Exception e) {
                e.printStackTrace();
            }
            tvDate.setText(date);

            //评星
            String starString = jsonObject.optString("stitle");
            // The star count comes from "stitle". A non-numeric value is caught and leaves 0, so
            // every star shows as off.
            int stars = 0;
            try {
                stars = Integer.parseInt(starString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            LinearLayout viewStar = (LinearLayout) view.findViewById(R.id.view_star);
            // The first stars children get the "on" drawable and the rest "off". A value of 3 with
            // five children lights three. Negative values light none, and values above the child
            // count light them all.
            for (int i = 0; i < viewStar.getChildCount(); i++) {
                View child = viewStar.getChildAt(i);
                if (i < stars) {
                    child.setBackgroundResource(R.drawable.form_quest_star_on);
                } else {
                    child.setBackgroundResource(R.drawable.form_quest_star_off);
                }
            }
        }
        return view;
    }

    /**
     * Returns null for a record with no "cell_type" and neither "diary_date" nor "moodid", and for
     * any cell type the switch does not list, such as 1, 2, 3 or 11.
     */
    public static View createCell(Context context, JSONObject jsonObject) {
        // Records without a cell type are day headers. When both keys are present, both views are
        // built, but the mood view is the one returned.
        if (!jsonObject.has("cell_type")) {
            View dateView = null;
            if (jsonObject.has("diary_date")) {
                dateView = DiaryCellFactory.bindDateCell(context, jsonObject.optString("diary_date"), null);
            }

            View moodView = null;
            if (jsonObject.has("moodid")) {
                moodView = DiaryCellFactory.bindMoodCell(context, jsonObject, null);
            }
            if (moodView != null) return moodView;
            return dateView;
        }
        // optInt yields 0 for a non-numeric value, so such a record falls into the normal-cell
        // branch.
        int cellType = jsonObject.optInt("cell_type");
        View view = null;
        switch (cellType) {
            case 0:
            case 12:
                JSONObject cellData = jsonObject.optJSONObject("cell_data");
                // Without cell_data a plain placeholder view is returned, painted with
                // COLOR_DEFAULT.
                if (cellData == null) {
                    view = new View(context);
                    view.setBackgroundColor(DiaryCellFactory.COLOR_DEFAULT);
                } else {
                    // A non-empty "imgs" array selects the long layout with the photo preview and
                    // count. An empty or missing array uses the plain normal layout.
                    if (cellData.has("imgs") && cellData.optJSONArray("imgs").length() > 0) {
                        view = DiaryCellFactory.bindNormalLongCell(context, cellData.optString("icon"), jsonObject, cellData.optJSONArray("imgs"), null);
                        view.findViewById(R.id.bg);
                    } else {
                        view = DiaryCellFactory.bindNormalCell(context, cellData.optString("icon"), jsonObject, null);
                        view.findViewById(R.id.bg);
                    }
                    // Type 12 always gets the yellow panel. Type 0 chooses its panel from the
                    // category code and "time_length".
                    if (cellType != 12) {
                        String catecode = cellData.optString("cate_code");
                        // A missing "cate_code" reads as an empty string, matches neither prefix,
                        // and gets the white default panel.
                        if (catecode.startsWith("A") || catecode.startsWith("B")) {
                            // For categories A and B, a "time_length" of 4 gives light yellow, 5
                            // gives light pink, and any other value gives white.
                            int cellRole = jsonObject.optInt("time_length");
                            switch (cellRole) {
                                case 4:
                                    view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, COLOR_LIGHT_YELLOW, 3));
                                    break;
                                case 5:
                                    view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, COLOR_LIGHT_PINK, 3));
                                    break;

                                default:
                                    view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, COLOR_WHITE, 3));               //默认
                                    break;
                            }
                        } else {
                            view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, COLOR_WHITE, 3));                   //默认
                        }
                    } else {
                        view.findViewById(R.id.bg).setBackground(DrawableUtils.createBackground(context, COLOR_YELLOW, 3));
                    }

                }
                break;
            // Types 4 to 7 are all "add new" prompts that differ only in icon. The type 7 icon
            // (diarytype_diary) is the one bindAddNewCell checks for.
            case 4:
                view = DiaryCellFactory.bindAddNewCell(context, R.drawable.add_new_post, jsonObject.optString("mtitle"), null);
                break;
            case 5:
                view = DiaryCellFactory.bindAddNewCell(context, R.drawable.add_new_score, jsonObject.optString("mtitle"), null);
                break;
            case 6:
                view = DiaryCellFactory.bindAddNewCell(context, R.drawable.add_new_homework, jsonObject.optString("mtitle"), null);
                break;
            case 7:
                view = DiaryCellFactory.bindAddNewCell(context, R.drawable.diarytype_diary, jsonObject.optString("mtitle"), null);
                break;
            case 8:
                // Types 8 to 10 pick score icons 1 to 3. Type 8 sits on teal and types 9 and 10 on
                // yellow.
                view = DiaryCellFactory.bindScoreCell(context, R.drawable.score_1, jsonObject.optString("stitle"), jsonObject.optString("mtitle"), null);
                view.setBackground(DrawableUtils.createBackground(context, DiaryCellFactory.COLOR_TEAL, 3));
                break;
            case 9:
                view = DiaryCellFactory.bindScoreCell(context, R.drawable.score_2, jsonObject.optString("stitle"), jsonObject.optString("mtitle"), null);
                view.setBackground(DrawableUtils.createBackground(context, DiaryCellFactory.COLOR_YELLOW, 3));
                break;
            case 10:
                view = DiaryCellFactory.bindScoreCell(context, R.drawable.score_3, jsonObject.optString("stitle"), jsonObject.optString("mtitle"), null);
                view.setBackground(DrawableUtils.createBackground(context, DiaryCellFactory.COLOR_YELLOW, 3));
                break;
            case 13:
                view = DiaryCellFactory.bindMemoCell(context, jsonObject, null);
                break;
            case 14:
                JSONObject mapCellData = jsonObject.optJSONObject("cell_data");
                // A map cell without cell_data falls back to the same placeholder as a normal cell
                // without data.
                if (mapCellData == null) {
                    view = new View(context);
                    view.setBackgroundColor(DiaryCellFactory.COLOR_DEFAULT);
                } else {
                    view = DiaryCellFactory.bindMapCell(context, mapCellData.optString("position_img"), jsonObject.optString("mtitle"), null);
                }
                break;
            case 15:
                view = DiaryCellFactory.bindHomeworkNumCell(context, jsonObject, null);
                view.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#F7F7F7"), 3));
                break;
            case 16:
                view = DiaryCellFactory.bindActivityCell(context, jsonObject, null);
                break;
            case 17:
                view = DiaryCellFactory.bindAchievementCell(context, jsonObject, null);
                break;
            case 18:
                // Teacher comments built here always use the collapsed one-line mode.
                view = DiaryCellFactory.bindTeacherCommentCell(context, jsonObject, null, true);
                break;
            case 19:
                view = DiaryCellFactory.bindActivityImageCell(context, jsonObject, null);
                break;
        }
        // Views built here are always freshly inflated, because each bind call above receives a
        // null view.
        return view;
    }


    /**
     * Filled once by loadStringArrays and kept for the life of the process, so they hold the
     * strings of the first context used.
     */
    private static String[] weekNames, monthNames, moodNames;

    /**
     * Each array is loaded only while still null. Every caller that indexes a name array must call
     * this first, as bindDateCell and bindMoodCell do.
     */
    public static void loadStringArrays(Context context) {
        if (weekNames == null)
            weekNames = context.getResources().getStringArray(R.array.weeks2);
        if (monthNames == null)
            monthNames = context.getResources().getStringArray(R.array.months);
        if (moodNames == null)
            moodNames = context.getResources().getStringArray(R.array.mood_names);
    }

    /**
     * Each call returns a new four-slot array, so callers may modify it. Types 11 to 14 get two
     * pale tints followed by two strong colours. Every other type gets COLOR_DEFAULT in all four
     * slots.
     */
    public static int[] getCellGradientColors(int cellType) {
        int[] gradientColors = new int[4];

        switch (cellType) {
            case 11:
                gradientColors[0] = Color.parseColor("#EAF8FB");
                gradientColors[1] = Color.parseColor("#D9F5F9");
                gradientColors[2] = Color.parseColor("#08B7BF");
                gradientColors[3] = Color.parseColor("#08B8BF");
                break;

            case 12:
                gradientColors[0] = Color.parseColor("#FFEDF3");
                gradientColors[1] = Color.parseColor("#FFDDE9");
                gradientColors[2] = Color.parseColor("#EF6A9A");
                gradientColors[3] = Color.parseColor("#F0719F");
                break;

            case 13:
                gradientColors[0] = Color.parseColor("#FBF1FF");
                gradientColors[1] = Color.parseColor("#F5E2FB");
                gradientColors[2] = Color.parseColor("#A14E9A");
                gradientColors[3] = Color.parseColor("#A24E9A");
                break;

            case 14:
                gradientColors[0] = Color.parseColor("#F1F7FF");
                gradientColors[1] = Color.parseColor("#E3F0FF");
                gradientColors[2] = Color.parseColor("#4A90E2");
                gradientColors[3] = Color.parseColor("#67A2E7");
                break;

            default:
                gradientColors[0] = DiaryCellFactory.COLOR_DEFAULT;
                gradientColors[1] = DiaryCellFactory.COLOR_DEFAULT;
                gradientColors[2] = DiaryCellFactory.COLOR_DEFAULT;
                gradientColors[3] = DiaryCellFactory.COLOR_DEFAULT;
                break;
        }

        return gradientColors;
    }

    /**
     * catecode must be non-null, because startsWith is called on it. The match is on its first
     * letter, A through I.
     */
    public static int getCategoryColor(String catecode, int cellType) {
        int color = DiaryCellFactory.COLOR_NONE;
        // At most one letter can match, since a string has a single first character, so the loop
        // never overwrites a match.
        for (int i = 0; i < 9; i++) {
            if (catecode.startsWith(String.valueOf("ABCDEFGHI".charAt(i)))) {
                if (cellType < 14) {
                    color = CATEGORY_COLORS_LIGHT[i];
                } else if (i < CATEGORY_COLORS_DARK.length) {
                    color = CATEGORY_COLORS_DARK[i];
                }
            }
        }
        // An unmatched code falls back to index 6 of the table for its type range. For example,
        // "Z1" with type 3 gives #E79C47, and "H2" with type 15 gives the dark #E79C47.
        if (color == DiaryCellFactory.COLOR_NONE) {
            if (cellType < 14) {
                return DiaryCellFactory.CATEGORY_COLORS_LIGHT[6];
            } else {
                return DiaryCellFactory.CATEGORY_COLORS_DARK[6];
            }
        }
        return color;
    }

    public static int getCategoryBackground(String catecode) {
        int background = R.drawable.diary_bg_cat_g_base;
        for (int i = 0; i < 9; i++) {
            if (catecode.startsWith(String.valueOf("ABCDEFGHI".charAt(i)))) {
                background = CATEGORY_BACKGROUNDS[i];
            }
        }
        return background;
    }

    /**
     * Returns 0 for a null id, an id shorter than two characters, an unknown prefix, or a level
     * outside 1 to 5. For example, "p3" maps to mood_p3 and "n6" to 0.
     */
    public static int getMoodIcon(String moodId) {
        int moodIcon = 0;

        if (moodId != null && moodId.length() >= 2) {
            int level = 0;
            try {
                // A non-numeric tail logs the exception and leaves level at 0, which no case
                // matches, so the result stays 0.
                level = Integer.parseInt(moodId.substring(1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (moodId.startsWith("p")) {
                switch (level) {
                    case 1:
                        moodIcon = R.drawable.mood_p1;
                        break;
                    case 2:
                        moodIcon = R.drawable.mood_p2;
                        break;
                    case 3:
                        moodIcon = R.drawable.mood_p3;
                        break;
                    case 4:
                        moodIcon = R.drawable.mood_p4;
                        break;
                    case 5:
                        moodIcon = R.drawable.mood_p5;
                        break;


                }
            } else if (moodId.startsWith("n")) {
                switch (level) {
                    case 1:
                        moodIcon = R.drawable.mood_n1;
                        break;
                    case 2:
                        moodIcon = R.drawable.mood_n2;
                        break;
                    case 3:
                        moodIcon = R.drawable.mood_n3;
                        break;
                    case 4:
                        moodIcon = R.drawable.mood_n4;
                        break;
                    case 5:
                        moodIcon = R.drawable.mood_n5;
                        break;

                }
            }
        }

        return moodIcon;
    }


    /**
     * -1 marks "not yet computed". Once set, the width is never recomputed, even if the display
     * size changes.
     */
    private static float cachedItemWidth = -1;

    /**
     * Three items share the screen width after subtracting two list margins and two item margins.
     */
    public static float getItemWidth(Context context) {
        if (cachedItemWidth == -1) {
            int itemCount = 3;
            // The dimensions are truncated to whole pixels before doubling, and the sum is divided
            // by 3 using integer division. For example, a width of 1080 with margins of 16 and 8
            // gives (1080 - 32 - 16) / 3 = 344.
            cachedItemWidth = (context.getResources().getDisplayMetrics().widthPixels
                    - (int) context.getResources().getDimension(R.dimen.grow_list_margin) * 2
                    - (int) context.getResources().getDimension(R.dimen.grow_item_margin) * 2) / itemCount;
            // The per-item width is then divided by 220, so the example's 344 becomes about 1.56,
            // and that value is what gets cached and returned.
            cachedItemWidth /= 220;
        }
        return cachedItemWidth;
    }
}

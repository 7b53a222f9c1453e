/*
 * Fills a list row for each JSON object in the inherited dataArray with a class's name, cover
 * image, comment count and activity status, plus the teacher, the lesson name and start time, and
 * the lesson status from its nested "lesson" object. Tapping a row stores that object in the
 * static LessonCache.lessonInfo and opens one of two detail screens, picked by the mode given to
 * setMode. Because the int field defaults to 0, rows open the class detail screen until
 * setMode(MODE_COLLECT) is called.
 */
package com.calberio.ai.dreamstarter.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.DreamStarterClassDetailActivity;
import com.calberio.ai.dreamstarter.DreamStarterCollectDetailActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class ClassListAdapter extends BaseAdapter {

    /**
     * Values for setMode; each picks which detail screen a tapped row opens.
     */
    public static final int MODE_CLASS=0;
    public static final int MODE_COLLECT=1;

    private int mode;

    public ClassListAdapter(Context context) {
        super(context);
    }

    public void setMode(int mode){
        this.mode=mode;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A row is inflated only when no recycled one is given, so every view below is set again
        // on each call to keep an earlier item's values from showing.
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.item_dreamstarter_class,null);
        }

        // Assumes position i holds a JSON object; the reads below call methods on it directly.
        JSONObject item=dataArray.optJSONObject(i);

        view.findViewById(R.id.content_layout).setBackground(DrawableUtils.roundRect(context,Color.WHITE,8));

        TextView titleTv=view.findViewById(R.id.title_tv);
        LinearLayout statusLayout=view.findViewById(R.id.status_layout);
        TextView statusTv=view.findViewById(R.id.status_tv);
        View statusView=view.findViewById(R.id.status_view);
        TextView teacherNameTv=view.findViewById(R.id.teacher_name_tv);
        TextView lessonDateTv=view.findViewById(R.id.lesson_date_tv);
        ImageView coverImg=view.findViewById(R.id.cover_img);
        TextView commentNumTv=view.findViewById(R.id.comment_num_tv);
        TextView lessonStatusTv=view.findViewById(R.id.lesson_status_tv);
        View lessonStatusView=view.findViewById(R.id.lesson_stauts_view);

        titleTv.setText(item.optString("name"));

        statusLayout.setBackground(DrawableUtils.roundRect(context, Color.parseColor("#FAFAFA"),20));

        // activityStatus 1 shows "started" with a green dot, 2 "not started" and 3 "ended", both
        // with a grey dot. A missing key reads as 0 and, like any other value, leaves the text and
        // dot as the recycled row had them.
        switch (item.optInt("activityStatus")){
            case 1:
                statusTv.setText(R.string.ds_started);
                statusView.setBackground(DrawableUtils.roundRect(context,Color.parseColor("#7EB900"),5));
                break;
            case 2:
                statusTv.setText(R.string.ds_unstart);
                statusView.setBackground(DrawableUtils.roundRect(context,Color.parseColor("#EDEDED"),5));
                break;
            case 3:
                statusTv.setText(R.string.ds_ended);
                statusView.setBackground(DrawableUtils.roundRect(context,Color.parseColor("#EDEDED"),5));
                break;
        }

        ImageLoader2.loadRoundedImage(item.optString("coverImg"),coverImg, DensityUtils.dp2px(context,5), R.drawable.bg_article_null);

        commentNumTv.setText(item.optString("commentNum"));

        JSONObject lesson=item.optJSONObject("lesson");
        if(lesson!=null){
            teacherNameTv.setText(lesson.optString("userName"));
            // Shows the lesson name and start time joined by a colon.
            lessonDateTv.setText(lesson.optString("lessonName")+":"+lesson.optString("startTime"));

            // lessonStatus 1 is in class (blue text and dot), 2 is waiting (orange), and 3 is
            // ended (grey text on a light grey dot).
            switch (lesson.optInt("lessonStatus")){
                case 1:
                    lessonStatusTv.setText(R.string.ds_class_ing);
                    lessonStatusTv.setTextColor(Color.parseColor("#00B3F5"));
                    lessonStatusView.setBackground(DrawableUtils.roundRect(context, Color.parseColor("#00B3F5"),8));
                    break;
                case 2:
                    lessonStatusTv.setText(R.string.ds_class_wait);
                    lessonStatusTv.setTextColor(Color.parseColor("#F38E26"));
                    lessonStatusView.setBackground(DrawableUtils.roundRect(context,Color.parseColor("#F38E26"),8));
                    break;
                case 3:
                    lessonStatusTv.setText(R.string.ds_class_end);
                    lessonStatusTv.setTextColor(Color.parseColor("#646464"));
                    lessonStatusView.setBackground(DrawableUtils.roundRect(context,Color.parseColor("#EDEDED"),8));
                    break;
            }
        }else{
            // Without a lesson the lesson fields are blanked and the dot removed, so a reused row
            // does not keep another class's teacher, time or status.
            teacherNameTv.setText("");
            lessonDateTv.setText("");
            lessonStatusTv.setText("");
            lessonStatusView.setBackground(null);
        }


        // The listener is replaced on every bind and captures this call's item, so a tap opens the
        // row currently shown.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mode==MODE_CLASS){
                    Intent intent=new Intent(context, DreamStarterClassDetailActivity.class);
                    // The row goes to the next screen through the static LessonCache field rather
                    // than as an Intent extra, and it is set before startActivity in both
                    // branches.
                    LessonCache.lessonInfo=item;
                    context.startActivity(intent);
                }

                if(mode==MODE_COLLECT){
                    LessonCache.lessonInfo=item;
                    Intent intent=new Intent(context, DreamStarterCollectDetailActivity.class);
                    context.startActivity(intent);
                }


            }
        });

        return view;
    }
}

/*
 * Builds a dialog whose views and behavior are chosen by the layout id passed in: a text with a
 * finish button, a two-button choice, a homework panel with a time bar, mood picker and edit
 * button, a rating bar that picks one of five star images, or a count and list of ability names.
 * The constructors fill different fields (texts, a result code or JSON data) that onCreate, run by
 * the first show(), reads for the chosen layout. One shared clickListener maps each button id to
 * its listener and then closes the dialog. spendTime, moodId and resultCode are changed by the bar
 * and mood callbacks and read when a button is tapped.
 */
package com.calberio.ai.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.widget.MoodDialog;
import com.calberio.ai.widget.TimeSpentTypeView;
import com.calberio.ai.widget.TimeSpentView;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import org.json.JSONObject;

public class AwardDialog extends AlertDialog {
    /**
     * Starts at "0" and is replaced by an entry of time_lengths_ten once the homework bar moves;
     * the edit button passes it on in its intent.
     */
    private String spendTime = "0";
    /**
     * Sent by the tick button. The three-argument String constructor sets it; dialog_award_parent
     * resets it to "1" and then tracks the bar; dialog_homework leaves it as constructed, which is
     * null for the other constructors.
     */
    private String resultCode;
    private Context context;
    // 传入的布局id
    private int layoutId;

    // 奖励内容
    private String finishText;
    private String awardText;
    /**
     * Set only when a mood is picked in the homework layout and null until then; getMood and the
     * edit intent both pass that value through.
     */
    private String moodId;
    private JSONObject data;

    public AwardDialog(Context context) {
        super(context);
    }

    public AwardDialog(Context context, int layoutId, String resultCode) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.resultCode = resultCode;
    }

    public String getMood() {
        return moodId;
    }

    public AwardDialog(Context context, int layoutId) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Used for dialog_ability, which reads data with no null check, and for dialog_homework, whose
     * edit button sends data as text, or "" when it is null.
     */
    public AwardDialog(Context context, int layoutId, JSONObject data) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.data = data;
    }

    /**
     * Used for dialog_award: awardText fills the award view and finishText labels the finish
     * button.
     */
    public AwardDialog(Context context, int layoutId, String finishText, String awardText) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.finishText = finishText;
        this.awardText = awardText;
    }

    public interface OnFinishListener {
        void onClick();
    }

    public interface OnCancelListener {
        void onClick();
    }

    public interface OnMoodListener {
        void onMoodSelected(String moodId, String mood, Drawable drawable);
    }

    public interface OnOptionListener {
        void onClick(String resultCode);
    }

    private OnFinishListener finishListener;

    public void setFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    private OnCancelListener cancelListener;

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    private OnMoodListener moodListener;

    public void setMoodListener(OnMoodListener listener) {
        this.moodListener = listener;
    }

    private TimeSpentView.OnTimeSpentChangeListener timeSpentListener;

    public void setTimeSpentListener(TimeSpentView.OnTimeSpentChangeListener listener) {
        this.timeSpentListener = listener;
    }

    private TimeSpentTypeView.OnTimeSpentTypeChangeListener spentTypeListener;

    public void setSpentTypeListener(TimeSpentTypeView.OnTimeSpentTypeChangeListener listener) {
        this.spentTypeListener = listener;
    }

    private OnOptionListener optionListener;

    public void setOptionListener(OnOptionListener listener) {
        this.optionListener = listener;
    }

    public void showCentered() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // For any layout but dialog_ability this true does not last, because show() runs onCreate
        // the first time and onCreate then sets outside-touch cancelling to false.
        this.setCanceledOnTouchOutside(true);
        this.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        switch (layoutId) {
            case R.layout.dialog_award:
                ((TextView) getWindow().findViewById(R.id.award)).setText(awardText);
                ((TextView) getWindow().findViewById(R.id.award_finish_btn)).setText(finishText);
                findViewById(R.id.award_finish_btn).setOnClickListener(clickListener);
                findViewById(R.id.content_layout).setBackground(
                        DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 3));
                findViewById(R.id.award_finish_btn).setBackground(
                        DrawableUtils.createSolidBackground(Color.parseColor("#BFE4F4"),
                                DrawableUtils.createCornerRadii(context, 3,
                                        DrawableUtils.CornerPosition.BOTTOM_ALL)));
                break;
            // Both buttons go to the shared listener, which reports "1" for btn_submit and "0" for
            // btn_confim.
            case R.layout.visitor_bindstudent_tip:
                findViewById(R.id.btn_submit).setOnClickListener(clickListener);
                findViewById(R.id.btn_confim).setOnClickListener(clickListener);
                break;
            case R.layout.dialog_homework:
                findViewById(R.id.award_x_btn).setOnClickListener(clickListener);
                findViewById(R.id.award_tick_btn).setOnClickListener(clickListener);

                final TimeSpentTypeView progressView = (TimeSpentTypeView) findViewById(R.id.progress);
                progressView.setWidth(DensityUtils.toPixels(context, 220.0F));
                // Both arrays are indexed by the bar's progress, so each needs an entry for every
                // position the bar can report.
                final String[] timeSpentLabels = context.getResources().getStringArray(
                        R.array.timespent_ten);
                final String[] timeLengths = context.getResources().getStringArray(
                        R.array.time_lengths_ten);
                final TextView spentTimeView = (TextView) findViewById(R.id.spent_time);
                // The first label is shown raw here, without the spent_time format that is used
                // once the bar moves.
                spentTimeView.setText(timeSpentLabels[0]);
                progressView.setWidth(DensityUtils.toPixels(context, 250.0F));
                progressView.setOnTimeSpentTypeChangeListener(new TimeSpentTypeView
                        .OnTimeSpentTypeChangeListener() {
                    // The label and spendTime follow the bar whether or not a spent-type
                    // listener is set; the listener, if any, is told too.
                    public void onTimeSpentTypeChanged(int progress) {
                        if (spentTypeListener != null) {
                            spentTypeListener.onTimeSpentTypeChanged(progress);
                        }
                        // Example: progress 2 shows timeSpentLabels[2] inside the spent_time
                        // string and sets spendTime to timeLengths[2].
                        spentTimeView.setText(String.format(
                                context.getString(R.string.spent_time),
                                timeSpentLabels[progress]));
                        spendTime = timeLengths[progress];
                    }
                });

                findViewById(R.id.view_homework_mood).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MoodDialog moodDialog = new MoodDialog(context);
                        moodDialog.setOnMoodSelectedListener(new MoodDialog.OnMoodSelectedListener() {
                            public void onMoodSelected(String moodId, String mood, Drawable drawable) {
                                // Stored on the dialog so that getMood and the edit button's
                                // intent see the choice; the picked drawable also becomes the mood
                                // view's background.
                                AwardDialog.this.moodId = moodId;
                                ((TextView) findViewById(R.id.text_homework_mood)).setText(mood);
                                findViewById(R.id.view_homework_mood).setBackgroundDrawable(drawable);
                                if (moodListener != null) {
                                    moodListener.onMoodSelected(moodId, mood, drawable);
                                }
                            }
                        });
                        moodDialog.showDialog();
                    }
                });
                findViewById(R.id.btn_edit_homework).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(context, AddNewActivity.class);
                                intent.putExtra("moodId", moodId);
                                intent.putExtra("spendTime", spendTime);
                                // data is sent as its JSON text, or "" when this dialog was built
                                // without it.
                                intent.putExtra("homeworkData", data == null ? "" : data.toString());
                                intent.putExtra("isFromHomeWork", true);
                                context.startActivity(intent);
                                // Closes this dialog after starting AddNewActivity, without
                                // calling any of the dialog's listeners.
                                cancel();
                            }
                        });

                progressView.setProgressColor(Color.parseColor("#fc94ba"));
                progressView.setRange(1, 7);
                findViewById(R.id.content_layout).setBackground(
                        DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 3));
                findViewById(R.id.award_x_btn).setBackground(
                        DrawableUtils.createStateBackground(Color.parseColor("#e5e5e5"), Color
                                        .parseColor("#cccccc"), DrawableUtils.createCornerRadii(context, 3,
                                DrawableUtils.CornerPosition.BOTTOM_LEFT)));
                findViewById(R.id.award_tick_btn).setBackground(
                        DrawableUtils.createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor
                                        ("#049DA3"), DrawableUtils.createCornerRadii(context, 3,
                                DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
                break;

            case R.layout.dialog_award_parent:
                // Until the bar moves, the tick button reports "1", the first stop the bar and the
                // text start at.
                resultCode = "1";
                ((TextView) getWindow().findViewById(R.id.award)).setText("1");

                findViewById(R.id.award_x_btn).setOnClickListener(clickListener);
                findViewById(R.id.award_tick_btn).setOnClickListener(clickListener);
                final TimeSpentView progressView1 = (TimeSpentView) findViewById(R.id.progress);
                progressView1.setOnTimeSpentChangeListener(
                        new TimeSpentView.OnTimeSpentChangeListener() {
                            public void onTimeSpentChanged(int progress) {
                                ((TextView) findViewById(R.id.award)).setText((progress + 1) + "");
                                resultCode = (progress + 1) + "";

                                // Positions 0 to 4 pick star images 1 to 5; any other position
                                // leaves the star image as it was.
                                switch (progress) {
                                    case 0:
                                        ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_1);
                                        break;
                                    case 1:
                                        ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_2);
                                        break;
                                    case 2:
                                        ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_3);
                                        break;
                                    case 3:
                                        ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_4);
                                        break;
                                    case 4:
                                        ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_5);
                                        break;
                                }

                            }
                        });

                findViewById(R.id.content_layout).setBackground(
                        DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 3));
                findViewById(R.id.award_x_btn).setBackground(
                        DrawableUtils.createStateBackground(Color.parseColor("#e5e5e5"), Color
                                        .parseColor("#cccccc"), DrawableUtils.createCornerRadii(context, 3,
                                DrawableUtils.CornerPosition.BOTTOM_LEFT)));
                findViewById(R.id.award_tick_btn).setBackground(
                        DrawableUtils.createStateBackground(Color.parseColor("#08B8BF"), Color.parseColor
                                        ("#049DA3"), DrawableUtils.createCornerRadii(context, 3,
                                DrawableUtils.CornerPosition.BOTTOM_RIGHT)));
                break;
            case R.layout.dialog_ability:
                // optInt yields 0 for a missing key, so 2 activities and 3 competitions show 5,
                // and a missing key adds nothing.
                int count = this.data.optInt("activity_count") + this.data.optInt("comp_count");
                ((TextView) findViewById(R.id.award)).setText(String.format(
                        context.getResources().getString(R.string.has_newability_tips), count));
                String ability = "";
                // Joins the ability names with "、" between them and none after the last, so names
                // A, B and C give "A、B、C". The abilitys array must be present in data.
                for (int i = 0; i < data.optJSONArray("abilitys").length(); i++) {
                    ability += data.optJSONArray("abilitys").optJSONObject(i).optString("name").toString();
                    if (i < data.optJSONArray("abilitys").length() - 1) {
                        ability += "、";
                    }
                }

                ((TextView) findViewById(R.id.award_finish_btn)).setText(ability);
                break;
        }
        // Only the ability layout keeps the outside-touch setting made before show(), which is
        // true when the dialog is shown through showCentered.
        if (layoutId != R.layout.dialog_ability)
            this.setCanceledOnTouchOutside(false);
    }

    /**
     * One listener serves every button across the layouts; each branch calls its listener only
     * when one is set and closes the dialog either way.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.award_finish_btn:
                    if (finishListener != null) {
                        finishListener.onClick();
                    }
                    cancel();
                    break;
                case R.id.award_x_btn:
                    if (cancelListener != null) {
                        cancelListener.onClick();
                    }
                    cancel();
                    break;
                // Sends resultCode as it stands at tap time, so the star layout reports the bar's
                // last 1-based position.
                case R.id.award_tick_btn:
                    if (optionListener != null) {
                        optionListener.onClick(resultCode);
                    }
                    cancel();
                    break;
                case R.id.btn_confim:
                    if (optionListener != null) {
                        optionListener.onClick("0");
                    }

                    cancel();
                    break;
                case R.id.btn_submit:
                    if (optionListener != null) {
                        optionListener.onClick("1");
                    }

                    cancel();
                    break;
            }
        }
    };
}

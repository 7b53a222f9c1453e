/*
 * A non-cancelable quiz dialog fragment that pauses playback on a question. It shows the question
 * text, image and play time, a list of answer options, and reset and skip buttons. newInstance
 * stores the question JSON and an orientation in the arguments. onCreateDialog picks the portrait
 * (bottom sheet) or landscape (right side, immersive) layout, parses the JSON, then wires the
 * views. Answers are recorded by writing isCheck into the parsed JSON option, which redraws the
 * list and reports through QuestionListener. The host closes the dialog: reset and skip only
 * notify it. Window animations are switched off in onStop and turned back on shortly after
 * onStart.
 */
package com.calberio.ai.vod.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.LoadingDialog;
import com.model.RequestParams;
import com.tencent.liteav.demo.play.utils.TCTimeUtil;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;

import com.utils.DensityUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodQuestionDialog extends DialogFragment {
    /**
     * Replaced in onCreateDialog by the "orientation" argument, which falls back to PORTRAIT when
     * absent.
     */
    private int orientation = PORTRAIT;
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    private Window window;

    private QuestionListener listener;
    private DismissListener dismissListener;

    private TextView timeTv;
    private TextView resetTv;
    private TextView skipTv;
    private TextView questionTv;
    private RoundCornerImageView questionImg;
    private ListView optionListView;

    private LoadingDialog loadingDialog;

    /**
     * Parsed question; its optionList entries are changed in place when an option is tapped, so
     * answer state lives only in this object.
     */
    private JSONObject data;
    private LinearLayout errorTipLayout;
    private ImageView errorTipImg;
    private ImageView errorTopImg;

    /**
     * The question is passed as JSON text in the arguments so it is recreated together with the
     * fragment; orientation should be PORTRAIT or LANDSCAPE.
     */
    public static VodQuestionDialog newInstance(String data, int orientation) {
        VodQuestionDialog f = new VodQuestionDialog();
        Bundle b = new Bundle();
        b.putString("data", data);
        b.putInt("orientation", orientation);
        f.setArguments(b);
        return f;
    }

    /**
     * Leaves data unchanged when the text is not valid JSON; initViews reads data directly, so the
     * argument should be a valid JSON object.
     */
    private void parseData() {
        try {
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs data and orientation already set, so it runs at the end of onCreateDialog.
     */
    private void initViews(Dialog dialog) {
        loadingDialog = new LoadingDialog(getActivity());
        timeTv = dialog.findViewById(R.id.vod_time_tv);
        resetTv = dialog.findViewById(R.id.reset_tv);
        skipTv = dialog.findViewById(R.id.skip_tv);
        questionTv = dialog.findViewById(R.id.question_tv);
        questionImg = dialog.findViewById(R.id.question_img);
        questionImg.setRounds(DensityUtils.dp2px(getContext(), 5f));
        questionImg.setAllRounds(true);
        errorTipLayout = dialog.findViewById(R.id.error_tip_layout);
        errorTipImg = dialog.findViewById(R.id.error_tip_img);
        errorTopImg = dialog.findViewById(R.id.error_top_img);
        // Chooses a localized drawable for the error banner top image.
        if (RequestParams.isChineseLocale(getContext())) {
            errorTopImg.setImageResource(R.drawable.bg_question_tips);
        } else {
            errorTopImg.setImageResource(R.drawable.bg_question_tips_en);
        }
        int roundPx;
        String bgColor;
        // Portrait uses a 10 dp button corner, grey time text and a tinted button fill; landscape
        // uses 3 dp, blue time text and a light grey fill, and also fills the second time view
        // that only the landscape layout contains.
        if (orientation == PORTRAIT) {
            roundPx = DensityUtils.dp2px(getContext(), 10f);
            timeTv.setTextColor(Color.parseColor("#646464"));
            bgColor = "#336f90a2";
        } else {
            roundPx = DensityUtils.dp2px(getContext(), 3f);
            timeTv.setTextColor(Color.parseColor("#6f90a2"));
            TextView timeTv2 = dialog.findViewById(R.id.vod_time2_tv);
            timeTv2.setText(TCTimeUtil.formattedTime(data.optInt("playTime")));
            bgColor = "#f1f3f5";
        }

        resetTv.setBackground(DrawableUtils.createStateDrawable(getContext(), roundPx, Color.parseColor(bgColor),
                Color.parseColor("#0015b7e8"), 0));
        skipTv.setBackground(DrawableUtils.createStateDrawable(getContext(), roundPx, Color.parseColor(bgColor),
                Color.parseColor("#0015b7e8"), 0));

        questionTv.setText(data.optString("question"));
        ImageLoader2.loadRoundedImage(data.optString("img"), questionImg, 0, R.drawable.bg_topic_hor_null);
        // playTime is passed to TCTimeUtil.formattedTime; a missing key gives 0.
        timeTv.setText(TCTimeUtil.formattedTime(data.optInt("playTime")));

        // Reset and skip only call the listener; the dialog stays open until the host dismisses
        // it.
        resetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReset();
                }
            }
        });

        skipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        });

        JSONArray optionList = data.optJSONArray("optionList");
        optionListView = dialog.findViewById(R.id.question_list);
        optionListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A missing or non-array optionList gives an empty list rather than a failure.
                return optionList == null ? 0 : optionList.length();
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
                // Views are recycled, so every branch below sets visibility, image and background
                // again to clear state left by another row.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_question_option, null);
                }

                JSONObject option = optionList.optJSONObject(position);

                TextView titleTv = convertView.findViewById(R.id.title_tv);
                TextView contextTv = convertView.findViewById(R.id.context_tv);
                ImageView flagImg = convertView.findViewById(R.id.flag_img);

                titleTv.setText(option.optString("title"));
                contextTv.setText(option.optString("optionContext"));
                RelativeLayout layout = convertView.findViewById(R.id.context_layout);
                // Portrait rows are a fixed 60 dp high. Landscape rows split the display height,
                // minus 153 dp of fixed content, into four equal rows.
                if (orientation == PORTRAIT) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = DensityUtils.dp2px(getActivity(), 60f);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();
                    // For example, on a 1080 px tall display where 153 dp converts to 459 px, each
                    // row is (1080 - 459) / 4 = 155 px, using integer division.
                    layoutParams.height = (h - DensityUtils.dp2px(getActivity(), 153f)) / 4;
                }
                StateListDrawable checkedDrawable = DrawableUtils.createStateDrawable(getActivity(), 3, Color.parseColor("#f1fcff"),
                        Color.parseColor("#5000ade1"), DensityUtils.dp2px(getActivity(), 1f));
                StateListDrawable wrongDrawable = DrawableUtils.createStateDrawable(getActivity(), 3, Color.parseColor("#fffbfc"),
                        Color.parseColor("#50ff6a95"), DensityUtils.dp2px(getActivity(), 1f));
                // Untapped options show no flag and a neutral border. A tapped option shows a tick
                // and blue style when hasCorrectAnswer is 1, and a cross and pink style otherwise.
                if (option.optBoolean("isCheck")) {
                    flagImg.setVisibility(View.VISIBLE);
                    if (option.optInt("hasCorrectAnswer") == 1) {
                        flagImg.setImageResource(R.drawable.icon_question_reply_yes_b);
                        layout.setBackground(checkedDrawable);
                    } else {
                        flagImg.setImageResource(R.drawable.icon_question_reply_no_b);
                        layout.setBackground(wrongDrawable);
                    }
                } else {
                    flagImg.setVisibility(View.GONE);
                    layout.setBackground(DrawableUtils.createStateDrawable(getActivity(), 3, Color.parseColor("#ffffff"),
                            Color.parseColor("#dde4ea"), DensityUtils.dp2px(getActivity(), 1f)));

                }

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each option reacts only to its first tap; several different options can
                        // still be tapped one after another.
                        if (!option.optBoolean("isCheck")) {
                            try {
                                // Writing into the shared JSON and redrawing the list is what
                                // shows the tapped style, because getView rebuilds every row from
                                // the option objects.
                                option.put("isCheck", true);
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (option.optInt("hasCorrectAnswer") == 1) {
                                if (listener != null) {
                                    // Reports question id, option id and whether the option is
                                    // correct; the error tip is hidden after a correct tap and
                                    // shown after a wrong one.
                                    listener.onOptionSelected(data.optString("id"), option.optString("id"), true);
                                }

                                errorTipLayout.setVisibility(View.INVISIBLE);


                            } else {
                                if (listener != null) {
                                    listener.onOptionSelected(data.optString("id"), option.optString("id"), false);
                                }

                                errorTipLayout.setVisibility(View.VISIBLE);

                            }
                        }

                    }
                });
                return convertView;
            }
        });


        if (orientation == PORTRAIT) {
            // The animated try-again image from the asset file is attached only in portrait.
            APNGDrawable apngDrawable = new APNGDrawable(new AssetStreamLoader(getContext(), "vod_tryagain.png"));
            errorTipImg.setImageDrawable(apngDrawable);
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setListener(QuestionListener listener) {
        this.listener = listener;
    }

    /**
     * The window is set up before parseData and initViews, because initViews looks up views from
     * the layout chosen here.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        orientation = getArguments().getInt("orientation", PORTRAIT);
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = dialog.getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = window.getAttributes();
        if (orientation == PORTRAIT) {
            dialog.setContentView(R.layout.fragment_question_dialog);
            // Portrait keeps the system bars visible and slides up from the bottom. Landscape
            // hides the navigation and status bars in sticky immersive mode and slides in from the
            // right.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            window.setWindowAnimations(R.style.AnimBottom);
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        } else {
            dialog.setContentView(R.layout.fragment_question_dialog_hor);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            window.setWindowAnimations(R.style.AnimRight);
            lp.gravity = Gravity.RIGHT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        // Outside touches and the back key cannot close the dialog; the key listener consumes back
        // by returning true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        parseData();
        initViews(dialog);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onStart() {
        // Restores the slide animation 200 ms after each start. The style cleared in onStop is
        // what the window uses while it reappears.
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orientation == PORTRAIT) {
                    window.setWindowAnimations(R.style.AnimBottom);
                } else {
                    window.setWindowAnimations(R.style.AnimRight);
                }
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // Clears the window animation before stopping and closes the loading dialog if it is
        // showing.
        window.setWindowAnimations(R.style.AnimBottomNone);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    public interface DismissListener {
        public void onDismiss();
    }

    public interface QuestionListener {
        public void onReset();

        public void onSkip();

        /**
         * isRight is true exactly when the tapped option's hasCorrectAnswer is 1.
         */
        public void onOptionSelected(String questionId, String checkId, Boolean isRight);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {

            DialogFragment dres = this;
            Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(dres, false);
            Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(dres, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

}

/*
 * Shows one calendar entry, passed in as a JSON string, in a dialog docked at the bottom of the
 * screen. The constructor parses the JSON and inflates the layout, but no view is looked up or
 * filled until onCreate, which sizes the window and then calls bindViews, which calls fillData.
 * fillData picks an online or face-to-face presentation from the "online" field and builds one row
 * per host. It also wires three actions: copying the shown meeting text to the clipboard, opening
 * the meeting URL with ACTION_VIEW, and opening CalendarDetailActivity with the entry's id and
 * date.
 */
package com.calberio.ai.calendar.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.calendar.CalendarDetailActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.LoadingDialog;
import com.utils.DensityUtils;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarDetailDialog extends Dialog {
    private Window window;
    /**
     * Parsed entry; stays null when the constructor's string is not valid JSON, and fillData then
     * returns before touching any entry view.
     */
    private JSONObject data;
    private Context context;
    private TextView titleTv;
    private TextView calTitleTv;
    private TextView dateTv;
    private TextView typeTv;
    private TextView subjectTv;
    private TextView statusTv;
    private TextView selectDateTv;
    private ImageView copyImg;
    private LinearLayout teacherLayout;
    private TextView detailTv;
    private TextView intentOnlineTv;
    private String title;
    private View contentView;
    private LoadingDialog loadingDialog;
    public CalendarDetailDialog(Context context, String data, String title) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.title = title;
        this.context = context;
        // A parse failure is only logged, so the dialog still builds and shows, just with no entry
        // details.
        try {
            this.data = new JSONObject(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Inflated here so onCreate can attach it with setContentView; the findViewById lookups
        // wait for bindViews.
        contentView = View.inflate(context, R.layout.dialog_cal_tip,null);
    }

    /**
     * Must run after setContentView in onCreate, because it caches the children of contentView and
     * fillData relies on those cached fields.
     */
    private void bindViews(){
        titleTv = contentView.findViewById(R.id.title_tv);
        titleTv.setText(title);
        calTitleTv = contentView.findViewById(R.id.cal_title_tv);
        dateTv = contentView.findViewById(R.id.date_tv);
        typeTv = contentView.findViewById(R.id.type_tv);
        subjectTv = contentView.findViewById(R.id.subject_tv);
        statusTv = contentView.findViewById(R.id.status_tv);
        selectDateTv = contentView.findViewById(R.id.select_date_tv);
        copyImg = contentView.findViewById(R.id.copy_img);
        teacherLayout = contentView.findViewById(R.id.teacher_layout);
        detailTv = contentView.findViewById(R.id.detail_tv);
        intentOnlineTv = contentView.findViewById(R.id.intent_online_tv);
        // The header gets radii built for its top corners only, while the other backgrounds below
        // take a single corner value.
        contentView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createDrawable(Color.parseColor("#F1F5FA"),
                DrawableUtils.getCornerRadii(getContext(),8, DrawableUtils.CornerPosition.TOP_ALL)));
        contentView.findViewById(R.id.top_content_layout).setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#C2E2FF"),8));
        selectDateTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#EDF0F5"),8));
        detailTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#E5E9EE"),50));
        intentOnlineTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#1C84EC"),50));
        subjectTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#E5E9EE"),50));
        fillData();
    }

    /**
     * online == 1 selects the online presentation; any other value, including a missing field
     * (optInt gives 0), is treated as face-to-face.
     */
    private void fillData(){
        if(data == null){
            return;
        }
        int online = data.optInt("online");
        if(online == 1){//线上
            typeTv.setText(R.string.calendar_online_class);
            typeTv.setTextColor(Color.parseColor("#FF7F28"));
            typeTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#FFF2EA"),50));
            // Online entries show the time range even if allDay is set; missing startTime and
            // endTime both become empty strings, giving just "-".
            dateTv.setText(data.optString("startTime") + "-" +data.optString("endTime"));
            copyImg.setVisibility(View.VISIBLE);
            intentOnlineTv.setVisibility(View.VISIBLE);
            JSONObject meeting = data.optJSONObject("meeting");
            // This text is what the copy button later copies, since it reads the label rather than
            // the JSON.
            selectDateTv.setText(meeting != null ? meeting.optString("text") : "");
        }else{
            typeTv.setText(R.string.calendar_face);
            typeTv.setTextColor(Color.parseColor("#7EB900"));
            typeTv.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.parseColor("#F5FCE8"),50));
            // Only face-to-face entries honour allDay; a value of 1 replaces the time range with
            // the all-day string.
            if(data.optInt("allDay") == 1){//全天
                dateTv.setText(R.string.calendar_all_day);
            }else{
                dateTv.setText(data.optString("startTime") + "-" +data.optString("endTime"));
            }
            copyImg.setVisibility(View.GONE);
            intentOnlineTv.setVisibility(View.GONE);
            // Face-to-face entries take their text from selectDateText, and the copy icon is
            // hidden so it cannot be copied.
            selectDateTv.setText(data.optString("selectDateText"));
        }

        // Cleared first so that calling fillData again replaces the host rows instead of appending
        // to them.
        teacherLayout.removeAllViews();
        JSONArray hostUserList = data.optJSONArray("hostUserList");
        if(hostUserList != null){
            for (int i = 0; i < hostUserList.length(); i++) {
                View viewItem = LayoutInflater.from(getContext()).inflate(R.layout.layout_cal_detail_host, null);
                viewItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageView headImg = viewItem.findViewById(R.id.head_img);
                TextView nameTv = viewItem.findViewById(R.id.name_tv);
                // With more than one host only the avatars are shown; a single host also gets a
                // name label.
                if(hostUserList.length() > 1){
                    nameTv.setVisibility(View.GONE);
                }
                JSONObject jsonObject = hostUserList.optJSONObject(i);
                ImageLoader2.loadImage(jsonObject.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
                nameTv.setText(jsonObject.optString("name"));
                teacherLayout.addView(viewItem);
            }
        }

        calTitleTv.setText(data.optString("title"));
        subjectTv.setText(data.optString("subjectName"));
        // Copies the current text of selectDateTv and does nothing, with no toast, when that text
        // is empty or no clipboard service is returned.
        copyImg.setOnClickListener(v -> {
            ClipboardManager cmbManager;
            cmbManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String content = selectDateTv.getText().toString();
            if(cmbManager != null && !TextUtils.isEmpty(content)){
                ClipData clipData = ClipData.newPlainText("message", content);
                cmbManager.setPrimaryClip(clipData);
                ToastUtils.showToast(getContext().getResources().getString(R.string.copy_success_tip));
            }
        });

        // Any exception from a missing meeting object or from starting the viewer activity is
        // caught and reported with a toast.
        intentOnlineTv.setOnClickListener(view -> {
            try {
                Intent point = new Intent();
                point.setAction(Intent.ACTION_VIEW );
                point.setData(Uri.parse(data.optJSONObject("meeting").optString("meetingUrl")));
                getContext().startActivity(point);
            } catch (Exception e) {
                ToastUtils.showToast("無效地址");
                e.printStackTrace();
            }
        });

        // The detail screen receives id and date as strings; missing fields arrive as empty
        // strings.
        detailTv.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), CalendarDetailActivity.class);
            intent.putExtra("id", data.optString("id"));
            intent.putExtra("date", data.optString("date"));
            getContext().startActivity(intent);
        });
    }

    /**
     * Content is set before bindViews so the lookups find the inflated children; the transparent
     * window background leaves only the layout's own backgrounds visible, anchored to the bottom
     * at full width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        //底部弹出
        layoutParams.gravity = Gravity.BOTTOM;
        //设置宽度为屏幕宽度
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Fixed height of 520 dp, converted to pixels with the stored context.
        layoutParams.height = DensityUtils.dp2px(context , 520);
        window.setAttributes(layoutParams);

        bindViews();
    }

}

/*
 * Shows a bottom-sheet dialog that pages through the tips for one tip type. The constructor reads
 * that type's stored config and inflates the layout. onCreate attaches the layout, sizes the
 * window, wires the buttons and requests the tip list for the config's positionCode. When the
 * response arrives, bindTipsPages builds one pager page per record plus a matching row of
 * indicator dots. showDelayed is the entry point: it opens the dialog after a short delay and
 * saves the config with isShow set, so the tip is recorded as seen.
 */
package com.calberio.ai.tips;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.community.widget.NoScrollViewPage;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the config object read in the constructor; buttons, pager and indicator are only set up
 * once onCreate has run.
 */
public class TipsDetailDialog extends Dialog {

    private Context context;
    private View contentView;

    private Window window;
    private NoScrollViewPage viewPage;
    private TextView positionTv;
    /**
     * Null when the store has no tip for the requested type; in that case showDelayed and
     * loadTipsPageList both return without doing anything.
     */
    private JSONObject tipsConfig;
    private TextView gotoHelpTv;
    private LoadingDialog loadingDialog;

    /**
     * The dialog cannot be cancelled with the back key or by tapping outside, so the close button
     * is the only way to dismiss it.
     */
    public TipsDetailDialog(Context context, String type) {
        super(context, R.style.BottomDialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.context = context;
        AppPreferenceStore store = new AppPreferenceStore();
        tipsConfig = store.getAppTip(this.context, type);

        // Inflated here but only attached in onCreate, so views must not be looked up through the
        // dialog itself before then.
        contentView = View.inflate(context, R.layout.dialog_tips_detail, null);

    }

    /**
     * Must run after setContentView. Lookups through findViewById on the dialog return null until
     * the content view is attached.
     */
    private void initView() {
        TextView toolbarTitle = contentView.findViewById(R.id.toolbar_title);
        ImageView closeBtn = contentView.findViewById(R.id.close_btn);
        positionTv = findViewById(R.id.position_tv);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Without a config the title keeps whatever text the layout gives it.
        if (tipsConfig != null) {
            toolbarTitle.setText(tipsConfig.optString("name"));
        }

        gotoHelpTv = findViewById(R.id.goto_help_tv);
        // A light grey fill with a corner radius of 50 gives the help button its pill shape.
        gotoHelpTv.setBackground(
            DrawableUtils.createRoundDrawable(
                context,
                Color.parseColor("#eef1f3"), 50
            )
        );
        // Opens the help page in WebViewActivity, passing the target page and screen title as the
        // "url" and "title" extras.
        gotoHelpTv.setOnClickListener(v -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", com.model.AppConfig.local("https://help.example/"));
            intent.putExtra("title", context.getString(R.string.account_help_feedback));
            context.startActivity(intent);
        });


    }

    /**
     * Sends an asynchronous request for the tip pages. Its callbacks run later, so views from
     * initView must already exist; onCreate ensures this by calling initView first.
     */
    private void loadTipsPageList() {
        if (tipsConfig == null) return;
        HashMap<String, Object> params = RequestParams.buildTipsPageListParams("", tipsConfig.optString("positionCode"));
        RequestParams.getInstance(context).startTask(params, new ApiTask.TaskCallback() {
            @Override
            public void onStart2(ApiTask.TaskType task) {

            }

            @Override
            public void onProgress2(ApiTask.TaskType task, int current, int total) {

            }

            @Override
            public void onCancel2(ApiTask.TaskType task) {

            }

            // Only a JSONObject answer to the tip-list task is used. An Error result shows its
            // message in a MsgDialog, and any other result type is ignored.
            @Override
            public void onResult2(ApiTask.TaskType task, Object result) {

                if (result instanceof Error) {
                    showMessage(((Error) result).getMessage(), null, null);
                } else {
                    JSONObject resultObj = null;
                    if (result instanceof JSONObject)
                        resultObj = (JSONObject) result;

                    if (resultObj != null) {
                        switch (task) {
                            case TaskType_Tips_Page_List:
                                bindTipsPages(resultObj.optJSONArray("records"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void onResultWithTag(ApiTask.TaskType task, Object obj, Object tag) {

            }
        });
    }

    /**
     * Does nothing for a null or empty array, which leaves the pager and indicator empty.
     * Otherwise it inflates one page per record up front, and the adapter reuses those views.
     */
    private void bindTipsPages(JSONArray records) {
        if (records == null || records.length() == 0) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            View view = inflater.inflate(R.layout.layout_tips_detail_item, null);
            pages.add(view);
        }

        // Starts on the first page. With 3 records the label reads "1/3" followed by the tips
        // string.
        positionTv.setText("1" + "/" + pages.size() + " " + context.getString(R.string.tips_tips));

        viewPage = findViewById(R.id.viewPage);
        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);

            }

            @Override
            public int getCount() {
                return pages == null ? 0 : pages.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Returns the view inflated for this position and fills it from the matching
                // record. destroyItem removes it from the container again, so the same view can be
                // added back later.
                View view = pages.get(position);

                JSONObject tipBean = records.optJSONObject(position);

                ImageView imageView = view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Screen width in pixels. On a 1080 px wide display the image area becomes 1080 px
                // tall, making it square at full width.
                int width = wm.getDefaultDisplay().getWidth();
                // full width, height equal to the screen width
                int height = width;
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

                TextView titleTv = view.findViewById(R.id.title_tv);
                TextView detailTv = view.findViewById(R.id.desc_tv);

                // Cover image URL, title and summary come from the record's "cover", "name" and
                // "summary" keys. optString yields an empty string for a missing key.
                ImageLoader.loadImage(
                    imageView,
                    tipBean.optString("cover")
                );

                titleTv.setText(tipBean.optString("name"));
                detailTv.setText(tipBean.optString("summary"));

                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

        });

        // One dot per page. The current page gets a wide 16×6 dp dot and the others 6×6 dp dots,
        // each with 2 dp on both sides.
        LinearLayout indicator = findViewById(R.id.circleIndicator);
        indicator.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params;
            if (i == 0) {
                params = new LinearLayout.LayoutParams(
                    DensityUtils.dp2px(context, 16),
                    DensityUtils.dp2px(context, 6)
                );
                iv.setImageResource(R.drawable.icon_tips_dot_on);
            } else {
                params = new LinearLayout.LayoutParams(
                    DensityUtils.dp2px(context, 6),
                    DensityUtils.dp2px(context, 6)
                );
                iv.setImageResource(R.drawable.banner_dot_off);
            }

            params.leftMargin = DensityUtils.dp2px(context, 2);
            params.rightMargin = DensityUtils.dp2px(context, 2);
            indicator.addView(iv, params);
        }

        // On each page change the label is updated and the whole dot row is rebuilt with the new
        // page highlighted.
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position is zero-based, so selecting index 1 of 3 pages shows "2/3".
                positionTv.setText((position + 1) + "/" + pages.size() + " " + context.getString(R.string.tips_tips));

                indicator.removeAllViews();
                for (int i = 0; i < pages.size(); i++) {
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params;
                    if (i == position) {
                        params = new LinearLayout.LayoutParams(
                            DensityUtils.dp2px(context, 16),
                            DensityUtils.dp2px(context, 6)
                        );
                        iv.setImageResource(R.drawable.icon_tips_dot_on);
                    } else {
                        params = new LinearLayout.LayoutParams(
                            DensityUtils.dp2px(context, 6),
                            DensityUtils.dp2px(context, 6)
                        );
                        iv.setImageResource(R.drawable.banner_dot_off);
                    }

                    params.leftMargin = DensityUtils.dp2px(context, 2);
                    params.rightMargin = DensityUtils.dp2px(context, 2);
                    indicator.addView(iv, params);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * The 200 ms delay is posted on a Handler bound to the calling thread's looper, so this must
     * be called from a thread that has one, normally the main thread.
     */
    public void showDelayed() {
        if (tipsConfig == null) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    show();

                    // Marked as shown only after show() returns. If show() throws, the exception
                    // is caught and printed, and the flag is not saved.
                    tipsConfig.put("isShow", true);
                    AppPreferenceStore store = new AppPreferenceStore();
                    store.saveAppTip(context, tipsConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Shows a centered message that cannot be cancelled. Listeners are attached only when they are
     * non-null, and any exception while building or showing it is printed rather than thrown.
     */
    protected void showMessage(String message, MsgDialog.ConfirmListener listener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog alert = new MsgDialog(context, null, null, message);
            alert.setCancelable(false);
            alert.setCanceledOnTouchOutside(false);
            if (listener != null)
                alert.setConfirmListener(listener);
            if (cancelListener != null)
                alert.setCancelListener(cancelListener);
            alert.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content fills the window. The window itself is then stretched to match parent and
        // anchored to the bottom.
        setContentView(contentView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        window = this.getWindow();
        // A transparent window background lets the layout's own shape and background show instead
        // of the default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams windowParams = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        // The order matters. initView sets positionTv before the request can complete and call
        // bindTipsPages.
        initView();
        loadTipsPageList();

    }

    /**
     * super.onStop runs with the no-animation style. AnimBottom is restored afterwards, so a later
     * show slides in from the bottom again.
     */
    @Override
    public void onStop() {
        window.setWindowAnimations(R.style.AnimBottomNone);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
        window.setWindowAnimations(R.style.AnimBottom);
    }


}

/*
 * Builds a bottom-anchored, full-width column of text rows. Each row dismisses the dialog and then
 * runs its ShareHelper call. The calls read the share fields when tapped, so the setters only have
 * to run before the user picks a target. title() gives the title with two fallbacks.
 */
package com.calberio.ai.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.bean.DiaryRule;

/**
 * The share sheet of articles, courses, channels, goods and diaries: WeChat, Moments, Facebook
 * or WhatsApp, through ShareHelper, with the title, text, link and image the screen set.
 */
public class ShareDialog extends Dialog {

    private final Activity activity;
    private String title;
    private String content;
    private String url;
    private String imageUrl;
    private DiaryRule diaryRule;

    public ShareDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        // The lambdas read the fields at tap time. Facebook gets no text, and WhatsApp gets only
        // the title and the link.
        addTarget(box, "WeChat", () -> ShareHelper.shareWebpageToSession(activity, url, title(), content, imageUrl));
        addTarget(box, "Moments", () -> ShareHelper.shareWebpageToTimeline(activity, url, title(), content, imageUrl));
        addTarget(box, "Facebook", () -> ShareHelper.shareToFacebook(activity, url, title(), imageUrl));
        addTarget(box, "WhatsApp", () -> ShareHelper.shareToWhatsApp(activity, title(), url));
        // The cancel row only dismisses.
        addTarget(box, activity.getString(android.R.string.cancel), () -> { });
        setContentView(box);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addTarget(LinearLayout box, String name, Runnable action) {
        TextView item = new TextView(activity);
        // 14dp in pixels, e.g. 42 at density 3.
        int pad = (int) (14 * activity.getResources().getDisplayMetrics().density);
        item.setText(name);
        item.setTextSize(16);
        item.setTextColor(Color.parseColor("#282828"));
        item.setGravity(Gravity.CENTER);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(v -> {
            // The sheet is dismissed before the share call runs.
            dismiss();
            action.run();
        });
        box.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The title set, else the diary's, else the app's name. */
    private String title() {
        // An empty string counts as unset, like null.
        if (title != null && !title.isEmpty()) {
            return title;
        }
        // The diary's "title" is used only when the rule, its dayInfo and the key all exist.
        if (diaryRule != null && diaryRule.getDayInfo() != null && diaryRule.getDayInfo().has("title")) {
            return diaryRule.getDayInfo().optString("title");
        }
        return activity.getString(R.string.app_name);
    }

    public void setShareTitle(String title) {
        this.title = title;
    }

    /**
     * An overload of Dialog.setTitle(CharSequence). For a String argument Java picks this one, so
     * it sets the share title, not the dialog's title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareContent(String content) {
        this.content = content;
    }

    /**
     * setShareContent, setContent, setDesc and setDescription all write the same field, so the
     * last call wins.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setDesc(String content) {
        this.content = content;
    }

    public void setDescription(String content) {
        this.content = content;
    }

    public void setShareUrl(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDiaryRule(DiaryRule diaryRule) {
        this.diaryRule = diaryRule;
    }

    /**
     * showShare, share and showDialog all just show the dialog.
     */
    public void showShare() {
        show();
    }

    public void share() {
        show();
    }

    public void showDialog() {
        show();
    }
}

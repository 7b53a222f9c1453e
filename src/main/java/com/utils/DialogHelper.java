/*
 * Builds and shows modal dialogs by inflating a layout into a Dialog with the AwardDialog style.
 * Each method styles the views with DrawableUtils, wires click handlers and sizes the window
 * through DialogUtils.setDialogWidth or direct window calls. The maintenance and update dialogs
 * are driven by server JSON and appear after a 500 ms delay guarded by activity-state checks; the
 * others show at once. Several methods cast the Context to Activity, so callers must pass an
 * Activity. Buttons either dismiss the dialog themselves, start another screen, or hand the dialog
 * and view to a DialogClickListener so the caller decides what happens.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.AppConfig;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogHelper {

    /**
     * Shows a non-cancelable notice with the text of data's content field and an image loaded from
     * coverUrl; only the confirm button or the close icon dismisses it. Any exception while
     * building it, including a failed Activity cast below, is printed and no dialog appears.
     */
    public static void showMaintenanceDialog(Context context, JSONObject data) {
        try {
            Dialog dialog = new Dialog(context, R.style.AwardDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_app_maintenance, null);
            dialog.setContentView(v);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            v.findViewById(R.id.maintenance_content_layout).setBackground(DrawableUtils.createRoundDrawable(
                    context, Color.WHITE, 8));

            TextView content_tv = v.findViewById(R.id.maintenance_content_tv);
            content_tv.setText(data.optString("content"));

            // The top image is rounded by 8 dp on its two upper corners only, matching the 8
            // passed for the card background so the image sits flush with the card's top edge.
            RoundCornerImageView top_img = v.findViewById(R.id.maintenance_top_img);
            top_img.setRounds(DensityUtils.dp2px(context, 8));
            top_img.setLeftUp(true);
            top_img.setRightUp(true);
            ImageLoader2.loadImage(data.optString("coverUrl"), top_img);

            TextView confirm_btn = v.findViewById(R.id.maintenance_tv);
            confirm_btn.setBackground(DrawableUtils.applyGradient(
                    new int[]{0xFF68CEFF, 0xFF4C92F2}, DrawableUtils.createCornerDrawable(
                            context, 50, DrawableUtils.CornerPosition.ALL)));
            confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ImageView close_img = v.findViewById(R.id.maintenance_close_img);
            close_img.setVisibility(View.VISIBLE);
            close_img.setBackground(DrawableUtils.createRoundDrawable(
                    context, Color.parseColor("#80ffffff"), 50));
            close_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The finishing check runs before the 500 ms delay and again when it ends. If the
            // activity is already finishing, the dialog is built but never shown.
            if (!((Activity) context).isFinishing()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                            dialog.show();
                        }
                    }
                }, 500);
            }
            // Runs right away, while dialog.show() is still waiting in the Handler.
            DialogUtils.setDialogWidth(dialog, context, DensityUtils.dp2px(context, 330), Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an update prompt whose text, link and forced flag come from a versions entry whose
     * inclusive androidMinVersion to androidMaxVersion range contains the installed version code.
     * If versions is missing or nothing matches, the text stays null, the link stays empty and the
     * prompt is optional.
     */
    public static void showUpdateDialog(Context context, JSONObject data) {
        try {
            String update_content = null;
            Dialog dialog = new Dialog(context, R.style.AwardDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_app_update, null);
            dialog.setContentView(v);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            v.findViewById(R.id.update_content_layout).setBackground(DrawableUtils.createRoundDrawable(
                    context, Color.WHITE, 8));

            RoundCornerImageView top_img = v.findViewById(R.id.update_top_img);
            top_img.setRounds(DensityUtils.dp2px(context, 8));
            top_img.setLeftUp(true);
            top_img.setRightUp(true);
            ImageLoader2.loadImage(data.optString("coverUrl"), top_img);

            TextView confirm_btn = v.findViewById(R.id.update_tv);
            confirm_btn.setBackground(DrawableUtils.applyGradient(
                    new int[]{0xFFEF9420, 0xFFE88406}, DrawableUtils.createCornerDrawable(
                            context, 50, DrawableUtils.CornerPosition.ALL)));

            boolean must = false;
            JSONArray version_array = data.optJSONArray("versions");
            String link_url = "";
            int current_version = DialogUtils.getVersionCode(context);
            if (version_array != null) {
                // take the first entry whose version range contains the installed version
                boolean flag = false;
                // Example: installed version 45 with entries {min 10, max 40}, {min 41, max 60,
                // must true} and {min 0, max 99} skips the first and takes the second, setting
                // flag. The third is never read even though it also matches. A missing min or max
                // reads as 0 through optInt.
                for (int i = 0; i < version_array.length(); i++) {
                    if (!flag) {
                        JSONObject item_json = version_array.optJSONObject(i);
                        int android_min_version = item_json.optInt("androidMinVersion");
                        int android_max_version = item_json.optInt("androidMaxVersion");
                        if (current_version >= android_min_version && current_version <= android_max_version) {
                            must = item_json.optBoolean("must");
                            update_content = item_json.optString("content");
                            link_url = item_json.optString("link");
                            flag = true;
                        }
                    }
                }
            }

            // Copied into an effectively final local because link_url is reassigned in the loop,
            // and the anonymous listener can only capture effectively final variables.
            String link_url2 = link_url;
            confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // With no matching entry the URI is empty. Any failure to start a viewer
                        // is printed, and the dialog stays open.
                        Uri content_url = Uri.parse(link_url2);
                        intent.setData(content_url);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same capture rule as link_url2: the close handler needs the final value of must.
            boolean must2 = must;
            // Overrides the non-cancelable setup above. An optional update can be dismissed by
            // back or an outside touch; a forced one cannot.
            dialog.setCanceledOnTouchOutside(!must);
            dialog.setCancelable(!must);

            TextView content_tv = v.findViewById(R.id.update_content_tv);
            content_tv.setText(update_content);

            ImageView close_img = v.findViewById(R.id.update_close_img);
            close_img.setVisibility(View.VISIBLE);
            close_img.setBackground(DrawableUtils.createRoundDrawable(
                    context, Color.parseColor("#80ffffff"), 50));
            close_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For a forced update, the close icon calls the application's exitApp instead
                    // of dismissing the dialog.
                    if (!must2) {
                        dialog.dismiss();
                    } else {
                        CalberioApp.getInstance().exitApp();
                    }
                }
            });

            // Same delayed, state-checked show as the maintenance dialog.
            if (!((Activity) context).isFinishing()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                            dialog.show();
                        }
                    }
                }, 500);
            }
            DialogUtils.setDialogWidth(dialog, context, DensityUtils.dp2px(context, 330), Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable dialog at once with four actions: close, open ParentRegisterActivity,
     * open a web page in WebViewActivity, or start the scanner. The last two cast the context to
     * Activity.
     */
    public static void showOpenSchoolDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.AwardDialog);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_open_school, null);
        TextView school_explain = v.findViewById(R.id.tv_school_explain);
        // LinkMovementMethod makes links in the explanation text respond to taps.
        school_explain.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setDialogWidth(dialog, context, DensityUtils.dp2px(context, 260), Gravity.CENTER);
        v.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.tv_relation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ParentRegisterActivity.class);
                intent.putExtra("type_tag", 5);
                intent.putExtra("title", context.getString(R.string.bind_add_child_account));
                context.startActivity(intent);
            }
        });
        v.findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", com.model.AppConfig.local("https://app.school-portal.example/html/teacher_apply.html"));
                ((Activity) context).startActivity(intent);
            }
        });
        v.findViewById(R.id.tv_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, a scanner already in the task has the activities
                // above it cleared and receives this intent. The result goes to the host
                // activity's onActivityResult under request code 1005, not to this dialog.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                ((Activity) context).startActivityForResult(intent, 1005);
            }
        });
        // The scan option is made visible here, whatever its visibility in the layout.
        v.findViewById(R.id.tv_qr_code).setVisibility(View.VISIBLE);
    }

    /**
     * Shows a cancelable prompt with the given content and returns the dialog so the caller can
     * dismiss it later. Neither button dismisses it on its own: close and confirm only forward the
     * dialog and the clicked view to their listeners, and a null listener makes that button do
     * nothing.
     */
    public static Dialog showOpenSocialDialog(Context context, String content, boolean isOpenCommunity, final DialogClickListener confirmListener, final DialogClickListener cancelListener) {
        Dialog dialog = new Dialog(context, R.style.AwardDialog);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_open_social, null);
        TextView tv2 = v.findViewById(R.id.textView2);
        tv2.setText(content);
        TextView confirm_btn = (TextView) v.findViewById(R.id.certain_button);
        confirm_btn.setBackground(DrawableUtils.createRoundDrawable(
                context, Color.parseColor("#E99D3D"), 3));
        TextView terms_tv = (TextView) v.findViewById(R.id.terms_tv);
        terms_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        terms_tv.getPaint().setAntiAlias(true);
        v.findViewById(R.id.terms_tv).setOnClickListener(v1 -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            // Chooses between AppConfig.sysmUrl and sysmEnUrl by RequestParams.isChineseLocale,
            // and titles the web page with the daily_terms string.
            if (RequestParams.isChineseLocale(context)) {
                intent.putExtra("url", AppConfig.sysmUrl);
            } else {
                intent.putExtra("url", AppConfig.sysmEnUrl);
            }
            intent.putExtra("title", context.getString(R.string.daily_terms));
            context.startActivity(intent);
        });
        // isOpenCommunity only changes the confirm label; the click behaviour is the same either
        // way.
        if (isOpenCommunity) {
            confirm_btn.setText(R.string.daily_open_community);
        } else {
            confirm_btn.setText(R.string.confirm);
        }
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setDialogWidth(dialog, context, DensityUtils.dp2px(context, 280), Gravity.CENTER);
        v.findViewById(R.id.img_close).setOnClickListener(v1 -> {
            if (cancelListener != null) {
                cancelListener.onClick(dialog, v1);
            }
        });
        v.findViewById(R.id.certain_button).setOnClickListener(v1 -> {
            if (confirmListener != null) {
                confirmListener.onClick(dialog, v1);
            }
        });
        return dialog;
    }

    /**
     * Full-screen variant in which the confirm listener runs only after the check box is ticked;
     * otherwise a toast asks for it. The close icon dismisses the dialog directly, while the close
     * button only forwards to cancelListener.
     */
    public static void showOpenSocialNewDialog(Context context, final DialogClickListener confirmListener, final DialogClickListener cancelListener) {
        Dialog dialog = new Dialog(context, R.style.AwardDialog);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_open_social_new, null);
        TextView tv2 = v.findViewById(R.id.textView2);
        // Html.fromHtml turns the joined strings into styled text: each <p></p> inserts a
        // paragraph break, and the <font> tags colour the second and fourth strings.
        // ScrollingMovementMethod lets long text scroll inside the TextView.
        tv2.setText(Html.fromHtml(context.getString(R.string.daily_open_disable_1) +
                "<p></p>" +
                "<font color='#E99D3D'>" + context.getString(R.string.daily_open_disable_2) + "</font>" +
                context.getString(R.string.daily_open_disable_3) +
                "<p></p><font color='#E99D3D'>" + context.getString(R.string.community_push_content1) + "</font>" +
                context.getString(R.string.community_push_content2)));
        tv2.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView confirm_btn = v.findViewById(R.id.certain_button);
        TextView cancel_btn = v.findViewById(R.id.close_button);
        confirm_btn.setBackground(DrawableUtils.createRoundDrawable(
                context, Color.parseColor("#E99D3D"), 6));
        cancel_btn.setBackground(DrawableUtils.createRoundDrawable(
                context, Color.parseColor("#EEEEEE"), 6));
        CheckBox checkBox = v.findViewById(R.id.check_box);
        TextView terms_tv = v.findViewById(R.id.terms_tv);
        terms_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        terms_tv.getPaint().setAntiAlias(true);
        ImageView bg_image = v.findViewById(R.id.bg_image);
        // The background image height is 0.87 of the display width, truncated by the int cast. For
        // example, a 1080-pixel-wide display gives 1080 × 0.87 = 939.6, so 939 pixels.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        bg_image.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width * 0.87)));

        int user_type = RequestParams.getInstance(context).getUserType();
        // User types 1 and 2 lose the cancel button. For them, the dialog ends only through the
        // close icon, back, an outside touch or the confirm listener.
        if (user_type == 1 || user_type == 2) {
            cancel_btn.setVisibility(View.GONE);
        }

        // Same locale choice of terms URL and title as in showOpenSocialDialog.
        v.findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                if (RequestParams.isChineseLocale(context)) {
                    intent.putExtra("url", AppConfig.sysmUrl);
                } else {
                    intent.putExtra("url", AppConfig.sysmEnUrl);
                }
                intent.putExtra("title", context.getString(R.string.daily_terms));
                context.startActivity(intent);
            }
        });
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Window changes come after show(): the background is made transparent and the window is
        // stretched to MATCH_PARENT both ways so the layout fills the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        v.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                if (!checkBox.isChecked()) {
                    ToastUtils.showToast(context.getString(R.string.daily_open_tc_check));
                    return;
                }
                if (confirmListener != null) {
                    confirmListener.onClick(dialog, v1);
                }
            }
        });
        v.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, v1);
                }
            }
        });
    }

    /**
     * Shows a cancelable dialog offering login. dismissListener is attached to the dialog, so it
     * runs however the dialog closes: after login, through either dismiss button, by back or by an
     * outside touch.
     */
    public static void showVisitorDialog(final Context context, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = new Dialog(context, R.style.AwardDialog);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_desc_visitor, null);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // If the activity is finishing, the dialog is never shown, but its listeners and width are
        // still set.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        v.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, LoginActivity.class));
                // Dismissal waits 500 ms after the LoginActivity launch is requested, so the
                // dialog and its dismiss listener close after that request.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 500);
            }
        });
        v.findViewById(R.id.igone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(dismissListener);
        DialogUtils.setDialogWidth(dialog, context, DensityUtils.dp2px(context,
                320), Gravity.CENTER);
    }

    /**
     * Callback for the social dialogs' buttons. It receives the dialog, so the listener decides
     * whether to dismiss it, and the view that was tapped.
     */
    public interface DialogClickListener {
        void onClick(Dialog dialog, View view);
    }
}

/*
 * Binds one coupon JSON object into a list cell and handles taps on it. bindCoupon picks the
 * object at a position and, by displayMode, reads one of two field sets: MODE_RULE reads ruleType,
 * status, expiryDesc and payAmount, and any other mode reads rule_type, use_status, end_date and
 * amount. In both modes the rule type chooses between amount text and a logo and sets the label
 * colours. The status sets the receive button, and the offline flag shows a QR icon that opens
 * showQrCode. Display and select mode must be set before bindCoupon, while the listener is read
 * only when a tap happens.
 */
package com.calberio.ai.Payment.coupon.coupondialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.community.CouponAboutActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.VerticalTextView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponItemView extends BaseCellHolder {

    /**
     * Any displayMode other than MODE_RULE takes the default branch of bindCoupon, so this value
     * has no branch of its own.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_RULE = 1;

    /**
     * Read only during bindCoupon, to choose which JSON field names and which button behaviour the
     * cell uses.
     */
    private int displayMode;

    private CouponActionListener listener;
    /**
     * In the default display mode this masks used coupons and makes row taps report onItemClick.
     * In both modes the terms link checks it at tap time and does nothing while it is set.
     */
    private boolean selectMode;

    /**
     * viewType is ignored: every cell inflates listcell_coupon.
     */
    public CouponItemView(Context c, int viewType) {
        super(c, R.layout.listcell_coupon);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * optJSONObject yields null for an index out of range or a non-object entry, and then the
     * method returns before touching any view, so a recycled cell keeps the previous row's
     * content.
     */
    public void bindCoupon(JSONArray data, int position) {
        JSONObject coupon = data.optJSONObject(position);
        if (coupon == null) return;

        // Views are looked up again on every bind rather than cached in fields.
        RelativeLayout amount_layout = (RelativeLayout) itemView.findViewById(R.id.amount_layout);
        TextView amount_tv = (TextView) itemView.findViewById(R.id.amount_tv);
        TextView name_tv = (TextView) itemView.findViewById(R.id.name_tv);
        TextView desc_tv = (TextView) itemView.findViewById(R.id.desc_tv);
        TextView date_tv = (TextView) itemView.findViewById(R.id.date_tv);
        TextView terms_tv = (TextView) itemView.findViewById(R.id.terms_tv);
        RelativeLayout receive_layout = (RelativeLayout) itemView.findViewById(R.id.receive_layout);

        TextView receive_tv = (TextView) itemView.findViewById(R.id.receive_tv);
        VerticalTextView receive_en_tv = (VerticalTextView) itemView.findViewById(R.id.receive_en_tv);

        TextView label_tv = (TextView) itemView.findViewById(R.id.label_tv);
        FrameLayout mask_layout = (FrameLayout) itemView.findViewById(R.id.mask_layout);

        TextView unit_tv = (TextView) itemView.findViewById(R.id.unit_tv);
        ImageView qrcode_img = (ImageView) itemView.findViewById(R.id.qrcode_img);
        ImageView logo_img = (ImageView) itemView.findViewById(R.id.logo_img);

        LinearLayout amount_text_layout = (LinearLayout) itemView.findViewById(R.id.amount_text_layout);

        // Text size is converted to pixels here because this view takes a pixel value. The styling
        // is reapplied on each bind.
        receive_en_tv.setTextColor(Color.WHITE);
        receive_en_tv.setTextSize(DensityUtils.toPx(this.context, 14.0F));
        receive_en_tv.setTextBold(true);

        // Only one of the two receive labels is visible. Both later get the same string, so the
        // locale decides only horizontal versus vertical layout.
        if (RequestParams.isChineseLocale(this.context)) {
            receive_tv.setVisibility(View.VISIBLE);
            receive_en_tv.setVisibility(View.GONE);
        } else {
            receive_tv.setVisibility(View.GONE);
            receive_en_tv.setVisibility(View.VISIBLE);
        }

        // Both modes read these two keys with the same names. A missing key gives 0 through
        // optInt, which hides the QR icon and disables that channel.
        int useOffline = coupon.optInt("useOffline");
        int useOnline = coupon.optInt("useOnline");

        if (displayMode == MODE_RULE) {
            int ruleType = coupon.optInt("ruleType");
            // Captured into a local so the click handlers below see the status from bind time.
            int status = coupon.optInt("status");

            name_tv.setText(coupon.optString("name"));
            desc_tv.setText(coupon.optString("couponUseRule"));
            date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("expiryDesc"));

            // optString returns an empty string for a missing key, so the terms link shows only
            // when rule_url has text.
            if (TextUtils.isEmpty(coupon.optString("rule_url"))) {
                terms_tv.setVisibility(View.GONE);
            } else {
                terms_tv.setVisibility(View.VISIBLE);
            }

            terms_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode a tap on the terms link is ignored so that row selection
                    // stays the only action.
                    if (selectMode) return;
                    RequestParams requestParams = RequestParams.getInstance(context);
                    String uid = requestParams.getUserId();
                    String sign = requestParams.getToken();
                    Intent intent = new Intent(context, BaseWebViewActivity.class);
                    // The token and user id are appended with & separators straight after
                    // rule_url, so the web page receives them as extra query parameters.
                    intent.putExtra("url", coupon.optString("rule_url") + "&token=" + sign + "&studentid=" + uid);
                    context.startActivity(intent);
                }
            });

            // Stays empty for rule type 3 or any unknown rule type. The length-based sizing below
            // runs only for types 1 and 2.
            String amount_str = "";
            // Rule type 1 shows payAmount as given, without the unit label.
            if (ruleType == 1) {
                amount_text_layout.setVisibility(View.VISIBLE);
                logo_img.setVisibility(View.GONE);
                unit_tv.setVisibility(View.GONE);
                amount_str = coupon.optString("payAmount");
                // type 1 selects the b2b label and background. Any other value, including a
                // missing key, falls to b2c.
                if (coupon.optInt("type") == 1) {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#9cedf1"), 10));
                    label_tv.setText(R.string.coupon_b2b_use);

                    amount_layout.setBackgroundResource(R.drawable.bg_coupon_b2b_item);
                } else {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#ffe687"), 10));
                    label_tv.setText(R.string.coupon_b2c_use);

                    amount_layout.setBackgroundResource(R.drawable.bg_coupon_b2c_item);
                }
            } else if (ruleType == 2) {
                // Rule type 2 shows 100 minus discount with the unit label. For example, discount
                // 15 displays "85" and a missing discount displays "100".
                amount_text_layout.setVisibility(View.VISIBLE);
                logo_img.setVisibility(View.GONE);
                unit_tv.setVisibility(View.VISIBLE);
                int num = (100 - coupon.optInt("discount"));
                amount_str = num + "";
                if (coupon.optInt("type") == 1) {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#9cedf1"), 10));
                    label_tv.setText(R.string.coupon_b2b_use);
                    amount_layout.setBackgroundResource(R.drawable.bg_discount_b2b_item);
                } else {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#ffe681"), 10));
                    label_tv.setText(R.string.coupon_b2c_use);
                    amount_layout.setBackgroundResource(R.drawable.bg_discount_b2c_item);
                }
            } else if (ruleType == 3) {
                // Rule type 3 hides the amount text and shows a logo image instead. For any other
                // rule type none of these three branches runs, so visibility and label keep
                // whatever the recycled cell had.
                amount_text_layout.setVisibility(View.GONE);
                logo_img.setVisibility(View.VISIBLE);
                label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#DBEDCA"), 10));
                label_tv.setText(R.string.coupon_experience);
                amount_layout.setBackgroundResource(R.drawable.bg_coupon_experience);
            }

            // The font shrinks as the string grows. For example, "85" gets 40dip, "100" 34dip,
            // "1000" 30dip, and an empty or five-plus character string 20dip.
            if (ruleType == 1 || ruleType == 2) {
                int len = amount_str.length();
                if (len == 1 || len == 2) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                } else if (len == 3) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
                } else if (len == 4) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                } else {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                amount_tv.setText(amount_str);
            } else {
                // Reached for rule type 3 and also for any unknown rule type, so those load the
                // logo URL too.
                ImageLoader2.loadImage(coupon.optString("logo"), logo_img);
            }

            // The QR icon appears only for coupons usable offline. Tapping it opens the code only
            // for status 1 or 2, and does nothing for status 0 or 3.
            if (useOffline == 1) {
                qrcode_img.setVisibility(View.VISIBLE);
                qrcode_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (status == 1 || status == 2) {
                            showQrCode(coupon);
                        }
                    }
                });
            } else {
                qrcode_img.setVisibility(View.GONE);
            }

            // The same "status" value read earlier. It chooses the receive button's background and
            // text.
            int couponStatus = coupon.optInt("status");
            // A status outside 0 to 3 matches no case and leaves the button as the previous bind
            // set it.
            switch (couponStatus) {
                case 0:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_get);
                    receive_tv.setText(R.string.receive);
                    receive_en_tv.setText(this.context.getString(R.string.receive));
                    break;
                case 1:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receive_tv.setText(R.string.received);
                    receive_en_tv.setText(this.context.getString(R.string.received));
                    // Status 1 recolours the date and adds the expire-soon note when
                    // has_expire_reminder is 1. Otherwise the date is reset to the plain grey
                    // form.
                    if (coupon.optInt("has_expire_reminder") == 1) {
                        date_tv.setTextColor(Color.parseColor("#EF6A9A"));
                        date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("expiryDesc") + "  " + this.context.getString(R.string.coupon_expire_soon));
                    } else {
                        date_tv.setTextColor(Color.parseColor("#A0A0A0"));
                        date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("expiryDesc"));
                    }
                    break;
                case 2:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receive_tv.setText(R.string.coupon_used);
                    receive_en_tv.setText(this.context.getString(R.string.coupon_used));
                    break;
                case 3:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receive_tv.setText(R.string.coupon_expired);
                    receive_en_tv.setText(this.context.getString(R.string.coupon_expired));
                    break;
            }

            // In this mode the button acts only for an unclaimed coupon (status 0) and hands the
            // coupon id to the listener if one is set.
            receive_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (status == 0) {
                        if (listener != null) {
                            listener.onReceiveCoupon(coupon.optString("id"));
                        }
                    }
                }
            });
        } else {
            // The default mode uses snake_case keys: rule_type, use_status, end_date, amount and
            // coupon_type.
            int ruleType = coupon.optInt("rule_type");
            int couponStatus = coupon.optInt("use_status");

            name_tv.setText(coupon.optString("name"));
            desc_tv.setText(coupon.optString("rule_desc"));
            date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("end_date"));

            if (TextUtils.isEmpty(coupon.optString("rule_url"))) {
                terms_tv.setVisibility(View.GONE);
            } else {
                terms_tv.setVisibility(View.VISIBLE);
            }

            terms_tv.setOnClickListener(v -> {
                if (selectMode) return;
                RequestParams requestParams = RequestParams.getInstance(context);
                String uid = requestParams.getUserId();
                String sign = requestParams.getToken();
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                intent.putExtra("url", coupon.optString("rule_url") + "&token=" + sign + "&studentid=" + uid);
                context.startActivity(intent);
            });

            String amount_str = "";
            if (ruleType == 1) {
                amount_text_layout.setVisibility(View.VISIBLE);
                logo_img.setVisibility(View.GONE);
                unit_tv.setVisibility(View.GONE);
                // amount is read as an int, so a missing or non-numeric value shows "0" at the
                // largest font size.
                amount_str = coupon.optInt("amount") + "";
                if (coupon.optInt("coupon_type") == 1) {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#9cedf1"), 10));
                    label_tv.setText(R.string.coupon_b2b_use);

                    amount_layout.setBackgroundResource(R.drawable.bg_coupon_b2b_item);
                } else {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#ffe681"), 10));
                    label_tv.setText(R.string.coupon_b2c_use);

                    amount_layout.setBackgroundResource(R.drawable.bg_coupon_b2c_item);
                }
            } else if (ruleType == 2) {
                amount_text_layout.setVisibility(View.VISIBLE);
                logo_img.setVisibility(View.GONE);
                unit_tv.setVisibility(View.VISIBLE);
                int num = (100 - coupon.optInt("discount"));
                amount_str = num + "";
                if (coupon.optInt("coupon_type") == 1) {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#9cedf1"), 10));
                    label_tv.setText(R.string.coupon_b2b_use);
                    amount_layout.setBackgroundResource(R.drawable.bg_discount_b2b_item);
                } else {
                    label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#ffe681"), 10));
                    label_tv.setText(R.string.coupon_b2c_use);
                    amount_layout.setBackgroundResource(R.drawable.bg_discount_b2c_item);
                }
            } else if (ruleType == 3) {
                amount_text_layout.setVisibility(View.GONE);
                logo_img.setVisibility(View.VISIBLE);
                label_tv.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#DBEDCA"), 10));
                label_tv.setText(R.string.coupon_experience);
                amount_layout.setBackgroundResource(R.drawable.bg_coupon_experience);
            }

            if (ruleType == 1 || ruleType == 2) {
                int len = amount_str.length();
                if (len == 1 || len == 2) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                } else if (len == 3) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
                } else if (len == 4) {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                } else {
                    amount_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                amount_tv.setText(amount_str);
            } else {
                ImageLoader2.loadImage(coupon.optString("logo"), logo_img);
            }

            // couponStatus here comes from use_status, so the QR icon opens the code only for a
            // held (1) or used (2) coupon.
            if (useOffline == 1) {
                qrcode_img.setVisibility(View.VISIBLE);
                qrcode_img.setOnClickListener(v -> {
                    if (couponStatus == 1 || couponStatus == 2) {
                        showQrCode(coupon);
                    }
                });
            } else {
                qrcode_img.setVisibility(View.GONE);
            }

            switch (couponStatus) {
                case 0:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_get);
                    receive_tv.setText(R.string.receive);
                    receive_en_tv.setText(this.context.getString(R.string.receive));
                    break;
                // Unlike MODE_RULE, a held coupon shows a "use" button, because its tap handler
                // below leads to online or offline use.
                case 1:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_getted);
                    receive_tv.setText(R.string.coupon_use);
                    receive_en_tv.setText(this.context.getString(R.string.coupon_use));
                    if (coupon.optInt("has_expire_reminder") == 1) {
                        date_tv.setTextColor(Color.parseColor("#EF6A9A"));
                        date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("end_date") + "  " + this.context.getString(R.string.coupon_expire_soon));
                    } else {
                        date_tv.setTextColor(Color.parseColor("#A0A0A0"));
                        date_tv.setText(this.context.getString(R.string.coupon_valid_date) + " " + coupon.optString("end_date"));
                    }
                    break;
                case 2:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receive_tv.setText(R.string.coupon_used);
                    receive_en_tv.setText(this.context.getString(R.string.coupon_used));
                    break;
                case 3:
                    receive_layout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receive_tv.setText(R.string.coupon_expired);
                    receive_en_tv.setText(this.context.getString(R.string.coupon_expired));
                    break;
            }

            // In select mode a used coupon (2) is masked and its row tap is removed. Every other
            // status reports its position through onItemClick. No receive-button handler is set in
            // this branch.
            if (selectMode) {
                if (couponStatus == 2) {
                    mask_layout.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(null);
                } else {
                    mask_layout.setVisibility(View.GONE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemClick(position);
                            }
                        }
                    });
                }
            } else {
                receive_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // use_status is read again when the tap happens, from the same object
                        // captured at bind time.
                        int status = coupon.optInt("use_status");
                        switch (status) {
                            case 0: {
                                if (listener != null) {
                                    listener.onReceiveCoupon(coupon.optString("id"));
                                }
                                break;
                            }
                            case 1: {
                                // A coupon usable both ways opens a chooser. Online only opens the
                                // coupon screen with its id, offline only shows the QR code, and
                                // neither does nothing.
                                if (useOffline == 1 && useOnline == 1) {
                                    showUsageMenu(coupon);
                                } else {
                                    if (useOnline == 1) {
                                        Intent intent = new Intent(context, CouponAboutActivity.class);
                                        intent.putExtra("coupon_id", coupon.optString("id"));
                                        context.startActivity(intent);
                                    }
                                    if (useOffline == 1) {
                                        showQrCode(coupon);
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Bottom menu for a coupon usable both online and offline: the first item opens the coupon
     * screen with the coupon id and the second opens the QR dialog.
     */
    private void showUsageMenu(JSONObject coupon) {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this.context, R.layout.dialog_coupon_usetype);
        dialog.setItemSelectListener(id -> {
            switch (id) {
                case R.id.dialog_item1: {
                    Intent intent = new Intent(this.context, CouponAboutActivity.class);
                    intent.putExtra("coupon_id", coupon.optString("id"));
                    this.context.startActivity(intent);
                    break;
                }
                case R.id.dialog_item2: {
                    showQrCode(coupon);
                    break;
                }
                default: {
                    break;
                }
            }
            // The menu is dismissed after any selection, including ids that match neither item.
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Builds and shows a modal with the coupon code text, the QR image loaded from qrcodeUrl, the
     * holder's name and a used stamp. The close icon or a tap outside dismisses it.
     */
    private void showQrCode(JSONObject coupon) {
        String code = coupon.optString("code");
        String qrcodeUrl = coupon.optString("qrcodeUrl");
        Dialog dialog = new Dialog(this.context, R.style.AwardDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View contentView = layoutInflater.inflate(R.layout.dialog_coupon_qrcode, null);
        View check_img = contentView.findViewById(R.id.check_img);
        check_img.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#70b72a"), 54));

        TextView code_tv = contentView.findViewById(R.id.code_tv);
        TextView user_name_tv = contentView.findViewById(R.id.user_name_tv);
        ImageView code_img = contentView.findViewById(R.id.code_img);
        LinearLayout used_layout = contentView.findViewById(R.id.used_layout);

        code_tv.setText(code);
        JSONObject userObj = null;
        // User type 3 takes the name from the "user" object inside saved user info. Every other
        // type uses the current user, and a missing object leaves userObj null.
        if (RequestParams.getInstance(this.context).getUserType() == 3) {
            JSONObject obj = RequestParams.getInstance(this.context).loadUserInfo();
            if (obj != null) {
                userObj = obj.optJSONObject("user");
            }
        } else {
            userObj = RequestParams.getInstance(this.context).getCurrentUser();
        }

        // With no user object the name is blank. In a Chinese locale the name is name_zh.
        // Otherwise name_en is used unless it is empty, in which case name_zh is used, so
        // {name_en:"", name_zh:"X"} shows "X".
        user_name_tv.setText(userObj != null ? RequestParams.isChineseLocale(this.context) ? userObj.optString("name_zh") : userObj.optString("name_en").equalsIgnoreCase("") ? userObj.optString("name_zh") : userObj.optString("name_en") : "");
        ImageLoader2.loadImage(qrcodeUrl, code_img);
        // The used stamp depends only on use_status being 2.
        if (coupon.optInt("use_status") == 2) {
            used_layout.setVisibility(View.VISIBLE);
        } else {
            used_layout.setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(this.context, Color.WHITE, 8));
        contentView.findViewById(R.id.close_img).setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Layout is applied through DialogUtils after show(), with gravity centering the window.
        DialogUtils.setDialogLayout(dialog, this.context, -1, Gravity.CENTER);
    }

    /**
     * Takes effect at the next bindCoupon, because the branch and the field names are chosen
     * there.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Handlers check this field for null when tapped, so it may be set after bindCoupon, as the
     * adapter does.
     */
    public void setListener(CouponActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the owner: onReceiveCoupon gets the coupon's "id" string when an unclaimed
     * coupon is tapped. onItemClick gets the list position, and only in select mode of the default
     * display.
     */
    public interface CouponActionListener {

        void onReceiveCoupon(String id);

        void onItemClick(int position);
    }
}

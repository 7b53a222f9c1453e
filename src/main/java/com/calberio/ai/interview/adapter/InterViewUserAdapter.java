/*
 * Binds applicant rows from a JSON array: avatar, name, apply number, contact, phone and email,
 * plus a sign-in state that picks the status text, its colour, the sign time and the card
 * backgrounds. Tapping a row opens InterViewQrcodeActivity with the row's id. The showMore flag
 * switches the header mode: when set, only rows flagged isMore show a "session - group" title and
 * a more button that opens InterViewMsgActivity; when clear, only the first row shows the title
 * layout.
 */
package com.calberio.ai.interview.adapter;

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
import com.calberio.ai.interview.InterViewMsgActivity;
import com.calberio.ai.interview.InterViewQrcodeActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class InterViewUserAdapter extends BaseAdapter {
    /**
     * Read during each bind, so changing it affects only rows bound after the change.
     */
    private boolean showMore;

    public InterViewUserAdapter(Context context) {
        super(context);
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interview_user_list, null);
        }
        // Declared final because both click listeners capture it.
        final JSONObject item = dataArray.optJSONObject(position);

        ImageView headImg = (ImageView) convertView.findViewById(R.id.head_img);
        TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        TextView numberTv = (TextView) convertView.findViewById(R.id.number_tv);
        TextView signDateTv = (TextView) convertView.findViewById(R.id.sign_date_tv);
        TextView signStatusTv = (TextView) convertView.findViewById(R.id.sign_status_tv);
        TextView contactTv = (TextView) convertView.findViewById(R.id.contact_tv);
        TextView phoneTv = (TextView) convertView.findViewById(R.id.phone_tv);
        TextView emailTv = (TextView) convertView.findViewById(R.id.email_tv);
        // The avatar is loaded through ImageLoader2 with its head style into the recycled
        // ImageView.
        ImageLoader2.loadImage(item.optString("studentAvatar"), headImg, ImageLoader2.STYLE_HEAD);
        nameTv.setText(item.optString("studentName"));
        numberTv.setText(item.optString("applyNumber"));
        contactTv.setText(item.optString("contactPerson"));
        phoneTv.setText(item.optString("userPhone"));
        emailTv.setText(item.optString("email"));
        // optBoolean yields false when the key is absent, so such applicants are shown as not
        // checked in.
        if (item.optBoolean("signIn")) {
            signStatusTv.setText(R.string.iv_checked_in);
            signStatusTv.setTextColor(Color.parseColor("#7EB900"));
            signDateTv.setText(item.optString("signInTime"));
            // Checked-in cards get a tinted fill with a 1dp border in a matching darker tint, and
            // tinted top and bottom parts.
            convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context, 8
                    , Color.parseColor("#EBF9FB"), Color.parseColor("#A4E1EA"), DensityUtils.dip2px(context, 1.0F)));
            convertView.findViewById(R.id.top_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.parseColor("#EBF9FB")
                    , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.TOP_ALL)));
            convertView.findViewById(R.id.bottom_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.parseColor("#DFECEE")
                    , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        } else {
            signStatusTv.setText(R.string.iv_unchecked_in);
            signStatusTv.setTextColor(Color.parseColor("#646464"));
            // Dashes replace any sign time a recycled view may still show from a checked-in
            // applicant.
            signDateTv.setText("- - -");
            convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context, 8
                    , Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dip2px(context, 1.0F)));
            convertView.findViewById(R.id.top_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.WHITE
                    , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.TOP_ALL)));
            convertView.findViewById(R.id.bottom_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.parseColor("#FAFAFA")
                    , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        }
        // Every row, checked in or not, opens the QR code screen with its own id.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InterViewQrcodeActivity.class);
                intent.putExtra("id", item.optString("id"));
                context.startActivity(intent);
            }
        });
        LinearLayout titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
        if (showMore) {
            LinearLayout moreLayout = (LinearLayout) convertView.findViewById(R.id.more_layout);
            TextView moreBtn = (TextView) convertView.findViewById(R.id.more_btn);
            TextView sessionNameTv = (TextView) convertView.findViewById(R.id.session_name_tv);
            // Only rows whose isMore flag is true show the header and the more button; the rest
            // hide both.
            if (item.optBoolean("isMore")) {
                moreLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                // For sessionName "Spring" and groupName "A" the title reads "Spring - A".
                sessionNameTv.setText(item.optString("sessionName") + " - " + item.optString("groupName"));
                // The listener is attached only on isMore rows; on other rows the more layout is
                // hidden, so a listener left by an earlier item cannot be tapped.
                moreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, InterViewMsgActivity.class);
                        intent.putExtra("groupId", item.optString("groupId"));
                        // The text is read back from the view, so the combined "session - group"
                        // title is passed as sessionName rather than the raw sessionName field.
                        intent.putExtra("sessionName", sessionNameTv.getText().toString());
                        context.startActivity(intent);
                    }
                });
            } else {
                moreLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            }
        } else {
            // In this mode the header appears once at the top: position 0 shows it and positions 1
            // onward hide it.
            if (position == 0) {
                titleLayout.setVisibility(View.VISIBLE);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}

/*
 * Lists saved accounts in LoginActivity's account popup, one row per entry of visibleUsers, with
 * account name, head image and, for user type 3, the area name. Each row's delete icon gets a
 * DeleteClickListener bound to that row's position. allUsers and anchorView are kept so a
 * confirmed deletion can rewrite the full stored list and reopen the popup at the same anchor.
 */
package com.calberio.ai.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;

import org.json.JSONArray;

class AccountAdapter extends BaseAdapter {
    /**
     * Filtered entries shown as rows; a row position indexes this array.
     */
    final JSONArray visibleUsers;
    final JSONArray allUsers;
    final View anchorView;
    final LoginActivity loginActivity;

    AccountAdapter(final LoginActivity loginActivity, final JSONArray visibleUsers, final JSONArray allUsers, final View anchorView) {
        super();
        this.loginActivity = loginActivity;
         this.visibleUsers = visibleUsers;
         this.allUsers = allUsers;
         this.anchorView = anchorView;
    }

    @Override
    public int getCount() {
        // A null list yields no rows.
        if (visibleUsers == null) return 0;
        return visibleUsers.length();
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
    public View getView(final int position, View arg1, ViewGroup arg2) {

        // A recycled row view is reused; a new one is inflated only when convertView is null.
        if (arg1 == null) {
            arg1 = LayoutInflater.from(loginActivity).inflate(R.layout.item_choose_user_login, null);
        }
        TextView name_tv = (TextView) arg1.findViewById(R.id.name_tv);
        TextView area_tv = (TextView) arg1.findViewById(R.id.area_tv);
        ImageView head_img = (ImageView) arg1.findViewById(R.id.head_img);
        // user_area indexes LoginActivity's area list. A list that has not loaded, or an index
        // outside it, throws; the exception is caught and printed, so the row still renders.
        if (loginActivity.mUserType == 3) {
            area_tv.setVisibility(View.VISIBLE);
            try {
                area_tv.setText(LoginActivity.getAreaList(loginActivity).optJSONObject(visibleUsers.optJSONObject(position).optInt("user_area")).optString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            area_tv.setVisibility(View.GONE);
        }

        ImageLoader2.loadImage(visibleUsers.optJSONObject(position).optString("user_img"), head_img, ImageLoader2.STYLE_HEAD);
        ImageView delete_img = (ImageView) arg1.findViewById(R.id.delete_img);
        // A new listener on every bind captures the current position, so a recycled view deletes
        // the entry it now shows.
        delete_img.setOnClickListener(new DeleteClickListener(this, position));
        name_tv.setText(visibleUsers.optJSONObject(position).optString("account"));
        return arg1;
    }
}

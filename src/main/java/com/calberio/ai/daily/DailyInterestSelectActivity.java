/*
 * Runs a two-step onboarding picker chosen by the viewType extra: interest tags by default, then
 * favourite users. onCreate reads the user type, viewType and isLimited, then either loads tag
 * groups or requests users and builds the user grid. Replies come back through onResult2, which
 * stores tagGroups or favUsers and redraws. Selection lives as a "checked" field of "1" or "2"
 * inside those JSON arrays; taps toggle it, and btn_next reads it back to submit the chosen ids as
 * one comma-joined string. A tag submission patches the cached user info and opens the user step
 * with the same isLimited, and leaving the user step opens MainActivity only when isLimited is
 * set.
 */
package com.calberio.ai.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.AppVersion;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.FlowLayout;

import com.utils.DensityUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyInterestSelectActivity extends BaseActivity {

    /**
     * Names the step being shown; passed as a Serializable extra under the key viewType.
     */
    public enum ViewType implements Serializable {
        TYPE_INTEREST_ARTICLE,
        TYPE_INTEREST_USER
    }

    /**
     * Tag groups from the GetDailyTags reply; each group has a name and a tags array, and each tag
     * has id, name and checked fields.
     */
    JSONArray tagGroups;
    /**
     * Users from the GetDailyFavUsers reply, each read for id, head_img, name, identity and
     * checked.
     */
    JSONArray favUsers;
    /**
     * Created in setupUserSelection, which runs only on the user step; onResult2 notifies it once
     * the users arrive.
     */
    BaseListAdapter userAdapter;

    ViewType viewType;

    /**
     * Set only for user type 3; switches titles, tips and toasts to their parent strings.
     */
    boolean isParent = false;
    /**
     * Read from the intent and forwarded to the next step; when set, leaving the user step opens
     * MainActivity before closing.
     */
    boolean isLimited = false;

    /**
     * Shows the loading dialog; onResult2 removes it on any reply, success or error.
     */
    private void requestFavUsers() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dailyFavUsersParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Also sets the tag-step title and subtitle. It runs again from the retry dialog after a
     * failed load, so repeating it only resets the texts and sends a new request.
     */
    private void loadInterestTags() {
        showLoading(DIALOG_LOADING);

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(getString(isParent ? R.string.daily_select_interest_parent : R.string.daily_select_interest));

        TextView tvSubTitle = (TextView)findViewById(R.id.tv_sub_title);
        tvSubTitle.setText(getString(isParent ? R.string.daily_select_interest_tip_parent : R.string.daily_select_interest_tip));

        HashMap<String, Object> params = RequestParams.dailyTagsParams(false, true);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Builds a comma-joined list of checked user ids: users 7 and 9 checked give "7,9,", cut to
     * "7,9". With nothing checked it shows a toast and sends no request.
     */
    private void submitFavUsers() {
        String selectIds = "";
        if (favUsers != null && favUsers.length() > 0) {
            for (int i = 0; i< favUsers.length(); i++) {
                JSONObject obj = favUsers.optJSONObject(i);
                if (obj != null && obj.optString("checked").equalsIgnoreCase("1")) {
                    selectIds += (obj.optString("id") + ",");
                }
            }
        }
        if (selectIds.equalsIgnoreCase("")) {
            showToast(getString(isParent ? R.string.daily_select_fav_author_parent : R.string.daily_select_fav_author));
            return;
        }
        // Every id is followed by a comma, so only the final one needs removing.
        if (selectIds.endsWith(",")) {
            selectIds = selectIds.substring(0, selectIds.length() - 1);
        }

        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dailySubmitFavUsersParams(selectIds);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Walks every group and every tag inside it, collecting the ids of tags whose checked is "1".
     * Null groups, null tags and groups without a tags array are skipped.
     */
    private void submitInterestTags() {
        String selectTags = "";
        if (tagGroups != null && tagGroups.length() > 0) {
            for (int i = 0; i < tagGroups.length(); i++) {
                JSONObject groupObj = tagGroups.optJSONObject(i);
                if (groupObj != null) {
                    JSONArray tags = groupObj.optJSONArray("tags");
                    if (tags != null && tags.length() != 0) {
                        for (int j = 0; j < tags.length(); j++) {
                            JSONObject tagObj = tags.optJSONObject(j);
                            if (tagObj != null && tagObj.optString("checked").equalsIgnoreCase("1")) {
                                selectTags += (tagObj.optString("id") + ",");
                            }
                        }
                    }
                }
            }
        }
        // With no tag chosen, the toast reuses the title string as its prompt and nothing is sent.
        if (selectTags.equalsIgnoreCase("")) {
            showToast(getString(isParent ? R.string.daily_select_interest_parent : R.string.daily_select_interest));
            return;
        }
        if (selectTags.endsWith(",")) {
            selectTags = selectTags.substring(0, selectTags.length() - 1);
        }

        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dailySubmitTagsParams(selectTags);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Static entry that the error dialog's confirm listener calls to reload the tags on the given
     * activity.
     */
    static void retryLoadTags(DailyInterestSelectActivity activity) {
        activity.loadInterestTags();
    }

    /**
     * Sets no isLimited extra, so onCreate reads it as false.
     */
    public static Intent createIntent(Context context, ViewType viewType) {
        Intent intent = new Intent(context, DailyInterestSelectActivity.class);
        intent.putExtra("viewType", viewType);
        return intent;
    }

    public static Intent createIntentWithLimit(Context context, ViewType viewType, boolean isLimited) {
        Intent intent = new Intent(context, DailyInterestSelectActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("isLimited", isLimited);
        return intent;
    }

    /**
     * Sets no viewType extra, so onCreate falls back to the tag step.
     */
    public static Intent createLimitedIntent(Context context, boolean isLimited) {
        Intent intent = new Intent(context, DailyInterestSelectActivity.class);
        intent.putExtra("isLimited", isLimited);
        return intent;
    }

    /**
     * Used only on the user step: shows the close button, sets the texts and attaches an adapter
     * that reads favUsers on every call. The grid therefore stays empty until the reply fills that
     * array.
     */
    private void setupUserSelection() {
        findViewById(R.id.btn_close).setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(getString(isParent ? R.string.daily_select_fav_user_parent : R.string.daily_select_fav_user));

        TextView tvSubTitle = (TextView)findViewById(R.id.tv_sub_title);
        tvSubTitle.setText(getString(isParent ? R.string.daily_select_fav_user_tip_parent : R.string.daily_select_fav_user_tip));

        Button btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setText(getString(R.string.daily_next_start));

        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setVisibility(View.VISIBLE);
        userAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return favUsers == null ? 0 : favUsers.length();
            }

            @Override
            public View getView(int i, View cellView, ViewGroup viewGroup) {
                // A recycled cell is reused as is, and every field below is bound again for the
                // new position.
                if (cellView == null) {
                    cellView = View.inflate(DailyInterestSelectActivity.this.context, R.layout.listcell_daily_interest_user, null);
                }

                final JSONObject userObj = favUsers.optJSONObject(i);
                if (userObj != null) {

                    ImageLoader2.loadImage(userObj.optString("head_img"), (ImageView)cellView.findViewById(R.id.image_head), 2);

                    TextView tvName = (TextView)cellView.findViewById(R.id.tv_name);
                    tvName.setText(userObj.optString("name"));

                    TextView tvIdentity = (TextView)cellView.findViewById(R.id.tv_identity);
                    tvIdentity.setText(userObj.optString("identity"));

                }

                // The check icon follows the JSON state; a tap flips it in favUsers, and
                // notifyDataSetChanged redraws the grid from that array.
                boolean isSelected = userObj.optString("checked").equalsIgnoreCase("1");
                if (isSelected) {
                    cellView.findViewById(R.id.icon_check).setVisibility(View.VISIBLE);
                } else {
                    cellView.findViewById(R.id.icon_check).setVisibility(View.GONE);
                }

                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "1" marks a checked user, "2" an unchecked one
                        String checked = userObj.optString("checked").equalsIgnoreCase("1") ? "2" : "1";
                        try {
                            userObj.put("checked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                    }
                });

                return cellView;
            }
        };
        gridView.setAdapter(userAdapter);
    }

    /**
     * Draws each tag group as a named FlowLayout of chips. Taps toggle checked inside tagGroups,
     * which submitInterestTags later reads, and a tap on a position with no tag object is ignored.
     */
    private void renderInterestTags() {
        if (tagGroups == null || tagGroups.length() == 0) return;

        final LinearLayout layout_flow = findViewById(R.id.layout_flow);
        layout_flow.removeAllViews();
        for (int i = 0; i<tagGroups.length(); i++) {

            final JSONObject groupObj = tagGroups.optJSONObject(i);
            if (groupObj != null) {

                View interestItemView = View.inflate(this, R.layout.layout_daily_interest_item, null);
                TextView tv_tag_type = (TextView)interestItemView.findViewById(R.id.tv_tag_type);
                tv_tag_type.setText(groupObj.optString("name"));

                final FlowLayout flowLayout = interestItemView.findViewById(R.id.flowlayout);
                final JSONArray tags = groupObj.optJSONArray("tags");
                flowLayout.setAdapter(new FlowLayout.TagAdapter() {
                    @Override
                    public void onItemClick(int itemPosition) {

                        JSONObject tagObj = tags.optJSONObject(itemPosition);
                        if (tagObj == null) return;

                        String checked = tagObj.optString("checked").equalsIgnoreCase("1") ? "2" : "1";
                        try {
                            tagObj.put("checked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        flowLayout.refreshItems();
                    }

                    @Override
                    public FlowLayout.TagItem getItem(int itemPosition) {
                        JSONObject tagObj = tags.optJSONObject(itemPosition);
                        FlowLayout.TagItem tagItem = new FlowLayout.TagItem();
                        // Colors start at 0, so if parsing threw, a chip would be drawn with 0.
                        // Otherwise unselected chips get grey text on light grey, and selected
                        // ones white text on green.
                        int textColor = 0, textSelectColor = 0, bgColor = 0, bgSelectColor = 0;
                        try {
                            textColor = Color.parseColor("#969696");
                            textSelectColor = Color.parseColor("#FFFFFF");
                            bgColor = Color.parseColor("#E8E9E8");
                            bgSelectColor = Color.parseColor("#8EC03C");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean isSelected = tagObj.optString("checked").equalsIgnoreCase("1");
                        tagItem.textColor = isSelected ? textSelectColor : textColor;
                        tagItem.backgroundColor = isSelected ? bgSelectColor : bgColor;

                        tagItem.text = tagObj.optString("name");
                        return tagItem;
                    }

                    @Override
                    public int getCount() {
                        return tags == null ? 0 : tags.length();
                    }
                });
                flowLayout.setCornerRadius(DensityUtils.dpToPx(DailyInterestSelectActivity.this, 10.0F));
                flowLayout.setPadding(DensityUtils.dpToPx(DailyInterestSelectActivity.this, 10.0F),
                        DensityUtils.dpToPx(DailyInterestSelectActivity.this, 5.0F),
                        DensityUtils.dpToPx(DailyInterestSelectActivity.this, 10.0F),
                        DensityUtils.dpToPx(DailyInterestSelectActivity.this, 5.0F));
                flowLayout.refreshItems();

                layout_flow.addView(interestItemView);
            }
        }
    }

    @Override
    public void onResult2(final ApiTask.TaskType taskType, final Object result) {
        super.onResult2(taskType, result);
        // Dismissed for every reply before the result is checked.
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            // Only a failed tag load offers a retry: the message gains a second prompt line, and
            // confirming reloads through retryLoadTags. Other failures show just a toast.
            if (taskType == ApiTask.TaskType.TaskType_GetDailyTagsParams) {
                showMessageDialog(((Error) result).getMessage() + "\n"+"是否刷新", new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        retryLoadTags(DailyInterestSelectActivity.this);
                    }
                }, null);
            } else {
                showToast(((Error) result).getMessage());
            }
            return;
        }
        JSONObject obj = null;
        if (result instanceof JSONObject) {
            obj = (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_GetDailyFavUsersParams: {
                if (obj != null) {
                    // Replaces the array the adapter reads, then redraws the grid.
                    favUsers = obj.optJSONArray("data");
                    userAdapter.notifyDataSetChanged();
                }
                break;
            }
            case TaskType_GetDailySubmitFavUsersParams: {
                // Limited flows continue to MainActivity; otherwise the screen simply closes back
                // to its caller.
                if (isLimited) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    finish();
                }
                break;
            }
            case TaskType_GetDailyTagsParams: {
                if (obj != null) {
                    tagGroups = obj.optJSONArray("list");
                    renderInterestTags();
                }
                break;
            }
            case TaskType_GetDailySubmitTagsParams: {
                // Opens the user step, passing isLimited on, before the cached user data is
                // updated and this screen finishes.
                startActivity(createIntentWithLimit(this, ViewType.TYPE_INTEREST_USER, isLimited));

                // Sets has_tags to "1" on the object getCurrentUser returns.
                JSONObject obj_user = RequestParams.getInstance(this).getCurrentUser();
                try {
                    obj_user.put("has_tags", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // mark the stored user info as having chosen tags
                JSONObject userInfo = RequestParams.getInstance(this).loadUserInfo();
                try {
                    // Patches the stored info by user type. Types 1 and 2 mark the user and the
                    // first student, and type 5 only the user. Type 3 marks only the students
                    // whose default is 1, and also sets has_daily on the user. Other types change
                    // nothing. A JSONException stops the patch partway, but the info is still
                    // saved below.
                    switch (RequestParams.getInstance(this).getUserType()) {
                        case 1:
                            userInfo.optJSONObject("user").put("has_tags", "1");
                            userInfo.optJSONArray("students").optJSONObject(0).put("has_tags", "1");
                            break;
                        case 2:
                            userInfo.optJSONObject("user").put("has_tags", "1");
                            userInfo.optJSONArray("students").optJSONObject(0).put("has_tags", "1");
                            break;
                        case 3:
                            JSONArray students = userInfo.optJSONArray("students");
                            // The rebuilt array keeps every student in its original order and is
                            // written back over students.
                            JSONArray updateArr = new JSONArray();
                            if (students != null) {
                                for (int i = 0; i < students.length(); i++) {
                                    JSONObject studentObj = students.optJSONObject(i);
                                    if (studentObj.optInt("default") == 1) {
                                        studentObj.put("has_tags", "1");

                                        userInfo.optJSONObject("user").put("has_daily", "1");
                                    }
                                    updateArr.put(studentObj);
                                }
                                userInfo.put("students", updateArr);
                            }
                            break;
                        case 5:
                            userInfo.optJSONObject("user").put("has_tags", "1");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saved after the switch whether or not every field was patched.
                RequestParams.getInstance(this).setUserInfo(userInfo);

                finish();
                break;
            }
            default:
                break;

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key-down is consumed here and never reaches the activity's default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN)
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles the close and next buttons by view id; both branch on viewType.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close: {
                // On the tag step, close skips ahead to the user step. On the user step, a limited
                // flow opens MainActivity and closes, and otherwise the screen just closes.
                if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
                    startActivity(createIntentWithLimit(this, ViewType.TYPE_INTEREST_USER, isLimited));
                    finish();
                } else {
                    if (isLimited) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
            }
            case R.id.btn_next: {
                // Next submits whichever selection the current step shows.
                if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
                    submitInterestTags();
                } else {
                    submitFavUsers();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_daily_interest_select);

        // User type 3 is the only type that switches to the parent wording.
        if (RequestParams.getInstance(this).getUserType() == 3) {
            isParent = true;
        }

        if (getIntent().hasExtra("viewType")) {
            viewType = (ViewType)getIntent().getSerializableExtra("viewType");
        } else {
            viewType = ViewType.TYPE_INTEREST_ARTICLE;
        }

        // Read separately from viewType, so intents from any of the three factories work.
        isLimited = getIntent().getBooleanExtra("isLimited", false);

        if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
            loadInterestTags();
        } else {
            requestFavUsers();
            setupUserSelection();
        }

        // Clears isFirstUseDaily in the stored app version each time this screen is created.
        AppVersion ver = AppPreferenceStore.getAppVersion(CalberioApp.getInstance());
        ver.isFirstUseDaily = false;
        AppPreferenceStore.saveAppVersion(CalberioApp.getInstance(), ver);
    }
}

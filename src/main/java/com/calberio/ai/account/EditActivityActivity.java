/*
 * Drives a screen for creating, editing or deleting an activity record, where server replies all
 * arrive through onResult2. onResult2 stores each reply and then dismisses the loading dialogs,
 * which only close once every required reply is present. An "activityId" intent extra in onCreate
 * switches the screen into edit mode. Whether the user owns the record decides which actions are
 * shown and whether back asks for confirmation. The two date pickers share six year/month/day ints
 * and check each new pick against the other end of the range. Subclasses plug in through
 * hideOwnerActions, onFieldsConfirmed and getResultListener.
 */
package com.calberio.ai.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.widget.CategoryPopup;
import com.calberio.ai.widget.DatePickerDialog2;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivityActivity extends BaseActivity {
    /**
     * Reply of the activity-option task; its being non-null is one of the conditions for closing
     * the loading dialogs.
     */
    protected JSONObject activityOptionResult;
    /**
     * Reply of the school-term task; also required before the loading dialogs close.
     */
    protected JSONObject schoolTermResult;
    /**
     * Starts true for new records and false for edits, until updateOwnerViews compares the creator
     * id with the current user.
     */
    protected boolean isOwner;
    CategoryPopup regionPicker, termPicker;
    /**
     * Id of the region picked in the region popup; set only when the tapped entry is a JSON
     * object.
     */
    protected String regionId;
    /**
     * Term id chosen either by preselection in showTermPicker or by a tap in the term popup.
     */
    protected String selectedTermId;
    protected String selectedValue;
    /**
     * Non-null only in edit mode, and then holds just the "id" taken from the intent extra.
     */
    protected JSONObject editingActivity;
    /**
     * Fixed in onCreate; decides whether activityInfo is also needed before the loading dialogs
     * close.
     */
    protected boolean isEditing;
    /**
     * Rebuilt from the term reply each time showTermPicker gets a non-empty list; the term popup
     * reads it by position.
     */
    protected ArrayList<EditAchievementActivity.AchievementPair> termList;
    /**
     * Field id whose row shows the checked icon in the field popup; compared case-insensitively.
     */
    protected String selectedFieldId;
    protected JSONArray fieldList;
    protected ArrayList<String> stringList;
    /**
     * Full record from the activity-info reply; null until that reply arrives, and several methods
     * treat null as "not loaded yet".
     */
    protected JSONObject activityInfo;
    /**
     * A beginYear of 0 means no date has been chosen yet; months here are 1-based, as shown to the
     * user.
     */
    protected int beginYear, beginMonth, beginDay, endYear, endMonth, endDay;

    /**
     * Shared listener for views that non-owners may not use; it only shows the tip and ignores
     * guardNotOwner's return value.
     */
    View.OnClickListener notOwnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            guardNotOwner();
        }
    };

    protected String beginDate;
    /**
     * Set by the first activity-info reply so that the next showTermPicker call preselects a term;
     * cleared again when the term popup is first built.
     */
    protected boolean termInitialized = false;

    /**
     * Called after every reply except file uploads, but it removes both loading dialogs only once
     * all required replies are stored. For example, in edit mode with options and terms loaded but
     * no info yet, the dialogs stay; the info reply then closes them.
     */
    private void dismissLoadingDialogs() {
        if (isEditing) {
            if (activityOptionResult != null && schoolTermResult != null && activityInfo != null) {
                removeDialog(DIALOG_LOADING);
                removeDialog(DIALOG_LOADING_FINISHABLE);
            }
        } else {
            if (activityOptionResult != null && schoolTermResult != null) {
                removeDialog(DIALOG_LOADING);
                removeDialog(DIALOG_LOADING_FINISHABLE);
            }
        }
    }

    /**
     * Runs after a successful add; the toast text depends on whether an existing record was being
     * edited.
     */
    private void onActivitySaved(JSONObject result) {
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record));

        // 判断是修改还是新增
        if (editingActivity != null) {
            showToast(getString(R.string.edit_arc_update_success));
        } else {
            showToast(getString(R.string.edit_arc_submit_success));
        }

        // Only callers that set "fromDiary" get a result Intent back; other callers just see the
        // screen finish.
        if (getIntent().getBooleanExtra("fromDiary", false)) {

            Intent intent = new Intent();
            String sTitle, mTitle;
            // The requestCode extra picks which set of views supplies the titles: 10030 reads the
            // activity name and job fields, anything else reads the achievement name, type and
            // awards fields.
            if (getIntent().getIntExtra("requestCode", 0) == 10030) {
                sTitle = ((EditText) findViewById(R.id.add_activity_name)).getText().toString().trim();
                mTitle = ((TextView) findViewById(R.id.text_add_activity_job)).getText().toString().trim();

            } else {
                sTitle = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
                // Type and awards text are joined with no separator between them.
                mTitle = ((TextView) findViewById(R.id.edit_type_name)).getText().toString().trim() + ((TextView) findViewById(R.id.etext_awards)).getText().toString().trim();
            }
            if (beginDate != null) {
                intent.putExtra("beginDate", beginDate);
            }
            // The "stitle" key carries mTitle (job or type text) and "mtitle" carries sTitle (the
            // name), so readers of these extras must use those pairings.
            intent.putExtra("stitle", mTitle);
            intent.putExtra("mtitle", sTitle);
            intent.putExtra("activityId", result.optString("activity_student_id"));

            setResult(Activity.RESULT_OK, intent);

        }

        // setResult has already run by now, so the finish after 500 ms returns the result to the
        // caller.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * The left button of the dialog is the confirm button. The delete request goes out only in
     * edit mode, and its reply finishes the screen in onResult2.
     */
    private void confirmDelete() {
        CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.edit_arc_del_confirm));
        dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
            @Override
            public void onClick() {
                if (editingActivity != null) {
                    showLoading(DIALOG_LOADING);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("taskType", ApiTask.TaskType.TaskType_ActivityDel);
                    params.put("params_activity_student_id", editingActivity.optString("id"));
                    RequestParams.getInstance(EditActivityActivity.this).startTask(params, getResultListener());
                }
            }
        });
        dialog.showCentered();
    }

    /**
     * Builds the region popup lazily from the "regions" array in the shared config. When that
     * array is missing or empty, the method returns without showing anything and regionPicker
     * stays null, so the next tap tries again.
     */
    private void showRegionPicker() {
        if (regionPicker == null) {
            final JSONArray regions = RequestParams.getInstance(this).getConfig().optJSONArray("regions");
            if (regions != null && regions.length() > 0) {
                final String[] regionNames = new String[regions.length()];
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject r = regions.optJSONObject(i);
                    // Null array entries become empty objects, so their label is the empty string
                    // and indexes stay aligned with the regions array.
                    if (r == null) {
                        r = new JSONObject();
                    }
                    regionNames[i] = r.optString("name");
                }
                // The popup is given half the screen height in pixels.
                int h = getResources().getDisplayMetrics().heightPixels / 2;
                regionPicker = new CategoryPopup(this, new CategoryPopup.ItemAdapter() {
                    @Override
                    public int getCount() {
                        return regionNames == null ? 0 : regionNames.length;
                    }

                    @Override
                    public View getView(final int position, View v) {
                        if (v == null) {
                            v = CategoryPopup.createItemView(context);
                            v.setBackgroundResource(R.drawable.click_bg);
                        }
                        ((TextView) v).setText(regionNames[position]);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The popup closes before the id is read, so a null entry just
                                // closes it without changing regionId or the label.
                                regionPicker.dismiss();
                                JSONObject region = regions.optJSONObject(position);
                                if (region == null) return;
                                regionId = region.optString("id");
                                ((TextView) findViewById(R.id.text_region)).setText(regionNames[position]);
                            }
                        });
                        return v;
                    }
                }, 0, h);

                regionPicker.init();
            } else {
                return;
            }
        }

        regionPicker.show();
    }

    /**
     * Resets the static photo-selection state in PhotoUtils, which is shared with other screens.
     * Each list is cleared and replaced by a new list only when it is non-empty. The selection
     * count goes back to 0 and the limit to 9, and the files under FileUtils' root directory are
     * removed.
     */
    private void resetPhotoAlbum() {
        if (PhotoUtils.selectedPaths.size() != 0) {
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths = new ArrayList<>();
        }
        if (PhotoUtils.bitmaps.size() != 0) {
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps = new ArrayList<>();
        }
        if (PhotoUtils.encodedImages.size() != 0) {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).isInBackground = false;
        ((CalberioApp) getApplication()).startedCount = 0;
        PhotoUtils.selectedCount = 0;
        PhotoUtils.maxSelection = 9;
        FileUtils.clearRootDir();
    }

    /**
     * Changes the alpha of the whole activity window; showFieldPopup dims it to 0.5 and its
     * dismiss listener restores 1.
     */
    public void setWindowAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Requires activityInfo to be non-null, which holds because onResult2 calls it only after
     * storing the info reply. Ownership means the current user id equals create_user_id, ignoring
     * case.
     */
    protected void updateOwnerViews() {
        View vSave = findViewById(R.id.navbar_top_right_text);
        View vDel = findViewById(R.id.del_pro);
        isOwner = RequestParams.getInstance(this).getUserId().equalsIgnoreCase(activityInfo.optString("create_user_id"));
        if (isOwner) {
            vSave.setVisibility(View.VISIBLE);
            vDel.setVisibility(View.VISIBLE);
        } else {
            vSave.setVisibility(View.GONE);
            vDel.setVisibility(View.GONE);
            // Runs after the save and delete views are hidden, so subclasses can hide their own
            // owner-only controls.
            hideOwnerActions();
        }
    }

    /**
     * Empty hook for subclasses; called only for non-owners.
     */
    protected void hideOwnerActions() {

    }

    /**
     * Builds a new popup on every call, so the list always reflects the current fieldList and
     * selectedFieldId.
     */
    protected void showFieldPopup() {
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_activity_area, null);
        final PopupWindow popupWindow = new PopupWindow(root,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The window is dimmed before the popup is shown, and the dismiss listener set below
        // undoes this however the popup is closed.
        setWindowAlpha(0.5f);
        View title = root.findViewById(R.id.text_title);
        View vx = root.findViewById(R.id.btn_r_summary_x);
        View vy = root.findViewById(R.id.btn_r_summary_y);
        // The 8 dp radius is turned into pixels because the corner arrays below take raw pixel
        // values.
        int radius = DensityUtils.dpToPx(this, 8);
        title.setBackground(DrawableUtils.solidRoundedDrawable(Color.parseColor("#CAE5F8"), DrawableUtils.cornerRadii(context, 8, DrawableUtils.CornerPosition.TOP_ALL)));
        float[] corners1 = new float[]{0, 0, 0, 0, 0, 0, radius, radius}; // 左下
        float[] corners2 = new float[]{0, 0, 0, 0, radius, radius, 0, 0}; // 右下
        vx.setBackground(DrawableUtils.solidRoundedDrawable(Color.parseColor("#e1e1e1"), corners1));
        vy.setBackground(DrawableUtils.solidRoundedDrawable(Color.parseColor("#4990e2"), corners2));
        popupWindow.showAtLocation((View) findViewById(R.id.navbar_top_right_text), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(new BaseListAdapter() {

            @Override
            public int getCount() {
                return fieldList == null ? 0 : fieldList.length();
            }

            @Override
            public View getView(final int position, View v, ViewGroup parent) {
                if (v == null) {
                    v = View.inflate(EditActivityActivity.this, R.layout.listcell_ach_activity_fields, null);
                }
                final JSONObject info = fieldList.optJSONObject(position);
                if (info != null) {
                    ((TextView) v.findViewById(R.id.textView)).setText(info.optString("name"));
                    // Only the row whose id matches selectedFieldId gets the filled icon; the
                    // others get the empty one.
                    if (selectedFieldId != null && selectedFieldId.equalsIgnoreCase(info.optString("id"))) {
                        v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.ico_yuan_p);
                    } else {
                        v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.ico_yuan);
                    }
                    // The divider is hidden on the first row, so dividers only appear between
                    // rows.
                    v.findViewById(R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap changes selectedFieldId right away and redraws the list, so
                            // one row at most looks checked.
                            selectedFieldId = info.optString("id");
                            notifyDataSetChanged();
                        }
                    });
                }
                return v;
            }
        });

        vx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel only closes the popup; any field tapped before it remains in
                // selectedFieldId, but onFieldsConfirmed is not called.
                popupWindow.dismiss();
            }
        });
        vy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm closes the popup first and then hands control to the subclass hook.
                popupWindow.dismiss();
                onFieldsConfirmed();
            }
        });
    }

    // Fills the term list; on the first load it preselects the activity's term or the current one
    protected void showTermPicker(JSONObject result) {
        // A null or empty list does nothing, leaving termList as it was. In the preselect pass, a
        // match on the record's school_term_id always wins. The status-1 branch only applies while
        // nothing is selected. For example, with terms [A (status 1), B] and a record in term B, A
        // is chosen first and then replaced by B.
        JSONArray terms = result.optJSONArray("list");
        if (terms != null && terms.length() > 0) {
            termList = new ArrayList<>();
            for (int i = 0; i < terms.length(); i++) {
                JSONObject term = terms.optJSONObject(i);
                if (term != null) {
                    EditAchievementActivity.AchievementPair pair = new EditAchievementActivity.AchievementPair();
                    pair.id = term.optString("id");
                    pair.name = term.optString("name");
                    termList.add(pair);
                    if (termInitialized) {
                        if (activityInfo != null && term.optString("id").equalsIgnoreCase(activityInfo.optString("school_term_id"))) {
                            selectedTermId = pair.id;
                            ((TextView) findViewById(R.id.text_term)).setText(pair.name);
                        } else if (selectedTermId == null && term.optInt("status") == 1) {
                            ((TextView) findViewById(R.id.text_term)).setText(term.optString("name"));
                            selectedTermId = term.optString("id");
                        }
                    }
                }
            }
            // The popup is built once. On the call that builds it, the method returns without
            // showing it, and termInitialized is cleared only here, so later calls fall through to
            // show.
            if (termPicker == null) {
                termPicker = new CategoryPopup(this, new CategoryPopup.ItemAdapter() {
                    @Override
                    public View getView(int position, View v) {
                        if (v == null) {
                            v = CategoryPopup.createItemView(EditActivityActivity.this);
                        }
                        ((TextView) v).setText(termList.get(position).name);
                        return v;
                    }

                    @Override
                    public int getCount() {
                        return termList == null ? 0 : termList.size();
                    }
                });
                termPicker.setOnItemSelectListener(new CategoryPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        ((TextView) findViewById(R.id.text_term)).setText(termList.get(position).name);
                        selectedTermId = termList.get(position).id;
                    }
                });
                // init runs only when this first build is not the preselect pass that follows the
                // info reply.
                if (!termInitialized) {
                    termPicker.init();
                }
                termInitialized = false;
                return;
            }
            termPicker.show();
        }
    }

    /**
     * Empty hook, called after the field popup is confirmed with the current selectedFieldId.
     */
    public void onFieldsConfirmed() {

    }

    /**
     * Null and Error results return before the loading check, so in those cases the loading
     * dialogs stay open. A reply that is not a JSONObject is treated as null, which also blocks
     * the option or term condition.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        if (result == null) {
            return;
        }
        if (result instanceof Error) {
            return;
        }
        JSONObject resultObj = null;
        if (result instanceof JSONObject) {
            resultObj = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_ActivityOption:
                activityOptionResult = resultObj;
                break;
            case TaskType_SchoolTerm:
                schoolTermResult = resultObj;
                break;
            case TaskType_ActivityDel:
                // A successful delete posts the same update event as a save and closes the screen
                // at once.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record));

                finish();
                break;
            case TaskType_ActivityFields:
                if (resultObj != null) {
                    fieldList = resultObj.optJSONArray("list");
                    // In edit mode the preselected field comes from activityInfo, so this case
                    // expects the info reply to be stored already; new records default to the
                    // first field.
                    if (editingActivity != null) {
                        selectedFieldId = activityInfo.optString("field_id");
                    } else if (fieldList != null && fieldList.length() > 0 && fieldList.optJSONObject(0) != null) {
                        selectedFieldId = fieldList.optJSONObject(0).optString("id");
                    }
                    showFieldPopup();
                }
                break;
            case TaskType_ActivityAdd:
                if (resultObj != null) {
                    onActivitySaved(resultObj);
                }
                break;
            case TaskType_ActivityInfo:
                if (resultObj != null) {
                    activityInfo = resultObj;
                    updateOwnerViews();
                    // Only the first info reply arms term preselection and simulates a tap on the
                    // term row; later replies just refresh ownership.
                    if (!termInitialized) {
                        termInitialized = true;
                        findViewById(R.id.term_layout).performClick();
                    }
                }
                break;
        }
        // Upload replies never trigger the loading-dialog check.
        if (taskType != ApiTask.TaskType.TaskType_Uploadfile) {
            dismissLoadingDialogs();
        }
    }

    /**
     * A back-key press goes to onBtnBackClick. Returning true consumes the event, so the default
     * back handling does not run for it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBtnBackClick(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shared click handler for this layout's clickable views. Delete is ignored until the activity
     * info has loaded.
     */
    public void onAchieveClick(View v) {
        Calendar c = Calendar.getInstance();
        switch (v.getId()) {
            case R.id.del_pro:
                if (activityInfo == null) return;
                confirmDelete();
                break;
            case R.id.region_layout:
                showRegionPicker();
                break;
            case R.id.begin_time:
                // 开始时间
                final DatePickerDialog2 dialog = new DatePickerDialog2(this, 106);
                final TextView beginView = (TextView) findViewById(R.id.begin_time);
                final TextView endView = (TextView) findViewById(R.id.end_time);
                dialog.setOnDateSetListener(
                        new DatePickerDialog2.OnDateSetListener() {
                            @Override
                            public void onDateSet(int year, int month, int day) {
                                // The begin date may not fall after the chosen end date. For
                                // example, with the end set to 2023-05-10, picking 2023-05-11
                                // fails the endDay < day test and only shows the toast.
                                if (endYear < year || (endYear == year && endMonth < month) || (endYear == year && endMonth == month && endDay < day)) {
                                    showToast(getString(R.string.edit_arc_stime_not_late));
                                } else {
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                    // Month and day are padded to two digits so the string
                                    // compares as a yyyyMMdd number. For example, 2024-3-5 becomes
                                    // 20240305, which is then checked against today's formatted
                                    // value.
                                    String newDate = (year > 9 ? year + "" : "0" + year) + (month > 9 ? month + "" : "0" + month) + (day > 9 ? day + "" : "0" + day);
                                    long sendMillis = Long.parseLong(formatter.format(new Date()));
                                    long tripleSeconds = Long.parseLong(newDate);
                                    // Dates after today are rejected. The dialog stays open on any
                                    // rejection, because dismiss runs only when the date is
                                    // accepted.
                                    if (tripleSeconds > sendMillis) {
                                        showToast(getResources().getString(R.string.addnew_date_above));
                                    } else {
                                        beginYear = year;
                                        beginMonth = month;
                                        beginDay = day;
                                        beginView.setText(formatDate(year, month, day));
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }
                );
                // If no date has been set yet, both begin and end default to today, and both
                // labels are filled in. One is added to Calendar.MONTH because Calendar months
                // count from 0.
                if (beginYear == 0) {
                    beginYear = endYear = c.get(Calendar.YEAR);
                    beginMonth = endMonth = c.get(Calendar.MONTH) + 1;
                    beginDay = endDay = c.get(Calendar.DAY_OF_MONTH);
                    beginView.setText(formatDate(beginYear, beginMonth, beginDay));
                    endView.setText(formatDate(endYear, endMonth, endDay));
                }
                dialog.show();
                dialog.setDate(beginYear, beginMonth, beginDay);
                break;
            case R.id.end_time:
                //结束时间
                final DatePickerDialog2 dialog2 = new DatePickerDialog2(this, 106);
                final TextView beginView2 = (TextView) findViewById(R.id.begin_time);
                final TextView endView2 = (TextView) findViewById(R.id.end_time);
                dialog2.setOnDateSetListener(
                        new DatePickerDialog2.OnDateSetListener() {
                            @Override
                            public void onDateSet(int year, int month, int day) {
                                // The end date is checked only against the begin date and may lie
                                // in the future. For example, with the begin set to 2023-05-10,
                                // picking 2023-05-09 is refused.
                                if (year < beginYear || (year == beginYear && month < beginMonth) || (year == beginYear && month == beginMonth && day < beginDay)) {
                                    showToast(getString(R.string.edit_arc_stime_not_late));
                                } else {
                                    endYear = year;
                                    endMonth = month;
                                    endDay = day;
                                    endView2.setText(formatDate(year, month, day));
                                    dialog2.dismiss();
                                }
                            }
                        }
                );
                // Same first-use default as for the begin date, so whichever picker opens first
                // sets both ends.
                if (beginYear == 0) {
                    beginYear = endYear = c.get(Calendar.YEAR);
                    beginMonth = endMonth = c.get(Calendar.MONTH) + 1;
                    beginDay = endDay = c.get(Calendar.DAY_OF_MONTH);
                    beginView2.setText(formatDate(beginYear, beginMonth, beginDay));
                    endView2.setText(formatDate(endYear, endMonth, endDay));
                }
                dialog2.show();
                dialog2.setDate(endYear, endMonth, endDay);
                break;
            default:
                break;
        }
    }

    /**
     * Owners, and any screen whose info has not loaded (including every new record), must confirm
     * before leaving. Cancel leaves the screen as it is.
     */
    @Override
    public void onBtnBackClick(final View btnView) {
        if (isOwner || activityInfo == null) {
            MsgDialog dialog = new MsgDialog(this, null, null, getString(R.string.addnew_edit_abandon));
            dialog.setConfirmListener(new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    EditActivityActivity.super.onBtnBackClick(btnView);
                }
            });
            dialog.setCancelListener(new MsgDialog.CancelListener() {
                @Override
                public void onClick() {

                }
            });
            dialog.showCentered();
        } else {
            super.onBtnBackClick(btnView);
        }
    }

    /**
     * Edit mode is decided only by the presence of the "activityId" extra, and editingActivity
     * holds nothing but that id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eid = getIntent().getStringExtra("activityId");
        if (eid != null) {
            editingActivity = new JSONObject();
            try {
                editingActivity.put("id", eid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        isEditing = editingActivity != null;
        isOwner = !isEditing;
        // Clears any photo selection left over from other screens before this one starts.
        resetPhotoAlbum();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Photo state is cleared again on the way out, and then the image-save event is posted for
        // subscribers on the shared EventBus.
        resetPhotoAlbum();
        EventBus.getDefault().post(new EventMessage(EventType.Event_ImageSelectResSave));
    }

    /**
     * A full date uses the format_y_m_d resource with year, month and day passed as unpadded
     * strings. Partial dates build the text by hand, and month 0 with a day above 0 returns the
     * empty string.
     */
    public String formatDate(int year, int month, int day) {
        String month1 = "";
        if (month > 0 && day > 0) {
            return String.format(getString(R.string.format_y_m_d), year + "", month + "", day + "");
        } else {
            if (RequestParams.isChineseLocale(this)) {
                if (month > 0 && day == 0) {
                    month1 = year + getString(R.string.year) + month + getString(R.string.month);
                }
                // With month and day both 0, the next check overwrites this value, so a Chinese
                // locale gets the year followed by the year resource string.
                if (month == 0 && day == 0) {
                    month1 = year + "";
                }
                if (month == 0 && day == 0) {
                    month1 = year + getString(R.string.year);
                }
            } else {
                // Outside Chinese locales, formatDate(2023, 5, 0) returns "2023-5" and
                // formatDate(2023, 0, 0) returns "2023".
                if (month > 0 && day == 0) {
                    month1 = year + "" + "-" + "" + month + "";
                }
                if (month == 0 && day == 0) {
                    month1 = year + "";
                }
            }
            return month1;
        }
    }

    /**
     * Callback used for the delete request; returning this sends replies to onResult2 unless a
     * subclass overrides it.
     */
    protected ApiTask.TaskCallback getResultListener() {
        return this;
    }

    /**
     * Returns true when the action is blocked; the tip dialog is shown only in that case.
     */
    protected boolean guardNotOwner() {
        if (!isOwner) {
            showMessageDialog(getString(R.string.edit_activity_tip), null, null);
        }
        return !isOwner;
    }
}

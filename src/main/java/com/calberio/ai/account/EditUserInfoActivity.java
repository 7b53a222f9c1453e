/*
 * Edits one profile entry of three kinds, chosen by the "editType" extra: an organization record
 * (TYPE_THREE), a school record (TYPE_FOUR), or an achievement with a prize image and pictures
 * (TYPE_FIVE). onCreate resets the static PhotoUtils selection state. initView then picks the
 * layout and, when the "data" extra parses into editingJson, fills the form from that record's
 * "ext_json". The click handlers for each layout write the chosen years, months, terms and types
 * into fields, and onRightTextClick validates them, builds an ext JSON object and starts an
 * experience-add task; the achievement form goes through a confirmation popup and submitOrgForm.
 * Every server reply arrives in onResult2, and pictures come back through onActivityResult, either
 * cropped and uploaded as the prize image or loaded on a worker thread into pictureItems.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoAlbumActivity;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.takepictures.Camera;
import com.calberio.ai.widget.CustomBottomDialog;
import com.calberio.ai.widget.DatePickerDialog2;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.HorizontalListView;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity {
    /**
     * Adapter of the horizontal prize list built in setupPrizeList. Its item click only moves
     * selectedPrizeIndex and calls notifyDataSetChanged, so getView redraws the selected state.
     */
    private BaseAdapter prizeAdapter;
    /**
     * Column count for the GridView inside the prize selection bottom dialog.
     */
    private int gridColumns = 4;
    /**
     * The "prizes" array from the TaskType_ActivityOption reply. It stays null until that first
     * reply, so the first tap on etext_awards fetches it and later taps reuse it without another
     * request.
     */
    private JSONArray activityOptions;
    /**
     * Position in prizeIcons that is drawn as selected in the horizontal list. It starts at 0, so
     * the first cell is highlighted on first draw; a click changes only this index, not
     * awardImage.
     */
    int selectedPrizeIndex = 0;

    /**
     * Built lazily on the first showPrizeSelectDialog call and reused afterwards, together with
     * its grid and adapter.
     */
    private CustomBottomDialog bottomDialog;

    /**
     * When true, onSchoolClick ignores taps on the time labels, and onRightTextClick sends null
     * start and end dates with status "2" instead of checking the years.
     */
    private boolean schoolStatusChecked;//是否选中在读
    /**
     * Callers pass !schoolStatusChecked, so isDone is true when the entry is not marked as current
     * study. In that case the four time labels get their normal colors; otherwise all four get
     * #CCCCCC. The checkbox background is set first, from the field rather than from isDone.
     */
    private void setTimeTextColors(boolean isDone){
        findViewById(R.id.school_status_check).setBackgroundResource((schoolStatusChecked)? R.drawable.form_check_on_blue:R.drawable.form_check_off);
        if (isDone){
            ((TextView)findViewById(R.id.hint_join_time)).setTextColor(Color.parseColor("#646464"));
            ((TextView)findViewById(R.id.time_begin)).setTextColor(Color.parseColor("#282828"));
            ((TextView)findViewById(R.id.time_to)).setTextColor(Color.parseColor("#646464"));
            ((TextView)findViewById(R.id.time_end)).setTextColor(Color.parseColor("#282828"));
        }else {
            ((TextView)findViewById(R.id.hint_join_time)).setTextColor(Color.parseColor("#CCCCCC"));
            ((TextView)findViewById(R.id.time_begin)).setTextColor(Color.parseColor("#CCCCCC"));
            ((TextView)findViewById(R.id.time_to)).setTextColor(Color.parseColor("#CCCCCC"));
            ((TextView)findViewById(R.id.time_end)).setTextColor(Color.parseColor("#CCCCCC"));
        }
    }


    /**
     * The option list is one longer than the prize array, with the custom entry at position 0. For
     * 3 prizes the array has 4 slots, and a tap on index 2 copies the name of activityOptions[1].
     * With a null or empty array only the custom entry is offered, and a null JSON entry leaves
     * its slot null.
     */
    private void showPrizeOptions() {
        final String[] options = new String[(activityOptions == null || activityOptions.length() <= 0) ? 1 : activityOptions.length() + 1];
        options[0] = getString(R.string.edit_arc_custom);
        if (activityOptions != null && activityOptions.length() > 0) {
            for (int i = 0; i < activityOptions.length(); i++) {
                JSONObject obj = activityOptions.optJSONObject(i);
                if (obj != null) {
                    options[i + 1] = obj.optString("name");
                }
            }
        }
        new AlertDialog.Builder(this).setCancelable(true).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                // etext_awards serves both as a picker target and as a free-text field; the branch
                // on index decides which it becomes.
                EditText editText = (EditText) findViewById(R.id.etext_awards);
                // The custom entry turns the field into a normal text input: plain text type, no
                // click handling, focus from both code and touch, the soft keyboard toggled on and
                // the old text cleared, so the user can type their own award.
                if (index == 0) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setClickable(false);
                    // Dropping the click listener stops later taps on the field from running a
                    // click handler that reopens the options, so the field behaves as an ordinary
                    // edit box.
                    editText.setOnClickListener(null);
                    editText.requestFocus();
                    editText.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    editText.setText("");
                } else {
                    // Any other index is a prize name, which is written straight into the field as
                    // the award text.
                    editText.setText(options[index]);
                }
            }
        }).create().show();
    }

    /**
     * Values for the "editType" extra. TYPE_ONE is the default when the extra is missing;
     * initView's switch sets a layout only for TYPE_THREE, TYPE_FOUR and TYPE_FIVE.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;

    /**
     * Read once in onCreate and never changed afterwards. It picks the layout in initView, the
     * branch in onRightTextClick, and whether confirmDelete sends a request.
     */
    private int editType;


    /**
     * Asks for confirmation before deleting the entry being edited. The left button, labelled with
     * the confirm string, starts the delete task with the id from editingJson, and the reply is
     * handled under TaskType_ExperienceDel in onResult2. editingJson is set whenever del_pro can
     * be tapped, because initView shows that view only for an existing record.
     */
    private void confirmDelete() {
        CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.edit_arc_del_confirm));
        dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
            @Override
            public void onClick() {
                // Only the three types with a layout send the delete request; for any other
                // editType the confirm button sends nothing.
                switch (editType) {
                    case TYPE_THREE:
                    case TYPE_FOUR:
                    case TYPE_FIVE:
                        showLoading(DIALOG_LOADING);
                        RequestParams.getInstance(EditUserInfoActivity.this).startTask(RequestParams.experienceDelParams(editingJson.optString("id")), EditUserInfoActivity.this);
                        break;
                }
            }
        });
        dialog.showCentered();

    }

    /**
     * Non-null entries copied from the config's "prizeinfo"."icons" array in initView for the
     * achievement form. Null entries are skipped, so positions here can differ from positions in
     * the config array. Both the prize grid and the horizontal list read from this array.
     */
    private JSONArray prizeIcons;
    private BaseListAdapter gridAdapter;
    /**
     * Code of the prize icon chosen in the grid dialog. getView compares each cell's code against
     * it, ignoring case, to decide whether to show the selection background.
     */
    private String selectedPrizeCode;

    /**
     * Shows a bottom dialog with a grid of prize icons. A tap on the dialog's root view opens the
     * picture dialog for a custom photo instead, and a tap on a grid cell adopts that preset icon.
     */
    private void showPrizeSelectDialog() {
        if (bottomDialog == null) {
            View view = View.inflate(this, R.layout.dialog_prize_select, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPictureDialog();
                    bottomDialog.dismiss();
                }
            });
            GridView gridView = (GridView) view.findViewById(R.id.gridView);
            gridView.setSelector(R.drawable.click_bg);
            gridView.setNumColumns(gridColumns);
            gridView.setAdapter(gridAdapter = new BaseListAdapter() {
                @Override
                public int getCount() {
                    return prizeIcons == null ? 0 : prizeIcons.length();
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    if (view == null) {
                        view = View.inflate(EditUserInfoActivity.this, R.layout.listcell_trophy, null);
                    }
                    // Views are recycled, so the selection background is hidden first and shown
                    // again only for the cell whose code matches selectedPrizeCode. Without this,
                    // a reused view could keep an old highlight.
                    view.findViewById(R.id.select_bg).setVisibility(View.INVISIBLE);
                    final JSONObject obj = prizeIcons.optJSONObject(i);
                    if (obj != null) {

                        ImageLoader2.loadImage(obj.optString("icon"),(ImageView)view.findViewById(R.id.image),1);
                        if (obj.optString("code").equalsIgnoreCase(selectedPrizeCode)) {
                            view.findViewById(R.id.select_bg).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(0);
                        ((ImageView) view.findViewById(R.id.select_bg)).setVisibility(View.INVISIBLE);
                    }
                    return view;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Choosing a preset icon sets awardImage, which submitOrgForm sends as ext
                    // "image" when imageSrc is null. It also clears uploadedImageUrl, so a cropped
                    // photo still waiting for upload is not uploaded on the next submit.
                    if (prizeIcons != null && prizeIcons.length() > 0) {
                        JSONObject obj = prizeIcons.optJSONObject(i);
                        if (obj != null) {
                            selectedPrizeCode = obj.optString("code");
                            awardImage = obj.optString("icon");
                            gridAdapter.notifyDataSetChanged();
                            uploadedImageUrl = null;
                        }
                    }
                    // The dialog is dismissed on every tap, including when prizeIcons is empty or
                    // the tapped entry is null.
                    bottomDialog.dismiss();
                }
            });
            bottomDialog = new CustomBottomDialog(this, view);
        }
        bottomDialog.show();
    }

    /**
     * School-year range for the organization and achievement forms, and the start and end years of
     * study for the school form. 0 means not chosen yet; several checks and default branches test
     * for that value.
     */
    private int startYear;
    private int startMonth;
    private int endYear;
    private int endMonth;
    /**
     * End time of an achievement ("pubtime") or of an organization ("edate_ext"). holdYear and
     * holdMonth below are the matching begin time ("holdtime" or "sdate_ext"). A year of 0 means
     * unset, and the key is then left out of ext.
     */
    private int pubYear;
    private int pubMonth;
    private int holdYear;
    private int holdMonth;
    /**
     * Id of the school-year entry chosen from AppPreferenceStore.getYears, set together with
     * startYear and endYear.
     */
    private String selectedYearId;//选中年
    /**
     * Term names shown by the term pickers, built from the cached school terms or from the
     * TaskType_SchoolTerms reply. While this is null or empty, the term pickers open no dialog.
     */
    private String[] termNames;
    /**
     * The record passed in the "data" extra. Null means a new entry: the form is not prefilled,
     * del_pro is hidden, and no id is sent with the save.
     */
    private JSONObject editingJson; //编辑中的Json
    /**
     * Prize image URL for the achievement form. It defaults to the first config icon and is
     * replaced by the record's ext "image" when editing, or by a pick in the grid. Submitting
     * requires it to be non-empty.
     */
    private String awardImage;//奖品图片

    /**
     * The src returned by the upload task; when set, it is sent as ext "image" in place of
     * awardImage.
     */
    private String imageSrc;//拍摄或者相册照片的url

    /**
     * Organization type, kept as the decimal index into the edit_org_type array; for example, "1"
     * stands for the second entry.
     */
    private String orgType;
    /**
     * Term chosen for the organization form; the term field below holds the one chosen for the
     * achievement form.
     */
    private String orgTerm;
    private String term;
    /**
     * Validates the achievement form and sends it as an experience-add request. The checks run in
     * a fixed order: name, item, award text, startYear, term and awardImage. The first failure
     * shows its toast and returns before any popup or request. The method runs from the popup's
     * confirm button in onRightTextClick, and again from the TaskType_Uploadfile reply.
     */
    private void submitOrgForm() {
        JSONObject ext = new JSONObject();//扩展信息数据,json
        // An id is sent only when editing, so the request can be told apart as an update of an
        // existing record rather than a new one.
        String id = (editingJson != null) ? editingJson.optString("id") : null;
        String userId = RequestParams.getInstance(this).getCurrentUser().optString("userid");
        // refType comes from the "type" extra, 0 when missing, and is returned again in the
        // success result intent.
        int refType = getIntent().getIntExtra("type", 0);//ref_type
        String name = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
        if (name.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_pname_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        String role = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
        if (role.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_apname_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        String detail = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
        if (detail.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_aname_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        if (startYear == 0) {
            Toast.makeText(this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        if (term == null || term.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        if (awardImage == null || awardImage.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_awardimage_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each pass that gets past validation shows a popup centered over the window and dims the
        // window to half alpha; the dismiss listener restores full alpha.
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_activity_area, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation((View) findViewById(R.id.navbar_top_right_text), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        // Image upload is a two-pass flow. While a crop result is waiting in uploadedImageUrl,
        // this pass only starts the upload task and returns. The TaskType_Uploadfile result stores
        // the src and re-enters submitOrgForm, and the form is sent on that later pass.
        if (uploadedImageUrl != null) {
            uploadBitmap(null);
            return;
        }
        String org = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();
        String loc = ((EditText) findViewById(R.id.etext_address)).getText().toString().trim();
        String dept =  ((TextView) findViewById(R.id.text_school)).getText().toString().trim();
        // Only the years are sent as the start and end dates, as plain decimal strings; this
        // form's months travel in ext as holdtime and pubtime.
        String sDate = "" + startYear;//开始日期
        String eDate = "" + endYear;//结束日期
        try {
            ext.put("item", role);
            ext.put("awards", detail);
            // "type" comes from the text_school label, which the in_out_layout picker fills with
            // the chosen edit_org_type name.
            ext.put("type", dept);
            ext.put("term", term);
            ext.put("loc", loc);
            ext.put("image", (imageSrc == null) ? awardImage : imageSrc);//图片地址,,图片上传的url,奖品url
            if (!org.equalsIgnoreCase("")) ext.put("org", org);//组织名称

            // Times are stored as the year, then the year_CN string, then the month, then the
            // month_CN string; for holdYear Y and holdMonth 9 that gives Y, year_CN, 9, month_CN.
            // fillAchieveForm splits the string back apart on these two markers.
            if (holdYear != 0)
                ext.put("holdtime", holdYear + getString(R.string.year_CN) + holdMonth + getString(R.string.month_CN));//活动举办时间
            if (pubYear != 0)
                ext.put("pubtime", pubYear + getString(R.string.year_CN) + pubMonth + getString(R.string.month_CN));//发布时间
            // Kept so that a later delete can return the achievement data in its result intent.
            savedAchieveJson = ext;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing "fromDiary" extra counts as false. The flag is passed into the request
        // builder.
        boolean from_diary;
        if (getIntent().hasExtra("fromDiary")) {
            from_diary = getIntent().getBooleanExtra("fromDiary", false);
        } else {
            from_diary = false;
        }
        showLoading(DIALOG_LOADING);
        // The reply comes back to onResult2 under TaskType_ExperienceAdd, which finishes the
        // activity.
        RequestParams.getInstance(this).startTask(RequestParams.buildExperienceAddParams(from_diary, id, userId, refType, name, sDate, eDate, ext), this);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // clearPhotoAlbumState runs before any layout, so selections left in the static PhotoUtils
        // lists by an earlier screen do not appear in this one. editType must be read before
        // initView because initView switches on it.
        super.onCreate(savedInstanceState);
        clearPhotoAlbumState();
        Intent intent = getIntent();
        editType = intent.getIntExtra("editType", TYPE_ONE);
        initView();
    }

    /**
     * The "data" extra is parsed first because the layout branches and the del_pro visibility
     * depend on whether editingJson is null. A missing or unparsable extra is caught and leaves
     * editingJson null.
     */
    private void initView() {
        try {
            editingJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Terms come from a local store. When none are cached, a request is started and termNames
        // is filled later in onResult2. A null entry leaves a null name at its position.
        JSONArray otherData = new AppPreferenceStore().getSchoolTerms(this);

        String title = "";
        if(otherData!=null&&otherData.length()>0){
            termNames = new String[otherData.length()];
            for (int i = 0; i < otherData.length(); i++) {
                JSONObject obj = otherData.optJSONObject(i);
                if (obj == null){
                    continue;
                }
                termNames[i] = obj.optString("name");
            }
        } else {
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(), this);
        }
        switch (editType) {
            // For a new organization entry, the year range defaults to the previous and the
            // current calendar year, so a current year Y gives the label "(Y-1)-Y".
            case TYPE_THREE://组织页面

                setContentView(R.layout.activity_edit_user_org);
                title = getString(R.string.edit_arc_org_title);
                if (editingJson != null) {
                    fillOrgForm(editingJson);
                } else {
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    startYear = year - 1;
                    endYear = year;
                    ((TextView) findViewById(R.id.year)).setText(startYear + "-" + endYear);
                }
                break;
            // For the school form, the status in the record's ext sets schoolStatusChecked first
            // ("2" checks the box). The "schoolType" extra, when present, can then override it.
            case TYPE_FOUR://学校页面

                setContentView(R.layout.activity_edit_user_school);
                setTopPaddingHeight(Color.parseColor("#00B1E7"));
                findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
                title = getString(R.string.edit_arc_school_title);
                if (editingJson != null) {
                    fillSchoolForm(editingJson);
                    JSONObject ext = null;
                    try {
                        ext = new JSONObject(editingJson.optString("ext_json"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //设置选中在读图标
                    if (ext != null) {
                        if (ext.optString("status").equalsIgnoreCase("2")) {
                            findViewById(R.id.school_status_check).setBackgroundResource(R.drawable.form_check_on_blue);
                            schoolStatusChecked = true;
                        } else {
                            findViewById(R.id.school_status_check).setBackgroundResource(R.drawable.form_check_off);
                        }
                    }
                } else {
                    findViewById(R.id.del_pro).setVisibility(View.GONE);
                }
                String type = getIntent().getStringExtra("schoolType");
                // In a non-Chinese locale, the Chinese type name from the extra is mapped by index
                // to the entry in edit_arc_type_arr. If no entry matches, the original text stays.
                if (RequestParams.isChineseLocale(this) == false) {
                    String[] typesEn = getResources().getStringArray(R.array.edit_arc_type_arr);
                    String[] typesCn = getResources().getStringArray(R.array.edit_arc_type_arr_cn);
                    for (int i = 0; i < typesCn.length; i++) {
                        if (typesCn[i].equals(type)) {
                            type = typesEn[i];
                            break;
                        }
                    }
                }
                if (type != null) {
                    ((TextView) findViewById(R.id.edit_type_name)).setText(type);
                    // Kindergarten and primary school clear the flag, and middle and high school
                    // set it; any other type keeps whatever the record's status produced. The
                    // label colors then follow the final value.
                    if (type.equalsIgnoreCase(getString(R.string.kindergarten)) || type.equalsIgnoreCase(getString(R.string.primarySchool))) {
                        schoolStatusChecked = false;
                    } else if (type.equalsIgnoreCase(getString(R.string.middleSchool)) || type.equalsIgnoreCase(getString(R.string.hightSchool))) {
                        schoolStatusChecked = true;
                    }
                }
                setTimeTextColors(!schoolStatusChecked);
                break;
            // The achievement form sets up, in order: the prize icons from the config, the record
            // or a default school year, the expandable detail section, the talent point screen,
            // and the picture grid.
            case TYPE_FIVE://成就页面
                setContentView(R.layout.activity_edit_user_achievement);
                setTopPaddingHeight(Color.parseColor("#4A90E2"));
                title = getString(R.string.edit_arc_add_achieve_title);
                findViewById(R.id.text_year).requestFocus();
                JSONObject prizeInfo = RequestParams.getInstance(this).getConfig().optJSONObject("prizeinfo");
                if (prizeInfo != null) {
                    JSONArray icons = prizeInfo.optJSONArray("icons");
                    if (icons != null && icons.length() > 0) {
                        prizeIcons = new JSONArray();

                        for (int i = 0; i < icons.length(); i++) {
                            JSONObject obj = icons.optJSONObject(i);
                            if (obj == null) {
                                continue;
                            }
                            // awardImage defaults to the first icon only when the config's first
                            // entry is a JSON object. When a record is being edited,
                            // fillAchieveForm overwrites it.
                            if (i == 0) {
                                awardImage = obj.optString("icon");
                            }
                            prizeIcons.put(obj);
                        }
                    }
                }

                if (editingJson != null) {
                    fillAchieveForm(editingJson);
                } else {
                    // A new achievement takes the first cached school year as its default,
                    // including that year's id. With no cached years, startYear stays 0 and
                    // submitting stops at the year tip.
                    JSONArray array = new AppPreferenceStore().getYears(EditUserInfoActivity.this);
                    if (array != null && array.length() > 0) {
                        JSONObject obj = array.optJSONObject(0);
                        if (obj != null) {
                            selectedYearId = obj.optString("id");
                            startYear = obj.optInt("start_year");
                            endYear = obj.optInt("end_year");
                            ((TextView) findViewById(R.id.text_year)).setText(startYear + "-" + endYear);
                        }
                    }
                }

                findViewById(R.id.rl_click_show).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the detail section and its arrow icon. On expanding, the scroll
                        // to the bottom waits 200 ms so the newly visible section is laid out
                        // before the ScrollView measures its end.
                        if (descriptionExpanded) {
                            findViewById(R.id.ll_write_detail).setVisibility(View.GONE);
                            findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
                            descriptionExpanded = false;
                        } else {
                            findViewById(R.id.ll_write_detail).setVisibility(View.VISIBLE);
                            findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
                            descriptionExpanded = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ScrollView sv = (ScrollView) findViewById(R.id.cententScrollView);
                                    sv.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 200);
                        }

                    }
                });

                findViewById(R.id.rl_talent_point).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(EditUserInfoActivity.this, SelectTalentPointActivity.class));
                    }
                });

                // Both are built after prizeIcons is filled. refreshPictureGrid starts with only
                // the add cell, because pictureItems is empty after clearPhotoAlbumState.
                setupPrizeList();
                refreshPictureGrid();

                break;
        }
        // Delete is offered only when editing an existing record. The null check covers layouts
        // without a del_pro view, for which findViewById returns null.
        if (findViewById(R.id.del_pro) != null) {
            if (editingJson != null) {
                findViewById(R.id.del_pro).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.del_pro).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top_title).requestFocus();


        ((TextView) findViewById(R.id.navbar_top_title)).setText(title);
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
        TextView saveText = (TextView) findViewById(R.id.navbar_top_right_text);
        saveText.setText(getString(R.string.edit_arc_save));
        saveText.setTextColor(Color.parseColor("#FFFFFF"));
    }


    /**
     * 清楚图片选择记录
     */
    private void clearPhotoAlbumState() {
        if (PhotoUtils.selectedPaths.size() != 0) {
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths = new ArrayList<String>();
        }
        if (PhotoUtils.bitmaps.size() != 0) {
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps = new ArrayList<Bitmap>();
        }
        if (PhotoUtils.encodedImages.size() != 0) {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages = new ArrayList<String>();
        }
        ((CalberioApp) this.getApplication()).isInBackground = false;
        ((CalberioApp) this.getApplication()).startedCount = 0;
        PhotoUtils.selectedCount = 0;
        PhotoUtils.maxSelection = 9;
        FileUtils.clearRootDir();
    }

    /**
     * In a Chinese locale the result is year, edit_arc_y, month, edit_arc_m, with no zero padding.
     * Otherwise "year-month" is reparsed by DialogUtils.formatDate from the pattern "yyyy-MM" into
     * "MMM yyyy", so month 9 of year Y is passed in as "Y-9".
     */
    private String formatYearMonth(int year, int month) {
        if (RequestParams.isChineseLocale(this)) {
            return year + getString(R.string.edit_arc_y) + month + getString(R.string.edit_arc_m);
        } else {
            String source = year + "-" + month;
            return DialogUtils.formatDate(source, "yyyy-MM", "MMM yyyy");
        }
    }

    /**
     * Horizontal prize strip of the achievement layout, reading the same prizeIcons array as the
     * grid dialog.
     */
    private void setupPrizeList() {
        HorizontalListView prizeList = (HorizontalListView) findViewById(R.id.horizontalListView);
        prizeList.setAdapter(prizeAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return (prizeIcons == null) ? 0: prizeIcons.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = View.inflate(EditUserInfoActivity.this, R.layout.listcell_trophy_new, null);
                }
               final JSONObject obj = prizeIcons.optJSONObject(i);
                if (obj != null) {
                    ImageLoader2.loadImage(obj.optString("icon"),(ImageView)view.findViewById(R.id.item_img),1);
                }else {
                    ((ImageView)view.findViewById(R.id.item_img)).setImageResource(0);
                }
                // Selection is shown through the ImageView's selected state, so the cell's
                // drawable states display it. Every view is set either way because views are
                // recycled.
                if (selectedPrizeIndex == i){
                    ((ImageView)view.findViewById(R.id.item_img)).setSelected(true);
                }else {
                    ((ImageView)view.findViewById(R.id.item_img)).setSelected(false);
                }
                return view;
            }
        });
        prizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the highlighted position changes; notifyDataSetChanged then redraws all
                // cells.
                selectedPrizeIndex = i;
                prizeAdapter.notifyDataSetChanged();


            }
        });
    }

    /**
     * Absolute path of the file the camera screen writes to. It is set before each camera launch
     * and read when the result returns; saveSelectedPictures also compares each path against it.
     */
    private String cameraOutputPath;//摄像头采集图片路径
    /**
     * Items shown in the picture grid, in the same order as the grid cells. Each item is either a
     * two-element list of Bitmap then path, added by saveSelectedPictures, or a String URL loaded
     * through ImageLoader2.
     */
    private ArrayList<Object> pictureItems = null;

    private LinearLayout pictureGroup;

    private String subjectId;

    /**
     * Achievement ext saved by submitOrgForm; the delete reply adds it to the result as
     * "achieveJson".
     */
    private JSONObject savedAchieveJson;
    private JSONObject pendingJson;
    /**
     * Decides which change flag removePicture sets: picturesChangedDiary when this is non-null,
     * picturesChanged otherwise.
     */
    private JSONObject pendingDiaryJson;

    /**
     * Starts empty. While it has entries, the delete icon of a cell at a position below its size
     * removes the entry at that position and the grid item, without touching the PhotoUtils lists.
     */
    private ArrayList<String> removedPaths = new ArrayList<>();
    private boolean picturesChangedDiary = false;
    private boolean picturesChanged = false;

    /**
     * Whether the detail section of the achievement form is open; flipped by the rl_click_show
     * handler.
     */
    private boolean descriptionExpanded = false;


    /**
     * Deletes one picture from the grid. For a list item, the bitmap and path are removed from the
     * PhotoUtils lists by equality, then the item itself is removed. Next the encoded image at the
     * same position is removed if there is one; an index error there is swallowed. selectedCount
     * is reset to the remaining path count, because saveSelectedPictures loads from index
     * selectedCount upward and must not reload or skip paths later.
     */
    private void removePicture(int position) {
        //右上角删除图标点击事件
        if (pictureItems == null) {
            pictureItems = new ArrayList<Object>();
        }
        Object obj = pictureItems.get(position);
        if (obj instanceof ArrayList) {
            PhotoUtils.bitmaps.remove(((ArrayList) obj).get(0));
            PhotoUtils.selectedPaths.remove(((ArrayList) obj).get(1));
        }
        pictureItems.remove(obj);
        try {
            if (PhotoUtils.encodedImages != null && PhotoUtils.encodedImages.size() > 0) {
                PhotoUtils.encodedImages.remove(position);
            }
        } catch (Exception e) {
        }
        PhotoUtils.selectedCount = PhotoUtils.selectedPaths.size();
        if (pendingDiaryJson != null) {
            picturesChangedDiary = true;
        } else {
            picturesChanged = true;
        }
        refreshPictureGrid();
    }

    /**
     * Rebuilds the whole picture row from pictureItems on every call. Each cell is a square with
     * side (screen width − 50 dp) / 4. If 50 dp converts to 150 px on a 1080 px screen, each side
     * is (1080 − 150) / 4 = 232 px, with 8 dp of margin above and below and 5 dp to the right.
     */
    private void refreshPictureGrid() {
        //每次都清楚之前的空间添加进去
        if (pictureGroup == null)
            pictureGroup = (LinearLayout) findViewById(R.id.group_picture);
        if (pictureItems == null) {
            pictureItems = new ArrayList<Object>();
        }
        pictureGroup.removeAllViews();

        int viewWidth = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dpToPx(this, 50)) / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewWidth);
        params.topMargin = DensityUtils.dpToPx(this, 8);
        params.bottomMargin = DensityUtils.dpToPx(this, 8);
        params.rightMargin = DensityUtils.dpToPx(this, 5);

        // The add cell is appended only while the item count is below PhotoUtils.maxSelection.
        // With maxSelection 10 and 3 items there are 4 cells, the last being the add cell; at 10
        // items only the 10 pictures are drawn.
        boolean isShowAddButton = true;
        isShowAddButton = pictureItems.size() >= PhotoUtils.maxSelection ? false : true;
        int gridViewCellCount = isShowAddButton ? pictureItems.size() + 1 : pictureItems.size();
        for (int i = 0; i < gridViewCellCount; i++) {
            View gridCellView;
            if (isShowAddButton && i == gridViewCellCount - 1) {
                gridCellView = LayoutInflater.from(this).inflate(R.layout.addnew_picadd_view, null);
                gridCellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAchievePictureDialog();
                    }
                });
            } else {
                gridCellView = LayoutInflater.from(this).inflate(R.layout.photoalbum_cell, null);
                // A list item shows its bitmap directly; a String is treated as a URL and loaded.
                if (pictureItems.get(i) instanceof ArrayList) {
                    ((ImageView) gridCellView.findViewById(R.id.imageView)).setImageBitmap((Bitmap) ((ArrayList) pictureItems.get(i)).get(0));
                } else if (pictureItems.get(i) instanceof String) {
                    ImageLoader2.loadImage((String) pictureItems.get(i),(ImageView) gridCellView.findViewById(R.id.imageView),ImageLoader2.STYLE_PLAIN);
                }
                // Copied into a final local so that each listener keeps its own cell's index.
                final int position = i;
                gridCellView.findViewById(R.id.group_ico).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //右上角删除图标点击事件
                        if (removedPaths != null && removedPaths.size() > 0) {
                            // Positions at or past the size of removedPaths go through
                            // removePicture, which also updates the PhotoUtils lists.
                            if (position >= removedPaths.size()) {
                                removePicture(position);
                            } else {
                                removedPaths.remove(position);
                                if (pictureItems == null) {
                                    pictureItems = new ArrayList<Object>();
                                }
                                Object obj = pictureItems.get(position);
                                pictureItems.remove(obj);
                                refreshPictureGrid();
                            }
                        } else {
                            removePicture(position);
                        }
                    }
                });

                gridCellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer gets the live pictureItems list and opens at this cell's
                        // position.
                        ImageViewerPopup popup = new ImageViewerPopup(EditUserInfoActivity.this, position);
                        popup.setImageList(pictureItems);
                        popup.show(v);
                    }
                });

            }
            pictureGroup.addView(gridCellView, params);
            pictureGroup.postInvalidate();
        }
        // This closes the finishable loading dialog that saveSelectedPictures shows before
        // loading, since that method calls refreshPictureGrid when its loop ends normally.
        removeDialog(DIALOG_LOADING_FINISHABLE);
    }

    /**
     * Photo source dialog for a single prize image. pictureDialog is shared with
     * showAchievePictureDialog and created only once, so the listener of whichever method creates
     * it first serves both.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int index) {
                    // Clears earlier selections and limits the album to one picture before either
                    // source is opened; the cancel item just dismisses the dialog.
                    clearPhotoAlbumState();
                    PhotoUtils.maxSelection = 1;
                    switch (index) {
                        case R.id.dialog_item1://拍照
                            // The output path is saved in a field because onActivityResult for
                            // request 1001 opens that file for cropping.
                            File cameraFile = ImageStorage.createCameraFile(EditUserInfoActivity.this);
// 保存用于parpare头像和上传照片的路径
                            cameraOutputPath = cameraFile.getAbsolutePath();
                            Intent cameraIntent = new Intent(EditUserInfoActivity.this, Camera.class);
                            cameraIntent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            cameraIntent.putExtra("extra_output_file", cameraOutputPath);
                            startActivityForResult(cameraIntent, 1001);
                            break;
                        case R.id.dialog_item2://相册
                            Intent intent2 = new Intent(EditUserInfoActivity.this, PhotoAlbumActivity.class);
                            // The album result (1002) crops the first path in
                            // PhotoUtils.selectedPaths.
                            startActivityForResult(intent2, 1002);
                            break;
                        case R.id.dialog_item3://取消
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }


    /**
     * Photo source dialog for the achievement pictures, allowing up to 10. Camera results come
     * back as 10027 and album results as 10028, and saveSelectedPictures loads both.
     */
    private void showAchievePictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int i) {
                    PhotoUtils.maxSelection = 10;
                    if (pictureItems == null) {
                        pictureItems = new ArrayList<Object>();
                    }
                    // At the limit, the toast shows the count and the method returns before the
                    // switch. No source is opened, and even the cancel item leaves the dialog as
                    // it is.
                    if (pictureItems.size() == PhotoUtils.maxSelection) {
                        Toast.makeText(EditUserInfoActivity.this, String.format(getResources().getString(R.string.photoalbum_most_pic), "" + PhotoUtils.maxSelection), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    switch (i) {
                        case R.id.dialog_item1://拍照
                            File cameraFile = ImageStorage.createCameraFile(EditUserInfoActivity.this);
// 保存用于parpare头像和上传照片的路径
                            cameraOutputPath = cameraFile.getAbsolutePath();
                            Intent cameraIntent = new Intent(EditUserInfoActivity.this, Camera.class);
                            cameraIntent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            cameraIntent.putExtra("extra_output_file", cameraOutputPath);
                            startActivityForResult(cameraIntent, 10027);
                            break;
                        case R.id.dialog_item2://相册

                            ((CalberioApp) getApplication()).isInBackground = true;
                            ((CalberioApp) getApplication()).startedCount = pictureItems.size();
                            startActivityForResult(new Intent(EditUserInfoActivity.this, PhotoAlbumActivity.class), 10028);
                            break;
                        case R.id.dialog_item3://取消
                            pictureDialog.dismiss();
                            break;
                    }

                }
            });
        }
        pictureDialog.show();

    }


    private PictureDialog pictureDialog;

    /**
     * Starts the system crop screen for a square 1:1 crop scaled to 180 × 180, writing a JPEG to a
     * new URI from ImageStorage. The URI is kept in cropOutputUri because onActivityResult for
     * request 1013 reads the bitmap back from it.
     */
    public void startCrop(Uri uri) {
        Intent innerIntent = new Intent("com.android.camera.action.CROP");
        innerIntent.setDataAndType(uri, "image/*");
        innerIntent.putExtra("crop", "true");
        innerIntent.putExtra("aspectX", 1);
        innerIntent.putExtra("aspectY", 1);
        innerIntent.putExtra("outputX", 180);
        innerIntent.putExtra("outputY", 180);
        cropOutputUri = ImageStorage.getCameraPhotoUri(this);
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        innerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(innerIntent, 1013);
    }

    Uri cropOutputUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result is ignored for every request code, before the switch is
        // reached.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                if (resultCode == Camera.REQUEST_CODE_CAMERA) {
                    break;
                }
                // Camera result for the prize image: the file written at cameraOutputPath is sent
                // to cropping.
                startCrop(Uri.fromFile(new File(cameraOutputPath)));
                break;
            case 1002:
                try {
                    // Album result: only the first selected path is cropped. An empty list makes
                    // get(0) throw, which is swallowed, so nothing happens.
                    startCrop(Uri.fromFile(new File(PhotoUtils.selectedPaths.get(0))));
                } catch (Exception e) {

                }
                break;

            // Crop result: the bitmap is read back from cropOutputUri only when the result intent
            // is non-null. It is then handed to uploadBitmap, which, when no earlier image is
            // waiting, stores the return value of the Base64 upload in uploadedImageUrl.
            case 1013:
                Bitmap bm = null;
                if (intent != null) {
                    bm = ImageStorage.loadBitmap(this, cropOutputUri);
                    if (bm != null) {
                        uploadBitmap(bm);
                    }
                }
                break;
            case 10027:
                if (resultCode == Camera.REQUEST_CODE_CAMERA) {
                    break;
                }
                // The camera path is appended to PhotoUtils.selectedPaths, so the background
                // loader picks it up at the index after selectedCount.
                PhotoUtils.selectedPaths.add(cameraOutputPath);
                System.out.println("--======size1=" + PhotoUtils.encodedImages.size() + "--" + PhotoUtils.selectedPaths);
                saveSelectedPictures();
                break;
            case 10028:
                // Album result: whatever paths PhotoUtils.selectedPaths holds at index
                // selectedCount and beyond are loaded.
                saveSelectedPictures();
                break;
            case 1007:
                if (intent != null) {
                    // Request 1007 only stores the returned "subjectId".
                    subjectId = intent.getStringExtra("subjectId");

                }
                break;
        }
    }

    /**
     * Value returned by DialogUtils.uploadBase64 for the cropped image. Non-null means the image
     * still has to go through the upload task; a prize grid pick or the TaskType_Uploadfile reply
     * clears it.
     */
    private String uploadedImageUrl;

    /**
     * Works in two modes, chosen by uploadedImageUrl. When it is set, bmp is not read (null is
     * accepted) and an upload-file task starts, named with the current time in milliseconds plus
     * ".jpg". Otherwise bmp must be non-null: it is compressed to JPEG at quality 100, Base64
     * encoded, and passed to DialogUtils.uploadBase64 synchronously on the calling thread.
     */
    private void uploadBitmap(Bitmap bmp) {
        if (uploadedImageUrl != null) {
            showLoading(DIALOG_LOADING_FINISHABLE);
            RequestParams.getInstance(this).startTask(RequestParams.uploadFileParams(uploadedImageUrl, new Date().getTime() + ".jpg"), this);
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] bytes = os.toByteArray();
        try {
            showLoading(DIALOG_LOADING);
            // An exception here is swallowed and leaves uploadedImageUrl null, as it was on entry
            // to this branch; the loading dialog is removed either way.
            uploadedImageUrl = DialogUtils.uploadBase64(Base64.encodeToString(bytes, Base64.DEFAULT));
        } catch (Exception e) {
        }
        removeDialog(DIALOG_LOADING);
    }

    /**
     * Prefills the achievement form from a saved record: the name comes from the top level,
     * everything else from the nested "ext_json" string. If that string does not parse, ext stays
     * null and only the name is filled.
     */
    private void fillAchieveForm(JSONObject json) {
        JSONObject ext = null;
        try {
            ext = new JSONObject(json.optString("ext_json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((EditText) findViewById(R.id.edit_achieve_name)).setText(json.optString("name"));

        //填充数据
        if (ext != null) {
            awardImage = ext.optString("image");
            ((EditText) findViewById(R.id.edit_type_name)).setText(ext.optString("item"));
            ((EditText) findViewById(R.id.etext_awards)).setText(ext.optString("awards"));
            // sdate and edate hold whole years. A value that is not a number leaves the field at
            // its previous value.
            try {
                startYear = Integer.parseInt(ext.optString("sdate"));
                endYear = Integer.parseInt(ext.optString("edate"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                endYear = Integer.parseInt(ext.optString("edate"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.text_year)).setText(startYear + "-" + endYear);
            term = ext.optString("term");
            ((TextView) findViewById(R.id.text_term)).setText(term);
            ((TextView) findViewById(R.id.text_school)).setText(ext.optString("type"));
            ((EditText) findViewById(R.id.edit_org)).setText(ext.optString("org"));
            ((EditText) findViewById(R.id.etext_address)).setText(ext.optString("loc"));

            // Splits holdtime on the year_CN and month_CN markers, taking the digits before the
            // first marker and between the two. port1+1 skips exactly one character, so year_CN is
            // expected to be one character long. A missing marker makes indexOf return −1 and
            // substring throw; the exception is caught and holdYear keeps its previous value.
            String starttime = ext.optString("holdtime");//活动举办时间
            if (!starttime.equalsIgnoreCase("")) {
                int port1 = starttime.indexOf(getString(R.string.year_CN));
                int port2 = starttime.indexOf(getString(R.string.month_CN));
                try {
                    holdYear = Integer.parseInt(starttime.substring(0, port1));
                    holdMonth = Integer.parseInt(starttime.substring(port1+1, port2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String pubtime = ext.optString("pubtime");//发布时间
            if (!pubtime.equalsIgnoreCase("")) {
                int port1 = pubtime.indexOf(getString(R.string.year_CN));
                int port2 = pubtime.indexOf(getString(R.string.month_CN));
                try {
                    pubYear = Integer.parseInt(pubtime.substring(0, port1));
                    pubMonth = Integer.parseInt(pubtime.substring(port1+1, port2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // In a Chinese locale the stored strings are shown unchanged. In other locales each
            // time is reformatted only when its year parsed to a non-zero value, and the label is
            // otherwise left as laid out.
            if (RequestParams.isChineseLocale(this)) {
                ((TextView) findViewById(R.id.begin_time)).setText(starttime);
                ((TextView) findViewById(R.id.end_time)).setText(pubtime);
            } else {
                if (holdYear != 0) {
                    ((TextView) findViewById(R.id.begin_time)).setText(DialogUtils.formatDate(holdYear + "-" + holdMonth, "yyyy-M", "MMM yyyy"));
                }
                if (pubYear != 0) {
                    ((TextView) findViewById(R.id.end_time)).setText(DialogUtils.formatDate(pubYear + "-" + pubMonth, "yyyy-M", "MMM yyyy"));
                }
            }
        }
    }

    /**
     * Prefills the organization form. "type" is an index into edit_org_type: the matching name is
     * shown and orgType keeps the index string. An index that is not a number or out of range is
     * caught before orgType is set, so orgType stays null and submitting stops at the type tip.
     */
    private void fillOrgForm(JSONObject json) {
        if (json != null) {
            JSONObject ext = null;
            try {
                ext = new JSONObject(json.optString("ext_json"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((EditText) findViewById(R.id.edit_school_name)).setText(json.optString("name"));
            if (ext != null) {

                ((EditText) findViewById(R.id.edit_type_name)).setText(ext.optString("role"));
                String[] orgTypes = getResources().getStringArray(R.array.edit_org_type);
                try {
                    startYear = Integer.parseInt(ext.optString("sdate"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    endYear = Integer.parseInt(ext.optString("edate"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ((TextView) findViewById(R.id.type)).setText(orgTypes[Integer.parseInt(ext.optString("type"))]);
                    orgType = ext.optString("type");
                } catch (Exception e) {
                }
                ((TextView) findViewById(R.id.year)).setText(startYear + "-" + endYear);
                orgTerm = ext.optString("term");
                ((TextView) findViewById(R.id.term)).setText(orgTerm);
                ((EditText) findViewById(R.id.edit_org)).setText(ext.optString("org"));

                // sdate_ext and edate_ext use the same year_CN and month_CN format as the
                // achievement times, and fill holdYear/holdMonth and pubYear/pubMonth.
                String starttime = ext.optString("sdate_ext");//开始日期
                if (!starttime.equalsIgnoreCase("")) {
                    int port1 = starttime.indexOf(getString(R.string.year_CN));
                    int port2 = starttime.indexOf(getString(R.string.month_CN));
                    try {
                        holdYear = Integer.parseInt(starttime.substring(0, port1));
                        holdMonth = Integer.parseInt(starttime.substring(port1+1, port2));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String pubtime = ext.optString("edate_ext");//结束日期
                if (!pubtime.equalsIgnoreCase("")) {
                    int port1 = pubtime.indexOf(getString(R.string.year_CN));
                    int port2 = pubtime.indexOf(getString(R.string.month_CN));
                    try {
                        pubYear = Integer.parseInt(pubtime.substring(0, port1));
                        pubMonth = Integer.parseInt(pubtime.substring(port1+1, port2));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if (RequestParams.isChineseLocale(this)) {
                    ((TextView) findViewById(R.id.begin_time)).setText(starttime);
                    ((TextView) findViewById(R.id.end_time)).setText(pubtime);
                } else {
                    ((TextView) findViewById(R.id.begin_time)).setText(DialogUtils.formatDate(holdYear + "-" + holdMonth, "yyyy-M", "MMM yyyy"));
                    ((TextView) findViewById(R.id.end_time)).setText(DialogUtils.formatDate(pubYear + "-" + pubMonth, "yyyy-M", "MMM yyyy"));
                }
            }

        }
    }

    /**
     * Prefills the school form. The stored "type" is matched, ignoring case, against the Chinese
     * type array and shown in either the Chinese or the English form at the same index; with no
     * match the label is empty.
     */
    private void fillSchoolForm(JSONObject json) {
        if (json != null) {
            JSONObject ext = null;
            try {
                ext = new JSONObject(json.optString("ext_json"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((EditText) findViewById(R.id.edit_school_name)).setText(json.optString("name"));
            if (ext != null) {
                ((EditText) findViewById(R.id.edit_remark)).setText(ext.optString("remark"));
                //设置学校类型 (英文)
                String typeObj = "";
                String[] typeObjCn = getResources().getStringArray(R.array.edit_arc_type_arr_cn);
                for (int j = 0; j < typeObjCn.length; j++) {
                    if (typeObjCn[j].equalsIgnoreCase(ext.optString("type"))) {
                        if (RequestParams.isChineseLocale(this)) {
                            typeObj = typeObjCn[j];
                        } else {
                            typeObj = getResources().getStringArray(R.array.edit_arc_type_arr_en)[j];
                        }
                        break;
                    }
                }
                ((TextView) findViewById(R.id.edit_type_name)).setText(typeObj);
                // The top-level "value" holds both times. After all spaces are removed, it is
                // split on "~" when it contains one and on "-" otherwise. Each part is a 4-digit
                // year, year_CN, month, month_CN, so the year comes from the first four characters
                // and the month from between the two markers.
                String value = json.optString("value");
                String obj = "-";
                if (value.contains("~")){
                    obj = "~";
                }
                String[] time = json.optString("value").replaceAll(" ", "").split(obj);
                // Each half is parsed in its own try, so a bad end time does not lose the start
                // time. Any failure leaves the remaining fields at their previous values.
                try {
                    if (RequestParams.isChineseLocale(this)) {
                        ((TextView) findViewById(R.id.time_begin)).setText(time[0]);
                    } else {
                        String s = DialogUtils.formatDate(time[0], "yyyy" + getString(R.string.year_CN) + "M", "MMM yyyy");
                        ((TextView) findViewById(R.id.time_begin)).setText(s);
                    }
                    startYear = Integer.parseInt(time[0].substring(0, 4).trim());
                    startMonth = Integer.parseInt(time[0].substring(time[0].indexOf(getString(R.string.year_CN)) + 1, time[0].indexOf(getString(R.string.month_CN))).trim());
                } catch (Exception e) {

                }
                try {
                    ((TextView) findViewById(R.id.time_end)).setText(time[1]);
                    if (RequestParams.isChineseLocale(this)) {
                        ((TextView) findViewById(R.id.time_end)).setText(time[1]);
                    } else {
                        String s = DialogUtils.formatDate(time[1], "yyyy" + getString(R.string.year_CN) + "M", "MMM yyyy");
                        ((TextView) findViewById(R.id.time_end)).setText(s);
                    }
                    endYear = Integer.parseInt(time[1].substring(0, 4).trim());
                    endMonth = Integer.parseInt(time[1].substring(time[1].indexOf(getString(R.string.year_CN)) + 1, time[1].indexOf(getString(R.string.month_CN))).trim());
                } catch (Exception e) {

                }

            }
        }
    }

    /**
     * On exit, clears the shared photo state and posts Event_ImageSelectResSave on the default
     * EventBus for its subscribers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearPhotoAlbumState();
        EventBus.getDefault().post(new EventMessage(EventType.Event_ImageSelectResSave));
    }

    /**
     * The single callback for every task this screen starts. Both loading dialogs are removed
     * first, since the caller may have shown either one. An Error reply is shown as a message and
     * processing stops there. A reply that is not a JSONObject leaves json null, and the save,
     * upload and option cases skip it.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_LOADING_FINISHABLE);

        if (result != null) {
            if (result instanceof Error) {
                Error err = (Error) result;
                showMessageDialog(err.getMessage(), null, null);
                return;
            }
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            switch (taskType) {

                case TaskType_SchoolTerms:
                    // termNames is rebuilt from the store rather than from the reply; each name
                    // keeps its position in the stored array.
                    JSONArray terms = new AppPreferenceStore().getSchoolTerms(this);
                    if (terms != null && terms.length() > 0) {
                        termNames = new String[terms.length()];
                        for (int i = 0; i < terms.length(); i++) {
                            JSONObject obj = terms.optJSONObject(i);
                            if (obj != null) {
                                termNames[i] = obj.optString("name");
                            }
                        }
                    }
                    break;
                case TaskType_ExperienceAdd:

                    if (json != null) {
                        final String savedJson = json.toString();
                        // When the screen was opened from the diary, the saved record goes back at
                        // once as "achieveJson", with no toast or delay.
                        if (getIntent().getBooleanExtra("fromDiary", false)) {
                            Intent intent = new Intent();
                            intent.putExtra("achieveJson", savedJson);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                        if (editingJson != null) {
                            Toast.makeText(this, getString(R.string.edit_arc_update_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.edit_arc_submit_success), Toast.LENGTH_SHORT).show();
                        }
                        // The 500 ms delay lets the success toast appear before the screen closes,
                        // returning the saved record as "data" along with the original "type"
                        // extra.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("data", savedJson);
                                intent.putExtra("type", getIntent().getIntExtra("type", 0));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }, 500);
                    }
                    break;
                case TaskType_ExperienceDel:
                    Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_del_success), Toast.LENGTH_SHORT).show();
                    // After the delete toast, the result carries the deleted id as "delId", plus
                    // "achieveJson" when submitOrgForm built an achievement ext during this
                    // session.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("delId", editingJson.optString("id"));
                            if (savedAchieveJson != null) {
                                intent.putExtra("achieveJson", savedAchieveJson.toString());
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 500);
                    break;
                case TaskType_Uploadfile:
                    if (json != null) {
                        // Clearing uploadedImageUrl before calling submitOrgForm again matters.
                        // submitOrgForm only sends the form when uploadedImageUrl is null, so if
                        // it stayed set, the next submit pass would start the upload again instead
                        // of sending the form. The returned src goes into imageSrc, and ext
                        // "image" prefers it over awardImage.
                        uploadedImageUrl = null;
                        imageSrc = json.optString("src");
                        submitOrgForm();
                    }
                    break;


                case TaskType_ActivityOption:
                    if (json != null) {
                        // The prizes are cached before the dialog opens, so later taps on
                        // etext_awards skip the request.
                        activityOptions = json.optJSONArray("prizes");
                        showPrizeOptions();
                    }
                    break;
            }
        }
    }

    /**
     * Click handling for the achievement layout, dispatched on the clicked view's id.
     */
    public void onAchieveClick(View v) {
        final Calendar c = Calendar.getInstance();
        switch (v.getId()) {
            case R.id.begin_time:
                // Begin-time picker. Its year listener and month listener each update one half of
                // holdYear/holdMonth and redraw begin_time with formatYearMonth.
                final DatePickerDialog2 datePickerDialog2 = new DatePickerDialog2(this, 104);
                final TextView beginTimeText = (TextView) findViewById(R.id.begin_time);
                final TextView endTimeText = (TextView) findViewById(R.id.end_time);
                datePickerDialog2.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        holdYear = year;
                        beginTimeText.setText(formatYearMonth(holdYear, holdMonth));

                    }
                });
                datePickerDialog2.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        holdMonth = month;
                        beginTimeText.setText(formatYearMonth(holdYear, holdMonth));
                    }
                });
                // On first open both times get defaults: begin is month 9 of the current year and
                // end is month 7 of the next, so in year Y the range runs from Y/9 to (Y+1)/7, and
                // both labels are drawn before the picker opens. This picker gets begin first, end
                // second and true; the end picker passes the pair in the other order with false.
                if (holdYear == 0) {
                    holdYear = c.get(Calendar.YEAR);
                    pubYear = holdYear + 1;
                    holdMonth = 9;
                    pubMonth = 7;
                    beginTimeText.setText(formatYearMonth(holdYear, holdMonth));
                    endTimeText.setText(formatYearMonth(pubYear, pubMonth));
                    datePickerDialog2.setDateRange(holdYear, holdMonth, pubYear, pubMonth, true);
                } else {
                    datePickerDialog2.setDateRange(holdYear, holdMonth, pubYear, pubMonth, true);
                }
                break;
            case R.id.end_time:
                final DatePickerDialog2 datePickerDialog3 = new DatePickerDialog2(this, 104);
                final TextView beginTimeText2 = (TextView) findViewById(R.id.begin_time);
                final TextView endTimeText2 = (TextView) findViewById(R.id.end_time);
                datePickerDialog3.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        pubYear = year;
                        endTimeText2.setText(formatYearMonth(pubYear, pubMonth));
                    }
                });
                datePickerDialog3.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        pubMonth = month;
                        endTimeText2.setText(formatYearMonth(pubYear, pubMonth));
                    }
                });
                // Defaults are applied only when pubYear is 0, and they then reset both times, as
                // in the begin picker.
                if (pubYear == 0) {
                    holdYear = c.get(Calendar.YEAR);
                    pubYear = holdYear + 1;
                    holdMonth = 9;
                    pubMonth = 7;
                    beginTimeText2.setText(formatYearMonth(holdYear, holdMonth));
                    endTimeText2.setText(formatYearMonth(pubYear, pubMonth));
                    datePickerDialog3.setDateRange(pubYear, pubMonth, holdYear, holdMonth, false);
                } else {
                    datePickerDialog3.setDateRange(pubYear, pubMonth, holdYear, holdMonth, false);
                }
                break;
            case R.id.year_layout:
                //选择学年
                final JSONArray array = new AppPreferenceStore().getYears(this);
                if (array != null && array.length() > 0) {
                    final String[] years = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            years[i] = obj.optString("start_year") + "-" + obj.optString("end_year");
                        }
                    }
                    new AlertDialog.Builder(this).setItems(years, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The chosen label is split back on "-" into startYear and
                                // endYear; a parse error is printed and the previous values stay.
                                selectedYearId = array.optJSONObject(which).optString("id");
                                String[] arr = years[which].split("-");
                                startYear = Integer.parseInt(arr[0]);
                                endYear = Integer.parseInt(arr[1]);
                                ((TextView) findViewById(R.id.text_year)).setText(years[which]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).create().show();
                }

                break;
            case R.id.term_layout:
                if (termNames != null && termNames.length > 0) {
                    new AlertDialog.Builder(this).setItems(termNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((TextView) findViewById(R.id.text_term)).setText(termNames[which]);
                            // term is the value that submitOrgForm checks and sends as ext "term".
                            term = termNames[which];
                        }
                    }).create().show();
                }
                break;
            case R.id.in_out_layout:
                // The chosen name is written only to the text_school label; submitOrgForm later
                // reads that label as ext "type".
                final String[] types = getResources().getStringArray(R.array.edit_org_type);
                new AlertDialog.Builder(this).setTitle(getString(R.string.edit_arc_in_out)).setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.text_school)).setText(types[which]);
                    }
                }).create().show();
                break;
            case R.id.del_pro:
                confirmDelete();
                break;
            case R.id.etext_awards:
                // The prize list is fetched once. The TaskType_ActivityOption reply stores it and
                // opens the list, and later taps use the stored list.
                if (activityOptions != null) {
                    showPrizeOptions();
                } else {
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(this).startTask(RequestParams.activityOptionParams(), this);
                }

                break;


        }

    }

    /**
     * Click handling for the organization layout, dispatched on the clicked view's id. The time
     * pickers match the achievement ones, but their listeners write into the clicked view v.
     */
    public void onOrgClick(final View v) {
        final Calendar c = Calendar.getInstance();
        switch (v.getId()) {
            case R.id.begin_time:
                final DatePickerDialog2 beginPicker = new DatePickerDialog2(this, 104);
                final TextView beginTimeText = (TextView) findViewById(R.id.begin_time);
                final TextView endTimeText = (TextView) findViewById(R.id.end_time);
                beginPicker.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        holdYear = year;
                        ((TextView) v).setText(formatYearMonth(holdYear, holdMonth));
                    }
                });
                beginPicker.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        holdMonth = month;
                        ((TextView) v).setText(formatYearMonth(holdYear, holdMonth));
                    }
                });
                // Same first-open defaults as the achievement pickers: month 9 of the current year
                // through month 7 of the next year.
                if (holdYear == 0) {
                    holdYear = c.get(Calendar.YEAR);
                    pubYear = holdYear + 1;
                    holdMonth = 9;
                    pubMonth = 7;
                    beginTimeText.setText(formatYearMonth(holdYear, 9));
                    endTimeText.setText(formatYearMonth(pubYear, pubMonth));
                    beginPicker.setDateRange(holdYear, holdMonth, pubYear, pubMonth, true);
                } else {
                    beginPicker.setDateRange(holdYear, holdMonth, pubYear, pubMonth, true);
                }
                break;
            case R.id.del_pro:
                confirmDelete();
                break;
            case R.id.end_time:
                final DatePickerDialog2 endPicker = new DatePickerDialog2(this, 104);
                final TextView beginTimeText2 = (TextView) findViewById(R.id.begin_time);
                final TextView endTimeText2 = (TextView) findViewById(R.id.end_time);
                endPicker.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        pubYear = year;
                        ((TextView) v).setText(formatYearMonth(pubYear, pubMonth));
                    }
                });
                endPicker.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        pubMonth = month;
                        ((TextView) v).setText(formatYearMonth(pubYear, pubMonth));
                    }
                });
                if (pubYear == 0) {
                    holdYear = c.get(Calendar.YEAR);
                    pubYear = holdYear + 1;
                    holdMonth = 9;
                    pubMonth = 7;
                    beginTimeText2.setText(formatYearMonth(holdYear, 9));
                    endTimeText2.setText(formatYearMonth(pubYear, pubMonth));
                    endPicker.setDateRange(pubYear, pubMonth, holdYear, holdMonth, false);
                } else {
                    endPicker.setDateRange(pubYear, pubMonth, holdYear, holdMonth, false);
                }
                break;
            case R.id.in_out_layout:
                // The chosen index is stored as a string in orgType, which onRightTextClick sends
                // as ext "type" and fillOrgForm maps back to a name.
                final String[] types = getResources().getStringArray(R.array.edit_org_type);
                new AlertDialog.Builder(this).setTitle(getString(R.string.edit_arc_in_out)).setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.type)).setText(types[which]);
                        orgType = "" + which;
                    }
                }).create().show();
                break;
            case R.id.term:
                // orgTerm is required by the organization submit and sent as ext "term".
                if (termNames != null && termNames.length > 0) {
                    new AlertDialog.Builder(this).setItems(termNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((TextView) findViewById(R.id.term)).setText(termNames[which]);
                            orgTerm = termNames[which];
                        }
                    }).create().show();
                }
                break;
            // Year-range picker starting at startYear. The label uses "~" between the years, while
            // initView and fillOrgForm draw the range with "-". The label itself is not sent;
            // startYear and endYear are.
            case R.id.year_layout:
                //选择学年
                DatePickerDialog2 yearPicker = new DatePickerDialog2(this, 101);
                yearPicker.setOnYearRangeSelectedListener(new DatePickerDialog2.OnYearRangeSelectedListener() {
                    @Override
                    public void onYearRangeSelected(int start, int end) {
                        startYear = start;
                        endYear = end;
                        ((TextView) findViewById(R.id.year)).setText(startYear + "~" + endYear);
                    }
                });
                yearPicker.showYearPicker(startYear);
                break;
        }
    }


    /**
     * 完成提交
     */
    public void onRightTextClick(View v) {
        JSONObject ext = new JSONObject();//扩展信息数据,json
        String id = (editingJson != null) ? editingJson.optString("id") : null;
        String userId = RequestParams.getInstance(this).getCurrentUser().optString("userid");
        int refType = getIntent().getIntExtra("type", 0);//ref_type
        String name = "";
        String sDate = "";//开始日期
        String eDate = "";//结束日期
        switch (editType) {
            case TYPE_FIVE://成就页面提交
                name = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_pname_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                String role = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
                if (role.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_apname_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                String type = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
                if (type.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_aname_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (startYear == 0) {
                    Toast.makeText(this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (term == null || term.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (awardImage == null || awardImage.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_awardimage_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The popup's x button just dismisses it. Its y button runs submitOrgForm, which
                // shows its own popup once it gets past validation.
                View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_activity_area, null);
                final PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                setWindowAlpha(0.5f);
                popupWindow.showAtLocation((View) findViewById(R.id.navbar_top_right_text), Gravity.CENTER, 0, 0);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setWindowAlpha(1.0f);
                    }
                });
                popupView.findViewById(R.id.btn_r_summary_x).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
                popupView.findViewById(R.id.btn_r_summary_y).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitOrgForm();
                    }
                });
                return;
            case TYPE_THREE:
                // Organization: name, role, type and term must be filled before ext is built, and
                // start and end are sent as years.
                name = ((EditText) findViewById(R.id.edit_school_name)).getText().toString().trim();//组织名
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_schoolnmae_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                String job = ((EditText) findViewById(R.id.edit_type_name)).getText().toString().trim();//职务
                if (job.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_role_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (orgType == null || orgType.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_type_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (startYear == 0) {
                    Toast.makeText(this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
                }
                if (orgTerm == null || orgTerm.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                sDate = "" + startYear;//开始日期
                eDate = "" + endYear;//结束日期
                String detail = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();//组织名称
                try {
                    ext.put("role", job);
                    ext.put("type", orgType);
                    ext.put("term", orgTerm);
                    ext.put("org", detail);
                    if (holdYear != 0)
                        ext.put("sdate_ext", holdYear + getString(R.string.year_CN) + holdMonth + getString(R.string.month_CN));//开始时间
                    if (pubYear != 0)
                        ext.put("edate_ext", pubYear + getString(R.string.year_CN) + pubMonth + getString(R.string.month_CN));//结束时间

                    // A year of 0 becomes a null date rather than the string "0".
                    if (sDate.equalsIgnoreCase("0")) sDate = null;//开始年月为0则置为空
                    if (eDate.equalsIgnoreCase("0")) eDate = null;//结束年月为0则置为空
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case TYPE_FOUR:
                name = ((EditText) findViewById(R.id.edit_school_name)).getText().toString().trim();//学校名
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_schoolnmae_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                String schoolType = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();//学校类型
                if (schoolType.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.edit_arc_schooltype_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // In other locales, the English label is mapped back to the Chinese type at the
                // same index. Matching uses contains() and the loop does not break, so when
                // several English entries contain the label, the last one wins.
                if (RequestParams.isChineseLocale(this) == false) {
                    String[] typesEn = getResources().getStringArray(R.array.edit_arc_type_arr_en);
                    for (int i = 0; i < typesEn.length; i++) {
                        if (typesEn[i].contains(schoolType)) {
                            schoolType = getResources().getStringArray(R.array.edit_arc_type_arr_cn)[i];
                        }
                    }
                }
                String remark = ((EditText) findViewById(R.id.edit_remark)).getText().toString().trim();
                // Dates are required and sent only when the entry is not marked as current study.
                // They are formatted as year, year_CN, month, month_CN, the format fillSchoolForm
                // parses back. A month never chosen stays 0 and is sent as 0.
                if (!schoolStatusChecked) {
                    if (startYear == 0) {
                        Toast.makeText(this, getString(R.string.edit_arc_stime_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (endYear == 0) {
                        Toast.makeText(this, getString(R.string.edit_arc_etime_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sDate = startYear + getString(R.string.year_CN) + startMonth + getString(R.string.month_CN);//开始日期
                    eDate = endYear + getString(R.string.year_CN) + endMonth + getString(R.string.month_CN);
                }
                if (schoolStatusChecked) {
                    sDate = null;
                    eDate = null;
                }
                try {
                    // "status" is "2" for current study and "1" otherwise, matching the check in
                    // initView.
                    ext.put("status", schoolStatusChecked ? "2" : "1");//学校在职状态,1.已完成，2.在读
                    ext.put("type", schoolType);//学校类型
                    ext.put("remark", remark);//学校院系
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Shared tail for the organization and school forms; the reply arrives in onResult2 under
        // TaskType_ExperienceAdd.
        boolean fromDiary;
        if (getIntent().hasExtra("fromDiary")) {
            fromDiary = getIntent().getBooleanExtra("fromDiary", false);
        } else {
            fromDiary = false;
        }
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(EditUserInfoActivity.this).startTask(RequestParams.buildExperienceAddParams(fromDiary, id, userId, refType, name, sDate, eDate, ext), EditUserInfoActivity.this);
    }

    /**
     * Click handling for the school layout, dispatched on the clicked view's id. The time pickers
     * update startYear/startMonth and endYear/endMonth.
     */
    public void onSchoolClick(final View v) {
        final Calendar c = Calendar.getInstance();
        switch (v.getId()) {
            case R.id.del_pro:
                confirmDelete();
                break;
            case R.id.time_begin:
                // While the entry is marked as current study, the time labels are inactive and no
                // picker opens.
                if (schoolStatusChecked) break;
                final DatePickerDialog2 datePickerDialog2 = new DatePickerDialog2(this, 104);
                final TextView beginTimeText = (TextView) findViewById(R.id.time_begin);
                final TextView endTimeText = (TextView) findViewById(R.id.time_end);
                datePickerDialog2.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        startYear = year;
                        beginTimeText.setText(formatYearMonth(startYear, startMonth));
                    }
                });
                datePickerDialog2.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        startMonth = month;
                        beginTimeText.setText(formatYearMonth(startYear, startMonth));
                    }
                });
                // Same first-open defaults as the other pickers: month 9 of the current year
                // through month 7 of the next year, with both labels drawn first.
                if (startYear == 0) {
                    startYear = c.get(Calendar.YEAR);
                    endYear = startYear + 1;
                    startMonth = 9;
                    endMonth = 7;
                    beginTimeText.setText(formatYearMonth(startYear, 9));
                    endTimeText.setText(formatYearMonth(endYear, endMonth));
                    datePickerDialog2.setDateRange(startYear, startMonth, endYear, endMonth, true);
                } else {
                    datePickerDialog2.setDateRange(startYear, startMonth, endYear, endMonth, true);
                }

                break;
            case R.id.time_end:
                if (schoolStatusChecked) break;
                final DatePickerDialog2 datePickerDialog3 = new DatePickerDialog2(this, 104);
                final TextView beginTimeText2 = (TextView) findViewById(R.id.time_begin);
                final TextView endTimeText2 = (TextView) findViewById(R.id.time_end);
                datePickerDialog3.setOnYearSelectedListener(new DatePickerDialog2.OnYearSelectedListener() {
                    @Override
                    public void onYearSelected(int year) {
                        endYear = year;
                        endTimeText2.setText(formatYearMonth(endYear, endMonth));
                    }
                });
                datePickerDialog3.setOnMonthSelectedListener(new DatePickerDialog2.OnMonthSelectedListener() {
                    @Override
                    public void onMonthSelected(int month) {
                        endMonth = month;
                        endTimeText2.setText(formatYearMonth(endYear, endMonth));
                    }
                });
                if (endYear == 0) {
                    startYear = c.get(Calendar.YEAR);
                    endYear = startYear + 1;
                    startMonth = 9;
                    endMonth = 7;
                    beginTimeText2.setText(formatYearMonth(startYear, 9));
                    endTimeText2.setText(formatYearMonth(endYear, endMonth));
                    datePickerDialog3.setDateRange(endYear, endMonth, startYear, startMonth, false);
                } else {
                    datePickerDialog3.setDateRange(endYear, endMonth, startYear, startMonth, false);
                }

                break;
            // Toggling the status flag recolors the time labels. Values already chosen stay in
            // their fields but are not sent while the box is checked.
            case R.id.status_layout:
                schoolStatusChecked = !schoolStatusChecked;
                setTimeTextColors(!schoolStatusChecked);
                break;
            case R.id.edit_type_name://学校类型
                // The pick writes the type name into the clicked label, which onRightTextClick
                // reads as the school type.
                final String[] types = getResources().getStringArray(R.array.edit_arc_type_arr);
                new AlertDialog.Builder(this).setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText(types[which]);
                    }
                }).create().show();
                break;
        }
    }

    /**
     * Depth-first search for the first DatePicker under parent, checking each child before
     * descending into it. Returns null for a null parent or when no DatePicker is found.
     */
    protected DatePicker findDatePicker(ViewGroup parent) {
        if (parent != null) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }


    /**
     * Loads newly selected pictures on a worker thread. The Handler is created on the calling
     * thread, which is the main thread when called from onActivityResult, so its messages run
     * there. Message 2 shows the finishable loading dialog, 1 rebuilds the grid (which also
     * removes that dialog), and 3 removes the dialog after a failure without rebuilding.
     */
    public void saveSelectedPictures() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        refreshPictureGrid();
                        System.out.println("======size restore64=" + PhotoUtils.encodedImages.size());
                        break;
                    case 2:
                        showLoading(DIALOG_LOADING_FINISHABLE);
                        break;
                    case 3:
                        removeDialog(DIALOG_LOADING_FINISHABLE);
                        System.out.println("======size finish=" + PhotoUtils.encodedImages.size());
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // 在后台线程中逐张加载已选图片
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg0 = new Message();
                msg0.what = 2;
                handler.sendMessage(msg0);

                // Loads paths from index selectedCount to the end of selectedPaths, advancing
                // selectedCount after each one. With selectedCount 2 and 5 paths, indices 2, 3 and
                // 4 are loaded, and the loop stops at 5 with a grid refresh.
                while (true) {

                    System.out.println("---=====if=" + PhotoUtils.selectedCount + ",,>>,," + PhotoUtils.selectedPaths.size());
                    if (PhotoUtils.selectedCount >= PhotoUtils.selectedPaths.size()) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        break;
                    }
                    try {
                        System.out.println("---=====f=" + PhotoUtils.selectedCount + ",,>>,," + PhotoUtils.selectedPaths);
                        String photopath = PhotoUtils.selectedPaths.get(PhotoUtils.selectedCount);
                        // The second argument is true only for the file the camera just wrote.
                        Bitmap photo = PhotoUtils.loadCompressedBitmap(photopath, photopath.equalsIgnoreCase(cameraOutputPath));
                        System.out.println("--======2size 64=" + PhotoUtils.encodedImages.size());
                        if (pictureItems == null) {
                            pictureItems = new ArrayList<Object>();
                        }

                        ArrayList<Object> picItem = new ArrayList<>();
                        picItem.add(photo);
                        picItem.add(photopath);
                        pictureItems.add(picItem);
                        PhotoUtils.bitmaps.add(photo);
                        // The bitmap is saved under the path's file name without directory or
                        // extension, so "/a/b/IMG_1.jpg" becomes "IMG_1". A path with no "." makes
                        // the substring end −1, which throws and ends the loop through message 3.
                        FileUtils.saveBitmap(photo, "" + photopath.substring(photopath.lastIndexOf("/") + 1, photopath.lastIndexOf(".")));

                        // selectedCount is incremented only after every step succeeds, so a failed
                        // path is retried by the next call.
                        PhotoUtils.selectedCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("size--====e==" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
                        System.out.println("size--====e>" + e.getMessage());
                        Message msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * Dims or restores the whole activity window; submitting passes 0.5 while the popup is open
     * and 1.0 once it closes.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

}

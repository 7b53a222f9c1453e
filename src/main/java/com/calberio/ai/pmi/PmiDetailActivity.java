/*
 * Shows a form for entering or editing one project record: name, base type, content, class,
 * organization, area, school year and term, start and end dates, and hours. onCreate loads the
 * launch extras and the shared lookup lists (classes, years, base types, areas), builds the views
 * and listeners, and then fills the form from an existing record if one was passed in. The pickers
 * and the type grid write the chosen ids into fields that validateInput, save and goToMatchDetail
 * later read. A result from PmiNameActivity can swap in a different record or clear the form. save
 * sends an asynchronous request whose reply arrives in onResult2.
 */
package com.calberio.ai.pmi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PmiDetailActivity extends BaseActivity{
    private LinearLayout nameLayout, typeLayout, contentLayout, contentEditLayout, classLayout,
            organizationLayout, areaLayout, schoolYearLayout, schoolTermLayout,
            startDateLayout, endDateLayout, hourLayout, bottomLayout;

    private TextView nameTv, classTv, areaTv, schoolYearTv, schoolTermTv, startDateTv, endDateTv, nextTv, saveTv, basewayTv;
    private EditText contentEdit, organizationEdit, hourEdit;
    private NoScrollGridView typeGrid;

    /**
     * The record being edited, parsed from the launch extra or from PmiNameActivity's result; null
     * means a new record, so save sends no params_id.
     */
    private JSONObject detailData;
    /**
     * notEdit is the read-only mode from the launch intent; really comes from the record and locks
     * the pickers, the type grid and the text fields, though the name and save actions check only
     * notEdit.
     */
    private boolean notEdit, really;

    private BaseAdapter typeAdapter;
    /**
     * Request code for PmiNameActivity, checked in onActivityResult to tell its result apart from
     * others.
     */
    private final int REQUEST_CODE = 101;
    /**
     * Lookup lists from PmiData; terms is not loaded up front but taken from whichever year was
     * last selected, filled or reset.
     */
    private JSONArray classes, years, terms, baseTypes, areas;
    /**
     * Current selections as ids and codes, written by the pickers, fillForm, resetForm and
     * updateTypeSelection, and read by validateInput, save and goToMatchDetail.
     */
    private String typeName, typeCode, classId, areaCode, schoolYearId, schoolTermId;

    /**
     * Kept alongside the date text views so the two pickers can compare the range; null until a
     * date is picked or filled.
     */
    private Date startDate = null, endDate = null;
    /**
     * Picker column labels; they stay empty unless the locale is Chinese.
     */
    String yearUnit = "", monthUnit = "", dayUnit = "", hourUnit = "", minuteUnit = "", secondUnit = "";

    /**
     * Must run before initView, because initView reads notEdit and baseTypes to set up the type
     * grid and the buttons.
     */
    private void loadData() {
        try {
            notEdit = getIntent().getBooleanExtra("notEdit", false);
            // If the data extra is missing or not valid JSON, the exception is caught and
            // detailData stays null, so fillForm does nothing and the form opens empty.
            detailData = new JSONObject(getIntent().getStringExtra("data"));
            really = detailData.optBoolean("really");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any list whose key is absent stays null; every later use of these lists first checks for
        // null.
        JSONObject data = PmiData.parseJson();
        if(data != null) {
            try {
                classes = data.optJSONArray("classes");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                years = data.optJSONArray("years");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                baseTypes = data.optJSONArray("baseTypes");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                areas = data.optJSONArray("areas");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The year, month, day, hour, minute and second label characters are only set for a
        // Chinese locale; in other locales the date pickers show no unit labels.
        if(RequestParams.isChineseLocale(context)){
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
            secondUnit = "秒";
        }
    }

    private void initTitleBar() {
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.pmi_project_input);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fills the header with the current user's avatar, display name, and school name joined to
     * class short name.
     */
    private void loadUserInfo() {
        ImageView userImg = findViewById(R.id.user_img);
        TextView userNameTv = findViewById(R.id.user_name_tv);
        TextView userDesc = findViewById(R.id.user_desc_tv);
        RequestParams param = RequestParams.getInstance(context);
        JSONObject userObj = param.getCurrentUser();
        ImageLoader2.loadImage(param.getHeadImg(), userImg, ImageLoader2.STYLE_HEAD);
        userNameTv.setText(param.getDisplayName());
        // A missing key yields an empty string from optString, so a user without these fields
        // still gets the separator alone.
        userDesc.setText(userObj.optString("school_name") + "．" + userObj.optString("class_shortname"));
    }

    /**
     * Binds the views, applies the drawn backgrounds, wires every listener and sets up the type
     * grid; it must run before fillForm, which updates these views and the adapter.
     */
    private void initView() {
        nameLayout = findViewById(R.id.name_layout);
        typeLayout = findViewById(R.id.type_layout);
        contentLayout = findViewById(R.id.content_layout);
        contentEditLayout = findViewById(R.id.content_edit_layout);
        classLayout = findViewById(R.id.class_layout);
        organizationLayout = findViewById(R.id.organization_layout);
        areaLayout = findViewById(R.id.area_layout);
        schoolYearLayout = findViewById(R.id.school_year_layout);
        schoolTermLayout = findViewById(R.id.school_term_layout);
        startDateLayout = findViewById(R.id.start_date_layout);
        endDateLayout = findViewById(R.id.end_date_layout);
        hourLayout = findViewById(R.id.hour_layout);
        bottomLayout = findViewById(R.id.bottom_layout);

        nameTv = findViewById(R.id.name_tv);
        contentEdit = findViewById(R.id.content_edit);
        classTv = findViewById(R.id.class_tv);
        organizationEdit = findViewById(R.id.organization_eidt);
        areaTv = findViewById(R.id.area_tv);
        schoolYearTv = findViewById(R.id.school_year_tv);
        schoolTermTv = findViewById(R.id.school_term_tv);
        startDateTv = findViewById(R.id.start_date_tv);
        endDateTv = findViewById(R.id.end_date_tv);
        hourEdit = findViewById(R.id.hour_edit);
        nextTv = findViewById(R.id.next_tv);
        saveTv = findViewById(R.id.save_tv);
        basewayTv = findViewById(R.id.baseway_tv);

        // Each build call returns a new drawable, so no two views share one background instance.
        nameLayout.setBackground(buildCardBackground());
        typeLayout.setBackground(buildCardBackground());
        contentLayout.setBackground(buildCardBackground());
        nameTv.setBackground(buildFieldBackground());
        contentEditLayout.setBackground(buildFieldBackground());
        classLayout.setBackground(buildFieldBackground());
        organizationLayout.setBackground(buildFieldBackground());
        areaLayout.setBackground(buildFieldBackground());
        schoolYearLayout.setBackground(buildFieldBackground());
        schoolTermLayout.setBackground(buildFieldBackground());
        startDateLayout.setBackground(buildFieldBackground());
        endDateLayout.setBackground(buildFieldBackground());
        hourLayout.setBackground(buildFieldBackground());
        nextTv.setBackground(buildButtonBackground());
        saveTv.setBackground(buildButtonBackground());

        // The name can be picked even when really is set; only read-only mode blocks it.
        nameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit)
                    return;
                // Focus is cleared and the keyboard hidden first so neither is left open when the
                // name screen comes back.
                contentEdit.clearFocus();
                organizationEdit.clearFocus();
                CommonUtils.hideKeyboard(PmiDetailActivity.this);
                Intent intent = new Intent(context, PmiNameActivity.class);
                intent.putExtra("name", nameTv.getText().toString());
                // Tells the name screen whether a full record is loaded; its result is handled in
                // onActivityResult under REQUEST_CODE.
                intent.putExtra("hasData", detailData != null);
                intent.putExtra("isAdd", getIntent().getBooleanExtra("isAdd", false));
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        areaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker listener below uses the same guard: nothing opens in read-only mode
                // or when the record is locked.
                if(notEdit || really)
                    return;
                showAreaPicker();
            }
        });

        classTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit || really)
                    return;
                showClassPicker();
            }
        });
        schoolYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit || really)
                    return;
                showYearPicker();
            }
        });
        schoolTermLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit || really)
                    return;
                showTermPicker();
            }
        });
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit || really)
                    return;
                showStartDatePicker();
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notEdit || really)
                    return;
                showEndDatePicker();
            }
        });
        // Hours: digits with at most one decimal place
        hourEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The text the field would hold after the edit is built by replacing the range
                // dstart to dend of dest with source, and the whole result is tested.
                try {
                    String oldtext = dest.toString();
                    String newtext = oldtext.substring(0,dstart) + source.toString() + oldtext.substring(dend);
                    String regex = "^[0-9]*\\.?[0-9]{0,1}$";
                    // Returning null accepts the edit as typed. For example, dest "3." plus "7"
                    // gives "3.7", which matches; typing "5" next gives "3.75", which fails.
                    // Deleting everything gives "", which also matches.
                    if (newtext.matches(regex)) {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning an empty string drops the typed input, which is also what happens if
                // anything above throws.
                return "";
            }
        } });
        // Selects the first base type by default so typeCode is set before any record is filled;
        // updateTypeSelection only reads baseTypes, so it is fine that the adapter is not created
        // yet.
        if(baseTypes != null && baseTypes.length() > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
            try {
                for(int i=0; i < baseTypes.length(); i++) {
                    if(i == 0) {
                        baseTypes.optJSONObject(i).put("isCheck", true);
                    } else {
                        baseTypes.optJSONObject(i).put("isCheck", false);
                    }
                }
                updateTypeSelection();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        typeGrid = findViewById(R.id.type_grid);
        // Grid of base types that shares the baseTypes array with updateTypeSelection, so the
        // isCheck flags set here are what decide typeCode.
        typeGrid.setAdapter(typeAdapter = new BaseAdapter(PmiDetailActivity.this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so every visual property below must be reset on each
                // call, including the unchecked background and the hidden check mark.
                if(convertView == null) {
                    convertView = View.inflate(PmiDetailActivity.this.context, R.layout.item_pmi_type_grid, null);
                }
                final JSONObject item = dataArray.optJSONObject(position);
                LinearLayout itemLayout = convertView.findViewById(R.id.item_layout);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                ImageView typeImg = convertView.findViewById(R.id.type_img);
                ImageView checkImg = convertView.findViewById(R.id.check_img);
                if (item.optBoolean("isCheck")) {
                    itemLayout.setBackground(DrawableUtils.createRoundDrawable(PmiDetailActivity.this.context, Color.parseColor("#EAF3FE"), 8));
                    checkImg.setVisibility(View.VISIBLE);
                } else {
                    itemLayout.setBackground(null);
                    checkImg.setVisibility(View.GONE);
                }
                nameTv.setText(item.optString("name"));
                ImageLoader2.loadImage(item.optString("icon"), typeImg);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(notEdit || really)
                            return;
                        // Single choice: clicking an item already checked does nothing; otherwise
                        // every flag is cleared, this one is set, the grid is redrawn, and
                        // typeCode is recomputed.
                        if(!item.optBoolean("isCheck")) {
                            try {
                                for(int i=0; i < dataArray.length(); i++)
                                    dataArray.optJSONObject(i).put("isCheck", false);
                                item.put("isCheck", true);
                                notifyDataSetChanged();
                                updateTypeSelection();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return convertView;
            }
        });
        // Given after the isCheck flags were set above, so the first render already shows the
        // default selection.
        typeAdapter.setData(baseTypes);
        // Default text, replaced by the record's baseWayName in fillForm and restored in
        // resetForm.
        basewayTv.setText(R.string.pmi_school_outside);
        // Not guarded by notEdit: in read-only mode this is the only action left, since
        // updateTypeSelection hides save there.
        nextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMatchDetail();
            }
        });
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read-only mode blocks saving; a locked record can still be saved with its
                // current values.
                if(notEdit)
                    return;
                save();
            }
        });
    }

    /**
     * The picker's row index is used directly as an index into classes, so the list shown must be
     * built in the same order as classes.
     */
    private void showClassPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                classId = classes.optJSONObject(options1).optString("id");
                classTv.setText(classes.optJSONObject(options1).optString("name"));
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        // Filled after the builder is created; the selection listener runs only when the user
        // confirms, so the list exists by then.
        List<String> list = new ArrayList<>();
        if(classes != null) {
            for(int i=0; i < classes.length(); i++) {
                JSONObject obj = classes.optJSONObject(i);
                list.add(obj.optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * Offers the terms of the selected year; before any year is chosen, filled or reset, terms is
     * null and the picker is empty.
     */
    private void showTermPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                if(terms != null) {
                    try {
                        JSONObject obj = terms.optJSONObject(options1);
                        schoolTermId = obj.optString("id");
                        schoolTermTv.setText(obj.optString("name"));
                    } catch (Exception e) {
                        Logger.debug(e.getMessage());
                    }
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(terms != null) {
            for(int i=0; i < terms.length(); i++) {
                JSONObject obj = terms.optJSONObject(i);
                list.add(obj.optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * Choosing a year also replaces terms with that year's term list and auto-selects its first
     * term, so the term shown always belongs to the year shown.
     */
    private void showYearPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                JSONObject obj = years.optJSONObject(options1);
                schoolYearId = obj.optString("id");
                schoolYearTv.setText(obj.optString("start_year") + "-" + obj.optString("end_year"));
                // Each year entry carries its own terms array; later term picks index into this
                // array.
                terms = obj.optJSONArray("terms");
                if(terms != null && terms.length() > 0) {
                    JSONObject oo = terms.optJSONObject(0);
                    schoolTermId = oo.optString("id");
                    schoolTermTv.setText(oo.optString("name"));
                } else {
                    // A year with no terms clears the term, so validateInput then stops with the
                    // missing-term message.
                    schoolTermId = "";
                    schoolTermTv.setText("");
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(years != null) {
            for(int i=0; i < years.length(); i++) {
                JSONObject obj = years.optJSONObject(i);
                list.add(obj.optString("start_year") + "-" + obj.optString("end_year"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * Same pattern as the class picker, but keyed by each area's code rather than an id.
     */
    private void showAreaPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                areaCode = areas.optJSONObject(options1).optString("code");
                areaTv.setText(areas.optJSONObject(options1).optString("name"));
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(areas != null) {
            for(int i=0; i < areas.length(); i++) {
                JSONObject obj = areas.optJSONObject(i);
                list.add(obj.optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * Only handles the name screen's OK result; any other request code or a cancelled result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                // With isOnlyName the user typed a bare name instead of picking a saved record, so
                // the form is detached from any record and unlocked.
                boolean isOnlyName = data.getBooleanExtra("isOnlyName", false);
                if(isOnlyName) {
                    // Clearing detailData makes the next save create a new record, because
                    // params_id is only added when detailData is set.
                    detailData = null;
                    really = false;
                    contentEdit.setEnabled(true);
                    organizationEdit.setEnabled(true);
                    hourEdit.setEnabled(true);
                    // With isClear the lookup fields also go back to their first entries;
                    // resetForm blanks the name, so the new name is written after it.
                    boolean clear = data.getBooleanExtra("isClear", false);
                    if(clear) {
                        resetForm();
                    }
                    nameTv.setText(data.getStringExtra("data"));
                } else {
                    try {
                        // Otherwise the result carries a full record, which replaces detailData,
                        // recomputes really, and is copied into every field by fillForm.
                        detailData = new JSONObject(data.getStringExtra("data"));
                        really = detailData.optBoolean("really");
                        fillForm();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies detailData into the form, mapping stored ids and codes back to display names through
     * the lookup lists; it does nothing when detailData is null.
     */
    private void fillForm() {
        if(detailData != null) {
            nameTv.setText(detailData.optString("name"));
            String baseTypeCode = detailData.optString("baseTypeCode");
            if(baseTypes != null) {
                JSONObject obj;
                for(int i=0; i < baseTypes.length(); i++) {
                    obj = baseTypes.optJSONObject(i);
                    try {
                        // If baseTypeCode matches no entry, every flag ends up false, typeCode
                        // becomes empty, and validation asks for a type.
                        if(baseTypeCode.equals(obj.optString("code"))) {
                            obj.put("isCheck", true);
                        } else {
                            obj.put("isCheck", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Requires typeAdapter, so this method can only run after initView.
            typeAdapter.notifyDataSetChanged();
            updateTypeSelection();

            contentEdit.setText(detailData.optString("content"));
            classId = detailData.optString("classId");
            // If several entries share the id, the last match's name is shown; if none match,
            // classId is still set but the text keeps its previous value.
            for(int i=0; classes != null && i < classes.length(); i++) {
                if(classId.equals(classes.optJSONObject(i).optString("id"))) {
                    classTv.setText(classes.optJSONObject(i).optString("name"));
                }
            }
            organizationEdit.setText(detailData.optString("organization"));
            areaCode = detailData.optString("areaCode");
            if(areas != null) {
                for(int i=0; i < areas.length(); i++) {
                    if(areaCode.equals(areas.optJSONObject(i).optString("code"))) {
                        areaTv.setText(areas.optJSONObject(i).optString("name"));
                    }
                }
            }
            // Both ids are taken from the record even if no year matches, in which case the year
            // and term text are left unchanged.
            schoolYearId = detailData.optString("baseSchoolYearId");
            schoolTermId = detailData.optString("schoolTermId");
            JSONObject obj;
            // Loading the matched year's terms here lets the term picker offer that year's terms
            // without the year being picked again.
            for(int i=0; years != null && i < years.length(); i++) {
                obj = years.optJSONObject(i);
                if(schoolYearId.equals(obj.optString("id"))) {
                    schoolYearTv.setText(obj.optString("start_year") + "-" + obj.optString("end_year"));
                    terms = obj.optJSONArray("terms");
                    JSONObject oo;
                    if(terms != null && terms.length() > 0) {
                        for(int j=0; j < terms.length(); j++) {
                            oo = terms.optJSONObject(j);
                            if(schoolTermId.equals(oo.optString("id"))) {
                                schoolTermTv.setText(oo.optString("name"));
                            }
                        }
                    }
                }
            }
            // The Date fields are refreshed together with the text so the pickers' range checks
            // compare against the record's dates.
            startDate = CommonUtils.parseDate(detailData.optString("startDate"));
            endDate = CommonUtils.parseDate(detailData.optString("endDate"));
            startDateTv.setText(detailData.optString("startDate"));
            endDateTv.setText(detailData.optString("endDate"));
            hourEdit.setText(detailData.optString("hours"));
            basewayTv.setText(detailData.optString("baseWayName"));

            Logger.debug("typeCode=" + typeCode + " notEdit=" + notEdit + " really=" + really);
            // Text fields are disabled in read-only mode or for a locked record, and re-enabled
            // otherwise, so loading an unlocked record after a locked one makes them editable
            // again.
            if(notEdit || really) {
                contentEdit.setEnabled(false);
                organizationEdit.setEnabled(false);
                hourEdit.setEnabled(false);
            } else {
                contentEdit.setEnabled(true);
                organizationEdit.setEnabled(true);
                hourEdit.setEnabled(true);
            }
        }
    }

    /**
     * Passes the current form values to PmiMatchDetailActivity after the same checks save uses; no
     * request is sent from here.
     */
    private void goToMatchDetail() {
        if(!validateInput())
            return;
        String name = nameTv.getText().toString();
        String content = contentEdit.getText().toString();
        String type = typeCode;
        String organization = organizationEdit.getText().toString();
        String startDateStr = startDateTv.getText().toString();
        String endDateStr = endDateTv.getText().toString();
        String hour = hourEdit.getText().toString();

        Intent intent = new Intent(this, PmiMatchDetailActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("content", content);
        intent.putExtra("typeCode", type);
        intent.putExtra("classId", classId);
        intent.putExtra("organization", organization);
        intent.putExtra("areaCode", areaCode);
        intent.putExtra("startDateStr", startDateStr);
        intent.putExtra("endDateStr", endDateStr);
        intent.putExtra("hour", hour);
        intent.putExtra("schoolYearId", schoolYearId);
        intent.putExtra("schoolTermId", schoolTermId);
        intent.putExtra("notEdit", notEdit);
        // The full record travels along only when one is loaded, so a bare name has no data extra.
        if(detailData != null) {
            intent.putExtra("data", detailData.toString());
        }
        startActivity(intent);
    }

    /**
     * Validates, shows the loading dialog and sends the save request; the reply comes back through
     * onResult2.
     */
    private void save() {
        if(!validateInput())
            return;
        String name = nameTv.getText().toString();
        String content = contentEdit.getText().toString();
        String type = typeCode;
        String organization = organizationEdit.getText().toString();
        String startDateStr = startDateTv.getText().toString();
        String endDateStr = endDateTv.getText().toString();
        String hour = hourEdit.getText().toString();

        // This dialog id matches removeDialog in onResult2.
        showLoading(DIALOG_LOADING);
        // The fourth argument and the last five are passed as null; only the fields on this screen
        // are filled.
        HashMap<String, Object> params = RequestParams.pmiSaveParams(name, content, type, null, classId, organization,
                areaCode, startDateStr, endDateStr, hour, schoolYearId, schoolTermId,
                null, null, null, null, null);
        // Sending the record's id marks an update of that record; without detailData the request
        // carries no id.
        if(detailData != null) {
            params.put("params_id", detailData.optString("id"));
        }
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Stops at the first failing check and shows one toast; content and organization may be empty.
     */
    private boolean validateInput() {
        String name = nameTv.getText().toString();
        String content = contentEdit.getText().toString();
        String organization = organizationEdit.getText().toString();
        String startDateStr = startDateTv.getText().toString();
        String endDateStr = endDateTv.getText().toString();
        String hour = hourEdit.getText().toString();

        // Order matters: name, type, class, area, year, then term, so the user is told about the
        // first missing one in that order.
        if(TextUtils.isEmpty(name)) {
            showToast(getString(R.string.pmi_tips1));
            return false;
        } else if(TextUtils.isEmpty(typeCode)) {
            showToast(getString(R.string.pmi_tips10));
            return false;
        } else if(TextUtils.isEmpty(classId)) {
            showToast(getString(R.string.pmi_tips3));
            return false;
        } else if(TextUtils.isEmpty(areaCode)) {
            showToast(getString(R.string.pmi_tips4));
            return false;
        } else if(TextUtils.isEmpty(schoolYearId)) {
            showToast(getString(R.string.pmi_tips5));
            return false;
        } else if(TextUtils.isEmpty(schoolTermId)) {
            showToast(getString(R.string.pmi_tips6));
            return false;
        }
        // A start date without an end date is rejected; an end date cannot be chosen without a
        // start date, so the opposite case never comes up through the pickers.
        if(!TextUtils.isEmpty(startDateStr) && TextUtils.isEmpty(endDateStr)) {
            showToast(getString(R.string.pmi_tips8));
            return false;
        }

        // Reject hours that start or end with a decimal point
        if(!TextUtils.isEmpty(hour)) {
            // Both substring calls are only reached when the text is non-empty. The input filter
            // allows ".5" and "5.", and this check rejects them here, while "5.5" passes.
            if(hour.substring(0, 1).equals(".") || hour.substring(hour.length()-1).equals(".") ) {
                showToast(getString(R.string.pmi_tips9));
                return false;
            }
        }

        return true;
    }

    /**
     * Puts each picker back on its first entry and blanks the free-text fields and dates; lists
     * that are null or empty leave their fields unchanged.
     */
    private void resetForm() {
        if(classes != null && classes.length() > 0) {
            classId = classes.optJSONObject(0).optString("id");
            classTv.setText(classes.optJSONObject(0).optString("name"));
        }
        if(areas != null && areas.length() > 0) {
            areaCode = areas.optJSONObject(0).optString("code");
            areaTv.setText(areas.optJSONObject(0).optString("name"));
        }
        if(years != null && years.length() > 0) {
            JSONObject obj = years.optJSONObject(0);
            schoolYearId = obj.optString("id");
            schoolYearTv.setText(obj.optString("start_year") + "-" + obj.optString("end_year"));
            terms = obj.optJSONArray("terms");
            if(terms != null && terms.length() > 0) {
                JSONObject o = terms.optJSONObject(0);
                schoolTermId = o.optString("id");
                schoolTermTv.setText(o.optString("name"));
            }
        }
        // Repeats initView's default so the first base type is checked again; notifyDataSetChanged
        // below then redraws the grid.
        if(baseTypes != null && baseTypes.length() > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
            try {
                for(int i=0; i < baseTypes.length(); i++) {
                    if(i == 0) {
                        baseTypes.optJSONObject(i).put("isCheck", true);
                    } else {
                        baseTypes.optJSONObject(i).put("isCheck", false);
                    }
                }
                updateTypeSelection();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The name is blanked here; onActivityResult writes the new name after this method
        // returns.
        nameTv.setText("");
        typeAdapter.notifyDataSetChanged();
        updateTypeSelection();
        contentEdit.setText("");
        organizationEdit.setText("");
        startDate = null;
        startDateTv.setText("");
        endDate = null;
        endDateTv.setText("");
        hourEdit.setText("");
        basewayTv.setText(R.string.pmi_school_outside);
    }

    /**
     * Closes the loading dialog before anything else so it never stays up, whether the call failed
     * or succeeded.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        // A failed request arrives as an Error object, and its message is shown as a toast.
        if(result instanceof Error) {
            showToast(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        // A result that is neither an Error nor a JSONObject ends handling here with no message.
        if(result instanceof JSONObject)
            json = (JSONObject) result;
        if(json == null)
            return;

        switch (type) {
            case TaskType_Pmi_Save:
                // Announces that the list has changed, then asks the user to confirm; confirming
                // opens the history screen and closes this one.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Pmi_List, getClass()));
                showMessageDialog(getString(R.string.pmi_tips13), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        startActivity(new Intent(context, PmiHistoryActivity.class));
                        finish();
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    /**
     * Derives typeName and typeCode from the isCheck flags in baseTypes; it must be called after
     * any change to those flags, or typeCode goes stale.
     */
    public void updateTypeSelection() {
        if(baseTypes != null) {
            // Both are reset first, so if no item is checked typeCode stays empty; if several are
            // checked, the last one wins.
            typeName = "";
            typeCode = "";
            JSONObject obj;
            for(int i=0; i < baseTypes.length(); i++) {
                obj = baseTypes.optJSONObject(i);
                if(obj.optBoolean("isCheck")) {
                    typeName = obj.optString("type");
                    typeCode = obj.optString("code");
                }
            }
            bottomLayout.setVisibility(View.VISIBLE);
            // Read-only mode shows only the next button; otherwise both buttons keep the
            // visibility set in the layout.
            if(notEdit) {
                bottomLayout.setVisibility(View.VISIBLE);
                nextTv.setVisibility(View.VISIBLE);
                saveTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The end date can only be chosen once a start date is shown; the picker opens on the current
     * end date, or on today if there is none.
     */
    public void showEndDatePicker() {
        CommonUtils.hideKeyboard(this);
        if(TextUtils.isEmpty(startDateTv.getText().toString())){
            showToast(getString(R.string.pmi_tips7));
        }else {
            Calendar selectedDate = Calendar.getInstance();
            if (endDate != null)
                selectedDate.setTime(endDate);
            // Only the year, month and day columns are shown. An end date equal to or before the
            // start date is rejected with a toast and nothing changes, so picking the start day
            // itself is refused.
            TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
                if(startDate != null && date.getTime() <= startDate.getTime()) {
                    showToast(getString(R.string.meeting_end_than_start_tip));
                } else {
                    endDate = date;
                    endDateTv.setText(CommonUtils.formatDate(date));
                }
            }).setType(new boolean[]{true, true, true, false, false, false}).setDate(selectedDate).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build();
            pvTime.show();
        }
    }

    /**
     * The start picker mirrors the end picker: it refuses a start on or after the current end
     * date, and it needs no other field set first.
     */
    public void showStartDatePicker() {
        CommonUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance();
        if(startDate != null)
            selectedDate.setTime(startDate);
        TimePickerView pvTime = new TimePickerBuilder(context, (date, v) -> {
            if(endDate != null && date.getTime() >= endDate.getTime()) {
                showToast(getString(R.string.meeting_end_than_start_tip));
            } else {
                startDate = date;
                startDateTv.setText(CommonUtils.formatDate(date));
            }
        }).setType(new boolean[]{true, true, true, false, false, false}).setDate(selectedDate).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build();
        pvTime.show();
    }

    /**
     * Order matters: loadData sets the lists and flags that initView reads, and fillForm needs the
     * views and adapter that initView creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmi_detail);
        loadData();
        initTitleBar();
        loadUserInfo();
        initView();
        fillForm();
    }

    /**
     * Rounded fill used for the next and save buttons.
     */
    private Drawable buildButtonBackground() {
        return DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 50);
    }

    /**
     * Stroked, rounded field background shared by the input rows.
     */
    private Drawable buildFieldBackground() {
        return DrawableUtils.createStrokeDrawable(context, 4, Color.parseColor("#F5F7F8"), Color.parseColor("#08000000"), DensityUtils.dpToPx(this, 1.0F));
    }

    /**
     * Stroked card background for the name, type and content sections.
     */
    private Drawable buildCardBackground() {
        return DrawableUtils.createStrokeDrawable(context, 8, Color.WHITE, Color.parseColor("#F5F5F5"), DensityUtils.dpToPx(this, 1.0F));
    }
}

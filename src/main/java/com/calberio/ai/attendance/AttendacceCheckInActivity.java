/*
 * Lets the user check someone in for attendance by typing a barcode, account or student number, or
 * by opening a camera scanner, and then sends the server's answer on to a follow-up screen.
 * onCreate builds the type list, then binds the views, then sets up the tabs, because the tab bar
 * selects the tabIndex that was read from the intent. The selected tab decides which request a
 * submit sends, and inputType, chosen in the bottom dialog, goes along with either request. Both
 * requests pass this activity as the callback, so onResult2 closes the loading dialog and picks
 * the next screen by task type. A check-in wait time from 1 to 10 is kept in AppPreferenceStore
 * through a picker.
 */
package com.calberio.ai.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.CustomBottomDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.utils.DensityUtils;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendacceCheckInActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backBtn;
    private LinearLayout contentLayout;
    private TextView typeTv;
    private LinearLayout inputLayout;
    private EditText inputEdit;
    private ImageView qrCodeImg;
    private TextView submitBtn;
    private TabBarView tabBarView;
    private ImageView settingImg;

    /**
     * Entries of the type dialog in display order. The dialog's click handler indexes this array
     * by list position, so array order and row order must stay the same.
     */
    private JSONArray typeList;
    /**
     * Index of the selected tab. 0 makes submit send the barcode request and any other value sends
     * the identifier request; it is also passed to the scanner as checkType.
     */
    private int tabIndex;
    /**
     * Type value of the last non-cancel entry picked in the dialog. It is sent with both kinds of
     * request.
     */
    private int inputType;

    private void initTypeData() {
        typeList = new JSONArray();
        try {
            JSONObject type1 = new JSONObject();
            type1.put("type", 1);
            type1.put("title", getString(R.string.atte_barcode));
            JSONObject type2 = new JSONObject();
            type2.put("type", 2);
            type2.put("title", getString(R.string.atte_account));
            JSONObject type3 = new JSONObject();
            type3.put("type", 3);
            type3.put("title", getString(R.string.atte_student_number));
            // type 0 is the cancel entry of the dialog
            JSONObject type0 = new JSONObject();
            type0.put("type", 0);
            type0.put("title", getString(R.string.cancel));
            typeList.put(type1);
            typeList.put(type2);
            typeList.put(type3);
            typeList.put(type0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts at 1, the barcode entry, until the dialog picks another type.
        inputType = 1;
        try {
            // If the extra is missing or not a number, parseInt throws, the catch swallows it and
            // tabIndex keeps its default of 0, so the first tab is selected.
            tabIndex = Integer.parseInt(getIntent().getStringExtra("defaultIndex"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initTabs() {

        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        // Tab labels and tab count both come from this array. Only index 0 gets its own submit
        // branch, so every other tab sends the identifier request.
        final String[] data = getResources().getStringArray(R.array.attendance_checkin_tab_names);
        final int count = data.length;
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onTabStateChanged(View tabView, boolean selected) {
            }

            @Override
            public View getNormalView(int position, View recycleView) {
                return createTabView(position, recycleView, false);
            }

            @Override
            public View getSelectedView(int position, View recycleView) {
                return createTabView(position, recycleView, true);
            }

            @Override
            public int getCount() {
                return count;
            }

            // Inflates the cell only when no recycled view is given. A selected tab shows its
            // underline and uses the accent color for text and line. Unselected tabs hide the line
            // with INVISIBLE rather than GONE, so it keeps its space and all tabs stay the same
            // height.
            public View createTabView(int position, View recycleView, boolean isSelected) {
                if (recycleView == null) {
                    recycleView = View.inflate(context, R.layout.tabcell_daily_main, null);
                }
                final TextView textView = (TextView) ViewHolderUtil.get(recycleView, R.id.tv_name);
                textView.setText(data[position]);
                final View viewLine = ViewHolderUtil.get(recycleView, R.id.view_line);
                viewLine.setBackgroundResource(R.color.common_orange);
                if (isSelected) {
                    viewLine.setVisibility(View.VISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#03C2CA"));
                    textView.setTextColor(Color.parseColor("#03C2CA"));
                } else {
                    viewLine.setVisibility(View.INVISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#262626"));
                    textView.setTextColor(Color.parseColor("#262626"));
                }
                return recycleView;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int index) {
                // Only records the index. The value is read later, when submit or the scan icon is
                // clicked.
                tabIndex = index;
            }
        });
        // Depends on initTypeData having already set tabIndex from the intent.
        tabBarView.selectTab(tabIndex);
    }

    private boolean isValidChar(char ch) {
        return ch == 0
                || ch == '\t'
                || ch == '\n'
                || ch == '\r'
                || ch >= ' ' && ch <= '\uD7FF'
                || ch >= '\uE000' && ch <= '\uFFFD'
                || ch >= 65536 && ch <= 1114111;
    }

    private void submitIdentifier() {
        String identifier = inputEdit.getText().toString();
        // validateInput returns true on rejection after showing a notice, so returning here skips
        // both the loading dialog and the request.
        if (validateInput(identifier)) {
            return;
        }
        // This dialog pairs with removeDialog(DIALOG_LOADING) in onResult2.
        showLoading(DIALOG_LOADING);
        // inputType goes with the text, so the same text is read as an account or a student number
        // depending on the type chosen in the dialog.
        HashMap<String, Object> params = RequestParams.checkInByIdentifierParams(inputType, identifier);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void submitBarcode() {
        String barcode = inputEdit.getText().toString();
        // Same validation and loading flow as submitIdentifier; only the params builder differs.
        if (validateInput(barcode)) {
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.checkInByBarcodeParams(inputType, barcode);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void showTypeDialog() {

        // The list has no dividers and a gray background. The white cells with margins let that
        // gray show through as separator lines.
        ListView moreListView = new ListView(context);
        moreListView.setDividerHeight(0);
        moreListView.setBackgroundColor(Color.parseColor("#ededed"));
        moreListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        CustomBottomDialog bottomDialog = new CustomBottomDialog(context, moreListView);
        BaseAdapter adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cellview = null;
                TextView titleTxt = null;
                if (convertView == null) {
                    cellview = new FrameLayout(context);
                    convertView = cellview;
                    titleTxt = new TextView(context);
                    titleTxt.setTextSize(16);
                    titleTxt.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams txtLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 45));
                    // The last row, the cancel entry, gets a 3dp gap above it. Every other row
                    // gets a 1dp bottom margin, which shows as a thin gray line between rows.
                    if (position == dataArray.length() - 1) {
                        txtLayoutParams.topMargin = DensityUtils.dpToPx(context, 3);
                    } else {
                        txtLayoutParams.topMargin = DensityUtils.dpToPx(context, 0);
                        txtLayoutParams.bottomMargin = DensityUtils.dpToPx(context, 1);
                    }
                    txtLayoutParams.gravity = Gravity.CENTER;
                    titleTxt.setLayoutParams(txtLayoutParams);
                    titleTxt.setGravity(Gravity.CENTER);
                    titleTxt.setBackgroundColor(Color.WHITE);
                    cellview.addView(titleTxt);
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    cellview = (FrameLayout) convertView;
                    // A recycled cell holds the title view as the frame's only child, the one
                    // added above.
                    titleTxt = (TextView) cellview.getChildAt(0);
                }
                JSONObject jsonObject = dataArray.optJSONObject(position);
                titleTxt.setText(jsonObject.optString("title"));
                return convertView;
            }
        };
        moreListView.setAdapter(adapter);
        adapter.setData(typeList);
        moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Dismisses first. For the cancel entry (type 0) nothing else changes, so the
                // previous type, label and hint stay as they were.
                bottomDialog.dismiss();
                // A list position maps straight into typeList because the adapter shows that same
                // array.
                JSONObject jsonObject = typeList.optJSONObject(position);
                if (jsonObject.optInt("type") != 0) {
                    typeTv.setText(jsonObject.optString("title"));
                    inputType = jsonObject.optInt("type");
                    if (inputType == 1) {
                        inputEdit.setHint(R.string.atte_input_tips_barcode);
                    } else if (inputType == 2) {
                        inputEdit.setHint(R.string.atte_input_tips_account);
                    } else if (inputType == 3) {
                        inputEdit.setHint(R.string.atte_input_tips_student_number);
                    }
                }
            }
        });
        bottomDialog.show();
    }

    private void showWaitTimePicker() {
        // Hides the soft keyboard so it does not cover the picker.
        CommonUtils.hideKeyboard(this);
        final OptionsPickerView<String> pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is zero-based and the stored value runs from 1 to 10: picking the third
                // row (index 2) saves 3.
                int time = options1 + 1;
                AppPreferenceStore.saveCheckInWaitTime(context, time);
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setCancelColor(Color.BLACK)
                .setSubmitColor(Color.BLACK)
                .setTitleText(getString(R.string.atte_checkin_wait_time))
                .build();
        List<String> optionsItems = new ArrayList<>();
        // Builds ten rows labelled 1 to 10. In a Chinese locale each label gets the suffix "秒"
        // (seconds); otherwise it is the bare number.
        for (int i = 0; i < 10; i++) {
            if (RequestParams.isChineseLocale(context)) {
                int currentIntVal = i + 1;
                String itemText = currentIntVal + "秒";
                optionsItems.add(itemText);
            } else {
                optionsItems.add("" + (i + 1));
            }
        }
        // Reverse of the mapping above: a stored value of 5 preselects index 4.
        pvOptions.setSelectOptions(AppPreferenceStore.getCheckInWaitTime(context) - 1);
        pvOptions.setPicker(optionsItems);
        pvOptions.show();
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.createRoundDrawable(this, Color.WHITE, 8));
        typeTv = (TextView) findViewById(R.id.type_tv);
        typeTv.setBackground(DrawableUtils.createRoundDrawable(this, Color.parseColor("#F5F7F8"), 8));
        typeTv.setOnClickListener(this);
        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        inputLayout.setBackground(DrawableUtils.createRoundDrawable(this, Color.parseColor("#F5F7F8"), 8));
        inputEdit = (EditText) findViewById(R.id.input_edit);
        // setFilters replaces the view's whole filter array, so any filters set on the field in
        // the layout no longer apply.
        setInputFilter(inputEdit);
        qrCodeImg = (ImageView) findViewById(R.id.qr_code_img);
        qrCodeImg.setOnClickListener(this);
        submitBtn = (TextView) findViewById(R.id.submit_btn);
        submitBtn.setBackground(DrawableUtils.createRoundDrawable(this, Color.parseColor("#1C84EC"), 25));
        submitBtn.setOnClickListener(this);
        settingImg = (ImageView) findViewById(R.id.setting_img);
        settingImg.setOnClickListener(this);
    }

    /**
     * Returns true when the input must be rejected. The checks run in this order: empty,
     * characters that fail isValidChar, then Chinese characters. Only the first failing check
     * shows its notice. For empty input the notice is the current hint, so the message follows the
     * selected type.
     */
    public boolean validateInput(String inputStr) {
        if (TextUtils.isEmpty(inputStr)) {
            openNoticeLink(inputEdit.getHint() + "");
            return true;
        }
        if (containsEmoji(inputStr)) {
            openNoticeLink(getString(R.string.atte_input_tips_emoji));
            return true;
        }
        if (containsChinese(inputStr)) {
            openNoticeLink(getString(R.string.atte_input_tips_chinese));
            return true;
        }
        return false;
    }

    public boolean containsChinese(String source) {
        // Covers U+4E00 to U+9FA5. find() stops at the first match anywhere, so "ab中" returns
        // true.
        String regexStr = "[\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regexStr);
        Matcher m = p.matcher(source);
        if (m.find()) {
            return true;
        }
        return false;
    }

    public boolean containsEmoji(String source) {
        // Checks one char at a time and returns true at the first invalid one. An empty string
        // returns false.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isValidChar(codePoint)) {
                return true;
            }
        }
        return false;
    }

    public void setInputFilter(EditText input) {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String destStr;
                // Drops an insertion only when it is exactly one space, as when the space key is
                // typed. Pasted text such as "a b" does not equal " ", so it passes unchanged.
                // Returning null keeps the inserted text as it is.
                if (source.equals(" ")) { //source为单个空格时过滤掉
                    destStr = "";
                } else {
                    destStr = null;
                }
                return destStr;
            }
        };
        input.setFilters(new InputFilter[]{inputFilter});
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Runs before any branch, so the loading dialog closes on error, success and unrecognized
        // results alike.
        removeDialog(DIALOG_LOADING);
        // Shows an error's message and stops there.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        // A result that is neither an Error nor a JSONObject leaves jsonObject null, and nothing
        // further happens.
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Atte_V2_Sign:
                    Intent intent = new Intent(this, AttendanceSuccessActivity.class);
                    // The success screen receives the whole response as a string.
                    intent.putExtra("data", jsonObject.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                    break;
                case TaskType_Atte_V2_GetUserId:
                    // userType 2 opens the student profile with only four copied fields, and
                    // optString turns missing ones into empty strings. Any other value, including
                    // a missing field (optInt gives 0), opens the teacher screen with the full
                    // response.
                    int userType = jsonObject.optInt("userType");
                    if (userType == 2) {
                        JSONObject userObj = new JSONObject();
                        try {
                            userObj.put("head_img", jsonObject.optString("head_img"));
                            userObj.put("name", jsonObject.optString("name"));
                            userObj.put("classno", jsonObject.optString("classno"));
                            userObj.put("userId", jsonObject.optString("userId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(StudentProfileActivity.createIntent(this, userObj.toString(), userObj.optString("userId"), 0));
                    } else {
                        Intent intent1 = new Intent(this, AttendanceTeacherActivity.class);
                        intent1.putExtra("isOrder", true);
                        intent1.putExtra("userInfo", jsonObject.toString());
                        intent1.putExtra("userId", jsonObject.optString("userId"));
                        intent1.putExtra("isAtte", true);
                        startActivity(intent1);
                    }
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.qr_code_img:
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                // Sends the current tab index as checkType together with the getCheckin flag.
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing scanner activity in the task and
                // finishes any activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getCheckin", true);
                intent.putExtra("checkType", tabIndex);
                startActivity(intent);
                break;
            case R.id.submit_btn:
                // Tab 0 sends the barcode request; every other tab sends the identifier request.
                if (tabIndex == 0) {
                    submitBarcode();
                } else {
                    submitIdentifier();
                }
                break;
            case R.id.type_tv:
                showTypeDialog();
                break;
            case R.id.setting_img:
                showWaitTimePicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendacce_check_in);
        setTopPaddingHeight(Color.parseColor("#E6FAFB"));
        // initTypeData sets tabIndex and inputType before the views and tabs are set up. initTabs
        // then selects the tab with that index.
        initTypeData();
        initView();
        initTabs();
    }
}

/*
 * Shows the gifts held by one student and lets the teacher pick that student in one of two ways:
 * from a class picker, or by scanning a code that returns a user id. Either choice sets the lookup
 * fields and calls loadGiftList. The response arrives in onResult2, which stores the user and the
 * gift array, snapshots the lookup ids and calls updateViews to switch between the empty state and
 * the detail state. After the update screen returns RESULT_OK, the same student is reloaded and
 * the record screen is opened.
 */
package com.calberio.ai.commentbank.gift;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.community.widget.NoScrollListView;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class GiftReceiveActivity extends BaseActivity {

    private TextView titleTv, inputStuTv;
    private LinearLayout userLayout;
    private TextView nameTv, numberTv, switchTv;
    private ImageView headImg;
    private TextView notLoginTv;
    private TextView recordTv, updateTv;
    private NoScrollListView listView;

    /**
     * Holds the gift array from the last successful lookup; the update button checks it and passes
     * it on.
     */
    private BaseAdapter listAdapter;
    /**
     * Null until the first class-list response arrives. A response without "data" stores an empty
     * array, so the class list is never requested twice.
     */
    private JSONArray classList;
    /**
     * Created once with the classList present at that moment, then reused for every later pick.
     */
    private GiftUserDialog userDialog;
    /**
     * Null until a gift lookup succeeds. The record and update buttons read it, and updateViews
     * shows them only when it is non-null.
     */
    private JSONObject user;
    /**
     * byUserId selects which of these loadGiftList sends: only userId when true (after a scan), or
     * classId and className when false (after a picker choice).
     */
    private String classId, className, userId;
    // lastByUserId remembers how the currently shown student was looked up
    private boolean byUserId, lastByUserId;
    // The ids of the lookup that produced the currently shown student
    private String lastClassId, lastClassName, lastUserId;

    /**
     * Request codes that onActivityResult uses to tell an update result from a scan result.
     */
    private final int updateRequestCode = 107;
    private final int scanRequestCode = 108;

    /**
     * Builds the gift list adapter. Each row reuses its view when one is given and fills it from
     * the adapter's dataArray.
     */
    private void initList() {
        listView = (NoScrollListView) findViewById(R.id.listview);
        listView.setAdapter(listAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = View.inflate(context, R.layout.item_cb_gift_list, null);
                }
                JSONObject object = dataArray.optJSONObject(i);

                View line = view.findViewById(R.id.line);
                // Hides the divider under the last row only; with 3 gifts, row 2 has no line.
                if(i == dataArray.length() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }

                ImageView coverImg = view.findViewById(R.id.cover_img);
                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView countTv = view.findViewById(R.id.count_tv);
                TextView pointsTv = view.findViewById(R.id.points_tv);
                ShapeTextView statusTv = view.findViewById(R.id.status_tv);

                pointsTv.setVisibility(View.GONE);
                com.calberio.ai.config.ImageLoader.loadImage(coverImg, object.optString("picture"), new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.TRANSPARENT),4);
                nameTv.setText(object.optString("giftName"));
                countTv.setText("x" + object.optInt("num"));

                // The grey defaults apply to status 2. Any status other than 0, 1 or 2 keeps them
                // as well, with empty text.
                String text = "", color = "#F5F7F8", textColor = "#7B8892";
                switch (object.optInt("status")) {
                    case 0:
                        text = GiftReceiveActivity.this.getString(R.string.cb_wait_receive);
                        color = "#FBEEFF";
                        textColor = "#B55DCE";
                        break;
                    case 1:
                        text = GiftReceiveActivity.this.getString(R.string.cb_received);
                        color = "#F5FCE8";
                        textColor = "#609400";
                        break;
                    case 2:
                        text = GiftReceiveActivity.this.getString(R.string.cb_deleted);
                        break;
                }
                statusTv.setText(text);
                statusTv.setTextColor(Color.parseColor(textColor));
                statusTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(color)).intoBackground();

                return view;
            }
        });
    }

    /**
     * The request type ties the response to the TaskType_Commentbank_Gift_Teacher_Stu_Gift branch
     * of onResult2. Empty strings fill whichever ids the current mode does not use.
     */
    private void loadGiftList() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params;
        if(byUserId) {
            params = RequestParams.commentbankGiftTeacherStuParams("", "", userId);
        } else {
            params = RequestParams.commentbankGiftTeacherStuParams(classId, className,"");
        }
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * The response for this request stores classList and calls showClassPicker again.
     */
    private void loadClassList() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dataJsonFindSchoolClassParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Switches between two exclusive states: a prompt to choose a student when user is null, and
     * the student header, gift list and actions otherwise.
     */
    private void updateViews() {
        if (user == null) {
            inputStuTv.setVisibility(View.VISIBLE);
            notLoginTv.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            switchTv.setVisibility(View.GONE);
            recordTv.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            updateTv.setVisibility(View.GONE);
            titleTv.setText(R.string.cb_gift_receive);
        } else {
            inputStuTv.setVisibility(View.GONE);
            notLoginTv.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.VISIBLE);
            recordTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            updateTv.setVisibility(View.VISIBLE);
            titleTv.setText(R.string.cb_stu_detail);

            nameTv.setText(user.optString("name"));
            numberTv.setText(user.optString("classNo"));
            com.calberio.ai.config.ImageLoader.loadImage(headImg, user.optString("headImg"));
        }
    }

    /**
     * Both menu items dismiss the menu after starting their action.
     */
    private void showUserMenu() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_cb_gift_user_menu);
        dialog.setItemSelectListener(itemId -> {
            if(itemId == R.id.dialog_input) {
                showClassPicker();
            } else if(itemId == R.id.dialog_qrcode) {
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                // The scan result is read back in onActivityResult from the "userId" extra under
                // scanRequestCode.
                intent.putExtra("getIsGiftUser", true);
                startActivityForResult(intent, scanRequestCode);
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ShapeLinearLayout contentLayout = findViewById(R.id.content_layout);
        // Converts a 2 dp stroke to pixels for the card border.
        contentLayout.getShapeDrawableBuilder().setStrokeWidth(DensityUtils.dp2px(context, 2.0F)).intoBackground();

        titleTv = (TextView) findViewById(R.id.title_tv);
        inputStuTv = (TextView) findViewById(R.id.input_stu_tv);
        userLayout = (LinearLayout) findViewById(R.id.user_layout);
        nameTv = (TextView) findViewById(R.id.name_tv);
        numberTv = (TextView) findViewById(R.id.number_tv);
        switchTv = (TextView) findViewById(R.id.switch_tv);
        headImg = (ImageView) findViewById(R.id.head_img);
        notLoginTv = (TextView) findViewById(R.id.not_login_tv);
        recordTv = (TextView) findViewById(R.id.record_tv);
        updateTv = (TextView) findViewById(R.id.update_tv);

        // Underlines the prompt so it reads as a link.
        inputStuTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        inputStuTv.getPaint().setAntiAlias(true);
        inputStuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu();
            }
        });

        switchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu();
            }
        });

        recordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GiftReceiveRecordActivity.class);
                intent.putExtra("user", user.toString());
                startActivity(intent);
            }
        });

        updateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no gifts, a notice is shown instead of opening the update screen.
                JSONArray giftList = listAdapter.getData();
                if(giftList == null || giftList.length() == 0) {
                    openNoticeLink(getString(R.string.commentbank_tip35));
                } else {
                    Intent intent = new Intent(context, GiftReceiveUpdateActivity.class);
                    intent.putExtra("user", user.toString());
                    intent.putExtra("giftArray", listAdapter.getData().toString());
                    startActivityForResult(intent, updateRequestCode);
                }
            }
        });
    }

    /**
     * Works in two passes when the class list is missing: the first call starts the request and
     * returns, and onResult2 calls this method again once classList is stored.
     */
    public void showClassPicker() {
        if(classList == null) {
            loadClassList();
            return;
        }
        if(userDialog == null) {
            userDialog = new GiftUserDialog(context, classList);
            // The lambda parameters shadow the fields, so the fields are set through this.
            userDialog.setListener((classId, className) -> {
                this.classId = classId;
                this.className = className;
                byUserId = false;
                loadGiftList();
                userDialog.dismiss();
            });
        }
        userDialog.showCentered();
    }

    /**
     * Handles results only while the activity is alive. An Error shows a dialog and leaves user,
     * the list and the last* snapshot as they were, and results that are not JSON objects are
     * ignored.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object ret) {
        super.onResult2(taskType, ret);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        removeDialog(DIALOG_LOADING);

        if (ret != null) {
            if(ret instanceof Error) {
                String message = ((Error) ret).getMessage();
                showMessageDialog(message,null,null);
                return;
            }

            JSONObject json = null;
            if(ret instanceof JSONObject) {
                json = (JSONObject) ret;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Data_Json_FindSchoolClassBy:
                        classList = json.optJSONArray("data");
                        if (classList == null) {
                            classList = new JSONArray();
                        }
                        showClassPicker();
                        break;
                    case TaskType_Commentbank_Gift_Teacher_Stu_Gift:
                        // The snapshot is taken only here, on success, so it always describes the
                        // student currently on screen.
                        lastByUserId = byUserId;
                        lastClassId = classId;
                        lastClassName = className;
                        lastUserId = userId;
                        // A response without "user" sets user to null, and updateViews then
                        // returns the screen to the empty state.
                        user = json.optJSONObject("user");
                        listAdapter.setData(json.optJSONArray("giftList"));
                        updateViews();
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either screen are ignored.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == updateRequestCode) {
                // Restores the lookup mode and ids of the shown student so the reload refreshes that
                // student, not the target of a later failed lookup. The reload is asynchronous, so
                // the record screen below receives the current user object.
                byUserId = lastByUserId;
                classId = lastClassId;
                className = lastClassName;
                userId = lastUserId;
                loadGiftList();
                Intent intent = new Intent(context, GiftReceiveRecordActivity.class);
                intent.putExtra("user", user.toString());
                startActivity(intent);
            }
            if(requestCode == scanRequestCode) {
                // The scan switches the lookup to by-id mode. The classId and className from
                // earlier picks stay in their fields but are not sent.
                userId = data.getStringExtra("userId");
                byUserId = true;
                loadGiftList();
            }
        }
    }

    /**
     * updateViews runs after both initView and initList because it touches views that each of them
     * looks up, such as listView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_receive);
        initView();
        initList();
        updateViews();
    }
}

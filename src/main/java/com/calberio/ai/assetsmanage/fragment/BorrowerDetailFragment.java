/*
 * Loads one borrow application by the id passed in its arguments and fills a read-only detail form
 * from the response. onCreate reads the id, binds the text views and starts the request. onResult2
 * passes the matching response to showDetail, which reports the application status to the host
 * activity and reveals the content layout that stays hidden until then. Type 3 assets show dashes
 * for the use-period fields; other types show either a date range or a lesson range.
 */
package com.calberio.ai.assetsmanage.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.AssetsDetailActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorrowerDetailFragment extends BaseFragment {
    /**
     * Application id read from the arguments; it stays null if none was passed and is sent as is
     * in the request.
     */
    private String assetId;
    private TextView nameZhTv;
    private TextView nameEnTv;
    private TextView assetsTypeTv;
    private TextView assetsClassTv;
    private TextView assetsCodeTv;
    private TextView applyUserTv;
    private TextView applyCountTv;
    private TextView useCycleTv;
    private TextView useDateTv;
    private TextView classCountTv;
    private TextView applyDateTv;
    private TextView applyReasonTv;
    private TextView applyRemarkTv;


    public static BorrowerDetailFragment newInstance(String id) {
        BorrowerDetailFragment fragment = new BorrowerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            assetId = getArguments().getString("id");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_borrower_detail, null);
        initView();
        loadDetail();

    }

    /**
     * Returns early with no data or once the fragment has lost its activity. The host must be an
     * AssetsDetailActivity, or the cast below fails, and it receives applicationStatus before any
     * field is filled.
     */
    private void showDetail(JSONObject detail) {
        if (detail == null || activity == null) {
            return;
        }
        AssetsDetailActivity activity = (AssetsDetailActivity) this.activity;
        activity.setStatus(detail.optInt("applicationStatus"));
        rootView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        nameZhTv.setText(detail.optString("assetNameZh"));
        nameEnTv.setText(detail.optString("assetNameEn"));
        int type = detail.optInt("type");
        String typeText = "";
        // Types 1 and 2 join two labels with " - " and type 3 uses a single label. Any other
        // value, including a missing type read as 0, leaves the text empty.
        switch (type) {
            case 1:
                typeText = getString(R.string.assets_gdzc) + " - " + getString(R.string.assets_single_item);
                break;
            case 2:
                typeText = getString(R.string.assets_gdzc) + " - " + getString(R.string.assets_large_number);
                break;
            case 3:
                typeText = getString(R.string.assets_xhp);
                break;
        }
        assetsTypeTv.setText(typeText);
        JSONObject classObject = detail.optJSONObject("classificationVo");
        // Only the first child is shown: a class named A with children B and C prints "A>B", and
        // with no children just "A".
        if (classObject != null) {
            String classText = classObject.optString("name");
            JSONArray children = classObject.optJSONArray("children");
            if (children != null && children.length() != 0) {
                classText += ">";
                classText += children.optJSONObject(0).optString("name");
            }
            assetsClassTv.setText(classText);
        }
        assetsCodeTv.setText(detail.optString("assetCode"));
        applyUserTv.setText(detail.optString("borrower"));
        applyCountTv.setText(detail.optString("applicationNum"));
        applyDateTv.setText(detail.optString("createTime"));
        applyReasonTv.setText(detail.optString("remark"));
        // Type 3 has no use period, so its three fields show dashes.
        if (type != 3) {
            //use cycle
            if (detail.optInt("useCycleType") == 0) {
                useCycleTv.setText(R.string.assets_date_type);
                String date = CommonUtils.normalizeDateTime(detail.optString("borrowStartTime"));
                date += " - ";
                date += CommonUtils.normalizeDateTime(detail.optString("borrowEndTime"));
                useDateTv.setText(date);
                classCountTv.setText(R.string.assets_nil);
            } else {
                useCycleTv.setText(R.string.assets_class_type);
                useDateTv.setText(detail.optString("useTime"));
                int lessonStart = detail.optInt("lessonStart");
                int lessonEnd = detail.optInt("lessonEnd");
                // Both lesson numbers must be positive; a missing value reads as 0 through optInt
                // and falls back to the nil text. With 2 and 4, the text is the class label for 2,
                // the joining word, then the label for 4.
                if (lessonEnd > 0 && lessonStart > 0) {
                    String classCount = getString(R.string.assets_count_class, lessonStart + "") + " "
                            + getString(R.string.add_othernew_to) + " "
                            + getString(R.string.assets_count_class, lessonEnd + "");
                    classCountTv.setText(classCount);
                } else {
                    classCountTv.setText(R.string.assets_nil);
                }

            }
        }else {
            useCycleTv.setText("- - -");
            useDateTv.setText("- - -");
            classCountTv.setText("- - -");
        }
        // An empty or missing remark shows the nil text instead of a blank field.
        if (!TextUtils.isEmpty(detail.optString("remark"))) {
            applyRemarkTv.setText(detail.optString("remark"));
        } else {
            applyRemarkTv.setText(R.string.assets_nil);
        }
    }

    private void initView() {
        nameZhTv = rootView.findViewById(R.id.name_zh_tv);
        nameEnTv = rootView.findViewById(R.id.name_en_tv);
        assetsTypeTv = rootView.findViewById(R.id.assets_type_tv);
        assetsClassTv = rootView.findViewById(R.id.assets_class_tv);
        assetsCodeTv = rootView.findViewById(R.id.assets_code_tv);
        applyUserTv = rootView.findViewById(R.id.apply_user_tv);
        applyCountTv = rootView.findViewById(R.id.apply_count_tv);
        useCycleTv = rootView.findViewById(R.id.use_cycle_tv);
        useDateTv = rootView.findViewById(R.id.use_date_tv);
        classCountTv = rootView.findViewById(R.id.class_count_tv);
        applyDateTv = rootView.findViewById(R.id.apply_date_tv);
        applyReasonTv = rootView.findViewById(R.id.apply_reson_tv);
        applyRemarkTv = rootView.findViewById(R.id.apply_remark_tv);
    }

    /**
     * Also called from onCreate; the response returns to onResult2, which handles it as
     * TaskType_Asset_Get_Borrower_Application.
     */
    public void loadDetail() {
        HashMap<String ,Object>map = RequestParams.buildBorrowerApplicationParams(assetId);
        RequestParams.getInstance(activity).startTask(map,this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // An error is shown as a message, and the content layout stays hidden.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Asset_Get_Borrower_Application:
                showDetail(jsonObject);
                break;
        }
    }
}

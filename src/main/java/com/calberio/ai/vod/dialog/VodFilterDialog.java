/*
 * Shows a bottom-sheet dialog where the user picks tags from four groups that depend on each
 * other, fetches each group's options from the server, and reports the checked tags as a JSON
 * string. All state lives in filterData, a JSONArray of four group objects with "name", "list" and
 * "isOpen" keys; each list item carries its own "isCheck" flag. GroupAdapter draws one row per
 * group, and its nested TagAdapter draws that group's tags in a grid; both change filterData in
 * place. onCreate calls setupViews, which builds the empty groups and then issues the first
 * request, and onResult2 sends each response to its group by task type. Tapping the header of an
 * empty later group requests it using the checked ids of the group before it, and confirm hands
 * the result of buildParams to the listener.
 */
package com.calberio.ai.vod.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class VodFilterDialog extends Dialog implements ApiTask.TaskCallback, View.OnClickListener {
    /**
     * Kept for string resources, dp conversions and the LoadingDialog, since these are needed
     * before and outside getContext-based adapter code.
     */
    private Context context;
    /**
     * Inflated in the constructor, so it already exists when onCreate passes it to setContentView
     * and setupViews looks up its children.
     */
    private View rootView;
    /**
     * Created in setupViews. Each request method shows it, and onResult2 or onStop dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Assigned in onCreate and read again by onStop to swap the window animations.
     */
    private Window window;
    private GroupAdapter adapter;
    private ListView listView;
    /**
     * Holds exactly four group objects after initFilterData. Index 0 is form, 1 subject, 2
     * category and 3 unit, following the string resources used to name them.
     */
    private JSONArray filterData;
    /**
     * When non-empty, the first request is requestPhases with this value instead of
     * requestAllLists. The rows of groups 0 and 1 also hide their header.
     */
    private String presetCode;
    /**
     * May be null. Confirm then only dismisses the dialog.
     */
    private OnFilterConfirmListener listener;

    /**
     * Builds the JSON string passed to onConfirm. Each group's checked ids are joined with commas,
     * for example ids 3 and 7 give "3,7". "checkString" joins the checked names of all four groups
     * in group order. A key is left out when its group has nothing checked, so with no selection
     * the result is "{}". filterData must already hold four groups, which only happens after
     * onCreate, or phaseGroup is null and this throws.
     */
    private String buildParams() {
        JSONObject params =  new JSONObject();

        String checkString= "";
        String phaseCodes = "";
        String phaseIds = "";
        String subjectIds = "";
        String categoryIds = "";
        String unitIds = "";

        // Reading each group by fixed index ties this method to the order set in initFilterData.
        // Every value is appended with a trailing comma, and the comma is removed when the key is
        // written below.
        JSONObject phaseGroup = filterData.optJSONObject(0);
        JSONArray phaseList = phaseGroup.optJSONArray("list");
        if (phaseList != null) {
            for (int i = 0; i < phaseList.length(); i++) {
                // An item without an "isCheck" key counts as unchecked, because optBoolean returns
                // false by default.
                if (phaseList.optJSONObject(i).optBoolean("isCheck")) {
                    // Only group 0 contributes to phaseCodes, and only group 0 items carry a
                    // "phase_code" read here.
                    phaseCodes += phaseList.optJSONObject(i).optString("phase_code") + ",";
                    phaseIds += phaseList.optJSONObject(i).optString("id") + ",";
                    checkString += phaseList.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        JSONObject subjectGroup = filterData.optJSONObject(1);
        JSONArray subjectList = subjectGroup.optJSONArray("list");
        if (subjectList != null) {
            for (int i = 0; i < subjectList.length(); i++) {
                if (subjectList.optJSONObject(i).optBoolean("isCheck")) {
                    subjectIds += subjectList.optJSONObject(i).optString("id") + ",";
                    checkString += subjectList.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        JSONObject categoryGroup = filterData.optJSONObject(2);
        JSONArray categoryList = categoryGroup.optJSONArray("list");
        if (categoryList != null) {
            for (int i = 0; i < categoryList.length(); i++) {
                if (categoryList.optJSONObject(i).optBoolean("isCheck")) {
                    categoryIds += categoryList.optJSONObject(i).optString("id") + ",";
                    checkString += categoryList.optJSONObject(i).optString("name") + ",";

                }
            }
        }
        JSONObject unitGroup = filterData.optJSONObject(3);
        JSONArray unitList = unitGroup.optJSONArray("list");
        if (unitList != null) {
            for (int i = 0; i < unitList.length(); i++) {
                if (unitList.optJSONObject(i).optBoolean("isCheck")) {
                    unitIds += unitList.optJSONObject(i).optString("id") + ",";
                    checkString += unitList.optJSONObject(i).optString("name") + ",";
                }
            }
        }

        try {
            // Each substring drops the single trailing comma. The TextUtils checks keep an empty
            // group from producing a key at all.
            if (!TextUtils.isEmpty(checkString)) {
                params.put("checkString", checkString.substring(0, checkString.length() - 1));
            }
            if (!TextUtils.isEmpty(phaseIds)) {
                params.put("phaseIds", phaseIds.substring(0,phaseIds.length()-1));
            }
            if (!TextUtils.isEmpty(phaseCodes)) {
                params.put("phaseCodes", phaseCodes.substring(0,phaseCodes.length()-1));
            }

            if (!TextUtils.isEmpty(subjectIds)) {
                params.put("subjectIds", subjectIds.substring(0,subjectIds.length()-1));
            }
            if (!TextUtils.isEmpty(categoryIds)) {
                params.put("categoryIds", categoryIds.substring(0,categoryIds.length()-1));
            }
            if (!TextUtils.isEmpty(unitIds)) {
                params.put("unitIds", unitIds.substring(0,unitIds.length()-1));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params.toString();
    }
    /**
     * Uses the BottomDialog style and allows back-press and outside-touch cancel. presetCode stays
     * null, so the first load is requestAllLists.
     */
    public VodFilterDialog(Context context) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.context = context;

        rootView = View.inflate(context, R.layout.dialog_vod_select_tag, null);
    }

    /**
     * Same as the one-argument form, but records phaseCode so the first load becomes
     * requestPhases(phaseCode) and the first two group headers are hidden.
     */
    public VodFilterDialog(Context context, String phaseCode) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.presetCode = phaseCode;

        rootView = View.inflate(context, R.layout.dialog_vod_select_tag, null);
    }

    /**
     * Rebuilds filterData from scratch as four objects that hold only a "name". No "list" or
     * "isOpen" key exists yet, so every grid starts empty and closed until setGroupList fills it.
     */
    private void initFilterData() {
        filterData = new JSONArray();
        for (int i = 0; i <4; i++) {
            JSONObject object = new JSONObject();
            switch (i) {
                case 0:
                    try {
                        object.put("name", context.getString(R.string.vod_form));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        object.put("name", context.getString(R.string.vod_subject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        object.put("name", context.getString(R.string.vod_category));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        object.put("name", context.getString(R.string.vod_unit));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            filterData.put(object);

        }

        // The adapter is created and attached here, so setGroupList, resetAllChecks and the tag
        // listener all rely on initFilterData having run first.
        listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new GroupAdapter(getContext());
        listView.setAdapter(adapter);
        adapter.setData(filterData);
    }

    private void setupViews() {
        // The radius is 10 dp in pixels. The array sets its first four entries to that radius and
        // its last four to zero.
        float corner = DensityUtils.dp2px(context, 10);
        float[] topC = {corner, corner, corner, corner, 0, 0,0,0};
        rootView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createCornerDrawable(
                Color.parseColor("#F1F5FA"),
                topC
        ));
        loadingDialog = new LoadingDialog(context);

        rootView.findViewById(R.id.reset_btn).setOnClickListener(this);
        rootView.findViewById(R.id.reset_btn).setBackground(DrawableUtils.createRoundDrawable(
                context,
                Color.parseColor("#E6ECF3"),
                30
        ));
        rootView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        rootView.findViewById(R.id.confirm_btn).setBackground(DrawableUtils.createRoundDrawable(
                context,
                Color.parseColor("#15b7e8"),
                30
        ));
        rootView.findViewById(R.id.close_btn).setOnClickListener(this);

        // Must come after the button wiring and loadingDialog creation, because the request posted
        // below calls loadingDialog.show().
        initFilterData();

        // A no-argument Handler posts to the looper of the calling thread, here the one running
        // onCreate. The 100 ms delay means the first request starts after onCreate has returned,
        // not during it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(presetCode)) {
                    requestAllLists();
                } else {
                    requestPhases(presetCode);
                }
            }
        }, 100);

    }

    /**
     * Shows the loading dialog and starts the task with this dialog as callback. onResult2 later
     * dismisses the loader and routes the response.
     */
    private void requestPhases(String symobl_codes) {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.createVideoPhaseListByCodeParams(symobl_codes);
        RequestParams.getInstance(getContext()).startTask(params, this);
    }

    /**
     * Requests the full list without a code. When its response arrives as
     * TaskType_Video_PhaseList, it fills group 0.
     */
    private void requestAllLists() {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.createVideoPhaseListParams();
        RequestParams.getInstance(getContext()).startTask(params, this);
    }

    /**
     * Builds subject-list parameters from the comma-joined phase ids plus the school code held by
     * RequestParams. Group 1's header tap calls it with the checked ids from group 0.
     */
    private void requestCategories(String phase_ids) {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.buildVideoSubjectListParams(phase_ids, RequestParams.getInstance(getContext()).getSchoolCode());
        RequestParams.getInstance(getContext()).startTask(params, this);
    }

    /**
     * Called from group 3's header tap with the comma-joined checked ids of group 2.
     */
    private void requestUnits(String category_ids) {
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.buildVideoUnitListParams(category_ids);
        RequestParams.getInstance(getContext()).startTask(params, this);
    }

    /**
     * Stores list as the "list" of the group at position and opens that group only when the list
     * has items. A null or empty list still replaces the old one but leaves "isOpen" unchanged.
     * Positions outside 0 to 3 change nothing and only trigger the refresh.
     */
    private void setGroupList(JSONArray list, int position) {
        try {
            if (position == 0) {
                // With org.json, putting a null value removes the key. A missing list from the
                // response therefore leaves the group with no "list" at all.
                filterData.optJSONObject(0).put("list", list);
                if (list != null && list.length() > 0) {
                    filterData.optJSONObject(0).put("isOpen", true);
                }
            }
            if (position == 1) {
                filterData.optJSONObject(1).put("list", list);
                if (list != null && list.length() > 0) {
                    filterData.optJSONObject(1).put("isOpen", true);
                }
            }
            if (position == 2) {
                filterData.optJSONObject(2).put("list", list);
                if (list != null && list.length() > 0) {
                    filterData.optJSONObject(2).put("isOpen", true);
                }
            }
            if (position == 3) {
                filterData.optJSONObject(3).put("list", list);
                if (list != null && list.length() > 0) {
                    filterData.optJSONObject(3).put("isOpen", true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Hands filterData to the adapter again so every row is redrawn with the new list and open
        // state.
        adapter.setData(filterData);
    }

    @Override
    public void onResult2(ApiTask.TaskType tt, Object result) {
        // Dismissed before the result is checked, so errors and ignored results also clear the
        // loader.
        loadingDialog.dismiss();

        // An Error result only produces a message box. A result that is neither an Error nor a
        // JSONObject is ignored.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
        } else {
            JSONObject json_result = null;
            if(result instanceof JSONObject) {
                json_result = (JSONObject) result;
            }

            if (json_result != null) {

                JSONArray list = null;

                switch (tt) {
                    case TaskType_Video_PhaseList:
                        list = json_result.optJSONArray("list");
                        setGroupList(list, 0);
                        break;
                    case TaskType_Video_SubjectList:
                        // The subject list is read from the "data" key, while the other three task
                        // types read "list". A response missing the key gives null, which clears
                        // that group.
                        list = json_result.optJSONArray("data");
                        setGroupList(list, 1);
                        break;
                    case TaskType_Video_CategoryList:
                        list = json_result.optJSONArray("list");
                        setGroupList(list, 2);
                        break;
                    case TaskType_Video_UnitList:
                        list = json_result.optJSONArray("list");
                        setGroupList(list, 3);
                        break;
                }
            }
        }
    }

    @Override
    public void onStart2(ApiTask.TaskType tt) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType tt, int current, int total) {

    }

    @Override
    public void onCancel2(ApiTask.TaskType tt) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType tt, Object result, Object tag) {

    }

    @Override
    public void onClick(View view) {
        // Reset unchecks items but keeps the loaded lists and open state. Close only dismisses.
        switch (view.getId()) {
            case R.id.reset_btn:
                resetAllChecks();
                break;
            case R.id.close_btn:
                this.dismiss();
                break;
            case R.id.confirm_btn:
                // The listener runs before dismiss, so buildParams reads filterData while the
                // selection is still in place. buildParams needs the four groups that onCreate
                // creates.
                if (listener != null) {
                    listener.onConfirm(buildParams());
                }
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window height is then fixed at 600 dp below.
        setContentView(rootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        // Kept so onStop can reach the window without calling getWindow again.
        window = getWindow();
        // 设置窗口背景透明
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final WindowManager.LayoutParams attributes = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = DensityUtils.dp2px(context,600);
        window.setAttributes(attributes);

        // Runs last, after content and window attributes are set. It builds filterData and
        // schedules the first request.
        setupViews();
    }

    @Override
    public void onStop() {
        // The exit animation is switched to AnimBottomNone for the duration of super.onStop and
        // then set back to AnimBottom, so a later show uses the normal animation again.
        window.setWindowAnimations(R.style.AnimBottomNone);
        // Dismisses a loader still showing, for example when the dialog stops with a request in
        // flight.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();

        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * Sets "isCheck" to false on every item of every group. Lists and "isOpen" stay as they are.
     * Before initFilterData has run, filterData is null and nothing happens.
     */
    public void resetAllChecks() {
        if (filterData != null && filterData.length() > 0) {
            for (int i = 0; i < filterData.length(); i++) {
                JSONObject object = filterData.optJSONObject(i);
                JSONArray list = object.optJSONArray("list");
                if (list != null && list.length() > 0) {
                    for (int j = 0; j < list.length(); j++) {
                        try {
                            list.optJSONObject(j).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // notifyDataSetChanged is enough here because the item objects were changed in place
            // inside the same filterData.
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnFilterConfirmListener(OnFilterConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * One row per group. Each row has a header showing the group name and checked tags, and a
     * GridView of tags that is visible only while the group is open.
     */
    class GroupAdapter extends BaseAdapter {

        public GroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            // Recycled rows are rebound in full below, including the header listener and a new
            // TagAdapter, so no state from the row's previous position remains.
            if (convertView == null) {
                view = LayoutInflater.from(VodFilterDialog.this.getContext()).inflate(R.layout.item_vod_filter_dialog, null);
            } else {
                view = convertView;
            }

            if (TextUtils.isEmpty(presetCode)) {
                view.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            } else {
                // With a preset code, the headers of groups 0 and 1 are hidden, so those groups
                // cannot be toggled or requested from their header.
                if (position < 2) {
                    view.findViewById(R.id.top_layout).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
                }
            }

            // dataArray is the array last passed to setData, which in this dialog is always
            // filterData.
            final JSONObject groupObject =  dataArray.optJSONObject(position);

            ImageView arrowImg = (ImageView) view.findViewById(R.id.arrow_img);
            TextView tagTv = (TextView) view.findViewById(R.id.tag_tv);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            nameTv.setText(groupObject.optString("name"));

            GridView gridView = (GridView) view.findViewById(R.id.gridView);

            final JSONArray tags = groupObject.optJSONArray("list");
            String tagNames = "";
            if (tags != null) {
                // Builds the summary of checked names. For example, checked items "A" and "C" give
                // "A,C" once the trailing comma is cut.
                for (int i = 0; i < tags.length(); i++) {
                    if (tags.optJSONObject(i).optBoolean("isCheck")) {
                        tagNames += tags.optJSONObject(i).optString("name") + ",";

                    }
                }
            }
            if (!TextUtils.isEmpty(tagNames)) {
                tagTv.setTextColor(Color.parseColor("#6f90a2"));
                tagTv.setText(tagNames.substring(0, tagNames.length()-1));
            } else {
                tagTv.setTextColor(Color.parseColor("#6f90a2"));
                switch (position) {
                    case 0:
                        tagTv.setText(R.string.vod_select_form);
                        break;
                    case 1:
                        tagTv.setText(R.string.vod_select_subject);
                        break;
                    case 2:
                        tagTv.setText(R.string.vod_select_category);
                        break;
                    case 3:
                        tagTv.setText(R.string.vod_select_unit);
                        break;
                }
            }

            if (groupObject.optBoolean("isOpen")) {
                arrowImg.setImageResource(R.drawable.arrow_vod_down_gray);
                gridView.setVisibility(View.VISIBLE);
            } else {
                arrowImg.setImageResource(R.drawable.arrow_vod_right_gray);
                gridView.setVisibility(View.GONE);
            }

            // A new TagAdapter is made on every bind. It wraps the group's own list array, so tag
            // changes write straight into filterData.
            gridView.setAdapter(new TagAdapter(this, tags, position));
            // The final position and groupObject captured here tie each click to the row as bound
            // now, not to an older position of a recycled view.
            view.findViewById(R.id.top_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray parentItems = null;
                    switch (position) {
                        case 0:
                            try {
                                groupObject.put("isOpen", !groupObject.optBoolean("isOpen"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                            break;
                        // For groups 1 to 3, tapping a header whose group has no items loads it
                        // from the previous group's checked ids; if items exist, the tap only
                        // toggles "isOpen". For example, with phase ids 2 and 5 checked, "2,5,"
                        // becomes "2,5" and is passed to requestCategories.
                        case 1:
                            if (tags == null || tags.length() == 0) {
                                parentItems = dataArray.optJSONObject(0).optJSONArray("list");
                                if (parentItems != null) {
                                    String phase_ids = "";
                                    for (int i =0; i< parentItems.length(); i++) {
                                        if (parentItems.optJSONObject(i).optBoolean("isCheck")) {
                                            phase_ids += parentItems.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(phase_ids)) {
                                        requestCategories(phase_ids.substring(0, phase_ids.length() - 1));
                                    } else {
                                        // No checked items in the previous group, or no list there
                                        // at all, shows a prompt instead of sending a request.
                                        showMessage(GroupAdapter.this.context.getString(R.string.vod_select_form_tip));
                                    }
                                } else {
                                    showMessage(GroupAdapter.this.context.getString(R.string.vod_select_form_tip));
                                }
                            } else {
                                try {
                                    groupObject.put("isOpen", !groupObject.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            if (tags == null || tags.length() == 0) {
                                // Group 2 takes the checked ids of group 1 and passes them to
                                // requestPhases.
                                parentItems = dataArray.optJSONObject(1).optJSONArray("list");
                                if (parentItems != null) {
                                    String subject_ids = "";
                                    for (int i =0; i< parentItems.length(); i++) {
                                        if (parentItems.optJSONObject(i).optBoolean("isCheck")) {
                                            subject_ids += parentItems.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(subject_ids)) {
                                        requestPhases(subject_ids.substring(0, subject_ids.length() - 1));
                                    } else {
                                        showMessage(GroupAdapter.this.context.getString(R.string.vod_select_subject_tip));
                                    }
                                } else {
                                    showMessage(GroupAdapter.this.context.getString(R.string.vod_select_subject_tip));
                                }
                            } else {
                                try {
                                    groupObject.put("isOpen", !groupObject.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            if (tags == null || tags.length() == 0) {
                                // Group 3 takes the checked ids of group 2 and passes them to
                                // requestUnits.
                                parentItems = dataArray.optJSONObject(2).optJSONArray("list");
                                if (parentItems != null) {
                                    String category_ids = "";
                                    for (int i =0; i< parentItems.length(); i++) {
                                        if (parentItems.optJSONObject(i).optBoolean("isCheck")) {
                                            category_ids += parentItems.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(category_ids)) {
                                        requestUnits(category_ids.substring(0, category_ids.length() - 1));
                                    } else {
                                        showMessage(GroupAdapter.this.context.getString(R.string.vod_select_category_tip));
                                    }
                                } else {
                                    showMessage(GroupAdapter.this.context.getString(R.string.vod_select_category_tip));
                                }
                            } else {
                                try {
                                    groupObject.put("isOpen", !groupObject.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                    }
                }
            });

            return view;
        }

        /**
         * Gives the nested TagAdapter and its listener access to the enclosing dialog, mainly for
         * its context.
         */
        final VodFilterDialog outer() {
            return VodFilterDialog.this;
        }

        class TagAdapter extends android.widget.BaseAdapter {
            /**
             * The index of the owning group. TagClickListener uses it to decide which later groups
             * to clear.
             */
            int position;

            JSONArray items;
            GroupAdapter groupAdapter;

            protected TagAdapter(GroupAdapter adapter, JSONArray items, int position) {
                this.groupAdapter = adapter;
                this.items = items;
                this.position = position;
            }

            @Override
            public int getCount() {
                // A group with no "list" key gives an empty grid rather than a
                // NullPointerException.
                if (items == null) {
                    return 0;
                }
                return items.length();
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
            public View getView(int index, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = LayoutInflater.from(groupAdapter.outer().getContext()).inflate(R.layout.item_vod_filter_tag, null);
                } else {
                    view = convertView;
                }

                final JSONObject object = items.optJSONObject(index);
                TextView tagTv = (TextView) view.findViewById(R.id.tag_tv);
                tagTv.setText(object.optString("name"));

                // The stroke width is 1 dp in pixels, shared by the checked and unchecked styles.
                int lineWidth =  DensityUtils.dp2px(groupAdapter.outer().getContext(), 1);

                // A checked tag gets a #34cfff stroke and text color, an unchecked one a #dde4ea
                // stroke with dark text. The fill color has alpha 00, so it is fully transparent
                // in both cases.
                if(object.optBoolean("isCheck")) {
                    tagTv.setBackground(DrawableUtils.createStrokeDrawable(
                        groupAdapter.outer().getContext(),
                        lineWidth,
                        Color.parseColor("#00FFFFFF"),
                        Color.parseColor("#34cfff"),
                        2));

                    tagTv.setTextColor(Color.parseColor("#34cfff"));
                } else {
                    tagTv.setBackground(DrawableUtils.createStrokeDrawable(
                            groupAdapter.outer().getContext(),
                            lineWidth,
                            Color.parseColor("#00FFFFFF"),
                            Color.parseColor("#dde4ea"),
                            2));

                    tagTv.setTextColor(Color.parseColor("#282828"));
                }

                // A new listener is bound on every getView, so a recycled cell always toggles the
                // item currently shown in it.
                tagTv.setOnClickListener(new TagClickListener(this, object));

                return view;
            }

            /**
             * Holds the exact item object from the group's list, so flipping its flag changes
             * filterData without any lookup.
             */
            class TagClickListener implements View.OnClickListener {
                TagAdapter tagAdapter;
                JSONObject item;
                protected TagClickListener(TagAdapter adapter, JSONObject item) {
                    this.tagAdapter = adapter;
                    this.item = item;
                }

                @Override
                public void onClick(View v) {
                    try {
                        // A missing "isCheck" reads as false, so the first tap on an item checks
                        // it.
                        item.put("isCheck", !item.optBoolean("isCheck"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Changing a selection clears the dependent groups below it
                    switch (tagAdapter.position) {
                        // Group 3 has no case, so toggling a unit tag clears nothing.
                        case 0:
                            try {
                                // Putting null removes "list", so the group's grid becomes empty
                                // and its next header tap fetches it again with the new selection.
                                tagAdapter.groupAdapter.dataArray.optJSONObject(1).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(1).put("isOpen", false);

                                tagAdapter.groupAdapter.dataArray.optJSONObject(2).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(2).put("isOpen", false);

                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                tagAdapter.groupAdapter.dataArray.optJSONObject(2).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(2).put("isOpen", false);

                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.dataArray.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                    // Refers to the dialog's adapter field and redraws all four groups, which
                    // updates the header summaries and the cleared groups.
                    adapter.setData(filterData);
                }
            }
        }
    }

    /**
     * Null or empty text, such as an Error with no message, shows nothing. The confirm listener
     * does nothing, and no cancel listener is given.
     */
    protected void showMessage(String text) {
        if (text != null && text.length() > 0) {
            showMessageDialog(
                    text,
                    new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null
            );
        }
    }

    /**
     * The message box can only be closed through its buttons, not by back or an outside touch. Any
     * exception while building or showing it is printed and swallowed.
     */
    protected void showMessageDialog(String text, MsgDialog.ConfirmListener confirmListener, MsgDialog.CancelListener cancelListener) {


        try {

            MsgDialog dialog = new MsgDialog(getContext(), null, null, text);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            if (confirmListener != null) {
                dialog.setConfirmListener(confirmListener);
            }

            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.showCentered();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * whereItems is the JSON string produced by buildParams, for example "{}" when nothing is
     * checked.
     */
    public interface OnFilterConfirmListener {
        void onConfirm(String whereItems);
    }
}

/*
 * Runs a four-step cascading filter made of phase, subject, category and unit groups. Each group
 * is a JSON object in one array and holds a display name, an optional "list" of tags and an
 * "isOpen" flag. Phases load on start. Each later group loads only when its header is tapped while
 * its list is empty, using the ids checked in the group before it; onResult2 stores each reply and
 * opens the group. FilterGroupAdapter draws the rows and FilterTagClickListener edits the same
 * JSON. Confirm returns the checked ids and names as a JSON string in the "data" extra.
 */
package com.calberio.ai.vod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodSelectTagActivity extends BaseActivity implements View.OnClickListener {
    private ListView groupListView;
    private FilterGroupAdapter groupAdapter;
    /**
     * The four group objects created by initGroups, at index 0 phase through index 3 unit. The tag
     * classes reach this array through getGroups.
     */
    private JSONArray groups;

    /**
     * Routes each reply by task type to the group index it fills. An Error reply shows its message
     * and changes no group. A reply that is not a JSONObject changes nothing.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // Dialog id 1000 matches the showLoading(DIALOG_LOADING) in every load method, so the spinner closes
        // on both success and error.
        removeDialog(DIALOG_LOADING);
        // The spinner was already removed above, so a failed request leaves the group as it was
        // and the header can be tapped again to retry.
        if (obj instanceof Error) {
            openNoticeLink(((Error)obj).getMessage());
        } else {
            JSONObject data = null;
            if (obj instanceof JSONObject) {
                data = (JSONObject)obj;
            }
            if (data != null) {
                switch (taskType) {
                    case TaskType_Video_PhaseList:
                        setGroupList(data.optJSONArray("list"), 0);
                        break;
                    // The subject reply carries its array under "data", while the other three use
                    // "list". Reading the wrong key would store null and leave the group empty and
                    // closed.
                    case TaskType_Video_SubjectList:
                        setGroupList(data.optJSONArray("data"), 1);
                        break;
                    case TaskType_Video_CategoryList:
                        setGroupList(data.optJSONArray("list"), 2);
                        break;
                    case TaskType_Video_UnitList:
                        setGroupList(data.optJSONArray("list"), 3);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Back finishes without calling setResult, so the caller receives RESULT_CANCELED and no
        // data.
        Intent i;
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.confirm_btn) {
            // Built from whatever is checked when confirm is tapped. Groups that were never loaded
            // add no keys.
            String checked = getCheckedParams();
            i = new Intent();
            i.putExtra("data", checked);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_select_tag);
        initView();
        // Must run before loadPhases, because the phase reply writes into groups and calls
        // groupAdapter.setData, and both are created here.
        initGroups();
        loadPhases();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    /**
     * Returns a JSON string with comma-joined ids for each group and one comma-joined list of
     * names across all groups, with trailing commas stripped. A key is left out when nothing in
     * its group is checked, so no selection gives "{}". Example: phases id 3 "A" and id 5 "B" plus
     * subject id 9 "C" give phaseCodes "3,5", subjectIds "9" and checkString "A,B,C".
     */
    private String getCheckedParams() {
        String phaseIds = "";
        String subjectIds = "";
        String categoryIds = "";
        String unitIds = "";
        String checkedString = "";
        JSONObject result = new JSONObject();

        // Relies on initGroups having created all four objects. Only the "list" inside each may be
        // missing.
        JSONArray phases = groups.optJSONObject(0).optJSONArray("list");
        if (phases != null) {
            for (int i = 0; i < phases.length(); i++) {
                if (phases.optJSONObject(i).optBoolean("isCheck")) {
                    phaseIds += (phases.optJSONObject(i).optString("id") + ",");
                    checkedString += (phases.optJSONObject(i).optString("name") + ",");
                }
            }
        }

        JSONArray subjects = groups.optJSONObject(1).optJSONArray("list");
        if (subjects != null) {
            for (int i = 0; i < subjects.length(); i++) {
                if (subjects.optJSONObject(i).optBoolean("isCheck")) {
                    subjectIds += (subjects.optJSONObject(i).optString("id") + ",");
                    checkedString += (subjects.optJSONObject(i).optString("name") + ",");
                }
            }
        }

        JSONArray categories = groups.optJSONObject(2).optJSONArray("list");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                if (categories.optJSONObject(i).optBoolean("isCheck")) {
                    categoryIds += (categories.optJSONObject(i).optString("id") + ",");
                    checkedString += (categories.optJSONObject(i).optString("name") + ",");
                }
            }
        }

        JSONArray units = groups.optJSONObject(3).optJSONArray("list");
        if (units != null) {
            for (int i = 0; i < units.length(); i++) {
                if (units.optJSONObject(i).optBoolean("isCheck")) {
                    unitIds += (units.optJSONObject(i).optString("id") + ",");
                    checkedString += (units.optJSONObject(i).optString("name") + ",");
                }
            }
        }

        try {
            // Every non-empty string ends in a comma, so cutting one character removes just that
            // separator. Example: "3,5," becomes "3,5".
            if (!TextUtils.isEmpty(checkedString)) result.put("checkString", checkedString.substring(0, checkedString.length() - 1));
            if (!TextUtils.isEmpty(phaseIds)) result.put("phaseCodes", phaseIds.substring(0, phaseIds.length() - 1));
            if (!TextUtils.isEmpty(subjectIds)) result.put("subjectIds", subjectIds.substring(0, subjectIds.length() - 1));
            if (!TextUtils.isEmpty(categoryIds)) result.put("categoryIds", categoryIds.substring(0, categoryIds.length() - 1));
            if (!TextUtils.isEmpty(unitIds)) result.put("unitIds", unitIds.substring(0, unitIds.length() - 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The caller receives this text, not the JSONObject, through the "data" extra.
        return result.toString();
    }

    /**
     * Creates the four group objects in a fixed order and then attaches the adapter. Every
     * index-based switch in this file and in FilterTagClickListener relies on this order. No group
     * has a list or isOpen yet, so every row first shows collapsed with its prompt text.
     */
    private void initGroups() {
        groups = new JSONArray();
        for (int i = 0; i < 4; i++) {
            JSONObject item = new JSONObject();
            try {
                switch (i) {
                    case 0:
                        item.put("name", getString(R.string.vod_form));
                        break;
                    case 1:
                        item.put("name", getString(R.string.vod_subject));
                        break;
                    case 2:
                        item.put("name", getString(R.string.vod_category));
                        break;
                    case 3:
                        item.put("name", getString(R.string.vod_unit));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            groups.put(item);
        }
        groupListView = (ListView)findViewById(R.id.listView);
        groupAdapter = new FilterGroupAdapter(this);
        groupListView.setAdapter(groupAdapter);
        // Binds the group array once here; setGroupList and the tag click rebind the same array
        // after each change.
        groupAdapter.setData(groups);
    }

    /**
     * Phases need no earlier selection, so they are requested at start. The reply fills group 0 in
     * onResult2.
     */
    private void loadPhases() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createVideoPhaseListParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * phaseId is the comma-joined list of checked phase ids, for example "3,5". It is sent
     * together with the school code held by RequestParams.
     */
    private void loadSubjects(String phaseId) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildVideoSubjectListParams(phaseId, RequestParams.getInstance(this).getSchoolCode());
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * subjectId is the comma-joined list of subject ids checked in group 1.
     */
    private void loadCategories(String subjectId) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildVideoCategoryListParams(subjectId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * categoryId is the comma-joined list of category ids checked in group 2.
     */
    private void loadUnits(String categoryId) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildVideoUnitListParams(categoryId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Stores the fetched array in the given group, opens that group only when the array has items,
     * then rebinds so the grid appears. A null array removes the "list" key. An empty or null
     * reply leaves isOpen unchanged, which is false after a cascade clear. The next header tap
     * then requests the group again, because the header treats an empty list the same as a missing
     * one.
     */
    private void setGroupList(JSONArray list, int group) {
        try {
            if (group == 0) {
                groups.optJSONObject(0).put("list", list);
                // Opening happens only here or by a header tap. A successful load therefore
                // expands its group without a second tap.
                if (list != null && list.length() > 0) groups.optJSONObject(0).put("isOpen", true);
            }
            if (group == 1) {
                groups.optJSONObject(1).put("list", list);
                if (list != null && list.length() > 0) groups.optJSONObject(1).put("isOpen", true);
            }
            if (group == 2) {
                groups.optJSONObject(2).put("list", list);
                if (list != null && list.length() > 0) groups.optJSONObject(2).put("isOpen", true);
            }
            if (group == 3) {
                groups.optJSONObject(3).put("list", list);
                if (list != null && list.length() > 0) groups.optJSONObject(3).put("isOpen", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        groupAdapter.setData(groups);
    }

    // Accessors used by the tag list classes of this package.
    static JSONArray getGroups(VodSelectTagActivity activity) {
        return activity.groups;
    }

    static FilterGroupAdapter getGroupAdapter(VodSelectTagActivity activity) {
        return activity.groupAdapter;
    }

    /**
     * Row adapter for the four groups, reading the inherited dataArray that setData fills. Each
     * row shows the group name, either a summary of the checked tag names or a red prompt, and a
     * grid of tags that is visible only while isOpen is true.
     */
    class FilterGroupAdapter extends BaseAdapter {

        /**
         * Outer activity, exposed for FilterTagAdapter and FilterTagClickListener, which need its
         * context, its groups and this adapter.
         */
        final VodSelectTagActivity activity = VodSelectTagActivity.this;

        public FilterGroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(VodSelectTagActivity.this.context).inflate(R.layout.item_vod_filter, null);
            }
            // The same JSONObject stored in the activity's groups. Toggling isOpen on it below is
            // seen on the next bind.
            final JSONObject groupItem = dataArray.optJSONObject(position);
            ImageView arrow = (ImageView)view.findViewById(R.id.arrow_img);
            TextView tagTv = (TextView)view.findViewById(R.id.tag_tv);
            TextView nameTv = (TextView)view.findViewById(R.id.name_tv);
            nameTv.setText(groupItem.optString("name"));
            GridView gridView = (GridView)view.findViewById(R.id.gridView);
            // Comma-joined names of the checked tags, for example "A,B". When it stays empty, the
            // prompt for this position is shown instead.
            String checkedTag = "";
            final JSONArray list = groupItem.optJSONArray("list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    if (list.optJSONObject(i).optBoolean("isCheck")) {
                        checkedTag += (list.optJSONObject(i).optString("name") + ",");
                    }
                }
            }
            if (!TextUtils.isEmpty(checkedTag)) {
                tagTv.setTextColor(Color.parseColor("#db8526"));
                tagTv.setText(checkedTag.substring(0, checkedTag.length() - 1));
            } else {
                tagTv.setTextColor(Color.RED);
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
            // isOpen drives both the arrow image and whether the tag grid takes up space.
            if (groupItem.optBoolean("isOpen")) {
                arrow.setImageResource(R.drawable.arrow_down_b);
                gridView.setVisibility(View.VISIBLE);
            } else {
                arrow.setImageResource(R.drawable.arrow_right_b);
                gridView.setVisibility(View.GONE);
            }
            // A new tag adapter on each bind keeps the grid tied to this row's current list and
            // index. A null list gives no cells.
            gridView.setAdapter(new FilterTagAdapter(this, list, position));
            // Header tap: group 0 always toggles, because phases load at start. Groups 1 to 3
            // toggle when they already hold tags. Otherwise they load from the ids checked in the
            // group above, or show that group's tip when nothing above is checked.
            view.findViewById(R.id.top_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (position) {
                        case 0:
                            try {
                                groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                            break;
                        case 1: {
                            if (list == null || list.length() == 0) {
                                String phaseId = "";
                                // Reads the phase ids checked in group 0. Groups 2 and 3 repeat
                                // this pattern with the group directly above them.
                                JSONArray phases = dataArray.optJSONObject(0).optJSONArray("list");
                                if (phases != null) {
                                    for (int i = 0; i < phases.length(); i++) {
                                        if (phases.optJSONObject(i).optBoolean("isCheck")) {
                                            phaseId += (phases.optJSONObject(i).optString("id") + ",");
                                        }
                                    }
                                    // Example: phases 3 and 5 checked build "3,5," and call
                                    // loadSubjects("3,5"). With none checked the string stays
                                    // empty and the phase tip is shown.
                                    if (!TextUtils.isEmpty(phaseId)) {
                                        loadSubjects(phaseId.substring(0, phaseId.length() - 1));
                                    } else {
                                        openNoticeLink(getString(R.string.vod_select_form_tip));
                                    }
                                } else {
                                    // Phases never arrived, so there is nothing above to choose
                                    // from.
                                    openNoticeLink(getString(R.string.vod_select_form_tip));
                                }
                            } else {
                                try {
                                    // The list is already loaded, so the tap only expands or
                                    // collapses the row. notifyDataSetChanged rebinds the rows
                                    // with the new flag.
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                        case 2: {
                            if (list == null || list.length() == 0) {
                                String subjectId = "";
                                JSONArray subjects = dataArray.optJSONObject(1).optJSONArray("list");
                                if (subjects != null) {
                                    for (int i = 0; i < subjects.length(); i++) {
                                        if (subjects.optJSONObject(i).optBoolean("isCheck")) {
                                            subjectId += (subjects.optJSONObject(i).optString("id") + ",");
                                        }
                                    }
                                    if (!TextUtils.isEmpty(subjectId)) {
                                        // The categories reply is stored into group 2 by onResult2
                                        // and opens it when it has items.
                                        loadCategories(subjectId.substring(0, subjectId.length() - 1));
                                    } else {
                                        openNoticeLink(getString(R.string.vod_select_subject_tip));
                                    }
                                } else {
                                    openNoticeLink(getString(R.string.vod_select_subject_tip));
                                }
                            } else {
                                try {
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                        case 3: {
                            if (list == null || list.length() == 0) {
                                String categoryId = "";
                                JSONArray categories = dataArray.optJSONObject(2).optJSONArray("list");
                                if (categories != null) {
                                    for (int i = 0; i < categories.length(); i++) {
                                        if (categories.optJSONObject(i).optBoolean("isCheck")) {
                                            categoryId += (categories.optJSONObject(i).optString("id") + ",");
                                        }
                                    }
                                    if (!TextUtils.isEmpty(categoryId)) {
                                        // The units reply is stored into group 3, which is the
                                        // last group, so no tap in it clears anything.
                                        loadUnits(categoryId.substring(0, categoryId.length() - 1));
                                    } else {
                                        openNoticeLink(getString(R.string.vod_select_category_tip));
                                    }
                                } else {
                                    openNoticeLink(getString(R.string.vod_select_category_tip));
                                }
                            } else {
                                try {
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            });
            return view;
        }
    }
}

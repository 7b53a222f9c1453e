/*
 * Shows the classes and groups of the selected school year in a four-column grid and lets the user
 * open history, settings or comment creation for one of them. Year data comes from
 * CommentBankCache. The previous and next buttons move yearPosition, write the new year back to
 * the cache and reload both the grid list and the full list that feeds the two-level class picker.
 * Choosing add from an item's menu, or an entry in the picker, records the class or group id and
 * requests its comment configuration. The subject picker opened for the reply then starts
 * CommentBankAddActivity. Every reply arrives in onResult2, keyed by task type.
 */
package com.calberio.ai.commentbank.teacher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.CommentBankAddActivity;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.CommentBankClassHistoryActivity;
import com.calberio.ai.commentbank.CommentBankSettingActvity;
import com.calberio.ai.commentbank.adapter.ClassGroupAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;

public class CommentBankGroupActivity extends BaseActivity {

    private YCRefreshView recyclerView;
    private ClassGroupAdapter adapter;

    private TextView yearTv;
    private TextView lastYearTv;
    private TextView nextYearTv;

    //批量评语配置按钮
    private ImageView settingBtn;

    /**
     * yearList and currentYear are taken from the shared cache. yearPosition indexes yearList and
     * is kept between 0 and length - 1 by the year buttons.
     */
    private JSONArray yearList;
    private JSONObject currentYear;
    private int yearPosition;

    /**
     * At most one of groupsId and classId is non-empty after loadClassDetail; showSubjectPicker
     * passes both on.
     */
    private String groupsId;
    private String classId;

    private TextView selectTv;

    /**
     * The full class and group list from the ALL reply, kept for the picker. It is null until that
     * reply arrives, and the picker does nothing until then.
     */
    private JSONObject classListAll;

    // 是否为批量评语配置
    private boolean batchSaveCommentConfig;

    private void readIntentExtras(){
        this.yearList = CommentBankCache.yearList;
        this.currentYear = CommentBankCache.currentYear;
        // yearPosition defaults to 0, the first entry of yearList, when the caller sends no
        // position.
        yearPosition = getIntent().getIntExtra("yearPosition", 0);
        batchSaveCommentConfig = getIntent().getBooleanExtra("batchSaveCommentConfig", false);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);


        adapter = new ClassGroupAdapter(context);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Grid cells take one of the four columns, so four classes share a row. Title rows
                // and any other type span all four, and if the type lookup throws, the item also
                // falls back to full width.
                try {
                    int itemViewType = adapter.getItemViewType(position);
                    if (itemViewType == ClassGroupAdapter.TYPE_GRID) {
                        return 1;
                    }
                } catch (Exception e) {
                }
                return 4;
            }
        });


        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassGroups();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked row's JSON object is handed to the menu for that class or group.
                JSONObject obj = adapter.getAllData().get(position);
                showItemMenu(obj);
            }
        });
    }

    private void loadClassDetail( JSONObject obj ){
        showLoading(DIALOG_LOADING);

        // Type 3 marks a group and anything else is treated as a class. The other id is blanked so
        // the config request, and later the add screen, carry only the one that was clicked; the
        // reply is handled in onResult2.
        if(obj.optInt("type") == 3){
            //点击群组
            this.groupsId = obj.optString("id");
            this.classId = "";
        }else{
            //点击班级
            this.classId = obj.optString("id");
            this.groupsId = "";
        }


        HashMap<String, Object> params = RequestParams.buildCommentConfigParams(classId, groupsId, 1);
        RequestParams.getInstance(CommentBankGroupActivity.this).startTask(params, CommentBankGroupActivity.this);
    }

    /*
    加载班级数据
     */
    private void loadClassGroups(){
        // The spinner is started here because the year buttons also call this, not only a pull
        // gesture; onResult2 clears it.
        recyclerView.setRefreshing(true);
        HashMap<String, Object> params = RequestParams.commentbankClassListParams(getYearId());
        RequestParams.getInstance(context).startTask(params, this);
    }

    private void loadInitialData(){
        showLoading(DIALOG_LOADING);
        // Fetches the full list used by the picker, showing the loading dialog instead of the
        // spinner. Like loadClassGroups it reads getYearId, so currentYear must be updated first.
        HashMap<String, Object> params = RequestParams.buildCommentbankClassListParams(getYearId());
        RequestParams.getInstance(context).startTask(params, this);
    }

    /** The id of the year shown, whose classes and groups the grid and the picker list. */
    private String getYearId(){
        return currentYear != null ? currentYear.optString("id") : "";
    }

    /**
     * With isFirst true, the year flagged hasCurrentYear == 1 is chosen, and index 0 is used only
     * if currentYear is still null. The loop does not stop at a match, so with flags on indexes 1
     * and 3 the year at 3 wins. With false, yearList[yearPosition] is taken. If yearList is null,
     * the cached currentYear is kept. All shown callers pass false.
     */
    private void updateYearDisplay( boolean isFirst ){
        if(yearList != null ){
            if(isFirst){
                //根据获得的数据确定当前应该选中的年份
                for( int i = 0; i < yearList.length(); i++ ){
                    JSONObject jsonObj = yearList.optJSONObject(i);
                    if(jsonObj.optInt("hasCurrentYear") == 1){
                        currentYear = yearList.optJSONObject(i);
                        yearPosition = i;
                    }
                }
                if(currentYear == null){
                    //没有找到合适的当前年份
                    currentYear = yearList.optJSONObject(0);
                    yearPosition = 0;
                }
            }else{
                currentYear = yearList.optJSONObject(yearPosition);
            }
        }

        if( currentYear != null ){
            // 存入全局缓存
            CommentBankCache.currentYear = currentYear;
            yearTv.setText(currentYear.optString("start_year") +" - "+ currentYear.optString("end_year"));
        }
    }

    private void showGroupPicker(){
        if(classListAll == null){
            return;
        }

        // First picker level: each grade in order, then one extra entry whose class_list is
        // groupsList, so groups appear as the last first-level choice.
        final JSONArray array = new JSONArray();

        JSONArray gradeList = classListAll.optJSONArray("gradeList");
        if(gradeList != null){
            for( int i = 0; i < gradeList.length(); i++ ){
                JSONObject jsonObject = gradeList.optJSONObject(i);
                array.put(jsonObject);
            }
        }
        try {
            //处理群组
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("name", "群組");
            jsonObject1.put("class_list", classListAll.optJSONArray("groupsList"));
            array.put(jsonObject1);
        }catch ( Exception e ){

        }

        // options1 picks the grade or the groups entry, and options2 picks the item within its
        // class_list, matching the label order built below. A missing class_list or item ends in a
        // NullPointerException that is caught here.
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, ( options1, options2, options3, v )->{
            //返回的分别是三个级别的选中位置
            try {
                JSONObject jsonObject = array.optJSONObject(options1);
                JSONArray classList = jsonObject.optJSONArray("class_list");
                JSONObject jsonObject1 = classList.optJSONObject(options2);
                loadClassDetail(jsonObject1);
            }catch ( NullPointerException e ){
                //NULL OBJEECT
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> options1 = new ArrayList();
        List<List<String>> options2 = new ArrayList<>();

        for( int i = 0; i < array.length(); i++ ){
            JSONObject classObj = array.optJSONObject(i);
            options1.add(classObj.optString("name"));


            //处理 2 级栏目
            JSONArray classList2 = array.optJSONObject(i).optJSONArray("class_list");
            // A level without class_list adds an empty second-level list.
            if(classList2 != null){
                List<String> options1_1 = new ArrayList();
                for( int j = 0; j < classList2.length(); j++ ){
                    options1_1.add(classList2.optJSONObject(j).optString("name"));
                }

                options2.add(options1_1);
            }else{
                options2.add(new ArrayList<>());
            }


        }

        // options2 holds one list per options1 entry, including empty ones, so the two levels stay
        // aligned by index.
        pickerView.setPicker(options1, options2);
        pickerView.show();
    }

    /**
     * Opens a bottom menu for one class or group; every choice closes the dialog after acting.
     */
    private void showItemMenu( JSONObject obj ){
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_commentbank_groups_menu);

        dialog.setItemSelectListener(( id )->{
            if(id == R.id.dialog_history){
                //准备跳转到历史记录界面
                Intent intent = new Intent(context, CommentBankClassHistoryActivity.class);
                // The history screen gets the item as JSON text plus the current yearPosition.
                intent.putExtra("data", obj.toString());
                intent.putExtra("yearPosition", yearPosition);
                startActivity(intent);
            }else if( id == R.id.dialog_add ){
                loadClassDetail(obj);
            }else if( id == R.id.dialog_setting ){
                Intent intent = new Intent(context, CommentBankSettingActvity.class);

                // A group opens settings with its own id, and a class opens them with its groupsId
                // field.
                if( obj.optInt("type") == 3 ){
                    //点击的是群组
                    intent.putExtra("id", obj.optString("id"));
                }else{
                    //点击的是班级
                    intent.putExtra("id", obj.optString("groupsId"));
                }
                startActivity(intent);
            }
            dialog.dismiss();
        });

        dialog.show();
    }


    /**
     * Lists the subjects from the config reply plus a trailing other entry with id 0, so the
     * picker always has at least one choice. For example, two subjects give three options, and
     * index 2 is other. The choice starts CommentBankAddActivity with the classId and groupsId set
     * by the loadClassDetail call that led here.
     */
    private void showSubjectPicker( JSONArray subjectList ){
        if(subjectList == null){
            subjectList = new JSONArray();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",0);
            jsonObject.put("name",getString(R.string.cb_other));
            //将“其他”科目放入后面
            subjectList.put(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        final JSONArray finSubjectList = subjectList;
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, ( options1, options2, options3, v )->{
            Intent intent = new Intent(context, CommentBankAddActivity.class);
            intent.putExtra("pageType", CommentBankAddActivity.PAGE_TYPE_SUBJECT);
            intent.putExtra("classId", classId);
            intent.putExtra("groupsId", groupsId);
            // options1 indexes finSubjectList, the same array the labels come from, so the chosen
            // subject object is passed on as JSON text.
            intent.putExtra("subjectObj",finSubjectList.optJSONObject(options1).toString());
            startActivity(intent);
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .setTitleText(getString(R.string.commentbank_tip18)).build();
        List<String> options1 = new ArrayList();
        for( int i = 0; i < subjectList.length(); i++ ){
            JSONObject obj = subjectList.optJSONObject(i);
            options1.add(obj.optString("name"));
        }

        pickerView.setPicker(options1);
        pickerView.show();
    }


    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingBtn = findViewById(R.id.setting_btn);
        // The batch settings button is wired and shown only in batch mode; otherwise it keeps the
        // visibility from the layout.
        if(batchSaveCommentConfig){
            settingBtn.setVisibility(View.VISIBLE);

            settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommentBankSettingActvity.class);
                    intent.putExtra("is_all", true);
                    startActivity(intent);
                }
            });
        }
        yearTv = findViewById(R.id.year_tv);
        lastYearTv = findViewById(R.id.last_tv);
        nextYearTv = findViewById(R.id.next_tv);

        nextYearTv.setOnClickListener((view) ->{

            // next moves toward index 0 and stops there. For example, with three years at position
            // 1, next moves to 0 and a second next does nothing.
            if(yearPosition == 0){
                return;
            }

            yearPosition--;
            // currentYear is updated before reloading, because both requests read the year id
            // through getYearId.
            updateYearDisplay(false);
            loadClassGroups();
            loadInitialData();
        });
        lastYearTv.setOnClickListener((view) -> {

            if(yearList == null ){
                return;
            }

            // last moves toward the end of yearList and stops at the last index, for example
            // position 2 of a three-year list.
            if(yearPosition >= yearList.length()-1){
                return;
            }

            yearPosition++;
            updateYearDisplay(false);
            loadClassGroups();
            loadInitialData();
        });


        selectTv = findViewById(R.id.select_tv);
        selectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupPicker();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //沉浸式
        setContentView(R.layout.activity_commentbank_group);
        loadingLight = true;
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));

        // readIntentExtras must run first so yearList and yearPosition exist. initView assigns
        // yearTv, which updateYearDisplay writes, and initRecyclerView must run before
        // startRefresh.
        readIntentExtras();
        initView();
        initRecyclerView();

        // Uses the passed yearPosition rather than the hasCurrentYear flag.
        updateYearDisplay(false);
        recyclerView.startRefresh();

        // Fetches the picker's full list separately from the grid list.
        loadInitialData();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // The spinner and dialog are cleared for every reply, whichever request it answers.
        recyclerView.setRefreshing(false);

        removeDialog(DIALOG_LOADING);
        if (obj != null) {
            if (obj instanceof Error) {
                showMessageDialog(((Error) obj).getMessage(), null, null);
                return;
            }
            JSONObject jsonObject = null;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            }
            if (jsonObject != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Class_List_ALL: {
                        // Stored whole; showGroupPicker reads gradeList and groupsList from it.
                        classListAll = jsonObject;
                    }
                    break;
                    case TaskType_Commentbank_Class_List: {
                        try {
                            // Flattens the reply into grid rows: a my-classes title (show_type 2),
                            // every class of every grade (show_type 1, isClass true), a my-groups
                            // title, then every group (show_type 1, isClass false). For example,
                            // grades with 3 and 2 classes plus one group make 1 + 5 + 1 + 1 = 8
                            // rows.
                            List<JSONObject> jsonObjects = new ArrayList<>();

                            JSONObject titleObj = new JSONObject();
                            titleObj.put("show_type", 2);
                            titleObj.put("title",getString(R.string.cb_my_class));
                            jsonObjects.add(titleObj);
                            JSONArray gradeList = jsonObject.optJSONArray("gradeList");
                            if( gradeList != null ){
                                for( int i = 0; i < gradeList.length(); i++ ){
                                    JSONObject gradeObj = gradeList.optJSONObject(i);
                                    if( gradeObj != null ){
                                        JSONArray classList = gradeObj.optJSONArray("class_list");
                                        if( classList != null ){
                                            for( int j = 0; j < classList.length(); j++ ){
                                                JSONObject classObj = classList.optJSONObject(j);
                                                // The flags are written into the reply's own
                                                // objects, and those same objects are handed to the
                                                // adapter.
                                                classObj.put("show_type", 1);
                                                classObj.put("isClass", true);
                                                jsonObjects.add(classObj);
                                            }
                                        }
                                    }
                                }
                            }


                            JSONObject group_title = new JSONObject();
                            group_title.put("show_type", 2);
                            group_title.put("title",getString(R.string.cb_my_group));
                            jsonObjects.add(group_title);

                            JSONArray groupsList = jsonObject.optJSONArray("groupsList");
                            if( groupsList != null ){
                                for( int i = 0; i < groupsList.length(); i++ ){
                                    JSONObject gradeObj = groupsList.optJSONObject(i);
                                    gradeObj.put("show_type", 1);
                                    gradeObj.put("isClass", false);
                                    jsonObjects.add(gradeObj);
                                }
                            }



                            // The old rows are cleared only after the whole list is built. If
                            // anything above throws, the exception is swallowed and the grid keeps
                            // its previous rows.
                            adapter.clear();
                            adapter.addAll(jsonObjects);

                        }catch ( Exception e ){
                            
                        }
                    }
                    break;
                    case TaskType_Commentbank_Comment_Config: {
                        // The subject list may be null here; the picker replaces null with an
                        // empty array before appending the other entry.
                        JSONArray subjectList = jsonObject.optJSONArray("subjectList");

                        showSubjectPicker(subjectList);
                    }
                    break;
                }
            }
        }
    }
}

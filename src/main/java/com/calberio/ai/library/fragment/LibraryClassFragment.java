/*
 * Lets the user browse library books through a two-level classification and pages through the
 * books that match. The first classification reply fills the top-level list (childTags, shown in
 * parentTagTv). Each later reply answers a top-level choice and fills the second-level list
 * (parentTags, shown in childTagTv). Every picker choice ends in a list refresh, and loadBookPage
 * queries by parentId, which falls back to childId when the second level is "all". All network
 * replies arrive in onResult2, which routes on the task type and on the firstLoad flag.
 */
package com.calberio.ai.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.library.LibSearchActivity;
import com.calberio.ai.library.adapter.ClassAdapter;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;
import com.utils.widget.DrawableUtils;
import com.model.ApiTask;
import com.model.RequestParams;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//按分类浏览书籍
public class LibraryClassFragment extends BaseFragment implements View.OnClickListener{

    private FullListView listView;
    private ClassAdapter classAdapter;
    private TextView nullTv;
    /**
     * parentTagTv shows and opens the top-level choice (childTags), while childTagTv shows and
     * opens the second-level choice (parentTags), so each label pairs with the list of the
     * opposite name.
     */
    private TextView parentTagTv,childTagTv;
    // 二级分类
    private JSONArray parentTags;
    /**
     * Id sent by loadBookPage. An empty second-level id is always replaced by childId, so this is
     * empty only when both levels are "all".
     */
    private String parentId;
    // 一级分类
    private JSONArray childTags;
    /**
     * Top-level id sent with the classification request. It is null on the first request because
     * nothing has set it yet, and fillChildTags then resets it to an empty string meaning all.
     */
    private String childId;

    /**
     * page is the 1-based book page to request. onLoadMore raises it before the request, and
     * onResult2 lowers it again if that load-more fails.
     */
    int page = 1;
    int pageSize = 10;
    /**
     * True when the pending book reply should replace bookRecords, false when it should be
     * appended to them.
     */
    boolean refreshing;
    /**
     * Rows gathered across every page loaded so far, handed to classAdapter wrapped in a single
     * section.
     */
    private JSONArray bookRecords;
    //首次加载的是一级分类标签
    private boolean firstLoad = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are built before the classification request because the reply handler writes into
        // parentTagTv, childTagTv and listView.
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_class, null);
        initView();
        loadClassifications();
    }

    /**
     * Rebuilds the second-level list as an "all" entry with an empty id, followed by records, then
     * selects that entry. Because its id is empty, parentId always ends up equal to childId here.
     * Passing null yields a list holding only "all".
     */
    private void fillParentTags(JSONArray records){
        parentTags = new JSONArray();
        try {
            JSONObject allObj = new JSONObject();
            allObj.put("name", getString(R.string.lib_all));
            allObj.put("id", "");
            //everything
            parentTags.put(allObj);
            if(records!=null){
                for (int i = 0; i < records.length(); i++) {
                    parentTags.put(records.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //二级分类 设置默认selection
        childTagTv.setText(parentTags.optJSONObject(0).optString("name"));
        parentId = parentTags.optJSONObject(0).optString("id");
        if(TextUtils.isEmpty(parentId)){
            //二级分类为全部时 parentId 用一级分类的 childId
            parentId = childId;
        }
    }

    /**
     * Rebuilds the top-level list the same way, with "all" first. It then resets both ids and
     * collapses the second level to just "all", so books are first queried with an empty parentId.
     */
    private void fillChildTags(JSONArray records){
        childTags = new JSONArray();
        try {
            JSONObject allObj = new JSONObject();
            allObj.put("name", getString(R.string.lib_all));
            allObj.put("id", "");
            //everything
            childTags.put(allObj);
            if(records!=null){
                for (int i = 0; i < records.length(); i++) {
                    childTags.put(records.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //一级分类  设置默认selection
        parentTagTv.setText(childTags.optJSONObject(0).optString("name"));
        // Clearing childId before fillParentTags matters, because that method copies childId into
        // parentId.
        childId = "";
        parentId = "";
        fillParentTags(null);
    }
    private void initListView(){
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onPositionChanged(int position) {

            }
            // Refresh restarts at page 1 and marks the reply to replace, not extend, the book
            // list.
            @Override
            public void onRefresh() {
                //refresh
                page = 1;
                refreshing = true;
                loadBookPage();
            }

            // Load more advances the page first, and a failed reply undoes this in onResult2.
            @Override
            public void onLoadMore() {
                //loadmore
                page++;
                refreshing = false;
                loadBookPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        //adapter
        classAdapter = new ClassAdapter(activity);
        listView.setAdapter(classAdapter);
    }

    /**
     * Neither view takes text here: the field and the button both just open LibSearchActivity,
     * drawn on rounded backgrounds.
     */
    private void initSearchViews(){
        TextView searchEdit = rootView.findViewById(R.id.search_edit);
        Drawable drawable = DrawableUtils.createRoundedDrawable(activity,Color.parseColor("#10555555"),99-79);
        searchEdit.setBackground(drawable);
        searchEdit.setOnClickListener(v->{
            startActivity(new Intent(activity, LibSearchActivity.class));
        });
        TextView searchBtn = rootView.findViewById(R.id.search_btn);
        Drawable drawable2 = DrawableUtils.createRoundedDrawable(activity,Color.WHITE,99-79);
        searchBtn.setBackground(drawable2);
        searchBtn.setOnClickListener(v->{
            //搜索
            startActivity(new Intent(activity, LibSearchActivity.class));
        });
    }

    /**
     * Asks for the classifications under childId as a single page of up to 1000 entries. onResult2
     * tells this reply apart from a book page by its task type.
     */
    private void loadClassifications(){
        // Dialog 1000 is removed by removeDialogById in onResult2, on success and on error.
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.libraryClassificationPageListParams(childId, 1, 1000);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Relies on page and refreshing having been set by the list callbacks before it is called.
     */
    private void loadBookPage(){
        HashMap<String, Object> params = RequestParams.buildLibraryPageByClassificationParams(parentId, "", page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void showParentPicker(){
        // Returns silently until a classification reply has built parentTags.
        if(parentTags==null){
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject record = parentTags.optJSONObject(options1);
                childTagTv.setText(record.optString("name"));
                parentId = record.optString("id");
                // Choosing "all" at the second level falls back to the top-level id. For example,
                // with top-level id 12 chosen and the second level set to "all", books are queried
                // with 12.
                if(TextUtils.isEmpty(parentId)){
                    parentId = childId;
                }
                listView.startRefresh();
            }
        })
                .setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//提交按钮
                .build();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < parentTags.length(); i++) {
            items.add(parentTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    private void showChildPicker(){
        // Returns silently until the first classification reply has built childTags.
        if(childTags==null){
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject record = childTags.optJSONObject(options1);
                parentTagTv.setText(record.optString("name"));
                childId = record.optString("id");
                // Choosing "all" needs no request: the second level collapses locally and the
                // books reload at once. Any other id fetches its second-level classifications.
                // firstLoad is already false by then, so that reply fills parentTags and refreshes
                // the books.
                if(TextUtils.isEmpty(childId)){
                    fillParentTags(null);
                    listView.startRefresh();
                }else{
                    loadClassifications();
                }
            }
        })
                .setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//提交按钮
                .build();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < childTags.length(); i++) {
            items.add(childTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    private void initView(){
        nullTv = rootView.findViewById(R.id.null_tv);
        parentTagTv = rootView.findViewById(R.id.parent_tag_tv);
        parentTagTv.setOnClickListener(this);
        childTagTv = rootView.findViewById(R.id.child_tag_tv);
        childTagTv.setOnClickListener(this);
        initSearchViews();
        initListView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        // Handles replies to both request types. The loading dialog and the list's loading state
        // are cleared on every reply, whether it is an error or not.
        super.onResult2(taskType, object);
        if(activity!=null){
            removeDialogById(BaseActivity.DIALOG_LOADING);
            listView.finishLoading();
            //err
            if(object instanceof Error){
                // Only a failed load-more is rolled back. For example, page goes from 2 to 3, the
                // load fails, and page returns to 2, so the next load-more asks for 3 again. A
                // failed refresh keeps page at 1.
                if (taskType == ApiTask.TaskType.TaskType_Library_Page_By_Classification && !refreshing) page--;
                Error error = (Error) object;
                showMessage(error.getMessage());
                return;
            }
            JSONObject jsonObj = null;
            if(object instanceof JSONObject){
                jsonObj = (JSONObject) object;
            }
            // Replies that are neither an Error nor a JSONObject are ignored.
            if(jsonObj==null){
                return;
            }
            switch (taskType) {
                case TaskType_Library_Classification_Page_List:
                    // Only the very first classification reply describes the top level; every
                    // later one answers a top-level choice and so fills the second level.
                    if(firstLoad){
                        firstLoad = false;
                        JSONArray records = jsonObj.optJSONArray("records");
                        fillChildTags(records);
                    }else{
                        JSONArray records = jsonObj.optJSONArray("records");
                        fillParentTags(records);
                    }
                    // Either way the book list is reloaded for the new selection.
                    listView.startRefresh();
                    break;
                case TaskType_Library_Page_By_Classification:
                    //更新book list
                    JSONArray recordJsons = jsonObj.optJSONArray("records");
                    if(refreshing){
                        bookRecords = recordJsons;
                    }else{
                        bookRecords = CommonUtils.mergeJsonArrays(bookRecords, recordJsons);
                    }
                    // More pages are offered only when a full page came back. With pageSize 10, a
                    // reply of 10 rows keeps load-more on, while 7 rows or none turns it off. A
                    // last page of exactly 10 rows leaves it on until the next reply comes back
                    // short.
                    if((recordJsons!=null && recordJsons.length() == pageSize)){
                        listView.setRemoreable(true);
                    }else{
                        listView.setRemoreable(false);
                    }
                    // The empty text depends on all rows gathered so far, not just this page.
                    if ((bookRecords == null || bookRecords.length()==0)) {
                        nullTv.setVisibility(View.VISIBLE);
                    }else{
                        nullTv.setVisibility(View.GONE);
                    }
                    // The adapter takes a list of sections, and all books go into one section
                    // under the items key.
                    JSONArray items = new JSONArray();
                    try {
                        items.put(new JSONObject().put("items",bookRecords));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    classAdapter.setData(items);
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Each label opens the picker for the list it displays: parentTagTv the top level,
        // childTagTv the second level.
        switch (v.getId()) {
            case R.id.parent_tag_tv:
                showChildPicker();
                break;
            case R.id.child_tag_tv:
                showParentPicker();

                break;
        }
    }
}

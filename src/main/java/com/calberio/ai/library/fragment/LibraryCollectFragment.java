/*
 * Shows the user's favorite library books in one paged grid, filtered by a two-level
 * classification picker. On creation it requests the classification list; the first response fills
 * the parent picker, and later responses, which come after a parent is picked, fill the child
 * picker. Each filter change calls startRefresh on the list; the list's onRefresh callback
 * requests page 1 of favorites for classId, and onLoadMore requests the next page. Both request
 * kinds answer through onResult2, where firstLoad and isRefresh decide how each response is
 * applied.
 */
package com.calberio.ai.library.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.library.adapter.BookGridAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryCollectFragment extends BaseFragment implements View.OnClickListener {
    private TextView emptyView;
    private FullListView listView;
    private BookGridAdapter adapter;

    /**
     * Top-level classifications, always led by an "All" entry with an empty id at index 0,
     * followed by the server records.
     */
    private JSONArray parentTags;
    private TextView parentTagView;
    /**
     * Child classifications of the chosen parent, also led by an "All" entry with an empty id; it
     * stays null until the first classification response arrives, which keeps the child picker
     * from opening.
     */
    private JSONArray classTags;
    private TextView childTagView;

    /**
     * Id of the chosen parent classification, empty for "All"; it is the parent filter for the
     * child-list request and the fallback for classId when the child "All" is picked.
     */
    private String defaultClassId;
    /**
     * Filter sent with favorite page requests: the chosen child id, or defaultClassId when the
     * child is "All". Example: parent 12 with child "All" sends 12; picking child 30 then sends
     * 30.
     */
    private String classId;

    /**
     * 1-based favorites page; onLoadMore bumps it before requesting, and onResult2 rolls it back
     * if that request fails.
     */
    int page = 1;
    int pageSize = 10;
    private JSONArray bookList;
    /**
     * True while the pending favorites request is a refresh, so its records replace bookList
     * instead of being appended.
     */
    boolean isRefresh;

    /**
     * Routes the first classification response to the parent list and every later one to the child
     * list.
     */
    private boolean firstLoad = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_collect, null);
        // The loading dialog raised in loadBooks stays up until onResult2 handles the
        // classification response.
        initView();
        loadBooks();
    }
    /**
     * Rebuilds the child list as "All" plus the given records (null gives only "All"), shows "All"
     * in the child label and points classId at the parent filter, because the "All" id is empty.
     */
    private void setClassTags(JSONArray records){
        classTags = new JSONArray();
        try {
            JSONObject allObject = new JSONObject();
            allObject.put("name", getString(R.string.lib_all));
            allObject.put("id", "");
            classTags.put(allObject);
            if (records != null){
                for (int i=0; i<records.length(); i++){
                    classTags.put(records.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index 0 is always the "All" entry, so the label and id read here never depend on the
        // records.
        childTagView.setText(classTags.optJSONObject(0).optString("name"));
        classId = classTags.optJSONObject(0).optString("id");
        if (TextUtils.isEmpty(classId)){
            classId = defaultClassId;
        }
    }
    /**
     * Rebuilds the parent list as "All" plus the records, then empties both ids and collapses the
     * child list to "All", so the first favorites query is unfiltered.
     */
    private void setParentTags(JSONArray records){
        parentTags = new JSONArray();
        try {
            JSONObject allObject = new JSONObject();
            allObject.put("name", getString(R.string.lib_all));
            allObject.put("id", "");
            parentTags.put(allObject);
            if (records != null){
                for (int i=0; i<records.length(); i++){
                    parentTags.put(records.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parentTagView.setText(parentTags.optJSONObject(0).optString("name"));
        defaultClassId = "";
        classId = "";
        setClassTags(null);
    }
    private void initListView(){
        listView = (FullListView)rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onScrollStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // A refresh restarts at page 1, and the flag tells onResult2 to replace rather
                // than merge.
                page = 1;
                isRefresh = true;
                loadPageBooks();
            }

            @Override
            public void onLoadMore() {
                // The page advances before the request; a failed load-more is undone in onResult2
                // so the same page is asked for again next time.
                page++;
                isRefresh = false;
                loadPageBooks();
            }
        });
        adapter = new BookGridAdapter(activity);
        // These flags match the data shape onResult2 builds: all favorites wrapped in a single
        // grid object.
        adapter.wrappedItems = true;
        adapter.useLibraryBookId = true;
        listView.setAdapter(adapter);

    }
    /**
     * Asks for up to 1000 classifications under defaultClassId in one page; the answer lands in
     * the classification branch of onResult2.
     */
    private void loadBooks(){
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.libraryClassificationPageListParams(defaultClassId, 1, 1000);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    private void loadPageBooks(){
        // Sends the current classId and page; the answer lands in the favorites branch of
        // onResult2.
        HashMap<String, Object> params = RequestParams.buildLibraryPageFavoriteParams(classId, page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    private void showClassPicker(){
        //条件选择器
        if (classTags == null){
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject object = classTags.optJSONObject(options1);
                childTagView.setText(object.optString("name"));
                // Picking the child "All" yields an empty id, which falls back to the parent
                // filter.
                classId = object.optString("id");
                if (TextUtils.isEmpty(classId)){
                    classId = defaultClassId;
                }
                listView.startRefresh();
            }
        })
                .setCancelText(getString(R.string.cancel)) //取消按钮文字
                .setSubmitText(getString(R.string.confirm)) //确认按钮文字
                .build();
        List<String> items = new ArrayList<>();
        for (int i=0; i<classTags.length(); i++){
            items.add(classTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }
    private void showParentPicker(){
        //条件选择器
        if (parentTags == null){
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject object = parentTags.optJSONObject(options1);
                parentTagView.setText(object.optString("name"));
                defaultClassId = object.optString("id");
                // Parent "All" needs no child request, so the child list collapses to "All" and
                // the favorites reload unfiltered; any other parent first fetches its children,
                // and that response starts the refresh.
                if (TextUtils.isEmpty(defaultClassId)){
                    setClassTags(null);
                    listView.startRefresh();
                }else {
                    loadBooks();
                }
            }
        })
                .setCancelText(getString(R.string.cancel)) //取消按钮文字
                .setSubmitText(getString(R.string.confirm)) //确认按钮文字
                .build();

        List<String> items = new ArrayList<>();
        for (int i=0; i<parentTags.length(); i++){
            items.add(parentTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }
    private void initView(){
        emptyView = (TextView)rootView.findViewById(R.id.null_tv);

        parentTagView = (TextView)rootView.findViewById(R.id.parent_tag_tv);
        parentTagView.setOnClickListener(this);
        childTagView = (TextView)rootView.findViewById(R.id.child_tag_tv);
        childTagView.setOnClickListener(this);
        initListView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskName, Object result) {
        super.onResult2(taskName, result);
        // Responses that arrive after the fragment has lost its activity are dropped.
        if (activity == null){
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.stopRefresh();
        if (result instanceof Error){
            // Only a failed favorites load-more rolls the page back; a failed refresh is already
            // at page 1, and classification failures leave paging alone.
            if (taskName == ApiTask.TaskType.TaskType_Library_Page_Favorite && !isRefresh) page--;
            Error error = (Error)result;
            showMessage(error.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject){
            jsonObject = (JSONObject)result;
        }
        // Results that are not JSON objects end here, after the dialog and refresh indicator are
        // cleared.
        if (jsonObject == null){
            return;
        }
        switch (taskName){
            case TaskType_Library_Page_Favorite:
            {
                JSONArray records = jsonObject.optJSONArray("records");
                if (records != null){
                    for (int i=0; i<records.length(); i++){
                        try {
                            // Every returned book gets notTag set to true before it reaches the
                            // adapter.
                            records.optJSONObject(i).put("notTag", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isRefresh){
                    bookList = records;
                }else {
                    bookList = CommonUtils.mergeJsonArrays(bookList, records);
                }
                // A full page of 10 records enables load-more; a short or missing page, for
                // example 7 records, disables it.
                if (records != null && records.length() == pageSize){
                    listView.setRemoreable(true);
                }else {
                    listView.setRemoreable(false);
                }
                // The empty text depends on the books gathered across all pages, not on this page
                // alone.
                if (bookList == null || bookList.length() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }
                // The adapter receives a one-element array whose single object carries every
                // gathered book under "items".
                JSONArray gridItems = new JSONArray();
                try {
                    JSONObject gridObject = new JSONObject();
                    gridObject.put("items", bookList);
                    gridItems.put(gridObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setData(gridItems);
            }
                break;
            case TaskType_Library_Classification_Page_List:
            {
                // The first classification response is the top-level list; later ones come from
                // loadBooks after a parent pick and fill the child list.
                if (firstLoad){
                    firstLoad = false;
                    setParentTags(jsonObject.optJSONArray("records"));
                }else {
                    setClassTags(jsonObject.optJSONArray("records"));
                }
                // Either branch reloads the favorites under the reset filter, then the case falls
                // through to default, which only breaks.
                listView.startRefresh();
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The parent label opens the parent picker and the child label opens the child picker.
        int id = v.getId();
        if (id == R.id.parent_tag_tv) {
            // 类别1
            showParentPicker();


        } else if (id == R.id.child_tag_tv) {
            //类别2
            showClassPicker();

        }
    }
}

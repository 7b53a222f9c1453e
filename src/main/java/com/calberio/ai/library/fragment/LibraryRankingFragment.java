/*
 * Shows ranked library books in a paged grid filtered by a type picker and a classification
 * picker. On creation it builds the two fixed types, requests the full classification list and
 * marks the host as loaded; the classification response fills the class picker and starts a list
 * refresh. Refresh and load-more pick the endpoint from type: 0 pages by recommendation, and any
 * other value pages by rank. All responses come back through onResult2, which uses isRefresh to
 * replace or append bookList and rebuilds the grid with a title that matches the endpoint.
 */
package com.calberio.ai.library.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.library.LibraryIndexActivity;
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

public class LibraryRankingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 0 selects the recommendation endpoint and 1 the rank endpoint; these match the ids in
     * typeTags, so an index into typeTags equals the type value.
     */
    private int type = 0;
    private int page = 1;
    /**
     * Must agree with the page size of 10 hard-coded in the request builders, since onResult2
     * offers load-more only when a response holds exactly pageSize records.
     */
    private final int pageSize = 10;
    private FullListView listView;
    private BookGridAdapter adapter;

    private JSONArray typeTags;
    private TextView typeTagView;
    /**
     * Null until the classification response arrives, which keeps the class picker closed before
     * then.
     */
    private JSONArray classTags;
    private TextView classTagView;

    private TextView emptyView;

    private JSONArray bookList;

    /**
     * Class filter for both endpoints; empty for the "All" entry, so the books are then
     * unfiltered.
     */
    private String classId;

    /**
     * True while the pending book request is a refresh, so its records replace bookList instead of
     * being merged into it.
     */
    private boolean isRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_ranking, null);
        // Type tags are built before anything reads them; after loading starts, the host is marked
        // loaded, which requires it to be a LibraryIndexActivity for the cast to succeed.
        initTypeTags();
        initView();
        loadRankedBooks();
        ((LibraryIndexActivity)activity).isLoaded = true;
    }
    /**
     * Builds the two fixed entries: index 0 with id 0 for recommendation, and index 1 with id 1
     * for reading.
     */
    private void initTypeTags(){
        typeTags = new JSONArray();
        try {
            JSONObject allObject = new JSONObject();
            allObject.put("name", getString(R.string.lib_for_recommend));
            allObject.put("id", 0);
            JSONObject readObject = new JSONObject();
            readObject.put("name", getString(R.string.lib_for_read));
            readObject.put("id", 1);
            typeTags.put(allObject);
            typeTags.put(readObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
                // A refresh resets to page 1 and calls the endpoint for the current type.
                isRefresh = true;
                page = 1;
                if (type == 0){
                    loadTypeBooks();
                }else {
                    loadClassBooks();
                }
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // The page advances before the request; onResult2 undoes this if the load fails.
                page++;
                if (type == 0){
                    loadTypeBooks();
                }else {
                    loadClassBooks();
                }
            }
        });
        adapter = new BookGridAdapter(activity);
        listView.setAdapter(adapter);

    }
    /**
     * Asks for up to 1000 classifications with an empty parent id in one page; the result builds
     * classTags and starts the first book refresh.
     */
    private void loadRankedBooks(){
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.libraryClassificationPageListParams("", 1, 1000);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    /**
     * Rank endpoint, used for any type other than 0.
     */
    private void loadClassBooks(){

        HashMap<String, Object> params = RequestParams.buildLibraryPageByRankParams(classId, page, 10);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    /**
     * Recommendation endpoint, used when type is 0.
     */
    private void loadTypeBooks(){
        HashMap<String, Object> params = RequestParams.buildLibraryPageByRecommendParams(classId, page, 10);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    private void showClassPicker(){
        //条件选择器
        if (classTags == null){
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, (options1, option2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            JSONObject object = classTags.optJSONObject(options1);
            classTagView.setText(object.optString("name"));
            // Selecting "All" gives an empty classId, which is sent as is.
            classId = object.optString("id");
            listView.startRefresh();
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
    /**
     * typeTags is built in onCreate, so unlike the class picker this one needs no null check; the
     * chosen entry's id becomes type, and a refresh reloads from page 1 on the matching endpoint.
     */
    private void showTypePicker(){
        //条件选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject object = typeTags.optJSONObject(options1);
                typeTagView.setText(object.optString("name"));
                type = object.optInt("id");
                listView.startRefresh();
            }
        })
                .setCancelText(getString(R.string.cancel)) //取消按钮文字
                .setSubmitText(getString(R.string.confirm)) //确认按钮文字
                .build();
        List<String> items = new ArrayList<>();
        for (int i=0; i<typeTags.length(); i++){
            items.add(typeTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }
    private void initView(){
        emptyView = (TextView)rootView.findViewById(R.id.null_tv);

        classTagView = (TextView)rootView.findViewById(R.id.class_tag_tv);
        classTagView.setOnClickListener(this);
        typeTagView = (TextView) rootView.findViewById(R.id.type_tag_tv);
        typeTagView.setOnClickListener(this);
        // Shows the label for a type that was stored by selectType before the view existed.
        if (type == 0){
            typeTagView.setText(getString(R.string.lib_for_recommend));
        }else {
            typeTagView.setText(getString(R.string.lib_for_read));
        }
        initListView();
    }
    /**
     * Lets the host switch type. Once the list exists, type is used as an index into typeTags, and
     * the label, type and list are updated; before that only the value is stored, and initView
     * shows its label. Example: selectType(1) after creation shows the reading label and reloads
     * from the rank endpoint.
     */
    public void selectType(int type) {
        if (listView != null){
            JSONObject object = typeTags.optJSONObject(type);
            typeTagView.setText(object.optString("name"));
            this.type = object.optInt("id");
            listView.startRefresh();
        }else {
            this.type = type;
        }
    }
    @Override
    public void onResult2(ApiTask.TaskType taskName, Object result) {
        super.onResult2(taskName, result);
        if (activity == null){
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.stopRefresh();
        if (result instanceof Error){
            // A failed book load-more rolls the page back; failures of the classification request
            // or of a refresh leave the page as is.
            if (taskName != ApiTask.TaskType.TaskType_Library_Classification_Page_List && !isRefresh) page--;
            Error error = (Error)result;
            showMessage(error.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject){
            jsonObject = (JSONObject)result;
        }
        if (jsonObject == null){
            return;
        }
        switch (taskName){
            case TaskType_Library_Page_By_Recommend:
            case TaskType_Library_Page_By_Rank:
            {
                // The adapter flag is set again on every response, because a type change can
                // switch which endpoint the next response comes from.
                if (taskName == ApiTask.TaskType.TaskType_Library_Page_By_Rank){
                    adapter.wrappedItems = true;
                }else {
                    adapter.wrappedItems = false;
                }
                JSONArray records = jsonObject.optJSONArray("records");
                if (isRefresh){
                    bookList = records;
                }else {
                    bookList = CommonUtils.mergeJsonArrays(bookList, records);
                }
                // Exactly 10 records enables load-more; fewer or none disables it, so for example
                // 4 records ends paging.
                if (records != null && records.length() == pageSize){
                    listView.setRemoreable(true);
                }else {
                    listView.setRemoreable(false);
                }
                if (bookList != null && bookList.length() != 0){
                    emptyView.setVisibility(View.GONE);
                }else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The grid gets one section holding all gathered books, titled by the endpoint
                // that produced them.
                JSONArray gridItems = new JSONArray();
                try {
                    JSONObject gridObject = new JSONObject();
                    gridObject.put("items", bookList);
                    if (taskName == ApiTask.TaskType.TaskType_Library_Page_By_Rank){
                        gridObject.put("title", getString(R.string.lib_read_more));
                    }else {
                        gridObject.put("title", getString(R.string.lib_recommend_book));
                    }
                    gridItems.put(gridObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setData(gridItems);

            }
                break;
            case TaskType_Library_Classification_Page_List:
            {
                // Rebuilds classTags with an "All" entry with an empty id first, then the server
                // records, and starts from "All" so the first refresh is unfiltered.
                classTags = new JSONArray();
                try {
                    JSONObject allObject = new JSONObject();
                    allObject.put("name", getString(R.string.lib_all));
                    allObject.put("id", "");
                    classTags.put(allObject);
                    JSONArray records = jsonObject.optJSONArray("records");
                    if (records != null){
                        for (int i=0; i<records.length(); i++){
                            classTags.put(records.optJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                classId = classTags.optJSONObject(0).optString("id");
                classTagView.setText(classTags.optJSONObject(0).optString("name"));
                // The refresh picks the endpoint from the current type, then the case falls
                // through to default, which only breaks.
                listView.startRefresh();
            }
            default:
                break;
        }

    }


    @Override
    public void onClick(View v) {
        // The type label opens the type picker and the class label opens the class picker.
        int id = v.getId();
        if (id == R.id.type_tag_tv) {
            // 类别1
            showTypePicker();


        } else if (id == R.id.class_tag_tv) {
            //类别2
            showClassPicker();

        }
    }
}

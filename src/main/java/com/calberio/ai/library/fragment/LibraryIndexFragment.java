/*
 * Builds the library home page. On creation it starts the list's refresh, whose callback requests
 * the home data, and onResult2 turns the reply into a flat list of typed cells for IndexAdapter.
 * The cell types are 2 for each information entry, 0 for the recommended-books section, 1 for the
 * ranked section and 3 for the footer. Taps on index cells are passed to the host
 * LibraryIndexActivity, which switches tabs and refreshes a rank page.
 */
package com.calberio.ai.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.library.LibSearchActivity;
import com.calberio.ai.library.LibraryIndexActivity;
import com.calberio.ai.library.adapter.IndexAdapter;
import com.utils.widget.FullListView;
import com.utils.widget.DrawableUtils;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryIndexFragment extends BaseFragment {
    private FullListView listView;
    private IndexAdapter indexAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_index, null);
        initView();
        // The first load goes through the same refresh callback as a pull refresh, instead of
        // calling loadIndexData directly.
        listView.startRefresh();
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
            @Override
            public void onRefresh() {
                //refresh
                loadIndexData();
            }

            // No paging: the home data comes in one reply, and onResult2 always turns load-more
            // off.
            @Override
            public void onLoadMore() {
                //loadmore
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        //adapter
        indexAdapter = new IndexAdapter(activity);
        listView.setAdapter(indexAdapter);
        indexAdapter.setOnIndexClickListener(new IndexAdapter.OnIndexClickListener() {
            @Override
            public void onIndexClick(int position) {
                // The cast requires the host to be LibraryIndexActivity. Positions 0 and 1 refresh
                // the rank page with the same index, and any other position only selects the first
                // tab. When isLoaded is true the tab is selected before the refresh, otherwise
                // after it.
                LibraryIndexActivity libraryIndexActivity = (LibraryIndexActivity) activity;
                if(libraryIndexActivity.isLoaded){
                    libraryIndexActivity.selectFirstTab();
                    if(position==0){
                        libraryIndexActivity.refreshRankPage(0);
                    }
                    if(position==1){
                        libraryIndexActivity.refreshRankPage(1);
                    }
                }else{
                    if(position==0){
                        libraryIndexActivity.refreshRankPage(0);
                    }
                    if(position==1){
                        libraryIndexActivity.refreshRankPage(1);
                    }
                    libraryIndexActivity.selectFirstTab();
                }
            }
        });
    }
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

    //加载索引页面
    private void loadIndexData(){
        HashMap<String, Object> params = RequestParams.buildLibraryHomeParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Cells are ordered informations, then recommended, then ranked, then the footer. The two
     * sections are added only when non-empty, while the footer is always added. For example, 2
     * informations, no recommends and 3 ranks give 4 cells: info (isFirst), info, ranked, footer.
     * A JSONException drops the whole update, leaving the adapter's old data.
     */
    private void fillIndexData(JSONObject jsonObject){
        JSONArray items = new JSONArray();
        try {
            //infomations
            JSONArray informations = jsonObject.optJSONArray("informations");
            //informations没有title
            if(informations != null){
                for (int i = 0; i < informations.length(); i++) {
                    JSONObject info = informations.optJSONObject(i);
                    info.put("CellViewType",2);
                    // Only index 0 gets isFirst, and the other information cells carry no such
                    // key.
                    if(i==0){
                        info.put("isFirst",true);
                    }
                    items.put(info);
                }
            }
            // recommends may be null; the section object is built anyway but added only when it
            // has rows.
            JSONArray recommends = jsonObject.optJSONArray("recommends");

            JSONObject recommended = new JSONObject();
            recommended.put("items",recommends);
            recommended.put("CellViewType",0);
            recommended.put("items_title",getString(R.string.lib_recommend_book));

            //ranks
            JSONArray ranks = jsonObject.optJSONArray("ranks");
            //每个 rank 项自身作为 book 字段
            if(ranks != null){
                for (int i = 0; i < ranks.length(); i++) {
                    JSONObject rank = ranks.optJSONObject(i);
                    rank.put("book",ranks.optJSONObject(i));
                }
            }
            JSONObject ranked = new JSONObject();
            ranked.put("items",ranks);
            ranked.put("CellViewType",1);
            ranked.put("items_title",getString(R.string.lib_read_more));
            //footer
            JSONObject footer = new JSONObject();
            // Footer strings are empty when the reply lacks them, since optString returns "" for a
            // missing key.
            footer.put("hourStr",jsonObject.optString("hourStr"));
            footer.put("configStr",jsonObject.optString("configStr"));
            footer.put("items",footer);
            footer.put("CellViewType",3);

            if(recommends!=null && recommends.length() > 0){
                items.put(recommended);
            }
            if(ranks!=null && ranks.length() > 0){
                items.put(ranked);
            }
            items.put(footer);
            indexAdapter.setData(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView(){
        initSearchViews();
        initListView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        // The loading state is ended and load-more kept off on every reply, including errors. Only
        // TaskType_Library_Home replies are acted on.
        super.onResult2(taskType, object);
        if(activity!=null){
            listView.finishLoading();
            listView.setRemoreable(false);
            //err
            if(object instanceof Error){
                Error error = (Error) object;
                showMessage(error.getMessage());
                return;
            }
            JSONObject jsonObj = null;
            if(object instanceof JSONObject){
                jsonObj = (JSONObject) object;
            }
            if(jsonObj==null){
                return;
            }
            switch (taskType) {
                case TaskType_Library_Home:
                    fillIndexData(jsonObj);
                    break;
            }

        }
    }
}

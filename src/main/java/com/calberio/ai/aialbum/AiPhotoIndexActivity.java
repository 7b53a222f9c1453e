/*
 * Shows an album index screen with a header of counts, two filter tags and a grouped album list.
 * On creation it requests base data, which holds counts, permissions and year ranges. bindBaseData
 * fills the header from that data, picks the first year range and refreshes the list, which
 * requests albums for yearId and filterMine. Both network replies come back through onResult2,
 * which dispatches on the task type. Picker dialogs change yearId or filterMine and refresh again,
 * while event-bus messages patch the cached counts in place instead of reloading.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.adapter.AiPhotoIndexAdapter;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.widget.FullListView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiPhotoIndexActivity extends BaseActivity implements View.OnClickListener {

    private FullListView listView;
    private AiPhotoIndexAdapter adapter;

    private int currentYear;

    private TextView nullText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView addAlbumText;
    private LinearLayout notApprovalLayout;
    private TextView notApprovalText;
    private TextView notApprovalDescText;
    private TextView mineTagText;
    private TextView yearTagText;

    private CommonBottomMenuDialog bottomMenuDialog;

    /**
     * The last base-data reply, null until it arrives; the event handlers change its counts in
     * place so the subtitle can be rebuilt without a new request.
     */
    private JSONObject baseData;
    /**
     * Picker options built in initAlbumTypes: index 0 is "all" with id 0, index 1 is "mine" with
     * id 1.
     */
    private JSONArray albumTypes;
    /**
     * Year ranges from base data, each with id, start_year and end_year; may be null if the reply
     * has none.
     */
    private JSONArray years;
    /**
     * True limits the list to the user's own albums; forced true for every user type other than 1.
     */
    private boolean filterMine;
    /**
     * Id of the selected year range, sent as is with each list request; stays null until base data
     * supplies years.
     */
    private String yearId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo_index);
        initAlbumTypes();
        initView();
        initListView();
        loadBaseData();
    }

    private void initAlbumTypes(){
        // Both static AlbumSettings arrays are seeded from the same resource array.
        AlbumSettings.cachedNames = getResources().getStringArray(R.array.album_types_dialog);
        AlbumSettings.selectedPaths = getResources().getStringArray(R.array.album_types_dialog);
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        albumTypes = new JSONArray();

        // Only user type 1 may choose between all albums and their own
        if (userType != 1){
            // For user type 1, filterMine keeps its default false, so the first load shows all
            // albums.
            filterMine = true;
        }

        try {
            JSONObject all = new JSONObject();
            all.put("name",getString(R.string.album_all));
            all.put("id",0);

            JSONObject mine = new JSONObject();
            mine.put("name",getString(R.string.album_mine));
            mine.put("id",1);

            albumTypes.put(all);
            albumTypes.put(mine);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void initListView(){
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Pull-to-refresh and load-more both call loadAlbums with the same parameters; no page
        // value is sent, and onResult2 turns load-more off after each reply.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onScrollStateChanged(int state) {

            }

            @Override
            public void onRefresh() {
                loadAlbums();
            }

            @Override
            public void onLoadMore() {
                loadAlbums();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter = new AiPhotoIndexAdapter(this);
        listView.setAdapter(adapter);
    }

    private void loadBaseData(){
        // The reply comes back to onResult2 as TaskType_Album_BaseData.
        HashMap<String,Object> params = RequestParams.buildAlbumBaseDataParams();
        RequestParams.getInstance(context).startTask(params,this);
        // This dialog id must match the one passed to removeDialog in onResult2.
        showLoading(DIALOG_LOADING);
    }

    private void loadAlbums(){
        // The reply comes back to onResult2 as TaskType_Album_List and replaces the adapter data.
        HashMap<String,Object> params = RequestParams.createAlbumListParams(yearId,filterMine);
        RequestParams.getInstance(this).startTask(params,this);
    }

    private void bindBaseData(JSONObject data){
        baseData = data;
        if (baseData == null){
            return;
        }

        // optInt gives 0 for a missing key, so a reply without albumCount also hides the subtitle.
        if (baseData.optInt("albumCount") == 0){
            subtitleText.setVisibility(View.GONE);
        }else {
            subtitleText.setVisibility(View.VISIBLE);
            // For example, albumCount 3 and albumFileCount 40 give "3", the album string, a space,
            // "40", then the photo string.
            subtitleText.setText(baseData.optString("albumCount") + getString(R.string.album) + " " +
                    baseData.optString("albumFileCount") + getString(R.string.album_photo));
        }

        // The add button needs both the server's addAlbumAuth flag and user type 1.
        if (baseData.optBoolean("addAlbumAuth") && userType == 1){
            addAlbumText.setVisibility(View.VISIBLE);
            addAlbumText.setOnClickListener(this);
        }else {
            addAlbumText.setVisibility(View.GONE);
        }


        // Three permission flags are copied into static AlbumSettings fields: addImgAuth into
        // allowMultiSelect, addVideoAuth into showHint, addAlbumAuth into singleChoice.
        AlbumSettings.allowMultiSelect = baseData.optBoolean("addImgAuth");
        AlbumSettings.showHint = baseData.optBoolean("addVideoAuth");
        AlbumSettings.singleChoice = baseData.optBoolean("addAlbumAuth");

        // A positive pending count shows the banner with that count formatted into the description
        // string.
        if (baseData.optInt("notApprovalCount") > 0){
            notApprovalLayout.setVisibility(View.VISIBLE);
            notApprovalDescText.setText(getString(R.string.album_approval_desc,baseData.optString("notApprovalCount")));
        }else {
            notApprovalLayout.setVisibility(View.GONE);
        }

        years = baseData.optJSONArray("years");
        if (years != null && years.length() > 0){
            JSONObject first = years.optJSONObject(0);
            yearTagText.setText(first.optString("start_year") + " - " + first.optString("end_year"));
            // The first entry is the default year; lastAlbumTitle receives the year id, the same
            // value as yearId.
            AlbumSettings.lastAlbumTitle = yearId = first.optString("id");
        }

        // The refresh loads the albums, so yearId and filterMine must be set before it.
        listView.refresh();
    }

    private void showTypeDialog(){
        // The picker index maps straight into albumTypes; id 0 clears filterMine and any other id
        // sets it, then the list is reloaded.
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject type = albumTypes.optJSONObject(options1);
                mineTagText.setText(type.optString("name"));
                filterMine = type.optInt("id") != 0;
                listView.refresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> types = new ArrayList<>();
        for (int i = 0; i < albumTypes.length(); i++){
            JSONObject obj = albumTypes.optJSONObject(i);
            types.add(obj.optString("name"));
        }
        pickerView.setPicker(types);
        pickerView.show();
    }

    private void showYearDialog(){
        // Selecting a year sets yearId and lastAlbumTitle to its id and reloads the list.
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject year = years.optJSONObject(options1);
                yearTagText.setText(year.optString("start_year") + " - " + year.optString("end_year"));
                yearId = year.optString("id");
                AlbumSettings.lastAlbumTitle = yearId;
                listView.refresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        // The picker is already built here, but with no years nothing is shown.
        if (years == null || years.length() <= 0){
            return;
        }
        List<String> types = new ArrayList<>();
        for (int i = 0; i < years.length(); i++){
            JSONObject obj = years.optJSONObject(i);
            // Labels use the same "start - end" format as yearTagText, so picker index i matches
            // years entry i.
            types.add(obj.optString("start_year") + " - " + obj.optString("end_year"));
        }
        pickerView.setPicker(types);
        pickerView.show();
    }

    private void initView(){
        nullText = findViewById(R.id.null_tv);

        View backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            finish();
        });

        titleText = findViewById(R.id.title_left_tv);
        subtitleText = findViewById(R.id.subtitle_left_tv);
        addAlbumText = findViewById(R.id.add_album_tv);
        notApprovalLayout = findViewById(R.id.notapproval_layout);
        notApprovalText = findViewById(R.id.notapproval_tv);
        notApprovalDescText = findViewById(R.id.notapproval_desc_tv);
        notApprovalText.setOnClickListener(this);

        mineTagText = findViewById(R.id.mine_tag_tv);
        mineTagText.setOnClickListener(this);
        yearTagText = findViewById(R.id.year_tag_tv);
        yearTagText.setOnClickListener(this);


        titleText.setText(R.string.album_ai);
        mineTagText.setText(R.string.album_all);

        // The subtitle starts visible; bindBaseData hides it later if the album count is 0.
        subtitleText.setVisibility(View.VISIBLE);
        addAlbumText.setOnClickListener(this);
        // Users other than type 1 cannot switch filters, since filterMine is fixed to true for
        // them.
        if (userType != 1){
            mineTagText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType,Object object) {
        super.onResult2(taskType,object);
        // The loading dialog, refresh state and load-more are cleared before the result is
        // checked, so an error or an empty reply still stops every spinner.
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();
        listView.setRemoreable(false);

        if (object instanceof Error) {
            // An Error result shows its message and binds nothing.
            openNoticeLink(((Error)object).getMessage());
            return;
        }
        JSONObject json = null;
        if (object instanceof JSONObject) {
            json = (JSONObject) object;
        }

        // Results that are not JSONObjects are ignored.
        if (json == null){
            return;
        }

        switch (taskType){
            case TaskType_Album_BaseData:
                bindBaseData(json);
                break;

            case TaskType_Album_List:
                // A missing "data" key passes null to the adapter; both null and an empty array
                // show the empty-state text.
                JSONArray dataArray = json.optJSONArray("data");
                adapter.setData(dataArray);
                if (dataArray == null || dataArray.length() == 0){
                    nullText.setVisibility(View.VISIBLE);
                }else {
                    nullText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.year_tag_tv:
                showYearDialog();
                break;
            case R.id.mine_tag_tv:
                showTypeDialog();
                break;
            case R.id.notapproval_tv:
                startActivity(new Intent(context,ApprovalActivity.class));
                break;
            case R.id.add_album_tv:
                startActivity(new Intent(context, AddAlbumActivity.class));
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType type = msg.type;
        switch (type){
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo:
                // The payload must be a JSONObject carrying albumId and size; a missing key reads
                // as 0.
                JSONObject data = (JSONObject) msg.data;
                int albumId = data.optInt("albumId");
                int size = data.optInt("size");

                // Adapter data is a list of groups, each with an "albums" array; every album in
                // every group whose id matches gets its count changed.
                for (int i = 0; i < adapter.getData().length(); i++) {
                    JSONArray albums = adapter.getData().optJSONObject(i).optJSONArray("albums");
                    for (int j = 0; j < albums.length(); j++) {
                        JSONObject album = albums.optJSONObject(j);
                        if (album.optInt("id") == albumId){

                            try {
                                // For example, a count of 10 with size 3 becomes 13 on add and 7
                                // on delete.
                                if (msg.type == EventType.Event_Album_Add_Photo){
                                    album.put("count",album.optInt("count") + size);
                                }else {
                                    album.put("count",album.optInt("count") - size);
                                }

                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The header total is changed only after base data exists; otherwise only the list
                // counts change.
                if (baseData == null){
                    break;
                }
                int fileCount;
                // With albumFileCount 40 and size 5, an add gives 45 and a delete gives 35; the
                // new value is stored back so later events build on it.
                if (msg.type == EventType.Event_Album_Add_Photo){
                    fileCount = baseData.optInt("albumFileCount") + size;
                }else{
                    fileCount = baseData.optInt("albumFileCount") - size;
                }
                try {
                    baseData.put("albumFileCount",fileCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subtitleText.setText(baseData.optString("albumCount") + getString(R.string.album) + " " +
                        fileCount + getString(R.string.album_photo));

                break;

            case Event_Album_Add_Album:
                data = (JSONObject) msg.data;
                // The list is reloaded rather than patched, because a new album must come from the
                // server.
                if (listView != null){
                    listView.refresh();
                }
                if (baseData == null){
                    break;
                }
                try {
                    // albumCount grows by the event's size, so a size of 0 leaves it unchanged.
                    baseData.put("albumCount",baseData.optInt("albumCount") + data.optInt("size"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subtitleText.setText(baseData.optString("albumCount") + getString(R.string.album) + " " +
                        baseData.optString("albumFileCount") + getString(R.string.album_photo));
                // Shown even if bindBaseData had hidden it for a zero count, since the count may
                // now be positive.
                subtitleText.setVisibility(View.VISIBLE);
                break;
        }
    }
}

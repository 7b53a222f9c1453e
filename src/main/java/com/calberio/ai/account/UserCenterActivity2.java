/*
 * Shows the signed-in user's profile as one scrolling list: a header with avatar and names, then
 * fixed rows for gender, birthday, about text and dream, then one block per category that the
 * server returns under "expand". loadUserInfo starts the request, and onResult2 stores the "base"
 * and "expand" parts and rebuilds cellList through buildBaseCells and buildCellList. The adapter
 * renders each cell through CellHolder, chosen by the cell's "cellType". Edits open other screens
 * with startActivityForResult, and onActivityResult then patches cellList and expandList locally
 * or reloads. Gender, birthday and avatar changes go out as user-modify requests, and a successful
 * one triggers a reload.
 */
package com.calberio.ai.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.CommonUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the profile list; its host must be a RecordActivity, because onCreate casts
 * the host to that class. Every row is a JSONObject in cellList. The fragment registers itself as
 * the callback of each request it starts, which is why onDestroy cancels those requests by task
 * type.
 */
public class UserCenterActivity2 extends BaseFragment {

    /**
     * Header row added above the list; refreshHeader fills it from the cached current user, not
     * from the server response.
     */
    private RelativeLayout headerView;
    private FullListView listView;
    /**
     * Flat list that the adapter renders, in order: base cells first, then each category's header
     * and rows. It is rebuilt whole from baseInfo and expandList, except after a delete, when it
     * is filtered instead of rebuilt.
     */
    private JSONArray cellList;
    /**
     * Categories from the "expand" field of the user-info response; each has "type", "category"
     * and an "items" array. buildCellList tags the item objects in place, and mergeCellItem and
     * delete handling edit this array, so later rebuilds keep the local changes.
     */
    private JSONArray expandList;
    /**
     * The "base" object of the user-info response; it is null until the first response arrives,
     * and buildBaseCells yields no rows while it is null.
     */
    private JSONObject baseInfo;
    private BaseAdapter adapter;
    /**
     * Created on first use by showPictureDialog and reused afterwards.
     */
    private PictureDialog pictureDialog;
    /**
     * Holds the one picked image; it is replaced by the list the upload screen returns, and the
     * path of that list's first entry is sent as the new avatar.
     */
    private ArrayList<MediaBean> mediaList; // 头像
    /**
     * Parallel arrays loaded lazily by translateSchoolType; the same index names the same school
     * type in each language. The CELL_SCHOOL click handlers use that index to map English names
     * back to Chinese ones.
     */
    String[] cnTypes;
    String[] enTypes;

    /**
     * Hands the picked image to the upload screen with head compression on; the screen's answer
     * comes back to onActivityResult under Base64UploadActivity.REQUEST_CODE.
     */
    private void startHeadUpload() {
        Intent intent = new Intent(activity, Base64UploadActivity.class);
        intent.putExtra("mediaList", mediaList);
        intent.putExtra("isCompressHead", true);
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        activity.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }


    /**
     * Handles results from every screen this fragment opens. 1012 (about text) and 1034 (dream)
     * reload the whole profile; 1015 comes from the category editors and patches local data
     * without a request. Only 1034 returns early, because the reload's response notifies the
     * adapter itself; the other cases fall through to the notify below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 1012:
                    loadUserInfo();
                    break;
                case 1015: // 刷新
                    if(data == null)
                        return;
                    // A deleted entry is removed by id, case-insensitively. Null entries are
                    // dropped from the rebuilt list as well. The entry is removed from the
                    // category items in expandList too, so later rebuilds leave it out.
                    if(data.hasExtra("delId")){ // 删除
                       String delId = data.getStringExtra("delId");
                        // Copying survivors into a new array keeps the loop indices valid while
                        // rows are dropped. Example: rows with ids "a" and "b" and a delId of "A"
                        // leave only "b", since the comparison ignores case.
                        JSONArray tmpCellList = new JSONArray();
                               if(cellList != null && cellList.length() > 0){
                                   for (int i = 0; i < cellList.length(); i++){
                                    JSONObject item =  cellList.optJSONObject(i);
                                    if(item == null)
                                        continue;

                                    if(!item.optString("id").equalsIgnoreCase(delId))
                                        tmpCellList.put(item);
                                   }
                               }
                                cellList = tmpCellList;
                        if(expandList != null){
                            for (int i = 0; i < expandList.length(); i++){
                                JSONObject cate = expandList.optJSONObject(i);
                                JSONArray items = cate == null ? null : cate.optJSONArray("items");
                                if(items == null)
                                    continue;
                                // Counting down means that removing index j only shifts entries
                                // that were already checked, so no match is skipped. With item ids
                                // a, b, b and a delId of b, j=2 removes the last b, then j=1
                                // removes the other one.
                                for (int j = items.length() - 1; j >= 0; j--){
                                    JSONObject entry = items.optJSONObject(j);
                                    if(entry != null && entry.optString("id").equalsIgnoreCase(delId))
                                        items.remove(j);
                                }
                            }
                        }
                    }else if(data.hasExtra("data")){ // 更新
                        // An update carries the edited entry as JSON text together with the
                        // category type it belongs to. Text that fails to parse is replaced by an
                        // empty object, which is still merged.
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data.getStringExtra("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jsonObject = new JSONObject();
                        }

                        // A missing "type" extra gives 0, so the entry is then merged only into
                        // categories whose type is 0.
                        int type = data.getIntExtra("type",0);
                        mergeCellItem(jsonObject,type);
                    }

                    break;
                case 1034:
                    loadUserInfo();
                    return;
            }

            // Reached for 1012 and 1015; for 1012 this redraws the current rows while the reload
            // is still pending.
            if (adapter != null){

                adapter.notifyDataSetChanged();
            }

        }
        // Second pass, for the avatar upload: the first returned path goes into a user-modify
        // request with every other field unset (null, and 0 for sex). onResult2 then reloads and
        // broadcasts the avatar change.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Base64UploadActivity.REQUEST_CODE:
                    mediaList = data.getParcelableArrayListExtra("mediaList");

                    if (mediaList == null || mediaList.isEmpty()){

                        return;
                    }
                    // The id comes from baseInfo, preferring "userid" and falling back to "id"; if
                    // baseInfo is null, the exception is logged and an empty id is sent.
                    String userId = "";
                    try {
                        userId = baseInfo.optString(baseInfo.has("userid")?"userid":"id");

                    } catch (Exception e) {
                        Logger.debug(e.getMessage());
                    }
                    RequestParams.getInstance(activity).startTask(RequestParams.createUserModifyParams(userId, null,
                            null, 0, null, null, null, null, null,
                            mediaList.get(0).getPath()), this);
                    break;

            }
        }
    }

    /**
     * initView must run before loadUserInfo, because loadUserInfo starts the refresh animation on
     * listView. If the host was launched with a "dreamObj" extra, the dream editor opens at once;
     * unparseable text leaves object null, so startAddDream opens the editor without that extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        loadUserInfo();


        RecordActivity pareActivity = (RecordActivity) activity;
        Intent intent = pareActivity.getLaunchIntent();
        if(intent != null && intent.hasExtra("dreamObj")){
            JSONObject object = null;
            try {
                object = new JSONObject(intent.getStringExtra("dreamObj"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            startAddDream(object);
        }
    }

    /**
     * Cancels the three request types this fragment may have started with itself as callback, so
     * no response reaches it after teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        RequestParams.getInstance(activity).cancelRequest(ApiTask.TaskType.TaskType_UserInfo,this);
        RequestParams.getInstance(activity).cancelRequest(ApiTask.TaskType.TaskType_Uploadfile,this);
        RequestParams.getInstance(activity).cancelRequest(ApiTask.TaskType.TaskType_UserModify,this);
    }


    /**
     * A record update elsewhere triggers a server reload and at once repaints the header from the
     * cached user.
     */
    @Override
    public void onEventMainThread(EventMessage eventMessage) {

        super.onEventMainThread(eventMessage);
        if (eventMessage.type == EventType.Event_Update_Record) {
            loadUserInfo();
            refreshHeader();
        }
    }

    //拓展，里面有每个栏目的数据
    protected JSONArray buildCellList(JSONArray expandList) {

        // Turns each category into a header cell followed by its rows. The header is a
        // CELL_CATEGORY cell with the category name in "key", the add label in "value" and the
        // category type in "type". The item objects from expandList are tagged in place with
        // "cellType", and sometimes "itemType", and added directly, so cellList and expandList
        // share them. A type 1 category also ends with one add placeholder for each school type
        // still missing.
        JSONArray cells = new JSONArray();
        if (expandList != null && expandList.length() > 0) {
            for (int i = 0; i < expandList.length(); i++) {

                JSONObject item = expandList.optJSONObject(i);
                if (item == null)
                    continue;

                // Runs before the rows below are built, so unreadTypes already reflects this
                // category's items when the placeholders are appended at the end of this pass.
                if (item.optInt("type") == 1)
                    loadUnreadTypes(item.optJSONArray("items"));

                JSONObject cell = new JSONObject();
                try {
                    cell.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_CATEGORY);
                    cell.put("key", item.optString("category"));
                    cell.put("value",getString(R.string.user_center_add));
                    cell.put("type", item.optInt("type"));
                    cells.put(cell);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray dataList = item.optJSONArray("items");
                if (dataList != null && dataList.length() > 0) {
                    for (int j = 0; j < dataList.length(); j++) {
                        JSONObject data = dataList.optJSONObject(j);
                        if (data == null)
                            continue;

                        try {
                            switch (item.optInt("type")) {
                                // Type 1 rows render as school cells. When ext_json has
                                // "school_type" but no "type", the value is copied to "type",
                                // which the school row binding and later rebuilds read. An
                                // unparseable ext_json throws after cellType is set, so the row is
                                // still added.
                                case 1:
                                    data.put("itemType", 5);
                                    data.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_SCHOOL);

                                    JSONObject extObject = new JSONObject(data.optString("ext_json"));
                                    if (extObject.has("school_type") && !extObject.has("type")){

                                        extObject.put("type", extObject.optString("school_type"));
                                        data.put("ext_json",extObject.toString());
                                    }

                                    break;
                                // Type 2 rows are activity rows, bound by the CELL_CONTENT branch
                                // with ITEM_ACTIVITY. Type 3 rows use the achievement layout. Any
                                // other type becomes a plain content row without itemType, which
                                // bindCell shows with no icon and no tap action.
                                case 2:
                                    data.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_CONTENT);
                                    data.put("itemType",UserCenterActivity2.ItemTypes.ITEM_ACTIVITY);
                                    break;
                                case 3:
                                    data.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_ACHIEVE);
                                    break;
                                default:
                                    data.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_CONTENT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // cellType is missing only if putting it threw. Such a row is left out,
                        // and the header's "type" is set to 0, which makes its add button do
                        // nothing.
                        if (data.has(UserCenterActivity2.CellHolder.KEY_CELL_TYPE)) {
                            cells.put(data);

                        } else {
                            try {
                                cell.put("type", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {

                    // A category with no items gets an empty-text placeholder row, except type 1,
                    // whose placeholders come from unreadTypes below.
                    if (item.optInt("type") != 1){

                        JSONObject subObject = new JSONObject();
                        try {
                            subObject.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_EMPTY);
                            subObject.put("emptyText", getString(R.string.user_center_empty));

                            cells.put(subObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Each remaining school type becomes a placeholder with "type" and "cate_type" but
                // no "id"; bindCell shows the add-school view for a cell without an id.
                if(item.optInt("type") == 1){

                    if(unreadTypes != null && unreadTypes.size() > 0){

                        for (String str : unreadTypes){
                            JSONObject awObject = new JSONObject();
                            try {
                                awObject.put("type",str);
                                awObject.put("cate_type",item.optInt("type"));
                                awObject.put(UserCenterActivity2.CellHolder.KEY_CELL_TYPE, UserCenterActivity2.CellHolder.CELL_SCHOOL);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            cells.put(awObject);
                        }
                    }

                }

            }
        }

        return cells;
    }

    /**
     * Starts the user-info request for the cached user's "userid"; the response arrives in
     * onResult2, which stops the refresh animation started here. It expects listView to exist and
     * a current user to be cached.
     */
    protected void loadUserInfo() {
        JSONObject jsonObject = RequestParams.getInstance(activity).getCurrentUser();

        listView.startRefreshing();
        RequestParams.getInstance(activity).startTask(RequestParams.buildUserInfoParams(jsonObject.optString("userid"),true), this);
    }

    /**
     * Puts an edited entry into every category whose type matches. An entry with the same id
     * (ignoring case) is replaced at its index; otherwise the edited entry is appended, and a
     * missing items array is created. Example: with item ids a and b, an incoming b replaces index
     * 1, and an incoming c becomes index 2. cellList is then rebuilt from scratch so that the new
     * entry gets its cell type.
     */
    private void mergeCellItem(JSONObject jsonObject, int type){

        if (expandList != null && expandList.length() > 0) {
            for (int i = 0; i < expandList.length(); i++) {

                JSONObject item = expandList.optJSONObject(i);
                if (item == null)
                    continue;
                // Reset for each category, so a match in one category does not stop the append in
                // another category of the same type.
                boolean hasItem = false;

                if (item.optInt("type") == type) {

                    JSONArray dataList = item.optJSONArray("items");
                    // An absent items array becomes a new one, which is stored back on the
                    // category below; without that item.put the append would be lost.
                    dataList = dataList==null?new JSONArray():dataList;
                    if (dataList != null && dataList.length() > 0) {
                        for (int j = 0; j < dataList.length(); j++) {
                            JSONObject data = dataList.optJSONObject(j);

                            if (data == null)
                                continue;

                            if (data.optString("id").equalsIgnoreCase(jsonObject.optString("id"))) {
                                try {
                                    dataList.put(j,jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                hasItem = true;
                            }
                        }
                    }

                    if ( dataList.length() == 0 || !hasItem){ // 添加新的cell
                        dataList.put(jsonObject);
                        try {
                            item.put("items", dataList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Same rebuild as refreshCellList: base cells first, then the category cells.
        cellList = new JSONArray();
        cellList = buildBaseCells();
        cellList = CommonUtils.joinArrays(cellList, buildCellList(expandList));
    }

    /**
     * Receives the responses of every request this fragment starts; a null host activity means the
     * fragment is detached, so nothing is touched. An Error response is shown as a message. A
     * user-info response replaces baseInfo and expandList and rebuilds the rows and header. A
     * user-modify response (avatar, gender or birthday) that is a JSONObject triggers a reload and
     * posts Event_Update_Avater for other screens.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object response) {
        super.onResult2(taskType, response);

        if(activity == null)
            return;

        // Stopped for every task type, so a finished modify request also ends a pull-to-refresh
        // animation.
        listView.stopRefreshing();
        ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
        if (response != null) {
            if (response instanceof Error) {
                showMsgDialog(((Error) response).getMessage(), null, null);

            } else {

                JSONObject res = null;
                if (response instanceof JSONObject) {
                    res = (JSONObject) response;
                }
                switch (taskType) {
                    case TaskType_UserInfo: {
                        if(res != null){

                            // optJSONArray and optJSONObject give null for missing or wrongly
                            // typed fields; buildBaseCells and buildCellList both accept null.
                            expandList = res.optJSONArray("expand");
                            baseInfo = res.optJSONObject("base");

                            refreshCellList();
                            refreshHeader();

                            adapter.notifyDataSetChanged();
                        }
                            break;
                    }

                    case TaskType_UserModify: {

                        ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
                        if (res != null) {
                            loadUserInfo();
                            EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
//    基本信息，例如性别、生日
    protected JSONArray buildBaseCells() {

        // Builds the fixed rows in this order: gender, birthday with age, about text, the dream
        // header and the dream cell. With no baseInfo it returns an empty array, and the list then
        // shows only categories.
        JSONArray cells = new JSONArray();

        if (baseInfo == null) {
            return cells;
        }

        JSONObject title = new JSONObject();
        try {
            title.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_CATEGORY);
            title.put("key", getString(R.string.user_center_title1));
            title.put("value", "");
            title.put("edit",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject itemCell2 = new JSONObject();
        JSONObject itemCell3 = new JSONObject();
        JSONObject itemCell4 = new JSONObject();
        JSONObject itemDream = new JSONObject();
        JSONObject dreamTitle = new JSONObject();
        try {

            itemCell2.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_CONTENT);
            itemCell2.put("name", getString(R.string.user_center_gender));
            itemCell2.put(ItemTypes.KEY_ITEM_TYPE, ItemTypes.ITEM_GENDER);
            // A "sex" of 0 shows nothing, 1 shows the male label and any other value the female
            // label; the gender dialog sends which+1, so its two choices map to 1 and 2.
            itemCell2.put("value", baseInfo.optInt("sex") == 0?"":baseInfo.optInt("sex") == 1 ? getString(R.string.user_center_gender_man) : getString(R.string.user_center_gender_woman));

            itemCell3.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_CONTENT);
            itemCell3.put("name", getString(R.string.user_center_birthday));

            // A birthday of the form "YYYY-MM-DD" splits into three parts. In a Chinese locale the
            // parts fill the year-month-day format; otherwise the full string is reformatted to
            // "MMM dd yyyy". Anything that splits into fewer than three parts shows only the age.
            String[] birthday = baseInfo.optString("birthday").split("-");

            String str = birthday!=null && birthday.length >= 3?RequestParams.isChineseLocale(activity)?String.format(getString(R.string.user_center_ymd),birthday[0],birthday[1],birthday[2]):CommonUtils.formatDate(baseInfo.optString("birthday"), "yyyy-MM-dd", "MMM dd yyyy"):"";
            str += "  " + String.format(getString(R.string.user_center_age_of), baseInfo.optString("age")+" ");

            // For an age of 1 or less, every lowercase "s" in the composed text is removed; a
            // missing or non-numeric age also reads as 0 here.
            itemCell3.put("value", baseInfo.optInt("age") <= 1 ? str.replace("s", "") : str);
            itemCell3.put(ItemTypes.KEY_ITEM_TYPE, ItemTypes.ITEM_BIRTHDAY);

            itemCell4.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_CONTENT);
            itemCell4.put("name", getString(R.string.user_center_about));
            itemCell4.put("value", baseInfo.optString("summary"));
            // ITEM_ARROW makes bindCell show the summary in the arrow text view and open the about
            // editor on a tap.
            itemCell4.put(ItemTypes.KEY_ITEM_TYPE, ItemTypes.ITEM_ARROW);

            dreamTitle.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_CATEGORY);
            dreamTitle.put("key", getString(R.string.user_center_dream));
            // When a dream exists, the cell is a copy of baseInfo, so adding cellType leaves
            // baseInfo untouched. Otherwise the cell holds only cellType, and because it lacks
            // "name", bindCell shows the add-dream prompt.
            if(!baseInfo.isNull("dream_name"))
                itemDream = new JSONObject(baseInfo.toString());
            itemDream.put(CellHolder.KEY_CELL_TYPE, CellHolder.CELL_DREAM);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cells.put(itemCell2);
        cells.put(itemCell3);
        cells.put(itemCell4);
        cells.put(dreamTitle);
        cells.put(itemDream);

        return cells;
    }

    /**
     * Rebuilds cellList from the current baseInfo and expandList; buildCellList also refreshes
     * unreadTypes and re-tags the expand items.
     */
    private void refreshCellList(){
        cellList = new JSONArray();
        cellList = buildBaseCells();
        JSONArray temparray = buildCellList(expandList);
        cellList = CommonUtils.joinArrays(cellList,temparray);
    }
    /**
     * School types not yet present in the type 1 category. loadUnreadTypes recomputes it on every
     * rebuild that meets such a category, and buildCellList reads it right after.
     */
    ArrayList<String> unreadTypes = new ArrayList<String>();

    /**
     * Starts from the full Chinese school-type array, drops the entries at positions 6, 5 and 0,
     * then removes each type already used by an item's ext_json "type". Removing the highest index
     * first keeps each index pointing at its original entry. With entries t0 to t7 the result is
     * t1, t2, t3, t4, t7, and an item of type t2 then leaves t1, t3, t4, t7. The array must hold
     * at least seven entries.
     */
    private void loadUnreadTypes(JSONArray jsonArray1) {

        unreadTypes = new ArrayList<String>();
        String[] cnList = getResources().getStringArray(R.array.edit_arc_type_arr_cn);
        for (String str : cnList){

            unreadTypes.add(str);
        }
        unreadTypes.remove(6);
        unreadTypes.remove(5);
        unreadTypes.remove(0);
        if(jsonArray1 != null && jsonArray1.length() > 0){
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject item = jsonArray1.optJSONObject(i);
                if (item == null)
                    continue;

                JSONObject ext = null;
                try {
                    ext = new JSONObject(item.optString("ext_json"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // remove(Object) drops only the first equal string, and items whose ext_json does
                // not parse change nothing.
                if(ext != null)
                    unreadTypes.remove(ext.optString("type"));
            }
        }

        System.out.println("======noread="+unreadTypes);
    }

    /**
     * Fills the header from the locally cached user (photo, "name_zh", "name_en"), not from
     * baseInfo; with no cached user, the header is left as it was.
     */
    protected void refreshHeader(){

        JSONObject jsonObject = RequestParams.getInstance(activity).getCurrentUser();
        if (jsonObject != null) {

            headerView.findViewById(R.id.profile_photo).setVisibility(View.VISIBLE);
            ImageView user_header = headerView.findViewById(R.id.user_header);
            ImageLoader2.loadImage(jsonObject.optString("head_img"), user_header, ImageLoader2.STYLE_HEAD);

            TextView user_name = headerView.findViewById(R.id.tv_content);
            user_name.setText(jsonObject.optString("name_zh"));

            TextView user_sub_name = headerView.findViewById(R.id.user_name);
            user_sub_name.setText( jsonObject.optString("name_en"));
        }
    }

    /**
     * 打开相机
     */
    private void openCamera() {

        // Started from the fragment, the camera result passes through the crop engine and then
        // onMediaSelected; cancelling does nothing.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLanguage(activity))
                .setCropEngine(new ImageCropEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        onMediaSelected(result);

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     *  打开图库
     */
    private void openGallery(){
        // 调用系统图库
        PictureSelector.create(activity)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(new ImageCropEngine())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    // Gallery picks, single and cropped, end in the same onMediaSelected path as
                    // camera shots; cancelling does nothing.
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        onMediaSelected(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * 显示头像选择弹窗
     */
    private void showPictureDialog() {
        // The dialog and its listener are built once. The first item opens the camera, the second
        // the gallery, and the third closes the dialog.
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(activity);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int id) {
                    if (id == R.id.dialog_item1) {
                        openCamera();
                    } else if (id == R.id.dialog_item2) {
                        openGallery();

                    }else if(id == R.id.dialog_item3){
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }

    /**
     * Keeps only the first picked item and stops if it is not an image. Otherwise it replaces
     * mediaList with a single MediaBean of media type 1 and starts the upload.
     */
    private void onMediaSelected(ArrayList<LocalMedia> medias) {
        LocalMedia lm = medias.get(0);

        // 判断选择的图片是否为图片
        if (!PictureMimeType.isHasImage(lm.getMimeType())) {

            return;
        }

        mediaList = new ArrayList<>();
        MediaBean mb = new MediaBean();
        mb.setMediaType(1);
        mb.setLocalMedia(lm);

        mediaList.add(mb);
        startHeadUpload();
    }


    /**
     * Builds the header and the list. Tapping the header opens the photo choice only when the user
     * may change the photo, and shows a tip otherwise. refreshHeader runs here so the header shows
     * cached data before any response arrives.
     */
    private void initListView() {
        //头部listView
        headerView = (RelativeLayout) View.inflate(activity, R.layout.item_my_account_user_hader, null);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (RequestParams.getInstance(activity).canModifyPhoto())
                    showPictureDialog();
                else {
                    showMessage(getString(R.string.account_modify_photo_tip));
                }
            }
        });
        refreshHeader();

        listView = new FullListView(activity);
        listView.getPrototype().setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#EDEDED"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.addHeader(headerView);

        headerView.findViewById(R.id.view_member_type).setVisibility(View.INVISIBLE);

        // Pull-to-refresh reloads the profile; taps are handled by the listeners that bindCell
        // sets on each row.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                loadUserInfo();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScroll(int dy) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // The adapter reads cellList live, so any rebuild followed by notifyDataSetChanged is
        // enough to redraw.
        listView.setAdapter(adapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return cellList == null ? 0 : cellList.length();
            }

            @Override
            public int getItemViewType(int i) {
                // Out-of-range and null positions report CELL_CATEGORY; getView relies on this
                // when it asks for the type of position + 1 on the last row.
                if (cellList == null || cellList.length() <= 0 || i >= cellList.length()) {
                    return CellHolder.CELL_CATEGORY;
                }
                JSONObject cell = cellList.optJSONObject(i);
                if (cell == null) {
                    return CellHolder.CELL_CATEGORY;
                }

                return cell.optInt(CellHolder.KEY_CELL_TYPE);
            }

            @Override
            public int getViewTypeCount() {
                // Cell types run from 1 to 6, and a list adapter needs every view type to be below
                // the count, so 7 covers them.
                return 7; // 数据 0开始
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject cell = cellList.optJSONObject(position);
                if (cell != null) {
                    // A recycled convertView already has the layout for this view type, so a
                    // holder is created only when none is given; CELL_EMPTY reuses the content
                    // layout. After the switch, the holder is read back from the view's tag and
                    // bound again. Its second argument is the next row's view type, which decides
                    // the bottom divider; the last row always gets CELL_CATEGORY as its next type.
                    switch (getItemViewType(position)) {

                        case CellHolder.CELL_CATEGORY:
                            if (convertView == null) {
                                CellHolder holder = new CellHolder(activity, R.layout.listcell_usercenter_category);
                                convertView = holder.createView();
                            }
                            break;
                        case CellHolder.CELL_CONTENT:
                            if (convertView == null) {

                                CellHolder holder = new CellHolder(activity, R.layout.listcell_usercenter_content);
                                convertView = holder.createView();
                            }
                            break;
                        case CellHolder.CELL_EMPTY:
                            if(convertView == null){

                                CellHolder holder = new CellHolder(activity, R.layout.listcell_usercenter_content);
                                convertView = holder.createView();
                            }

                            break;
                        case CellHolder.CELL_ACHIEVE:
                            if (convertView == null) {
                                UserCenterActivity2.CellHolder holder = new UserCenterActivity2.CellHolder(activity, R.layout.listcell_record_achieve);
                                convertView = holder.createView();
                            }
                            break;
                        // 梦想
                        case CellHolder.CELL_DREAM:
                            if(convertView == null){
                                UserCenterActivity2.CellHolder holder = new UserCenterActivity2.CellHolder(activity, R.layout.item_record_dream);
                                convertView = holder.createView();
                            }
                            break;

                        // 学校经历
                        case CellHolder.CELL_SCHOOL:
                            if(convertView == null){
                                UserCenterActivity2.CellHolder holder = new UserCenterActivity2.CellHolder(activity, R.layout.listcell_usercenter_school);
                                convertView = holder.createView();
                            }
                            break;
                        default:
                            break;
                    }
                    ((UserCenterActivity2.CellHolder) convertView.getTag()).bindCell(cell, getItemViewType(position + 1));
                }
                return convertView;
            }
        });
    }

    /**
     * The list itself becomes the fragment's root view, so initListView must set listView first.
     */
    private void initView() {

        initListView();
        rootView = listView;
    }


    /**
     * In a Chinese locale only "~" becomes "-". Otherwise the range is split on "-" after that
     * swap, and the start is reformatted from the year-marker month pattern to "MMM yyyy". An end
     * containing the now marker shows "Now". The text must contain a separator, because the second
     * part is read unconditionally.
     */
    private String formatDateRange(String dateRange){

        if(RequestParams.isChineseLocale(activity))
            return dateRange.replaceAll("~", "-");
        else{

            String year = getString(R.string.year_CN);
            String now = getString(R.string.now_CN);
            String[] tmpStrs = dateRange.replaceAll("~", "-").split("-");
            if(tmpStrs[1].contains(now))
                return CommonUtils.formatDate(tmpStrs[0], "yyyy"+year+"M", "MMM yyyy") + " - " + "Now";
            else
                return CommonUtils.formatDate(tmpStrs[0], "yyyy"+year+"M", "MMM yyyy") + " - " + CommonUtils.formatDate(tmpStrs[1], "yyyy"+year+"M", "MMM yyyy");
        }
    }

    /**
     * Opens the dream editor under 1034, whose result reloads the profile. A non-null object sends
     * a "dreamObj" extra, but once baseInfo is loaded, baseInfo is sent instead of the given
     * object; a null object sends no extra.
     */
    private void startAddDream(JSONObject jsonObject){
        Intent intent = new Intent(activity,AddMyDreamAcitivity.class);
        if(jsonObject!=null)
        {
            if(baseInfo==null){
                intent.putExtra("dreamObj",jsonObject.toString());
            }else {
                intent.putExtra("dreamObj",baseInfo.toString());

            }

        }
        startActivityForResult(intent, 1034);
    }

    /**
     * Maps a school type to the display language. The first Chinese entry containing originType (a
     * substring match) gives the index, and the entry at that index is returned in Chinese or
     * English by locale. Example: if cnTypes[2] contains the input, an English locale gets
     * enTypes[2]. Null or empty input gives an empty string, and no match returns the input
     * unchanged. Calling it also loads the arrays that the school row click handlers read.
     */
    public String translateSchoolType(String originType){

        if(originType == null || originType.equalsIgnoreCase(""))
            return "";

        if(cnTypes == null){

            cnTypes = getResources().getStringArray(R.array.edit_arc_type_arr_cn);
            enTypes = getResources().getStringArray(R.array.edit_arc_type_arr_en);
        }

        for (int i = 0; i < cnTypes.length; i++){

            if(cnTypes[i].contains(originType)){

                if(RequestParams.isChineseLocale(activity))
                    return cnTypes[i];
                else
                    return enTypes[i];
            }
        }

        return originType;
    }

    /**
     * Values stored under "itemType" in content cells; bindCell uses them to pick the row's icon
     * and what a tap opens.
     */
    class ItemTypes{
        public static final String KEY_ITEM_TYPE = "itemType";

            public static final int ITEM_GENDER = 1; // 性别
            public static final int ITEM_BIRTHDAY = 2; // 生日
            public static final int ITEM_SUMMARY = 3;
            public static final int ITEM_ARROW = 4; // 角标
            public static final int ITEM_DREAM = 5;
            public static final int ITEM_SCHOOL = 6;
            public static final int ITEM_ACTIVITY = 7; // 活动
            public static final int ITEM_EXPAND = 8;
            public static final int ITEM_NONE = -1;
    }


    /**
     * Binds one row view to its JSONObject cell. The value under "cellType" picks both the layout
     * in getView and the branch in bindCell, so the two must agree. Listeners are attached on
     * every bind, replacing those of the cell a recycled view showed before.
     */
    class CellHolder extends BaseCellHolder {

        public static final String KEY_CELL_TYPE = "cellType";
        public static final int CELL_CATEGORY = 1;
        public static final int CELL_CONTENT = 2;
        public static final int CELL_EMPTY = 3;
        public static final int CELL_ACHIEVE = 4;
        //<!--梦想-->
        public static final int CELL_DREAM = 5;
        //<!--学校经历-->
        public static final int CELL_SCHOOL = 6;

        public CellHolder(Context context, int layoutId) {

            super(context, layoutId);
        }

        /**
         * The second argument is named position but receives the next row's view type; it is
         * compared with this row's own type to decide whether the bottom divider shows.
         */
        @SuppressLint("StringFormatMatches")
        public void bindCell(JSONObject cell, int position) {
            if (cell == null)
                return;

            //首先根据cell的type来判别cell的类型，更新整体布局
            switch (cell.optInt(KEY_CELL_TYPE)) {
                // Category header: the row itself takes no taps, and the right text is the add
                // button. Its "type" picks the editor: 1 opens the school editor with editType 4,
                // 2 the activity editor, 3 and 4 the achievement editor, and any other non-zero
                // type a generic new-entry screen given the category name. Type 0, which includes
                // the dream header that has no "type", disables the button. Every editor answers
                // under 1015.
                case CELL_CATEGORY: {//CELL_CATEGORY = 1;CELL_CONTENT = 2;CELL_EMPTY = 3;CELL_ACHIEVE = 4;
                    rootView.setOnClickListener(null);

                    TextView centerTextView = rootView.findViewById(R.id.header_title);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerTextView.getLayoutParams();
                    // Set on each bind; DensityUtils converts 20 dp to pixels for the screen
                    // density.
                    lp.leftMargin = DensityUtils.dp2px(activity, 20);
                    centerTextView.setLayoutParams(lp);
                    rootView.findViewById(R.id.title_dot1).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.header_title)).setText(cell.optString("key"));
                    ((TextView) rootView.findViewById(R.id.header_right_text)).setText(cell.optString("value"));

                    rootView.findViewById(R.id.header_right_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int type = cell.optInt("type");
                            if(type==0)
                                return;

                            Intent intent = null;
                            switch (type) {
                                case 1:
                                    intent = new Intent(activity, EditUserInfoActivity.class);
                                    intent.putExtra("editType", 4);
                                    intent.putExtra("type", type);
                                    break;
                                case 2:
                                    intent = new Intent(activity, AddActivityActivity.class);
                                    break;
                                case 3:
                                    intent = new Intent(activity, EditAchievementActivity.class);
                                    intent.putExtra("type", type);
                                    break;
                                case 4:
                                    intent = new Intent(activity, EditAchievementActivity.class);
                                    break;
                            }
                            if(intent != null)
                                startActivityForResult(intent,1015);
                            else{

                                intent = new Intent(activity, AddNewActivity.class);
                                intent.putExtra("type", type);
                                intent.putExtra("category", cell.optString("key"));
                                startActivityForResult(intent,1015);
                            }
                        }
                    });
                    break;
                }
                //displays the basic info, e.g. gender, birthday and about, and the activity records
                case CELL_CONTENT: {
                    //TextView:content_title,content_title2,content_right_text,right_text

                    TextView titleTextView = rootView.findViewById(R.id.content_title);
                    // Rows are recycled, so each text, colour, size and visibility that some item
                    // type changes is first reset here to the plain-row look.
                    TextView subtitleTextView = rootView.findViewById(R.id.content_title2);
                    titleTextView.setTextColor(Color.parseColor("#646464"));
                    titleTextView.setText(cell.optString("name"));
                    titleTextView.setTextSize(13);
                    subtitleTextView.setVisibility(View.GONE);

                    TextView rightTextView = rootView.findViewById(R.id.content_right_text);
                    rightTextView.setText(cell.optString("value"));
                    rightTextView.setTextColor(Color.parseColor("#282828"));
                    rightTextView.setVisibility(View.VISIBLE);

                    TextView followTextView = rootView.findViewById(R.id.right_text);
                    followTextView.setVisibility(View.GONE);

                    Drawable icon = null;
                    // ITEM_GENDER and ITEM_BIRTHDAY get a trailing arrow on the value. ITEM_ARROW
                    // instead shows the value in right_text, with up to three lines and the arrow
                    // attached, and hides the normal value. Activity and school rows put a
                    // subtitle under the title.
                    switch (cell.optInt(ItemTypes.KEY_ITEM_TYPE)) {

                        case ItemTypes.ITEM_GENDER:
                        case ItemTypes.ITEM_BIRTHDAY:
                            icon = getResources().getDrawable(R.drawable.icon_list_arrow_next);
                            break;
                        case ItemTypes.ITEM_ARROW :
                            Drawable drawable = getResources().getDrawable(R.drawable.icon_list_arrow_next);
                            drawable.setBounds(0, 0, DensityUtils.dp2px(context, 15), DensityUtils.dp2px(context, 15));
                            followTextView.setCompoundDrawables(null, null, drawable, null);

                            followTextView.setText(cell.optString("value"));
                            followTextView.setMaxLines(3);
                            followTextView.setVisibility(View.VISIBLE);
                            followTextView.setTextColor(Color.parseColor("#646464"));
                            followTextView.setTextSize(14);
                            rightTextView.setVisibility(View.GONE);
                            break;
                        case ItemTypes.ITEM_ACTIVITY:
                            titleTextView.setText(cell.optString("mtitle"));
                            subtitleTextView.setText(cell.optString("stitle"));
                            subtitleTextView.setVisibility(View.VISIBLE);
                            try {
                                rightTextView.setTextSize(14);
                                rightTextView.setTextColor(Color.parseColor("#646464"));
                                if(!cell.optString("date").equalsIgnoreCase("")){

                                    rightTextView.setText(cell.optString("date"));
                                }else{

                                    // With no "date", the value is the first four characters of
                                    // "sdate" and of "edate" joined by "-", plus the year label;
                                    // starts of "YYYY..." and "ZZZZ..." give "YYYY-ZZZZ". A
                                    // shorter string throws, the exception is swallowed, and the
                                    // "value" text set above stays.
                                    rightTextView.setText(cell.optString("sdate").substring(0,4) + "-" + cell.optString("edate").substring(0,4) + getString(R.string.year));
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case ItemTypes.ITEM_SCHOOL :


                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(cell.optString("ext_json"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jsonObject != null){
                                titleTextView.setTextColor(Color.parseColor("#282828"));
                                titleTextView.setTextSize(15);
                                titleTextView.setText(cell.optString("name"));
                                subtitleTextView.setText(jsonObject.optString("role"));
                                subtitleTextView.setVisibility(View.VISIBLE);
                            }
                            // School-item content rows show the range with "~" replaced by "-"; an
                            // unparseable ext_json leaves the title and subtitle as reset above.
                            rightTextView.setText(cell.optString("value").replace("~", "-"));


                            break;
                        default:
                            break;
                    }

                    // Rows without an icon clear the drawable explicitly, so a recycled view does
                    // not keep the arrow of a gender or birthday row.
                    if (icon != null) {
                        icon.setBounds(0, 0, DensityUtils.dp2px(context, 15), DensityUtils.dp2px(context, 15));
                        rightTextView.setCompoundDrawables(null, null, icon, null);
                    } else
                        rightTextView.setCompoundDrawables(null, null, null, null);


                    // The tap action follows itemType. Gender and birthday are edited in place
                    // through user-modify requests. About opens the summary editor under 1012, and
                    // activity and school rows open their editors under 1015 with the cell as
                    // JSON. Other itemTypes do nothing.
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = null;
                            int type = cell.optInt("cate_type");
                            switch (cell.optInt(ItemTypes.KEY_ITEM_TYPE)) {
                                case ItemTypes.ITEM_GENDER:
                                    // The list offers male, then female, so which + 1 sends 1 or
                                    // 2, matching how buildBaseCells reads "sex". The request's
                                    // other fields stay unset, and its response reaches onResult2.
                                    String[] listArr = new String[]{getString(R.string.user_center_gender_man),getString(R.string.user_center_gender_woman)};
                                    new AlertDialog.Builder(context)
                                            .setItems(listArr, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    String userId = "" + RequestParams.getInstance(context).getUserId();

                                                    ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
                                                    RequestParams.getInstance(context).startTask(RequestParams.createUserModifyParams(userId,
                                                            null, null, which+1, null, null, null, null, null, null), UserCenterActivity2.this);
                                                }
                                            }).create().show();
                                    break;
                                case ItemTypes.ITEM_BIRTHDAY:

                                    final Calendar c = Calendar.getInstance();
                                    // The picker starts at today's date and has no date-set
                                    // listener; the positive button reads the picker instead.
                                    final DatePickerDialog dialog = new DatePickerDialog(activity, null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                                    dialog.setTitle(getString(R.string.add_othernew_tips1));
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            // The deprecated Date constructor takes years since
                                            // 1900 and a 0-based month, the same month base the
                                            // picker uses. So a picked year Y with month index 2
                                            // formats as "Y-03-dd" under "yyyy-MM-dd".
                                            Date currentDate = new Date(dialog.getDatePicker().getYear() - 1900, dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth());

                                            //设置时间显示格式
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                            //将当前时间格式化为需要的类型
                                            String time = sdf.format(currentDate);
                                            String userId = "" + RequestParams.getInstance(context).getUserId();
                                            ((BaseActivity) activity).showLoading(BaseActivity.DIALOG_LOADING);
                                            RequestParams.getInstance(context).startTask(RequestParams.createUserModifyParams(userId,
                                                    null, null, 0, time, null, null, null, null, null), UserCenterActivity2.this);
                                        }
                                    });
                                    dialog.show();
                                    break;
                                case ItemTypes.ITEM_ARROW:
                                    intent = new Intent(activity, BlankActivity.class);// 关于
                                    intent.putExtra("type",BlankActivity.USER_SUMMARY);
                                    intent.putExtra("data",baseInfo.toString());
                                    startActivityForResult(intent, 1012);
                                    break;
                                case ItemTypes.ITEM_ACTIVITY:
                                    intent = new Intent(activity, AddActivityActivity.class);
                                    intent.putExtra("data", cell.toString());
                                    startActivityForResult(intent, 1015);
                                    break;
                                case ItemTypes.ITEM_SCHOOL:
                                    intent = new Intent(activity, EditUserInfoActivity.class);
                                    intent.putExtra("editType", 3);

                                    intent.putExtra("type", type);
                                    intent.putExtra("data", cell.toString());
                                    startActivityForResult(intent, 1015);
                                    break;
                            }
                        }
                    });
                    // The divider shows only when the next row is also CELL_CONTENT (value 2), so
                    // it separates consecutive content rows and disappears before a header.
                    rootView.findViewById(R.id.bottom_line).setVisibility(position == 2? View.VISIBLE : View.INVISIBLE);

                    break;
                }
                case CELL_EMPTY: {

                    //TextView:content_title,content_title2,content_right_text,right_text

                    ((TextView) rootView.findViewById(R.id.content_title2)).setText("");
                    ((TextView) rootView.findViewById(R.id.content_title)).setText("");
                    ((TextView) rootView.findViewById(R.id.content_right_text)).setText("");
                    ((TextView) rootView.findViewById(R.id.center_text)).setText(cell.optString("emptyText"));
                    // Empty placeholders reuse the content layout, so its three text fields are
                    // blanked and the message goes to center_text; the divider is always hidden.
                    rootView.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
                    break;
                }
                // Achievement row: title, subtitle, an icon on a rounded grey background, a date
                // and a status badge. An empty date hides the date view. Status 1, 2 and 3 each
                // set their own label and badge colour, while 0 or any other value hides the
                // badge.
                case CELL_ACHIEVE: {
                    TextView name = rootView.findViewById(R.id.text_name);
                    name.setText(cell.optString("mtitle"));

                    TextView awards = rootView.findViewById(R.id.text_awards);
                    awards.setText(cell.optString("stitle"));

                    ImageView imageView = rootView.findViewById(R.id.image);
                    imageView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#ECECEC"), 3));
                    ImageLoader2.loadImage(cell.optString("icon"), imageView);
                    String date = cell.optString("date");

                    TextView tv_date = rootView.findViewById(R.id.tv_date);
                    tv_date.setText(date);

                    TextView tv_status = rootView.findViewById(R.id.tv_status);

                    tv_status.setText(cell.optString("status"));

                    if (date.equalsIgnoreCase("")){

                        tv_date.setVisibility(View.GONE);
                    }else{

                        tv_date.setVisibility(View.VISIBLE);
                    }

                    switch (cell.optInt("status")){
                        case 0:
                            tv_status.setVisibility(View.GONE);
                            break;
                        case 1:
                            tv_status.setText(getString(R.string.record_sign2));
                            tv_status.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#3878DE"), 3));
                            tv_status.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            tv_status.setText(getString(R.string.diary_sign2));
                            tv_status.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E88A2D"), 3));
                            tv_status.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            tv_status.setText(getString(R.string.record_sign3));
                            tv_status.setVisibility(View.VISIBLE);
                            tv_status.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E84F88"), 3));
                            break;
                        default:
                            tv_status.setVisibility(View.GONE);
                            break;
                    }
                    // The divider shows only when the next row is also an achievement
                    // (CELL_ACHIEVE is 4).
                    rootView.findViewById(R.id.bottom_line).setVisibility(position == 4? View.VISIBLE : View.INVISIBLE);
                    // A tap opens the achievement editor with this cell, and the result comes back
                    // under 1015.
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                Intent intent = new Intent(activity, EditAchievementActivity.class);
                                intent.putExtra("data",cell.toString());
                                startActivityForResult(intent,1015);
                        }
                    });
                    break;
                }
                // Dream row: the add prompt is hidden first and shown again only for a cell
                // without "name", such as the placeholder from buildBaseCells. A tap always goes
                // to startAddDream, which sends baseInfo once it is loaded.
                case CELL_DREAM:
                      TextView addTextView = rootView.findViewById(R.id.textAddDream);
                      addTextView.setVisibility(View.INVISIBLE);
                      if(cell.has("name")){

                          rootView.findViewById(R.id.view_dream).setVisibility(View.VISIBLE);
                          ((TextView) rootView.findViewById(R.id.textName)).setText(String.format(getString(R.string.dream_to),cell.optString("dream_name")));
                          String dream_date = "";
						  try {
								// In a Chinese locale the year and month are cut from "dream_date"
								// at characters 0-4 and 5-7, which fits a "YYYY-MM-..." string;
								// otherwise the date is reformatted to "MMM yyyy". A date too
								// short to cut throws, and the raw string is shown instead.
								dream_date = RequestParams.isChineseLocale(context)? String.format(getString(R.string.dream_build_time),cell.optString("dream_date").substring(0, 4),cell.optString("dream_date").substring(5, 7)):String.format(getString(R.string.dream_build_time),CommonUtils.formatDate(cell.optString("dream_date"), "yyyy-MM-dd", "MMM yyyy"));
								((TextView) rootView.findViewById(R.id.textTime)).setText(dream_date);
                          } catch (Exception e) {
                              ((TextView) rootView.findViewById(R.id.textTime)).setText(cell.optString("dream_date"));
                          }
                          ImageLoader2.loadImage(cell.optString("dream_img"), (ImageView)rootView.findViewById(R.id.imageView), 2);

                      }else{

                          ((ImageView)rootView.findViewById(R.id.imageView)).setImageResource(R.drawable.dream_icon_app);
                          rootView.findViewById(R.id.view_dream).setVisibility(View.INVISIBLE);
                          addTextView.setVisibility(View.VISIBLE);
                          addTextView.setText(getString(R.string.join_my_dream));
                      }

                      rootView.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {

                              startAddDream(cell);
                          }
                      });
                    break;
                // School row, used both for a filled entry (one with "id") and for a placeholder
                // of a missing type (no "id"). The divider shows only when the next row is also a
                // school row. The left margin is 65 dp in a Chinese locale and 100 dp otherwise.
                // Both inner views are hidden before one is shown, so a recycled row never
                // displays both.
                case CELL_SCHOOL:
                    rootView.findViewById(R.id.bottom_line).setVisibility(position == 6? View.VISIBLE : View.INVISIBLE);

                    View schoolView = rootView.findViewById(R.id.view_school);
                    View view_add_school = rootView.findViewById(R.id.view_add_school);

                    RelativeLayout.LayoutParams schoolLayoutParams = (RelativeLayout.LayoutParams) schoolView.getLayoutParams();
                    RelativeLayout.LayoutParams schoolLayoutParams1 = (RelativeLayout.LayoutParams) view_add_school.getLayoutParams();
                    if(RequestParams.isChineseLocale(context)){

                        schoolLayoutParams.leftMargin = DensityUtils.dp2px(context,65);
                        schoolLayoutParams1.leftMargin = DensityUtils.dp2px(context,65);
                    }else{

                        schoolLayoutParams.leftMargin = DensityUtils.dp2px(context,100);
                        schoolLayoutParams1.leftMargin = DensityUtils.dp2px(context,100);
                    }
                    schoolView.setLayoutParams(schoolLayoutParams);
                    view_add_school.setLayoutParams(schoolLayoutParams1);

                    TextView typeTextView = rootView.findViewById(R.id.textType);
                      schoolView.setVisibility(View.GONE);
                      view_add_school.setVisibility(View.GONE);
                    // Filled entry: name, type and status come from ext_json. A "status" of "2"
                    // replaces the date range with the wish-school label; otherwise the "value"
                    // range goes through formatDateRange.
                    if(cell.has("id")){

                        schoolView.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = null;
                        String schoolType = "";
                        try {

                            jsonObject = new JSONObject(cell.optString("ext_json"));
                            schoolType = jsonObject.optString("type");
                            ((TextView) rootView.findViewById(R.id.textName)).setText(jsonObject.optString("name"));
                            if (jsonObject.optString("status").equalsIgnoreCase("2")) {

                                ((TextView) rootView.findViewById(R.id.textTime)).setText(getString(R.string.wishSchool));
                            } else
                                ((TextView) rootView.findViewById(R.id.textTime)).setText(formatDateRange(cell.optString("value")));

                            // Translating here also loads cnTypes and enTypes, which the click
                            // handler below reads.
                            typeTextView.setText(translateSchoolType(schoolType));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
// Copies for the click handler, which needs effectively final values; if parsing failed, they stay
// null and empty.
final JSONObject finalJsonObject = jsonObject;
final String finalType = schoolType;
                        rootView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                int type = cell.optInt("cate_type");
                                Intent intent = new Intent(activity, EditUserInfoActivity.class);

                                // Precedence groups this as (has id, parsed and status "2") or no
                                // id. Inside this branch the cell has an id, so schoolType is sent
                                // only for wish-school entries. In a non-Chinese locale the
                                // English name is turned back into the Chinese one by its index in
                                // enTypes, so the editor receives the Chinese type.
                                if(cell.has("id") && finalJsonObject !=null && finalJsonObject.optString("status").equalsIgnoreCase("2") || !cell.has("id")) {

                                    if (!RequestParams.isChineseLocale(context)){

                                        for (int i = 0; i < enTypes.length; i++) {

                                            // finalType is first translated to the display
                                            // language so that it can be compared with the English
                                            // entries.
                                            if (enTypes[i].equalsIgnoreCase(translateSchoolType(finalType))) {
                                                intent.putExtra("schoolType", cnTypes[i]);
                                                break;
                                            }
                                        }
                                    }else{

                                        intent.putExtra("schoolType", finalType);
                                    }

                                }

                                // Every school edit sends editType 4, the category type and the
                                // whole cell as "data"; the result is merged under 1015.
                                intent.putExtra("type", type);
                                intent.putExtra("editType", 4);
                                intent.putExtra("data", cell.toString());

                                startActivityForResult(intent, 1015);
                            }
                        });
                    }else{

                        // Placeholder: shows the translated type and an add label. Kindergarten
                        // and primary school get the join label; middle and high school get the
                        // wish-school label.
                        view_add_school.setVisibility(View.VISIBLE);
                        String type_cn = translateSchoolType(cell.optString("type"));

                        typeTextView.setText(type_cn);

                        if(type_cn.equalsIgnoreCase(getString(R.string.kindergarten))||type_cn.equalsIgnoreCase(getString(R.string.primarySchool)))
                            ((TextView)rootView.findViewById(R.id.textJoin)).setText(getString(R.string.joinSchool));
                        else if(type_cn.equalsIgnoreCase(getString(R.string.middleSchool))||type_cn.equalsIgnoreCase(getString(R.string.hightSchool))){

                            ((TextView)rootView.findViewById(R.id.textJoin)).setText(getString(R.string.joinWishSchool));
                        }
                        // A tap opens the school editor for a new entry with the Chinese type
                        // name, mapped back from English by index in a non-Chinese locale. "data"
                        // is sent only when the cell has an id, which these placeholders lack.
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int type = cell.optInt("cate_type");
                                Intent intent = new Intent(activity, EditUserInfoActivity.class);
                                // 未添加的学校类型，传入对应的中文类型
                                if (!RequestParams.isChineseLocale(context)){

                                    for (int i = 0; i < enTypes.length; i++) {

                                        if (enTypes[i].equalsIgnoreCase(type_cn)) {
                                            intent.putExtra("schoolType", cnTypes[i]);
                                            break;
                                        }
                                    }
                                }else{

                                    intent.putExtra("schoolType", type_cn);
                                }
                                intent.putExtra("type", type);
                                intent.putExtra("editType", 4);
                                if(cell.has("id")) {

                                    intent.putExtra("data", cell.toString());
                                }
                                startActivityForResult(intent, 1015);
                            }
                        });

                    }

                    break;
            }


        }
    }

}

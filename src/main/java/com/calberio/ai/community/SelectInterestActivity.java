/*
 * Builds a filter screen of selectable groups and hands the chosen filters to the next screen. On
 * creation it makes two chained requests: the goods-type request, whose result starts the
 * search-condition request through loadGoodsTypes. The goods types stored from the first result
 * are read when the second result is built into six groups, each an object of name, type and
 * items. The confirm button opens either the goods list or the filter content screen from the
 * adapter's items. The header opens an area picker whose result replaces the area text and code.
 */
package com.calberio.ai.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.InterestSelectAdapter;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.model.RequestParams;
import com.model.ApiTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectInterestActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code for the area picker; onActivityResult only takes a result that carries this
     * code together with RESULT_OK.
     */
    private final static int REQUEST_SELECT_ADDRESS = 1001;
    private RelativeLayout topView;
    private TextView resetButton;
    private TextView certainButton;
    private ListView listView;
    private InterestSelectAdapter interestAdapter;
    private ImageView backButton;
    private RelativeLayout selectHeader;
    private TextView addressText;
    /**
     * Code of the chosen area. It is empty (all areas) until the default area or the picker
     * replaces it, and it is passed to the picker and to the filter content screen.
     */
    private String areaCode;
    /**
     * Second-level goods types flattened from the goods-type response. It stays null if that
     * response had no "types" array, and it becomes the items of the "goodsclass" group.
     */
    private JSONArray goodsTypes;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_interest);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        initView();
        loadSearchCondition();
        // Records this screen's key in the app-wide startPage field.
        CalberioApp.startPage = "community_plaza_filter";
    }

    private void initView(){
        addressText = findViewById(R.id.currunt_address_text);
        selectHeader = findViewById(R.id.select_header);
        selectHeader.setOnClickListener(this);
        // Until a response or the picker says otherwise, the area shows the all-areas label with
        // an empty code.
        addressText.setText(getString(R.string.all_area));
        areaCode = "";
        backButton = findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        topView = findViewById(R.id.top_view);
        topView.setOnClickListener(this);
        resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        certainButton = findViewById(R.id.certain_button);
        certainButton.setOnClickListener(this);
        listView = findViewById(R.id.list_view);
        interestAdapter = new InterestSelectAdapter(this);
        interestAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        listView.setAdapter(interestAdapter);

    }

    // The goods types are requested first; their result then requests the search conditions.
    private void loadSearchCondition(){
        // The loading dialog is removed in onResult2 when any result arrives, including an error.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.v3EShopGoodsTypeParams();
        // Passes this activity as the callback, so the response comes back through onResult2 as
        // TaskType_V3_EShop_Base_Goods_Type.
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Clears the "selected" flag on every entry of every group. A group whose response key was
     * absent has no "items" array and is skipped.
     */
    private void resetSelection(){
        JSONArray items = interestAdapter.getItems();
        for (int i = 0; i < items.length(); i++){
            JSONArray jsonArray = items.optJSONObject(i).optJSONArray("items");
            if (jsonArray == null){
                continue;
            }
            for (int j = 0; j < jsonArray.length(); j++){
                try {
                    // Changes the entries in place in the array returned by getItems, so
                    // notifyDataSetChanged below redraws the rows from the changed flags.
                    jsonArray.optJSONObject(j).put("selected", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        interestAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        removeDialog(DIALOG_LOADING);
        // An Error result opens a notice with its message and returns, so neither case below runs.
        if (data instanceof Error) {
            openNoticeLink(((Error) data).getMessage());
            return;
        }
        // Data that is not a JSONObject leaves jsonObject null; the goods-type case then stores no
        // goods types.
        JSONObject jsonObject = null;
        if (data instanceof JSONObject){
            jsonObject = (JSONObject)data;
        }
        switch (taskType) {
            case TaskType_V3_EShop_Base_Goods_Type:
                // Chains into the search-condition request, whose result arrives in the second
                // case.
                loadGoodsTypes();
                if (jsonObject != null){
                    JSONArray goodsTypes =  jsonObject.optJSONArray("types");
                    if (goodsTypes != null){
                        // Keeps only the second level: types [{types:[A,B]},{types:[C]}] becomes
                        // [A,B,C], and a top-level entry without "types" adds nothing.
                        this.goodsTypes = new JSONArray();
                        for (int i = 0; i < goodsTypes.length(); i++){
                            JSONArray subTypes = goodsTypes.optJSONObject(i).optJSONArray("types");
                            if (subTypes != null){
                                for (int j = 0; j < subTypes.length(); j++){
                                    this.goodsTypes.put(subTypes.optJSONObject(j));
                                }
                            }
                        }
                    }
                }
                break;
            case TaskOrMethod_Activity_Search_Condition:
                JSONArray jsonArray = new JSONArray();
                try {
                    // The default area sets both the displayed name, Chinese or English by locale,
                    // and the area code sent on confirm.
                    JSONObject defaultArea = jsonObject.optJSONObject("default_area");
                    if (defaultArea != null){
                        if (RequestParams.isChineseLocale(this)){
                            addressText.setText(defaultArea.optString("name_zh"));
                        }
                        else {
                            addressText.setText(defaultArea.optString("name_en"));
                        }
                        areaCode = defaultArea.optString("code");
                    }
                    // Each group holds a display name, a type key that onClick matches, and the
                    // items under the response key of the same name; org.json's put with a null
                    // value leaves "items" absent when that key is missing.
                    JSONObject priceJsonObject = new JSONObject();
                    priceJsonObject.put("name", getString(R.string.filter_price));
                    priceJsonObject.put("type", "price_type");
                    priceJsonObject.put("items", jsonObject.optJSONArray("price_type"));

                    JSONObject dateJsonObject = new JSONObject();
                    dateJsonObject.put("name", getString(R.string.filter_date));
                    dateJsonObject.put("type", "date");
                    dateJsonObject.put("items", jsonObject.optJSONArray("date"));

                    JSONObject ageJsonObject = new JSONObject();
                    ageJsonObject.put("name", getString(R.string.filter_age));
                    ageJsonObject.put("type", "ages");
                    ageJsonObject.put("items", jsonObject.optJSONArray("ages"));

                    JSONObject classJsonObject = new JSONObject();
                    classJsonObject.put("name", getString(R.string.filter_type));
                    classJsonObject.put("type", "class_list");
                    classJsonObject.put("items", jsonObject.optJSONArray("class_list"));

                    JSONObject characterJsonObject = new JSONObject();
                    characterJsonObject.put("name", getString(R.string.filter_nature));
                    characterJsonObject.put("type", "character");
                    characterJsonObject.put("items", jsonObject.optJSONArray("character"));

                    JSONObject goodsClassObject = new JSONObject();
                    // Uses the same filter_type label as the class_list group, but its items come
                    // from the stored goods types.
                    goodsClassObject.put("name", getString(R.string.filter_type));
                    goodsClassObject.put("type", "goodsclass");
                    goodsClassObject.put("items", goodsTypes);

                    // The adapter receives the groups in this order: character, class_list, date,
                    // ages, price_type, goodsclass.
                    jsonArray.put(characterJsonObject);
                    jsonArray.put(classJsonObject);
                    jsonArray.put(dateJsonObject);
                    jsonArray.put(ageJsonObject);
                    jsonArray.put(priceJsonObject);
                    jsonArray.put(goodsClassObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                interestAdapter.setItems(jsonArray);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the picker closed without a choice, keeps the current area. A
        // matching result carries "address" and "code", as set by SubAreaFragment.
        if (requestCode == REQUEST_SELECT_ADDRESS  && resultCode == Activity.RESULT_OK){
            addressText.setText(data.getStringExtra("address"));
            areaCode = data.getStringExtra("code");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.certain_button:

                // Confirm does nothing until the search-condition groups have been set.
                if (interestAdapter.getItems() != null){
                    // If the adapter reports the character group as selected, this opens the goods
                    // list; otherwise it opens the filter content screen.
                    if (interestAdapter.isCharacterSelected()){
                        Intent intent = new Intent(this, GoodsListActivity.class);
                        intent.putExtra("title",getString(R.string.filter));

                        JSONArray characterArray = new JSONArray();
                        String merchantName = "";
                        //If select the merchants, then set the paramter
                        for (int i = 0; i < interestAdapter.getItems().length(); i++){

                            // The merchant name is always taken from the first entry of the
                            // character group, whichever entry is selected.
                            if (interestAdapter.getItems().optJSONObject(i).optString("type").equals("character")){
                                merchantName = interestAdapter.getItems().optJSONObject(i).optJSONArray("items").optJSONObject(0).optString("name");
                            }
                            if (interestAdapter.getItems().optJSONObject(i).optString("type").equals("goodsclass")){
                                JSONArray jsonArray = interestAdapter.getItems().optJSONObject(i).optJSONArray("items");
                                if (jsonArray == null){
                                    jsonArray = new JSONArray();
                                }
                                // The whole goodsclass list, selected or not, goes as "tagData"; a
                                // missing list is sent as "[]".
                                intent.putExtra("tagData", jsonArray.toString());
                                for (int j = 0; j < jsonArray.length(); j++){
                                    // Collects the codes of the selected goods types: entries
                                    // {code:"a",selected:true} and {code:"b"} give type_code
                                    // ["a"].
                                    if (jsonArray.optJSONObject(j).optBoolean("selected")){
                                        characterArray.put(jsonArray.optJSONObject(j).optString("code"));
                                    }
                                }

                            }

                        }
                        intent.putExtra("merchant", merchantName);
                        intent.putExtra("isFilter", true);
                        intent.putExtra("type_code", characterArray.toString());
                        startActivity(intent);
                        // Finishing here means going back from the next screen skips this filter.
                        finish();
                    }
                    else {
                        Intent intent = new Intent(this, FilterContentActivity.class);
                        // Sends all groups with their selected flags as one JSON string, along
                        // with the area code and the displayed area name.
                        intent.putExtra("datas",interestAdapter.getItems().toString());
                        intent.putExtra("areaCode",areaCode);
                        intent.putExtra("area",addressText.getText().toString());
                       intent.putExtra("isGoodsClass", interestAdapter.isCharacterSelected());
                        startActivity(intent);
                        finish();
                    }

                }


                break;
            case R.id.img_back:
                finish();
                break;
            case R.id.select_header:
                // The picker gets the current code; its result is handled in onActivityResult
                // under REQUEST_SELECT_ADDRESS.
                Intent intent = new Intent(this, SelectAdressActivity.class);
                intent.putExtra("code", areaCode);
                startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
                break;
            case R.id.reset_button:
                resetSelection();
                break;


        }
    }
    /**
     * Requests the search conditions, with this activity as the callback; it is called from
     * onResult2 after the goods-type result.
     */
    public void loadGoodsTypes(){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.activitySearchConditionParams();
        RequestParams.getInstance(this).startTask(params, this);
    }
}

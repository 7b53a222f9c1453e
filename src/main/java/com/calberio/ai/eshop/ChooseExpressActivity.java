/*
 * Shows the delivery options passed in as a JSON array string in the "data" extra and lets the
 * user choose one. For options with express_type 3, the user can also enter a cabinet code. The
 * list adapter reads from the same JSONArray that its click and text listeners write to, so
 * choosing a row or typing a code edits the array in place. The top-right text button checks the
 * selected option and returns the whole edited array as the "data" extra of an OK result.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.utils.widget.DrawableUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//选择配送方式
public class ChooseExpressActivity extends BaseActivity {

    /**
     * Holds rows that are rebuilt from expressList whenever the adapter is notified.
     */
    private ListView expressListView;
    /**
     * Built in loadExpressData before setupListView runs, then changed in place by the row
     * listeners; it is null if parsing failed.
     */
    private JSONArray expressList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_express);
        initView();
        loadExpressData();
        setupListView();
    }

    private void initView(){
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_choose_delivery_way));
        ((TextView)findViewById(R.id.navbar_top_right_text)).setText(getString(R.string.system_single_msg));
        findViewById(R.id.navbar_top_right_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Stays true unless the selected option has express_type 3 and an empty
                // cabinet_code. With entries [{is_default:1, express_type:3, cabinet_code:""}],
                // flag becomes false and the screen stays open.
                boolean flag = true;
                for(int i=0; i<getExpressList().length(); i++){
                    JSONObject express = getExpressList().optJSONObject(i);
                    if(express.optInt("is_default") == 1){
                        if(express.optInt("express_type") == 3){
                            if(TextUtils.isEmpty(express.optString("cabinet_code"))){
                                flag = false;
                            }
                        }
                    }
                }
                if(flag) {
                    // Sends the whole array, not just the chosen entry, so the caller receives
                    // every is_default flag and any typed cabinet_code.
                    intent.putExtra("data", getExpressList().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    // Prompts for the cabinet code instead of finishing, so the caller gets no
                    // result yet.
                    openNoticeLink(getString(R.string.eshop_input_dianma));
                }
            }
        });
    }

    private void loadExpressData(){
        try {
            // If JSONException is thrown, expressList stays null and getCount reports zero rows.
            expressList = new JSONArray(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setupListView(){
        expressListView = findViewById(R.id.listview);
        expressListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Returns zero when parsing failed, so the list renders empty.
                if(getExpressList() == null){
                    return 0;
                }
                return getExpressList().length();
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
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Inflates a new row on every call without reusing convertView, so each row gets
                // fresh listeners bound to its own position.
                View view = LayoutInflater.from(ChooseExpressActivity.this).inflate(R.layout.item_express_list,null);
                TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                TextView priceTv = (TextView) view.findViewById(R.id.price_tv);
                TextView descTv = (TextView) view.findViewById(R.id.desc_tv);
                ImageView checkImg = (ImageView) view.findViewById(R.id.ischeck_img);
                final EditText codeEdit = (EditText)view.findViewById(R.id.code_edit);
                TextView codeListTv = (TextView)view.findViewById(R.id.code_list_tv);
                LinearLayout codeLayout = (LinearLayout) view.findViewById(R.id.code_layout);

                // Row backgrounds are built in code: one with a stroked border and one with
                // rounded corners.
                view.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,3,Color.WHITE, Color.parseColor("#E5E5E5"),2));
                view.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundDrawable(context,Color.WHITE,3));

                final JSONObject express = getExpressList().optJSONObject(position);
                nameTv.setText(express.optString("express_name"));
                // A missing or non-numeric express_sales makes optDouble return NaN. NaN fails the
                // zero test, so the price falls through to the "+$" branch.
                if(express.optDouble("express_sales") == 0){
                    priceTv.setText(R.string.eshop_free);
                }else {
                    priceTv.setText("+$"+express.optString("express_sales"));
                }
                // Runs after the price text is set, so for express_type 5 this text replaces the
                // free or "+$" price.
                if(express.optInt("express_type") == 5) {
                    priceTv.setText(R.string.freight_collect);
                }
                descTv.setText(express.optString("express_remarks"));

                if(express.optInt("is_default") == 1){
                    checkImg.setImageResource(R.drawable.form_check_on);
                }else {
                    checkImg.setImageResource(R.drawable.attendanceicon_check_fill);
                }

                // The code field shows only on the selected type-3 row; every other row clears it.
                if(express.optInt("express_type") == 3 && express.optInt("is_default") == 1) {
                    codeLayout.setVisibility(View.VISIBLE);
                    // The text is set before the TextWatcher is attached, so filling the field
                    // here does not write back into the array.
                    codeEdit.setText(express.optString("cabinet_code"));
                }else {
                    codeLayout.setVisibility(View.GONE);
                    codeEdit.setText("");
                }

                codeListTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChooseExpressActivity.this, WebViewActivity.class);
                        intent.putExtra("title",getString(R.string.eshop_dianma_list));
                        // Uses the express object captured for this row, so each row's link opens
                        // that option's own express_address_url in WebViewActivity.
                        intent.putExtra("url",express.optString("express_address_url"));
                        startActivity(intent);

                    }
                });

                codeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // Writes each keystroke straight into the shared array entry, which
                            // the top-right validation later reads.
                            getExpressList().optJSONObject(position).put("cabinet_code",s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets is_default to 1 on the tapped entry and 0 on all others, so only
                        // one entry stays selected. Tapping position 2 of four entries gives flags
                        // 0,0,1,0.
                        for(int i=0; i<getExpressList().length(); i++){
                            if(i == position) {
                                try {
                                    getExpressList().optJSONObject(i).put("is_default",1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                try {
                                    getExpressList().optJSONObject(i).put("is_default",0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Rebuilds every row so the check icons and the cabinet-code field follow
                        // the new selection.
                        notifyDataSetChanged();
                    }
                });
                return view;
            }
        });
    }

    private JSONArray getExpressList(){
        return expressList;
    }
}

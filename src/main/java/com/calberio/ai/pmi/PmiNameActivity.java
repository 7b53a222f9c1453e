/*
 * Lets the user type a name and either pick a matching record from server search results or
 * confirm the typed text, returning the choice to the caller through setResult. The isAdd and
 * hasData intent extras control behaviour. Only when adding without existing data does typing
 * trigger a search, debounced by 300 ms through a shared Handler and the pendingSearch runnable.
 * Search replies arrive in onResult2 and feed the adapter. Tapping a row returns isOnlyName false
 * with the record JSON, while confirming returns isOnlyName true with the trimmed text and
 * isClear.
 */
package com.calberio.ai.pmi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PmiNameActivity extends BaseActivity {
    /**
     * Main-thread handler used only to delay searches; pendingSearch holds the one queued search
     * so that a newer keystroke can cancel it.
     */
    private Handler handler=new Handler();
    private Runnable pendingSearch=null;
    /**
     * Both come from intent extras; hasData is reset to false when the user clears the field in
     * add mode.
     */
    private boolean hasData,isAdd;
    private EditText nameEdit;
    private ImageView clearImg;
    private ListView listView;
    private BaseAdapter adapter;
    private JSONArray searchResults;
    /**
     * Set when a field that started with existing data is cleared in add mode, and sent back
     * alongside the typed name.
     */
    private boolean isClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmi_name);
        hasData = getIntent().getBooleanExtra("hasData", false);
        isAdd = getIntent().getBooleanExtra("isAdd",false);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(PmiNameActivity.this.context, R.layout.item_pmi_search_name, null);
                }
                JSONObject item= dataArray.optJSONObject(position);
                ((TextView)convertView.findViewById(R.id.name_tv)).setText(item.optString("name"));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing a search result hides the keyboard and returns isOnlyName false
                        // with the selected record as JSON text.
                        DialogUtils.hideSoftInput(PmiNameActivity.this);

                        Intent intent=new Intent();
                        intent.putExtra("isOnlyName",false);
                        intent.putExtra("data",item.toString());
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });

                return convertView;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //隐藏软键盘
                DialogUtils.hideSoftInput(PmiNameActivity.this);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.hideSoftInput(PmiNameActivity.this);
                finish();
            }
        });

        findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithName();
            }
        });

        nameEdit=findViewById(R.id.name_edit);
        // The prefill happens before the text watcher is attached, so it does not schedule a
        // search.
        nameEdit.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.name_layout).setBackground(DrawableUtils.createStrokeDrawable(context,8, Color.parseColor(""),Color.parseColor(""), DensityUtils.dpToPx(this,1)));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {


                // Edits schedule a search only when adding without existing data; otherwise they
                // just change the text.
                if(isAdd&&!hasData) {

                    // Cancelling the queued runnable debounces the input: with keystrokes 100 ms
                    // apart, only the last one triggers searchName, 300 ms after typing stops.
                    if(pendingSearch!=null){
                        handler.removeCallbacks(pendingSearch);
                    }

                    pendingSearch=new Runnable() {
                        @Override
                        public void run() {
                            // The Editable is read when the delay ends, so the search uses the
                            // text as it is at that moment.
                            searchName(editable.toString());
                        }
                    };

                    handler.postDelayed(pendingSearch,300);


                }
            }
        });

        nameEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard's search action confirms the typed name rather than running a search.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH) {
                    finishWithName();
                    return true;
                }
                return false;
            }
        });

        clearImg=findViewById(R.id.clear_img);
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText("");

                // In add mode, clearing re-enables the field and shows the keyboard. setText runs
                // before hasData is reset, so when data was present the clearing itself schedules
                // no search, and later typing does.
                if (isAdd) {
                    if(hasData) {
                        isClear = true;
                    }
                    hasData = false;
                    nameEdit.setEnabled(true);
                    nameEdit.requestFocus();
                    InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    im.showSoftInput(nameEdit,InputMethodManager.SHOW_IMPLICIT);
                }

            }
        });

        // Existing data in add mode locks the field until it is cleared; otherwise the field gets
        // focus and the keyboard at once.
        if(hasData&&isAdd){
            nameEdit.setEnabled(false);
        }else{
            nameEdit.requestFocus();
            InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            im.showSoftInput(nameEdit,InputMethodManager.SHOW_IMPLICIT);
        }

    }

    /**
     * With locked existing data this just closes without setting a result. Otherwise an empty or
     * whitespace-only name shows a notice and keeps the screen open, and "  abc  " is returned as
     * "abc" with isOnlyName true.
     */
    private void finishWithName(){
        DialogUtils.hideSoftInput(PmiNameActivity.this);
        if(hasData && isAdd){
            finish();
            return;
        }
        String name=nameEdit.getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            openNoticeLink(getString(R.string.pmi_tips1));
            return;
        }
        Intent intent=new Intent();
        intent.putExtra("isOnlyName",true);
        intent.putExtra("data",name);
        intent.putExtra("isClear",isClear);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Empty text clears the results without sending a request; otherwise a search request is sent,
     * and its answer comes back through onResult2.
     */
    private void searchName(String name){
        if (TextUtils.isEmpty(name)) {
            searchResults=null;
            adapter.setData(null);
            return;
        }

        HashMap<String, Object> params = RequestParams.pmiSearchParams(name);
        RequestParams.getInstance(this).startTask(params,this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Errors are shown as a notice. A JSONObject reply to the search task replaces the list
        // with its data array, which optJSONArray gives as null when the key is absent.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            openNoticeLink(((Error)result).getMessage());
        } else {
            JSONObject json=result instanceof JSONObject?(JSONObject)result:null;

            if (json != null) {
                switch (taskType) {
                    case TaskType_Pmi_Search:{
                        searchResults=json.optJSONArray("data");

                        adapter.setData(searchResults);
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Shows a list of classes that the caller passes as a JSON array string in the "data" extra. The
 * parsed array is handed to ClassListAdapter, and the left button closes the screen.
 */
package com.calberio.ai.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.ClassListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassListActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private ClassListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list2);
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        listView = findViewById(R.id.listview);
        adapter = new ClassListAdapter(this);
        listView.setAdapter(adapter);
        loadClasses();
    }

    private void loadClasses() {
        try {
            // If the extra is not valid JSON, the exception is only logged and setData is never
            // called.
            JSONArray result = new JSONArray(getIntent().getStringExtra("data"));
            adapter.setData(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
        }
    }
}

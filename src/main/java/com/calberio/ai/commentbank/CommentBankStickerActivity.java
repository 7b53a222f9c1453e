/*
 * Shows the stickers from the "stickerList" extra in a four-column grid. When a sticker is tapped,
 * its position is returned to the caller as an activity result and the screen closes. Only the
 * index is returned, so the caller has to resolve it against its own copy of the same list.
 */
package com.calberio.ai.commentbank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.CommentBankStickerAdapter;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.utils.DensityUtils;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;

import com.utils.widget.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentBankStickerActivity extends BaseActivity {

    private YCRefreshView recyclerView;
    private CommentBankStickerAdapter stickerAdapter;
    /**
     * Stays null when the extra is missing or malformed, which leaves the grid empty.
     */
    private JSONArray stickerList;

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener((v)->finish());
    }

    private void parseStickerList(){
        try{
            String str = getIntent().getStringExtra("stickerList");
            stickerList = new JSONArray(str);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void initRecycler(){
        recyclerView = (YCRefreshView) findViewById(R.id.recyclerView);
        // Four columns with 8dp spacing between cells.
        GridLayoutManager layoutManager = new GridLayoutManager(context,4,GridLayoutManager.VERTICAL,false);
        int space = DensityUtils.dp2px(context,8);

        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(space);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        stickerAdapter = new CommentBankStickerAdapter(context);

        recyclerView.setAdapterWithProgress(stickerAdapter);

        List<JSONObject> datas = new ArrayList<JSONObject>();
        // Each array element is copied into the adapter's list. Non-object elements become null
        // entries.
        if(stickerList!=null){
            for(int i = 0;i<stickerList.length();i++){
                datas.add(stickerList.optJSONObject(i));
            }
        }
        stickerAdapter.clear();
        stickerAdapter.setData(datas);
        stickerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The result carries only "position" with RESULT_OK. Leaving through the back
                // button finishes without setting a result.
                Intent intent = new Intent();
                intent.putExtra("position",position);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // parseStickerList must run before initRecycler, which reads stickerList.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_sticker);
        parseStickerList();
        initView();
        initRecycler();
    }
}

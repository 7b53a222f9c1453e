/*
 * Lets the user pick one album and returns its id and name as the activity result. Each resume
 * starts a refresh of the list. The refresh callback sends an album select-list request with this
 * activity as the callback, and onResult2 then fills the adapter from the response's data array. A
 * header row above the albums opens the add-album screen, and tapping an album sets RESULT_OK and
 * finishes.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.adapter.AlbumListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListActivity extends BaseActivity
{

    private FullListView listView;
    private AlbumListAdapter adapter;

    private void initView()
    {
        TextView titleText = (TextView) findViewById(R.id.title_left_tv);
        titleText.setText(R.string.album_select_album);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Only refresh is wired up here. The load-more, position and list item callbacks do nothing,
     * and taps on albums go through the plain item listener set below.
     */
    private void initList()
    {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener()
        {
            @Override
            public void onRefresh()
            {
                requestAlbums();
            }

            @Override
            public void onLoadMore()
            {
            }

            @Override
            public void onPositionChanged(int position)
            {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

            }
        });

        adapter = new AlbumListAdapter(this);
        listView.setAdapter(adapter);

        // header row that opens the "add album" screen
        View addView = LayoutInflater.from(context).inflate(R.layout.item_album_list,null);
        addView.findViewById(R.id.desc_tv).setVisibility(View.GONE);
        ((TextView)addView.findViewById(R.id.name_tv)).setText(R.string.album_add);
        addView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(context, AddAlbumActivity.class));
            }
        });
        // The header takes position 0, so every album row sits one position below its index in the
        // adapter data.
        listView.addHeaderItem(addView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                JSONArray items = adapter.getData();
                Intent intent = new Intent();
                // position 0 is the header row
                intent.putExtra("id",items.optJSONObject(position - 1).optString("id"));
                intent.putExtra("name",items.optJSONObject(position - 1).optString("name"));
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    private void requestAlbums()
    {
        // The request is built from the shared AlbumSettings.lastAlbumTitle.
        HashMap<String, Object> params = RequestParams.albumSelectListParams(AlbumSettings.lastAlbumTitle);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        initView();
        initList();
    }

    @Override
    protected void onResume()
    {
        // Runs on every resume, not only after create, so the list refreshes again each time the
        // screen comes back to the front, for example when the add-album screen closes.
        super.onResume();
        listView.startRefresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object responseObj)
    {
        super.onResult2(taskType, responseObj);

        // Ends the refresh animation and turns load-more off on every result, error or not;
        // onLoadMore does nothing.
        listView.onRefreshComplete();
        listView.setRemoreable(false);

        JSONObject response = null;

        // An Error is shown through openNoticeLink with its message, and the list keeps its
        // previous data.
        if (responseObj instanceof Error)
        {
            openNoticeLink(((Error) responseObj).getMessage());
            return;
        }

        if (responseObj instanceof JSONObject)
            response = (JSONObject) responseObj;

        if (response != null)
        {
            switch (taskType)
            {
                case TaskType_Album_SelectList:
                    // Replaces the adapter's data with the response's data array. Other task types
                    // are ignored.
                    adapter.setData(response.optJSONArray("data"));
                    break;
            }
        }
    }
}

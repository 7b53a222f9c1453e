/*
 * Lets the user pick a diary category or sub-category for a new event and hands the choice back to
 * the calling screen as a result. Category data comes first from the cached preference JSON. When
 * that is empty or unreadable, it comes from a server request whose reply lands in onResult2. Both
 * paths fill the shared categories array that the list adapter reads. Each list row shows one
 * category with a nested grid of its sub-categories, padded to full rows of four. The row's
 * text_new link opens AddActivityType, and an OK return from it triggers a fresh category request.
 */
package com.calberio.ai.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.StaticGridView;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AddNewEventActivity extends BaseActivity {

    /**
     * Grid inside the header layout built by setupHeaderGrid; it lists the default category names.
     */
    private StaticGridView  categoryGrid; //分类网格
    private ListView        eventListView;
    private BaseListAdapter eventAdapter;

    /**
     * Top-level categories taken from the "cates" array; each entry may hold "name", "code" and a
     * "subcates" array. Null until the cache or the server supplies it, which the list adapter
     * treats as zero rows.
     */
    private JSONArray  categories;

    private int         screenWidth;
    private String[]    defaultCategories;  //默认的分类名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnew_event);
        defaultCategories = getResources().getStringArray(R.array.addnew_default);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        //设置事件EventListView 适配器
        setupListView();

        // A missing or malformed cached string throws inside the try and is swallowed, leaving
        // categories null so the request below runs.
        String res = AppPreferenceStore.getDiaryCategory(this);
        try {
            JSONObject resO = new JSONObject(res);
            categories = resO.optJSONArray("cates");
        } catch (Exception e) {
        }

        // A missing array and an empty one both count as no data; the loading dialog stays up
        // until onResult2 removes it.
        if (categories == null || categories.length() == 0) {
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(RequestParams.buildDiaryCategoryParams(), this);
        } else if(eventAdapter != null) {
            // Cached data is already in place, so the adapter created in setupListView only needs
            // to redraw.
            eventAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 建立Header的gridAdapter
     */
    private LinearLayout headerLayout;
    /**
     * Builds a header holding one grid of the default category names, inflated with a null parent
     * as the class-level lint suppression allows.
     */
    private void setupHeaderGrid() {
        headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listcell_addnewevent_header, null);
        categoryGrid = (StaticGridView) headerLayout.findViewById(R.id.gridView);
        categoryGrid.setAdapter(new BaseListAdapter() {
            @Override
            public int getCount() {
                // Shows every default name except the last, so an array of five names yields four
                // cells.
                return defaultCategories.length - 1;
            }

            @Override
            public View getView(final int position,View view,ViewGroup parent) {
                if(view == null){
                    view = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent_headercell, null);
                    // Fixed 70dp cell height, converted to pixels for the current density.
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(AddNewEventActivity.this, 70.0f)));
                }
                ((TextView) view.findViewById(R.id.textView_name)).setText(defaultCategories[position]);
                // Only the first cell gets the diary icon and no description; every later cell
                // shows the will-open notice.
                if(position == 0){
                    ((TextView) view.findViewById(R.id.textView_des)).setText("");
                    ((ImageView) view.findViewById(R.id.imageView)).setBackgroundResource(R.drawable.cat_diary);
                } else {
                    ((TextView) view.findViewById(R.id.textView_des)).setText(getResources().getString(R.string.addnew_willopen));
                    ((ImageView) view.findViewById(R.id.imageView)).setBackgroundResource(R.drawable.cat_growth_record);
                }
                return view;
            }
        });
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 only shows the will-open toast; every other position, including later
                // ones that display the same notice, returns the generic category with id "0" and
                // type "Z".
                if(position == 1)
                    Toast.makeText(AddNewEventActivity.this, getResources().getString(R.string.addnew_willopen), Toast.LENGTH_SHORT).show();
                else {
                    Intent resultIntent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("category", getResources().getString(R.string.addnew_normal));
                    b.putString("categoryId", "0");
                    b.putString("type", "Z");
                    resultIntent.putExtra("bundle", b);
                    // The caller reads the choice from the "bundle" extra, and finishing right
                    // after setResult delivers it.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
    }

    /**
     * 建立事件ListView,Adapter装入
     */
    private void setupListView() {
        eventListView = (ListView) findViewById(R.id.listView);

        eventAdapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                // Zero rows until categories holds at least one entry.
                return (categories != null && categories.length() > 0) ? categories.length() : 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
             //view 为空
                if (view == null) {
                    //新建一个Holder 即一个cell
                    holder = new ViewHolder();
                    // Each row owns one sub-category grid and its own CategoryGridAdapter, created
                    // once and reused when the row is recycled.
                    view = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent, null);
                    holder.grid = (StaticGridView) view.findViewById(R.id.gridView);
                    holder.gridAdapter = new CategoryGridAdapter();
                    holder.grid.setAdapter(holder.gridAdapter);

                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }

                // optJSONObject gives null for a non-object entry; the row is then returned still
                // showing whatever a recycled view last held.
                JSONObject categoryObject = categories.optJSONObject(position);  //取得一个categoryObject
                if (categoryObject == null) {
                    return view;
                }
                ((TextView)view.findViewById(R.id.text_name)).setText(categoryObject.optString("name"));

                //有code时显示text_new
                boolean hasCode = categoryObject.has("code") && !TextUtils.isEmpty(categoryObject.optString("code"));

                view.findViewById(R.id.text_new).setVisibility(hasCode ? View.VISIBLE : View.GONE);
               //从categoryObject 中取得subcates的数组
                JSONArray subCategories = categoryObject.optJSONArray("subcates");

                // setItems only swaps the array and sends no change notice, so the adapter is
                // attached again to make the recycled grid rebuild from the new sub-categories.
                holder.grid.setAdapter(holder.gridAdapter);
                holder.gridAdapter.setItems(subCategories);
                 // A new listener on every bind ties clicks to this row's current sub-category
                 // array, not the one a recycled view held before.
                 holder.grid.setOnItemClickListener(new SubCategoryClickListener(categoryObject.optString("code"),subCategories));
                 view.findViewById(R.id.text_new).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         Intent intent = new Intent(AddNewEventActivity.this, AddActivityType.class);
                         // The whole category object travels as a JSON string; request code 10002
                         // is the one onActivityResult answers with a reload.
                         intent.putExtra("activityData", categoryObject.toString());
                         startActivityForResult(intent,10002);
                     }
                 });

                return view;
            }

            // Holder shared by all rows of this adapter; getView reassigns it on every call before
            // using it.
            ViewHolder holder;
        };
        eventListView.setAdapter(eventAdapter);
    }
    /**
     * Per-row cache of the nested grid and its adapter, stored as the row view's tag.
     */
    class ViewHolder {
        StaticGridView   grid;
        CategoryGridAdapter   gridAdapter;
    }

    /**
     * Adapter for one category's sub-categories, laid out four to a row.
     */
    class CategoryGridAdapter extends BaseListAdapter {

        JSONArray   items;

        public void setItems(JSONArray items) {
            this.items = items;
        }

        @Override public int getCount() {
            if (items == null || items.length() <= 0) {
                return 0;
            }
            // Pads the count up to a multiple of four so the last row is full: 5 items give 5 + (4
            // - 1) = 8 cells, while 8 items stay 8.
            if (items.length() % 4 == 0) {
                return items.length();
            } else {
                return (items.length() + (4 - items.length() % 4));
            }
        }

        @Override
        public View getView(final int position,View view,ViewGroup parent)
        {
            if(view == null){
                view = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent_gridcell, null);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(AddNewEventActivity.this, 90.0f)));
            }
            // Passes a 1-based position, which is what updateDividerVisibility counts rows with.
            updateDividerVisibility(position + 1, getCount(), view.findViewById(R.id.line));
            JSONObject object = items.optJSONObject(position);

            // Padding cells past the real items get null here and are blanked, clearing any image
            // and name a recycled view still held.
            if (object == null) {
                ImageLoader.getInstance().displayImage("", (ImageView) view.findViewById(R.id.imageView));
                ((TextView) view.findViewById(R.id.textView_name)).setText("");
                return view;
            }
            ImageLoader2.loadImage(object.optString("icon"), (ImageView) view.findViewById(R.id.imageView),1);
            ((TextView) view.findViewById(R.id.textView_name)).setText(object.optString("name"));

            return view;
        }
    }

    /**
     * Decides whether a cell's line shows, given its 1-based position and the padded cell count. A
     * single row (count up to 4) has no line. Otherwise the first row always keeps it and the last
     * row loses it: with count 8, positions 1 to 4 show it and 5 to 8 (above 8 - 4) hide it. Since
     * getCount pads to multiples of four, the last row is the final four cells.
     */
    private void updateDividerVisibility(int position, int count, View view) {
        if (count <= 4) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (position > 4) {
                if (position > count - ((count % 4) == 0 ? 4 : (count % 4))) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Click handler for one row's sub-category grid, built fresh on each bind with that category's
     * code and sub-category array.
     */
    class SubCategoryClickListener implements AdapterView.OnItemClickListener {

        String     categoryId;
        JSONArray subCategories;

        public  SubCategoryClickListener(String categoryId, JSONArray subCategories) {
            this.categoryId     = categoryId;
            this.subCategories  = subCategories;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no sub-categories there is nothing to pick.
            if (subCategories == null || subCategories.length() <= 0) {
                return;
            }

            // Taps on padding cells fall past the array's end, so optJSONObject gives null and the
            // screen stays open.
            JSONObject sub  = subCategories.optJSONObject(position);
            if (sub != null) {
                Intent resultIntent = new Intent();
                Bundle b = new Bundle();
                // Unlike the header grid, this result carries the full sub-category JSON under
                // "activity".
                b.putString("activity", sub.toString());
                resultIntent.putExtra("bundle", b);
                setResult(RESULT_OK, resultIntent);
                finish();
                return;
            }
        }
    }

    /**获得Diary分类请求的Response
     * @param type
     * @param res
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object res) {
        super.onResult2(type,res);
        // The loading dialog shown by onCreate or onActivityResult is dismissed before any checks,
        // so it closes on null and error replies too.
        removeDialog(DIALOG_LOADING);
        if (res == null) {
            return;
        }

        // Failures arrive as Error objects; their message is shown and categories stay as they
        // were.
        if (res instanceof Error) {
            Toast.makeText(AddNewEventActivity.this, ((Error)res).getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (type) {
            case TaskType_DiaryCategory:
                if (res instanceof JSONObject) {
                    JSONObject resO = (JSONObject) res;

                    // A reply without "cates" keeps the current categories, but the list is still
                    // redrawn below.
                    if (resO.has("cates")) {
                        categories = resO.optJSONArray("cates");
                    }
                }
                if (eventAdapter != null) {
                    eventAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    @Override
    //requestCode：请求代号  resultCode：结果代号  data：返回的数据
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues; a cancelled or any other result is ignored.
        if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {

            // AddActivityType reported a change, so the categories are fetched again and replaced
            // in onResult2.
            case 10002:
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this).startTask(RequestParams.buildDiaryCategoryParams(), this);  //重新请求分类
                break;
        }
    }

    public void onLeftClick(View view) {
        finish();
    }

    public void onAddNewClick(View view) {
    }
};

/*
 * Lists the tag classes of one growth group as a vertical gallery. onCreate builds the views
 * through initView, then loadTagClasses requests the list for the intent's id. The reply arrives
 * in onResult2, which stores it in tagArray and refreshes GrowthTypeAdapter, so initView must run
 * first. Items shrink and fade as they move off centre, and arrows above and below show where more
 * items lie until two seconds after the last selection. Tapping an item opens GrowthFilterActivity
 * for that class.
 */
package com.calberio.ai.community.growth;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class GrowthTypeActivity extends BaseActivity {
    private RecyclerView tagRecyclerView;
    private GrowthTypeAdapter tagAdapter;
    private JSONArray tagArray;
    private ImageView arrowUpImg;
    private ImageView arrowDownImg;
    private RelativeLayout contentLayout;
    /**
     * Timer threads started by selections. Only the UI thread adds to or clears the list, and each
     * new selection interrupts the earlier timers so only the latest can hide the arrows.
     */
    private List<Thread> scrollThreads;

    /**
     * Shows the loading dialog and starts the request with this activity as listener; onResult2
     * closes the dialog.
     */
    private void loadTagClasses() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.tagsClassListParams(getIntent().getStringExtra("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * Sets the private mMaxFlingVelocity field by reflection. getDeclaredField only looks at the
     * runtime class itself, so for a RecyclerView subclass it throws NoSuchFieldException, which
     * is printed and leaves the speed unchanged.
     */
    public static void setFlingVelocity(RecyclerView recyclerView, int velocity) {
        try {
            Class<?> viewFlingerClass = recyclerView.getClass();
            // 注意这里传递的是私有变量的参数名称
            Field velocityField = viewFlingerClass.getDeclaredField("mMaxFlingVelocity");
            velocityField.setAccessible(true);
            velocityField.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initView() {
        View backView = findViewById(R.id.back_btn);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The title comes from nameZh or nameEn in the intent, picked by locale.
        if (RequestParams.isChineseLocale(this)) {
            TextView titleText = (TextView) findViewById(R.id.title_tv);
            titleText.setText(getIntent().getStringExtra("nameZh"));
        } else {
            TextView titleText = (TextView) findViewById(R.id.title_tv);
            titleText.setText(getIntent().getStringExtra("nameEn"));
        }

        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        arrowUpImg = (ImageView) findViewById(R.id.arrow_up_img);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)arrowUpImg.getLayoutParams();
        // Margins scale with screen height: on a 1560 px tall screen the up arrow sits 200 px from
        // the top and the down arrow 195 px from the bottom.
        lp.topMargin = (int) (height / 7.8);
        arrowUpImg.setLayoutParams(lp);


        arrowDownImg = (ImageView) findViewById(R.id.arrow_down_img);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)arrowDownImg.getLayoutParams();
        lp2.bottomMargin = height / 8;
        arrowDownImg.setLayoutParams(lp2);


        tagRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Caps fling speed at 3000 pixels per second.
        setFlingVelocity(tagRecyclerView, 3000);
        tagAdapter = new GrowthTypeAdapter();
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(GalleryLayoutManager.VERTICAL);

        tagRecyclerView.setOnFlingListener(null);
        layoutManager.attach(tagRecyclerView);
        layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {

            @Override
            public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                item.setPivotX(item.getWidth() / 2f);
                item.setPivotY(item.getHeight() / 2f);
                // fraction is the item's offset from the centre: at 0 the item is full size and
                // opaque, and at 1 or -1 it is scaled to 0.93 with alpha 0.2.
                float scale = 1 - Math.abs(fraction) * 0.07f;
                float alpha = 1 - Math.abs(fraction) * 0.8f;
                item.setScaleX(scale);
                item.setScaleY(scale);
                item.setAlpha(alpha);
            }
        });



       scrollThreads = new ArrayList<>();
        layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, View newSelectedItem, int position) {
                // The up arrow hides on the first item and the down arrow on the last; with three
                // items, position 2 shows only the up arrow, and a single item hides both.
                if (position == 0) {
                    arrowUpImg.setVisibility(View.GONE);
                } else {
                    arrowUpImg.setVisibility(View.VISIBLE);
                }
                if (position == tagArray.length() - 1) {
                    arrowDownImg.setVisibility(View.GONE);
                } else {
                    arrowDownImg.setVisibility(View.VISIBLE);
                }

                // An interrupted timer leaves its sleep through InterruptedException and never
                // posts its hide.
                if (scrollThreads.size() > 0) {
                    for (int i = 0; i < scrollThreads.size(); i++) {
                        scrollThreads.get(i).interrupt();
                    }
                    scrollThreads.clear();
                }

                // Hide both arrows after two seconds without a new selection
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            // Views change only on the UI thread, so both the hide and the list
                            // clear are posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    arrowUpImg.setVisibility(View.GONE);
                                    arrowDownImg.setVisibility(View.GONE);
                                    scrollThreads.clear();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                scrollThreads.add(t);
            }
        });

        tagRecyclerView.setAdapter(tagAdapter);
    }

    private class GrowthTypeAdapter extends RecyclerView.Adapter<GrowthTypeAdapter.TypeViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
            // Row fields are chosen by locale: nameZh and remark, or nameEn and remarkEn.
            final JSONObject item = tagArray.optJSONObject(position);
            String str;
            if (RequestParams.isChineseLocale(context)) {
                str = item.optString("nameZh");
                holder.remarkText.setText(item.optString("remark"));
            } else {
                str = item.optString("nameEn");
                holder.remarkText.setText(item.optString("remarkEn"));
            }
            // Final copy so the click listener can use the title.
            final String clickTitle = str;
            holder.titleText.setText(str);
            ImageLoader2.loadImage(item.optString("icon"), holder.iconImg);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the title shown, the group id this screen was opened with, and the
                    // row's id as tagClassId.
                    Intent it = new Intent(context, GrowthFilterActivity.class);
                    it.putExtra("title", clickTitle);
                    it.putExtra("tagClassGroupId", getIntent().getStringExtra("id"));
                    it.putExtra("tagClassId", item.optString("id"));
                    startActivity(it);
                }
            });
        }

        @NonNull
        @Override
        public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.growth_type_item, parent, false);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.gravity = Gravity.CENTER;
            // Item height is half the screen height minus dp2px(context, 0), giving 1200 px on a
            // 2400 px screen when that call returns 0.
            ll.height = (getResources().getDisplayMetrics().heightPixels - DensityUtils.dp2px(context, 0.0F)) / 2;

            view.setLayoutParams(ll);
            return new TypeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Zero until onResult2 stores the loaded array.
            if (tagArray == null) {
                return 0;
            } else {
                return tagArray.length();
            }
        }

        class TypeViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView remarkText;
            ImageView iconImg;

            public TypeViewHolder(View view) {
                super(view);
                titleText = (TextView)view.findViewById(R.id.title_tv);
                remarkText = (TextView)view.findViewById(R.id.remark_tv);
                iconImg = (ImageView)view.findViewById(R.id.content_img);
            }


        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // The loading dialog closes before the result is checked, so it goes away on both error
        // and success.
        removeDialog(DIALOG_LOADING);
        JSONObject jsonObject = null;
        // An Error result shows its message and stops here; tagArray stays as it was.
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        } else if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        switch (type) {
            case TaskType_Tags_Class_List:
                // A reply without a data array sets tagArray to null, and getItemCount then
                // reports 0.
                tagArray = jsonObject.optJSONArray("data");
                tagAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_type);
        setTopPaddingHeight(Color.parseColor("#F8F8F8"));
        loadingLight = true;
        initView();
        loadTagClasses();
        // Logs the entry with the group id and the previous startPage, then records this screen as
        // the new startPage.
        trackEvent(CalberioApp.startPage, "", "enter_growth_path_group", getIntent().getStringExtra("id"));
        CalberioApp.startPage = "growth_path_group";
    }
}

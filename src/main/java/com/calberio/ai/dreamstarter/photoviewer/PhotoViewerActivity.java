/*
 * Full-screen pager that shows a list of media items, one page each, with type 1 items as
 * PhotoPageFragment pages and type 2 items as TencentVideoFragment pages. Intent extras choose the
 * list, the start page and the mode flags, and those flags decide which of the collect, download,
 * detail and close buttons show. Paging updates the shared position and currentMedia fields, which
 * every button action reads. Collect flips the item's flag and syncs it by event and request,
 * download saves a photo or asks the video page to download, and the detail button opens a popup
 * filled from a request whose result arrives in onResult2.
 */
package com.calberio.ai.dreamstarter.photoviewer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.AlbumSettings;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.MediaHolder;
import com.model.RequestParams;
import com.utils.MediaSaveUtils;
import com.utils.StatusBarUtil;
import com.utils.widget.BaseAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewerActivity extends BaseActivity implements View.OnClickListener{

    private ScrollViewPager viewPager;
    /**
     * Pages in adapter order: index i holds the page for the i-th non-null item of type 1 or 2 in
     * mediaList, the same order mediaAtPage counts in.
     */
    private ArrayList<Fragment> fragments;
    private List<MediaBean> mediaList;

    /**
     * Current page index, set from the intent and then by each page selection; the popup code
     * reads it to find the current page.
     */
    private int position;
    /**
     * Item on the current page, or null when position is past the last type 1 or 2 item; every
     * action checks it for null before use.
     */
    private MediaBean currentMedia;

    private int originalOrientation;

    private ImageView collectImg,downImg, closeImg, msgImg;

    private boolean isEdit;

    private boolean isAiAlbum;

    private DropDownPopup detailPopup;

    /**
     * Last detail response bound to the popup; requestSetMe reads its id, and it is only reachable
     * after bindDetailView has set it.
     */
    private JSONObject detailObject;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);

        setContentView(R.layout.activity_photo_viewer);
        StatusBarUtil.setLightMode(getWindow(), false);
        setTopViewVisible(false);
        setBottomViewVisible(false);

        getWindow().setNavigationBarColor(Color.parseColor("#99000000"));

        View menuView = findViewById(R.id.menu_layout);
        // Adds the navigation bar height to the menu's bottom padding so its buttons sit above the
        // bar in full-screen mode.
        menuView.setPadding(menuView.getPaddingLeft(),menuView.getPaddingTop(),menuView.getPaddingRight(),menuView.getPaddingBottom() + ScreenUtils.getNavigationBarHeight(context));
        originalOrientation = getWindow().getAttributes().screenOrientation;

        // Order matters: readIntentData sets mediaList, position and the flags; initView reads the
        // flags and currentMedia for the buttons; initViewPager builds pages from mediaList and
        // jumps to position; the popup is built last since only clicks use it.
        readIntentData();

        initView();

        initViewPager();

        initDetailPopup();

    }

    /**
     * Items with a local copy are refused with a notice. Type 1 items are saved in the background,
     * with the loading dialog shown until SaveImageTask finishes; type 2 items hand the download
     * to the current page, which is a TencentVideoFragment because only type 2 items get that
     * page.
     */
    private void downloadMedia(){
        if (currentMedia != null) {
            if (currentMedia.getLocalMedia() != null) {
                openNoticeLink("您本地已經有此文件了");
                return;
            }
            if (currentMedia.getType() == 1) {
                showLoading(DIALOG_LOADING);
                new PhotoViewerActivity.SaveImageTask().execute();
            }
            if (currentMedia.getType() == 2) {
                ((TencentVideoFragment) fragments.get(viewPager.getCurrentItem())) .startDownloadRequest();
            }
        }
    }

    private void readIntentData(){
        // With isStaticData the list is the shared MediaHolder.mediaList instead of the intent
        // parcel.
        boolean isStatic = getIntent().getBooleanExtra("isStaticData",false);
        if(isStatic){
            mediaList = MediaHolder.mediaList;
        } else {
            mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        }

        position = getIntent().getIntExtra("position",0);
        isEdit = getIntent().getBooleanExtra("isEdit",false);
        isAiAlbum  = getIntent().getBooleanExtra("isAiAlbum",false);

        // If mediaList is null here, iterating it throws and the catch leaves currentMedia null;
        // the list is then replaced by an empty one, so later loops see zero items.
        try {
            currentMedia = mediaAtPage(position);
        } catch (Exception e){
            e.printStackTrace();
        }
        if(mediaList == null){
            mediaList = new ArrayList<>();
        }
    }

    private void initDetailPopup(){
        LinearLayout contentView = (LinearLayout) View.inflate(context,
                R.layout.dialog_aialbum_detail, null);
        detailPopup = new DropDownPopup(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        detailPopup.setFocusable(true);
        detailPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        detailPopup.setOutsideTouchable(true);
        detailPopup.setAnimationStyle(R.style.AnimBottom);
        // Resumes the video that showDetailPopup paused; the bounds check guards against a
        // position outside an empty or shorter page list.
        detailPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Fragment fragment = position >= 0 && position < fragments.size() ? fragments.get(position) : null;
                    if(fragment instanceof TencentVideoFragment){
                        ((TencentVideoFragment) fragment).resumePlayback();
                    }
                }
            });

        contentView.findViewById(R.id.close_btn).setOnClickListener(view -> detailPopup.dismiss());
    }

    private void initViewPager() {
        fragments = new ArrayList<>();
        // Only non-null items of type 1 or 2 get a page, which shifts page indexes relative to
        // mediaList. For example, [type 1, null, type 2] gives two pages, and mediaAtPage(1)
        // returns the type 2 item.
        for(int i = 0; i < mediaList.size();i++){
            MediaBean mediaBean = mediaList.get(i);
            if(mediaBean != null){
                if(mediaBean.getType() == 1){
                    fragments.add(PhotoPageFragment.newInstance(mediaBean));
                }
                if(mediaBean.getType() == 2){
                    fragments.add( TencentVideoFragment.newInstance(mediaBean));
                }
            }
        }

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
                // Keeps position and currentMedia in step with the visible page, then redraws the
                // collect icon for the new item.
                position = index;
                currentMedia = mediaAtPage(position);
                updateCollectIcon();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Jumps to the start page from the intent; position and currentMedia were already set for
        // it in readIntentData.
        viewPager.setCurrentItem(position);
    }

    private void initView(){
         collectImg  = findViewById(R.id.collect_img);
         downImg = findViewById(R.id.down_img);
         closeImg = findViewById(R.id.close_img);
         msgImg = findViewById(R.id.msg_img);

        collectImg.setOnClickListener(this);
        downImg.setOnClickListener(this);
        closeImg.setOnClickListener(this);
        msgImg.setOnClickListener(this);

        if(!isAiAlbum){
            msgImg.setVisibility(View.GONE);
        }

        // Needs collectImg found above and currentMedia set by readIntentData.
        updateCollectIcon();
        
        // Rules apply in order, so later ones win. In AI album mode collect hides, detail shows,
        // and download shows only when AlbumSettings.cropEnabled is on and the approvalState extra
        // is not 1; otherwise collect shows and detail hides. Edit mode then hides download,
        // collect and detail. Example: isAiAlbum true, cropEnabled true, approvalState 1 leaves
        // only detail and close.
        if(isAiAlbum){
            collectImg.setVisibility(View.GONE);
            msgImg.setVisibility(View.VISIBLE);


            if(AlbumSettings.cropEnabled){
                if(getIntent().getIntExtra("approvalState",0) == 1){
                    downImg.setVisibility(View.GONE);
                } else {
                    downImg.setVisibility(View.VISIBLE);
                }
            } else {
                downImg.setVisibility(View.GONE);
            }
        } else {
            collectImg.setVisibility(View.VISIBLE);
            msgImg.setVisibility(View.GONE);
        }

        if(isEdit){
            downImg.setVisibility(View.GONE);
            collectImg.setVisibility(View.GONE);
            msgImg.setVisibility(View.GONE);
        }
    }

    /**
     * startTask gets this activity as listener; onResult2 binds the album file get result into the
     * popup.
     */
    private void loadDetail(String id){
        HashMap<String, Object> params = RequestParams.buildAlbumFileGetParams(id);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Uses the id of the last bound detail, not currentMedia; on success onResult2 posts the flag
     * event and reloads the detail so the checkbox shows the new state.
     */
    private void requestSetMe(){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createAlbumFileSetMeParams(detailObject.optString("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void syncCollect() {
        if(currentMedia == null){
            return;
        }
        String lessonId = LessonCache.getLessonInfo().optString("id");
        String itemId = currentMedia.getId();
        // Item type sent with the request: type 1 maps to 3, type 2 to 4, anything else stays 0.
        int itemType = 0;
        if (currentMedia.getType() == 1) {
            itemType = 3;
        } else if (currentMedia.getType() == 2) {
            itemType = 4;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("isCollect", currentMedia.isCollect() ? 1 : 0);
            object.put("id", itemId);
            if(currentMedia.getLocalMedia() != null){
                object.put("path", currentMedia.getLocalMedia().getPath());
            }
        } catch (JSONException e) {
            // JSON errors are only logged, so listeners may receive a partly filled object.
            e.printStackTrace();
        }

        // The event goes out even when the id is empty, so local listeners still update; edit mode
        // posts its own event type.
        if (isEdit) {
            EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect_Edit, object));
        } else {
            EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect, object));
        }

        // Only items with an id are sent to the server, carrying the same 1 or 0 collect value as
        // the event.
        if (!TextUtils.isEmpty(itemId)) {
            HashMap<String, Object> params = RequestParams.createActivityCollectParams(lessonId, itemType, itemId, currentMedia.isCollect() ? 1 : 0);
            RequestParams.getInstance(context).startTask(params, this);
        }
    }

    private void toggleCollect() {
        if(currentMedia == null){
            return;
        }
        // Flips the flag on the shared MediaBean first, so the icon and the sync both read the new
        // value.
        currentMedia.setCollect(!currentMedia.isCollect());
        updateCollectIcon();
        syncCollect();
    }

    private void updateCollectIcon() {
        // A null current item leaves the icon as it was.
        if(currentMedia == null){
            return;
        }
        if (currentMedia.isCollect()) {
            collectImg.setImageResource(R.drawable.icon_ds_pre_collect_on);
        } else {
            collectImg.setImageResource(R.drawable.icon_ds_pre_collect_off);
        }
    }

    /**
     * Fills the detail popup from the file record and keeps it for requestSetMe; a null response
     * is ignored and leaves the previous content showing.
     */
    private void bindDetailView(JSONObject detailObject){
        if(detailObject == null){
            return;
        }
        this.detailObject = detailObject;
        View contentView = detailPopup.getContentView();
        // 标题:文件名, 上传日期, 上传用户
        TextView photoNameTv = (TextView) contentView.findViewById(R.id.photo_name_tv);
        TextView uploadDateTv = (TextView) contentView.findViewById(R.id.upload_date_tv);
        TextView uploadUserTv = (TextView) contentView.findViewById(R.id.upload_user_tv);
        // 关于孩子的复选框
        ImageView childCheckImg = (ImageView) contentView.findViewById(R.id.child_check_img);
        TextView flagTv = (TextView) contentView.findViewById(R.id.flag_tv);
        // 关于学生列表
        TextView nullTv = (TextView) contentView.findViewById(R.id.null_tv);

        // The flag label depends only on userType being 3; the name, uploader and date rows below
        // are filled when userType is 1, and otherwise hidden along with the student label and
        // divider, with the title changed.
        if(userType == 3){
            flagTv.setText(R.string.album_flag_child);
        } else {
            flagTv.setText(R.string.album_flag_teacher);
        }

        if(userType == 1 ){
            photoNameTv.setText(getString(R.string.album_photo_name) + "：" +detailObject.optString("fileName"));
            uploadUserTv.setText(getString(R.string.album_upload_user) +"："+ detailObject.optString("createUserName"));
            uploadDateTv.setText(getString(R.string.album_upload_date) +"："+detailObject.optString("createTime"));
        } else {
            contentView.findViewById(R.id.photo_name_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.upload_user_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.upload_date_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.student_tv).setVisibility(View.GONE);
            contentView.findViewById(R.id.line).setVisibility(View.GONE);
            ((TextView)contentView.findViewById(R.id.title_tv)).setText(R.string.album_about_student);
        }

        // aboutMe drives the checkbox; tapping it calls requestSetMe, and the reload after success
        // redraws it.
        if(detailObject.optBoolean("aboutMe")){
            childCheckImg.setImageResource(R.drawable.check_box_selected);
        } else {
            childCheckImg.setImageResource(R.drawable.check_box_unselected);
        }

        childCheckImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSetMe();
            }
        });

        JSONArray usersArray = detailObject.optJSONArray("users");
        GridView gridView = contentView.findViewById(R.id.gridView);
        // A new adapter is built on every bind; its getView reads dataArray, which setData below
        // fills with the users array.
        BaseAdapter adapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(PhotoViewerActivity.this.context).inflate(R.layout.item_media_user_grid, null);
                }
                JSONObject jsonObject = dataArray.optJSONObject(i);

                // Four cells per row: screen width minus 32 dp, split by four. Example: a 1080 px
                // screen where 32 dp is 96 px gives (1080 - 96) / 4 = 246 px square head images.
                int imgWidth = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context,32.0F))/4;
                RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(imgWidth, imgWidth);
                ImageView imageView = view.findViewById(R.id.head_img);
                imageView.setLayoutParams(layoutParams);
                ImageLoader2.loadImage(jsonObject.optString("headImg"), imageView, ImageLoader2.STYLE_HEAD);

                TextView classTv = view.findViewById(R.id.class_tv);
                TextView nameTv = view.findViewById(R.id.name_tv);
                ImageView aboutImg = view.findViewById(R.id.about_img);

                nameTv.setText(jsonObject.optString("name"));
                // The class line shows only when classno is non-empty.
                if(TextUtils.isEmpty(jsonObject.optString("classno"))){
                    classTv.setVisibility(View.GONE);
                } else {
                    classTv.setVisibility(View.VISIBLE);
                    classTv.setText(jsonObject.optString("classno"));
                }
                return view;
            }
        };
        gridView.setAdapter(adapter);
        adapter.setData(usersArray);

        // The empty-state text shows when users is missing or has no entries.
        if(usersArray == null || usersArray.length() == 0){
            nullTv.setVisibility(View.VISIBLE);
        } else {
            nullTv.setVisibility(View.GONE);
        }
    }

    private void showDetailPopup(){
        // Pauses the current video so it does not play behind the popup; the dismiss listener
        // resumes it.
        Fragment fragment = position >= 0 && position < fragments.size() ? fragments.get(position) : null;
        if(fragment instanceof TencentVideoFragment){
            ((TencentVideoFragment) fragment).pausePlayback();
        }
        // The popup opens even when currentMedia is null, showing whatever was last bound; only
        // the detail request is skipped then.
        detailPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        if(currentMedia == null){
            return;
        }
        loadDetail(currentMedia.getId());
    }

    public boolean isAiAlbumMode(){
        return isAiAlbum;
    }

    /**
     * Counts only non-null items of type 1 or 2, the same filter initViewPager uses, so page and
     * item stay aligned; a negative page or one at or past the count gives null.
     */
    private MediaBean mediaAtPage(int page){
        int count = 0;
        for(MediaBean mediaBean : mediaList){
            if(mediaBean != null && (mediaBean.getType() == 1 || mediaBean.getType() == 2)){
                if(count == page){
                    return mediaBean;
                }
                count++;
            }
        }
        return null;
    }
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object_) {
        super.onResult2(taskType, object_);
        // Every result closes the loading dialog, whichever request opened it.
        removeDialog(DIALOG_LOADING);
        // Error results only show their message, and no case below runs.
        if (object_ instanceof Error) {
            openNoticeLink(((Error) object_).getMessage());
            return;
        }

        JSONObject jsonObject = null;
        if (object_ instanceof JSONObject) {
            jsonObject = (JSONObject) object_;
        }

        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Album_File_Get:
                    bindDetailView(jsonObject);
                    break;
                case TaskType_Album_File_Set_Me :
                    // After the flag changes, posts an event carrying this class, then reloads the
                    // detail so the popup shows the new aboutMe state.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Flag_Photo, getClass()));
                    if(currentMedia == null){
                        return;
                    }
                    loadDetail(currentMedia.getId());
                    break;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the same fade animations on exit; it must follow super.finish to affect the closing
        // transition.
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.down_img :
                downloadMedia();
                break;
            case R.id.close_img:
                finish();
                break;
            case R.id.collect_img:
                toggleCollect();
                break;
            case R.id.msg_img :
                showDetailPopup();
                break;
        }
    }


    /**
     * Serves the prebuilt fragments list, so its count and order match mediaAtPage's page
     * numbering.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    /**
     * Downloads the current item's image through Glide off the main thread and hands the file to
     * the gallery saver; currentMedia is read when the task runs, not when it was started.
     */
    class SaveImageTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Prefers the original address and falls back to the display url when it is empty.
                String url = TextUtils.isEmpty(currentMedia.getOriginalUrl()) ?  currentMedia.getUrl() : currentMedia.getOriginalUrl();

                // Integer.MIN_VALUE is Glide's original-size marker, so the file is fetched
                // unresized; get blocks this background thread until the file is ready.
                return Glide.with(context)
                        .download(url)
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A failed or interrupted download returns null, which onPostExecute reports as a save
            // failure.
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Closes the dialog that downloadMedia opened, on success or failure.
            removeDialog(DIALOG_LOADING);
            if (object == null) {
                Toast.makeText(context, context.getString(R.string.img_save_fail), Toast.LENGTH_SHORT).show();
                return;
            }

            File imageFile = (File) object;
            MediaSaveUtils.saveToGallery(context, imageFile, MediaSaveUtils.TYPE_IMAGE);

        }
    }

}

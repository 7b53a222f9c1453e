/*
 * Shows a day-by-day agenda in a pager that follows a calendar strip, under a header that shows
 * the current user and, depending on user type, lets them switch student or school. Each pager
 * position creates an AgendaFragment2 for the calendar date at that index, and pageFragments
 * tracks the live pages so header buttons and events can reach the current one. Switching a
 * student or school starts a server task with this fragment as callback; onResult2 then updates
 * stored user info, shows a popup, or chains into a new login. The camera, QR-scan and crop
 * activities return through onActivityResult, which sends cropped images to ImageDealActivity or
 * uploads a cropped avatar.
 */
package com.calberio.ai.agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.takepictures.Camera;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.DropDownPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaFragment extends BaseAgendaFragment {
    /**
     * Chooses the tab mode. It defaults to TAB_TEACHER and is changed only by the constructors.
     * TAB_TEACHER shows the title and scan button, hides the user selector, reports agenda type
     * "3" and handles crop results.
     */
    public int role = TAB_TEACHER;
    public static final int TAB_PARENT = 0;
    public static final int TAB_STUDENT = 1;
    public static final int TAB_TEACHER = 2;
    FragmentStatePagerAdapter pagerAdapter;
    /**
     * Maps pager position to the live AgendaFragment2 page. getItem adds entries and destroyItem
     * removes them, so a lookup for a position whose page is not created returns null.
     */
    Hashtable<Integer, Fragment> pageFragments = new Hashtable<>();
    /**
     * Student rows for the student popup, copied from the "students" array of the stored user info
     * on each setupStudentPopup call.
     */
    private JSONArray students;
    /**
     * Server list of student entries with an "agenda_num" field, read by getAgendaNum to badge
     * each row of the student popup.
     */
    private JSONArray parentStudents;
    /**
     * School entries from the UserSchoolDepts response; the school popup is rebuilt from this each
     * time that response arrives.
     */
    private JSONArray schools;
    private BaseAdapter studentAdapter;
    private BaseAdapter schoolAdapter;
    private DropDownPopup studentPopup;
    private DropDownPopup schoolPopup;
    private ListView userListView;
    private boolean showBackButton;
    /**
     * Set when a student row is tapped and read later, when the UserChangeStu result arrives, to
     * tell MainActivity which student to switch to.
     */
    private int selectedStudentId;
    /**
     * Output Uri created by startSystemCrop; the 10017 and 1004 results read the image back from
     * it.
     */
    Uri cameraOutputUri;
    /**
     * Photo path handed to the camera in startGroupCamera and used again when request 1001
     * returns.
     */
    String outputFilePath;
    /**
     * Group id from the last startGroupCamera call, forwarded to ImageDealActivity together with
     * each cropped image.
     */
    String groupId;

    /**
     * Gates the notification button. It returns true when hasIm is set, otherwise only when the
     * diary, notice or message count is above zero. Unlike hasAnyRemind, it does not look at
     * imMsgRemindNum.
     */
    private boolean hasHomeRemind(){
        if(RequestParams.getInstance(activity).hasIm()){
            return true;
        }

        // optInt gives 0 for a missing key, so an absent count never counts as a reminder.
        JSONObject extraJson2 = RequestParams.getInstance(activity).getMoreInfo();
        if(extraJson2.optInt("diaryRemindNum") > 0 || extraJson2.optInt("noticeRemindNum") > 0 || extraJson2.optInt("messageRemindNum") > 0){
            return true;
        }
        return false;
    }

    /**
     * Builds the student list, its adapter and the popup, but does not show the popup. Showing
     * happens in onResult2 when the UserParentStudentsNum result arrives. The method runs in
     * onCreate and again on the avatar-update event for user type 3.
     */
    private void setupStudentPopup(){
        // A new array on every call drops rows from an earlier build. With no "students" key the
        // list stays empty and the adapter reports a count of 0.
        students = new JSONArray();
        JSONObject infoObject = RequestParams.getInstance(activity).loadUserInfo();
        JSONArray subStudents = new JSONArray();
        if(infoObject != null && infoObject.has("students")){
            subStudents = infoObject.optJSONArray("students");
        }
        // Null entries are skipped, so list positions match only the valid student objects.
        if(subStudents != null && subStudents.length() > 0){
            for(int i=0;i<subStudents.length();i++){
                JSONObject jsonObject = subStudents.optJSONObject(i);
                if(jsonObject != null){
                    students.put(jsonObject);
                }
            }
        }

        studentAdapter = new BaseListAdapter(){
            @Override
            public int getCount() {
                if(students == null){
                    return 0;
                }
                return students.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    // Rows are inflated only when there is no recycled view; every field below is
                    // reset so reused rows show no stale data.
                    convertView = View.inflate(activity,R.layout.listcell_function_user_list,null);
                }
                final JSONObject cellObj = students.optJSONObject(position);
                if(cellObj != null){
                    TextView label = convertView.findViewById(R.id.school);
                    TextView name = convertView.findViewById(R.id.name);
                    ImageView avatar = convertView.findViewById(R.id.user_header);
                    ImageLoader2.loadImage(cellObj.optString("head_img"), avatar, ImageLoader2.STYLE_HEAD);
                    String title = "";

                    // Title rule: the Chinese locale uses name_zh; other locales use name_en
                    // unless it is empty, then fall back to name_zh. Either way " - " and
                    // class_shortname follow, so an empty name_en, name_zh "Li" and class "3A"
                    // give "Li - 3A".
                    if(RequestParams.isChineseLocale(activity)){
                        title = cellObj.optString("name_zh") + " - " + cellObj.optString("class_shortname");
                    }else{
                        if(cellObj.optString("name_en").equalsIgnoreCase("")){
                            title = cellObj.optString("name_zh") + " - " + cellObj.optString("class_shortname");
                        }else {
                            title = cellObj.optString("name_en") + " - " + cellObj.optString("class_shortname");
                        }
                    }

                    // For user type 3, each row gets a role label: "ismaster" equal to "1" picks
                    // the main-parent string, and any other value picks the plain parent string.
                    if(RequestParams.getInstance(activity).getUserType() == 3) {
                        if (cellObj.optString("ismaster").equalsIgnoreCase("1")) {
                            title = title + "  " + getString(R.string.user_type_main_parent);
                        }else{
                            title = title + "  " + getString(R.string.user_type_parent);
                        }
                    }
                    name.setText(title);
                    name.setTextColor(Color.parseColor("#2a2a2a"));

                    label.setText(cellObj.optString("school_name"));
                    label.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                    TextView tvAgendaNum = convertView.findViewById(R.id.text_agenda_num);
                    // The badge count comes from parentStudents, matched on this row's "userid";
                    // it is 0 until that list has arrived.
                    int agendaNum = getAgendaNum(cellObj.optString("userid"));
                    // Badge rule: 1 to 99 shows the number, 100 or more shows "...", and 0 or less
                    // hides the badge. For example, 150 shows "...". INVISIBLE keeps the badge's
                    // space so row layout does not shift.
                    if(agendaNum > 0 && agendaNum < 100){
                        tvAgendaNum.setText(agendaNum+"");
                        tvAgendaNum.setVisibility(View.VISIBLE);
                        tvAgendaNum.setBackground(DrawableUtils.createRoundedDrawable(activity,Color.parseColor("#EF6A9A"),3));
                    }else if(agendaNum >= 100){
                        tvAgendaNum.setText("...");
                        tvAgendaNum.setVisibility(View.VISIBLE);
                        tvAgendaNum.setBackground(DrawableUtils.createRoundedDrawable(activity,Color.parseColor("#EF6A9A"),3));
                    }else {
                        tvAgendaNum.setVisibility(View.INVISIBLE);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup closes before the request starts. A loading dialog covers
                            // the wait, and onResult2 handles the UserChangeStu reply using the
                            // stored selectedStudentId.
                            studentPopup.dismiss();
                            ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING);
                            selectedStudentId = cellObj.optInt("userid");

                            RequestParams.getInstance(activity).startTask(RequestParams.userChangeStuParams(selectedStudentId),AgendaFragment.this);
                        }
                    });
                }

                return convertView;
            }
        };

        // The backdrop fills the screen (the popup is MATCH_PARENT both ways), so a tap outside
        // the list lands on it and dismisses the popup.
        final View view = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg,null);
        userListView = view.findViewById(R.id.list_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studentPopup.dismiss();
            }
        });
        userListView.setAdapter(studentAdapter);
        studentPopup = new DropDownPopup(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        studentPopup.setFocusable(true);
        studentPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        studentPopup.setOutsideTouchable(true);
        studentPopup.setAnimationStyle(R.style.PopupAnimation);
        // onResult2 turns the header arrow down when the popup opens; this listener turns it back
        // however the popup is closed.
        studentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
    }

    /**
     * Scans parentStudents linearly, comparing "id" to the given id case-insensitively, and
     * returns the first match's agenda_num. It returns 0 when the list is missing, empty or has no
     * match.
     */
    int getAgendaNum(String studentId){
        if(parentStudents != null && parentStudents.length() != 0){
            for(int i=0;i<parentStudents.length();i++){
                JSONObject jsonObject = parentStudents.optJSONObject(i);
                if(jsonObject != null && jsonObject.optString("id").equalsIgnoreCase(studentId)){
                    return jsonObject.optInt("agenda_num");
                }
            }
        }
        return 0;
    }

    /**
     * Unlike the student popup, this popup is rebuilt from the current schools array and shown at
     * the anchor on every call. It runs from onResult2 after each UserSchoolDepts reply.
     */
    private void setupSchoolPopup(View anchor){
        schoolAdapter = new BaseListAdapter(){
            @Override
            public int getCount() {
                if(schools == null){
                    return 0;
                }
                return schools.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = View.inflate(activity,R.layout.listcell_function_user_list,null);
                }
                final JSONObject cellObj = schools.optJSONObject(position);
                if(cellObj != null){
                    TextView label = convertView.findViewById(R.id.school);
                    TextView name = convertView.findViewById(R.id.name);
                    ImageView avatar = convertView.findViewById(R.id.user_header);
                    ImageLoader2.loadImage(cellObj.optString("icon"), avatar, ImageLoader2.STYLE_HEAD);
                    name.setText(cellObj.optString("name"));
                    name.setTextColor(Color.parseColor("#2a2a2a"));

                    // School rows have no second line, so the label is removed from layout rather
                    // than hidden.
                    label.setVisibility(View.GONE);
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                    TextView tvAgendaNum = convertView.findViewById(R.id.text_agenda_num);
                    // The count is read straight from the school entry and uses the same badge
                    // thresholds as the student rows.
                    int agendaNum = cellObj.optInt("agenda_num");
                    if(agendaNum > 0 && agendaNum < 100){
                        tvAgendaNum.setText(agendaNum+"");
                        tvAgendaNum.setVisibility(View.VISIBLE);
                        tvAgendaNum.setBackground(DrawableUtils.createRoundedDrawable(activity,Color.parseColor("#EF6A9A"),3));
                    }else if(agendaNum >= 100){
                        tvAgendaNum.setText("...");
                        tvAgendaNum.setVisibility(View.VISIBLE);
                        tvAgendaNum.setBackground(DrawableUtils.createRoundedDrawable(activity,Color.parseColor("#EF6A9A"),3));
                    }else {
                        tvAgendaNum.setVisibility(View.INVISIBLE);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A school change needs confirmation. Only the left button, labelled
                            // with the confirm string, has a listener; it closes the popup and
                            // sends the school "id" as an UserSchoolDeptsChange task.
                            CustomerMsgDialog dialog = new CustomerMsgDialog(activity, null, getString(R.string.confirm), getString(R.string.cancel),getString(R.string.function_change_dept));
                            dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener(){
                                @Override
                                public void onClick() {
                                    schoolPopup.dismiss();
                                    ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING_FINISHABLE);
                                    RequestParams.getInstance(activity).startTask(RequestParams.buildUserSchoolDeptsChangeParams(cellObj.optString("id")), AgendaFragment.this);
                                }
                            });
                            dialog.showCentered();
                        }
                    });
                }

                return convertView;
            }
        };

        // This local rootView shadows the fragment's field, so the dismiss listener below must use
        // AgendaFragment.this.rootView to reach the header arrow.
        final View rootView = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg,null);
        ListView listView = rootView.findViewById(R.id.list_view);
        rootView.findViewById(R.id.top_driver_line).setVisibility(View.VISIBLE);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schoolPopup.dismiss();
            }
        });
        listView.setAdapter(schoolAdapter);

        // Height wraps the list, unlike the full-screen student popup, so only the rows cover the
        // screen under the anchor.
        schoolPopup = new DropDownPopup(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        schoolPopup.setFocusable(true);
        schoolPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        schoolPopup.setOutsideTouchable(true);
        schoolPopup.setAnimationStyle(R.style.PopupAnimation);
        schoolPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AgendaFragment.this.rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        schoolPopup.showAsDropDown(anchor);
    }

    /**
     * Resets the photo-album state that PhotoUtils keeps in static fields, and so shares with the
     * rest of the app. Non-empty lists are replaced with new ones, counters go back to zero, the
     * selection limit is set to 9, and FileUtils' root directory is cleared. It is called from
     * onDestroy.
     */
    private void resetPhotoAlbum(){
        if(PhotoUtils.selectedPaths.size() != 0)
        {
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths=new ArrayList<>();
        }
        if(PhotoUtils.bitmaps.size()!=0)
        {
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps=new ArrayList<>();
        }
        if(PhotoUtils.encodedImages.size()!=0)
        {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages=new ArrayList<>();
        }
        ((CalberioApp) activity.getApplication()).isInBackground=false;
        ((CalberioApp) activity.getApplication()).startedCount=0;
        PhotoUtils.selectedCount=0;
        PhotoUtils.maxSelection=9;
        FileUtils.clearRootDir();
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, Base64-encodes it with DEFAULT flags, wraps it
     * with DialogUtils.encodeParam and uploads it under a file name made of the current epoch
     * milliseconds plus ".jpg". If building or starting the task throws, the loading dialog is
     * removed so it does not stay on screen.
     */
    private void uploadAvatar(Bitmap bitmap){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

        byte[] b = output.toByteArray();
        try {
            activity.showDialog(BaseActivity.DIALOG_LOADING);
            RequestParams.getInstance(activity).startTask(RequestParams.uploadFileParams(DialogUtils.encodeParam(Base64.encodeToString(b, Base64.DEFAULT)), new Date().getTime() + ".jpg"),this);
        }catch (Exception e){
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    public ScrollViewPager getViewPager(){
        return pager;
    }

    /**
     * Drives the notification icon on Event_MsgRead. It is true when any of the four remind
     * counts, including imMsgRemindNum, is above zero.
     */
    public boolean hasAnyRemind(){

        JSONObject extraJson2 = RequestParams.getInstance(activity).getMoreInfo();
        if(extraJson2.optInt("diaryRemindNum") > 0 || extraJson2.optInt("noticeRemindNum") > 0 || extraJson2.optInt("messageRemindNum") > 0 || extraJson2.optInt("imMsgRemindNum") > 0){
            return true;
        }
        return false;
    }

    /**
     * Forwards the menu request to the page at the pager's current position, so that page must
     * already be in pageFragments.
     */
    public void showFragmentMenu(View anchorView){
        AgendaFragment2 fg = (AgendaFragment2)(pageFragments.get(pager.getCurrentItem()));
        fg.showTodoPopup(anchorView);
    }

    /**
     * Does nothing when no page exists yet. Otherwise it asks the current page, if it is
     * registered, to reload its agenda.
     */
    public void refreshCurrentPage(){
        if(pageFragments == null || pageFragments.size() == 0){
        }else {
            AgendaFragment2 fg = (AgendaFragment2)(pageFragments.get(pager.getCurrentItem()));
            if(fg != null){
                fg.refreshAgenda();
            }
        }
    }

    //当学生的“看作业”开关关闭时，隐藏课程页并显示无作业提示
    public void hideHomeworkIfNeeded(){
        // Only the teacher role checks this, and only the first student's "purviews" object
        // counts. A "homework" value of "2" hides the pager and shows the no-homework tip.
        // updateUserHeader undoes this first, then calls this method again for user type 1.
        if(role == TAB_TEACHER){
            JSONObject infoObject = RequestParams.getInstance(activity).loadUserInfo();
            JSONArray students = infoObject.optJSONArray("students");
            if(students != null && students.length() > 0){
                JSONObject studentObj = students.optJSONObject(0);
                JSONObject purviews = null;
                if(studentObj != null){
                    purviews = studentObj.optJSONObject("purviews");
                }
                if(purviews != null && purviews.optString("homework").equals("2") ){
                    pager.setVisibility(View.GONE);
                    rootView.findViewById(R.id.nohomeword_tips).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A null group id does nothing. Otherwise the camera writes to a new homework file path kept
     * in outputFilePath, with the album option enabled, and the result returns under request 1001.
     */
    public void startGroupCamera(String groupId){
        this.groupId = groupId;
        if(groupId != null){
            outputFilePath = ImageStorage.getHomeworkFile(activity).getAbsolutePath();

            Intent intent = new Intent(activity, Camera.class);
            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
            intent.putExtra("extra_output_file", outputFilePath);
            intent.putExtra("showAlbum", true);
            startActivityForResult(intent, 1001);
        }
    }

    public void startImageCrop(Uri uri){
        // The crop screen is started from the host activity with guidelines on. Its result carries
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, which onActivityResult handles for the
        // teacher role.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(activity);
    }

    /**
     * Builds UCrop options with a fixed aspect (free-style off), a visible frame and grid, and no
     * bottom controls. Status bar and toolbar colours are -1, which as an ARGB int is opaque
     * white, with black toolbar widgets.
     */
    public com.yalantis.ucrop.UCrop.Options createCropOptions() {
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setShowCropFrame(true);
        options.setShowCropGrid(true);
        options.setCircleDimmedLayer(false);
        options.isCropDragSmoothToCenter(true);
        options.isForbidCropGifWebp(true);
        options.isForbidSkipMultipleCrop(true);
        options.setMaxScaleMultiplier(100.0F);
        options.isDarkStatusBarBlack(true);
        options.setStatusBarColor(-1);
        options.setToolbarColor(-1);
        options.setToolbarWidgetColor(Color.BLACK);
        return options;
    }

    public void startSystemCrop(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY是宽高的比例，这里设置的是正方形（长宽比为1:1）
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);

        // Each call makes a new output Uri and keeps it in the field, so the 10017 result reads
        // the image this crop wrote.
        cameraOutputUri = ImageStorage.getCameraPhotoUri(activity);
        intent.putExtra("output", cameraOutputUri);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Both grants are needed because the crop app reads the source Uri and writes into the
        // output Uri, and both may be content Uris from FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(intent, 10017);
    }

        /**
         * Rebuilds the header from the stored current user. It first undoes any homework hiding,
         * wires the selector tap for the user type, sets visibility by role, then fills in the
         * name, school and avatar. User type 2 returns early with the title and arrow hidden; type
         * 1 ends by reapplying hideHomeworkIfNeeded.
         */
        public void updateUserHeader(){
        pager.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.nohomeword_tips).setVisibility(View.GONE);
        int userType = RequestParams.getInstance(activity).getUserType();
        // This local rootView is the selector view and shadows the fragment's field; the other
        // lookups below use this.rootView.
        View rootView = this.rootView.findViewById(R.id.view_user_select);
        rootView.setVisibility(View.VISIBLE);
        // The listener captures the userType read above, so a tap keeps the type from the last
        // call. Type 1 requests the school list and type 3 requests the student list; the popups
        // open when those results reach onResult2.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userType == 1){
                    //更改班级
                    ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING_FINISHABLE);
                    RequestParams.getInstance(activity).startTask(RequestParams.buildUserSchoolDeptsParams(),AgendaFragment.this);
                    AgendaFragment.this.rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                }else if(userType == 3){
                    //孩子的个数
                    ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING_FINISHABLE);
                    RequestParams.getInstance(activity).startTask(RequestParams.buildUserListParams(),AgendaFragment.this);
                }
            }
        });

        // The teacher role keeps the selector INVISIBLE, overriding the VISIBLE set above while
        // still holding its layout space.
        if(role == TAB_TEACHER){
            rootView.setVisibility(View.INVISIBLE);
        }else {
            rootView.setVisibility(View.VISIBLE);
        }

        JSONObject userObj = RequestParams.getInstance(activity).getCurrentUser();
        if(userObj != null){

            TextView name = this.rootView.findViewById(R.id.text_name);
            TextView label = this.rootView.findViewById(R.id.text_school);
            ImageView avatar = this.rootView.findViewById(R.id.imageView_avatar);
            ImageLoader2.loadImage(userObj.optString("head_img"), avatar, ImageLoader2.STYLE_HEAD);

            // User type 2 sees its own name and class with the same locale fallback as the popup
            // rows; the selector has no arrow and no title.
            if(userType == 2){
                String title = "";
                if(RequestParams.isChineseLocale(activity)){
                    title = userObj.optString("name_zh") + " - " + userObj.optString("class_shortname");
                }else{
                    if(userObj.optString("name_en").equalsIgnoreCase("")){
                        title = userObj.optString("name_zh") + " - " + userObj.optString("class_shortname");
                    }else {
                        title = userObj.optString("name_en") + " - " + userObj.optString("class_shortname");
                    }
                }
                name.setText(title);

                label.setText(userObj.optString("school_name"));
                this.rootView.findViewById(R.id.textView_title).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.view_arrow).setVisibility(View.GONE);
                return;
            }
            if(role != TAB_TEACHER){
                this.rootView.findViewById(R.id.textView_title).setVisibility(View.GONE);
            }
            if(userType == 1){
                // User type 1 shows only the name, using the same fallback, and takes the school
                // name from the stored user info rather than the current user.
                if(RequestParams.isChineseLocale(activity)){
                    name.setText(userObj.optString("name_zh"));
                }else{
                    if(userObj.optString("name_en").equalsIgnoreCase("")){
                        name.setText(userObj.optString("name_zh"));
                    }else {
                        name.setText(userObj.optString("name_en"));
                    }
                }
                JSONObject schoolObj = RequestParams.getInstance(activity).loadUserInfo();
                if(schoolObj != null){
                    label.setText(schoolObj.optString("school_name"));
                }
                hideHomeworkIfNeeded();
            }else if(userType == 3){
                String title = "";
                if(RequestParams.isChineseLocale(activity)){
                     title = userObj.optString("name_zh") + " - " + userObj.optString("class_shortname");
                }else{
                    if(userObj.optString("name_en").equalsIgnoreCase("")){
                        title = userObj.optString("name_zh") + " - " + userObj.optString("class_shortname");
                    }else {
                        title = userObj.optString("name_en") + " - " + userObj.optString("class_shortname");
                    }
                }

                // The header label comes from RequestParams.isMaster, whereas popup rows use each
                // student's own "ismaster" value.
                if(RequestParams.getInstance(activity).isMaster()){
                    title = title + "  " + getString(R.string.user_type_main_parent);
                }else{
                    title = title + "  " + getString(R.string.user_type_parent);
                }
                name.setText(title);

                label.setText(userObj.optString("school_name"));
            }
        }
    }

    @Override
    public void onDayClicked(int position, String date, String month, String year) {
        super.onDayClicked(position, date, month, year);
        // Pager positions match calendar day indexes (getItem asks calendarView for the date at
        // the same position), so the selected day's page is shown.
        pager.setCurrentItem(position);
    }

    @Override
    public String getAgendaType() {
        // The teacher role always asks for agenda type "3"; other roles use the base class value.
        if(role == TAB_TEACHER){
            return "3";
        }
        return super.getAgendaType();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType,obj);
        // Both loading dialogs are cleared on each result, except that the finishable one stays
        // open after UserSchoolDeptsChange because a login request follows.
        if(activity != null){
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
            if(taskType != ApiTask.TaskType.TaskType_UserSchoolDeptsChange) {
                ((BaseActivity)activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
            }
            JSONObject jsonObject = null;
            // An Error result clears both dialogs and shows its message, and no task-specific
            // handling runs.
            if(obj instanceof Error){
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                ((BaseActivity)activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
                showMsgDialog(((Error) obj).getMessage(),null,null);
            }else {
                // jsonObject stays null for any non-JSON result; the branches below that read it
                // mostly check for null first.
                if(obj instanceof JSONObject){
                    jsonObject = (JSONObject)obj;
                }
                switch (taskType){
                    case TaskType_AgendaLabel:{
                        if((obj instanceof JSONObject)){
                            // The label data is stored before the refresh so the calendar redraws
                            // with it.
                            labelJson = (JSONObject)obj;
                            calendarView.refresh();
                        }
                        break;
                    }
                    case TaskType_UserChangeStu:{

                        // Merges the new students, app_config and school_code into the stored user
                        // info and saves it before MainActivity switches student. updateUserHeader
                        // then redraws from the updated data.
                        JSONObject oldObject = RequestParams.getInstance(activity).loadUserInfo();
                        try {
                            oldObject.putOpt("students",jsonObject.optJSONArray("students"));
                            oldObject.putOpt("app_config",jsonObject.optJSONObject("app_config"));
                            oldObject.putOpt("school_code",jsonObject.optString("school_code"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestParams.getInstance(activity).saveUserInfo(oldObject);
                        ((MainActivity)activity).switchStudent(selectedStudentId);
                        updateUserHeader();
                        break;
                    }
                    case TaskType_UserSchoolDepts:{
                        if(jsonObject != null){
                            // The new school list replaces the old one, and the popup is built and
                            // shown under the user selector with the arrow pointing down.
                            schools = jsonObject.optJSONArray("schools");
                            setupSchoolPopup(rootView.findViewById(R.id.view_user_select));
                            rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                        }
                        break;
                    }
                    case TaskType_UserSchoolDeptsChange: {
                        if (jsonObject != null) {
                            // The change reply carries an account and password, which are used for
                            // a new login together with the cached location address. The
                            // finishable dialog stays open until the login result arrives; a null
                            // reply removes it instead.
                            String cachedAddress = AppPreferenceStore.getLocationAddress(activity);
                            RequestParams.getInstance(activity).startTask(RequestParams.buildUserLoginParams(null,
                                    jsonObject.optString("account"), jsonObject.optString("pwd"), false, 1, null, cachedAddress), AgendaFragment.this);
                        } else {
                            ((BaseActivity)activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISHABLE);
                        }
                        break;
                    }
                    case TaskType_UserLogin:{
                        // After the re-login, the school popup closes and MainActivity switches to
                        // its school tabs.
                        schoolPopup.dismiss();
                        MainActivity mainAct = (MainActivity)getActivity();
                        mainAct.switchToSchoolTabs();
                        break;
                    }
                    case TaskType_UserParentStudentsNum:{
                        //先获取数据，然后显示列表
                        if(jsonObject != null){
                            // The counts are stored for getAgendaNum. Then the popup opens under
                            // the toolbar line and the adapter is notified so each row redraws its
                            // badge. This relies on setupStudentPopup having built the popup,
                            // which onCreate does for user type 3.
                            parentStudents = jsonObject.optJSONArray("students");
                            rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                            studentPopup.showAsDropDown(rootView.findViewById(R.id.toolbar_line));
                            studentAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    default:{

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled or failed results are ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 1001) {
                if (resultCode != Camera.REQUEST_CODE_CAMERA) {
                    if (outputFilePath == null) {
                        outputFilePath = data.getStringExtra("extra_output_file");
                    }

                    File itemFile = new File(outputFilePath);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Uri uri = FileProvider.getUriForFile(getActivity(), "com.calberio.ai.fileprovider", itemFile);
                        startImageCrop(uri);
                    }else {
                        startImageCrop(Uri.fromFile(itemFile));
                    }
                }
            }else if( requestCode == com.yalantis.ucrop.UCrop.REQUEST_CROP){
                // A UCrop result is acted on only in the teacher role; the cropped file path and
                // the current group id go to ImageDealActivity.
                if(role == TAB_TEACHER) {
                    final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(data);
                    Intent intent = new Intent(activity,ImageDealActivity.class);
                    intent.putExtra("bitmapPath",resultUri.getPath());
                    intent.putExtra("groupid",groupId);
                    startActivity(intent);
                }
            }else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                if(role == TAB_TEACHER) {
                    // The CropImage result is passed on as the full Uri string, unlike the UCrop
                    // branch, which passes only the path.
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {

                        Uri resultUri = result.getUri();
                        Intent intent = new Intent(activity,ImageDealActivity.class);
                        intent.putExtra("bitmapPath",resultUri.toString());
                        intent.putExtra("groupid",groupId);
                        startActivity(intent);

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        result.getError();
                    }
                }
            }else  if (requestCode == 1005) {
                // Request 1005 is the QR scan started from the camera button. The scanned "result"
                // string becomes the group id, and the camera opens for it; a null result opens
                // nothing.
                startGroupCamera(data.getExtras().getString("result"));
            }else if(requestCode == 1004){
                // Request 1004 passes the image in cameraOutputUri, set by the last
                // startSystemCrop call, to ImageDealActivity with the current group id.
                Intent intent = new Intent(activity,ImageDealActivity.class);
                intent.putExtra("bitmapPath",cameraOutputUri.toString());
                intent.putExtra("groupid",groupId);
                startActivity(intent);
            }else if(requestCode == 10016){
                // Request 10016 takes the first path in the shared PhotoUtils selection and sends
                // it to the system crop, using a FileProvider Uri from Android N on.
                File itemFile = new File(PhotoUtils.selectedPaths.get(0));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    Uri uri = FileProvider.getUriForFile(getActivity(),"com.calberio.ai.fileprovider", itemFile);
                    startSystemCrop(uri);
                }else{
                    try {
                        Uri uri = Uri.fromFile(itemFile);
                        startSystemCrop(uri);
                    }catch (Exception e){
                    }
                }
            }else if(requestCode == 10017 ){
                //头像的更新
               if(data !=null){
                   // The cropped image is read from cameraOutputUri, not from the returned intent;
                   // the intent only has to be non-null. A bitmap that fails to load is not
                   // uploaded.
                   Bitmap bitmap = ImageStorage.loadBitmap(activity, cameraOutputUri);
                   if (bitmap != null) {
                       uploadAvatar(bitmap);
                   }
               }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads weekday names, builds the student popup for user type 3, fills the header, wires
        // the role-specific buttons and attaches the pager adapter. The pager's start position is
        // set last, once the adapter exists.
        weekNames = getResources().getStringArray(R.array.weeks);

        if(RequestParams.getInstance(activity).getUserType() == 3){
            setupStudentPopup();
        }

        updateUserHeader();

        // The teacher role gets the page title and the scan button. A scan starts
        // MipcaActivityCapture with CLEAR_TOP, and its result returns as request 1005.
        if (role == TAB_TEACHER) {
            TextView topicView = rootView.findViewById(R.id.textView_title);
            topicView.setText(getString(R.string.page_title_1));

            //显示扫码提交作业
            rootView.findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(activity,com.galtevik.camera.MipcaActivityCapture.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent,1005);
                }
            });

            // The back-button flag comes from the two-argument constructor. When set, the avatar
            // is replaced by a back button that finishes the host activity.
            if(showBackButton){
                rootView.findViewById(R.id.imageView_avatar).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }

        }else {
            rootView.findViewById(R.id.btn_notification).setVisibility(View.VISIBLE);

            // Other roles show the notification button and show the "Agenda" tips one second
            // later, on the thread that runs onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TipsDetailPopUpActivity.showTips(activity,"Agenda");
                }
            },1000);
        }

        //消息通知
        rootView.findViewById(R.id.btn_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless hasHomeRemind is true; otherwise the current page's menu
                // opens under the top navbar.
                if(hasHomeRemind()){
                    showFragmentMenu(rootView.findViewById(R.id.top_navbar));
                }
            }
        });

        // The header is built a second time for the parent role with user type 3 and for the
        // student role with user type 1.
        if((role == TAB_PARENT && RequestParams.getInstance(activity).getUserType() == 3)
                || (role == TAB_STUDENT && RequestParams.getInstance(activity).getUserType() == 1)){
            updateUserHeader();
        }

        // The page count equals the calendar's day count. Each page is a new AgendaFragment2 for
        // this role and the date at its position, registered in pageFragments when created and
        // removed when destroyed.
        pager.setAdapter(pagerAdapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                AgendaFragment2 fragment = new AgendaFragment2(AgendaFragment.this,role,calendarView.getDate(position));
                pageFragments.put(position,fragment);
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container,position,object);
                pageFragments.remove(position);
            }

            @Override
            public int getCount() {
                return calendarView.getDayCount();
            }
        });
        // The pager starts on the calendar's selected day so both views agree.
        pager.setCurrentItem(calendarView.getSelectPosition());

    }

    /**
     * The no-argument constructor leaves role at TAB_TEACHER and showBackButton false.
     */
    public AgendaFragment() {
    }

    @SuppressLint("ValidFragment")
    public AgendaFragment(int type){
        // Sets only the role; the back button stays hidden.
        this.role = type;
    }

    public AgendaFragment(int type,boolean hasBackButton){
        // showBackButton is read only in onCreate, and only in the teacher role.
        this.role = type;
        this.showBackButton=hasBackButton;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared photo-album state when the fragment is destroyed.
        resetPhotoAlbum();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        EventType eventType = msg.type;
        switch (eventType) {
            case Event_MsgRead:{
                // Today's date string is split at "-" into year, month and day integers. The
                // calendar jumps to today only if its current date differs, then the notification
                // icon is set from hasAnyRemind.
                String todayString = calendarView.getTodayDate();
                int toYear = Integer.parseInt(todayString.split("-")[0]);
                int toMonth = Integer.parseInt(todayString.split("-")[1]);
                int toDay = Integer.parseInt(todayString.split("-")[2]);
                if(calendarView != null && (toYear != calendarView.currentYear || toDay != calendarView.currentDay || toMonth != calendarView.currentMonth)){
                    calendarView.setCurrentDate(toYear, toMonth, toDay);
                }

                rootView.findViewById(R.id.btn_notification).setBackgroundResource(hasAnyRemind()?R.drawable.icon_notification:R.drawable.icon_notification_off);
                break;
            }
            case Event_Update_Avater:{

                // After an avatar update, the header is redrawn, the student popup is rebuilt from
                // the stored user info for user type 3, and the current page reloads.
                updateUserHeader();

                if(RequestParams.getInstance(activity).getUserType() == 3){
                    setupStudentPopup();
                }
                refreshCurrentPage();

                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The calendar refreshes on every resume. The "enter_agenda" event is tracked only for the
        // student and parent roles.
        calendarView.refresh();
        if(role == TAB_STUDENT || role == TAB_PARENT) {
            ((BaseActivity) activity).trackEvent("", "", "enter_agenda", "");
        }
    }
}

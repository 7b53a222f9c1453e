/*
 * Shows a group's details screen: a header with the group's name, subtitle and logo, above a list
 * of rows that are JSON objects whose cellType value picks how CellHolder.bindCell draws them.
 * Member data arrives in two chained stages. requestGroupData(1) gets a member list, and its
 * handler resets the lists and sends requestGroupData(2). For type-1 groups the second stage
 * returns grade/class layers, otherwise a second member list, and its handler appends category
 * headers and rows to listItems. Admins (adminLevel 1) can tap audience chips to send a group
 * update, and permitted roles can replace the logo through a photo pick, an upload screen and a
 * logo request. Every network reply comes back through onResult2, which dispatches on the task
 * type.
 */
package com.calberio.ai.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.ListViewActivity;
import com.calberio.ai.R;
import com.calberio.ai.attendance.StudentProfileActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.PictureSelectorHelper;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.StaticGridView;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends BaseActivity {
    /**
     * Group JSON parsed from the "js" intent extra in onCreate; the header, the identify chips,
     * the message button and buildFunctionList all read it, and an UpdateGroups reply replaces it
     * wholesale.
     */
    private JSONObject groupInfo;
    private String groupId;
    /**
     * Group "type" from groupInfo: 2 routes member replies to bindTeacherMembers and switches the
     * header texts, 1 makes the second load stage ask for grade/class layers instead of members.
     */
    private int groupType;
    /**
     * Rows the adapter shows, in display order; each object's cellType selects its bindCell
     * branch. A level-1 reply rebuilds it, and the level-2 handlers append to it.
     */
    private JSONArray listItems;
    private BaseListAdapter adapter;
    /**
     * Read at bind time by the identify chips: only the value 1 colors them and lets a tap send an
     * update. Set from the isAdmin key of each GroupsMembers reply, after that reply has been
     * handled.
     */
    int adminLevel;
    /**
     * The three section lists are kept apart so mergeCategoryList can put a header with a count
     * above each non-empty section; studentList holds either member rows or class rows.
     */
    private JSONArray adminList;
    private JSONArray teacherList;
    private JSONArray studentList;
    private FullListView listView;
    /**
     * Media picked for a new logo; passed to the upload screen and replaced by the list that
     * screen returns.
     */
    private ArrayList<MediaBean> mediaList;
    private PictureDialog pictureDialog;
    private View headerView;
    /**
     * Stage (1 or 2) of the request last sent; the reply handlers read it to know which stage they
     * are handling.
     */
    private int loadLevel;
    /**
     * Saved when the logo request is sent, so the GroupUpdateLogo reply can show the new image and
     * pass it on.
     */
    private String logoUrl;

    /**
     * Overwritten in onCreate from the userType extra, which defaults to 0 there.
     */
    private int userType8= 1;

    /**
     * One row layout holds the views for every cell type; bindCell turns on only the part that
     * matches the row's cellType.
     */
    class CellHolder extends BaseCellHolder {
        public static final String CELL_TYPE = "cellType";
        public static final int TYPE_CATEGORY = 1;
        public static final int TYPE_FUNCTION = 2;
        public static final int TYPE_POST = 3;
        public static final int TYPE_IDENTIFY = 4;
        public static final int TYPE_MEMBER = 5;
        public static final int TYPE_CLASS = 6;

        /**
         * Chip background colors, matched by position to the names in
         * R.array.identify_select_names.
         */
        final String[] identifyColors = GroupInfoActivity.this.getResources().getStringArray(R.array.identify_select_colors);

        public CellHolder(Context context, int layoutResId) {
            super(context, layoutResId);
        }

        /**
         * Rows are recycled across cell types, so before the switch every direct child of cellView
         * is hidden and the class header, chip space line and background are reset; without this a
         * part shown for an earlier row would stay visible. A null row is left as it was.
         */
        public void bindCell(final int position, LinearLayout cellView, final JSONObject d, final boolean isGroupEnd) {
            if (d != null) {
                int cellType = d.optInt(CELL_TYPE);
                for (int i = 0; i < cellView.getChildCount(); i++) {
                    cellView.getChildAt(i).setVisibility(View.GONE);
                }

                final View topView = rootView.findViewById(R.id.class_top_view);
                topView.setVisibility(View.GONE);
                rootView.findViewById(R.id.cell_identify_spaceline).setVisibility(View.GONE);
                rootView.setBackgroundColor(Color.WHITE);

                switch (cellType) {
                    case TYPE_CATEGORY:
                        rootView.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
                        // Admin and teacher headers carry an int count and student headers a
                        // string; optInt reads either, so "58" shows as Name(58). The identify
                        // heading has no category_num and shows just the name.
                        if (d.has("category_num")) {
                            ((TextView) rootView.findViewById(R.id.title)).setText(d.optString("category_name")+
                                    "(" + d.optInt("category_num") + ")");
                        } else {
                            ((TextView) rootView.findViewById(R.id.title)).setText(d.optString("category_name"));
                        }
                        break;
                    case TYPE_FUNCTION:
                        rootView.findViewById(R.id.cell_function).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.function_name))
                                .setText(d.optString("function_name"));
                        ((TextView) rootView.findViewById(R.id.function_count))
                                .setText(d.optString("function_count"));
                        // function_icon holds a drawable resource id put there by
                        // buildFunctionList.
                        rootView.findViewById(R.id.function_icon).setBackgroundResource(d.optInt("function_icon"));
                        // isGroupEnd is true when the next row has the same cell type or this is
                        // the last row, so the divider shows only then and is kept invisible
                        // (space kept) before a different row type.
                        rootView.findViewById(R.id.cell_type1_line).setVisibility(isGroupEnd?View.VISIBLE:View.INVISIBLE);
                        break;
                    case TYPE_POST: {
                        // Delivery-channel row: a three-column grid with one tile per entry of
                        // "items", each showing its text, icon and a check mark taken from
                        // post_check.
                        rootView.findViewById(R.id.gridView).setVisibility(View.VISIBLE);
                        final JSONArray items = d.optJSONArray("items");

                        ((StaticGridView)rootView.findViewById(R.id.gridView)).setNumColumns(3);
                        ((StaticGridView)rootView.findViewById(R.id.gridView)).
                                setAdapter(new BaseListAdapter() {
                                    @Override
                                    public int getCount() {
                                        if( items == null )
                                            return 0;
                                        return items.length();
                                    }

                                    @Override
                                    public View getView(int index, View convertView, ViewGroup parent) {
                                        View btn = convertView;
                                        if( btn == null ){
                                            btn = View.inflate(GroupInfoActivity.this, R.layout.item_groupinfo_post, null);
                                        }
                                        JSONObject d = items.optJSONObject(index);
                                        ((TextView)btn.findViewById(R.id.post_text)).setText(d.optString("post_text"));
                                        btn.findViewById(R.id.post_form_check).setBackgroundResource(
                                                d.optBoolean("post_check")?R.drawable.form_check_on : R.drawable.form_check_off );
                                        btn.findViewById(R.id.post_icon).setBackgroundResource(d.optInt("post_icon"));

                                        btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                        return btn;
                                    }
                                });
                        break;
                    }
                    case TYPE_IDENTIFY:

                        // Each child of cell_identify is a chip; its name comes from the string
                        // array by the same index, so the array needs at least as many entries as
                        // there are chips.
                        rootView.findViewById(R.id.cell_identify_spaceline).setVisibility(View.VISIBLE);
                        LinearLayout identifyLayout = (LinearLayout) rootView.findViewById(R.id.cell_identify);
                        identifyLayout.setVisibility(View.VISIBLE);
                        int radius = DensityUtils.dpToPx(context, 8.0F);
                        for (int i = 0; i < identifyLayout.getChildCount(); i++) {
                            final int position2 = i;
                            TextView textView = (TextView) identifyLayout.getChildAt(i);
                            textView.setText(getResources().getStringArray(R.array.identify_select_names)[i]);
                            textView.setVisibility(View.VISIBLE);

                            // Enabled chips are filled, in their own color when adminLevel is 1
                            // and in grey otherwise; disabled chips get light text and no
                            // background. isIdentifyEnabled decides from groupInfo's send_* flags.
                            if( isIdentifyEnabled(i) ) {
                                if (adminLevel == 1) {
                                    textView.setTextColor(Color.WHITE);
                                    textView.setBackground(DrawableUtils.createRoundedDrawable(context,
                                            Color.parseColor(identifyColors[i]), radius));
                                } else {
                                    textView.setTextColor(Color.GRAY);
                                    textView.setBackground(DrawableUtils.createRoundedDrawable(context,
                                            Color.parseColor("#EDEDED"), radius));
                                }

                            } else {
                                textView.setTextColor(Color.parseColor("#CCCCCC"));
                                textView.setBackgroundColor(Color.TRANSPARENT);

                            }
                            // Chip 3 shows only when the group has students and also teachers or
                            // admins; the lists are null until the member handlers run, so it
                            // stays hidden before then.
                            if (i == 3) {
                                if ((studentList != null && studentList.length() > 0) &&
                                        ((teacherList != null && teacherList.length() > 0) ||
                                                (adminList != null && adminList.length() > 0))) {
                                    textView.setVisibility(View.VISIBLE);
                                } else {
                                    textView.setVisibility(View.GONE);
                                }
                            }

                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Non-admins see the chips but taps do nothing; the loading
                                    // dialog shown here is removed at the top of onResult2 when
                                    // the reply arrives.
                                    if( adminLevel!=1 )
                                        return;
                                    showLoading(DIALOG_LOADING);
                                    // "1" enables a role, "2" disables it
                                    String teacher = "1";
                                    String parent;
                                    String student;
                                    // Each chip sends a full teacher/parent/student set: chip 0
                                    // turns all three on, chip 1 parent only, chip 2 student only,
                                    // chip 3 teacher only, which matches the keys
                                    // isIdentifyEnabled reads for indexes 1 to 3. Any other index
                                    // sends empty strings.
                                    if (position2 == 0) {
                                        parent = "1";
                                        student = "1";
                                    } else if (position2 == 1) {
                                        teacher = "2";
                                        parent = "1";
                                        student = "2";
                                    } else if (position2 == 2) {
                                        teacher = "2";
                                        parent = "2";
                                        student = "1";
                                    } else if (position2 == 3) {
                                        parent = "2";
                                        student = "2";
                                    } else {
                                        teacher = "";
                                        parent = "";
                                        student = "";
                                    }
                                    HashMap<String, Object> params = RequestParams.updateGroupsParams(groupId, teacher,
                                            parent, student);
                                    // The activity is the callback; onResult2 takes the reply, and
                                    // an UpdateGroups result replaces groupInfo and rebinds, so
                                    // the chips redraw from the new send_* values.
                                    RequestParams.getInstance(context).startTask(params, GroupInfoActivity.this);
                                }
                            });
                        }

                        break;

                    case TYPE_MEMBER:
                        View userLayout = rootView.findViewById(R.id.cell_user);
                        userLayout.setVisibility(View.VISIBLE);
                        // Same divider rule as the function rows: shown only when another member
                        // row follows or the list ends.
                        userLayout.findViewById(R.id.cell5_diver).setVisibility(isGroupEnd?View.VISIBLE:View.INVISIBLE);
                        ImageLoader2.loadImage(d.optString("head_img"), (ImageView)
                                rootView.findViewById(R.id.cell5_user_header), ImageLoader2.STYLE_HEAD);
                        // 上面分类分组栏
                        final View topView2 = userLayout.findViewById(R.id.top_view);
                        // The grouping bar above a member shows only for rows carrying class_name.
                        if(!d.has("class_name")){
                            topView2.setVisibility(View.GONE);
                        }else{
                            topView2.setVisibility(View.VISIBLE);
                        }
                        final TextView topClassTv = userLayout.findViewById(R.id.num_count);
                        topClassTv.setText(d.optString("class_name") +
                                "(" + d.optString("class_num") + ")");
                        TextView tvRightTag=(TextView)userLayout.findViewById(R.id.cell5_tv_right_tag);
                        final int finalMemberType=d.optInt("member_type");
                        // For members other than type 3, the blue tag text shows only on rows
                        // flagged isAdmin; the rest, and every type-3 member, show stu_classno in
                        // grey. bindMembers sets isAdmin on each non-3 member it files as an
                        // admin.
                        if(finalMemberType!=3){
                            tvRightTag.setText(d.optString("tag"));
                            tvRightTag.setTextColor(Color.parseColor("#64A4F3"));
                            if(!d.optBoolean("isAdmin")){
                                tvRightTag.setText(d.optString("stu_classno"));
                                tvRightTag.setTextColor(Color.parseColor("#959595"));
                            }
                        }else if(finalMemberType==3){
                            tvRightTag.setText(d.optString("stu_classno"));
                            tvRightTag.setTextColor(Color.parseColor("#959595"));
                        }
                        ((TextView) userLayout.findViewById(R.id.cell5_name)).setText(d.optString("name"));
                        TextView cell5Time = rootView.findViewById(R.id.cell5_time);

                        // lasttime is parsed as "yyyy-MM-dd HH:mm:ss" and shown as a relative
                        // time; a parse failure, such as an empty string, is caught and logged and
                        // leaves the text unchanged.
                        try {
                            cell5Time.setTextColor(Color.parseColor("#959595"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date d1 = sdf.parse(d.optString("lasttime"));
                            cell5Time.setText(CommonUtils.formatRelativeTimeMillis(context, d1.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // These two checks run after the parse and override its text; is_free is
                        // checked last, so a free-version member shows the green label even when
                        // lasttime is empty.
                        if( d.optString("lasttime").equalsIgnoreCase("") ){
                            cell5Time.setText(getString(R.string.notice_app_uninstall));
                            cell5Time.setTextColor(Color.parseColor("#EF6A9A")); // 红
                        }
                        if( d.optInt("is_free") == 1 ){
                            cell5Time.setText(getString(R.string.free_version));
                            cell5Time.setTextColor(Color.parseColor("#629755")); // 绿
                        }

                        userLayout.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                        // The parents block is hidden by default and, for rows with showParent,
                        // emptied with removeAllViews before refilling, since a recycled row still
                        // holds the parents of an earlier member.
                        if( d.optBoolean("showParent") ) {

                            LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
                            parentLayout.setVisibility(d.optBoolean("showParent")?View.VISIBLE:View.GONE);
                            parentLayout.removeAllViews();
                            parentLayout.setVisibility(View.VISIBLE);
                            JSONArray tmpParents = d.optJSONArray("parents");
                            if( tmpParents!=null && tmpParents.length()>0 ){
                                for( int k=0; k<tmpParents.length(); k++ ){
                                    final JSONObject parent = tmpParents.optJSONObject(k);
                                    if (parent != null) {
                                        RelativeLayout item = (RelativeLayout)
                                                View.inflate(context, R.layout.item_group_parent, null);
                                        final String phone = parent.optString("phone");
                                        ((TextView) item.findViewById(R.id.parent_name)).setText(parent.optString("name"));
                                        ((TextView) item.findViewById(R.id.phone)).setText(parent.optString("phone"));
                                        item.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Parents without a phone ignore taps; the others
                                                // open the dialer with the number filled in, and
                                                // ACTION_DIAL does not place the call itself.
                                                if( phone.equalsIgnoreCase(""))
                                                    return;
                                                Uri uri = Uri.parse("tel:" + phone);
                                                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                                                startActivity(it);
                                            }
                                        });

                                        parentLayout.addView(item);
                                    }
                                }
                            }
                        }

                        // Rows with parents listed get a light blue background to set them apart.
                        rootView.setBackgroundColor(d.optBoolean("showParent")? Color.rgb(225, 246, 255) : Color.WHITE );
                        userLayout.setBackgroundResource(R.drawable.click_bg);
                        final int cellType1 = cellType;
                        userLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                               // Only member_type 3 rows open the student profile, passing the
                               // whole row JSON and its userid. Level-1 members of type 3 were
                               // rewritten to type 2 in bindMembers, so those teacher rows do not
                               // open it.
                               if(finalMemberType==3&& cellType1 ==TYPE_MEMBER){
                                    Intent targetIntent = StudentProfileActivity.createIntent(context, d.toString(), d.optString("userid"),0);
                                    startActivity(targetIntent);
                                }
                            }
                        });
                        break;
                    case TYPE_CLASS:
                        View classLayout = rootView.findViewById(R.id.cell_class);
                        classLayout.setVisibility(View.VISIBLE);
                        ((TextView) classLayout.findViewById(R.id.tv_class_name)).setText(d.optString("name"));
                        // bindMembers sets gradeName only on the first class of each grade, so the
                        // grade heading appears once above its classes.
                        String gradeName = d.optString("gradeName");
                        if( !gradeName.equalsIgnoreCase("")){
                            topView.setVisibility(View.VISIBLE);
                            ((TextView) topView.findViewById(R.id.tv_classes)).setText(gradeName);
                        }

                        classLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the class member list: ListViewActivity with type 3 and
                                // the class id passed as groupId.
                                Intent it = new Intent(context, ListViewActivity.class);
                                it.putExtra("type", 3);
                                it.putExtra("groupId", d.optString("id"));
                                it.putExtra("title", d.optString("name"));
                                startActivity(it);
                            }
                        });
                        break;
                }
            }
        }

    }

    /**
     * Chip 0 means all three audiences. When send_parent, send_student and send_teacher are all
     * "1", only index 0 is enabled; otherwise indexes 1, 2 and 3 follow send_parent, send_student
     * and send_teacher. Example: parent "1", student "0", teacher "1" gives false, true, false,
     * true. A null groupInfo or an index outside 0 to 3 gives false.
     */
    private boolean isIdentifyEnabled(int index) {
        if( groupInfo != null ) {
            boolean open = groupInfo.optString("send_parent").equalsIgnoreCase("1") &&
                    groupInfo.optString("send_student").equalsIgnoreCase("1") &&
                    groupInfo.optString("send_teacher").equalsIgnoreCase("1");
            if (open && index != 0) {
                return false;
            }
            if (index == 0) {
                return open;
            }else if(index==1){
                return groupInfo.optString("send_parent").equalsIgnoreCase("1");
            }else if(index==2){
                return groupInfo.optString("send_student").equalsIgnoreCase("1");
            }else if(index==3){
                return groupInfo.optString("send_teacher").equalsIgnoreCase("1");
            }
        }
        return false;
    }

    /**
     * Builds row objects from groupInfo's counts and send_* flags and appends to listItems,
     * creating it if null; callers that want a fresh list reset listItems first. groupInfo must be
     * non-null.
     */
    protected void buildFunctionList() {
        if( listItems == null ){
            listItems = new JSONArray();
        }
        JSONObject function1, function2, post, post1, post2, post3;
        JSONArray postArray;
        JSONObject iden, idenItem;
        function1 = new JSONObject();
        function2 = new JSONObject();
        postArray = new JSONArray();
        post1 = new JSONObject();
        post2 = new JSONObject();
        post3 = new JSONObject();
        post = new JSONObject();
        iden = new JSONObject();
        idenItem = new JSONObject();

        try {
            function1.put(CellHolder.CELL_TYPE, CellHolder.TYPE_FUNCTION);
            function1.put("function_name", getString(R.string.group_info_notice));
            // The count is the number followed by the unit string, e.g. notice_total 5 gives "5"
            // plus group_info_num.
            function1.put("function_count", groupInfo.optInt("notice_total") + getString(R.string.group_info_num));
            function1.put("function_icon", R.drawable.function_icon_replyslip);

            function2.put(CellHolder.CELL_TYPE, CellHolder.TYPE_FUNCTION);
            function2.put("function_name", getString(R.string.group_info_msg));
            function2.put("function_count", groupInfo.optInt("msg_total") + getString(R.string.group_info_num));
            function2.put("function_icon", R.drawable.function_icon_im);

            post1.put("post_text", getString(R.string.group_info_app));
            post1.put("post_check", groupInfo.optInt("send_app")==1);
            post1.put("post_icon", R.drawable.icon_push_app);
            post2.put("post_text", getString(R.string.group_info_email));
            post2.put("post_check", groupInfo.optInt("send_email")==1);
            post2.put("post_icon", R.drawable.icon_push_mail);
            post3.put("post_text", getString(R.string.group_info_voice));
            post3.put("post_check", groupInfo.optInt("send_sound")==1);
            post3.put("post_icon", R.drawable.icon_push_voice);
            postArray.put(post1);
            postArray.put(post2);
            postArray.put(post3);
            post.put("items", postArray);
            post.put(CellHolder.CELL_TYPE, CellHolder.TYPE_POST);

            iden.put("category_name", getString(R.string.group_info_identify));
            iden.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CATEGORY);

            idenItem.put(CellHolder.CELL_TYPE, CellHolder.TYPE_IDENTIFY);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The identify heading and the chip row are added only when has_student is "1".
        if( groupInfo.optString("has_student").equalsIgnoreCase("1")) {
            listItems.put(iden);
            listItems.put(idenItem);
        }

    }

    /**
     * Needs groupInfo already parsed, as onCreate guarantees by returning early on a parse
     * failure.
     */
    protected void initViews() {
        listView = (FullListView) findViewById(R.id.listView);
        headerView = View.inflate(this, R.layout.listcell_groupinfo_header, null);
        listView.addHeaderView(headerView);

        ((TextView) headerView.findViewById(R.id.school_name)).setText(groupInfo.optString("name"));
        // Teaching groups (type 2) use the subject as the subtitle and their own screen title;
        // other groups show group_type.
        if( groupType == 2){
            ((TextView) headerView.findViewById(R.id.school_info)).setText(groupInfo.optString("teach_subject"));
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.group_message_teach));
        } else {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.group_message_title));
            ((TextView) headerView.findViewById(R.id.school_info)).setText(groupInfo.optString("group_type"));
        }

        ImageView headImg = (ImageView) headerView.findViewById(R.id.school_image);
        // Roles 1 and 2 get the add-message button, the photo hint and a clickable logo; a
        // disabled ImageView does not fire its click listener, so other roles cannot open the
        // photo dialog.
        if( groupInfo!=null && (groupInfo.optInt("role_type") == 1 || groupInfo.optInt("role_type") == 2)) {
            findViewById(R.id.btn_add_msg).setVisibility(View.VISIBLE);
            findViewById(R.id.view_profile_photo).setVisibility(View.VISIBLE);
            headImg.setEnabled(true);
        } else {
            headImg.setEnabled(false);
        }
        ImageLoader2.loadImage(groupInfo.optString("logo"), headImg, 2);
        headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        adapter = new BaseListAdapter() {

            // True for the last row and for any row followed by one of the same cell type. Example
            // with header, member, member, header, member: index 1 true, index 2 false, index 4
            // true.
            public boolean isGroupEnd(int position) {
                boolean isGroupLast = false;
                if (position >= listItems.length() - 1) {
                    isGroupLast = true;
                } else {
                    JSONObject item = listItems.optJSONObject(position);
                    JSONObject nextItem = listItems.optJSONObject(position + 1);

                    if (item != null && nextItem != null) {
                        isGroupLast = item.optInt(CellHolder.CELL_TYPE) == nextItem.optInt(CellHolder.CELL_TYPE);
                    }
                }
                return isGroupLast;
            }

            @Override
            public int getCount() {
                if( listItems == null )
                    return 0;
                return listItems.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast below relies on the created view's tag being its CellHolder, which lets
                // recycled views be bound again without new inflation.
                if( convertView == null ){
                    convertView = new CellHolder(GroupInfoActivity.this,
                            R.layout.listcell_groupinfo).createView();
                }
                ((CellHolder)convertView.getTag()).
                        bindCell(position, (LinearLayout) convertView, listItems.optJSONObject(position), isGroupEnd(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                requestGroupData(1);
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScroll(int position) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });
    }

    /**
     * loadLevel is stored before sending because the reply handlers use it to tell the two stages
     * apart. Level 2 of a type-1 group asks for grade/class layers; every other case asks for
     * members at the given level.
     */
    private void requestGroupData(int level) {
        loadLevel = level;

        final HashMap<String, Object> params;
        if( groupType == 1 && level==2 ){
            params = RequestParams.buildGroupsLayersParams(groupId);
        } else {
            params = RequestParams.buildGroupsMembersParams(groupId, true, level);
        }
        params.put("params_list","yes");
        RequestParams.getInstance(GroupInfoActivity.this).startTask(params, GroupInfoActivity.this);

    }

    @Override
    public void onResult2(final ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Matches showLoading(DIALOG_LOADING) in the chip and logo-upload paths.
        removeDialog(DIALOG_LOADING);

        if( result == null )
            return;
        // On an error the message is shown and the refresh indicator stopped, so no list rebuild
        // happens.
        if( result instanceof Error ){
            showMessageDialog(((Error) result).getMessage(), null, null);
            listView.setLoadComplete();
            return;
        }

        JSONObject data = null;
        if( result instanceof JSONObject)
            data = (JSONObject) result;

        switch( taskType ) {
            // The reply object becomes groupInfo as a whole, and the new data is posted on the
            // EventBus for subscribers.
            case TaskType_UpdateGroups:
                if( data!=null ){
                    groupInfo = data;
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Group_Data, groupInfo));
                }
                break;
            // Shows the URL saved before the request was sent, then posts it on the EventBus.
            case TaskType_GroupUpdateLogo:
                ImageView headImg = (ImageView) headerView.findViewById(R.id.school_image);
                ImageLoader2.loadImage(logoUrl, headImg, 2);

                EventBus.getDefault().post(new EventMessage(EventType.Event_UpdateGroup_Logo, logoUrl));
                break;
            // Takes the first top-level category with user_type 2 and passes its "cates" (grades,
            // each with classes) on; if none is found, null is passed and the layers path in
            // bindMembers ends up with an empty studentList.
            case TaskType_GroupsLayers: {
                JSONArray studentList = null;
                if( data!=null && data.optJSONArray("cates")!=null ){
                    JSONArray dataList = data.optJSONArray("cates");
                    if( dataList!= null && dataList.length()>0 ) {
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject tmp = dataList.optJSONObject(i);
                            if( tmp != null && tmp.optInt("user_type") == 2 ) {
                                studentList = tmp.optJSONArray("cates");
                                break;
                            }
                        }
                    }
                }
                handleMembersResponse(studentList);
                break;
            }
            case TaskType_GroupsMembers: {
                JSONArray dataList = data.optJSONArray("members");
                handleMembersResponse(dataList);
                // Set after handling, so rows bound during this reply use the previous adminLevel
                // until they are bound again.
                adminLevel = data.optInt("isAdmin");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Three paths, picked by loadLevel and clear: the layers reply of a type-1 group, a level-1
     * member reply (clear false), and a level-2 member reply for groups other than types 1 and 2
     * (clear true).
     */
    private void bindMembers(JSONArray dataList, boolean clear) {
        if( loadLevel!=1 && !clear ) {
            // grades with their classes
            studentList = new JSONArray();
            if( dataList!=null && dataList.length()>0 ){
                for( int i=0; i<dataList.length(); i++ ){
                    JSONObject grade = dataList.optJSONObject(i);
                    JSONArray classes = grade != null ? grade.optJSONArray("cates") : null;
                    if( classes!=null && classes.length()>0 ){
                        for( int k=0; k<classes.length(); k++ ){
                            JSONObject classItem = classes.optJSONObject(k);
                            try {
                                classItem.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CLASS);
                                if( k == 0 ) {
                                    classItem.put("gradeName", grade.optString("name"));
                                }
                                studentList.put(classItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            mergeCategoryList();
        } else {
            // Level 1 starts every list over and rebuilds the top rows; the level-2 path keeps
            // what level 1 left in the lists.
            if( !clear ) {
                listItems = new JSONArray();
                adminList = new JSONArray();
                teacherList = new JSONArray();
                studentList = new JSONArray();
                buildFunctionList();
            }
            if( dataList!=null && dataList.length()>0 ){
                for( int i=0; i<dataList.length(); i++ ){
                    JSONObject member = dataList.optJSONObject(i);
                    if( member != null ){
                        try {
                            member.put(CellHolder.CELL_TYPE, CellHolder.TYPE_MEMBER);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every member joins studentList; each one whose type is not 3 also goes
                        // into adminList as a separate copy (made through toString) flagged
                        // isAdmin, so the same person can appear in both sections with different
                        // tags.
                        if( clear ) {
                            studentList.put(member);
                            // append
                            if( member.optInt("member_type")!=3 ){
                                try {
                                    JSONObject adminCopy = new JSONObject(member.toString());
                                    adminCopy.put("isAdmin", true);
                                    adminList.put(adminCopy);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Level 1 files type-3 members as teachers, rewriting their type to 2,
                            // and every other member as an admin with isAdmin set.
                            if (member.optInt("member_type") == 3) {
                                try {
                                    member.put("member_type", 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                teacherList.put(member);
                            } else {
                                try {
                                    member.put("isAdmin", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                adminList.put(member);
                            }

                        }
                    }
                }
            }

            // Level 1 does not show anything yet: it sends stage 2, and headers and rows are added
            // only when that reply arrives.
            if( clear ){
                mergeCategoryList();
            } else {
                requestGroupData(2);
            }
        }
    }

    /**
     * Appends, in admin, teacher, student order, a header with a count and then the rows of each
     * non-empty list, after the identify rows already in listItems; appendJsonArray's result is
     * assigned back to listItems.
     */
    private void mergeCategoryList() {

        if (adminList.length() > 0) {
            JSONObject d = new JSONObject();
            try {
                d.put("category_name", getString(R.string.group_info_admin));
                d.put("category_num", adminList.length());
                d.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CATEGORY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listItems.put(d);
            listItems = DialogUtils.appendJsonArray(listItems, adminList);
        }

        if (teacherList.length() > 0) {
            JSONObject d = new JSONObject();
            try {
                d.put("category_name", getString(R.string.group_info_teacher));
                d.put("category_num", teacherList.length());
                d.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CATEGORY);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listItems.put(d);
            listItems = DialogUtils.appendJsonArray(listItems, teacherList);
        }

        if (studentList.length() > 0) {
            // The first row decides the count: for class rows the "num" values are summed, e.g. 30
            // and 28 give "58"; for member rows it is the number of rows.
            int memberType = studentList.optJSONObject(0).optInt(CellHolder.CELL_TYPE);
            JSONObject d = new JSONObject();
            try {
                d.put("category_name", getString(R.string.group_info_student));
                d.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CATEGORY);
                if( memberType == CellHolder.TYPE_CLASS ){
                    int classmember= 0;
                    for( int a=0; a<studentList.length(); a++ ) {
                        classmember += studentList.optJSONObject(a).optInt("num");
                    }
                    d.put("category_num", ""+classmember);
                } else {
                    d.put("category_num", "" + studentList.length());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            listItems.put(d);

            listItems = DialogUtils.appendJsonArray(listItems, studentList);
        }

        // The empty view shows when all three sections are empty, even if the identify rows are
        // present.
        if (adminList.length() == 0 && teacherList.length() == 0 && studentList.length() == 0) {
            ViewGroup noneView = (ViewGroup) View.inflate(this, R.layout.none_data, null);
            ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.group_info_no_member));
            listView.setNoneView(noneView);
            listView.setNoneViewVisibility(View.VISIBLE);
        } else {
            listView.setNoneViewVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        listView.setLoadComplete();
    }

    /**
     * For teaching groups: level 1 rebuilds the list and adds the teachers, flagged isAdmin, under
     * their header; level 2 adds the students. Rows go straight into listItems here instead of
     * through mergeCategoryList.
     */
    private void bindTeacherMembers(JSONArray dataList) {
        if( loadLevel==1 ) {
            listItems = new JSONArray();
            buildFunctionList();
        }
        if( dataList!=null && dataList.length()>0 ){
            if( loadLevel==1 )
                teacherList = new JSONArray();
            else
                studentList = new JSONArray();

            JSONObject cate = new JSONObject();
            try {
                cate.put("category_name", loadLevel==1?getString(R.string.group_info_class_teacher):getString(R.string.group_info_student));
                cate.put("category_num", dataList.length());
                cate.put(CellHolder.CELL_TYPE, CellHolder.TYPE_CATEGORY);
                listItems.put(cate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for( int k=0; k<dataList.length(); k++ ){
                JSONObject member = dataList.optJSONObject(k);
                if( member != null ){
                    try {
                        member.put(CellHolder.CELL_TYPE, CellHolder.TYPE_MEMBER); // TYPE_MEMBER
                        if( loadLevel == 1 )
                            member.put("isAdmin", true);
                        listItems.put(member);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if( loadLevel==1 )
                        teacherList.put(member);
                    else
                        studentList.put(member);

                }
            }
        }
        // Level 1 chains stage 2; only the level-2 reply updates the screen. The empty check
        // counts every row in listItems, identify rows included.
        if( loadLevel==1 ){
            requestGroupData(2);
        }else {
            if( listItems == null || listItems.length() == 0 ){
                ViewGroup noneView = (ViewGroup) View.inflate(this, R.layout.none_data, null);
                ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.group_info_no_member));
                listView.setNoneView(noneView);
                listView.setNoneViewVisibility(View.VISIBLE);
            } else {
                listView.setNoneViewVisibility(View.GONE);
            }
            listView.setLoadComplete();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * clear is true only at level 2 for groups other than type 1 (type 2 is handled above).
     * Example: type 1 at level 2 gives false (layers path), type 3 at level 2 gives true, any
     * group at level 1 gives false.
     */
    private void handleMembersResponse(JSONArray dataList) {
        if( groupType == 2 ){
            bindTeacherMembers(dataList);
        } else {
            bindMembers(dataList, loadLevel==2&&groupType==1?false:loadLevel==2);
        }
    }

    /**
     * The dialog is created on first use and reused afterwards; item 3 only dismisses it.
     */
    private void showPhotoDialog(){
        if( pictureDialog==null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int viewId) {
                    if (viewId == R.id.dialog_item1) {
                        openCamera();
                    } else if (viewId == R.id.dialog_item2) {
                        openGallery();
                    } else if (viewId == R.id.dialog_item3) {
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }
    /**
     * Camera shot with the crop engine; the result goes to handleSelectedMedia and a cancel does
     * nothing.
     */
    private void openCamera() {
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage()).setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .setCropEngine(new ImageCropEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> localMedia) {
                        handleSelectedMedia(localMedia);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }


    /**
     * Single-image pick from the system gallery with the crop engine; same handling as the camera.
     */
    private void openGallery() {
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofImage()).setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(new ImageCropEngine())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Runs on the UI thread because it starts the upload activity. Only the first item is used,
     * and a non-image item is dropped; the image is wrapped as media type 1.
     */
    private void handleSelectedMedia(final ArrayList<LocalMedia> result){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalMedia item = result.get(0);
                if (!PictureMimeType.isHasImage(item.getMimeType())) {
                    return;
                }
                mediaList = new ArrayList<>();
                MediaBean media = new MediaBean();
                media.setMediaType(1);
                media.setLocalMedia(item);
                mediaList.add(media);

                openUploadActivity();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upload screen returns the media list; the first file's URL is kept for display and
        // its upload path is sent as the new logo.
        if( resultCode==RESULT_OK && requestCode==Base64UploadActivity.REQUEST_CODE ) {
            mediaList = data.getParcelableArrayListExtra("mediaList");
            if( mediaList!=null && !mediaList.isEmpty()) {
                MediaBean file = mediaList.get(0);
                if (file != null) {
                    showLoading(DIALOG_LOADING);
                    logoUrl = file.getUrl();
                    final HashMap<String, Object> params = RequestParams.buildGroupsLogoParams(groupId, file.getUploadPath());
                    RequestParams.getInstance(GroupInfoActivity.this).startTask(params, GroupInfoActivity.this);
                }
            }
        }
    }

    /**
     * is_cut and data_key_name "src" are passed to the upload screen, whose result comes back in
     * onActivityResult under Base64UploadActivity.REQUEST_CODE.
     */
    private void openUploadActivity() {
        Intent it = new Intent(context, Base64UploadActivity.class);
        it.putExtra("mediaList", mediaList);
        it.putExtra("is_cut", true);
        it.putExtra("data_key_name", "src");
        startActivityForResult(it, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }
    /*add message button*/
    public void onBtnMsgClick(View v) {
        Intent it = new Intent(this, AddNewMessageActivity.class);
        it.putExtra("groups_id", groupInfo.optInt("id"));
        it.putExtra("type", groupType);
        it.putExtra("title", groupInfo.optString("name_zh"));
        for(int i=0; i< 4; i++){
            if(isIdentifyEnabled(i)){
                it.putExtra("identifyIndex", i);
                break;
            }
        }
        startActivity(it);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        // The field's initial value of 1 is replaced here.
        userType8 = getIntent().getIntExtra("userType",0);
        try {
            // If the "js" extra cannot be parsed, onCreate returns with only the layout set: no
            // list, no header and no requests.
            groupInfo = new JSONObject(getIntent().getStringExtra("js"));
            groupId = groupInfo.optString("id");
            System.out.println("===js "+groupInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        groupType = groupInfo.optInt("type");
        System.out.println("===mGroupType "+groupType);

        // Must run before initViews, which binds the adapter to listItems. The level-1 response
        // rebuilds the list anyway. The refresh asks for level 1 (onRefresh).
        buildFunctionList();
        initViews();
        listView.startRefresh();
    }

    @Override
    protected void onDestroy() {
        // Passes this activity to the application's removeActivity.
        super.onDestroy();
        ((CalberioApp)getApplication()).removeActivity(this);
    }
}

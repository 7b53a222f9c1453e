/*
 * Shows a user's diary as a scrolling list of days, with a profile header and a footer, and lets
 * the user change the day's mood, the diary background and the avatar. onCreate inflates the
 * views, builds an adapter over diaryRules and starts the first getDiaryList request. Every
 * request result comes back through onResult2, which replaces or extends diaryRules or patches
 * single days and then refreshes the adapter. EventBus messages handled in onEventMainThread
 * rebind the header or reload the list. Picture changes run from showPictureDialog through
 * PictureSelector and Base64UploadActivity, then into onActivityResult, which sends the upload
 * request chosen by isBgView.
 */
package com.calberio.ai.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.FunctionFragment;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.DiaryRule;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.CropEngine;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.widget.MoodDialog;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.AwardDialog;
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
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FinishDialog;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryFragment extends BaseFragment {
    /**
     * Holds the views of one recycled list row: the three fixed cells in the bottom strip and the
     * absolutely placed content cells in layout_content.
     */
    class DiaryCellHolder extends BaseCellHolder{
        public DiaryCellHolder(Context context, int res) {
            super(context, res);
        }
        public DiaryCellHolder(Context context, View view) {
            super(context, view);
        }
        /**
         * Date, weather and mood cells, in that order. getView creates them once when it inflates
         * a new row, and bindData rebinds them on every reuse.
         */
        View[] cellViews = new View[3];
        /**
         * s is the row's adapter position. The click rules below are applied in order, and later
         * checks override earlier ones. For example, at position 0 with moodedit "2" and an empty
         * moodid, canEdit is first cleared by the "2" check and then set again by the empty-moodid
         * check. optString returns "" when a key is missing.
         */
        public void bindData(JSONObject obj, int s){
          DiaryCellFactory.bindDateCell(
                        activity,obj.optString("date"),cellViews[0]);
          DiaryCellFactory.bindWeatherCell(
                        activity,obj.optJSONObject("weather"), cellViews[1]);
          DiaryCellFactory.bindMoodCell(activity,obj, cellViews[2]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              boolean canEdit = false;
              System.out.println("=====s="+s+",obj>"+obj);
              if(s==0 && (!obj.has("moodid")) && RequestParams.getInstance(activity).getUserType() == 3){
                canEdit = true;
              }
              if(s ==0 && RequestParams.getInstance(activity).getUserType() == 2){
                canEdit = true;
              }
                if(obj.optString("moodedit").equalsIgnoreCase("1")){
                    canEdit = true;
                } else if(obj.optString("moodedit").equalsIgnoreCase("2")){
                  canEdit = false;
                }
                if(s== 0 && obj.optString("moodid").equalsIgnoreCase("")){
                  canEdit = true;
                }
                // the mood can only be changed on the first (latest) day
                if(s == 0 && canEdit){
                  // The chosen mood id is kept in the fragment's moodId field. The
                  // TaskType_DiaryMoodAdd branch of onResult2 later writes it into
                  // diaryRules.get(0), which matches the position-0 rule used here.
                  MoodDialog moodDialog = new MoodDialog(activity);
                  moodDialog.show();
                  moodDialog.setMoodListener(new MoodDialog.MoodListener() {
                    @Override
                    public void onMoodSelected(String moodId, String emotionId, Drawable drawable) {
                      DiaryFragment.this.moodId = moodId;
                      ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING);
                      RequestParams.getInstance(activity).startTask(RequestParams.addDiaryMood(moodId, RequestParams.getInstance(activity).getUserId()+""), DiaryFragment.this);
                    }
                  });
                }
            }
          });
        }
        /**
         * Places one cell inside the row's FrameLayout at info.x/info.y with size
         * info.width×info.height. Real cells come from the rule's content list (isContent true).
         * An empty jsObj gets an empty placeholder cell, and filler positions get a white cell.
         */
        public void addContentItem(DiaryRule.ItemInfo info,boolean isContent){
         FrameLayout layout_content = (FrameLayout)((ViewGroup)cellView).findViewById(R.id.layout_content);
          FrameLayout.LayoutParams lp_content = new FrameLayout.LayoutParams(info.width,info.height);
          lp_content.leftMargin = info.x;
          lp_content.topMargin = info.y;
          View itemView = null;
          if(isContent){
            if(info.jsObj.keys().hasNext()){
              itemView = DiaryCellFactory.createCell(activity,info.jsObj);
              // cell_type 12 always opens the diary detail screen for its diary_id. Every other
              // type is routed by the switch in the listener below.
              if(info.jsObj.optInt("cell_type") == 12){
                itemView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Intent intent = new Intent(activity, DiaryDetailActivity.class);
                    intent.putExtra("id", info.jsObj.optString("diary_id"));
                    startActivity(intent);
                  }
                });
              } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Intent intent = null;
                    switch (info.jsObj.optInt("cell_type")){
                      // Types 5 and 8–10 show a dialog and return early, so the shared
                      // startActivity call is reached only with an intent that a case or the
                      // default branch has set.
                      case 5:
                        AwardDialog dlg = new AwardDialog(activity, R.layout.dialog_award_parent, info.jsObj);
                        dlg.showCentered();
                        dlg.setOptionListener(new AwardDialog.OnOptionListener() {
                          @Override
                          public void onClick(String to) {
                            ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING);
                            // The award dialog's option arrives as a string and is parsed with
                            // Integer.parseInt before it is sent with the current user's userid.
                            RequestParams.getInstance(activity).startTask(RequestParams.sendAward(RequestParams.getInstance(activity).getCurrentUser().optString("userid"), Integer.parseInt(to)), DiaryFragment.this);
                          }
                        });
                        return;
                      case 4:
                        intent = new Intent(activity, AddNewActivity.class);
                        break;
                      case 6:
                        intent = new Intent(activity, AddNewActivity.class);
                        intent.putExtra("categoryId","1");
                        intent.putExtra("questionId",info.jsObj.optString("question_id"));
                        intent.putExtra("questionName",info.jsObj.optString("mtitle"));
                        break;
                      case 7:
                        intent = new Intent(activity, AddNewActivity.class);
                        intent.putExtra("questionId",info.jsObj.optString("question_id"));
                        intent.putExtra("questionName",info.jsObj.optString("mtitle"));
                        break;
                      case 8:
                      case 9:
                      case 10:
                        new AwardDialog(activity, R.layout.dialog_award,info.jsObj.optString("stitle"), info.jsObj.optString("mtitle")).showCentered();
                        return;
                      default:
                        intent = new Intent(activity, DiaryDetailActivity.class);
                        intent.putExtra("id", info.jsObj.optString("diary_id"));
                    }
                    startActivity(intent);
                  }
                });
              }
            }else {
              itemView = DiaryCellFactory.createEmptyCell(activity);
            }
          } else {
            itemView = DiaryCellFactory.createWhiteCell(activity);
          }
          // Cells are only added here. getView clears layout_content before it calls this for a
          // row, so recycled rows do not pile up old cells.
          layout_content.addView(itemView,lp_content);
        }


    }
    /**
     * Optional list header that prompts the user to pair with a parent. It is added and removed by
     * setRelateVisible.
     */
    View relateView;
    /**
     * Any existing relate header is removed first, so repeated VISIBLE calls leave only one. GONE
     * only removes it. The header is 265dp tall, and its cross button calls back here with GONE.
     */
    public void setRelateVisible(int visble){
        if(relateView!=null){
           listView.removeHeaderView(relateView);
        }
        if(visble == View.VISIBLE){
          relateView =  View.inflate(activity,R.layout.cell_diary_relate,null);
          relateView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity,265)));
          listView.addHeaderView(relateView);
          relateView.findViewById(R.id.btn_relate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(activity, BlankActivity.class);
              intent.putExtra("type", BlankActivity.PAIR_PARENT);
              startActivity(intent);
            }
          });
          relateView.findViewById(R.id.btn_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              setRelateVisible(View.GONE);
            }
          });
        }
    }

    View topView;
    FullListView listView;
    BaseAdapter adapter;
    /**
     * One DiaryRule per day. Index 0 is the latest day, and the last index is the oldest loaded
     * day, which serves as the load-more cursor. The list can be set to null by the refresh events
     * in onEventMainThread, so the adapter's getCount checks for null.
     */
    ArrayList<DiaryRule> diaryRules = new ArrayList<>( );
    View headerView,footerView;
    /**
     * All views are built here rather than in onCreateView, and rootView is assigned directly.
     * headerView, footerView, topView and monthNames must exist before bindHeader and the adapter
     * use them, which is why bindHeader comes after they are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_diary, null);
        topView = rootView.findViewById(R.id.layout_top_time);
        listView = (FullListView)rootView.findViewById(R.id.list);

        headerView = View.inflate(activity, R.layout.listhead_diary, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity,250)));
        listView.addHeaderView(headerView);

      listView.setReadmoreText(getString(R.string.refresh_more));
      listView.setReadmoreResource(R.drawable.refresh_animation_list);

        footerView = View.inflate(activity, R.layout.listfoot_diary, null);
      monthNames = getResources().getStringArray(R.array.months);

      bindHeader();

      // The footer is handed to FullListView as its finish layout, not added as an ordinary list
      // footer.
      listView.setFinishLayout(footerView);
      adapter = new BaseAdapter() {
        @Override
        public int getCount() {
          if(diaryRules == null) return 0;
          return diaryRules.size();
        }

        @Override
        public Object getItem(int position) {
          return null;
        }

        @Override
        public long getItemId(int position) {
          return 0;
        }

        // A row is built once per new view, and after that only its content is rebound. Month or
        // year separator views added on earlier binds are removed and re-added as needed. The
        // holder is read back with view.getTag(), so that tag must hold the DiaryCellHolder
        // created when the row was inflated.
        @Override
        public View getView(int position, View view, ViewGroup parentView) {
          DiaryRule rule = diaryRules.get(position);
          final JSONObject obj = rule.getDayInfo();
          if(view == null){
            view = View.inflate(activity,R.layout.listcell_diary,null);
            DiaryCellHolder holder = new DiaryCellHolder(activity,view);
            ViewGroup bottom = (LinearLayout)view.findViewById(R.id.layout_bottom);
            holder.cellViews[0] = DiaryCellFactory.bindDateCell(
                    activity,obj.optString("date"), null);
            // The three bottom cells are squares with the rule's normal item size, separated by
            // its item margin.
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
            lp3.rightMargin = rule.getItemMargin();
            bottom.addView(holder.cellViews[0],lp3);

            holder.cellViews[1] = DiaryCellFactory.bindWeatherCell(
                   activity,obj.optJSONObject("weather"), null);
            lp3 = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
            lp3.rightMargin = rule.getItemMargin();
            bottom.addView(holder.cellViews[1],lp3);
            holder.cellViews[2] = DiaryCellFactory.bindMoodCell(activity, obj, null);
            lp3 = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
            lp3.rightMargin = rule.getItemMargin();
            bottom.addView(holder.cellViews[2],lp3);
          }
          // The divider under the last row is hidden. The separator code below may also hide it
          // for rows that start a month or year block.
          if(position == diaryRules.size()-1){
            view.findViewById(R.id.line).setVisibility(View.GONE);
          } else {
            view.findViewById(R.id.line).setVisibility(View.VISIBLE);
          }
          ViewGroup parent = (ViewGroup)view;

          // Recycled rows may still carry a month line (id 1231) or year lines (id 1232) from an
          // earlier position. A loop is used for 1232 because one bind can add several year lines.
          parent.removeView(view.findViewById(1231));
          View staleSeparator;
          while ((staleSeparator = view.findViewById(1232)) != null) {
            parent.removeView(staleSeparator);
          }

          // Compares this row's date with the next, older row. For example, a row in month 05
          // followed by one in month 04 of the same year gets a month_line labelled monthNames[4]
          // and that year. The last row has no next row and never gets a separator.
          if(obj.has("date")&&(position<getCount()-1)){
            String date1 = obj.optString("date");
            final String[] splits1 =date1.split("-");
            JSONObject obj2 = diaryRules.get(position+1).getDayInfo();
            String date2 = obj2.optString("date");
            final String[] splits2 =date2.split("-");
            if(splits1[0].equalsIgnoreCase(splits2[0])) {
              if (!splits1[1].equalsIgnoreCase(splits2[1])) {
              LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity, 50));
              View v1 = View.inflate(activity, R.layout.month_line, null);
              v1.setId(1231);
              parent.addView(v1, lp);
              ((TextView) v1.findViewById(R.id.text_month)).setText(monthNames[Integer.parseInt(splits1[1]) - 1]);
              ((TextView) v1.findViewById(R.id.text_year)).setText(splits1[0]);
              view.findViewById(R.id.line).setVisibility(View.GONE);
            }
            }else {
              JSONArray schools = RequestParams.getInstance(activity).getExtraArray();
              if (schools != null){
                for (int arrayIdx = 0; arrayIdx < schools.length(); arrayIdx++) {
                  JSONObject school = schools.optJSONObject(arrayIdx);
                  final String[] months =school.optString("date").split("-");
                  if(months[0].equalsIgnoreCase(splits1[0])){
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity, 70));
                    View newView = View.inflate(activity, R.layout.year_line, null);
                    newView.setId(1232);
                    parent.addView(newView, lp);
                    view.findViewById(R.id.line).setVisibility(View.GONE);
                    ((TextView)newView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.date_ym),months[0],months[1]));
                    ((TextView)newView.findViewById(R.id.text_school)).setText(getString(R.string.study)+
                            school.optString("name")+school.optString("class_name"));
                  }
                }
              }
            }
          }
          // Content cells are rebuilt on every bind: all real cells first, then the filler cells
          // from getInvalibList.
          DiaryCellHolder holder = (DiaryCellHolder)view.getTag();
          holder.bindData(obj, position);
          FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.layout_content);
          frameLayout.removeAllViews();
          for (DiaryRule.ItemInfo info : rule.getContentList()) {
            holder.addContentItem(info,true);
          }
          for (DiaryRule.ItemInfo info : rule.getInvalibList()) {
            holder.addContentItem(info,false);
          }
          return view;
        }
      };
      listView.setAdapter(adapter);

      listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the list from the first page. Load more sends the oldest
                // loaded date as the cursor and appends the results in onResult2.
                loadDiaryList();
            }

            @Override
            public void onLoadMore() {
                if(diaryRules != null && diaryRules.size() >0) {
                    RequestParams.getInstance(activity).startTask(RequestParams.getDiaryList(diaryRules.get(diaryRules.size() - 1).getDayInfo().optString("date"), RequestParams.getInstance(activity).getUserId() + ""), DiaryFragment.this);
                }
            }

            @Override
            public void onStateChanged(int state) {
                // State 3 shows the floating date bar and updates it. State 5 only updates it.
                // State 4 hides it, and every other state is ignored.
                switch (state){
                    case 3:
                        topView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        topView.setVisibility(View.GONE);
                        return;
                    case 5:
                        break;
                    default:
                        return;
                }
                  if(diaryRules == null || diaryRules.size() ==0){
                    return;
                  }
                  // Header rows are subtracted so that the index points into diaryRules. While the
                  // header is still on screen the value is negative and is clamped to the first
                  // day.
                  int from = listView.getPrototype().getFirstVisiblePosition()-listView.getPrototype().getHeaderViewsCount();
                  if(from < 0){
                      from = 0;
                  }
                  JSONObject obj = diaryRules.get(from).getDayInfo();
                  boolean chinese = RequestParams.isChineseLocale(activity);
                  if(chinese){
                      // In the Chinese locale any text after a space is dropped, and the date is
                      // split into year, month and day for the R.string.date pattern. Other
                      // locales reformat yyyy-MM-dd into MMM-dd-yyyy.
                      String[] datesString = obj.optString("date").split(" ");
                      String[] splits =datesString[0].split("-");
                      ((TextView)topView.findViewById(R.id.text_date)).setText(String.format(activity.getString(R.string.date), splits[0], splits[1], splits[2]));
                  }else {
                    String date1 = obj.optString("date");
                    String resultDate = DialogUtils.formatDate(date1,"yyyy-MM-dd","MMM-dd-yyyy");
                    ((TextView)topView.findViewById(R.id.text_date)).setText(resultDate);
                  }
            }
        });
        loadDiaryList();
      JSONObject studentObj = RequestParams.getInstance(activity).getCurrentUser();
      // The relate header is offered only to user type 2 when school_status is 1 and parent_num is
      // 0.
      if(studentObj.optInt("school_status") == 1  && studentObj.optInt("parent_num" ) == 0 && RequestParams.getInstance(activity).getUserType() == 2)
      {
        setRelateVisible(View.VISIBLE);
      }
        headerView.findViewById(R.id.btn_relate).setVisibility(View.GONE);
      TipsDetailPopUpActivity.showTips(activity,"Daily");
    }

    @Override
    public void onEventMainThread(EventMessage type) {
        super.onEventMainThread(type);
        switch (type.type){
          case Event_Update_Avater:
            bindHeader();
            break;
          case Event_BecomeMainParent:
          case Event_LostMainParent:
            bindHeader();
            break;
            case Event_Update_Diary:
            case Event_Add_Diary:
                // A FunctionFragment or MainActivity class object as event data means a full
                // refresh. The list is cleared so the adapter shows nothing until loadDiaryList's
                // result replaces it.
                if(type.data == FunctionFragment.class||type.data == MainActivity.class){
                    diaryRules = null;
                    adapter.notifyDataSetChanged();
                    loadDiaryList();
                    return;
                }
                if( type.data!= null && diaryRules!=null && diaryRules.size()>0 && type.data instanceof JSONObject){
                    JSONObject obj = (JSONObject)type.data;
                    boolean flag = false;
                    for (int i = 0; i < diaryRules.size(); i++) {
                        DiaryRule diaryRule = diaryRules.get(i);
                        // Only the first entry of the event's dates array is matched against the
                        // loaded days. The loop stops at the first day with the same date.
                        JSONObject week = obj.optJSONArray("dates").optJSONObject(0);
                        if(diaryRule.getDayInfo().optString("date").equalsIgnoreCase(week.optString("date"))){
                            flag = true;
                            diaryRule.updateCellData(week);
                            break;
                        }
                    }
                    if(flag){
                        adapter.notifyDataSetChanged();
                      // For add events from users whose type is not 1, a finish dialog is shown
                      // and closed after 2000 ms, unless the activity has gone away by then. A
                      // matched update is followed by a full reload in either case.
                      if(RequestParams.getInstance(activity).getUserType() != 1 && type.type == EventType.Event_Add_Diary){
                        final FinishDialog dlg = new FinishDialog(activity, R.layout.dialog_diary_finish);
                        dlg.showDialog();
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            if(activity != null && !activity.isFinishing()){
                              dlg.cancel();
                            }
                          }
                        },2000);
                      }
                      loadDiaryList();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * resetList runs before the request. A null date asks for the first page, and the result
     * arrives in onResult2 as TaskType_DiaryList.
     */
    public void loadDiaryList(){
        listView.resetList();
        RequestParams.getInstance(activity).startTask(RequestParams.getDiaryList(null, RequestParams.getInstance(activity).getUserId()+""), this);
    }

    /**
     * True when the first (latest) day reports a count of 30 or more. A null list returns false.
     * An empty list makes get(0) throw, which the catch turns into false.
     */
    public boolean isDiaryCountFull(){
        ArrayList<DiaryRule> rules = diaryRules;
        if(rules == null){
            return false;
        }
        try {
            if(rules.get(0).getCount() >= 30){
                return true;
            }
        }catch (Exception e){}
        return false;
    }

    String[] monthNames;
    /**
     * Records whether the picture flow was started from the background image (true) or the avatar
     * (false). openCamera and openGallery read it to pick the crop engine, and onActivityResult
     * reads it to pick the request.
     */
    boolean isBgView;
    /**
     * Fills the header, the floating name bar and the footer from the cached current user. It runs
     * again on avatar and parent events, so listeners are replaced rather than added on each call.
     */
    public void bindHeader(){
        JSONObject user = RequestParams.getInstance(activity).getCurrentUser();
      ImageView bg = (ImageView)headerView.findViewById(R.id.bg_image);
      // An empty diary_bg shows the bundled default background. Otherwise the URL is loaded, with
      // the default used as placeholder and error image.
      if(!user.optString("diary_bg").equalsIgnoreCase(""))
        ImageLoader2.loadWithPlaceholder(user.optString("diary_bg"),bg,R.drawable.bg_student,
                  R.drawable.bg_student);
      else
        bg.setImageResource(R.drawable.bg_student);

        bg.findViewById(R.id.bg_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Users of type 1 cannot change the background or avatar. For the avatar,
              // canModifyPhoto must also allow it, or a tip is shown instead.
              if(RequestParams.getInstance(activity).getUserType() != 1) {
                showPictureDialog();
                isBgView = true;
              }
            }
        });
        ImageView image_avatar = (ImageView)headerView.findViewById(R.id.image_avatar);
        ImageLoader2.loadImage(user.optString("head_img"),image_avatar,ImageLoader2.STYLE_HEAD);
        image_avatar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(RequestParams.getInstance(activity).getUserType() != 1) {
              if(RequestParams.getInstance(activity).canModifyPhoto()){
                showPictureDialog();
                isBgView = false;
              }else {
                showMessage(getString(R.string.account_modify_photo_tip));
              }
            }
          }
        });
        TextView typeText = (TextView)headerView.findViewById(R.id.user_type);
        String type = "";
        // Type 3 users are labelled main parent when ismaster is "1" and parent otherwise, on a
        // purple badge. All other users are labelled student on a teal badge. The same label is
        // appended to the name in the top bar.
        if(RequestParams.getInstance(activity).getUserType() == 3){
          if(user.optString("ismaster").equalsIgnoreCase("1")){
            type = getString(R.string.user_type_main_parent);
          } else
            type = getString(R.string.user_type_parent);
           typeText.setText(type);
          typeText.setBackground(DrawableUtils.getRoundRectDrawable(activity, Color.parseColor("#B363AB"), 3));
        } else{
          type = getString(R.string.user_type_student);
          typeText.setText(type);
          typeText.setBackground(DrawableUtils.getRoundRectDrawable(activity, Color.parseColor("#00B8C0"), 3));
        }
        String name = user.optString("name");
      String level = user.optString("level");
        ((TextView)headerView.findViewById(R.id.text_level)).setText("Lv." + level);
        ((TextView)headerView.findViewById(R.id.text_name)).setText(name);
        ((TextView)topView.findViewById(R.id.text_name)).setText(name+"("+type+")");
        ((TextView)headerView.findViewById(R.id.text_class)).setText(user.optString("class_shortname"));
      ImageLoader2.loadImage(user.optString("head_img"),image_avatar,ImageLoader2.STYLE_HEAD);
        ImageLoader2.loadImage(user.optString("head_img"), ((ImageView)footerView.findViewById(R.id.image_avatar)), ImageLoader2.STYLE_HEAD);
      // The birthday is shown only when it splits into at least three dash-separated parts.
      String[] splits = user.optString("birthday").split("-");
      if(splits.length > 2)
          ((TextView)footerView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.birthday), splits[0], splits[1], splits[2]));
    }
    /**
     * Path of the last uploaded background. It is kept until the TaskType_DiaryUpdateBg result
     * writes it into the cached user info.
     */
    String bgImagePath;//用于修改背景图
    String moodId;
    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        if(activity == null){
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if(obj != null && obj instanceof Error) {
            showMessage(((Error) obj).getMessage());
            listView.finishRefresh();
            return;
        }
        switch (type){
            case TaskType_DiaryList:{
                if((BaseActivity)activity!=null) ((BaseActivity)activity).removeDialog(BaseActivity.DIALOG_LOADING);
                if(obj instanceof ArrayList){
                    ArrayList<DiaryRule> arr = (ArrayList<DiaryRule>)obj;
                    // A null list or list state 101 means the response replaces the data and
                    // load-more is turned back on. Otherwise the page is appended, and an empty
                    // page turns load-more off.
                    if(diaryRules ==null || listView.getCurrentState()==101 ){
                        diaryRules = arr;
                        listView.setRemoreable(true);
                    }else {
                        if(arr == null || arr.size()==0){
                            listView.setRemoreable(false);
                        }else {
                            diaryRules.addAll(arr);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }break;
            // The profile change is shown by posting Event_Update_Avater, which makes
            // onEventMainThread call bindHeader.
            case TaskType_UserModify:
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                return;
            case TaskType_DiaryWeekScore:{
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                boolean changed = false;
                if(obj instanceof JSONObject){
                    JSONObject obj1 = (JSONObject)obj;
                    // Unlike the event path, every date in the response is matched against every
                    // loaded day, so several days can be updated at once. The finish dialog
                    // appears only if at least one day matched.
                    for (DiaryRule diaryRule:diaryRules){
                        for (int i = 0; i < obj1.optJSONArray("dates").length(); i++) {
                            JSONObject week = obj1.optJSONArray("dates").optJSONObject(i);
                            if(diaryRule.getDayInfo().optString("date").equalsIgnoreCase(week.optString("date"))){
                                changed = true;
                                diaryRule.updateCellData(week);
                            }
                        }
                    }
                    if(changed){
                        adapter.notifyDataSetChanged();
                      final FinishDialog dlg = new FinishDialog(activity, R.layout.dialog_diary_finish);
                      dlg.showDialog();
                      Handler mHandler = new Handler();
                      mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                          dlg.cancel();
                        }
                      },2000);
                    }
                }
            }break;
            // The new background path is written into the cached user info for the student whose
            // userid matches the current user. The info is then saved and an avatar event is
            // posted, so bindHeader loads the new background.
            case TaskType_DiaryUpdateBg:{
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                String uid = RequestParams.getInstance(activity).getUserId();
                JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
                JSONArray students = userInfo.optJSONArray("students");
                if(students != null && students.length()>0){
                    for (int i = 0; i < students.length(); i++) {
                        JSONObject user = students.optJSONObject(i);
                        try {
                            if(user.optString("userid").equalsIgnoreCase(uid))user.put("diary_bg",bgImagePath);
                        }catch (Exception e){}
                    }
                }
                RequestParams.getInstance(activity).setUserInfo(userInfo);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                return;
            }
            // Writes the mood chosen in the dialog into the latest day's data, so the next bind
            // shows it. It relies on the mood having been set on row 0, as bindData enforces.
            case TaskType_DiaryMoodAdd:{
                DiaryRule diaryRule = diaryRules.get(0);
                JSONObject week = diaryRule.getDayInfo();
                try {
                    week.put("moodid", moodId);
                }catch (JSONException je){je.printStackTrace();}
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                adapter.notifyDataSetChanged();
                return;
            }
            default:
                break;
        }
        listView.finishRefresh();
    }

    private PictureDialog pictureDialog;

    /**
     * Only the first selected item is used, and non-image media is ignored. It is wrapped as a
     * type-1 MediaBean and passed to the upload screen.
     */
    private void onPictureSelected(ArrayList<LocalMedia> result){
        LocalMedia  media = result.get(0);
        if(!PictureMimeType.isHasImage(media.getMimeType()))return;
        mediaBeans=new ArrayList<>();
        MediaBean mediaBean = new MediaBean();
        mediaBean.setType(1);
        mediaBean.setLocalMedia(media);
        mediaBeans.add(mediaBean);
        startUpload();
    }

    /**
     * The bitmap is compressed as JPEG at quality 100 and Base64-encoded with flag 0 (DEFAULT). It
     * is sent with a file name built from the current time in milliseconds. If starting the
     * request throws, the loading dialog is removed.
     */
    private void uploadBitmap(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        try {
            updateActivityState(BaseActivity.DIALOG_LOADING);
            RequestParams.getInstance(activity).startTask(RequestParams.uploadImage(DialogUtils.encodeString(Base64.encodeToString(bytes, 0)), new Date().getTime() + ".jpg"), this);
        }catch (Exception e){
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    private void openCamera(){
        // Background pictures use ImageCropEngine and avatars use CropEngine, chosen from isBgView
        // as it stood when the dialog item was picked.
        PictureSelector.create(DiaryFragment.this)
            .openCamera(SelectMimeType.ofImage())
            .setLanguage(PictureSelectorHelper.getLanguage(activity))
                .setCropEngine(isBgView ? new ImageCropEngine():new CropEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>(){
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        onPictureSelected(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });

    }

    Uri bgUri;
    private void openGallery(){
        // Opens the system gallery in single-selection mode with the same crop choice as the
        // camera path. Both paths end in onPictureSelected.
        PictureSelector.create(activity)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(isBgView ? new ImageCropEngine():new CropEngine())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        onPictureSelected(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void showPictureDialog(){
        // The dialog is created once and reused. Item 1 opens the camera, item 2 the gallery, and
        // item 3 dismisses it.
        if(pictureDialog==null){
            pictureDialog=new PictureDialog(activity);
            pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int res) {
                    if(res == R.id.dialog_item1){
                        openCamera();
                    } else if(res == R.id.dialog_item2){
                        openGallery();
                    } else if (res == R.id.dialog_item3){
                        pictureDialog.dismiss();
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Base64UploadActivity receives the media list, the key name "src" and the is_cut flag. It
     * returns its result to onActivityResult under its REQUEST_CODE.
     */
    private void startUpload(){
        Intent intent=new Intent(activity,Base64UploadActivity.class);
        intent.putExtra("mediaList",mediaBeans);
        intent.putExtra("data_key_name","src");
        intent.putExtra("is_cut",true);
        startActivityForResult(intent,Base64UploadActivity.REQUEST_CODE);
        activity.overridePendingTransition(R.anim.activity_open_alpha,R.anim.activity_close_alpha);
    }

    ArrayList<MediaBean> mediaBeans;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK && requestCode==Base64UploadActivity.REQUEST_CODE){
            mediaBeans = data.getParcelableArrayListExtra("mediaList");
            boolean has= mediaBeans!=null && !mediaBeans.isEmpty();
            if(has) {
                MediaBean bean=mediaBeans.get(0);
                if(bean!=null){
                    // Background uploads send updateDiaryBg for the current user and keep the
                    // local path in bgImagePath. Avatar uploads send modifyUser, which passes the
                    // user id only for type 3 users and null otherwise.
                    if(isBgView){
                        String uid = RequestParams.getInstance(activity).getUserId()+"";
                        bgImagePath = bean.getPath();
                        System.out.println("bgView==="+bgImagePath);
                        updateActivityState(BaseActivity.DIALOG_LOADING);
                        RequestParams.getInstance(activity).startTask(RequestParams.updateDiaryBg(uid, bean.getSrc()), this);
                    }else {
                        String uidParam = null;
                        if(RequestParams.getInstance(activity).getUserType()==3){
                            uidParam = RequestParams.getInstance(activity).getUserId()+"";
                        }
                        updateActivityState(BaseActivity.DIALOG_LOADING);
                        RequestParams.getInstance(activity).startTask(RequestParams.modifyUser(uidParam,null,null,  0,null,null, null, null, null, bean.getSrc()), this);
                    }
                }
            }
        }

    }

}

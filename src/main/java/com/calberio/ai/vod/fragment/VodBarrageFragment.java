/*
 * Lists a video's barrage comments in a paged, pull-to-refresh list. Users can switch the sort
 * order, toggle a filter, reply to an item, delete it, or send an understand value for it. Each
 * action starts a request through RequestParams with this fragment as the callback. onResult2 then
 * updates the list by task type: it appends pages, removes the deleted item, adds a reply to its
 * parent, or reloads from page one. The pending reply and delete ids are kept in fields between
 * the request and its response, so the response can find the right row.
 */
package com.calberio.ai.vod.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.vod.adapter.BarrageReplyAdapter;
import com.calberio.ai.vod.dialog.ReplyDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodBarrageFragment extends BaseFragment implements SuperPlayerActivity.SoftKeyboardListener {

    private ReplyDialog answerDialog;
    private ImageView switchImage;
    private TextView speakSortTv, vodTimeSortTv, emptyTv;
    private YCRefreshView refreshView;
    private BarrageReplyAdapter barrageAdapter;
    private String videoId;
    /**
     * Each field holds only the latest id. A second reply or delete sent before the first reply
     * arrives overwrites it, and the first response is then matched against the newer id.
     */
    private String replyBarrageId,deleteBarrageId;
    private int sortType = 1;// 1-发言时间排序 2-视频时间排序
    /**
     * filterType moves between 1 and 2 and starts at 2, which toggleSwitch shows as the "on"
     * image. pageNum is the next page to fetch.
     */
    private int pageSize = 10, pageNum = 1, filterType = 2;
    /**
     * showMine is read once in initView, so setShowMine only takes effect if it is called before
     * onCreate.
     */
    private boolean showMine;

    /**
     * createUserId is handed to the adapter in initView. The id is read back in onCreate without a
     * null check, so this factory has to be used.
     */
    public static VodBarrageFragment newInstance(String id, String createUserId) {
        VodBarrageFragment f = new VodBarrageFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("createUserId", createUserId);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_raisehand, null);
        videoId = getArguments().getString("id");
        initView();
        refreshList();
    }

    private void fetchBarrageList() {
        // Sort, page size, page number and filter are all read from the fields at call time, so a
        // field must be set before calling this to change the request.
        HashMap<String, Object> params = RequestParams.buildBarrageListParams(videoId, sortType, pageSize, pageNum, filterType);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * The id is stored before the request starts so the delete response can find the row to
     * remove.
     */
    private void deleteBarrage(String id) {
        this.deleteBarrageId = id;
        HashMap<String, Object> params = RequestParams.buildDeleteBarrageParams(id);
        RequestParams.getInstance(activity).startTask(params, this);
    }


    private void replyBarrage(String id, String content) {
        this.replyBarrageId = id;
        HashMap<String, Object> params = RequestParams.buildReplyBarrageParams(id, content);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * This is called when an item's understand value changes. Its response is handled as the
     * send-barrage task, which reloads page one.
     */
    private void sendBarrage(String id, String understand) {
        HashMap<String, Object> params = RequestParams.buildVideoUnderstandParams(id, understand);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void refreshList() {
        refreshView.setRefreshing(true);
        pageNum = 1;
        fetchBarrageList();
    }

    private void toggleSwitch() {
        // Each click flips between the two values, 1 to 2 or 2 to 1, and sets the matching image.
        // The list then reloads from page one with the new filter.
        filterType = filterType == 1 ? 2 : 1;
        if (1 == filterType) {
            switchImage.setImageResource(R.drawable.bg_vod_switch_off);
        } else {
            switchImage.setImageResource(R.drawable.bg_vod_switch_on);
        }
        refreshList();
    }

    private void updateSortTabs() {

        // The chosen tab is shown black at 15dp and the other grey at 14dp. The list reloads even
        // when the tab that is already chosen is clicked again.
        if (sortType == 1) {
            speakSortTv.setTextColor(Color.parseColor("#000000"));
            speakSortTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
            vodTimeSortTv.setTextColor(Color.parseColor("#646464"));
            vodTimeSortTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        } else {
            speakSortTv.setTextColor(Color.parseColor("#646464"));
            speakSortTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            vodTimeSortTv.setTextColor(Color.parseColor("#000000"));
            vodTimeSortTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
        }
        refreshList();
    }

    private void initView() {
        emptyTv = (TextView) rootView.findViewById(R.id.null_tv);
        //初始化顶部两个tab
        speakSortTv = (TextView) rootView.findViewById(R.id.speak_sort_tv);
        speakSortTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 1;
                updateSortTabs();
            }
        });
        vodTimeSortTv = (TextView) rootView.findViewById(R.id.vodtime_sort_tv);
        vodTimeSortTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 2;
                updateSortTabs();
            }
        });
        //初始化开关
        switchImage = (ImageView) rootView.findViewById(R.id.isme_image);
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSwitch();
            }
        });

        refreshView = (YCRefreshView) rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        // setReplyEnabled gets showMine as it stands at this point. Later changes to the field do
        // not reach the adapter.
        barrageAdapter = new BarrageReplyAdapter(activity, getArguments().getString("createUserId"));
        barrageAdapter.setReplyEnabled(showMine);
        barrageAdapter.setListener(new BarrageReplyAdapter.ReplyActionListener() {
            @Override
            public void onReply(String id,String name) {
                showAnswerDialog(id, name);
            }

            @Override
            public void onUnderstandChanged(String id, String text) {
                sendBarrage(id, text);
            }

            @Override
            public void onDelete(String id) {
                // Deleting needs confirmation. Cancel does nothing, and only confirm calls
                // deleteBarrage.
                showMsgDialog(getString(R.string.vod_tips1), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        deleteBarrage(id);
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });
        refreshView.setAdapterWithProgress(barrageAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                fetchBarrageList();
            }
        });
        barrageAdapter.setMore(R.layout.view_more, new com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                fetchBarrageList();
            }
        });

        // Adds an empty 58dp view after the list items. It has no content, so onBindView has
        // nothing to do.
        barrageAdapter.addFooter(new com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                View view = new View(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, com.utils.DensityUtils.dp2px(activity, 58.0F));
                view.setLayoutParams(lp);
                return view;
            }

            @Override
            public void onBindView(View header) {
            }
        });
    }


    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType type = msg.type;
        switch (type) {
            // When this event is posted, the list reloads from page one.
            case Event_Video_Barrage:
                refreshList();
                break;
        }
    }

    @Override
    public void onKeyboardHidden() {
        // The reply dialog closes whenever the soft keyboard hides while the dialog is showing.
        if (answerDialog != null && answerDialog.isShowing()) {
            answerDialog.dismiss();
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The spinner stops on every task type, including delete and reply replies.
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = result instanceof JSONObject ? (JSONObject) result : null;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Video_SendBarrage: {
                    // After a successful send, the whole list reloads from page one instead of
                    // being updated in place.
                    refreshList();
                }
                break;
                case TaskType_Video_DeleteBarrage: {
                    // Removes the row whose "id" equals deleteBarrageId. If no row matches, the
                    // list stays the same.
                    List<JSONObject> list = barrageAdapter.getAllData();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).optString("id").equals(deleteBarrageId)) {
                            list.get(i).optString("id");
                            list.get(i).optString("pointTime");
                            barrageAdapter.remove(list.get(i));
                        }
                    }
                }
                break;
                case TaskType_Video_ReplyBarrage: {
                    List<JSONObject> list = barrageAdapter.getAllData();
                    for (int i = 0; i < list.size(); i++) {
                        // The response object is appended to the matching row's "replyList" array.
                        // notifyDataSetChanged below redraws the list so the new reply appears.
                        if (list.get(i).optString("id").equals(replyBarrageId)) {
                            list.get(i).optJSONArray("replyList").put(jsonObject);
                        }
                    }
                    barrageAdapter.notifyDataSetChanged();
                }
                break;
                case TaskType_Video_Barrage_Reply_List: {
                    List list = new ArrayList();
                    JSONArray array = jsonObject.optJSONArray("results");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optJSONObject(i));
                    }
                    // pageNum still names the page just fetched at this point. It only advances
                    // after the items are added.
                    if (pageNum == 1) {
                        barrageAdapter.clear();
                    }
                    barrageAdapter.addAll(list);
                    pageNum++;
                    // Fewer items than pageSize means this was the last page. For example, 7 items
                    // when pageSize is 10 stops load-more. Exactly 10 leaves load-more on, and the
                    // next request may come back empty.
                    if (list.size() < pageSize) {
                        barrageAdapter.stopMore();
                    }
                    if (barrageAdapter.getAllData().size() == 0) {
                        emptyTv.setVisibility(View.VISIBLE);
                    } else {
                        emptyTv.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }

    }

    public void setShowMine(boolean showMine) {
        this.showMine = showMine;
    }

    public void showAnswerDialog(final String id ,String name) {
        // When barrages are disabled and userLevel is 2, a notice appears instead of the reply
        // dialog.
        if (!RequestParams.getInstance(activity).isBarrageEnabled() && userLevel == 2) {
            showMsgDialog(getString(R.string.account_function_close), null, null);
            return;
        }
        FirstUse firstUse = new AppPreferenceStore().getFirstUse(activity, RequestParams.getInstance(activity).getLoginUserId());
        // The flag is cleared and saved before the tip appears, so the tip shows only the first
        // time for each logged-in user id. It is posted 500 ms after the reply dialog opens.
        if (firstUse.firstVodComment) {
            firstUse.firstVodComment = false;
            new AppPreferenceStore().saveFirstUse(activity, firstUse);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMsgDialog(getString(R.string.account_function_use_tips), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                }
            }, 500);
        }

        answerDialog = new ReplyDialog(activity);
        answerDialog.setHint(getString(R.string.vod_answer) + " "+name).setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored and the dialog stays open. Otherwise the reply is sent and
                // the dialog closes.
                if (TextUtils.isEmpty(answerDialog.getText())) {
                    return;
                }
                replyBarrage(id, answerDialog.getText());
                answerDialog.dismiss();
            }
        }).show();
    }

}

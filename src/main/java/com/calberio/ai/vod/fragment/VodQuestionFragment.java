/*
 * Lists the questions for one video, with a header that summarizes question and reply counts.
 * onCreate reads the video id, builds the view and calls refresh; each list response in onResult2
 * builds a fresh adapter, wires pull-to-refresh and question clicks, restores the scroll position
 * of the last clicked question, and rebuilds the header. A reply-question response or an
 * Event_Video_Question event reloads the list. The position field is shared by the click handler
 * and onResult2, and allowReply is read each time a response builds the adapter and header.
 */
package com.calberio.ai.vod.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.vod.adapter.VodQuestionAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodQuestionFragment extends BaseFragment {

    private String videoId;
    private YCRefreshView refreshView;
    private VodQuestionAdapter adapter;
    private TextView emptyTv;
    private OnQuestionSelectListener questionListener;
    /**
     * Index of the last clicked question; after the next list response the view scrolls back to
     * it, then it is reset to 0.
     */
    private int position;
    /**
     * Read when a list response builds the adapter and when the header binds, so a new value takes
     * effect from the next response.
     */
    private boolean allowReply;
    /**
     * These counts come from the latest list response and are read by the header when it binds.
     */
    private int replyTotal;
    private int replyUserCount;
    private int questionReplyCount;
    private int questionCount;

    public static VodQuestionFragment newInstance(String id) {
        VodQuestionFragment fragment = new VodQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadQuestions() {
        HashMap<String, Object> params = RequestParams.videoQuestionListParams(videoId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void refresh() {
        // Starting at 0 makes the first load show the top of the list.
        position = 0;
        refreshView.setRefreshing(true);
        loadQuestions();
    }

    private void initView() {
        emptyTv = rootView.findViewById(R.id.null_tv);
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
    }

    public void setQuestionListener(OnQuestionSelectListener questionListener) {
        this.questionListener = questionListener;
    }

    public void setAllowReply(boolean allowReply) {
        this.allowReply = allowReply;
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // A response that arrives after the fragment has lost its activity is dropped before any
        // view is touched.
        if (activity == null) return;
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Video_Question_List:
                        JSONArray array = json.optJSONArray("list");
                        replyTotal = json.optInt("replyTotalCount");
                        replyUserCount = json.optInt("replyUserCount");
                        questionReplyCount = json.optInt("questionReplyCount");
                        // If "list" is missing, questionCount keeps its previous value while the
                        // other counts are overwritten.
                        if (array != null) {
                            questionCount = array.length();
                        }
                        List<JSONObject> questionList = new ArrayList<>();
                        if (array != null && activity != null) {
                            for (int i = 0; i < array.length(); i++) {
                                questionList.add(array.optJSONObject(i));
                            }
                        }
                        // A new adapter is built for each response, so addAll below never adds to
                        // the previous results.
                        adapter = new VodQuestionAdapter(activity);
                        adapter.setAllowReply(allowReply);
                        refreshView.setAdapter(adapter);
                        refreshView.setAdapterWithProgress(adapter);
                        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Pull-to-refresh resets position, so it returns to the top,
                                // unlike a reload after a reply.
                                position = 0;
                                loadQuestions();
                            }
                        });
                        adapter.setOnQuestionClickListener(new VodQuestionAdapter.OnQuestionClickListener() {
                            @Override
                            public void onQuestionClick(JSONObject data, int position) {
                                // The clicked position is saved only when a listener is set, so
                                // scroll restoring applies only in that case.
                                if (questionListener != null) {
                                    VodQuestionFragment.this.position = position;
                                    questionListener.onQuestionSelected(data);
                                }
                            }
                        });
                        adapter.addAll(questionList);
                        // The saved position is used once and then cleared, so later reloads start
                        // at the top unless another question is clicked.
                        refreshView.scrollToPosition(position);
                        position = 0;
                        // Clearing the headers first keeps exactly one summary header.
                        adapter.removeAllHeaders();
                        adapter.addHeader(new FooterViewCreator() {
                            @Override
                            public View onCreateView(ViewGroup parent) {
                                return LayoutInflater.from(activity).inflate(R.layout.layout_question_head, null);
                            }

                            @Override
                            public void onBindView(View footerView) {
                                TextView replyNumTv = footerView.findViewById(R.id.reply_num_tv);
                                TextView replyNumTry = footerView.findViewById(R.id.reply_try_tv);

                                // userLevel comes from BaseFragment; level 1 sees the total
                                // question count and, when replies are allowed, the number of
                                // users who replied, while other levels see answered over total,
                                // for example questionReplyCount 3 and questionCount 8 give "3/8".
                                if (userLevel == 1) {
                                    if (allowReply) {
                                        // Html.fromHtml turns the font tags into colored spans
                                        // around each number.
                                        replyNumTry.setText(Html.fromHtml("<font color='#00ade1'>" + replyUserCount + "</font> " + getString(R.string.vod_replyed_num) + "，" + getString(R.string.vod_common_try) + " <font color='#00ade1'>" + replyTotal + "</font> " + getString(R.string.vod_ci)));
                                    } else {
                                        replyNumTry.setText(Html.fromHtml(getString(R.string.vod_common_try) + " <font color='#00ade1'>" + replyTotal + "</font> " + getString(R.string.vod_ci)));
                                    }
                                    replyNumTv.setText(Html.fromHtml(getString(R.string.vod_common) + " <font color='#00ade1'>" + questionCount + "</font> " + getString(R.string.vod_ti)));
                                } else {
                                    replyNumTv.setText(Html.fromHtml(getString(R.string.vod_replyed) + " <font color='#00ade1'>" + questionReplyCount + "/" + questionCount + "</font> " + getString(R.string.vod_ti)));
                                    replyNumTry.setText(Html.fromHtml(getString(R.string.vod_reply_try) + " <font color='#00ade1'>" + replyTotal + "</font> " + getString(R.string.vod_ci)));
                                }
                            }
                        });
                        // The empty label depends on the questions just added.
                        if (adapter.getAllData().size() == 0){
                            emptyTv.setVisibility(View.VISIBLE);
                        }else {
                            emptyTv.setVisibility(View.GONE);
                        }
                        break;
                    case TaskType_Video_ReplyQuestion:
                        // The reload keeps position, so after a reply the list scrolls back to the
                        // question that was answered.
                        loadQuestions();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_question, null);
        videoId = getArguments().getString("id");
        initView();
        refresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Video_Question:
                // Reloads without showing the refresh spinner and without resetting position.
                loadQuestions();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the JSON object of the clicked question.
     */
    public interface OnQuestionSelectListener {
        void onQuestionSelected(JSONObject data);
    }

}

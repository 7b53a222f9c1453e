/*
 * Shows one group's diary questions as a swipeable list in which each category header row is
 * followed by its question rows, and lets the user pick, mark, edit, add or delete questions. The
 * server's category tree is kept in sourceQuestions and flattened into questionList, the row list
 * the adapter reads by position. Mark and delete requests store their target id in a field before
 * starting, and onResult2 uses that id to update both the rows and the tree. Add and edit open
 * another screen under request code 10022, whose result is merged into the tree and then
 * re-flattened.
 */
package com.calberio.ai.diary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.ChangeTopView;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.swipe.SwipeDragEdge;
import com.utilslibrary.widget.swipe.SwipeListAdapter;
import com.utilslibrary.widget.swipe.SwipeListView;
import com.utilslibrary.widget.swipe.SwipeShowMode;
import com.utilslibrary.widget.swipe.ZSwipeItem;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryQuestionActivity extends BaseActivity {

    private SwipeListView listView;
    private SwipeListAdapter adapter;
    /**
     * Flat rows shown by the adapter, where each position is one category or question object built
     * by flattenCategories. It is null until the first load succeeds.
     */
    private JSONArray questionList;
    private ChangeTopView changeTopView;
    private View footerView;
    /**
     * Id of the question whose mark request is in flight. The mark button sets it, and the mark
     * result handler reads it.
     */
    private String markingQuestionId;
    /**
     * Category group id from the launching intent. It is sent with every list request and passed
     * to the add and edit screen.
     */
    private String cateId;
    /**
     * Id of the question being deleted. The confirm listener sets it through
     * setDeletingQuestionId, and the delete result handler reads it.
     */
    private String deletingQuestionId;
    /**
     * The server's category tree as returned under data. Mark, delete and add or edit results are
     * applied here too, so a later re-flatten keeps them.
     */
    private JSONArray sourceQuestions;
    /**
     * Ids of every question deleted while this activity lives. The whole list is posted on each
     * deletion.
     */
    private ArrayList<String> deletedIds;


    /**
     * Flattens the categories and their nested questions into one list.
     * Categories get item_type 1, questions item_type 2 plus the id of their category as parentId.
     */
    private JSONArray flattenCategories(JSONArray allCategories) {
        // Example: [{id:"a", questions:[{id:"q1"}]}] becomes a row {id:"a", questions:[...],
        // item_type:1} followed by a row {id:"q1", item_type:2, parentId:"a"}. Null or empty input
        // gives an empty array.
        JSONArray flatArray = new JSONArray();
        if (allCategories != null && allCategories.length() > 0) {
            for (int i = 0; i < allCategories.length(); i++) {
                JSONObject category = allCategories.optJSONObject(i);
                if (category != null) {
                    // Each row is a new object with the keys copied, so setting mark on a row does
                    // not change the source tree. Nested values such as the questions array are
                    // shared by reference.
                    JSONObject categoryItem = new JSONObject();
                    try {
                        Iterator<String> keys = category.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            categoryItem.put(key, category.opt(key));
                        }
                        categoryItem.put("item_type", 1);
                        flatArray.put(categoryItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray questions = category.optJSONArray("questions");
                    if (questions != null && questions.length() > 0) {
                        for (int j = 0; j < questions.length(); j++) {
                            JSONObject question = questions.optJSONObject(j);
                            if (question != null) {
                                JSONObject newObj = new JSONObject();
                                Iterator<String> keys = question.keys();
                                try {
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        newObj.put(key, question.opt(key));
                                    }
                                    newObj.put("item_type", 2);
                                    newObj.put("parentId", category.optString("id"));
                                    flatArray.put(newObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        return flatArray;
    }

    private void initListView() {
        // The 45 dp top padding matches the height of the top bar, which is stacked over the list.
        listView = new SwipeListView(this);
        listView.setDividerHeight(0);
        listView.setPadding(0, DensityUtils.dp2px(this, 45f), 0, 0);
        listView.setBackgroundColor(Color.parseColor("#F7F7F7"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any swipe row left open is closed as soon as the scroll state changes.
                adapter.closeAllItems();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        footerView = View.inflate(this, R.layout.listcell_diary_question_footview, null);
        // The footer stays hidden until the first successful list load makes it visible.
        footerView.setVisibility(View.GONE);
        footerView.findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The record button returns the literal value random instead of a question object,
                // then finishes.
                bundle.putString("question", "random");
                intent.putExtra("bundle", bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        listView.addFooterView(footerView);
        adapter = new DiaryQuestionAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row whose position holds an object is returned as JSON, header rows
                // included. The footer's position is one past the end of questionList, so
                // optJSONObject gives null there and nothing happens.
                if (questionList == null || questionList.length() == 0) {
                    return;
                }
                JSONObject questionObj = questionList.optJSONObject(position);
                if (questionObj != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("question", questionObj.toString());
                    intent.putExtra("bundle", bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private JSONArray removeItemById(String id, JSONArray array) {
        // Returns a new array holding every object whose id differs from id, ignoring case. All
        // matches are dropped, not just the first, and null entries are dropped too. Example: ids
        // [q1, Q2, q3] with id q2 leave [q1, q3].
        JSONArray items = new JSONArray();
        if (array == null || array.length() == 0) {
            return items;
        }

        int i;
        for (i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                if (!obj.optString("id").equalsIgnoreCase(id)) {
                    items.put(obj);
                }

            }
        }
        return items;
    }

    private JSONArray removeQuestionKeepingHeaders(JSONArray questions, String questionId) {
        // Works like removeItemById, but rows with item_type TYPE_CATEGORY are always kept, so a
        // category whose id equals questionId keeps its header. An emptied category still shows
        // its header. Null rows are dropped.
        JSONArray result = new JSONArray();
        if (questions == null || questions.length() == 0) {
            return result;
        }

        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.optJSONObject(i);
            if (item == null) continue;

            if (item.optInt("item_type") == TYPE_CATEGORY) {
                result.put(item);
            } else {
                if (!item.optString("id").equalsIgnoreCase(questionId)) {
                    result.put(item);
                }
            }
        }
        return result;
    }

    private void setSourceMark(String categoryId, String questionId, int mark) throws JSONException {
        // Writes mark into every question with questionId inside categories whose id matches
        // categoryId, editing the tree in place. This is needed because the flat rows are copies.
        // Before the first load it does nothing.
        if (sourceQuestions == null) {
            return;
        }
        for (int i = 0; i < sourceQuestions.length(); i++) {
            JSONObject category = sourceQuestions.optJSONObject(i);
            if (category == null || !category.optString("id").equalsIgnoreCase(categoryId)) continue;
            JSONArray questions = category.optJSONArray("questions");
            if (questions == null) continue;
            for (int j = 0; j < questions.length(); j++) {
                JSONObject question = questions.optJSONObject(j);
                if (question != null && question.optString("id").equalsIgnoreCase(questionId)) {
                    question.put("mark", mark);
                }
            }
        }
    }

    private void initView() {
        // initListView must run first because initTopBar binds the top bar to listView.
        initListView();

        initTopBar();
        // activity_diary_question must provide content_layout as a FrameLayout, where the top bar is
        // stacked over the list.
        FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.content_layout);
        layoutRoot.addView(changeTopView);
        changeTopView.setFocusable(false);
        changeTopView.setFocusableInTouchMode(false);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
    }

    /**
     * These package-level accessors let the delete listeners, which are separate classes, read and
     * set the private deletingQuestionId.
     */
    static String getDeletingQuestionId(DiaryQuestionActivity activity) {
        return activity.deletingQuestionId;
    }

    static void setDeletingQuestionId(DiaryQuestionActivity activity, String questionId) {
        activity.deletingQuestionId = questionId;
    }

    protected void initTopBar() {
        setTopPaddingHeight(Color.parseColor("#50ffffff"));
        changeTopView = new ChangeTopView(this);
        changeTopView.bindListView(listView);
        View topView = View.inflate(this, R.layout.navbar_top, null);
        topView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 45f)));
        topView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        topView.findViewById(R.id.bottom_driver_line).setVisibility(View.VISIBLE);
        topView.setBackgroundColor(Color.parseColor("#50ffffff"));
        changeTopView.setTopBar(topView);
        TextView textView = (TextView) topView.findViewById(R.id.navbar_top_title);
        textView.setText(getString(R.string.addquestion_question));
        TextView rightTextView = ((TextView) topView.findViewById(R.id.navbar_top_right_text));
        rightTextView.setText(getString(R.string.addquestion_add));
        rightTextView.setTextColor(Color.parseColor("#77B6FF"));
        // This later call replaces the icon_prev_light background set above.
        topView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev);
        changeTopView.setOnListener(new ChangeTopView.TopViewListener() {
            @Override
            public void onRefresh() {
                // A refresh sends the same request as onCreate: the user id as a string plus
                // cateId, which is read when the refresh runs.
                String parentId = "" + RequestParams.getInstance(DiaryQuestionActivity.this).getUserId();
                RequestParams.getInstance(DiaryQuestionActivity.this).startTask(RequestParams.diaryQuestionsParams(parentId, cateId), DiaryQuestionActivity.this);
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog is removed for every task type and every outcome.
        removeDialog(DIALOG_LOADING);
        Error e;
        if (result != null) {
            // A result of type Error shows its message. Only a list load also needs the
            // pull-to-refresh indicator stopped, since mark and delete show the loading dialog
            // instead.
            if (result instanceof Error) {
                e = (Error) result;
                showMessageDialog(e.getMessage(), null, null);
                if (taskType == ApiTask.TaskType.TaskType_DiaryQuestions) {
                    changeTopView.setRefreshing(false);
                }
            } else {
                JSONObject response = null;
                // A result that is not a JSONObject leaves response null, and only the list load
                // case checks it.
                if (result instanceof JSONObject) {
                    response = (JSONObject) result;
                }
                int i;
                switch (taskType) {
                    case TaskType_DiaryQuestions:
                        if (response != null) {
                            // The tree is kept as received and flattened into new row objects,
                            // replacing both lists.
                            sourceQuestions = response.optJSONArray("data");
                            questionList = flattenCategories(sourceQuestions);
                            footerView.setVisibility(View.VISIBLE);
                            adapter.closeAllItems();
                            adapter.notifyDataSetChanged();
                        }
                        // Refreshing stops whether or not the response was a JSONObject.
                        changeTopView.setRefreshing(false);
                        break;
                    case TaskType_DiaryQuestionMark:
                        // Any non-Error result is treated as success; the response body is not
                        // read here.
                        if (questionList != null && questionList.length() > 0) {
                            for (i = 0; i < questionList.length(); i++) {
                                JSONObject jsonObject = questionList.optJSONObject(i);
                                if (jsonObject != null) {
                                    // Applies the same toggle the request sent (1 becomes 2,
                                    // anything else becomes 1) to the question row with
                                    // markingQuestionId. Category rows with that id are skipped,
                                    // and the matching source question gets the same value.
                                    if (jsonObject.optString("id").equalsIgnoreCase(markingQuestionId) && jsonObject.optInt("item_type") == TYPE_QUESTION) {
                                        try {
                                            int newMark = jsonObject.optInt("mark") == 1 ? 2 : 1;
                                            jsonObject.put("mark", newMark);
                                            // Both the row and the tree are written because the
                                            // row is a copy. The row's parentId locates its
                                            // category in the tree.
                                            setSourceMark(jsonObject.optString("parentId"), markingQuestionId, newMark);
                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case TaskType_DiaryQuestionDel:
                        // deletedIds is created on the first deletion and keeps growing, so
                        // subscribers get every id deleted during this activity, not just the
                        // latest.
                        if (deletedIds == null) {
                            deletedIds = new ArrayList<>();
                        }
                        deletedIds.add(deletingQuestionId);
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Del_Diary_Question, deletedIds));
                        // The question is removed from the flat list and the source data, and its
                        // header stays.
                        questionList = removeQuestionKeepingHeaders(questionList, deletingQuestionId);
                        if (sourceQuestions != null) {
                            // Every category's questions array is filtered, not only the one
                            // matching the row's parentId, and each is replaced by a new array.
                            for (i = 0; i < sourceQuestions.length(); i++) {
                                JSONObject category = sourceQuestions.optJSONObject(i);
                                if (category != null && category.optJSONArray("questions") != null) {
                                    try {
                                        category.put("questions", removeItemById(deletingQuestionId, category.optJSONArray("questions")));
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Open swipe rows are closed before redrawing, as rows below the removed
                        // one move up a position.
                        adapter.closeAllItems();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // 10022 is the request code that both add and edit use. The result carries the saved
            // question as JSON under question and its chosen category id under questionCateId.
            if (requestCode == 10022 && data != null) {
                try {
                    JSONObject questionObj = new JSONObject(data.getStringExtra("question"));
                    String parentId = data.getStringExtra("questionCateId");
                    if (sourceQuestions != null && sourceQuestions.length() > 0) {
                        for (int i = 0; i < sourceQuestions.length(); i++) {
                            JSONObject obj = sourceQuestions.optJSONObject(i);
                            if (obj == null) continue;

                            JSONArray questions = obj.optJSONArray("questions");
                            if (questions == null) continue;

                            // hasModify is reset for each category and records only whether that
                            // category already held the question.
                            boolean hasModify = false;
                            if (questions.length() > 0) {
                                for (int j = 0; j < questions.length(); j++) {
                                    JSONObject jsonObject = questions.optJSONObject(j);
                                    if (jsonObject != null) {
                                        String id = jsonObject.optString("id");
                                        if (id.equalsIgnoreCase(questionObj.optString("id"))) {
                                            hasModify = true;
                                            // When the category is the same, the question is
                                            // replaced in place at index j, so its order is kept.
                                            if (obj.optString("id").equalsIgnoreCase(parentId)) {
                                                questions.put(j, questionObj);
                                            } else {
                                                // The question moved to another category: drop it here
                                                questions = removeItemById(jsonObject.optString("id"), questions);
                                                obj.put("questions", questions);
                                                // The loop stops after the removal, since questions
                                                // now refers to a new, shorter array.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The question is appended to the target category when it was not
                            // found there. Example: moving q1 from A to B removes it from A above
                            // and appends it to B here. A new question found nowhere is appended
                            // to its category. Categories lacking a questions array are skipped,
                            // so nothing is appended to them.
                            if (!hasModify) {
                                if (obj.optString("id").equalsIgnoreCase(parentId)) {
                                    questions.put(questionObj);
                                }
                            }
                        }
                    }
                    // The flat list is rebuilt from the tree so headers, parentId values and order
                    // all reflect the change.
                    questionList = flattenCategories(sourceQuestions);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView, which looks up content_layout in it.
        setContentView(R.layout.activity_diary_question);
        initView();
        // cateId is read after initView, but the refresh listener reads the field when it runs, so
        // it sees this value.
        cateId = getIntent().getStringExtra("cateId");
        String parentId = "" + RequestParams.getInstance(DiaryQuestionActivity.this).getUserId();
        RequestParams.getInstance(DiaryQuestionActivity.this).startTask(RequestParams.diaryQuestionsParams(parentId, cateId), DiaryQuestionActivity.this);
    }

    /**
     * Opens the add screen. It does nothing until rows are loaded, or when no category row exists.
     */
    public void onRightTextClick(View v) {
        if (questionList == null || questionList.length() == 0) {
            return;
        }
        // Category names and ids are collected in list order as parallel arrays, so index i of
        // questionTypes matches index i of questionTypeIds.
        ArrayList<String> categorys = new ArrayList<>();
        ArrayList<String> typeIds = new ArrayList<>();
        for (int i = 0; i < questionList.length(); i++) {
            JSONObject questionObj = questionList.optJSONObject(i);
            if (questionObj != null) {
                if (questionObj.optInt("item_type") == TYPE_CATEGORY) {
                    categorys.add(questionObj.optString("name"));
                    typeIds.add(questionObj.optString("id"));
                }
            }
        }
        if (categorys.size() <= 0) {
            return;
        }
        Intent intent = new Intent(this, BlankActivity.class);
        intent.putExtra("type", BlankActivity.DIARY_QUESTION_ADD);
        intent.putExtra("cateId", cateId);
        intent.putExtra("questionCateName",  getIntent().getStringExtra("questionCateName"));
        intent.putExtra("questionTypes", categorys.toArray(new String[categorys.size()]));
        intent.putExtra("questionTypeIds", typeIds.toArray(new String[typeIds.size()]));
        // The result returns to onActivityResult under request code 10022.
        startActivityForResult(intent, 10022);
    }

    /**
     * These values are stored under item_type by flattenCategories and are also returned as
     * adapter view types. The adapter uses 0 for a missing row or a position past the end.
     */
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_QUESTION = 2;
    public static final String ITEM_TYPE_KEY = "item_type";

    /**
     * Binds one row view. The same holder class serves both category and question layouts,
     * branching on item_type.
     */
    class DiaryQuestionHolder extends BaseCellHolder {
        public DiaryQuestionHolder(Context context, int n) {
            super(context, n);
        }
        public DiaryQuestionHolder(Context context, View view) {
            super(context, view);
        }

        /**
         * hasNextOfSameType decides whether a question row shows its divider; category rows ignore
         * it.
         */
        public void bindData(int position, final JSONObject item, boolean hasNextOfSameType) {
            if (item == null) {
                return;
            }
            int type = item.optInt(ITEM_TYPE_KEY);
            if (type == TYPE_CATEGORY) {
                // Category rows are built in generateView, where the title TextView carries this
                // tag.
                TextView textView = (TextView) itemView.findViewWithTag(123123);
                textView.setText(item.optString("name"));
            } else if (type == TYPE_QUESTION) {
                TextView textViewNum = (TextView) itemView.findViewById(R.id.text_num);
                if (item.optInt("answer_num") > 0) {
                    // Counts above 99 are capped: 150 shows 99+, and 5 shows 5, both in the blue
                    // style. Zero or less shows the raw number in the grey style.
                    textViewNum.setText(item.optInt("answer_num") > 99 ? "99+" : "" + item.optInt("answer_num"));
                    textViewNum.setBackgroundResource(R.drawable.bg_diary_question_num_blue);
                    textViewNum.setTextColor(Color.parseColor("#77B6FF"));
                } else {
                    textViewNum.setText("" + item.optInt("answer_num"));
                    textViewNum.setBackgroundResource(R.drawable.bg_diary_question_num);
                    textViewNum.setTextColor(Color.parseColor("#CCCCCC"));
                }
                ((TextView) itemView.findViewById(R.id.text_name)).setText(item.optString("question"));
                // Mark 1 shows the selected icon; any other value shows the normal one.
                int res = item.optInt("mark") == 1 ? R.drawable.path_sel : R.drawable.path_nor;
                itemView.findViewById(R.id.view_mark).setBackgroundResource(res);

                itemView.findViewById(R.id.layout_mark).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is saved before the request so the mark result can find this row.
                        // The request sends 2 for mark 1 and 1 otherwise, and the row changes only
                        // when the result arrives.
                        markingQuestionId = item.optString("id");
                        String userId = "" + RequestParams.getInstance(DiaryQuestionActivity.this).getUserId();
                        showLoading(DIALOG_LOADING);
                        int mark = item.optInt("mark") == 1 ? 2 : 1;
                        RequestParams.getInstance(DiaryQuestionActivity.this).startTask(RequestParams.createDiaryQuestionMarkParams(userId, markingQuestionId, mark), DiaryQuestionActivity.this);
                    }
                });

                // Questions whose type is 1 hide the edit icon.
                itemView.findViewById(R.id.view_edit).setVisibility(item.optInt("type") == 1 ? View.GONE : View.VISIBLE);
                itemView.findViewById(R.id.layout_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the same category collection as onRightTextClick. The row's JSON
                        // and its parentId are also added so the screen edits this question.
                        ArrayList<String> categorys = new ArrayList<>();
                        ArrayList<String> typeIds = new ArrayList<>();
                        for (int i = 0; i < questionList.length(); i++) {
                            JSONObject questionObj = questionList.optJSONObject(i);
                            if (questionObj != null) {
                                if (questionObj.optInt("item_type") == TYPE_CATEGORY) {
                                    categorys.add(questionObj.optString("name"));
                                    typeIds.add(questionObj.optString("id"));
                                }
                            }
                        }
                        if (categorys.size() <= 0) {
                            return;
                        }
                        Intent intent = new Intent(DiaryQuestionActivity.this, BlankActivity.class);
                        intent.putExtra("type", BlankActivity.DIARY_QUESTION_ADD);
                        intent.putExtra("cateId", cateId);
                        intent.putExtra("itemObj", item.toString());
                        intent.putExtra("typeId", item.optString("parentId"));
                        intent.putExtra("questionCateName",  getIntent().getStringExtra("questionCateName"));
                        intent.putExtra("questionTypes", categorys.toArray(new String[categorys.size()]));
                        intent.putExtra("questionTypeIds", typeIds.toArray(new String[typeIds.size()]));
                        startActivityForResult(intent, 10022);
                    }
                });

                // The divider shows only when the next row is also a question; see fillValues.
                itemView.findViewById(R.id.view_line).setVisibility(hasNextOfSameType ? View.VISIBLE : View.INVISIBLE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemView.findViewById(R.id.ll).getLayoutParams();
                // Only questions of type 2 can be swiped open to reveal the delete button
                if (item.optInt("type") == 2) {
                    // Width is set in both branches because the list can reuse row views. A view
                    // first bound to a deletable question must lose its 80 dp button when rebound
                    // to another row.
                    layoutParams.width = DensityUtils.dp2px(context, 80f);
                    ((ZSwipeItem) itemView.findViewById(R.id.swipe_item)).setShowMode(SwipeShowMode.PullOut);
                    ((ZSwipeItem) itemView.findViewById(R.id.swipe_item)).setDragEdge(SwipeDragEdge.Right);
                    // Each bind installs a fresh listener holding this row's item, so a reused
                    // view deletes the right question.
                    itemView.findViewById(R.id.ll).setOnClickListener(new DeleteClickListener(DiaryQuestionActivity.this, this, item));
                } else {
                    layoutParams.width = 0;
                }
                itemView.findViewById(R.id.ll).setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Adapter over questionList. Every method reads the field at call time, so replacing the list
     * and calling notifyDataSetChanged is enough to redraw.
     */
    class DiaryQuestionAdapter extends SwipeListAdapter {
        Context context;

        public DiaryQuestionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Before the first load the list is null, which gives zero rows.
            if (questionList == null) {
                return 0;
            }
            return questionList.length();
        }

        @Override
        public void fillValues(int position, View view) {
            JSONObject item = questionList.optJSONObject(position);
            if (item == null) {
                return;
            }
            // hasNextOfSameType compares this row with the next row's type, and getItemViewType
            // gives 0 past the end. Example: rows [cat, q, q, cat, q] give true at position 1 and
            // false at positions 2 and 4.
            int type = item.optInt(ITEM_TYPE_KEY);
            ((DiaryQuestionHolder) view.getTag()).bindData(position, item, getItemViewType(position + 1) == type);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_item;
        }

        @Override
        public int getSwipeViewTypeCount() {
            // There are three view types: 0 for a missing row, 1 for categories and 2 for
            // questions.
            return 3;
        }

        @Override
        public int getSwipeItemViewType(int position) {
            // Returns the row's item_type, or 0 for a null row, the same values as
            // getItemViewType.
            JSONObject item = questionList.optJSONObject(position);
            if (item == null) {
                return 0;
            }
            return item.optInt(ITEM_TYPE_KEY);
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // fillValues expects the returned view's tag to be a DiaryQuestionHolder, so every
            // branch returns a holder's view.
            JSONObject item = questionList.optJSONObject(position);
            if (item != null) {
                int type = item.optInt(ITEM_TYPE_KEY);
                if (type == TYPE_CATEGORY) {
                    // Category rows are built in code: a 0.5 dp top line, the tagged title, then a
                    // 0.5 dp bottom line.
                    LinearLayout layout = new LinearLayout(DiaryQuestionActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    View topLine = new View(DiaryQuestionActivity.this);
                    topLine.setBackgroundColor(Color.parseColor("#cccccc"));
                    LinearLayout.LayoutParams topLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(DiaryQuestionActivity.this, 0.5f));
                    layout.addView(topLine, topLineParams);
                    TextView textView = new TextView(DiaryQuestionActivity.this);
                    // The holder finds the category title by this tag
                    textView.setTag(123123);
                    textView.setTextSize(14f);
                    textView.setTextColor(Color.parseColor("#808084"));
                    textView.setBackgroundColor(Color.parseColor("#F7F7F7"));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    int padding = DensityUtils.dp2px(DiaryQuestionActivity.this, 10f);
                    int paddingT = DensityUtils.dp2px(DiaryQuestionActivity.this, 5f);
                    textView.setPadding(padding, paddingT, 0, paddingT);
                    layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    View bottomLine = new View(DiaryQuestionActivity.this);
                    bottomLine.setBackgroundColor(Color.parseColor("#cccccc"));
                    LinearLayout.LayoutParams bottomLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(DiaryQuestionActivity.this, 0.5f));
                    layout.addView(bottomLine, bottomLineParams);
                    return new DiaryQuestionHolder(DiaryQuestionActivity.this, layout).getView();
                } else if (type == TYPE_QUESTION) {
                    return new DiaryQuestionHolder(DiaryQuestionActivity.this, R.layout.listcell_diary_question).getView();
                }
            }
            // Rows with no object or an unknown item_type fall back to the item_list_header
            // layout.
            return new DiaryQuestionHolder(DiaryQuestionActivity.this, R.layout.item_list_header).getView();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the JSON; click handling reads questionList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end, such as the one after the last row that fillValues asks
            // about, give 0, so they never equal a row type.
            if (questionList != null) {
                if (position >= questionList.length()) {
                    return 0;
                }
                JSONObject item = questionList.optJSONObject(position);
                if (item != null) {
                    return item.optInt(ITEM_TYPE_KEY);
                }
            }
            return 0;
        }
    }
}

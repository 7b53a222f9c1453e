/*
 * Runs one server request per instance on an AsyncTask worker thread, and the request's TaskType
 * travels in the caller's parameter map under "taskType". The constructor turns that type into an
 * endpoint with buildUrl and writes it into the same map under "url". doInBackground hands the map
 * to RequestParams, using executeTask for the upload-style types and executeRequest for the rest.
 * For some types it then turns the response into beans or writes session, cache and preference
 * state before returning it. The main-thread hooks forward to a TaskCallback, and a result is
 * delivered only while RequestParams' task map still holds the key built from the type name and
 * the callback's hash code.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.bean.AdvertiseBean;
import com.calberio.ai.bean.DiaryRule;
import com.calberio.ai.bean.LastUser;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;
import com.utils.Logger;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String arguments given to execute are never read; every input comes from the map passed to
 * the constructor. Progress values are plain Objects so publishTaskProgress can pass boxed
 * Integers. The result stays Object because doInBackground may return a JSONObject, an ArrayList
 * of DiaryRule, a single DiaryRule, an Error or null, depending on the type and the response.
 */
public class ApiTask extends AsyncTask<String, Object, Object> {

    /**
     * Receives start, progress, result and cancel events. cancelTask sets it to null, after which
     * every hook in this class skips it. Its hashCode is half of the tracking key and is read
     * again on each lookup, so a callback whose hashCode changes over time would no longer find
     * its own entry.
     */
    private TaskCallback callback = null;
    /**
     * Read once from the map in the constructor. It selects the URL, which RequestParams method
     * runs the request and which post-processing branch applies. Its string form, the constant's
     * name such as "TaskType_UserLogin", is the first half of the tracking key.
     */
    public TaskType taskType = null;
    /**
     * Holds the caller's own map by reference. The constructor adds "url" to it, the whole map is
     * handed to RequestParams, and cancelTask later looks in it for a "connection" entry. Anything
     * stored in it by the request code is therefore visible here as well.
     */
    private HashMap<String, Object> params = null;
    /**
     * Non-null only when the caller's map held an entry under tagKey. In that case onPostExecute
     * reports through onResultWithTag and passes this value back beside the result, instead of
     * calling onResult2.
     */
    private Object tag;
    /**
     * Used to reach the RequestParams singleton and to write preferences through
     * AppPreferenceStore, both from the worker thread and from the main-thread hooks.
     */
    private Context context;
    /**
     * Map key whose mere presence sets tag. The entry is not removed, so it also travels to
     * RequestParams together with the other parameters.
     */
    public final static String tagKey = "tag_";
    /**
     * Only the presence of this key is checked, never its value, and only
     * TaskType_GetDailyTopicBannerParams looks at it. With the key present and a cached school
     * info object available, that cached JSONObject is returned without any network call.
     */
    public final static String useCacheKey = "useCache_";

    /**
     * Precondition: params holds a TaskType under "taskType". buildUrl switches on that value, and
     * a switch on a null enum throws NullPointerException, so a missing type fails at construction
     * rather than when the task runs.
     */
    public ApiTask(Context context, TaskCallback callback, HashMap<String, Object> params) {
        this.context = context;
        // The cast throws ClassCastException if the entry is some other object than a TaskType,
        // for example its name given as a String.
        this.taskType = (TaskType) params.get("taskType");
        this.callback = callback;
        this.params = params;
        // Without a tagKey entry, tag stays null and every delivery for this task goes through
        // onResult2.
        if (this.params.containsKey(tagKey)) {
            this.tag = this.params.get(tagKey);
        }
        if (this.params == null) {
            this.params = new HashMap<>();
        }
        // The endpoint is fixed here, before execute is called, and it replaces any "url" entry
        // the caller had put in the map. A later change to the AppConfig base URLs does not affect
        // a task that has already been built.
        this.params.put("url", buildUrl(taskType));
    }

    /**
     * 取消任务
     */
    public void cancelTask() {
        // cancel(true) asks AsyncTask to interrupt the worker. If that succeeds, AsyncTask runs
        // onCancelled in place of onPostExecute, so no result is delivered through the normal
        // path.
        cancel(true);
        // With no callback there is no key to build, so the task-map entry and any open connection
        // are left as they are.
        if (callback == null) return;
        // Builds the key as the enum name plus the callback's hash code; for example
        // TaskType_DiaryList with hashCode 123456 gives "TaskType_DiaryList123456". If the entry
        // is already gone, because onPostExecute removed it or it was never registered, the only
        // remaining step is clearing the callback.
        if (RequestParams.getInstance(context).getTasks().containsKey(taskType + "" + callback.hashCode())) {
            // The map entry is removed only inside this branch. When the parameter map has no
            // "connection" entry, the key stays in the task map even though the callback is
            // cleared below.
            if (params.containsKey("connection")) {
                final HttpURLConnection connection = (HttpURLConnection) params.get("connection");
                if (connection != null) {
                    // disconnect runs on a new thread so it does not run on the caller's thread,
                    // which is often the main thread, where Android rejects network work. That
                    // thread reads the map again rather than the local variable, so it uses
                    // whatever "connection" holds when it starts.
                    new Thread() {
                        @Override
                        public void run() {
                            ((HttpURLConnection) params.get("connection")).disconnect();
                        }
                    }.start();
                    // onCancel2 runs only when a non-null connection was found. It runs on the
                    // thread that called cancelTask, not through AsyncTask, so a task cancelled
                    // before its connection was stored sends no cancel notification.
                    if (callback != null) {
                        callback.onCancel2(taskType);
                    }
                }
                RequestParams.getInstance(context).getTasks().remove(taskType + "" + callback.hashCode());
            }
        }
        // Once cleared, onPreExecute, onProgressUpdate and onPostExecute skip the callback, even
        // if AsyncTask still runs one of them after this point.
        callback = null;
    }

    /**
     * Runs on the AsyncTask worker thread. Types without a branch below return the response
     * unchanged. A null result or an Error skips all post-processing and reaches the callback as
     * it came from RequestParams.
     */
    @Override
    protected Object doInBackground(String... params1) {
        Object result = null;

        //It handles the cache
        if (taskType == TaskType.TaskType_GetDailyTopicBannerParams) {
            // getSchoolInfo reads the single slot that both TaskType_GetDailyHomeList and
            // TaskType_GetDailyTopicBannerParams fill after a successful call below. The cached
            // object may therefore come from either of those two requests.
            JSONObject json = RequestParams.getInstance(context).getSchoolInfo();
            // This early return skips both the network call and the post-processing switch.
            // Without useCacheKey, or with nothing cached yet, the banner request runs like any
            // other.
            if (params.containsKey(useCacheKey) && json != null) {
                return json;
            }
        }

        // Upload-style types go through executeTask and all others through executeRequest. Both
        // receive the same map, including "url", plus this task and true. For example
        // TaskType_DiaryCreate is routed to executeTask, while TaskType_DiaryList goes to
        // executeRequest. Passing this task gives the request code access to publishTaskProgress
        // and getCallback.
        switch (taskType) {
            case TaskType_MessageSend:
            case TaskType_SendDepts:
            case TaskType_ExperienceAdd:
            case TaskType_HomeworkCreate:
            case TaskType_DiaryCreate:
            case TaskType_Uploadfile:
            case TaskTYpe_UpLoadfileDialy:
                result = RequestParams.getInstance(context).executeTask(params, this, true);
                break;
            default:
                result = RequestParams.getInstance(context).executeRequest(params, this, true);
                break;
        }
        // jsonObject keeps the raw JSONObject even after result is replaced by a bean. It is what
        // the school-info cache branches and the VOD-config branch read.
        JSONObject jsonObject = null;
        if (result != null) {
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            // An Error is only logged here, then returned unchanged, so callbacks have to test for
            // Error themselves. Every other non-null response has its full text logged at warn
            // level before its branch runs.
            if (result instanceof Error) {
                Logger.info("result===" + ((Error) result).getMessage());
            } else {
                Logger.warn("Sample", "result===" + result.toString());
                // Only non-null, non-Error responses reach this switch. Types not listed fall to
                // default and are returned exactly as received.
                switch (taskType) {
                    case TaskType_DiaryList:
                        if (result instanceof JSONObject) {
                            // If "dates" is missing or is not an array, result stays the
                            // JSONObject. If it is present, even when empty, the callback gets an
                            // ArrayList of DiaryRule instead; for example three date entries give
                            // three rules in server order.
                            JSONArray dates = ((JSONObject) result).optJSONArray("dates");
                            if (dates != null) {
                                ArrayList<DiaryRule> data = new ArrayList<>();
                                // result is pointed at the list before the list is filled. It is
                                // the same object, so the rules added below are part of the
                                // returned value.
                                result = data;
                                if (dates.length() > 0) {
                                    for (int i = 0; i < dates.length(); i++) {
                                        // Each DiaryRule is built from one element of the array;
                                        // an element that is not an object reaches createCellData
                                        // as null from optJSONObject.
                                        DiaryRule rule = new DiaryRule(context);
                                        rule.createCellData(dates.optJSONObject(i));
                                        data.add(rule);
                                    }
                                }

                                // Inside case TaskType_DiaryList, this.taskType is
                                // TaskType_DiaryList, so this inner switch takes its default
                                // branch. That makes a second executeRequest with the same map and
                                // URL, so loading a diary list costs two requests.
                                Object schoolsResult;
                                switch (this.taskType) {
                                    case TaskType_MessageSend:
                                    case TaskType_SendDepts:
                                    case TaskType_ExperienceAdd:
                                    case TaskType_HomeworkCreate:
                                    case TaskType_DiaryCreate:
                                    case TaskType_Uploadfile:
                                        schoolsResult = RequestParams.getInstance(context).executeTask(params, this, true);
                                        break;
                                    default:
                                        schoolsResult = RequestParams.getInstance(context).executeRequest(params, this, true);
                                        break;
                                }
                                // The second response's "schools" array is handed to setNoticeIds;
                                // optJSONArray gives null when that key is missing or not an
                                // array.
                                if (schoolsResult instanceof JSONObject) {
                                    JSONObject jo = (JSONObject) schoolsResult;
                                    RequestParams.getInstance(context).setNoticeIds(jo.optJSONArray("schools"));
                                } else {
                                    // Any answer that is not a JSONObject, including an Error from
                                    // the second call, passes null to setNoticeIds.
                                    RequestParams.getInstance(context).setNoticeIds(null);
                                }
                            }
                        }
                        break;
                    case TaskType_DiaryDetail:
                        if (result instanceof JSONObject) {
                            // The DiaryRule is built even when "detail" is missing, in which case
                            // createCellAddData receives null from optJSONObject.
                            DiaryRule rule = new DiaryRule(context);
                            JSONObject object = ((JSONObject) result).optJSONObject("detail");

                            rule.createCellAddData(object);
                            try {
                                // Parsing the response text again gives the rule its own
                                // JSONObject, separate from result's tree, so later edits to one
                                // do not change the other. A parse failure is only printed and
                                // leaves srcJson unset.
                                JSONObject srcJson = new JSONObject(result.toString());
                                rule.setSrcJson(srcJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Comments are attached only when the key exists. A "comments" value
                            // that is not an array still passes has() and gives setCommentJson
                            // null.
                            if (((JSONObject) result).has("comments")) {
                                JSONArray comments = ((JSONObject) result).optJSONArray("comments");
                                rule.setCommentJson(comments);
                            }
                            // From here on the callback receives the DiaryRule rather than the
                            // JSONObject it was built from.
                            result = rule;
                        }
                        break;
                    // A second login only parks the token and e-mail in static CalberioApp fields.
                    // Unlike TaskType_UserLogin, it calls no setUserInfo, heartbeat or IM step.
                    case TaskType_UserSecondLogin:
                        if (result instanceof JSONObject) {
                            JSONObject secondUser = ((JSONObject) result).optJSONObject("user");
                            // pendingTarget is overwritten on every JSONObject answer, even one
                            // without "token", because optString supplies a default. pendingNotice
                            // changes only when a "user" object is present.
                            CalberioApp.pendingTarget = ((JSONObject) result).optString("token");
                            if (secondUser != null) {
                                CalberioApp.pendingNotice = secondUser.optString("email");
                            }
                        }
                        break;
                    case TaskType_UserConfirmPhone:
                    case TaskType_RegUserConfirmPhone:
                        // This branch ignores the response body and edits the stored login record
                        // instead: the stored "user" object gets valid_phone set to 2 and the
                        // whole record is saved back. Nothing happens when no record is stored or
                        // it has no "token". A stored record without a "user" object throws inside
                        // the try, and the exception is only printed.
                        JSONObject userJson = RequestParams.getInstance(context).loadUserInfo();
                        if (userJson != null) {
                            try {
                                if (userJson.has("token")) {
                                    userJson.optJSONObject("user").put("valid_phone", 2);
                                    RequestParams.getInstance(context).setUserInfo(userJson);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case TaskType_UserLogin:
                        // advertiseBean is reset for every login response that reaches this
                        // switch, before the token check. Even a failed login that returns JSON
                        // clears it.
                        CalberioApp.advertiseBean = new AdvertiseBean();
                        if (result instanceof JSONObject) {
                            JSONObject loginJson = (JSONObject) result;
                            // A response without "token" writes no session state and is passed on
                            // to the callback untouched.
                            if (loginJson.has("token")) {
                                // The full login JSON is stored before the heartbeat and the IM
                                // checks, so the hasIm, getUserType and isImOn queries below run
                                // after the new login has been saved.
                                RequestParams.getInstance(context).setUserInfo(loginJson);
                                CalberioApp.getInstance().triggerHeartbeat();

                                // With no IM, or for user type 2 with IM switched off,
                                // TUILogin.logout ends any existing IM session. Otherwise a
                                // TaskType_IM_Get_User_Sig task is started with no callback, and
                                // that type's own branch below performs TUILogin.login with the
                                // returned signature.
                                if (!RequestParams.getInstance(context).hasIm()) {
                                    TUILogin.logout(null);
                                } else {
                                    if (RequestParams.getInstance(context).getUserType() == 2 &&
                                            !RequestParams.getInstance(context).isImOn()) {
                                        TUILogin.logout(null);
                                    } else {
                                        RequestParams.getInstance(context).startTask(RequestParams.buildImUserSigParams(), null);
                                    }
                                }
                                // The VOD config task starts after every login that carries a
                                // token, whatever the IM outcome. Its branch below loads the
                                // player licence from the response.
                                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);

                            }
                        }
                        break;
                    case TaskType_UserModify:
                        if (result instanceof JSONObject) {
                            //判断user是否为空，为空输出该对象结果
                            JSONObject userCheck = ((JSONObject) result).optJSONObject("user");
                            // A response without a "user" object changes nothing. Otherwise the
                            // stored login record is loaded and updated in two passes keyed on
                            // getUserType(): first a per-type merge through DialogUtils.mergeJson,
                            // then for types 3 and 2 a second copy of the response fields.
                            if (userCheck != null) {
                                JSONObject userInfo = RequestParams.getInstance(context).loadUserInfo();
                                int grade = RequestParams.getInstance(context).getUserType();
                                // User types other than 1, 2 or 3 skip this first pass. Type 1
                                // merges into the stored "user" and saves. Type 2 merges into
                                // "user" and then into the first student whose userid equals the
                                // response id.
                                switch (grade) {
                                    case 1:
                                        DialogUtils.mergeJson(userInfo.optJSONObject("user"), userCheck);
                                        RequestParams.getInstance(context).setUserInfo(userInfo);
                                        break;
                                    case 2:
                                        JSONObject userCh = userInfo.optJSONObject("user");
                                        DialogUtils.mergeJson(userCh, userCheck);
                                        //判断students中用户学生ID是否与更改后的uid相等，相等则更新学生信息
                                        JSONArray studentArr = userInfo.optJSONArray("students");
                                        // The loop stops at the first matching student and saves
                                        // once. With no match this pass saves nothing, but the
                                        // merge into "user" stays in the same in-memory record and
                                        // is saved by the second pass below.
                                        for (int j = 0; j < studentArr.length(); j++) {
                                            if (studentArr.optJSONObject(j).optInt("userid") == userCheck.optInt("id")) {
                                                JSONObject studenObj = studentArr.optJSONObject(j);
                                                DialogUtils.mergeJson(studenObj, userCheck);
                                                RequestParams.getInstance(context).setUserInfo(userInfo);
                                                break;
                                            }
                                        }
                                        break;
                                    case 3:
                                        //判断用户中user是否与更改的uid相等
                                        JSONObject loggedInUser = userInfo.optJSONObject("user");
                                        // For type 3, a response id that differs from the
                                        // logged-in user's id means a student entry changed. For
                                        // example, with stored user id 7, response id 42 updates
                                        // the student with userid 42, while response id 7 merges
                                        // into "user" itself.
                                        if (userCheck.optInt("id") != loggedInUser.optInt("id")) {
                                            //判断students中用户学生ID是否与更改后的uid相等，相等则更新学生信息
                                            JSONArray students = userInfo.optJSONArray("students");
                                            for (int j = 0; j < students.length(); j++) {
                                                if (students.optJSONObject(j).optInt("userid") == userCheck.optInt("id")) {
                                                    JSONObject student = students.optJSONObject(j);
                                                    DialogUtils.mergeJson(student, userCheck);
                                                    RequestParams.getInstance(context).setUserInfo(userInfo);
                                                    break;
                                                }
                                            }
                                        } else {
                                            DialogUtils.mergeJson(loggedInUser, userCheck);
                                            RequestParams.getInstance(context).setUserInfo(userInfo);
                                        }
                                        break;
                                }
                                //更新Student信息
                                if (RequestParams.getInstance(context).getUserType() == 3) {
                                    //判断用户中user是否与更改的uid相等
                                    JSONObject userCh = userInfo.optJSONObject("user");
                                    // Second pass for type 3. When the ids match, "user" is
                                    // replaced by the response object itself, so keys that exist
                                    // only in the stored "user" object are not kept in the saved
                                    // record.
                                    if (userCheck.optInt("id") == userCh.optInt("id")) {
                                        try {
                                            userInfo.put("user", userCheck);
                                            RequestParams.getInstance(context).setUserInfo(userInfo);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        //判断students中用户学生ID是否与更改后的uid相等，相等则更新学生信息
                                        JSONArray array = userInfo.optJSONArray("students");
                                        if (array != null && array.length() > 0) {
                                            // Every student whose userid matches gets each
                                            // top-level key of the response copied in, overwriting
                                            // values already there. Unlike the first pass, this
                                            // loop does not stop at the first match.
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject student = array.optJSONObject(i);
                                                if (student != null && student.optInt("userid") == userCheck.optInt("id")) {
                                                    //copy userCheck有的数据到student
                                                    Iterator<String> keys = userCheck.keys();
                                                    while (keys.hasNext()) {
                                                        String key = keys.next();
                                                        try {
                                                            // A failing put is printed and skipped, and copying
                                                            // goes on with the next key, so one bad value does
                                                            // not stop the others.
                                                            student.put(key, userCheck.opt(key));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // For type 3 the record is saved once after the second pass,
                                    // whether or not any student matched.
                                    RequestParams.getInstance(context).setUserInfo(userInfo);
                                } else if (RequestParams.getInstance(context).getUserType() == 2) {
                                    // The type 2 second pass ignores ids. The response fields are
                                    // copied into every student whose "default" is 1, and the
                                    // record is saved even when no student has that flag.
                                    JSONArray array = userInfo.optJSONArray("students");
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject student = array.optJSONObject(i);
                                            if (student != null && student.optInt("default") == 1) {
                                                //copy userCheck有的数据到student
                                                Iterator<String> keys = userCheck.keys();
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    try {
                                                        student.put(key, userCheck.opt(key));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    RequestParams.getInstance(context).setUserInfo(userInfo);
                                }
                            }
                        }
                        break;
                    case TaskType_AgendaRead:
                    case TaskType_ClientRemind:
                        if (result instanceof JSONObject) {
                            // setMoreInfo runs only for a JSONObject, but Event_MsgRead is posted
                            // for any non-Error response. It is posted from this worker thread,
                            // and greenrobot EventBus runs plain onEvent handlers on the posting
                            // thread.
                            RequestParams.getInstance(context).setMoreInfo((JSONObject) result);
                        }
                        EventBus.getDefault().post(new EventMessage(EventType.Event_MsgRead));
                        break;
                    case TaskType_UserLogout:
                        // Logout clears local state whenever the server answers with anything
                        // other than an Error, without reading the body. School code, stored user
                        // info, channel and last user are set to null, advertiseBean is reset and
                        // the IM session is logged out.
                        RequestParams.getInstance(context).saveSchoolCode(null);
                        RequestParams.getInstance(context).setUserInfo(null);
                        RequestParams.getInstance(context).saveChannel(null);
                        new AppPreferenceStore().saveLastUser(context, null);
                        CalberioApp.advertiseBean = new AdvertiseBean();
                        TUILogin.logout(null);
                        break;
                    case TaskType_DiaryCategory:
                        if (result instanceof JSONObject) {
                            // The raw response text is stored rather than a parsed object, so code
                            // reading these preferences must parse it again.
                            AppPreferenceStore.saveDiaryCategory(context, result.toString());
                        }
                        break;
                    case TaskType_DiaryQuestions:
                        if (result instanceof JSONObject) {
                            AppPreferenceStore.saveDiaryQuestions(context, result.toString());
                        }
                        break;
                    case TaskType_ClientConfig:
                        if (result instanceof JSONObject) {
                            // Only a JSONObject answer replaces the stored config; any other
                            // non-Error answer leaves the previous config in place.
                            new AppPreferenceStore().saveConfigData(context, (JSONObject) result);
                        }
                        break;
                    case TaskType_SchoolTerms:
                        if (result instanceof JSONObject) {
                            // optJSONArray gives null when "data" is missing or not an array, and
                            // that null is passed to saveSchoolTerms unchanged.
                            JSONArray terms = ((JSONObject) result).optJSONArray("data");
                            new AppPreferenceStore().saveSchoolTerms(context, terms);
                        }
                        break;
                    case TaskType_UpdateLogin:
                        JSONObject loginInfo = RequestParams.getInstance(context).loadUserInfo();
                        if (loginInfo != null) {
                            loginInfo.optString("token");
                        }
                        LastUser lastUser = new AppPreferenceStore().getLastUser(context);
                        if (lastUser != null) {
                            String userName = lastUser.userName;
                        }
                        // The last login time is stored in epoch milliseconds from Date.getTime(),
                        // taken when the response is processed rather than when the request was
                        // sent.
                        new AppPreferenceStore().saveLastLoginTime(context, new Date().getTime());
                        break;
                    case TaskType_GetDailyHomeList:
                        // Writes the slot that the useCacheKey check at the top of this method
                        // reads. After this, a cached banner request can be answered with this
                        // home-list object.
                        if (jsonObject != null) {
                            RequestParams.getInstance(context).setSchoolInfo(jsonObject);
                        }
                        break;
                    case TaskType_GetDailyTopicBannerParams:
                        // Same slot as the home list. This write is what lets later banner
                        // requests with useCacheKey skip the network.
                        if (jsonObject != null) {
                            RequestParams.getInstance(context).setSchoolInfo(jsonObject);
                        }
                        break;
                    case TaskType_IM_Get_User_Sig:
                        if (result instanceof JSONObject) {
                            // userSig comes from this response and the IM user id comes from
                            // RequestParams. TUILogin.login is asynchronous, so doInBackground
                            // returns at once and the callbacks below may run after this task's
                            // result has been delivered.
                            final String userSig = ((JSONObject) result).optString("userSig");
                            final String imUserId = RequestParams.getInstance(context).getImUserId();
                            TUILogin.login(imUserId, userSig, new V2TIMCallback() {
                                @Override
                                public void onError(int code, String desc) {
                                    // A failed IM login is only logged with its description and
                                    // the user id; nothing here retries it.
                                    Logger.debug("IM\u767b\u9304\u5931\u6557" + desc + "\n" + imUserId);
                                }

                                @Override
                                public void onSuccess() {
                                    Logger.debug("IM\u767b\u9304\u6210\u529f");
                                    // onImLoginSuccess is reached only from this success callback,
                                    // never from the failure path.
                                    RequestParams.getInstance(context).onImLoginSuccess();
                                }
                            });
                        }
                        break;
                    case TaskType_Video_GetSchoolVodConfig:
                        // licenseURL and licenseKey are read from the raw JSONObject and handed to
                        // TXLiveBase.setLicence. The listener only logs the load result code and
                        // reason, and because setListener is static, each run replaces any
                        // listener set earlier.
                        String licenseUrl = jsonObject.optString("licenseURL");
                        String licenseKey = jsonObject.optString("licenseKey");
                        Logger.debug(licenseUrl);
                        TXLiveBase.getInstance().setLicence(context, licenseUrl, licenseKey);
                        TXLiveBase.setListener(new TXLiveBaseListener() {
                            @Override
                            public void onLicenceLoaded(int result, String reason) {
                                Logger.debug(result + reason);
                            }
                        });
                        break;
                    case TaskType_Plat_Analysis_Api_Collection:
                        new AppPreferenceStore();
                        // After the collection upload gets a non-Error answer, the stored
                        // collection is saved as null.
                        AppPreferenceStore.saveCollection(context, null);
                        break;
                    default:
                        break;
                }
            }
        }
        // The returned object goes to onPostExecute on the main thread. Its type depends on the
        // branch above, or it is the raw response when no branch applied.
        return result;
    }

    /**
     * Returns null once cancelTask has run, so code holding this task must check before calling
     * it.
     */
    public TaskCallback getCallback() {
        return callback;
    }

    /**
     * publishProgress is protected final in AsyncTask, so this public wrapper lets any code
     * holding the task report progress. onProgressUpdate expects two Integers; for example
     * publishTaskProgress(512, 2048) reaches the callback as onProgress2(type, 512, 2048).
     */
    public void publishTaskProgress(Object... params) {
        super.publishProgress(params);
    }

    /**
     * Maps a type to a full endpoint by appending a path to one of three AppConfig bases, or by
     * passing an absolute URL through AppConfig.local. A type with no case, such as
     * TaskType_DreamStarterShare, falls out of the switch and gets mobileBaseUrl alone. Several
     * types share one path and are told apart only by the task type on the client side.
     */
    public String buildUrl(TaskType taskType) {
        // Read on each call, so the value reflects AppConfig at construction time. Paths are
        // appended with no separator, so the bases must end with a slash: for a base B,
        // TaskType_BaseData yields B followed by "base/data".
        String base_url = AppConfig.mobileBaseUrl;
        switch (taskType) {
            case TaskType_BaseData:
                base_url = base_url + "base/data";
                break;
            case TaskType_BaseSubjects:
                base_url = base_url + "base/subjects";
                break;
            // TaskType_UserLogin, TaskType_UserSecondLogin and TaskType_UserLoginOnlyVerify all
            // post to "user/login". Only the first two have post-processing in doInBackground, so
            // TaskType_UserLoginOnlyVerify returns the raw response and stores no session.
            case TaskType_UserLogin:
                base_url = base_url + "user/login";
                break;
            case TaskType_UserSecondLogin:
                base_url = base_url + "user/login";
                break;
            case TaskType_userGenVcode:
                base_url = base_url + "user/gen_vcode";
                break;
            case TaskType_userLoginUnlock:
                base_url = base_url + "user/login_unlock";
                break;
            case TaskType_UserLoginOnlyVerify:
                base_url = base_url + "user/login";
                break;
            // Its post-processing clears stored user data for any non-Error answer, so the URL
            // here decides which server call triggers the local logout.
            case TaskType_UserLogout:
                base_url = base_url + "user/logout";
                break;
            case TaskType_UserInfo:
                base_url = base_url + "user/info";
                break;
            case TaskType_UserParents:
                base_url = base_url + "user/parents";
                break;
            case TaskType_UserBinding:
                base_url = base_url + "user/binding";
                break;
            case TaskType_UserBindings:
                base_url = base_url + "user/bindings";
                break;
            case TaskType_UserUnBinding:
                base_url = base_url + "user/unbinding";
                break;
            // This type maps to "user/binding_students"; the path comes from this case alone,
            // whatever the constant's name suggests.
            case TaskType_UserUnBindingStudents:
                base_url = base_url + "user/binding_students";
                break;
            case TaskType_BindingAudi:
                base_url = base_url + "user/binding_master_audit";
                break;
            case TaskType_UserResetPwd:
                base_url = base_url + "user/reset_pwd";
                break;
            case TaskType_ResetPwdVcode:
                base_url = base_url + "user/reset_pwd_vcode";
                break;
            case TaskType_UserModifyPwd:
                base_url = base_url + "user/modify_pwd";
                break;
            case TaskType_UserSchools:
                base_url = base_url + "user/schools";
                break;
            case TaskType_UserConfirmEmail:
                base_url = base_url + "user/confirm_email";
                break;
            case TaskType_UserPhoneVcode:
                base_url = base_url + "user/phone_vcode";
                break;
            case TaskType_RegUserPhoneVcode:
                base_url = base_url + "user/reg_phone_vcode";
                break;
            // Both phone-confirmation types, the plain one and the registration one, lead to the
            // same valid_phone update of the stored record in doInBackground.
            case TaskType_UserConfirmPhone:
                base_url = base_url + "user/confirm_phone";
                break;
            case TaskType_RegUserConfirmPhone:
                base_url = base_url + "user/reg_confirm_phone";
                break;
            case TaskType_UserChangeStu:
                base_url = base_url + "user/change_stu";
                break;
            // The response to this path drives the two-pass merge of "user" and student entries in
            // doInBackground.
            case TaskType_UserModify:
                base_url = base_url + "user/modify";
                break;
            case TaskType_ExperienceAdd:
                base_url = base_url + "user/add_experience";
                break;
            case TaskType_ExperienceDel:
                base_url = base_url + "user/del_experience";
                break;
            case TaskType_userMasterParentSet:
                base_url = base_url + "user/master_parent_set";
                break;
            case TaskType_userMasterParentReset:
                base_url = base_url + "user/unbinding_master";
                break;
            case TaskType_GroupsList:
                base_url = base_url + "groups/list";
                break;
            case TaskType_GroupsLayers:
                base_url = base_url + "groups/layers";
                break;
            case TaskType_UpdateGroups:
                base_url = base_url + "groups/update";
                break;
            case TaskType_GroupsMembers:
                base_url = base_url + "groups/members";
                break;
            case TaskType_AgendaLabel:
                base_url = base_url + "agenda/label";
                break;
            case TaskType_AgendaUserList:
                base_url = base_url + "agenda/user_list";
                break;
            // Each NoReply type shares the path of its counterpart, so the two requests can differ
            // on the server only through the other map entries.
            case TaskType_AgendaUserListNoReply:
                base_url = base_url + "agenda/user_list";
                break;
            case TaskType_AgendaScUserList:
                base_url = base_url + "agenda/sc_user_list";
                break;
            case TaskType_AgendaScUserListNoReply:
                base_url = base_url + "agenda/sc_user_list";
                break;
            case TaskType_NoticeQuestion:
                base_url = base_url + "notice/question";
                break;
            case TaskType_NoticeReply:
                base_url = base_url + "notice/reply";
                break;
            case TaskType_TeacherReply:
                base_url = base_url + "notice/teacherReply";
                break;
            // MessageSend, SendDepts, ExperienceAdd, HomeworkCreate, DiaryCreate and both upload
            // types are the ones routed to executeTask; their URLs are built here in the same way
            // as every other type.
            case TaskType_MessageSend:
                base_url = base_url + "message/send";
                break;
            case TaskType_SendDepts:
                base_url = base_url + "message/send_depts";
                break;
            case TaskType_DiaryList:
                base_url = base_url + "diary/list";
                break;
            case TaskType_DiaryDetail:
                base_url = base_url + "diary/detail";
                break;
            // Agenda, Agenda_More, Notice, IM, Homework and Homework_Details all map to
            // "agenda/list". Anything that tells these requests apart on the server has to travel
            // in other map entries.
            case TaskType_Agenda:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_Agenda_More:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_AgendaRead:
                base_url = base_url + "agenda/read";
                break;
            case TaskType_Notice:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_IM:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_GroupDetails:
                base_url = base_url + "groups/detail";
                break;
            case TaskType_DiaryCategory:
                base_url = base_url + "diary/category";
                break;
            case TaskType_DiaryCreate:
                base_url = base_url + "diary/create";
                break;
            case TaskType_DiaryDelete:
                base_url = base_url + "diary/delete";
                break;
            case TaskType_DiaryMoodAdd:
                base_url = base_url + "diary/mood_add";
                break;
            case TaskType_DiaryConfirm:
                base_url = base_url + "diary/confirm";
                break;
            case TaskType_DiaryComment:
                base_url = base_url + "diary/comment";
                break;
            case TaskType_DiaryCategoryCreate:
                base_url = base_url + "diary/category_create";
                break;
            case TaskType_DiaryUpdateBg:
                base_url = base_url + "diary/update_bg";
                break;
            case TaskType_DiaryWeekScore:
                base_url = base_url + "diary/week_score";
                break;
            case TaskType_DiarySchools:
                base_url = base_url + "diary/schools";
                break;
            case TaskType_DiaryQuestions:
                base_url = base_url + "diary/questions";
                break;
            case TaskType_DiaryQuestionEdit:
                base_url = base_url + "diary/question_edit";
                break;
            case TaskType_DiaryQuestionMark:
                base_url = base_url + "diary/question_mark";
                break;
            case TaskType_DiaryQuestionDel:
                base_url = base_url + "diary/question_del";
                break;
            case TaskType_HomeworkCreate:
                base_url = base_url + "homework/create";
                break;
            // Both homework list types reuse "agenda/list", like the agenda and notice types
            // above.
            case TaskType_Homework:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_Homework_Details:
                base_url = base_url + "agenda/list";
                break;
            case TaskType_SchoolClzs:
                base_url = base_url + "school/clzs";
                break;
            case TaskType_Uploadfile:
                base_url = base_url + "uploadfile";
                break;
            // The daily upload uses dailyApiBaseUrl while TaskType_Uploadfile uses mobileBaseUrl.
            // Both still go through executeTask.
            case TaskTYpe_UpLoadfileDialy:
                base_url = AppConfig.dailyApiBaseUrl + "uploadfile";
                break;
            case TaskType_GroupUpdateLogo:
                base_url = base_url + "groups/update_logo";
                break;
            case TaskType_GenQrCode:
                base_url = base_url + "user/gen_qrcode";
                break;
            // ClientRemind, ClientConfig and SchoolTerms responses are written to RequestParams or
            // preferences after a successful call, so these three paths feed stored state.
            case TaskType_ClientRemind:
                base_url = base_url + "client/remind";
                break;
            case TaskType_ClientConfig:
                base_url = base_url + "client/config";
                break;
            case TaskType_SchoolTerms:
                base_url = base_url + "school/terms";
                break;
            case TaskType_DevicesLog:
                base_url = base_url + "user/deviceslog";
                break;
            case TaskType_UserWipeout:
                base_url = base_url + "user/wipeout";
                break;
            case TaskType_UserParentStudentSet:
                base_url = base_url + "user/parent_student_set";
                break;
            case TaskType_UserSchoolDepts:
                base_url = base_url + "user/school_depts";
                break;
            case TaskType_UserSchoolDeptsChange:
                base_url = base_url + "user/school_dept_change";
                break;
            case TaskType_UserParentStudentsNum:
                base_url = base_url + "user/parent_students_num";
                break;
            case TaskType_UserSaveStudentDream:
                base_url = base_url + "user/save_student_dream";
                break;
            // A successful call to this path records the current time as the last login time.
            case TaskType_UpdateLogin:
                base_url = base_url + "user/login_update";
                break;
            case TaskType_AtteClassList:
                base_url = base_url + "atte/class_list";
                break;
            case TaskType_AtteDetails:
                base_url = base_url + "atte/detail";
                break;
            case TaskType_AtteSave:
                base_url = base_url + "atte/save";
                break;
            case TaskType_AtteSaveRemark:
                base_url = base_url + "atte/save_remark";
                break;
            case TaskType_AtteMemoList:
                base_url = base_url + "atte/memo_list";
                break;
            case TaskType_AtteSaveMemo:
                base_url = base_url + "atte/save_memo";
                break;
            case TaskType_AtteDelMemo:
                base_url = base_url + "atte/del_memo";
                break;
            case TaskType_AtteLeaveList:
                base_url = base_url + "atte/leave_list";
                break;
            case TaskType_AtteSaveLeave:
                base_url = base_url + "atte/save_leave";
                break;
            case TaskType_Atte_Frequency_List:
                base_url = base_url + "atte/frequency_list";
                break;
            // TaskType_LeaveReason maps to "atte/askleave_cause_list".
            case TaskType_LeaveReason:
                base_url = base_url + "atte/askleave_cause_list";
                break;
            case TaskType_AtteAbsenceCauseList:
                base_url = base_url + "atte/absence_cause_list";
                break;
            // TaskType_SearchGroupsMembers reuses "groups/members", so it differs from
            // TaskType_GroupsMembers only in its other map entries and in its callback routing.
            case TaskType_SearchGroupsMembers:
                base_url = base_url + "groups/members";
                break;
            case TaskType_ActivityOption:
                base_url = base_url + "activity/option";
                break;
            case TaskType_ActivityFields:
                base_url = base_url + "activity/fields";
                break;
            case TaskType_SchoolTerm:
                base_url = base_url + "base/school/term";
                break;
            case TaskType_ActivityAdd:
                base_url = base_url + "activity/add";
                break;
            case TaskType_ActivityInfo:
                base_url = base_url + "activity/info";
                break;
            case TaskType_ActivityDel:
                base_url = base_url + "activity/del";
                break;
            // From here the Daily types target dailyApiBaseUrl. The exceptions are
            // TaskType_GetDailySetting and TaskType_GetDailyInterestSubmit, which append to
            // mobileBaseUrl.
            case TaskType_GetDailyTagsParams:
                base_url = AppConfig.dailyApiBaseUrl + "tags/tags_list";
                break;
            case TaskType_GetDailySubmitTagsParams:
                base_url = AppConfig.dailyApiBaseUrl + "tags/save";
                break;
            case TaskType_GetDailyFavUsersParams:
                base_url = AppConfig.dailyApiBaseUrl + "user/fav_users";
                break;
            case TaskType_GetDailySubmitFavUsersParams:
                base_url = AppConfig.dailyApiBaseUrl + "user/savefavUsers";
                break;
            case TaskType_GetDailySubmitFavUserParams:
                base_url = AppConfig.dailyApiBaseUrl + "user/followed";
                break;
            case TaskType_GetDailyCancelFavUsersParams:
                base_url = AppConfig.dailyApiBaseUrl + "user/unfollow";
                break;
            // This is the one type that can be answered from the school-info cache when
            // useCacheKey is present.
            case TaskType_GetDailyTopicBannerParams:
                base_url = AppConfig.dailyApiBaseUrl + "daily/base_list";
                break;
            case TaskType_GetDailyAuthorListParams:
                base_url = AppConfig.dailyApiBaseUrl + "user/page_list";
                break;
            case TaskType_GetDailyFavArticleListParams:
                base_url = AppConfig.dailyApiBaseUrl + "article/page_list";
                break;
            case TaskType_GetDailyFavAuthorListParams:
                base_url = AppConfig.dailyApiBaseUrl + "article/page_author_list";
                break;
            // A successful call to this path fills the cache that banner requests read.
            case TaskType_GetDailyHomeList:
                base_url = AppConfig.dailyApiBaseUrl + "daily/home";
                break;
            case TaskType_GetDailyArticleDetails:
                base_url = AppConfig.dailyApiBaseUrl + "article/detail";
                break;
            case TaskType_GetDailySearch:
                base_url = AppConfig.dailyApiBaseUrl + "daily/search";
                break;
            case TaskType_GetDailyClassListParams:
                base_url = AppConfig.dailyApiBaseUrl + "topic/page_list";
                break;
            case TaskType_GetDailyTopicDetailParams:
                base_url = AppConfig.dailyApiBaseUrl + "topic/detail";
                break;
            case TaskType_GetDailyTopicCollect:
                base_url = AppConfig.dailyApiBaseUrl + "topic/collect";
                break;
            case TaskType_GetDailyArticleCollect:
                base_url = AppConfig.dailyApiBaseUrl + "article/collect";
                break;
            case TaskType_GetDailyArticleHeart:
                base_url = AppConfig.dailyApiBaseUrl + "article/liked";
                break;
            case TaskType_GetDailyTopicHeart:
                base_url = AppConfig.dailyApiBaseUrl + "topic/liked";
                break;
            // Despite the Daily prefix, this and the next case append to mobileBaseUrl.
            case TaskType_GetDailySetting:
                base_url = base_url + "user/close_daily_setting";
                break;
            case TaskType_GetDailyInterestSubmit:
                base_url = base_url + "user/save_user_interested";
                break;
            case TaskType_TeachRoomList:
                base_url = base_url + "activity/class_list";
                break;
            case TaskType_CompaignList:
                base_url = base_url + "activity/activity_list";
                break;
            case TaskType_CompaignMemberList:
                base_url = base_url + "activity/students";
                break;
            case TaskType_ThReg:
                base_url = base_url + "user/th_reg";
                break;
            case TaskType_Check_th_user:
                base_url = base_url + "user/check_th_user";
                break;
            case TaskType_Bind_Account_th_user:
                base_url = base_url + "user/th_bind_account";
                break;
            case TaskType_Pay_Record:
                base_url = base_url + "order/listyear";
                break;
            case TaskType_Pay_Query:
                base_url = base_url + "order/list";
                break;
            case TaskType_Pay_Submit:
                base_url = base_url + "order/pay";
                break;
            case TaskType_Card_Pay_Submit:
                base_url = base_url + "order/card_pay";
                break;
            case TaskType_Order_Create_User:
                base_url = base_url + "order/create_user";
                break;
            case TaskType_Order_Pay_Query:
                base_url = base_url + "order/pay_query";
                break;
            case TaskType_Order_Amount:
                base_url = base_url + "order/get_order_amount";
                break;
            case TaskType_Order_Default_Card:
                base_url = base_url + "order/set_default_card";
                break;
            case TaskType_Order_Checkiin:
                base_url = base_url + "order/checkiin";
                break;
            // Names AppConfig.mobileBaseUrl directly, which is the same value base_url starts
            // with.
            case TaskType_Order_Prepay:
                base_url = AppConfig.mobileBaseUrl + "order/prepay";
                break;
            // The TaskOrMethod constants behave like any other type; only their prefix differs.
            // Their spelling must match the enum exactly, including TaskOrMethor.
            case TaskOrMethod_Pay_Save_Pwd:
                base_url = base_url + "user/save_pay_pwd";
                break;
            case TaskOrMethor_Pay_Modify_Pwd:
                base_url = base_url + "user/modify_pay_pwd";
                break;
            case TaskOrMethor_Pay_Change_Pwd:
                base_url = base_url + "user/change_paypwd";
                break;
            case TaskOrMethod_Check_Pay_Pwd:
                base_url = base_url + "user/check_pay_pwd";
                break;
            case TaskOrMethod_User_Maintain_Flag:
                base_url = base_url + "user/maintain_flag";
                break;
            case TaskOrMethod_User_Set_Fingerprint:
                base_url = base_url + "user/set_fingerprint";
                break;
            case TaskOrMethod_User_Disabled_Fingerprint:
                base_url = base_url + "user/disabled_fingerprint";
                break;
            case TaskOrMethod_User_Check_Fingerprint:
                base_url = base_url + "user/check_fingerprint";
                break;
            // The activity discovery types below all use dailyApiBaseUrl.
            case TaskOrMethod_Activity_Home:
                base_url = AppConfig.dailyApiBaseUrl + "activity/home";
                break;
            case TaskOrMethod_Page_New_Activity:
                base_url = AppConfig.dailyApiBaseUrl + "activity/page_newactivity";
                break;
            case TaskOrMethod_Daily_Classlist:
                base_url = AppConfig.dailyApiBaseUrl + "daily/classlist";
                break;
            case TaskOrMethod_Activity_Recommend_Activity:
                base_url = AppConfig.dailyApiBaseUrl + "activity/recommend_activity";
                break;
            case TaskOrMethod_Activity_Hot_Activity:
                base_url = AppConfig.dailyApiBaseUrl + "activity/hot_activity";
                break;
            case TaskOrMethod_Activity_Activity_Curriculum:
                base_url = AppConfig.dailyApiBaseUrl + "activity/activity_curriculum";
                break;
            case TaskOrMethod_Artivity_Subarea_List:
                base_url = AppConfig.dailyApiBaseUrl + "activity/subarea_list";
                break;
            case TaskOrMethod_Activity_Area_List:
                base_url = AppConfig.dailyApiBaseUrl + "activity/area_list";
                break;
            case TaskOrMethod_Activity_Search_Condition:
                base_url = AppConfig.dailyApiBaseUrl + "activity/search_condition";
                break;
            case TaskOrMethod_Activity_Search:
                base_url = AppConfig.dailyApiBaseUrl + "activity/search";
                break;
            case TaskOrMethod_Activity_Collect:
                base_url = AppConfig.dailyApiBaseUrl + "activity/collect";
                break;
            case TaskOrMethod_Activity_Liked:
                base_url = AppConfig.dailyApiBaseUrl + "activity/liked";
                break;
            case TaskOrMethod_Activity_Collect_Curriculum:
                base_url = AppConfig.dailyApiBaseUrl + "activity/collect_activity_curriculum";
                break;
            case TaskOrMethod_Activity_Author_Related_List:
                base_url = AppConfig.dailyApiBaseUrl + "activity/author_related_list";
                break;
            case TaskOrMethod_Activity_User_Page_List:
                base_url = AppConfig.dailyApiBaseUrl + "activity/user_page_list";
                break;
            case TaskType_GetCommunityHomeList:
                base_url = AppConfig.dailyApiBaseUrl + "community/home";
                break;
            case TaskType_GetCommunityArtcleHot:
                base_url = AppConfig.dailyApiBaseUrl + "community/hot_articles_list";
                break;
            case TaskType_GetCommunityArtcleNew:
                base_url = AppConfig.dailyApiBaseUrl + "community/new_articles_list";
                break;
            case TaskType_GetCommunityLocalHot:
                base_url = AppConfig.dailyApiBaseUrl + "community/localhot_activity_list";
                break;
            case TaskType_GetCommunityAuthorHOT:
                base_url = AppConfig.dailyApiBaseUrl + "community/hot_channel_list";
                break;
            case TaskType_GetCommunityActivityDetail:
                base_url = AppConfig.dailyApiBaseUrl + "activity/detail";
                break;
            case TaskType_GetCommunityCurriculumDetail:
                base_url = AppConfig.dailyApiBaseUrl + "curriculum/detail";
                break;
            case TaskType_GetCommunityCollect:
                base_url = AppConfig.dailyApiBaseUrl + "curriculum/collect";
                break;
            case TaskType_GetCommunityLiked:
                base_url = AppConfig.dailyApiBaseUrl + "curriculum/liked";
                break;
            case TaskType_GetCommunityUserPageList:
                base_url = AppConfig.dailyApiBaseUrl + "curriculum/user_page_list";
                break;
            // From here most cases name AppConfig.mobileBaseUrl directly instead of base_url. The
            // value is the same, so either form gives the same URL.
            case TaskType_Card_List:
                base_url = AppConfig.mobileBaseUrl + "order/card_list";
                break;
            case TaskType_Create_Card:
                base_url = AppConfig.mobileBaseUrl + "order/create_card";
                break;
            case TaskType_Relieve_Card:
                base_url = AppConfig.mobileBaseUrl + "order/relieve_card";
                break;
            case TaskType_Pay_Channel:
                base_url = AppConfig.mobileBaseUrl + "order/pay_channel";
                break;
            case TaskType_Check_ThreeD_Source:
                base_url = AppConfig.mobileBaseUrl + "order/check_treeds_sourceid";
                break;
            case TaskType_User_Coupon_List:
                base_url = AppConfig.mobileBaseUrl + "coupon/user_coupon_list";
                break;
            case TaskType_Coupon_Activity:
                base_url = AppConfig.mobileBaseUrl + "coupon/coupon_activity";
                break;
            case TaskType_CheckBindMasterCard:
                base_url = AppConfig.mobileBaseUrl + "coupon/checkBindMasterCard";
                break;
            // The data/json lookups use appBaseUrlCurrent, the third base, instead of the mobile
            // or daily API bases.
            case TaskType_FindSchoolClassByCode:
                base_url = AppConfig.appBaseUrlCurrent + "data/json/findSchoolClassByCode";
                break;
            case TaskType_GetClassByGrade:
                base_url = AppConfig.appBaseUrlCurrent + "data/json/getClassByGrade";
                break;
            case TaskType_Student_Reg:
                base_url = AppConfig.mobileBaseUrl + "user/student_reg";
                break;
            case TaskType_Query_User_Address_Page:
                base_url = AppConfig.mobileBaseUrl + "useraddress/query_user_address_page";
                break;
            case TaskType_Save_Or_Update_User_Address:
                base_url = AppConfig.mobileBaseUrl + "useraddress/save_or_update_user_address";
                break;
            case TaskType_Delete_User_Address:
                base_url = AppConfig.mobileBaseUrl + "useraddress/delete_user_address";
                break;
            case TaskType_Order_List:
                base_url = AppConfig.mobileBaseUrl + "eshop/order_list";
                break;
            // The shop types are split across bases: the goods URL and order submit use
            // dailyApiBaseUrl, while the order list and payment calls around them use
            // mobileBaseUrl.
            case TaskType_Get_Goods_Url:
                base_url = AppConfig.dailyApiBaseUrl + "eshopgoods/get_goods_url";
                break;
            case TaskType_Submit_Order:
                base_url = AppConfig.dailyApiBaseUrl + "eshoporder/submit_order";
                break;
            case TaskType_Order_PayToFPS:
                base_url = AppConfig.mobileBaseUrl + "order/payToFPS";
                break;
            case TaskType_ShowEshopOrderDetail:
                base_url = AppConfig.dailyApiBaseUrl + "eshoporder/showEshopOrderDetail";
                break;
            case TaskType_Set_Complete_State:
                base_url = AppConfig.dailyApiBaseUrl + "eshoporder/set_complete_state";
                break;
            case TaskType_SubmitFPSPay:
                base_url = AppConfig.mobileBaseUrl + "order/submitFPSPay";
                break;
            case TaskType_SubmitTapAndGoPay:
                base_url = AppConfig.mobileBaseUrl + "order/submitTapAndGoPay";
                break;
            case TaskType_CheckOrderPay:
                base_url = AppConfig.mobileBaseUrl + "order/checkOrderPay";
                break;
            case TaskType_EShopIndex:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/index";
                break;
            case TaskType_EShopIndexModules:
                base_url = AppConfig.dailyApiBaseUrl + "api/serviceRecommend/getRecommendByTypeAndModulesLimit";
                break;
            case TaskType_EShop_MORE:
                base_url = AppConfig.dailyApiBaseUrl + "api/serviceRecommend/getRecommendSortByTypeAndModules";
                break;
            case TaskType_EShop_Banner:
                base_url = AppConfig.mobileBaseUrl + "school_icon/serviceList";
                break;
            case TaskType_SetReadUser:
                base_url = AppConfig.mobileBaseUrl + "service/setReadUser";
                break;
            case TaskType_MerchantIndex:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/merchants/index";
                break;
            case TaskType_EShopGoodsDetails:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/goods/details";
                break;
            case TaskType_Add_Cart:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/add_cart";
                break;
            case TaskType_Cart:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/cart";
                break;
            case TaskType_Del_Cart:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/del_cart";
                break;
            case TaskType_Express:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/express";
                break;
            case TaskType_Order_Submit:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/order/submit";
                break;
            case TaskType_Notice_Goods:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/goods/notice_goods";
                break;
            case TaskType_Cart_count:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/cart_count";
                break;
            case TaskType_Get_Merchants:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/merchants/get_merchants";
                break;
            case TaskType_Get_Merchants_Info:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/merchants/get_merchant_info";
                break;
            case TaskType_Order_Refund:
                base_url = AppConfig.mobileBaseUrl + "order/refund";
                break;
            case TaskType_Order_Cancel:
                base_url = AppConfig.mobileBaseUrl + "order/cancel";
                break;
            case TaskType_Save_Lang:
                base_url = AppConfig.mobileBaseUrl + "user/save_lang";
                break;
            case TaskType_Get_Current_School_Year:
                base_url = AppConfig.mobileBaseUrl + "user/get_current_school_year";
                break;
            case TaskType_Order_Cause:
                base_url = AppConfig.mobileBaseUrl + "order/order_cause";
                break;
            // The V3 community, shop and favourite types all use dailyApiBaseUrl with a "v3/" path
            // prefix.
            case TaskType_V3_Community_Menu:
                base_url = AppConfig.dailyApiBaseUrl + "v3/community/menu";
                break;
            case TaskType_V3_Community_Index:
                base_url = AppConfig.dailyApiBaseUrl + "v3/community/index";
                break;
            case TaskType_V3_EShop_Index:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/index";
                break;
            case TaskType_V3_EShop_Memu:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/menu";
                break;
            case TaskType_V3_EShop_Channel:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/channel";
                break;
            case TaskType_V3_EShop_GoodsList:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/goods_list";
                break;
            case TaskType_V3_EShop_Merchant_Goods_Types:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/merchant_goods_types";
                break;
            case TaskType_V3_EShop_Base_Goods_Type:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/base_goods_type";
                break;
            case TaskType_V3_EShop_Channels:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/channels";
                break;
            case TaskType_V3_EShop_Channel_Data:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/channel_data";
                break;
            case TaskType_V3_EShop_Recommend_Goods_List:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/recommend_goods_list";
                break;
            case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/pay_success_recommend_goods_list";
                break;
            case TaskType_V3_Favorite_Cannel_Articles:
                base_url = AppConfig.dailyApiBaseUrl + "v3/favorite/channel_articles";
                break;
            case TaskType_V3_Favorite_Cannel_Activity:
                base_url = AppConfig.dailyApiBaseUrl + "v3/favorite/channel_activity";
                break;
            case TaskType_V3_Favorite_Cannel_Curriculum:
                base_url = AppConfig.dailyApiBaseUrl + "v3/favorite/channel_curriculum";
                break;
            case TaskType_V3_Favorite_GOODS:
                base_url = AppConfig.dailyApiBaseUrl + "v3/favorite/goods";
                break;
            case TaskType_V3_Favorite_Addordel:
                base_url = AppConfig.dailyApiBaseUrl + "v3/favorite/addordel";
                break;
            case TaskType_Get_Base_Goods_Types:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/get_base_goods_types";
                break;
            case TaskType_Get_Goods_Types:
                base_url = AppConfig.dailyApiBaseUrl + "v3/eshop/get_goods_types";
                break;
            case TaskType_Channel_New:
                base_url = AppConfig.dailyApiBaseUrl + "user/channel_new";
                break;
            case TaskType_Activity_New:
                base_url = AppConfig.dailyApiBaseUrl + "activity/activity_new";
                break;
            case TaskType_Curriculum_New:
                base_url = AppConfig.dailyApiBaseUrl + "curriculum/curriculum_new";
                break;
            case TaskType_Channel_List:
                base_url = AppConfig.dailyApiBaseUrl + "community/channel_list";
                break;
            case TaskType_Find_Topic_Author_Page:
                base_url = AppConfig.dailyApiBaseUrl + "topic/find_topic_author_page";
                break;
            case TaskType_Find_Topic_Url_Page:
                base_url = AppConfig.dailyApiBaseUrl + "topic/find_topic_url_page";
                break;
            case TaskType_Find_Topic_Goods_Page:
                base_url = AppConfig.dailyApiBaseUrl + "topic/find_topic_goods_page";
                break;
            case TaskType_Coupon_Activity_New:
                base_url = AppConfig.mobileBaseUrl + "coupon/coupon_activity_new";
                break;
            case TaskType_Coupon_User_Coupon_List_New:
                base_url = AppConfig.mobileBaseUrl + "coupon/user_coupon_list_new";
                break;
            case TaskType_User_RegionList:
                base_url = AppConfig.mobileBaseUrl + "user/regionList";
                break;
            case TaskType_User_UpdateUserRegion:
                base_url = AppConfig.mobileBaseUrl + "user/updateUserRegion";
                break;
            case TaskType_Topic_Find_Topic_Curriculm_Page:
                base_url = AppConfig.dailyApiBaseUrl + "topic/find_topic_curriculum_page";
                break;
            case TaskType_Topic_Find_Topic_Activity_Page:
                base_url = AppConfig.dailyApiBaseUrl + "topic/find_topic_activity_page";
                break;
            case TaskType_CouponSystem_GiveCoupon:
                base_url = AppConfig.mobileBaseUrl + "couponSystem/giveCoupon";
                break;
            case TaskType_OrderLockCoupon:
                base_url = AppConfig.mobileBaseUrl + "order/getOrderLockCoupon";
                break;
            case TaskType_OrderActivitySubmit:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/order/activitySubmit";
                break;
            case TaskType_Time_Stamp:
                base_url = AppConfig.dailyApiBaseUrl + "home/time_stamp";
                break;
            case TaskType_School_Icon:
                base_url = AppConfig.mobileBaseUrl + "school_icon/list";
                break;
            case TaskType_Meeting_Status:
                base_url = AppConfig.mobileBaseUrl + "message/get_meeting_status";
                break;
            case TaskTYpe_Meeting_Update:
                base_url = AppConfig.mobileBaseUrl + "message/update_meeting_start";
                break;
            // Both search types use appBaseUrlCurrent with a "sample-search/api/" prefix.
            case TaskType_Api_Search:
                base_url = AppConfig.appBaseUrlCurrent + "sample-search/api/search";
                break;
            case TaskType_Api_Search_Index:
                base_url = AppConfig.appBaseUrlCurrent + "sample-search/api/search_index";
                break;
            case TaskType_Coupon_Activity_List:
                base_url = AppConfig.dailyApiBaseUrl + "activity/coupon_activity_list";
                break;
            case TaskType_Order_SubmitZeroPay:
                base_url = AppConfig.mobileBaseUrl + "order/submitZeroPay";
                break;
            case TaskType_Groups_GroupAtteList:
                base_url = AppConfig.mobileBaseUrl + "groups/groupAtteList";
                break;
            case TaskType_Groups_AtteList:
                base_url = AppConfig.mobileBaseUrl + "groups/atteList";
                break;
            case TaskType_User_Find_SubAccount:
                base_url = AppConfig.dailyApiBaseUrl + "user/find_subAccount";
                break;
            case TaskType_Pushmsg_List:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/pushmsg/list";
                break;
            case TaskType_Sponsor_Detail:
                base_url = AppConfig.dailyApiBaseUrl + "sponsor/detail";
                break;
            case TaskType_Sponsor_Find:
                base_url = AppConfig.dailyApiBaseUrl + "sponsor/find";
                break;
            case TaskType_Sponsor_liked:
                base_url = AppConfig.dailyApiBaseUrl + "sponsor/liked";
                break;
            case TaskType_Update_Push_Status:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/pushmsg/update_push_status";
                break;
            // This read-status type uses dailyApiBaseUrl under "eshop/pushmsg/".
            // TaskType_Pushmsg_Update_Msg_Read_Status further down uses mobileBaseUrl under
            // "pushmsg/".
            case TaskType_Update_Msg_Read_Status:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/pushmsg/update_msg_read_status";
                break;
            case TaskType_Pushmsg_Remind_Num:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/pushmsg/remind_num";
                break;
            case TaskType_Coupon_Use_List:
                base_url = AppConfig.dailyApiBaseUrl + "coupon/coupon_use_list";
                break;
            case TaskType_Video_List:
                base_url = AppConfig.mobileBaseUrl + "video/video_list";
                break;
            case TaskType_Video_Receive_Video_List:
                base_url = AppConfig.mobileBaseUrl + "video/receive_video_list";
                break;
            case TaskType_Video_Public_Video_list:
                base_url = AppConfig.mobileBaseUrl + "video/public_video_list";
                break;
            case TaskType_Video_FindVideoStatus:
                base_url = AppConfig.mobileBaseUrl + "video/findVideoStatus";
                break;
            case TaskType_Video_GetPlaySign:
                base_url = AppConfig.mobileBaseUrl + "video/getPlaySign";
                break;
            case TaskType_Update_Video_Status:
                base_url = AppConfig.mobileBaseUrl + "video/update_video_status";
                break;
            // TaskType_Video_PhaseList maps to "school/gradeList" rather than a video path.
            case TaskType_Video_PhaseList:
                base_url = AppConfig.mobileBaseUrl + "school/gradeList";
                break;
            case TaskType_Video_SubjectList:
                base_url = AppConfig.mobileBaseUrl + "video/subjectList";
                break;
            case TaskType_Video_CategoryList:
                base_url = AppConfig.mobileBaseUrl + "video/categoryList";
                break;
            case TaskType_Video_UnitList:
                base_url = AppConfig.mobileBaseUrl + "video/unitList";
                break;
            case TaskType_Sponsor_CheckSponsor:
                base_url = AppConfig.dailyApiBaseUrl + "sponsor/checkSponsor";
                break;
            case TaskType_Video_Update_Play_Record:
                base_url = AppConfig.mobileBaseUrl + "video/update_play_record";
                break;
            case TaskType_EShop_Count:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/count";
                break;
            case TaskType_Eshop_ReOrder:
                base_url = AppConfig.dailyApiBaseUrl + "eshop/ReOrder";
                break;
            case TaskType_Tags_Class_List:
                base_url = AppConfig.dailyApiBaseUrl + "tags/class_list";
                break;
            case TaskType_Tags_Tag_level_List:
                base_url = AppConfig.dailyApiBaseUrl + "tags/tag_level_list";
                break;
            case TaskType_Tags_Tag_Data_List:
                base_url = AppConfig.dailyApiBaseUrl + "tags/tag_data_list";
                break;
            case TaskType_Tags_Save_User_Skill_Level:
                base_url = AppConfig.dailyApiBaseUrl + "tags/save_user_skill_level";
                break;
            case TaskType_Tags_Tag_Home:
                base_url = AppConfig.dailyApiBaseUrl + "tags/tag_home";
                break;
            case TaskType_Video_Like:
                base_url = AppConfig.mobileBaseUrl + "video/like_video";
                break;
            case TaskType_Video_Collect:
                base_url = AppConfig.mobileBaseUrl + "video/collect_video";
                break;
            case TaskType_Video_Share_List:
                base_url = AppConfig.mobileBaseUrl + "video/share_list";
                break;
            case TaskType_Video_Barrage_Reply_List:
                base_url = AppConfig.mobileBaseUrl + "video/barrage_reply_list";
                break;
            case TaskType_Video_Understand:
                base_url = AppConfig.mobileBaseUrl + "video/understand";
                break;
            case TaskType_Video_DeleteBarrage:
                base_url = AppConfig.mobileBaseUrl + "video/deleteBarrage";
                break;
            case TaskType_Video_ReplyBarrage:
                base_url = AppConfig.mobileBaseUrl + "video/replyBarrage";
                break;
            case TaskType_Video_SendBarrage:
                base_url = AppConfig.mobileBaseUrl + "video/sendBarrage";
                break;
            case TaskType_Video_Related_Video_List:
                base_url = AppConfig.mobileBaseUrl + "video/related_video_list";
                break;
            case TaskType_Video_Question_List:
                base_url = AppConfig.mobileBaseUrl + "video/question_list";
                break;
            case TaskType_Video_ReplyQuestion:
                base_url = AppConfig.mobileBaseUrl + "video/replyQuestion";
                break;
            case TaskType_Video_Barrage_list:
                base_url = AppConfig.mobileBaseUrl + "video/barrage_list";
                break;
            case TaskType_Video_GetVideoFile:
                base_url = AppConfig.mobileBaseUrl + "video/getVideoFile";
                break;
            case TaskType_Video_Off_Switch:
                base_url = AppConfig.mobileBaseUrl + "video/off_switch";
                break;
            case TaskType_Keyword_Delete:
                base_url = AppConfig.dailyApiBaseUrl + "keyword/delete";
                break;
            case TaskType_Keyword_Save:
                base_url = AppConfig.dailyApiBaseUrl + "keyword/save";
                break;
            case TaskType_Comment_Good_List:
                base_url = AppConfig.dailyApiBaseUrl + "comment/comment_good_list";
                break;
            case TaskType_Comment_Guess_Like_List:
                base_url = AppConfig.dailyApiBaseUrl + "comment/guess_like_list";
                break;
            case TaskType_Comment_Reply:
                base_url = AppConfig.dailyApiBaseUrl + "comment/reply";
                break;
            case TaskType_Coupon_Merchant_Coupon_List:
                base_url = AppConfig.mobileBaseUrl + "coupon/merchant_coupon_list";
                break;
            case TaskType_Coupon_OneClickCollection:
                base_url = AppConfig.mobileBaseUrl + "coupon/oneClickCollection";
                break;
            case TaskType_Coupon_User_Coupon_Group_List:
                base_url = AppConfig.mobileBaseUrl + "coupon/user_coupon_group_list";
                break;
            case TaskType_Video_Home:
                base_url = AppConfig.mobileBaseUrl + "video/home";
                break;
            case TaskType_Video_Receive_Video:
                base_url = AppConfig.mobileBaseUrl + "video/receive_video";
                break;
            case TaskType_Video_Programme_Collect:
                base_url = AppConfig.mobileBaseUrl + "video/programme_collect";
                break;
            case TaskType_Video_Video_History:
                base_url = AppConfig.mobileBaseUrl + "video/video_history";
                break;
            case TaskType_Video_Programme_History:
                base_url = AppConfig.mobileBaseUrl + "video/programme_history";
                break;
            case TaskType_Video_Message_List:
                base_url = AppConfig.mobileBaseUrl + "video/message/list";
                break;
            case TaskType_Video_Message_Update_Msg_Read_Status:
                base_url = AppConfig.mobileBaseUrl + "video/message/update_msg_read_status";
                break;
            case TaskType_Video_Clear_History:
                base_url = AppConfig.mobileBaseUrl + "video/clear_history";
                break;
            case TaskType_Video_Programme_Info:
                base_url = AppConfig.mobileBaseUrl + "video/programme_info";
                break;
            case TaskType_Video_Save_Programme_Like_Or_Collect:
                base_url = AppConfig.mobileBaseUrl + "video/save_programme_like_or_collect";
                break;
            case TaskType_Video_Video_Page:
                base_url = AppConfig.mobileBaseUrl + "video/video_page";
                break;
            case TaskType_Video_Video_Programme_Page:
                base_url = AppConfig.mobileBaseUrl + "video/video_programme_page";
                break;
            case TaskType_Videoprogramme_Video_Page:
                base_url = AppConfig.mobileBaseUrl + "video/programme_video_page";
                break;
            case TaskType_Tips_List:
                base_url = AppConfig.mobileBaseUrl + "tips/list";
                break;
            case TaskType_Tips_Page_List:
                base_url = AppConfig.mobileBaseUrl + "tips/page_list";
                break;
            // This type's response feeds TUILogin.login in doInBackground. It is started
            // automatically after a login that carries a token.
            case TaskType_IM_Get_User_Sig:
                base_url = AppConfig.mobileBaseUrl + "im/get_user_sig";
                break;
            case TaskType_IM_User_List:
                base_url = AppConfig.mobileBaseUrl + "im/user_list";
                break;
            case TaskType_IM_Group_List:
                base_url = AppConfig.mobileBaseUrl + "im/group_list";
                break;
            case TaskType_IM_Get_User:
                base_url = AppConfig.mobileBaseUrl + "im/get_user";
                break;
            case TaskType_IM_List_Reply_Time_Period:
                base_url = AppConfig.mobileBaseUrl + "im/list_reply_time_period";
                break;
            case TaskType_IM_End_Message_IM:
                base_url = AppConfig.mobileBaseUrl + "im/end_message_im";
                break;
            case TaskType_IM_Get_Users:
                base_url = AppConfig.mobileBaseUrl + "im/get_users";
                break;
            case TaskType_IM_Msg_Read:
                base_url = AppConfig.mobileBaseUrl + "im/msg_read";
                break;
            case TaskType_IM_Agenda_List:
                base_url = AppConfig.mobileBaseUrl + "agenda/im_agenda_list";
                break;
            // This IM push-status type uses appBaseUrlCurrent, unlike the other IM types, which
            // use mobileBaseUrl.
            case TaskType_Update_Im_Push_Status:
                base_url = AppConfig.appBaseUrlCurrent + "api/push/update_im_push_status";
                break;
            case TaskType_IM_Get_User_Maps:
                base_url = AppConfig.mobileBaseUrl + "im/get_user_maps";
                break;
            // TaskType_IM_Muser_Context_Group maps to "im/user_context_group".
            case TaskType_IM_Muser_Context_Group:
                base_url = AppConfig.mobileBaseUrl + "im/user_context_group";
                break;
            case TaskType_IM_User_Context_List:
                base_url = AppConfig.mobileBaseUrl + "im/user_context_list";
                break;
            case TaskType_IM_User_Top:
                base_url = AppConfig.mobileBaseUrl + "im/user_top";
                break;
            case TaskType_IM_Get_Im_Auth:
                base_url = AppConfig.mobileBaseUrl + "im/get_im_auth";
                break;
            case TaskType_IM_Save_User_Reply_Setting:
                base_url = AppConfig.mobileBaseUrl + "im/save_user_reply_setting";
                break;
            case TaskType_IM_Get_User_Reply_Setting:
                base_url = AppConfig.mobileBaseUrl + "im/get_user_reply_setting";
                break;
            // The temporary token endpoint is on appBaseUrlCurrent under "sample-res/api/".
            case TaskType_Cos_Tmp_Token:
                base_url = AppConfig.appBaseUrlCurrent + "sample-res/api/cos_tmp_token";
                break;
            case TaskType_Calendar_Save:
                base_url = AppConfig.mobileBaseUrl + "calendar/save";
                break;
            case TaskType_School_Teachers:
                base_url = AppConfig.mobileBaseUrl + "school/teachers";
                break;
            case TaskType_Calendar_Analysis_Meeting_Info:
                base_url = AppConfig.mobileBaseUrl + "calendar/analysis_meeting_info";
                break;
            case TaskType_Calendar_My:
                base_url = AppConfig.mobileBaseUrl + "calendar/my";
                break;
            case TaskType_Calendar_Detail:
                base_url = AppConfig.mobileBaseUrl + "calendar/detail";
                break;
            case TaskType_Calendar_Messsage_Save:
                base_url = AppConfig.mobileBaseUrl + "calendar/messsage/save";
                break;
            // The constant is spelled TaskTye_Calendar_Manage_List, and this case must use that
            // exact name.
            case TaskTye_Calendar_Manage_List:
                base_url = AppConfig.mobileBaseUrl + "calendar/manage_list";
                break;
            case TaskType_Calendar_Search_My:
                base_url = AppConfig.mobileBaseUrl + "calendar/search_my";
                break;
            case TaskType_Pushmsg_Update_Msg_Read_Status:
                base_url = AppConfig.mobileBaseUrl + "pushmsg/update_msg_read_status";
                break;
            case TaskType_Calendar_Update_Status:
                base_url = AppConfig.mobileBaseUrl + "calendar/update_status";
                break;
            case TaskType_Calendar_Delete:
                base_url = AppConfig.mobileBaseUrl + "calendar/delete";
                break;
            case TaskType_Calendar_Get:
                base_url = AppConfig.mobileBaseUrl + "calendar/get";
                break;
            case TaskType_School_Subjects:
                base_url = AppConfig.mobileBaseUrl + "school/subjects";
                break;
            case TaskType_CouponSystem_Qrcode_Setting:
                base_url = AppConfig.mobileBaseUrl + "couponSystem/qrcode_setting";
                break;
            case TaskType_My_Atte_List:
                // The v2 attendance types use "atte/v2/", while the StuAtte and Stuatte types use
                // "stuatte/".
                base_url = AppConfig.mobileBaseUrl + "atte/v2/my_atte_list";
                break;
            case TaskType_Atte_Causes:
                base_url = AppConfig.mobileBaseUrl + "atte/v2/causes";
                break;
            case TaskType_StuAtte_Causes:
                base_url = AppConfig.mobileBaseUrl + "stuatte/causes";
                break;
            case TaskType_Atte_Submit_Cause:
                base_url = AppConfig.mobileBaseUrl + "atte/v2/submit_cause";
                break;
            // All DSLA types use mobileBaseUrl under "dsla/activity/", including the upload and
            // play signature requests.
            case TaskType_DSlA_Activity_Groups:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/groups";
                break;
            case TaskType_DSLA_Activity_List:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/list";
                break;
            case TaskType_DSLA_Activity_Dynamics:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/dynamics";
                break;
            case TaskType_DSLA_Activity_Collect:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/collect";
                break;
            case TaskType_DSLA_Activity_Like:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/like";
                break;
            case TaskType_DSLA_Activity_Comment_List:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/comment/list";
                break;
            case TaskType_DSLA_Activity_Dynamic_Detail:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/dynamic/detail";
                break;
            case TaskType_DSLA_Activity_Comment_Save:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/comment/save";
                break;
            case TaskType_DSLA_Activity_Collect_Activitys:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/collect/activitys";
                break;
            case TaskType_DSLA_Activity_Collect_List:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/collect/list";
                break;
            case TaskType_DSLA_Activity_Batch_Collect:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/batch_collect";
                break;
            case TaskType_DSLA_Activity_Dynamic_Save:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/dynamic/save";
                break;
            case TaskType_DSLA_Activity_Dynamic_Release:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/dynamic/release";
                break;
            case TaskType_DSLA_Activity_Dynamic_Delete:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/dynamic/delete";
                break;
            case TaskType_DSLA_Activity_Comment_Delete:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/comment/delete";
                break;
            case TaskType_DSLA_Activity_getDslaUploadSign:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/getDslaUploadSign";
                break;
            case TaskType_DSLA_Activity_getDslaPlaySign:
                base_url = AppConfig.mobileBaseUrl + "dsla/activity/getDslaPlaySign";
                break;
            case TaskType_Atte_V2_Sign:
                base_url = AppConfig.mobileBaseUrl + "atte/v2/sign";
                break;
            case TaskType_User_Code:
                base_url = AppConfig.mobileBaseUrl + "user/user_qrcode";
                break;
            case TaskType_Rat_Get_Rat_Data:
                base_url = AppConfig.mobileBaseUrl + "rat/get_rat_data";
                break;
            case TaskType_Atte_V2_GetUserId:
                base_url = AppConfig.mobileBaseUrl + "atte/v2/getUserId";
                break;
            case TaskType_User_ParseQrcodeInfo:
                base_url = AppConfig.mobileBaseUrl + "user/parseQrcodeInfo";
                break;
            case TaskType_User_GetAuth:
                base_url = AppConfig.mobileBaseUrl + "user/getAuth";
                break;
            // The constant is spelled TaskTyep_FutureBot_History_List.
            case TaskTyep_FutureBot_History_List:
                base_url = AppConfig.mobileBaseUrl + "futureBot/history/list";
                break;
            case TaskType_FutureBot_Points:
                base_url = AppConfig.mobileBaseUrl + "futureBot/points";
                break;
            case TaskType_FutureBot_Qrcode:
                base_url = AppConfig.mobileBaseUrl + "futureBot/qrcode";
                break;
            case TaskType_FutureBot_ScanMonitor:
                base_url = AppConfig.mobileBaseUrl + "futureBot/scanMonitor";
                break;
            case TaskType_FutureBot_Mmessage_List:
                base_url = AppConfig.mobileBaseUrl + "futureBot/message/list";
                break;
            case TaskType_Notice_Approval_List:
                base_url = AppConfig.mobileBaseUrl + "notice/approval_list";
                break;
            case TaskType_Notice_Approval_Auth:
                base_url = AppConfig.mobileBaseUrl + "notice/approval_auth";
                break;
            case TaskType_Notice_Approval:
                base_url = AppConfig.mobileBaseUrl + "notice/approval";
                break;
            case TaskType_Album_BaseData:
                base_url = AppConfig.mobileBaseUrl + "album/base_data";
                break;
            case TaskType_Album_Save:
                base_url = AppConfig.mobileBaseUrl + "album/save";
                break;
            case TaskType_Grade_List:
                base_url = AppConfig.mobileBaseUrl + "base/grade_list";
                break;
            case TaskType_Class_List:
                base_url = AppConfig.mobileBaseUrl + "base/class_list";
                break;
            case TaskType_Album_List:
                base_url = AppConfig.mobileBaseUrl + "album/list";
                break;
            case TaskType_Album_Get:
                base_url = AppConfig.mobileBaseUrl + "album/get";
                break;
            case TaskType_Album_File_Page:
                base_url = AppConfig.mobileBaseUrl + "album/file/page";
                break;
            case TaskType_Album_SelectList:
                base_url = AppConfig.mobileBaseUrl + "album/select_list";
                break;
            case TaskType_Album_File_Save:
                base_url = AppConfig.mobileBaseUrl + "album/file/save";
                break;
            case TaskType_Album_File_Delete:
                base_url = AppConfig.mobileBaseUrl + "album/file/delete";
                break;
            case TaskType_Album_File_Approval:
                base_url = AppConfig.mobileBaseUrl + "album/file/approval";
                break;
            case TaskType_Album_File_Get:
                base_url = AppConfig.mobileBaseUrl + "album/file/get";
                break;
            case TaskType_Album_File_Set_Me:
                base_url = AppConfig.mobileBaseUrl + "album/file/set_me";
                break;
            case TaskType_Admissions_Sign_In_Overview:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/overview";
                break;
            case TaskType_Admissions_Sign_In_List:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/list";
                break;
            case TaskType_Admissions_Sign_In_Group_List:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/group_list";
                break;
            case TaskType_Admissions_Sign_In_Info:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/info";
                break;
            case TaskType_Admissions_Sign_In_Single_Sign_In:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/single_sign_in";
                break;
            case TaskType_Admissions_Sign_In_Batch_Sign_In:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/batch_sign_in";
                break;
            case TaskType_Admissions_Sign_In_Warn_Home:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/warn_home";
                break;
            case TaskType_Admissions_Sign_In_Search:
                base_url = AppConfig.mobileBaseUrl + "admissions/sign_in/search";
                break;
            case TaskType_Admissions_Print_Add:
                base_url = AppConfig.mobileBaseUrl + "admissions/print/add";
                break;
            case TaskType_Stuatte_Manage_Groups_List:
                base_url = AppConfig.mobileBaseUrl + "stuatte/manage/groups_list";
                break;
            case TaskType_Stuatte_Manage_Members:
                base_url = AppConfig.mobileBaseUrl + "stuatte/manage/members";
                break;
            case TaskType_Stuatte_Manage_Update_Detail:
                base_url = AppConfig.mobileBaseUrl + "stuatte/manage/update_detail";
                break;
            case TaskType_Stuatte_Manage_Batch_Update_Detail:
                base_url = AppConfig.mobileBaseUrl + "stuatte/manage/batch_update_detail";
                break;
            case TaskType_Stuatte_Manage_Update_Confirm:
                base_url = AppConfig.mobileBaseUrl + "stuatte/manage/update_confirm";
                break;
            // TaskType_Stuatte_Manage_My_Atte_List maps to "stuatte/my_atte_list", outside the
            // "stuatte/manage/" paths of its neighbours.
            case TaskType_Stuatte_Manage_My_Atte_List:
                base_url = AppConfig.mobileBaseUrl + "stuatte/my_atte_list";
                break;
            case TaskType_Pmi_Base_Data:
                base_url = AppConfig.mobileBaseUrl + "pmi/base_data";
                break;
            case TaskType_Pmi_Save:
                base_url = AppConfig.mobileBaseUrl + "pmi/save";
                break;
            case TaskType_Pmi_My:
                base_url = AppConfig.mobileBaseUrl + "pmi/my";
                break;
            case TaskType_Pmi_History:
                base_url = AppConfig.mobileBaseUrl + "pmi/history";
                break;
            case TaskType_Pmi_Search:
                base_url = AppConfig.mobileBaseUrl + "pmi/search";
                break;
            case TaskType_Library_Home:
                base_url = AppConfig.mobileBaseUrl + "library/home";
                break;
            case TaskType_Library_User_Message_List:
                base_url = AppConfig.mobileBaseUrl + "library/user_message_list";
                break;
            case TaskType_Library_Page_By_Rank:
                base_url = AppConfig.mobileBaseUrl + "library/page_by_rank";
                break;
            case TaskType_Library_Classification_Page_List:
                base_url = AppConfig.mobileBaseUrl + "library/classification_page_list";
                break;
            case TaskType_Library_Page_By_Recommend:
                base_url = AppConfig.mobileBaseUrl + "library/page_by_recommend";
                break;
            case TaskType_library_Detail:
                base_url = AppConfig.mobileBaseUrl + "library/detail";
                break;
            case TaskType_Library_Reserve:
                base_url = AppConfig.mobileBaseUrl + "library/reserve";
                break;
            case TaskType_Library_Favorite:
                base_url = AppConfig.mobileBaseUrl + "library/favorite";
                break;
            case TaskType_Library_Page_By_Classification:
                base_url = AppConfig.mobileBaseUrl + "library/page_by_classification";
                break;
            case TaskType_Library_My_Stats:
                base_url = AppConfig.mobileBaseUrl + "library/my_stats";
                break;
            case TaskType_Library_Page_Favorite:
                base_url = AppConfig.mobileBaseUrl + "library/page_favorite";
                break;
            case TaskType_Library_Apply_Renew:
                base_url = AppConfig.mobileBaseUrl + "library/apply_renew";
                break;
            case TaskType_Library_Apply_Lost:
                base_url = AppConfig.mobileBaseUrl + "library/apply_lost";
                break;
            case TaskType_Library_Teacher_Check_Borrow:
                base_url = AppConfig.mobileBaseUrl + "library/teacher_check_borrow";
                break;
            case TaskType_Library_Teacher_Check_Return:
                base_url = AppConfig.mobileBaseUrl + "library/teacher_check_return";
                break;
            case TaskType_Library_Teacher_Borrow:
                base_url = AppConfig.mobileBaseUrl + "library/teacher_borrow";
                break;
            case TaskType_Library_Teacher_Return_Book:
                base_url = AppConfig.mobileBaseUrl + "library/teacher_return_book";
                break;
            case TaskType_Library_Page_Borrow:
                base_url = AppConfig.mobileBaseUrl + "library/page_borrow";
                break;
            case TaskType_Library_Page_Reserve:
                base_url = AppConfig.mobileBaseUrl + "library/page_reserve";
                break;
            case TaskType_Library_Page_Renew:
                base_url = AppConfig.mobileBaseUrl + "library/page_renew";
                break;
            case TaskType_Library_Page_Lost:
                base_url = AppConfig.mobileBaseUrl + "library/page_lost";
                break;
            case TaskType_Library_Check_Auth:
                base_url = AppConfig.mobileBaseUrl + "library/check_auth";
                break;
            case TaskType_Library_Cycle_Count_Page_List:
                base_url = AppConfig.mobileBaseUrl + "library/cycle_count_page_list";
                break;
            case TaskType_Library_Cycle_Count_Item_Page_List:
                base_url = AppConfig.mobileBaseUrl + "library/cycle_count_item_page_list";
                break;
            case TaskType_Library_Update_Single_Cycle:
                base_url = AppConfig.mobileBaseUrl + "library/update_single_cycle";
                break;
            case TaskType_Library_Cycle_Count_Item_Book_Page_Single_List:
                base_url = AppConfig.mobileBaseUrl + "library/cycle_count_item_book_page_single_list";
                break;
            case TaskType_Asset_List_Tree_Classification:
                base_url = AppConfig.mobileBaseUrl + "asset/list_tree_classification";
                break;
            case TaskType_Asset_List_Tree_Position:
                base_url = AppConfig.mobileBaseUrl + "asset/list_tree_position";
                break;
            case TaskType_Asset_Page_Asset:
                base_url = AppConfig.mobileBaseUrl + "asset/page_asset";
                break;
            case TaskType_Asset_Apply_Application:
                base_url = AppConfig.mobileBaseUrl + "asset/apply_application";
                break;
            case TaskType_Asset_Page_Borrower_Application:
                base_url = AppConfig.mobileBaseUrl + "asset/page_borrower_application";
                break;
            case TaskType_Asset_Get_Borrower_Application:
                base_url = AppConfig.mobileBaseUrl + "asset/get_borrower_application";
                break;
            case TaskType_Asset_Page_Receive_Borrow:
                base_url = AppConfig.mobileBaseUrl + "asset/page_receive_borrow";
                break;
            case TaskType_Asset_Page_Return_Borrow:
                base_url = AppConfig.mobileBaseUrl + "asset/page_return_borrow";
                break;
            case TaskType_Asset_User_Message_List:
                base_url = AppConfig.mobileBaseUrl + "asset/user_message_list";
                break;
            case TaskType_Asset_Page_Application:
                base_url = AppConfig.mobileBaseUrl + "asset/page_application";
                break;
            case TaskType_Asset_Stats:
                base_url = AppConfig.mobileBaseUrl + "asset/stats";
                break;
            case TaskType_Asset_My_Stats:
                base_url = AppConfig.mobileBaseUrl + "asset/my_stats";
                break;
            case TaskType_Asset_Update_Application_Status:
                base_url = AppConfig.mobileBaseUrl + "asset/update_application_status";
                break;
            case TaskType_Asset_Borrow:
                base_url = AppConfig.mobileBaseUrl + "asset/borrow";
                break;
            case TaskType_Asset_Return:
                base_url = AppConfig.mobileBaseUrl + "asset/return";
                break;
            case TaskType_Asset_Apply_Lost:
                base_url = AppConfig.mobileBaseUrl + "asset/apply_lost";
                break;
            case TaskType_Asset_Query_Application_Stock:
                base_url = AppConfig.mobileBaseUrl + "asset/query_application_stock";
                break;
            case TaskType_Asset_Check_Auth:
                base_url = AppConfig.mobileBaseUrl + "asset/check_auth";
                break;
            case TaskType_Asset_List_Position_Stock:
                base_url = AppConfig.mobileBaseUrl + "asset/list_position_stock";
                break;
            case TaskType_Asset_List_Application_Position_Stock:
                base_url = AppConfig.mobileBaseUrl + "asset/list_application_position_stock";
                break;
            case TaskType_Asset_Update_Lost_Status:
                base_url = AppConfig.mobileBaseUrl + "asset/update_lost_status";
                break;
            case TaskType_Asset_Cancel_Lost:
                base_url = AppConfig.mobileBaseUrl + "asset/cancel_lost";
                break;
            case TaskType_Asset_Update_Cancel_Status:
                base_url = AppConfig.mobileBaseUrl + "asset/update_cancel_status";
                break;
            case TaskType_Asset_Page_Cycle_Count:
                base_url = AppConfig.mobileBaseUrl + "asset/page_cycle_count";
                break;
            case TaskType_Asset_Page_Cycle_Count_Item:
                base_url = AppConfig.mobileBaseUrl + "asset/page_cycle_count_item";
                break;
            case TaskType_Asset_Page_Cycle_Item_Asset_Single:
                base_url = AppConfig.mobileBaseUrl + "asset/page_cycle_item_asset_single";
                break;
            case TaskType_Asset_Update_Single_Cycle:
                base_url = AppConfig.mobileBaseUrl + "asset/update_single_cycle";
                break;
            case TaskType_User_Student_Teacher_List:
                base_url = AppConfig.mobileBaseUrl + "user/student_teacher_list";
                break;
            case TaskType_Atte_UpdateClassAttConfirm:
                base_url = AppConfig.mobileBaseUrl + "atte/updateClassAttConfirm";
                break;
            case TaskType_Atte_UpdateGroupAttConfirm:
                base_url = AppConfig.mobileBaseUrl + "atte/updateGroupAttConfirm";
                break;
            // Both class-list types fall through to one path, so the ALL variant differs only in
            // its other map entries and in its callback routing.
            case TaskType_Commentbank_Class_List:
            case TaskType_Commentbank_Class_List_ALL:
                base_url = AppConfig.mobileBaseUrl + "commentbank/class_list";
                break;
            case TaskType_Commentbank_Student_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/student_list";
                break;
            case TaskType_Commentbank_Type_Tag_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/type_tag_list";
                break;
            case TaskType_Commentbank_Save_Comment:
                base_url = AppConfig.mobileBaseUrl + "commentbank/save_comment";
                break;
            case TaskType_Commentbank_User_Comment_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/user_comment_list";
                break;
            case TaskType_Commentbank_Delete_Comment:
                base_url = AppConfig.mobileBaseUrl + "commentbank/delete_comment";
                break;
            case TaskType_Commentbank_Student_Index:
                base_url = AppConfig.mobileBaseUrl + "commentbank/student/index";
                break;
            case TaskType_Commentbank_Comment_Config:
                base_url = AppConfig.mobileBaseUrl + "commentbank/comment/config";
                break;
            case TaskType_Commentbank_Student_ClassList:
                base_url = AppConfig.mobileBaseUrl + "commentbank/student/classList";
                break;
            case TaskType_Commentbank_Teacher_GetCommentConfig:
                base_url = AppConfig.mobileBaseUrl + "commentbank/teacher/getCommentConfig";
                break;
            case TaskType_Commentbank_Teacher_SaveCommentConfig:
                base_url = AppConfig.mobileBaseUrl + "commentbank/teacher/saveCommentConfig";
                break;
            case TaskType_Commentbank_Teacher_GetBatchCommentConfig:
                base_url = AppConfig.mobileBaseUrl + "commentbank/teacher/getBatchCommentConfig";
                break;
            case TaskType_Commentbank_Teacher_BatchSaveCommentConfig:
                base_url = AppConfig.mobileBaseUrl + "commentbank/teacher/batchSaveCommentConfig";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Sticker_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/sticker_list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Sticker:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/sticker";
                break;
            case TaskType_Commentbank_Stat_User_Report_Sticker_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/sticker_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Sticker_Stu_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/sticker_stu_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Tag_Types:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/tag_types";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Tag_Type_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/tag_type_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Tag_Type_Stu_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/tag_type_stu_list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Tag_Types:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/tag_types";
                break;
            case TaskType_Commentbank_Stat_User_Report_Tag_Type_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/tag_type_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Star_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/star_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Star_Detail_Stu:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/star_detail_stu";
                break;
            case TaskType_Commentbank_Stat_User_Report_Star_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/star_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Subject_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/subject_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Subject_Teacher_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/subject_teacher_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Subject_Comment_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/subject_comment_list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Subject_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/subject_list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Subject_Teacher_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/subject_teacher_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Task_Head:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/task_head";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Task_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/task_list";
                break;
            case TaskType_Commentbank_Stat_Class_Report_Task_Student_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/report/task_student_list";
                break;
            case TaskType_Commentbank_Stat_Class_Student_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/class/student/list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Task_List:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/task_list";
                break;
            case TaskType_Commentbank_Stat_User_Report_Task:
                base_url = AppConfig.mobileBaseUrl + "commentbank/stat/user/report/task";
                break;
            case TaskType_Commentbank_Gift_Index:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/index";
                break;
            case TaskType_Commentbank_Gift_Receive_Page:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/receive_page";
                break;
            case TaskType_Commentbank_Gift_Page:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/page";
                break;
            case TaskType_Commentbank_Gift_Exchange:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/exchange";
                break;
            // This data/json lookup uses appBaseUrlCurrent, like the two earlier data/json types.
            case TaskType_Data_Json_FindSchoolClassBy:
                base_url = AppConfig.appBaseUrlCurrent + "data/json/findSchoolClassBy";
                break;
            case TaskType_Commentbank_Gift_Teacher_Stu_Gift:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/teacher/stu_gift";
                break;
            case TaskType_Commentbank_Gift_Teacher_Confirm:
                base_url = AppConfig.mobileBaseUrl + "commentbank/gift/teacher/confirm";
                break;
            case TaskType_Commentbank_Teacher_Index:
                base_url = AppConfig.mobileBaseUrl + "commentbank/teacher/index";
                break;
            case TaskType_Commentbank_Widget_Config:
                base_url = AppConfig.mobileBaseUrl + "commentbank/widget/config";
                break;
            case TaskType_Growth_Tasks_Teacher_Page:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/teacher/page";
                break;
            case TaskType_Growth_Tasks_Page:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/page";
                break;
            case TaskType_Growth_Tasks_Detail:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/detail";
                break;
            case TaskType_Growth_Tasks_Update_Task_Progress:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/update_task_progress";
                break;
            case TaskType_Growth_Tasks_Get_Year_Total:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/get_year_total";
                break;
            case TaskType_Growth_Tasks_Teacher_Detail:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/teacher/detail";
                break;
            case TaskType_Growth_Tasks_Teacher_Get_Task_User_List:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/teacher/get_task_user_list";
                break;
            case TaskType_Growth_Tasks_Teacher_Get_Task_Item:
                base_url = AppConfig.mobileBaseUrl + "growth/tasks/teacher/get_task_item";
                break;
            case TaskType_Stuatte_Supervise_Stat:
                base_url = AppConfig.mobileBaseUrl + "stuatte/supervise/stat";
                break;
            case TaskType_Stuatte_Supervise_Class_List:
                base_url = AppConfig.mobileBaseUrl + "stuatte/supervise/class_list";
                break;
            case TaskType_Stuatte_Supervise_Student_List:
                base_url = AppConfig.mobileBaseUrl + "stuatte/supervise/student_list";
                break;
            // The login-verify group below uses mobileBaseUrl under "user/" and "base/".
            case TaskType_User_Gen_Email_Vcode:
                base_url = AppConfig.mobileBaseUrl + "user/gen_email_vcode";
                break;
            case TaskType_User_Login_Login_Verify:
                base_url = AppConfig.mobileBaseUrl + "user/login_verify";
                break;
            case TaskType_User_Scan_Verify_Code:
                base_url = AppConfig.mobileBaseUrl + "user/scan_verify_code";
                break;
            case TaskType_Base_SchoolYears:
                base_url = AppConfig.mobileBaseUrl + "base/schoolYears";
                break;
            case TaskType_User_Get_Login_Info:
                base_url = AppConfig.mobileBaseUrl + "user/get_login_info";
                break;
            case TaskType_User_Save_Student_Temp_Info:
                base_url = AppConfig.mobileBaseUrl + "user/save_student_temp_info";
                break;
            // This is the only type whose host depends on AppConfig flags rather than on a base
            // URL.
            case TaskType_Api_AppHeartbeat:
                // One host is chosen when productionServer or uatMode is set, and the other is
                // used otherwise; AppConfig.local moves either onto the configured server.
                base_url = AppConfig.local(AppConfig.productionServer || AppConfig.uatMode
                        ? "https://operations.sample-cn.example/api/appHeartbeat"
                        : "https://operations.sample.example/api/appHeartbeat");
                break;
            case TaskType_Activity_Years:
                base_url = AppConfig.mobileBaseUrl + "activity/years";
                break;
            case TaskType_Video_GetSchoolVodConfig:
                base_url = AppConfig.mobileBaseUrl + "video/getSchoolVodConfig";
                break;
            case TaskType_Video_V2_GetPlaySign:
                base_url = AppConfig.mobileBaseUrl + "video/v2/getPlaySign";
                break;
            case TaskType_User_ChangeStudentPermissions:
                base_url = AppConfig.mobileBaseUrl + "user/changeStudentPermissions";
                break;
            // Both analytics types use appBaseUrlCurrent. A successful collection upload then
            // stores a null collection in doInBackground.
            case TaskType_Api_Advertising_SaveAdvertisingClickCount:
                base_url = AppConfig.appBaseUrlCurrent + "daily-api/api/advertising/saveAdvertisingClickCount";
                break;
            case TaskType_Plat_Analysis_Api_Collection:
                base_url = AppConfig.appBaseUrlCurrent + "plat-analysis-api/api/collection";
                break;
            // This payment endpoint is an absolute URL, moved onto the configured server.
            case TaskType_MasterCard_Pay_Submit:
                base_url = AppConfig.local("https://pay.sample.example/api/mastercard/pay_submit");
                break;
            // The two place-search types call an outside REST service on absolute URLs, moved
            // onto the configured server.
            case TaskType_RestApi_Round:
                base_url = AppConfig.local("https://restapi.amap.com/v3/place/around");
                break;
            case TaskType_RestApi_KeyWord:
                base_url = AppConfig.local("https://restapi.amap.com/v3/place/text");
                break;
        }
        return base_url;
    }

    /**
     * Runs on the main thread, and only when the task was not cancelled. The key must still be
     * present; it is removed before the callback runs, so each key gets at most one delivery. A
     * second task with the same type and callback that finishes later finds no key and delivers
     * nothing.
     */
    @Override
    protected void onPostExecute(Object r) {
        super.onPostExecute(r);
        if (callback != null && RequestParams.getInstance(context).getTasks().containsKey(taskType + "" + callback.hashCode())) {
            RequestParams.getInstance(context).getTasks().remove(taskType + "" + callback.hashCode());
            // For example, a caller that put the value "row-3" under tagKey gets
            // onResultWithTag(type, result, "row-3"), and any other caller gets onResult2.
            if (tag != null) {
                callback.onResultWithTag(taskType, r, tag);
            } else {
                callback.onResult2(taskType, r);
            }
            // After a student change, the heartbeat is triggered only for a result that was
            // actually delivered, and only after the callback has run.
            if (taskType == TaskType.TaskType_UserChangeStu) {
                CalberioApp.getInstance().triggerHeartbeat();
            }
        }
    }

    /**
     * Runs on the thread that called execute, before doInBackground. It does not consult the task
     * map, so onStart2 fires even for a task that was never registered there.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart2(taskType);
        }
    }

    /**
     * Runs on the main thread for each publishTaskProgress call. Only a first value that is an
     * Integer is forwarded, and the second value must then be an Integer too, or the cast throws.
     * For example, values (3, 10) become onProgress2(type, 3, 10).
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (callback != null) {
            if (values[0] instanceof Integer) {
                callback.onProgress2(taskType, (Integer) values[0], (Integer) values[1]);
            }
        }
    }

    /**
     * This class calls every method on the main thread except onCancel2, which runs on whatever
     * thread called cancelTask. For a single delivery, exactly one of onResult2 and
     * onResultWithTag is used, depending on whether a tag was given.
     */
    public interface TaskCallback {
        /**
         * The result may be a JSONObject, a bean built in doInBackground, an Error or null, so
         * implementations must check its type.
         */
        void onResult2(TaskType taskType, Object result);

        /**
         * Called only from cancelTask, and only when a connection had been stored in the parameter
         * map.
         */
        void onCancel2(TaskType taskType);

        /**
         * Receives the same result as onResult2 would, together with the value the caller stored
         * under tagKey.
         */
        void onResultWithTag(TaskType taskType, Object result, Object tag);

        /**
         * Called before the request starts, as long as a callback is set at that moment.
         */
        void onStart2(TaskType taskType);

        /**
         * p and count are the first two values given to publishTaskProgress.
         */
        void onProgress2(TaskType taskType, int p, int count);
    }

    /**
     * Each constant names one request type. Its name forms part of the tracking key, buildUrl
     * gives its endpoint, and doInBackground may give it post-processing. Renaming a constant
     * changes the key text it produces.
     */
    public enum TaskType {
        /**
         * Base data and account types. TaskType_UserLogin and TaskType_UserLogout carry the login
         * and logout side effects.
         */
        TaskType_BaseData,
        TaskType_BaseSubjects,
        TaskType_UserLogin,
        TaskType_UserSecondLogin,
        TaskType_userGenVcode,
        TaskType_userLoginUnlock,
        TaskType_UserLoginOnlyVerify,
        TaskType_UserLogout,
        TaskType_UserInfo,
        TaskType_UserParents,
        TaskType_UserBinding,
        TaskType_UserBindings,
        TaskType_UserUnBinding,
        TaskType_UserUnBindingStudents,
        TaskType_BindingAudi,
        TaskType_UserResetPwd,
        TaskType_ResetPwdVcode,
        TaskType_UserModifyPwd,
        TaskType_UserSchools,
        TaskType_UserConfirmEmail,
        TaskType_UserPhoneVcode,
        TaskType_RegUserPhoneVcode,
        TaskType_UserConfirmPhone,
        TaskType_RegUserConfirmPhone,
        /**
         * A delivered result of this type triggers the heartbeat in onPostExecute.
         */
        TaskType_UserChangeStu,
        TaskType_UserModify,
        TaskType_ExperienceAdd,
        TaskType_ExperienceDel,
        TaskType_userMasterParentSet,
        TaskType_userMasterParentReset,
        TaskType_GroupsList,
        TaskType_GroupsLayers,
        TaskType_UpdateGroups,
        TaskType_GroupsMembers,
        TaskType_AgendaLabel,
        TaskType_AgendaUserList,
        TaskType_AgendaUserListNoReply,
        TaskType_AgendaScUserList,
        TaskType_AgendaScUserListNoReply,
        TaskType_NoticeQuestion,
        TaskType_NoticeReply,
        TaskType_TeacherReply,
        TaskType_MessageSend,
        TaskType_SendDepts,
        /**
         * The only type whose result becomes an ArrayList of DiaryRule, and the only one that
         * makes a second request inside doInBackground.
         */
        TaskType_DiaryList,
        TaskType_DiaryDetail,
        TaskType_Agenda,
        TaskType_Agenda_More,
        TaskType_AgendaRead,
        TaskType_Notice,
        TaskType_IM,
        TaskType_GroupDetails,
        TaskType_DiaryCategory,
        TaskType_DiaryCreate,
        TaskType_DiaryDelete,
        TaskType_DiaryMoodAdd,
        TaskType_DiaryConfirm,
        TaskType_DiaryComment,
        TaskType_DiaryCategoryCreate,
        TaskType_DiaryUpdateBg,
        TaskType_DiaryWeekScore,
        TaskType_DiarySchools,
        TaskType_DiaryQuestions,
        TaskType_DiaryQuestionEdit,
        TaskType_DiaryQuestionMark,
        TaskType_DiaryQuestionDel,
        TaskType_HomeworkCreate,
        TaskType_Homework,
        TaskType_Homework_Details,
        TaskType_SchoolClzs,
        TaskType_Uploadfile,
        /**
         * Spelled TaskTYpe_UpLoadfileDialy; it is routed to executeTask and uses dailyApiBaseUrl.
         */
        TaskTYpe_UpLoadfileDialy,
        TaskType_GroupUpdateLogo,
        TaskType_GenQrCode,
        TaskType_ClientRemind,
        TaskType_ClientConfig,
        TaskType_SchoolTerms,
        TaskType_DevicesLog,
        TaskType_UserWipeout,
        TaskType_UserParentStudentSet,
        TaskType_UserSchoolDepts,
        TaskType_UserSchoolDeptsChange,
        TaskType_UserParentStudentsNum,
        TaskType_UserSaveStudentDream,
        TaskType_UpdateLogin,
        // Atte
        TaskType_AtteClassList,
        TaskType_AtteDetails,
        TaskType_AtteSave,
        TaskType_AtteSaveRemark,
        TaskType_AtteMemoList,
        TaskType_AtteSaveMemo,
        TaskType_AtteDelMemo,
        TaskType_AtteLeaveList,
        TaskType_AtteSaveLeave,
        TaskType_Atte_Frequency_List,
        TaskType_LeaveReason,
        TaskType_AtteAbsenceCauseList,
        TaskType_SearchGroupsMembers,
        TaskType_ActivityOption,
        TaskType_ActivityFields,
        TaskType_SchoolTerm,
        TaskType_ActivityAdd,
        TaskType_ActivityInfo,
        TaskType_ActivityDel,
        /**
         * Daily types. Only TaskType_GetDailyHomeList and TaskType_GetDailyTopicBannerParams touch
         * the school-info cache.
         */
        TaskType_GetDailyTagsParams,
        TaskType_GetDailySubmitTagsParams,
        TaskType_GetDailyFavUsersParams,
        TaskType_GetDailySubmitFavUsersParams,
        TaskType_GetDailySubmitFavUserParams,
        TaskType_GetDailyCancelFavUsersParams,
        TaskType_GetDailyClassListParams,
        TaskType_GetDailyAuthorListParams,
        TaskType_GetDailyFavArticleListParams,
        TaskType_GetDailyHomeList,
        TaskType_GetDailyArticleDetails,
        TaskType_GetDailySearch,
        TaskType_GetDailyFavAuthorListParams,
        TaskType_GetDailyTopicBannerParams,
        TaskType_GetDailyTopicDetailParams,
        TaskType_GetDailyTopicCollect,
        TaskType_GetDailyArticleCollect,
        TaskType_GetDailyArticleHeart,
        TaskType_GetDailyTopicHeart,
        TaskType_GetDailySetting,
        TaskType_GetDailyInterestSubmit,
        TaskType_TeachRoomList,
        TaskType_CompaignList,
        TaskType_CompaignMemberList,
        /**
         * buildUrl has no case for this constant, so its URL is mobileBaseUrl with no path.
         */
        TaskType_DreamStarterShare,
        TaskType_ThReg,
        TaskType_Check_th_user,
        TaskType_Bind_Account_th_user,
        TaskType_Pay_Query,
        TaskType_Pay_Record,
        TaskType_Pay_Submit,
        TaskType_Card_Pay_Submit,
        TaskType_Order_Create_User,
        TaskType_Order_Pay_Query,
        TaskType_Order_Amount,
        TaskType_Order_Default_Card,
        TaskType_Order_Checkiin,
        TaskType_Order_Prepay,
        /**
         * These payment and activity constants use TaskOrMethod or TaskOrMethor prefixes but are
         * ordinary types in every switch of this class.
         */
        TaskOrMethod_Pay_Save_Pwd,
        TaskOrMethor_Pay_Modify_Pwd,
        TaskOrMethor_Pay_Change_Pwd,
        TaskOrMethod_Check_Pay_Pwd,
        TaskOrMethod_User_Maintain_Flag,
        TaskOrMethod_User_Set_Fingerprint,
        TaskOrMethod_User_Disabled_Fingerprint,
        TaskOrMethod_User_Check_Fingerprint,
        TaskOrMethod_Activity_Home,
        TaskOrMethod_Page_New_Activity,
        TaskOrMethod_Daily_Classlist,
        TaskOrMethod_Activity_Recommend_Activity,
        TaskOrMethod_Activity_Hot_Activity,
        TaskOrMethod_Activity_Activity_Curriculum,
        TaskOrMethod_Artivity_Subarea_List,
        TaskOrMethod_Activity_Area_List,
        TaskOrMethod_Activity_Search_Condition,
        TaskOrMethod_Activity_Search,
        TaskOrMethod_Activity_Collect,
        TaskOrMethod_Activity_Liked,
        TaskOrMethod_Activity_Collect_Curriculum,
        TaskOrMethod_Activity_Author_Related_List,
        TaskOrMethod_Activity_User_Page_List,
        TaskType_GetCommunityHomeList,
        TaskType_GetCommunityArtcleHot,
        TaskType_GetCommunityArtcleNew,
        TaskType_GetCommunityLocalHot,
        TaskType_GetCommunityAuthorHOT,
        TaskType_GetCommunityActivityDetail,
        TaskType_GetCommunityCurriculumDetail,
        TaskType_GetCommunityCollect,
        TaskType_GetCommunityLiked,
        TaskType_GetCommunityUserPageList,
        TaskType_Card_List,
        TaskType_Create_Card,
        TaskType_Relieve_Card,
        TaskType_Pay_Channel,
        TaskType_Check_ThreeD_Source,
        TaskType_User_Coupon_List,
        TaskType_Coupon_Activity,
        TaskType_CheckBindMasterCard,
        TaskType_FindSchoolClassByCode,
        TaskType_GetClassByGrade,
        TaskType_Student_Reg,
        TaskType_Query_User_Address_Page,
        TaskType_Save_Or_Update_User_Address,
        TaskType_Delete_User_Address,
        TaskType_Order_List,
        TaskType_Get_Goods_Url,
        TaskType_Submit_Order,
        TaskType_Order_PayToFPS,
        TaskType_ShowEshopOrderDetail,
        TaskType_Set_Complete_State,
        TaskType_SubmitFPSPay,
        TaskType_SubmitTapAndGoPay,
        TaskType_CheckOrderPay,
        TaskType_EShopIndex,
        TaskType_EShopIndexModules,
        TaskType_EShop_MORE,
        TaskType_EShop_Banner,
        TaskType_SetReadUser,
        TaskType_MerchantIndex,
        TaskType_EShopGoodsDetails,
        TaskType_Add_Cart,
        TaskType_Cart,
        TaskType_Del_Cart,
        TaskType_Express,
        TaskType_Order_Submit,
        TaskType_Notice_Goods,
        TaskType_Cart_count,
        TaskType_Get_Merchants,
        TaskType_Get_Merchants_Info,
        TaskType_Order_Refund,
        TaskType_Order_Cancel,
        TaskType_Save_Lang,
        TaskType_Get_Current_School_Year,
        TaskType_Order_Cause,
        TaskType_V3_Community_Menu,
        TaskType_V3_Community_Index,
        TaskType_V3_EShop_Index,
        TaskType_V3_EShop_Memu,
        TaskType_V3_EShop_Channel,
        TaskType_V3_EShop_GoodsList,
        TaskType_V3_EShop_Merchant_Goods_Types,
        TaskType_V3_EShop_Base_Goods_Type,
        TaskType_V3_EShop_Channels,
        TaskType_V3_EShop_Channel_Data,
        TaskType_V3_EShop_Recommend_Goods_List,
        TaskType_V3_EShop_Pay_Success_Recommend_Goods_List,
        TaskType_V3_Favorite_Cannel_Articles,
        TaskType_V3_Favorite_Cannel_Activity,
        TaskType_V3_Favorite_Cannel_Curriculum,
        TaskType_V3_Favorite_GOODS,
        TaskType_V3_Favorite_Addordel,
        TaskType_Get_Base_Goods_Types,
        TaskType_Get_Goods_Types,
        TaskType_Channel_New,
        TaskType_Activity_New,
        TaskType_Curriculum_New,
        TaskType_Channel_List,
        TaskType_Find_Topic_Author_Page,
        TaskType_Find_Topic_Url_Page,
        TaskType_Find_Topic_Goods_Page,
        TaskType_Coupon_Activity_New,
        TaskType_Coupon_User_Coupon_List_New,
        TaskType_User_RegionList,
        TaskType_User_UpdateUserRegion,
        TaskType_Topic_Find_Topic_Curriculm_Page,
        TaskType_Topic_Find_Topic_Activity_Page,
        TaskType_CouponSystem_GiveCoupon,
        TaskType_OrderLockCoupon,
        TaskType_OrderActivitySubmit,
        TaskType_Time_Stamp,
        TaskType_School_Icon,
        TaskType_Meeting_Status,
        TaskTYpe_Meeting_Update,
        TaskType_Api_Search,
        TaskType_Api_Search_Index,
        TaskType_Coupon_Activity_List,
        TaskType_Order_SubmitZeroPay,
        TaskType_Groups_GroupAtteList,
        TaskType_Groups_AtteList,
        TaskType_User_Find_SubAccount,
        TaskType_Pushmsg_List,
        TaskType_Sponsor_Detail,
        TaskType_Sponsor_Find,
        TaskType_Sponsor_liked,
        TaskType_Update_Push_Status,
        TaskType_Update_Msg_Read_Status,
        TaskType_Pushmsg_Remind_Num,
        TaskType_Coupon_Use_List,
        TaskType_Video_List,
        TaskType_Video_Receive_Video_List,
        TaskType_Video_Public_Video_list,
        TaskType_Video_FindVideoStatus,
        TaskType_Video_GetPlaySign,
        TaskType_Update_Video_Status,
        TaskType_Video_PhaseList,
        TaskType_Video_SubjectList,
        TaskType_Video_CategoryList,
        TaskType_Video_UnitList,
        TaskType_Sponsor_CheckSponsor,
        TaskType_Video_Update_Play_Record,
        TaskType_EShop_Count,
        TaskType_Eshop_ReOrder,
        TaskType_Tags_Class_List,
        TaskType_Tags_Tag_level_List,
        TaskType_Tags_Tag_Data_List,
        TaskType_Tags_Save_User_Skill_Level,
        TaskType_Tags_Tag_Home,
        TaskType_Video_Like,
        TaskType_Video_Collect,
        TaskType_Video_Share_List,
        TaskType_Video_Barrage_Reply_List,
        TaskType_Video_Understand,
        TaskType_Video_DeleteBarrage,
        TaskType_Video_ReplyBarrage,
        TaskType_Video_SendBarrage,
        TaskType_Video_Related_Video_List,
        TaskType_Video_Question_List,
        TaskType_Video_ReplyQuestion,
        TaskType_Video_Barrage_list,
        TaskType_Video_GetVideoFile,
        TaskType_Video_Off_Switch,
        TaskType_Keyword_Delete,
        TaskType_Keyword_Save,
        TaskType_Comment_Good_List,
        TaskType_Comment_Guess_Like_List,
        TaskType_Comment_Reply,
        TaskType_Coupon_Merchant_Coupon_List,
        TaskType_Coupon_OneClickCollection,
        TaskType_Coupon_User_Coupon_Group_List,
        TaskType_Video_Home,
        TaskType_Video_Receive_Video,
        TaskType_Video_Programme_Collect,
        TaskType_Video_Video_History,
        TaskType_Video_Programme_History,
        TaskType_Video_Message_List,
        TaskType_Video_Message_Update_Msg_Read_Status,
        TaskType_Video_Clear_History,
        TaskType_Video_Programme_Info,
        TaskType_Video_Save_Programme_Like_Or_Collect,
        TaskType_Video_Video_Page,
        TaskType_Video_Video_Programme_Page,
        TaskType_Videoprogramme_Video_Page,
        TaskType_Tips_List,
        TaskType_Tips_Page_List,
        /**
         * Started with no callback after a login that carries a token. Its response leads to
         * TUILogin.login.
         */
        TaskType_IM_Get_User_Sig,
        TaskType_IM_User_List,
        TaskType_IM_Group_List,
        TaskType_IM_Get_User,
        TaskType_IM_List_Reply_Time_Period,
        TaskType_IM_End_Message_IM,
        TaskType_IM_Get_Users,
        TaskType_IM_Msg_Read,
        TaskType_IM_Agenda_List,
        TaskType_Update_Im_Push_Status,
        TaskType_IM_Get_User_Maps,
        TaskType_IM_Muser_Context_Group,
        TaskType_IM_User_Context_List,
        TaskType_IM_User_Top,
        TaskType_IM_Get_Im_Auth,
        TaskType_IM_Save_User_Reply_Setting,
        TaskType_IM_Get_User_Reply_Setting,
        TaskType_Cos_Tmp_Token,
        TaskType_Calendar_Save,
        TaskType_School_Teachers,
        TaskType_Calendar_Analysis_Meeting_Info,
        TaskType_Calendar_My,
        TaskType_Calendar_Detail,
        TaskType_Calendar_Messsage_Save,
        TaskTye_Calendar_Manage_List,
        TaskType_Calendar_Search_My,
        TaskType_Pushmsg_Update_Msg_Read_Status,
        TaskType_Calendar_Update_Status,
        TaskType_Calendar_Delete,
        TaskType_Calendar_Get,
        TaskType_School_Subjects,
        TaskType_CouponSystem_Qrcode_Setting,
        TaskType_My_Atte_List,
        TaskType_Atte_Causes,
        TaskType_StuAtte_Causes,
        TaskType_Atte_Submit_Cause,
        TaskType_DSlA_Activity_Groups,
        TaskType_DSLA_Activity_List,
        TaskType_DSLA_Activity_Dynamics,
        TaskType_DSLA_Activity_Collect,
        TaskType_DSLA_Activity_Like,
        TaskType_DSLA_Activity_Comment_List,
        TaskType_DSLA_Activity_Dynamic_Detail,
        TaskType_DSLA_Activity_Comment_Save,
        TaskType_DSLA_Activity_Collect_Activitys,
        TaskType_DSLA_Activity_Collect_List,
        TaskType_DSLA_Activity_Batch_Collect,
        TaskType_DSLA_Activity_Dynamic_Save,
        TaskType_DSLA_Activity_Dynamic_Release,
        TaskType_DSLA_Activity_Dynamic_Delete,
        TaskType_DSLA_Activity_Comment_Delete,
        TaskType_DSLA_Activity_getDslaUploadSign,
        TaskType_DSLA_Activity_getDslaPlaySign,
        TaskType_Atte_V2_Sign,
        TaskType_User_Code,
        TaskType_Rat_Get_Rat_Data,
        TaskType_Atte_V2_GetUserId,
        TaskType_User_ParseQrcodeInfo,
        TaskType_User_GetAuth,
        TaskTyep_FutureBot_History_List,
        TaskType_FutureBot_Points,
        TaskType_FutureBot_Qrcode,
        TaskType_FutureBot_ScanMonitor,
        TaskType_FutureBot_Mmessage_List,
        TaskType_Notice_Approval_List,
        TaskType_Notice_Approval_Auth,
        TaskType_Notice_Approval,
        TaskType_Album_BaseData,
        TaskType_Album_Save,
        TaskType_Grade_List,
        TaskType_Class_List,
        TaskType_Album_List,
        TaskType_Album_Get,
        TaskType_Album_File_Page,
        TaskType_Album_SelectList,
        TaskType_Album_File_Save,
        TaskType_Album_File_Delete,
        TaskType_Album_File_Approval,
        TaskType_Album_File_Get,
        TaskType_Album_File_Set_Me,
        TaskType_Admissions_Sign_In_Overview,
        TaskType_Admissions_Sign_In_List,
        TaskType_Admissions_Sign_In_Group_List,
        TaskType_Admissions_Sign_In_Info,
        TaskType_Admissions_Sign_In_Single_Sign_In,
        TaskType_Admissions_Sign_In_Batch_Sign_In,
        TaskType_Admissions_Sign_In_Warn_Home,
        TaskType_Admissions_Sign_In_Search,
        TaskType_Admissions_Print_Add,
        TaskType_Stuatte_Manage_Groups_List,
        TaskType_Stuatte_Manage_Members,
        TaskType_Stuatte_Manage_Update_Detail,
        TaskType_Stuatte_Manage_Batch_Update_Detail,
        TaskType_Stuatte_Manage_Update_Confirm,
        TaskType_Stuatte_Manage_My_Atte_List,
        TaskType_Pmi_Base_Data,
        TaskType_Pmi_Save,
        TaskType_Pmi_My,
        TaskType_Pmi_History,
        TaskType_Pmi_Search,
        TaskType_Library_Home,
        TaskType_Library_User_Message_List,
        TaskType_Library_Page_By_Rank,
        TaskType_Library_Classification_Page_List,
        TaskType_Library_Page_By_Recommend,
        TaskType_library_Detail,
        TaskType_Library_Reserve,
        TaskType_Library_Favorite,
        TaskType_Library_Page_By_Classification,
        TaskType_Library_My_Stats,
        TaskType_Library_Page_Favorite,
        TaskType_Library_Apply_Renew,
        TaskType_Library_Apply_Lost,
        TaskType_Library_Teacher_Check_Borrow,
        TaskType_Library_Teacher_Check_Return,
        TaskType_Library_Teacher_Borrow,
        TaskType_Library_Teacher_Return_Book,
        TaskType_Library_Page_Borrow,
        TaskType_Library_Page_Reserve,
        TaskType_Library_Page_Renew,
        TaskType_Library_Page_Lost,
        TaskType_Library_Check_Auth,
        TaskType_Library_Cycle_Count_Page_List,
        TaskType_Library_Cycle_Count_Item_Page_List,
        TaskType_Library_Update_Single_Cycle,
        TaskType_Library_Cycle_Count_Item_Book_Page_Single_List,
        TaskType_Asset_List_Tree_Classification,
        TaskType_Asset_List_Tree_Position,
        TaskType_Asset_Page_Asset,
        TaskType_Asset_Apply_Application,
        TaskType_Asset_Page_Borrower_Application,
        TaskType_Asset_Get_Borrower_Application,
        TaskType_Asset_Page_Receive_Borrow,
        TaskType_Asset_Page_Return_Borrow,
        TaskType_Asset_User_Message_List,
        TaskType_Asset_Page_Application,
        TaskType_Asset_Stats,
        TaskType_Asset_My_Stats,
        TaskType_Asset_Update_Application_Status,
        TaskType_Asset_Borrow,
        TaskType_Asset_Return,
        TaskType_Asset_Apply_Lost,
        TaskType_Asset_Query_Application_Stock,
        TaskType_Asset_Check_Auth,
        TaskType_Asset_List_Position_Stock,
        TaskType_Asset_List_Application_Position_Stock,
        TaskType_Asset_Update_Lost_Status,
        TaskType_Asset_Cancel_Lost,
        TaskType_Asset_Update_Cancel_Status,
        TaskType_Asset_Page_Cycle_Count,
        TaskType_Asset_Page_Cycle_Count_Item,
        TaskType_Asset_Page_Cycle_Item_Asset_Single,
        TaskType_Asset_Update_Single_Cycle,
        TaskType_User_Student_Teacher_List,
        TaskType_Atte_UpdateClassAttConfirm,
        TaskType_Atte_UpdateGroupAttConfirm,
        TaskType_Commentbank_Class_List,
        TaskType_Commentbank_Class_List_ALL,
        TaskType_Commentbank_Student_List,
        TaskType_Commentbank_Type_Tag_List,
        TaskType_Commentbank_Save_Comment,
        TaskType_Commentbank_User_Comment_List,
        TaskType_Commentbank_Delete_Comment,
        TaskType_Commentbank_Student_Index,
        TaskType_Commentbank_Comment_Config,
        TaskType_Commentbank_Student_ClassList,
        TaskType_Commentbank_Teacher_GetCommentConfig,
        TaskType_Commentbank_Teacher_SaveCommentConfig,
        TaskType_Commentbank_Teacher_GetBatchCommentConfig,
        TaskType_Commentbank_Teacher_BatchSaveCommentConfig,
        TaskType_Commentbank_Stat_Class_Report_Sticker_List,
        TaskType_Commentbank_Stat_User_Report_Sticker,
        TaskType_Commentbank_Stat_User_Report_Sticker_List,
        TaskType_Commentbank_Stat_Class_Report_Sticker_Stu_List,
        TaskType_Commentbank_Stat_Class_Report_Tag_Types,
        TaskType_Commentbank_Stat_Class_Report_Tag_Type_List,
        TaskType_Commentbank_Stat_Class_Report_Tag_Type_Stu_List,
        TaskType_Commentbank_Stat_User_Report_Tag_Types,
        TaskType_Commentbank_Stat_User_Report_Tag_Type_List,
        TaskType_Commentbank_Stat_Class_Report_Star_List,
        TaskType_Commentbank_Stat_Class_Report_Star_Detail_Stu,
        TaskType_Commentbank_Stat_User_Report_Star_List,
        TaskType_Commentbank_Stat_Class_Report_Subject_List,
        TaskType_Commentbank_Stat_Class_Report_Subject_Teacher_List,
        TaskType_Commentbank_Stat_Class_Report_Subject_Comment_List,
        TaskType_Commentbank_Stat_User_Report_Subject_List,
        TaskType_Commentbank_Stat_User_Report_Subject_Teacher_List,
        TaskType_Commentbank_Stat_Class_Report_Task_Head,
        TaskType_Commentbank_Stat_Class_Report_Task_List,
        TaskType_Commentbank_Stat_Class_Report_Task_Student_List,
        TaskType_Commentbank_Stat_Class_Student_List,
        TaskType_Commentbank_Stat_User_Report_Task_List,
        TaskType_Commentbank_Stat_User_Report_Task,
        TaskType_Commentbank_Gift_Index,
        TaskType_Commentbank_Gift_Receive_Page,
        TaskType_Commentbank_Gift_Page,
        TaskType_Commentbank_Gift_Exchange,
        TaskType_Data_Json_FindSchoolClassBy,
        TaskType_Commentbank_Gift_Teacher_Stu_Gift,
        TaskType_Commentbank_Gift_Teacher_Confirm,
        TaskType_Commentbank_Teacher_Index,
        TaskType_Commentbank_Widget_Config,
        TaskType_Growth_Tasks_Teacher_Page,
        TaskType_Growth_Tasks_Page,
        TaskType_Growth_Tasks_Detail,
        TaskType_Growth_Tasks_Update_Task_Progress,
        TaskType_Growth_Tasks_Get_Year_Total,
        TaskType_Growth_Tasks_Teacher_Detail,
        TaskType_Growth_Tasks_Teacher_Get_Task_User_List,
        TaskType_Growth_Tasks_Teacher_Get_Task_Item,
        TaskType_Stuatte_Supervise_Stat,
        TaskType_Stuatte_Supervise_Class_List,
        TaskType_Stuatte_Supervise_Student_List,

        //Login Verify
        TaskType_User_Gen_Email_Vcode,
        TaskType_User_Login_Login_Verify,
        TaskType_User_Scan_Verify_Code,
        TaskType_Base_SchoolYears,
        TaskType_User_Get_Login_Info,
        TaskType_User_Save_Student_Temp_Info,
        /**
         * The one type whose host is chosen from AppConfig flags in buildUrl.
         */
        TaskType_Api_AppHeartbeat,
        TaskType_Activity_Years,
        /**
         * Started with no callback after a login that carries a token. Its response sets the
         * TXLiveBase licence.
         */
        TaskType_Video_GetSchoolVodConfig,
        TaskType_Video_V2_GetPlaySign,
        TaskType_User_ChangeStudentPermissions,
        TaskType_Api_Advertising_SaveAdvertisingClickCount,
        /**
         * A successful upload of this type stores a null collection.
         */
        TaskType_Plat_Analysis_Api_Collection,
        /**
         * The card payment submit type posts to an absolute URL passed through AppConfig.local,
         * not to a base URL.
         */
        TaskType_MasterCard_Pay_Submit,
        /**
         * The two place-search types also use absolute URLs passed through AppConfig.local, and
         * they have no post-processing.
         */
        TaskType_RestApi_Round,
        TaskType_RestApi_KeyWord
    }
}

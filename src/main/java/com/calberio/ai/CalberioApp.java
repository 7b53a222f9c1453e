/*
 * Application object that sets up process-wide services at startup: the locale, the WebView data
 * folder, the server environment, the image loaders, the Tencent IM SDK and its message listener,
 * activity lifecycle counting, a repeating heartbeat request, widget refresh and cache clearing.
 * It also keeps a registry of live activities, which the finish, lookup and restart helpers walk.
 * foregroundCount is written by the lifecycle callbacks and read by the IM listener to choose
 * between a system notification and an in-app notice. The heartbeat Runnable reschedules itself on
 * a Handler, using the interval and hash from the last server reply. onCreate must set instance
 * before startHeartbeat runs, because startHeartbeat reads it.
 */
package com.calberio.ai;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calberio.ai.bean.AdvertiseBean;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.widget.CommentBankWidgetProvider;
import com.calberio.fcm.MyFirebaseMessagingService;
import com.calberio.fcm.UmengNotificationService;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppManager;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.calberio.ai.account.LoginActivity;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuicore.CenterConfig;
import com.tencent.qcloud.tuicore.TUILogin;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;
import com.utils.AnalyticsHelper;
import com.utils.DeviceInfo;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utilslibrary.FileSizeUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalberioApp extends MultiDexApplication {
    public static String sessionToken = null;
    public static String deviceId;
    public static String appChannel;
    public static boolean isTestMode = false;
    public static Locale locale;

    public static String pendingNotice = "";
    public static String pendingTarget = "";

    /**
     * Number of activities that have been started but not yet stopped. A value of 0 means no
     * activity is visible, which the IM listener treats as running in the background.
     */
    int foregroundCount = 0;

    public static boolean isNetworkReady = false;
    public static boolean isLoggedIn = false;
    public static boolean isPushEnabled = false;
    public static boolean isImReady = false;

    public static AdvertiseBean advertiseBean;
    public static String startPage = "community_index";
    /**
     * Session length in milliseconds; 300000 ms is 5 minutes. isSessionExpired measures the time
     * since lastActiveTime against it.
     */
    public static long sessionTimeout = 300000;
    /**
     * Left at 0, isSessionExpired is always true, because the current epoch time minus 0 far
     * exceeds 300000.
     */
    public static long lastActiveTime = 0;
    public static boolean isAdvertiseShown = false;
    /** Cleared by MainActivity once it has been built again. */
    public static boolean restartFlag = false;
    /** Cleared once the update dialog has been shown. */
    public boolean needShowUpdate = true;

    /**
     * Registry filled by addActivity and emptied by removeActivity. The finish and lookup helpers
     * walk it; as a LinkedList, each get(i) in the indexed loops steps through the list.
     */
    private List<Activity> activities = new LinkedList<Activity>();
    private static CalberioApp instance;
    public boolean isInBackground = false;
    public int startedCount = 0;
    public boolean isFirstLaunch = true;
    public boolean isNotifyEnabled = true;
    public static boolean heartbeatOk = false;
    /**
     * Seconds between heartbeat requests; the Runnable multiplies it by 1000 when it reposts
     * itself.
     */
    public int heartbeatTime = 10; //10 seconds
    /**
     * Hash sent with every heartbeat. Once it is empty, the next reply with data is always stored
     * and its interval adopted.
     */
    public String heartbeatHash = ""; //for heartbeat
    public Handler heartbeatHandler;
    public Runnable heartbeatRunnable;
    public ApiTask.TaskCallback heartbeatListener;
    public int retryCount;

    static CalberioApp getAppInstance() {
        return instance;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.isUserResolvableError(result);
            return false;
        }
        return true;
    }

    /**
     * Deletes the contents of the cache directory on a new thread so onCreate is not held up by
     * disk I/O; any exception is only logged.
     */
    private void clearCacheDirAsync() {
        new Thread(() -> {
            try {
                String strDir = getCacheDir().getPath();
                if (new File(strDir).exists()) {
                    FileSizeUtils.deleteContents(strDir);
                }
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
        }).start();
    }

    /**
     * From Android P onward, processes may not share one WebView data directory. A secondary
     * process, whose name differs from the package name, gets its process name as a suffix. This
     * must run before any WebView is created in the process, which is why onCreate calls it early.
     */
    private void setWebViewDataDirectorySuffix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String packageName = DeviceInfo.getAppPackageName(this);
                String processName = DeviceInfo.getProcessName(this);
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static CalberioApp getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        locale = Locale.getDefault();
        setWebViewDataDirectorySuffix();
        // startHeartbeat and the IM and heartbeat callbacks read this reference, so it must be set
        // before those calls below.
        instance = this;
        initAnalytics();
        AppManager.getInstance().init(getApplicationContext());
        ImageLoader2.init(this);
        ImageLoader.init(this);

        // The IM SDK app id is chosen by AppConfig.productionServer. The call comes after
        // initAnalytics, which may switch AppConfig's environment first.
        TUILogin.init(this, AppConfig.productionServer?20000293:20000210, null, null);
        registerMessageListener();
        registerLifecycleCallbacks();
        advertiseBean = new AdvertiseBean();
        // Called before the cache is cleared; the first heartbeat is posted with no delay, but
        // only when the user type is 0.
        startHeartbeat();
        updateAppWidgets();
        clearCacheDirAsync();
    }

    /**
     * Switches AppConfig to the environment saved in preferences, but only when
     * RequestParams.isSupported() is true; otherwise the default environment stays.
     */
    private void initAnalytics() {
        if(RequestParams.isSupported()){
            int env = AppPreferenceStore.getAppTypeVersion(this);
            AppConfig.switchEnvironment(env);
        }
    }

    private void setupFirebaseMessaging() {
        if(checkPlayServices()){
            try {
                // 判断是否安装有Google Service，如果没有则代码不会走到下面
                if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void initUmengPush() {
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "Umeng");
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.log("umeng_push_id", "umeng_push_id:=" + deviceToken);
                // 注册成功会返回device token
                AppPreferenceStore.saveDeviceToken(getApplicationContext(), deviceToken);
                sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
            }

            @Override
            public void onFailure(String s, String s1) {
                Logger.log("umeng_push_id", "umeng_push_id:=" + s + "," + s1);
                sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
            }
        });
        mPushAgent.setPushIntentServiceClass(UmengNotificationService.class);

    }

    /**
     * 更新小部件
     */
    private void updateAppWidgets() {
        // The broadcast is sent only when at least one widget of this provider is placed. It
        // carries every widget id, so the provider refreshes all of them.
        int[] appWidgetIds = AppWidgetManager.getInstance(this).
                getAppWidgetIds(new ComponentName(this, CommentBankWidgetProvider.class));

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent updateAppWidget = new Intent(this,
                    CommentBankWidgetProvider.class);
            updateAppWidget
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateAppWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetIds);
            sendBroadcast(updateAppWidget);
        }
    }

    /**
     * Checked before touching an activity's UI: null, finishing and destroyed activities all count
     * as dead.
     */
    public static boolean isActivityDead(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isSessionExpired() {
        return System.currentTimeMillis() - lastActiveTime >= sessionTimeout;
    }

    /**
     * 删除Activity
     *
     * @param activity
     */
    public void removeActivity(Activity activity) {
        // Removing an activity that was never registered does nothing.
        if (null != activities && activities.size() > 0) {
            if (activities.contains(activity)) {
                activities.remove(activity);
            }
        }
    }

    /**
     * Compares fully qualified class names and finishes every registered match, not just the first
     * one.
     */
    public void finishActivityByClassName(String className) {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            if (activity != null) {
                if (TextUtils.equals(className,
                        activity.getComponentName().getClassName().toString())) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Forces an immediate heartbeat. Clearing the hash makes the next reply with data be stored
     * and its interval adopted. heartbeatTime 3 sets the delay used when the Runnable reposts
     * itself, unless a reply has already replaced it. If the handler was never created, this does
     * nothing.
     */
    public void triggerHeartbeat() {
        if(heartbeatHandler != null && heartbeatRunnable != null){
            try {
                heartbeatHash = "";
                heartbeatTime = 3;
                heartbeatHandler.removeCallbacks(heartbeatRunnable);
                heartbeatHandler.postDelayed(heartbeatRunnable, 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Despite its name, it shows nothing; it only records an analytics event through
     * AnalyticsHelper with the given category, action, label and value.
     */
    public void sendNotification(Context context, String category, String action, String label, String value) {
        AnalyticsHelper.trackEvent(context, category, action, label, value);
    }

    public void addActivity(Activity activity) {
        if (activities == null) {
            activities = new LinkedList<Activity>();
        }

        // Each activity is kept at most once; when the list is empty, the activity is added
        // without the contains check.
        if (null != activities && activities.size() > 0) {
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        } else {
            activities.add(activity);
        }
    }

    public void clearNotifications() {
        // The stored IM notice id list is cleared first, because cancelAll removes those
        // notifications anyway.
        RequestParams.getInstance(this).saveImNoticeIds(null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     *  遍历所有Activity并finish
     */
    public void exitApp() {
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void finishAllActivities() {
        if (activities != null && activities.size() > 0) {
            for (Activity activity : activities) {
                activity.finish();
            }
        }
    }

    /**
     * MainActivity instances are skipped, so the main screen stays while every other registered
     * activity finishes.
     */
    public void finishAllActivitiesExceptMain() {
        if (activities != null && activities.size() > 0) {
            for (Activity activity : activities) {
                if (activity instanceof MainActivity) {

                } else {
                    activity.finish();
                }
            }
        }
    }

    // 获取对应的activity
    public Activity findActivityByClassName(String activityClassName) {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            if (activity != null) {
                if (TextUtils.equals(activityClassName,
                        activity.getComponentName().getClassName().toString())) {
                    return activity;
                }
            }
        }
        return null;
    }

    public List<Activity> getActivities() {
        return activities;
    }
    /**
     * 判断activity已经开启
     *
     * @param cls
     * @return
     */
    public boolean isActivityOpen(Class<?> cls) {
        if (activities == null || activities.size() == 0) {
            return false;
        }
        for (Activity a : activities) {
            System.out.println(cls.getName() + "<---->" + a.getClass().getName());
            if (a.getClass().getName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(29)
    public boolean isActivityInTask(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        ComponentName cn = intent.resolveActivity(getPackageManager());
        boolean found = false;
        if (cn != null) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo task : list) {
                if (task.baseActivity.equals(cn)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    // 判断当前应用程序处于前台还是后台	
    public boolean isAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = this.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> cess = mActivityManager.getRunningAppProcesses();
        if (cess == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : cess) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public void startHeartbeat() {

        // A Handler with no arguments binds to the calling thread's Looper; onCreate calls this on
        // the main thread, so every heartbeat run happens there.
        heartbeatHandler = new Handler();
        heartbeatRunnable = new Runnable() {

            public void run() {
                // Each run sends the current hash. The callback is also kept in heartbeatListener.
                RequestParams.getInstance(CalberioApp.this).startTask(RequestParams.appHeartbeatParams(1, heartbeatHash), heartbeatListener = new ApiTask.TaskCallback() {

                    @Override
                    public void onResult2(ApiTask.TaskType type, Object response) {

                        JSONObject data = null;
                        if (response instanceof JSONObject) {
                            data = (JSONObject) response;
                        }

                        // Any reply with data marks heartbeatOk. The reply is saved, and its
                        // interval and hash adopted, only when no hash is known or the hash has
                        // changed. With a known hash "a" and a reply hash "a", the interval stays
                        // as it is.
                        if (data != null) {
                            heartbeatOk = true;
                            String hash = data.optString("appHeartbeatHash");

                            if (TextUtils.isEmpty(heartbeatHash) || !heartbeatHash.equals(hash)) {
                                AppPreferenceStore.saveHeartbeatHashData(getAppInstance(), data);

                                // A missing key gives the default of 10, as a stored reply without
                                // it does.
                                heartbeatTime = data.optInt("appHeartbeatTime", 10);
                                heartbeatHash = hash;
                            }
                        }
                    }

                    @Override
                    public void onStart2(ApiTask.TaskType type) {

                    }

                    @Override
                    public void onResultWithTag(ApiTask.TaskType type, Object response, Object tag) {

                    }

                    @Override
                    public void onCancel2(ApiTask.TaskType type) {
                    }

                    @Override
                    public void onProgress2(ApiTask.TaskType type, int id, int progress) {

                    }
                });

                // Reposts itself after the current interval. With heartbeatTime 10 the next run
                // comes 10000 ms later; because the reply may arrive later, a new interval usually
                // applies from the following run.
                heartbeatHandler.postDelayed(this, 1000 * heartbeatTime);
            }
        };
        // The Runnable is always created, so triggerHeartbeat can start it later, but it is only
        // posted for user type 0. The interval and hash are seeded from preferences first.
        if(RequestParams.getInstance(this).getUserType() == 0){
            heartbeatTime = AppPreferenceStore.getHeartbeatTime(instance);
            heartbeatHash = AppPreferenceStore.getHeartbeatHash(instance);
            heartbeatHandler.postDelayed(heartbeatRunnable, 0);
        }
    }

    /**
     * Signs the user out on the server; ApiTask clears the stored session when it answers.
     */
    public void logout() {
        RequestParams.getInstance(this).startTask(RequestParams.createLogoutParams(), null);
    }

    /**
     * Opens the login screen, closing the calling one when finish is set.
     */
    public void toLogin(Activity activity, boolean finish) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
        if (finish) {
            activity.finish();
        }
    }

    public void restartToStartup(Activity activity, boolean exit) {
        Intent startup = new Intent(activity, StartupActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task, so StartupActivity becomes
        // the root of a fresh task.
        startup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(startup);

        // With exit set, every registered activity is finished; otherwise only the calling one is.
        if (exit) {
            finishAllActivities();
        } else {
            activity.finish();
        }
    }

    public void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                // Pairs with the increment in onActivityStarted; during a switch between
                // activities the next start usually comes before the previous stop, so the count
                // stays above 0.
                foregroundCount -= 1;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The check runs before the increment, so the 0→1 transition (the app coming to
                // the foreground) uploads the recorded analytics events exactly once per return.
                if (foregroundCount == 0) {
                    AppPreferenceStore pref = new AppPreferenceStore();
                    JSONArray list = pref.getCollection(CalberioApp.this);
                    // The saved collection is sent as one JSON string; it is not cleared here.
                    if (list != null && list.length() > 0) {
                        Logger.debug("---" + list.toString());
                        RequestParams.getInstance(CalberioApp.this).startTask(RequestParams.createAnalysisCollectionParams(list.toString()), null);
                    }
                }
                foregroundCount += 1;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });
    }


    //定义接收新消息的回调  
    public void registerMessageListener() {
        // Acts only in school mode. A message without readable cloud custom data is dropped when
        // the JSON fails to parse. optInt returns 0 for a missing "imPush" key, so {} leads to no
        // notice at all.
        V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener(){
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                if (RequestParams.getInstance(getAppInstance()).isSchoolMode()) {
                    int imPush = 1;
                    try {
                        String cloudCustomData = msg.getCloudCustomData();
                        JSONObject objCloudCustomData = new JSONObject(cloudCustomData);
                        imPush = objCloudCustomData.optInt("imPush");
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                    if (imPush == 1) {

                        // custom messages of the "user_ban" business are ignored
                        if (msg.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                            V2TIMCustomElem customElem = msg.getCustomElem();
                            // The custom data bytes are decoded with the platform's default
                            // charset before they are parsed as JSON.
                            String customStr = new String(customElem.getData());
                            JSONObject jsonObject = null;
                            boolean isUserBanned = false;
                            try {
                                jsonObject = new JSONObject(customStr);
                                isUserBanned = jsonObject.optString("businessID").equals("user_ban");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            if (isUserBanned) {
                                return;
                            }
                        }

                        //if program running background, then MyFirebaseMessagingService notification
                        if(foregroundCount <= 0){
                            MyFirebaseMessagingService.showImNotification(getAppInstance(), "Calberio", msg.getOfflinePushInfo().getDesc(), "", null);
                        }else{
                            if (CenterConfig.getInstance().isShowNotice()) {
                            } else {
                                ToastUtils.showNotice();
                            }
                        }

                        super.onRecvNewMessage(msg);
                    }
                }
            }

        });
    }

}

/*
 * Persists small pieces of app state in Android SharedPreferences, most of them each in a
 * separately named preferences file, and reads them back with a default when nothing is stored.
 * Structured values are kept as JSON text, through org.json or, for the version bean, Gson, and
 * are parsed again on every read, so each JSON getter builds a new object. Every write ends in
 * commit(), which saves synchronously, so a read straight after a save sees the new value, and
 * many saves take a null argument as a request to clear their entire file. Several getters pick
 * fields out of the one stored heartbeat object, and the user name saved by saveLastUser decides
 * which per-user file getCurrentVerifyBean opens. The class keeps no instance state, so its static
 * and instance methods differ only in how callers reach them.
 */
package com.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calberio.ai.bean.AppVersion;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferenceStore {

    static final String CACHE_FILE_NAME = "calberio_cache_file";

    /**
     * Preferences file names; a save and its getter must pass the same name, so changing one of
     * these leaves values already written under the old name unread.
     */
    static final String PUSH_REGISTRAR_PREFS = "UmengRegistrar";
    static final String LOCATION_ADDRESS_PREFS = "LocationAddress";
    static final String LOCATION_PREFS = "Location";
    static final String DIARY_CATEGORY_PREFS = "DiaryCategory";
    static final String DIARY_QUESTIONS_PREFS = "DiaryQuestions";
    static final String LAST_LOGIN_TIME_PREFS = "LastLoginTime";
    static final String PUSH_DATA_PREFS = "PushData";
    static final String APP_DATA_PREFS = "APPData";
    static final String APP_VERSION_DATA_PREFS = "APPVersionData";
    static final String APP_INTENT_DETAIL_PREFS = "APPIntentDetail";
    static final String APP_COLLECTION_PREFS = "APPCollection";
    static final String TIME_STAMP_PREFS = "TimeStamp";
    static final String APP_TIPS_DATA_PREFS = "AppTipsData";
    static final String APP_TYPE_VERSION_PREFS = "AppTypeVersion";
    static final String APP_HEARTBEAT_HASH_PREFS = "appHeartbeatHash";
    static final String APP_HEARTBEAT_HASH_DATA_PREFS = "appHeartbeatHashData";
    static final String ATTE_CHECK_IN_WAIT_TIME_PREFS = "atteCheckInWaitTime";

    //保存设备标识码
    public static void saveDeviceToken(Context context, String deviceToken) {
        // An unset token reads back from getDeviceToken as an empty string, never null, so callers
        // test for emptiness rather than null.
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_REGISTRAR_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("device_token", deviceToken);
        editor.commit();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PUSH_REGISTRAR_PREFS,
                Context.MODE_PRIVATE);
        return settings.getString("device_token", "");
    }

    //保存心跳信息
    public static void saveHeartbeatHashData(Context context, JSONObject jsonObject) {
        // The whole heartbeat response is stored as one string; a null object is written as an
        // empty string, which getHeartbeatHashData treats like no data and answers with null, so
        // every heartbeat getter then falls back to its default.
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_HEARTBEAT_HASH_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("appHeartbeatHashData", jsonObject != null ? jsonObject.toString() : "");
        editor.commit();
    }

    //获取心跳hash
    public static String getHeartbeatHash(Context context) {
        String heartbeatHash = "";
        // Each call reparses the stored heartbeat JSON; if nothing is stored or the
        // appHeartbeatHash field is absent, optString yields an empty string.
        JSONObject jsonObject = AppPreferenceStore.getHeartbeatHashData(context);
        if (jsonObject != null) {
            heartbeatHash = jsonObject.optString("appHeartbeatHash");
        }
        return heartbeatHash;
    }

    //获取心跳信息
    public static JSONObject getHeartbeatHashData(Context context) {
        JSONObject jsonObject = null;
        SharedPreferences settings = context.getSharedPreferences(APP_HEARTBEAT_HASH_DATA_PREFS,
                Context.MODE_PRIVATE);
        String jsonString = settings.getString("appHeartbeatHashData", "");
        // Empty text skips parsing and malformed text is logged; both return null, so callers need
        // only a null check and never handle an exception.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    //获取心跳时间
    public static int getHeartbeatTime(Context context) {
        int heartbeatTime = 10;//默认为10
        JSONObject jsonObject = AppPreferenceStore.getHeartbeatHashData(context);
        if (jsonObject != null) {
            // optInt keeps 10 when the field is missing or not a number, and converts numeric
            // strings, so a stored "30" gives 30.
            heartbeatTime = jsonObject.optInt("appHeartbeatTime", heartbeatTime);
        }
        return heartbeatTime;
    }

    //获取维护信息
    public static JSONObject getMaintenanceInfo(Context context) {
        JSONObject jsonObject = null;
        JSONObject hashDataObj = AppPreferenceStore.getHeartbeatHashData(context);
        if (hashDataObj != null) {
            // Null when no heartbeat data is stored or when appMaintenance is absent or not a JSON
            // object; getNoticeInfo and getUpdateInfo apply the same rule to appNotice and
            // appUpdateInfo.
            jsonObject = hashDataObj.optJSONObject("appMaintenance");
        }
        return jsonObject;
    }

    //获取通知信息
    public static JSONObject getNoticeInfo(Context context) {
        JSONObject jsonObject = null;
        JSONObject hashDataObj = AppPreferenceStore.getHeartbeatHashData(context);
        if (hashDataObj != null) {
            jsonObject = hashDataObj.optJSONObject("appNotice");
        }
        return jsonObject;
    }

    //获取更新信息
    public static JSONObject getUpdateInfo(Context context) {
        JSONObject jsonObject = null;
        JSONObject hashDataObj = AppPreferenceStore.getHeartbeatHashData(context);
        if (hashDataObj != null) {
            jsonObject = hashDataObj.optJSONObject("appUpdateInfo");
        }
        return jsonObject;
    }

    //保存APP类型版本
    public static void saveAppTypeVersion(Context context, int appTypeVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_TYPE_VERSION_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putInt("AppTypeVersion", appTypeVersion);
        editor.commit();
    }

    //获取APP类型版本
    public static int getAppTypeVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(APP_TYPE_VERSION_PREFS,
                Context.MODE_PRIVATE);
        // 0 when no type version has been saved.
        return settings.getInt("AppTypeVersion", 0);
    }

    /**
     * Stores the bean as Gson JSON under one key; a null bean clears the whole file, after which
     * getAppVersion yields a default AppVersion.
     */
    public static void saveAppVersion(Context context, AppVersion appVersionData) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_VERSION_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        if (appVersionData != null) {
            Gson gson = new Gson();
            String appVersionStr = gson.toJson(appVersionData);
            editor.putString("appVersion", "" + appVersionStr);
            editor.commit();
        } else {
            // clear() removes every key in the APPVersionData file, not only appVersion.
            editor.clear();
            editor.commit();
        }
    }

    public static AppVersion getAppVersion(Context context) {
        AppVersion appVersion = null;
        SharedPreferences settings = context.getSharedPreferences(APP_VERSION_DATA_PREFS,
                Context.MODE_PRIVATE);
        try {
            String appVersionStr = settings.getString("appVersion", "");
            Gson gson = new Gson();
            // With nothing stored, Gson gets an empty string and returns null, and bad JSON throws
            // and is logged; both cases end in a new AppVersion, so the method never returns null.
            appVersion = gson.fromJson(appVersionStr, AppVersion.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion == null ? new AppVersion() : appVersion;
    }

    //保存考勤签到的等待时间
    public static void saveCheckInWaitTime(Context context, int checkInWaitTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ATTE_CHECK_IN_WAIT_TIME_PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt("atteCheckInWaitTime", checkInWaitTime);
        editor.commit();
    }

    //获取保存的考勤签到的等待时间
    public static int getCheckInWaitTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ATTE_CHECK_IN_WAIT_TIME_PREFS,
                Context.MODE_PRIVATE);
        // 5 is the value returned until a wait time has been saved.
        return settings.getInt("atteCheckInWaitTime", 5);
    }

    //保存收藏夹
    public static void saveCollection(Context context, JSONArray collection) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_COLLECTION_PREFS,
                Context.MODE_PRIVATE).edit();
        // A null collection clears the file, after which getCollection returns null.
        if (collection == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("collectionData", collection.toString());
            editor.commit();
        }
    }

    public void saveTimeStamp(Context context, Long stamp) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TIME_STAMP_PREFS,
                Context.MODE_PRIVATE).edit();
        // -1 is the clear marker: it empties the file so getTimeStamp then reads 0, while any
        // other value, 0 included, is stored; the comparison unboxes stamp and compares numbers,
        // not references.
        if (stamp != -1L) {
            editor.putLong("TimeStamp", stamp);
        } else {
            editor.clear();
        }
        editor.commit();
    }

    //保存学期
    public void saveSchoolTerms(Context context, JSONArray terms) {
        // Shares the DiaryCategory file with saveDiaryCategory under a different key, so the two
        // values do not overwrite each other.
        SharedPreferences.Editor editor = context.getSharedPreferences(DIARY_CATEGORY_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("schoolTerms", terms.toString());
        editor.commit();
    }

    public JSONArray getSchoolTerms(Context context) {
        JSONArray schoolTerms = null;
        SharedPreferences settings = context.getSharedPreferences(DIARY_CATEGORY_PREFS,
                Context.MODE_PRIVATE);
        try {
            // With nothing saved, the empty default fails to parse, the JSONException is logged
            // and null is returned rather than an empty array.
            schoolTerms = new JSONArray(settings.getString("schoolTerms", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schoolTerms;
    }

    public Long getTimeStamp(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TIME_STAMP_PREFS,
                Context.MODE_PRIVATE);
        // 0 when unset, including after saveTimeStamp(-1).
        return settings.getLong("TimeStamp", 0L);
    }

    public JSONArray getCollection(Context context) {
        SharedPreferences settings = context.getSharedPreferences(APP_COLLECTION_PREFS,
                Context.MODE_PRIVATE);
        JSONArray collectionData = null;
        try {
            // Unset data gives null here, since the empty default does not parse, unlike getYears
            // and getUserList, which return an empty array.
            collectionData = new JSONArray(settings.getString("collectionData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectionData;
    }

    //保存基础数据
    public void saveBaseData(Context context, JSONObject baseData) {
        // The file name is a literal rather than one of the constants, and getBaseData must use
        // the same literal; a null object clears the file.
        SharedPreferences.Editor editor = context.getSharedPreferences("saveBaseData",
                Context.MODE_PRIVATE).edit();
        if (baseData == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("baseData", baseData.toString());
            editor.commit();
        }
    }

    public JSONObject getBaseData(Context context) {
        SharedPreferences settings = context.getSharedPreferences("saveBaseData",
                Context.MODE_PRIVATE);
        JSONObject baseData = null;
        try {
            // Any failure, whether no saved value (the null default) or malformed text, ends in an
            // empty JSONObject, so callers never receive null.
            baseData = new JSONObject(settings.getString("baseData", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseData == null ? new JSONObject() : baseData;
    }

    public void saveConfigData(Context context, JSONObject configData) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ConfigData",
                Context.MODE_PRIVATE).edit();
        if (configData == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("configData", configData.toString());
            editor.commit();
        }
    }

    public JSONObject getConfigData(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ConfigData",
                Context.MODE_PRIVATE);
        JSONObject configData = null;
        try {
            // Same fallback as getBaseData: missing or unparsable config becomes an empty
            // JSONObject.
            configData = new JSONObject(settings.getString("configData", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configData == null ? new JSONObject() : configData;
    }

    /**
     * The file is named after the decimal user id, e.g. user 42 writes file "42", keeping each
     * user's flags apart; getFirstUse must be given the same id to find them.
     */
    public void saveFirstUse(Context context, FirstUse firstUse) {
        SharedPreferences.Editor editor = context.getSharedPreferences(firstUse.userId + "",
                Context.MODE_PRIVATE).edit();
        // Keys mirror the field names one to one; a flag added to FirstUse needs a put here and a
        // matching get with its default in getFirstUse, or it is not kept between runs.
        editor.putBoolean("teacherAtte", firstUse.teacherAtte);
        editor.putBoolean("firstAgenda", firstUse.firstAgenda);
        editor.putBoolean("firstDiary", firstUse.firstDiary);
        editor.putBoolean("firstMyAccount", firstUse.firstMyAccount);
        editor.putBoolean("firstLimit", firstUse.firstLimit);
        editor.putBoolean("firstDaily", firstUse.firstDaily);
        editor.putBoolean("firstCommunity", firstUse.firstCommunity);
        editor.putBoolean("firstAddCart", firstUse.firstAddCart);
        editor.putBoolean("firstPayment", firstUse.firstPayment);
        editor.putBoolean("firstCouponQr", firstUse.firstCouponQr);
        editor.putBoolean("firstCommunityPush", firstUse.firstCommunityPush);
        editor.putBoolean("firstShare", firstUse.firstShare);
        editor.putBoolean("firstIm", firstUse.firstIm);
        editor.putBoolean("firstDiaryAdd", firstUse.firstDiaryAdd);
        editor.putBoolean("firstDiaryReply", firstUse.firstDiaryReply);
        editor.putBoolean("firstCommunityComment", firstUse.firstCommunityComment);
        editor.putBoolean("firstVodComment", firstUse.firstVodComment);
        editor.putBoolean("firstLimitComment", firstUse.firstLimitComment);
        editor.putInt("userId", firstUse.userId);
        editor.commit();
    }

    /**
     * Every flag defaults to true for a user with no saved file or an unsaved key, and userId is
     * taken from the argument rather than from the stored copy.
     */
    public FirstUse getFirstUse(Context context, int userId) {
        SharedPreferences settings = context.getSharedPreferences(userId + "",
                Context.MODE_PRIVATE);
        FirstUse firstUse = new FirstUse();
        firstUse.userId = userId;
        firstUse.firstAgenda = settings.getBoolean("firstAgenda", true);
        firstUse.firstDiary = settings.getBoolean("firstDiary", true);
        firstUse.firstMyAccount = settings.getBoolean("firstMyAccount", true);
        firstUse.firstLimit = settings.getBoolean("firstLimit", true);
        firstUse.teacherAtte = settings.getBoolean("teacherAtte", true);
        firstUse.firstDaily = settings.getBoolean("firstDaily", true);
        firstUse.firstCommunity = settings.getBoolean("firstCommunity", true);
        firstUse.firstAddCart = settings.getBoolean("firstAddCart", true);
        firstUse.firstPayment = settings.getBoolean("firstPayment", true);
        firstUse.firstCouponQr = settings.getBoolean("firstCouponQr", true);
        firstUse.firstCommunityPush = settings.getBoolean("firstCommunityPush", true);
        firstUse.firstShare = settings.getBoolean("firstShare", true);
        firstUse.firstIm = settings.getBoolean("firstIm", true);
        firstUse.firstDiaryAdd = settings.getBoolean("firstDiaryAdd", true);
        firstUse.firstDiaryReply = settings.getBoolean("firstDiaryReply", true);
        firstUse.firstCommunityComment = settings.getBoolean("firstCommunityComment", true);
        firstUse.firstVodComment = settings.getBoolean("firstVodComment", true);
        firstUse.firstLimitComment = settings.getBoolean("firstLimitComment", true);
        return firstUse;
    }

    public int getDefaultIdentify(Context context) {
        SharedPreferences settings = context.getSharedPreferences("defaultIdentify",
                Context.MODE_PRIVATE);
        // -1 when no identify value has been saved.
        return settings.getInt("identify", -1);
    }

    public void saveDefaultIdentify(Context context, int identify) {
        SharedPreferences.Editor editor = context.getSharedPreferences("defaultIdentify",
                Context.MODE_PRIVATE).edit();
        editor.putInt("identify", identify);
        editor.commit();
    }

    public Long getLastLoginTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LAST_LOGIN_TIME_PREFS,
                Context.MODE_PRIVATE);
        // -1 when unset, the same value saveLastLoginTime treats as a request to clear the file,
        // so saving -1 and reading back also gives -1.
        return settings.getLong("LastLoginTime", -1);
    }

    public void saveLastLoginTime(Context context, Long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences(LAST_LOGIN_TIME_PREFS,
                Context.MODE_PRIVATE).edit();
        if (time != -1L) {
            editor.putLong("LastLoginTime", time);
        } else {
            editor.clear();
        }
        editor.commit();
    }

    //保存历史登录
    public void saveUserList(Context context, JSONArray array) {
        SharedPreferences.Editor editor = context.getSharedPreferences("UserList",
                Context.MODE_PRIVATE).edit();
        // A null list clears the file, after which getUserList returns an empty array.
        if (array != null) {
            editor.putString("userlist", array.toString());
        } else {
            editor.clear();
        }
        editor.commit();
    }

    //获取历史登录
    public JSONArray getUserList(Context context) {
        SharedPreferences settings = context.getSharedPreferences("UserList",
                Context.MODE_PRIVATE);
        JSONArray array;
        try {
            // The stored string is read twice, once to test for absence and once to parse; absence
            // and malformed text both yield a new empty array, so the result is never null.
            if (settings.getString("userlist", null) == null) {
                array = new JSONArray();
            } else {
                array = new JSONArray(settings.getString("userlist", null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    //获取最后一个登录用户
    public LastUser getLastUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LastUser",
                Context.MODE_PRIVATE);
        // A new object is always returned; fields never saved stay null and userType is 0.
        LastUser lastUser = new LastUser();
        lastUser.schoolCode = settings.getString("schoolCode", null);
        lastUser.schoolName = settings.getString("schoolName", null);
        lastUser.userName = settings.getString("userName", null);
        lastUser.pwd = settings.getString("pwd", null);
        lastUser.userType = settings.getInt("userType", 0);
        lastUser.th_type = settings.getString("th_type", null);
        lastUser.th_code = settings.getString("th_code", null);
        lastUser.phoneCode = settings.getString("phoneCode", null);
        return lastUser;
    }

    public void saveLastUser(Context context, LastUser lastUser) {
        SharedPreferences.Editor editor = context.getSharedPreferences("LastUser",
                Context.MODE_PRIVATE).edit();
        // Null string fields remove their keys, since putString with null acts as remove, so they
        // read back as null; a null lastUser clears the whole file instead.
        if (lastUser != null) {
            editor.putString("schoolCode", lastUser.schoolCode);
            editor.putString("schoolName", lastUser.schoolName);
            editor.putString("userName", lastUser.userName);
            editor.putString("pwd", lastUser.pwd);
            editor.putInt("userType", lastUser.userType);
            editor.putString("th_type", lastUser.th_type);
            editor.putString("th_code", lastUser.th_code);
            editor.putString("phoneCode", lastUser.phoneCode);
            editor.commit();
        } else {
            editor.clear();
            editor.commit();
        }
    }

    public void saveYears(Context context, JSONArray years) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Years",
                Context.MODE_PRIVATE).edit();
        // A null list clears the file; getYears then returns an empty array.
        if (years == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("Years", years.toString());
            editor.commit();
        }

    }

    public JSONArray getYears(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Years",
                Context.MODE_PRIVATE);
        JSONArray years = null;
        try {
            // Both a missing value and malformed text leave years null, which is replaced by an
            // empty array.
            years = new JSONArray(settings.getString("Years", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return years == null ? new JSONArray() : years;
    }

    public static void saveSchoolAdFileName(Context context, String schoolAdFileName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        // A null name clears the whole APPData file rather than storing null.
        if (schoolAdFileName == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("SchoolAdFileName", schoolAdFileName);
            editor.commit();
        }
    }

    //获取保存的学校广告文件名称
    public static String getSchoolAdFileName(Context context) {
        String schoolAdFileName = null;
        SharedPreferences settings = context.getSharedPreferences(APP_DATA_PREFS,
                Context.MODE_PRIVATE);
        try {
            // Null when no name has been saved.
            schoolAdFileName = settings.getString("SchoolAdFileName", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return schoolAdFileName;
    }

    public void saveAppTips(Context context, JSONArray appTips) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_TIPS_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        if (appTips != null) {
            // Each tip is cached under its positionCode and written only when nothing is cached
            // for that code or its updateTime string differs from the cached one; e.g. cached "t1"
            // and new "t1" keeps the cached copy, including an isShow value set through
            // saveAppTip, while new "t2" replaces it.
            for (int i = 0; i < appTips.length(); i++) {
                JSONObject newAppTipObj = appTips.optJSONObject(i);
                if (newAppTipObj != null) {
                    String positionCode = newAppTipObj.optString("positionCode");
                    // getAppTip reads committed data, not this pending editor, so two tips with
                    // one positionCode in a single array are both compared against the old copy
                    // and the later put wins.
                    JSONObject cacheAppTipObj = getAppTip(context, positionCode);
                    if (cacheAppTipObj != null) {//有缓存appTip对象
                        String newAppTipObjUpdateTime = newAppTipObj.optString("updateTime");
                        String cacheAppTipObjUpdateTime = cacheAppTipObj.optString("updateTime");
                        if (!newAppTipObjUpdateTime.equals(cacheAppTipObjUpdateTime)) {
                            editor.putString(positionCode, newAppTipObj.toString());
                        }
                    } else {
                        editor.putString(positionCode, newAppTipObj.toString());
                    }
                } else {
                    // The first element that is not a JSON object stops the loop, so later tips
                    // are skipped, but puts made before it are still committed.
                    break;
                }
            }
        }
        // A null array still commits an empty edit and changes nothing.
        editor.commit();
    }

    /**
     * An uncached tip counts as shown; a cached tip without an isShow field counts as hidden
     * because optBoolean defaults to false.
     */
    public boolean isTipShown(Context context, String positionCode) {
        JSONObject appTipObj = getAppTip(context, positionCode);
        return appTipObj != null ? appTipObj.optBoolean("isShow") : true;
    }

    /**
     * Null when the code has nothing cached or its text fails to parse; on success the string is
     * fetched again for parsing.
     */
    public JSONObject getAppTip(Context context, String positionCode) {
        JSONObject appTipObj = null;
        try {
            SharedPreferences settings = context.getSharedPreferences(APP_TIPS_DATA_PREFS,
                    Context.MODE_PRIVATE);
            String appTipObjStr = settings.getString(positionCode, "");
            if (!TextUtils.isEmpty(appTipObjStr)) {
                appTipObj = new JSONObject(settings.getString(positionCode, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appTipObj;
    }

    /**
     * Writes one tip under its positionCode unconditionally, skipping the updateTime comparison
     * saveAppTips makes; a null tip returns without touching the file.
     */
    public void saveAppTip(Context context, JSONObject appTip) {
        if (appTip == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_TIPS_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString(appTip.optString("positionCode"), appTip.toString());
        editor.commit();
    }

    /**
     * The user name is the file name, so each user's settings live in a separate file that
     * getVerifyBean and getCurrentVerifyBean open by the same name.
     */
    public void saveVerifyBean(Context context, VerifyBean verifyBean) {
        SharedPreferences.Editor editor = context.getSharedPreferences(verifyBean.getUserName(),
                Context.MODE_PRIVATE).edit();
        editor.putInt("userId", verifyBean.getUserId());
        editor.putString("userName", verifyBean.getUserName());
        editor.putInt("verifyType", verifyBean.getVerifyType());
        editor.putBoolean("isLogin", verifyBean.isLogin());
        editor.putBoolean("isStartUp", verifyBean.isStartUp());
        editor.putBoolean("isReplayNotice", verifyBean.isReplayNotice());
        editor.putBoolean("isCalberioPay", verifyBean.isCalberioPay());
        editor.putBoolean("isLeave", verifyBean.isLeave());
        // A null gesture password removes the key, so the getters read it back as an empty string.
        editor.putString("gesturePassword", verifyBean.getGesturePassword());
        editor.putBoolean("isGestureLock", verifyBean.isGestureLock());
        editor.commit();
    }

    /**
     * The file is chosen by the user name stored by saveLastUser, so the result follows whichever
     * user was saved last; defaults are false for flags, 0 for verifyType and an empty gesture
     * password.
     */
    public VerifyBean getCurrentVerifyBean(Context context) {
        String userName = getLastUser(context).userName;
        SharedPreferences settings = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        VerifyBean verifyBean = new VerifyBean();
        verifyBean.setUserName(userName);
        verifyBean.setVerifyType(settings.getInt("verifyType", 0));
        verifyBean.setLogin(settings.getBoolean("isLogin", false));
        verifyBean.setStartUp(settings.getBoolean("isStartUp", false));
        verifyBean.setReplayNotice(settings.getBoolean("isReplayNotice", false));
        verifyBean.setCalberioPay(settings.getBoolean("isCalberioPay", false));
        verifyBean.setLeave(settings.getBoolean("isLeave", false));
        verifyBean.setGesturePassword(settings.getString("gesturePassword", ""));
        verifyBean.setGestureLock(settings.getBoolean("isGestureLock", false));
        return verifyBean;
    }

    /**
     * Same reads and defaults as getCurrentVerifyBean for a named user; the bean carries that name
     * even when no file exists for it.
     */
    public VerifyBean getVerifyBean(Context context, String userName) {
        SharedPreferences settings = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        VerifyBean verifyBean = new VerifyBean();
        verifyBean.setUserName(userName);
        verifyBean.setVerifyType(settings.getInt("verifyType", 0));
        verifyBean.setLogin(settings.getBoolean("isLogin", false));
        verifyBean.setStartUp(settings.getBoolean("isStartUp", false));
        verifyBean.setReplayNotice(settings.getBoolean("isReplayNotice", false));
        verifyBean.setCalberioPay(settings.getBoolean("isCalberioPay", false));
        verifyBean.setLeave(settings.getBoolean("isLeave", false));
        verifyBean.setGesturePassword(settings.getString("gesturePassword", ""));
        verifyBean.setGestureLock(settings.getBoolean("isGestureLock", false));
        return verifyBean;
    }

    public static void saveIntentDetail(Context context, JSONObject intentDetail) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_INTENT_DETAIL_PREFS,
                Context.MODE_PRIVATE).edit();
        // A null detail clears the file, after which getIntentDetail returns null.
        if (intentDetail == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("intentDetailData", intentDetail.toString());
            editor.commit();
        }
    }

    public static JSONObject getIntentDetail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(APP_INTENT_DETAIL_PREFS,
                Context.MODE_PRIVATE);
        JSONObject intentDetail = null;
        try {
            // Unset data leaves the empty default, which does not parse, so null is returned.
            intentDetail = new JSONObject(settings.getString("intentDetailData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intentDetail;
    }

    public static void saveLocationAddress(Context context, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(LOCATION_ADDRESS_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("address", address);
        editor.commit();
    }

    /**
     * An unset address reads back as an empty string.
     */
    public static String getLocationAddress(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LOCATION_ADDRESS_PREFS,
                Context.MODE_PRIVATE);
        return settings.getString("address", "");
    }

    public static void saveDiaryCategory(Context context, String category) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DIARY_CATEGORY_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("diaryCategory", category);
        editor.commit();
    }

    /**
     * Empty string when unset; this key sits in the same file as the school terms.
     */
    public static String getDiaryCategory(Context context) {
        SharedPreferences settings = context.getSharedPreferences(DIARY_CATEGORY_PREFS,
                Context.MODE_PRIVATE);
        return settings.getString("diaryCategory", "");
    }

    public static void saveDiaryQuestions(Context context, String questions) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DIARY_QUESTIONS_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString("diaryQuestions", questions);
        editor.commit();
    }

    /**
     * Empty string when no questions have been saved.
     */
    public static String getDiaryQuestions(Context context) {
        SharedPreferences settings = context.getSharedPreferences(DIARY_QUESTIONS_PREFS,
                Context.MODE_PRIVATE);
        return settings.getString("diaryQuestions", "");
    }

    public static void savePushData(Context context, JSONObject pushData) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_DATA_PREFS,
                Context.MODE_PRIVATE).edit();
        // A null payload clears the file, so getPushData then returns null.
        if (pushData == null) {
            editor.clear();
            editor.commit();
        } else {
            editor.putString("pushData", pushData.toString());
            editor.commit();
        }
    }

    public static JSONObject getPushData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PUSH_DATA_PREFS,
                Context.MODE_PRIVATE);
        JSONObject pushData = null;
        try {
            // As with getIntentDetail, no saved payload means the empty default fails to parse and
            // null comes back.
            pushData = new JSONObject(settings.getString("pushData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushData;
    }
}

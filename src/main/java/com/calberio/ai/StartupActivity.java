/*
 * Runs the app's launch sequence on top of the inherited splash: an optional lock check comes
 * first, then a chain of requests whose results all return through onResult2 with this activity as
 * the callback. The client config step stores the environment and asks for base data. Base data is
 * saved and then leads either straight to the main screen or to a silent login with the last
 * stored user. A successful login is handed to handleUserData, which fires follow-up requests and
 * opens the advertisement screen. Error results send the user to login, or end the activity after
 * a message.
 */
package com.calberio.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calberio.ai.account.LimitedActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.biometrics.VerifyLockActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.umeng.message.PushAgent;
import com.utils.Logger;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入应用加载界面
 */
public class StartupActivity extends StartupBaseActivity implements ApiTask.TaskCallback {
    TimerTask timerTask = null;
    int loadCount = 0;
    /**
     * Set from the launching intent's isWidget extra before init runs. handleUserData reads it to
     * store a type 6 intent detail after login.
     */
    boolean fromWidget;
    
    // 請求媒體權限（圖像+視頻）
    private void requestMediaPermissions() {
        // 檢查當前狀態；結果不影響流程
        XXPermissions.isGranted(context, "android.permission.READ_MEDIA_IMAGES");
        // 顯式申請 READ_MEDIA_* 權限
        XXPermissions.with(this)
                .permission("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                .request(new OnPermissionCallback() {
                    // Init runs from this grant callback and also from the deny callback below, so
                    // startup goes on whatever the user answers to the two media permissions.
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        // 權限授權後，再開始應用
                        init();
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // The interface's default onDenied runs first; startup then continues just
                        // as it does on a grant.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // 被拒絕也不會阻塞啟動
                        init();
                    }
                });
    }

    // Give user a agreement dialog
    private void showAgreementDialog() {
        // Corner radius in pixels for the yes button's background, converted from 5dp for the
        // screen density.
        int radius = DensityUtils.dp2px(this, 5f);
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_agree_limit, null);
        view.setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE, 5));
        dialog.setContentView(view);
        // Outside touches are ignored; the two buttons below give the answers the flow acts on.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The 320dp width is converted to pixels and applied, centered, to the dialog that is
        // already showing.
        int width = DensityUtils.dp2px(this, 320f);
        DialogUtils.setDialogWidth(dialog, this, width, Gravity.CENTER);
        TextView textView = dialog.findViewById(R.id.context_tv);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(getString(R.string.use_statement_dialog));
        // Tapping the linked words opens LimitedActivity with isAgree set to true, on top of the
        // dialog, which stays open.
        ClickableSpan limitClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent mLimitIntent = new Intent(StartupActivity.this, LimitedActivity.class);
                mLimitIntent.putExtra("isAgree", true);
                startActivity(mLimitIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                //超链接形式的下划线，false 表示不显示下划线，true表示显示下划线
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // These are the start (inclusive) and end (exclusive) character offsets of the clickable
        // range in the localized statement. The Chinese text uses 17 to 23, a link of 6
        // characters; every other locale uses 70 to 87, a link of 17 characters. They must match
        // R.string.use_statement_dialog in each language, or the span lands on the wrong words, or
        // setSpan throws when the range runs past the text.
        int linkStart = 17;
        int linkEnd = 23;
        if (RequestParams.isChineseLocale(StartupActivity.this)) {
            linkStart = 17;
            linkEnd = 23;
        } else {
            linkStart = 70;
            linkEnd = 87;
        }
        // EXCLUSIVE_EXCLUSIVE keeps both spans from growing when text is inserted at either edge.
        // The click span and the color span cover exactly the same range.
        stringBuilder.setSpan(limitClick, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0c6aff")), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
        // the link would be colored but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(stringBuilder);
        TextView noTextView = view.findViewById(R.id.not_tv);
        TextView yesTextView = view.findViewById(R.id.yes_tv);
        yesTextView.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#ffd700"), new float[]{0, 0, 0, 0, radius, radius, 0, 0}));
        // Declining closes this activity, so startup goes no further.
        noTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        yesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement flag is stored before the permission request, so it is kept
                // whatever the prompt's outcome.
                dialog.dismiss();
                RequestParams.getInstance(StartupActivity.this).setAgreeUseStatement(true);
            // 在同意後再檢查/申請媒體權限，成功或拒絕都繼續流程
            requestMediaPermissions();
            }
        });
    }

    // 弹出提示dialog
    private void showMsgDialog(String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog dialog = new MsgDialog(this, null, null, msg, true);
            // A null listener is simply not set, which leaves MsgDialog's own behavior for that
            // button. Any exception from building or showing the dialog is printed and swallowed.
            if (clickListener != null) {
                dialog.setConfirmListener(clickListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.setConfirmText(getString(R.string.argee));
            dialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToLogin(JSONObject baseData) {
        // A null baseData becomes an empty JSON object, so LoginActivity always receives the
        // extra, in that case as the string {}.
        if (baseData == null) {
            baseData = new JSONObject();
        }
        Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
        intent.putExtra("baseData", baseData.toString());
        startActivity(intent);
        // Finishing takes the startup screen off the back stack.
        finish();
    }

    private void goToMain() {
        Intent intent = new Intent(StartupActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Calling execute on the LoadTask runs onLoadStart synchronously on this thread, and that
     * sends the client config request. So the request is already under way before the startup
     * layout replaces the inherited splash view.
     */
    private void init() {
        loadTask = new LoadTask();
        loadTask.execute();
        // This layout holds the progressBar that onResult2 hides on error.
        setContentView(R.layout.activity_startup);

        // Clears any intent detail stored by an earlier launch; handleUserData may store a new one
        // for widget launches.
        AppPreferenceStore.saveIntentDetail(this, null);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        // The app start is reported to the push SDK before the stored device token is read and
        // logged.
        mPushAgent.onAppStart();
        String deviceToken = null;
        try {
            deviceToken = AppPreferenceStore.getDeviceToken(StartupActivity.this);
            if (DialogUtils.isEmpty(deviceToken)) {
                deviceToken = AppPreferenceStore.getDeviceToken(StartupActivity.this);
                AppPreferenceStore.saveDeviceToken(StartupActivity.this, deviceToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("UmengPushToken：" + deviceToken);
        // Every launch that reaches init logs enter_app. The switch then adds a second event
        // chosen by the inherited userType; values other than 0, 1, 2, 3 and 5 add none.
        trackEvent("", "", "enter_app", "");
        switch (userType) {
            case 0://游客
                trackEvent("", "", "enter_app_tourist", "");
                break;
            case 2://学生
                trackEvent("", "", "enter_app_student", "");
                break;
            case 3://家长
                trackEvent("", "", "enter_app_parent", "");
                break;
            case 1://老师
                trackEvent("", "", "enter_app_teacher", "");
                break;
            case 5://一般用户
                trackEvent("", "", "enter_app_general_user", "");
                break;
        }
    }

    // 检查设备Google服务 异常
    private boolean checkGooglePlayServices() {
        // Gives true only when the availability check reports SUCCESS; any other result,
        // resolvable by the user or not, gives false.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(result)) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Holds the latest successful login response; onResult2 sets it just before handleUserData
     * reads it.
     */
    JSONObject baseData;

    private void handleUserData() {
        // Without a user object the method returns early: no request, no navigation, no finish.
        JSONObject mUsers = baseData.optJSONObject("user");
        if (mUsers != null) {
            // This local userType shadows the inherited field that init uses. Type 3 with a
            // missing or empty students array clears the saved user info and opens LoginActivity
            // instead of continuing.
            int userType = mUsers.optInt("type");
            if (userType == 3) {
                JSONArray stuArray = baseData.optJSONArray("students");
                if (stuArray == null || stuArray.length() == 0) {//没有学生记录
                    RequestParams.getInstance(this).setUserInfo(null);
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        } else {
            return;
        }

        if (mUsers != null) {
            // The school terms request is sent with no callback, so its result never reaches
            // onResult2.
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(), null);
            AppPreferenceStore mAppPreferenceStore = new AppPreferenceStore();
            LastUser mLastUser = mAppPreferenceStore.getLastUser(StartupActivity.this);
            // Copies the eight listed fields of the last stored user into a fresh LastUser and
            // saves it back.
            LastUser mSaveUser = new LastUser();
            mSaveUser.schoolCode = mLastUser.schoolCode;
            mSaveUser.schoolName = mLastUser.schoolName;
            mSaveUser.userName = mLastUser.userName;
            mSaveUser.userType = mLastUser.userType;
            mSaveUser.pwd = mLastUser.pwd;
            mSaveUser.th_code = mLastUser.th_code;
            mSaveUser.th_type = mLastUser.th_type;
            mSaveUser.phoneCode = mLastUser.phoneCode;
            new AppPreferenceStore().saveLastUser(this, mSaveUser);

            // The current user's school code is saved for every user type except 1.
            if (RequestParams.getInstance(this).getUserType() != 1) {
                JSONObject currentUser = RequestParams.getInstance(this).getCurrentUser();
                if (currentUser != null) {
                    RequestParams.getInstance(this).saveSchoolCode(currentUser.optString("school_code"));
                }
            }
            // The post-login request also has no callback, and the advertisement screen opens
            // right away without waiting for it.
            RequestParams.getInstance(this).startTask(RequestParams.postLoginParams(), null);
            Intent mIntent = new Intent(this, AdvertisementActivity.class);
            startActivity(mIntent);
            // For a widget launch, an intent detail of type 6 is stored after the advertisement
            // activity has been started. A JSON error is only logged.
            if (fromWidget) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("type", 6);
                    AppPreferenceStore.saveIntentDetail(this, object);
                } catch (JSONException e) {
                    Logger.debug(e.getMessage());
                }
            }
            finish();
        }
    }

    private void reportDeviceInfo() {
        // Switches AppConfig to the environment stored as the app type version. onCreate calls
        // this before any request, when RequestParams.isSupported() is true.
        int env = AppPreferenceStore.getAppTypeVersion(StartupActivity.this);
        AppConfig.switchEnvironment(env);
    }

    /**
     * The empty body means nothing happens on this screen when startPolling is called.
     */
    @Override
    public void startPolling() {
    }

    @Override
    public void onLoadStart() {
        super.onLoadStart();
        // Called from LoadTask.onPreExecute. Passing this activity as the callback sends the
        // client config result to onResult2, which starts the chain.
        RequestParams.getInstance(this).startTask(RequestParams.clientConfigParams(), this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        if (result != null) {
            // An Error result from any task stops the chain. The loading dialog and the progress
            // bar are hidden, and the user is routed according to which task failed.
            if (result instanceof Error) {
                removeDialog(DIALOG_LOADING_FINISHABLE);
                View progress = findViewById(R.id.progressBar);
                progress.setVisibility(View.INVISIBLE);
                // A failed login opens LoginActivity flagged loginOnNetworkFail. It passes the
                // last stored user name and password when a last user exists, plus the current
                // user type as identify.
                if (taskType == ApiTask.TaskType.TaskType_UserLogin) {
                    Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                    intent.putExtra("loginOnNetworkFail", true);
                    AppPreferenceStore mAppPreferenceStore = new AppPreferenceStore();
                    LastUser mLastUser = mAppPreferenceStore.getLastUser(StartupActivity.this);
                    if (mLastUser != null) {
                        intent.putExtra("userName", mLastUser.userName);
                        intent.putExtra("passWord", mLastUser.pwd);
                    }

                    intent.putExtra("identify", RequestParams.getInstance(this).getUserType());
                    startActivity(intent);
                    finish();
                } else {
                    // An error whose message mentions optJSONObject is treated as bad user
                    // configuration, and the dialog's confirm opens LoginActivity. Any other error
                    // shows its own message, and confirm only finishes this activity.
                    if (((Error) result).getMessage().contains("optJSONObject")) {
                        //用戶配置數據錯誤，請重新登錄。
                        showMessageDialog("用戶配置數據錯誤，請重新登錄", () -> {
                            startActivity(new Intent(this, LoginActivity.class));
                            finish();
                        }, null);
                    } else {
                        showMessageDialog(((Error) result).getMessage(), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                finish();// 点击确定，关闭当前activity
                            }
                        }, null);
                    }
                }
                // Returning here keeps an Error result out of the success switch below.
                return;
            }
            JSONObject jsonObject = null;
            // A result that is not a JSONObject leaves jsonObject null, and then no case below
            // does anything.
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_ClientConfig:
                    if (jsonObject != null) {
                        Logger.logWithTag("StartupActivity", "ENV===" + jsonObject.optInt("env"));
                        //设置dev或者test
                        RequestParams.getInstance(this).saveEnv(jsonObject.optInt("env"));
                        // With the env value saved, base data is requested, again with this
                        // activity as the callback.
                        RequestParams.getInstance(this).startTask(RequestParams.baseDataParams(), this);
                    }
                    break;
                case TaskType_BaseData:
                    if (jsonObject != null) {
                        new AppPreferenceStore().saveBaseData(StartupActivity.this, jsonObject);
                        LastUser lastUser = new AppPreferenceStore().getLastUser(StartupActivity.this);
                        // The main screen opens directly on a first login or when no last user is
                        // stored. Otherwise a login is started with the stored user.
                        if (RequestParams.getInstance(this).isFirstLogin() || lastUser == null) {
                            AppPreferenceStore.getDeviceToken(this);
                            goToMain();
                        } else {
                            String phoneCode = AppPreferenceStore.getLocationAddress(StartupActivity.this);
                            // 有 th_type 和 th_code 时使用另一登录接口
                            if (lastUser.th_type != null && lastUser.th_code != null) {
                                RequestParams.getInstance(this).startTask(RequestParams.thirdPartyLoginParams(lastUser.th_type, lastUser.th_code, lastUser.userType, ""), StartupActivity.this);
                            } else {
                                RequestParams.getInstance(this).startTask(RequestParams.loginParams(null, lastUser.userName, lastUser.pwd, false, lastUser.userType, lastUser.phoneCode, phoneCode), StartupActivity.this);
                            }
                        }
                    }

                    break;
                case TaskType_UserLogin:
                    if (jsonObject != null) {
                        // Any code other than 200 sends the user to LoginActivity. A response with
                        // no code field is treated as success.
                        if (jsonObject.has("code")) {
                            int code = jsonObject.optInt("code");
                            if (code != 200) {
                                startActivity(new Intent(this, LoginActivity.class));
                                finish();
                                return;
                            }
                        }
                        baseData = jsonObject;
                        // The response's maintain_msg value is stored as the session id before
                        // handleUserData runs.
                        RequestParams.getInstance(this).setSessionId(jsonObject.optString("maintain_msg"));
                        handleUserData();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key's release returns false without reaching super, so Activity's own key-up
        // handling of back does not run for this event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 弹出系统的升级提示对话框
     *
     * @param cancelable  是否显示取消按钮
     * @param url         新版下载地址
     * @param description 新版升级内容描述
     */
    public void showUpdateDialog2(boolean cancelable, final String url, final String description) {
        AlertDialog builder = new AlertDialog.Builder(StartupActivity.this).create();
        builder.setMessage(description);
        // The dialog itself never closes on back or an outside touch; the cancelable argument only
        // decides whether a cancel button is added.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(getString(R.string.check_new_version));
        builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The URL is opened with a view intent. A failure to parse or launch it, for
                    // example when no app can open it, shows a toast instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(StartupActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (cancelable) {
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Cancelling resumes startup by requesting base data with this activity as the
                    // callback, the same request the client config step makes.
                    RequestParams.getInstance(StartupActivity.this).startTask(RequestParams.baseDataParams(), StartupActivity.this);
                }
            });
        }
        builder.show();
    }

    private void initWidgetFlagAndStart(){
        // 是否从桌面小部件进入
        fromWidget = getIntent().getBooleanExtra("isWidget", false);
        // The first-app flag is set to true only when it isn't already, and then startup begins.
        if (!RequestParams.getInstance(this).isFirstApp()) {
            RequestParams.getInstance(this).setFirstApp(true);
        }
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed and the window is made full screen with no title before
        // super.onCreate. The inherited onCreate sets the content view, and window features must
        // be requested before that.
        SplashScreen.installSplashScreen(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Startup runs only when this activity is its task's root; otherwise it finishes at once
        // without starting anything.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        if (RequestParams.isSupported()) {
            reportDeviceInfo();
        }
        // When startup verification is on, the lock screen comes first, and init waits for its
        // result under request code 101.
        if (new AppPreferenceStore().getCurrentVerifyBean(this).isStartUp()) {
            Intent intent = new Intent(context, VerifyLockActivity.class);
            startActivityForResult(intent, 101);
            return;
        }

        initWidgetFlagAndStart();
        statusEnabled = false;
        setTopViewVisible(false);
        setBottomViewVisible(false);
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the value is already in place when the inherited resume
        // code runs.
        lockCheckEnabled = false;
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Startup continues for request 101 whatever the resultCode, repeating the steps
            // onCreate skipped while it waited for the lock screen.
            case 101:
                initWidgetFlagAndStart();
                statusEnabled = false;
                setTopViewVisible(false);
                setBottomViewVisible(false);
                break;
        }
    }
}

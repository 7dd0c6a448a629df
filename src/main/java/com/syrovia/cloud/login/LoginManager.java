/*
 * Keeps the app's cloud login state in static fields, loads it from disk at start-up, and changes
 * it through login, hello, version and logout requests to the cloud server. Each change to the
 * shared status is made under DzApplication.LOCK, announced through piLoginChanged, and often
 * passed on to the user, model, label and message managers. Changes are then written to disk by
 * delayed runnables that merge all saves made within 100 ms into one write. init should run first:
 * the two setters only persist once sInitStage reaches 2, and init registers the handler that
 * repeats hello when the app becomes visible on a new day. Most getters return login details only
 * while the stored result counts as a successful login, and the client helpers build the device
 * and app strings sent with every request.
 */
package com.syrovia.cloud.login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.message.MessageManager;
import com.syrovia.cloud.model.ModelManager;
import com.syrovia.cloud.print.Print;
import com.syrovia.cloud.ribbon.RibbonManager;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBoolean;
import com.syrovia.common.DzByte;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzOS;
import com.syrovia.common.DzSharedPreferences;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.DzNetUtil;
import com.syrovia.printer.DzPrinter;
import com.syrovia.view.DzBusyView;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class acts as one process-wide login state; callers use it
 * through its static methods and do not need an instance.
 */
public abstract class LoginManager implements IDzManager {
    /**
     * Broadcast channel for login changes: WhatLoginState is sent when the login type changes or a
     * login attempt ends, and WhatLoginInfo when details change under the same type.
     */
    public static final ProcessIntent piLoginChanged = new ProcessIntent();

    public static final int WhatLoginState = 11;
    public static final int WhatLoginInfo = 12;

    public static final int WhatModelChanged = 51;
    public static final int WhatUserChanged = 52;

    public static final String sLoginIDName = "loginID";

    // 云平台默认通讯地址，字符串是经过加密的，防止容易看出服务器地址
    public static final String sCloudURL = DzString.simpleEncrypt(DzConfig.getString(R.string.cloud_url, DzString.simpleEncrypt("https://cloud.example:3643")));

    /**
     * Pending delayed save of the login status. While it is non-null a save is already queued, so
     * further saveLoginStatus calls in the same 100 ms window add nothing; fini runs it at once.
     */
    protected static Runnable sAutoSaveRunnable;
    // The hello result is saved by a runnable of its own, so that it and a login status saved
    // within the same 100 ms are both written.
    protected static Runnable sHelloAutoSaveRunnable;
    /**
     * Kept in a field so fini can unregister the same handler that init registered for visibility
     * changes.
     */
    protected static Handler sAutoHelloHandler;

    /**
     * Day string of the last hello request, written under LOCK by hello and compared with today's
     * day string so that becoming visible only triggers hello once the day has changed.
     */
    protected static String sLastHelloDate;

    /**
     * Stored both in the private path for the current session and in a per-user folder under the
     * remote path, which later logins scan as a cache.
     */
    public static final String fnLoginStatus = "LoginStatus.bin";
    /**
     * Saved in the account "Local" folder; init reads it back from the same place.
     */
    public static final String fnHelloResult = "HelloResult.bin";

    /**
     * In-flight login request. Each callback compares its own request with this field and does
     * nothing if they differ, so results of a cancelled or replaced login are ignored.
     */
    protected static Request<String> sLoginRequest = null;

    /**
     * Popped and cleared whenever a login starts, finishes, fails or is cancelled.
     */
    protected static DzBusyView sLoginBusyView = null;

    protected static boolean enableShowToast = true; // 显示登录的Toast提示

    /**
     * 0 before init, 1 while stored files are read, 2 afterwards. The setters read it outside the
     * lock, hence volatile, and skip saving below 2 so that loading never triggers a write.
     */
    protected static volatile int sInitStage = 0;
    /**
     * Starts as a fresh object so callers never see null; init replaces it only with a parsed
     * status whose loginResult has been made non-null.
     */
    protected static Login.LoginStatus sLoginStatus = new Login.LoginStatus();
    protected static Login.HelloResult sHelloResult = new Login.HelloResult();

    /**
     * 初始化方法
     *
     * @param context 上下文环境
     */
    public static void init(Context context) {
        sInitStage = 1;

        // A missing or unparsable file gives null, and the default status is then kept.
        Login.LoginStatus l = Base.parse(DzFile.loadString(GlobalManager.sPrivatePath + fnLoginStatus), Login.LoginStatus.class);
        if (l != null) {
            // Every other method dereferences sLoginStatus.loginResult without a null check, so a
            // loaded status without a result gets an empty one.
            if (l.loginResult == null)
                l.loginResult = new Login.LoginResult();
            sLoginStatus = l;
        }

        Login.HelloResult h = Base.parse(DzFile.loadString(DzFile.getSafePath(FilePathManager.sAccountPath + "Local") + fnHelloResult), Login.HelloResult.class);
        if (h != null)
            sHelloResult = h;

        // From this point setLoginResult and setLoginStatus persist their changes.
        sInitStage = 2;
        // Sent at start-up, which also records today's date in sLastHelloDate so the visibility
        // handler does not repeat it the same day.
        LoginManager.hello();

        // 当应用可见时，自动执行hello方法（如果当天没有执行过）
        sAutoHelloHandler = DzHandler.createHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // 2: 应用可见性改变
                if (msg.what == DzApplication.WhatGI_VisibilityChanged) {
                    if (DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
                        synchronized (DzApplication.LOCK) {
                            // Read under LOCK because hello writes sLastHelloDate under the same
                            // lock.
                            if (!DzString.equals(sLastHelloDate, DzTime.getShownNowTime(DzTime.TimeFormat.Day))) {
                                LoginManager.hello();
                            }
                        }
                    }
                }
                // Every message is reported as handled, whatever its what code.
                return true;
            }
        });
        DzApplication.registerVisibilityChangedAndActivityLifecycleCallbacks(sAutoHelloHandler);
    }

    /**
     * 反初始化方法
     */
    public static void fini() {
        // Pending saves are run at once so queued data reaches disk; the runnables take LOCK
        // again, which Java allows because synchronized locks are reentrant.
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable != null) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
            if (sHelloAutoSaveRunnable != null) {
                sHelloAutoSaveRunnable.run();
                sHelloAutoSaveRunnable = null;
            }

            DzApplication.GlobalIntent.unregisterReceiver(sAutoHelloHandler);
            sAutoHelloHandler = null;
        }
    }

    /**
     * 获取登录信息
     */
    public static Login.LoginStatus getLoginStatus() {
        // Returns the shared object itself, so a caller that changes its fields changes the live
        // login state without any broadcast or save.
        synchronized (DzApplication.LOCK) {
            return sLoginStatus;
        }
    }

    /**
     * 获取登录信息
     */
    public static Login.LoginResult getLoginResult() {
        synchronized (DzApplication.LOCK) {
            return sLoginStatus.loginResult;
        }
    }

    /**
     * 设置登录结果
     *
     * @param l 登录结果
     * @return 设置是否成功
     */
    public static boolean setLoginResult(Login.LoginResult l) {
        // A null result is rejected; this is the only case in which this method returns false.
        if (l == null)
            return false;

        // Serialised outside the lock; equality of these texts decides whether anything changed.
        String newLoginResult = l.toString(false);

        String oldLoginResult = null;
        int what = 0;
        synchronized (DzApplication.LOCK) {
            // A changed login type gives WhatLoginState. With the same type and identical text the
            // method returns true without broadcasting or saving; otherwise the change is
            // WhatLoginInfo.
            if (l.loginType != sLoginStatus.loginResult.loginType)
                what = WhatLoginState;
            else {
                oldLoginResult = sLoginStatus.loginResult.toString(false);
                if (newLoginResult.equals(oldLoginResult))
                    return true;

                what = WhatLoginInfo;
            }

            sLoginStatus.loginResult = l;
        }

        // Broadcast after leaving the lock, with the code chosen above.
        piLoginChanged.sendBroadcast(what);
        if (sInitStage >= 2)
            saveLoginStatus();
        return true;
    }

    /**
     * 设置登录信息
     *
     * @param s 登录信息
     * @return 设置是否成功
     */
    public static boolean setLoginStatus(Login.LoginStatus s) {
        if (s == null)
            return false;

        String newLoginStatus = s.toString(false);

        String oldLoginStatus = null;
        int what = 0;
        synchronized (DzApplication.LOCK) {
            // s.loginResult is dereferenced here, so a status with a null result throws instead of
            // returning false.
            if (s.loginResult.loginType != sLoginStatus.loginResult.loginType)
                what = WhatLoginState;
            else {
                // Unlike setLoginResult, the whole status is compared, so a change only in the
                // stored input fields also counts as WhatLoginInfo.
                oldLoginStatus = sLoginStatus.toString(false);
                if (newLoginStatus.equals(oldLoginStatus))
                    return true;

                what = WhatLoginInfo;
            }

            sLoginStatus = s;
        }

        piLoginChanged.sendBroadcast(what);
        if (sInitStage >= 2)
            saveLoginStatus();
        return true;
    }

    /**
     * 设置登录结果
     *
     * @param loginResultString 登录信息
     * @return 设置是否成功
     */
    public static boolean setLoginResult(String loginResultString) {
        // An empty string gives false; a string that fails to parse becomes null and also gives
        // false through the overload.
        if (TextUtils.isEmpty(loginResultString))
            return false;

        return setLoginResult(Base.parse(loginResultString, Login.LoginResult.class));
    }

    /**
     * 登录到云平台服务器
     *
     * @param factoryName 工厂名
     * @param username    用户名/手机号
     * @param password    用户密码
     * @return 如果成功发起登录请求，则返回true，否则返回false
     */
    public static boolean login(String factoryName, String username, String password) {
        // Plain login without falling back to a cached account.
        return login(factoryName, username, password, false);
    }

    public static void setEnableShowToast(boolean enable) {
        enableShowToast = enable;
    }

    /**
     * 登录到云平台服务器
     *
     * @param factoryName    工厂名
     * @param username       用户名/手机号
     * @param password       用户密码
     * @param isUseLocalUser 是否需要使用本地上一次登录的账户
     * @return 如果成功发起登录请求或无网络时使用了本地账户，则返回true，否则返回false
     */
    public static boolean login(String factoryName, String username, String password, boolean isUseLocalUser) {
        // Any earlier login is cancelled; clearing the field also makes its callbacks treat
        // themselves as stale.
        if (sLoginRequest != null) {
            sLoginRequest.cancel();
            sLoginRequest = null;
        }

        if (sLoginBusyView != null) {
            sLoginBusyView.pop(true);
            sLoginBusyView = null;
        }

        // An empty password is replaced with DzString.dothanHash(null), so the cache comparison
        // and the request both use that value.
        if (TextUtils.isEmpty(password)) {
            password = DzString.dothanHash(null);
        }

        // Snapshot taken before any change, restored when an automatic login fails on the network
        // without a cached account.
        Login.LoginStatus prevLoginStatus = (Login.LoginStatus) getLoginStatus().clone();
        // A mutable holder because the anonymous listener below can only capture effectively final
        // locals but must read a flag set in this loop.
        DzBoolean isLoadedByCache = new DzBoolean();

        // Cache path: looks through each cloud user's saved status for an account that matches the
        // given credentials and has logged in successfully before.
        if (isUseLocalUser && !TextUtils.isEmpty(username)) {
            for (String userID : LabelsManager.listCloudUserIDs()) {
                Login.LoginStatus cacheLogin = Base.parse(DzFile.loadString(DzFile.getSafePath(FilePathManager.sRemotePath + userID) + fnLoginStatus), Login.LoginStatus.class);
                if (cacheLogin == null || cacheLogin.loginResult == null || !cacheLogin.loginResult.isSuccessLogin())
                    continue; // 该用户未登录过

                // With no factory name, the username is matched against the cached factory name,
                // and the cached entry must have no username, i.e. a factory-level account; for
                // example username "ACME" matches a cached factoryName "acme".
                if (TextUtils.isEmpty(factoryName)) {
                    if (!DzString.equalsIgnoreCase(cacheLogin.loginResult.factoryName, username) || !TextUtils.isEmpty(cacheLogin.loginResult.username))
                        continue; // 该用户不是该账号

                    // Passwords are compared with the stored input password, ignoring case.
                    if (!DzString.equalsIgnoreCase(cacheLogin.inputPassword, password))
                        continue; // 密码不同
                } else {
                    // With a factory name, both the factory name and the username must match the
                    // cached entry, ignoring case.
                    if (!DzString.equalsIgnoreCase(cacheLogin.loginResult.factoryName, factoryName))
                        continue; // 该用户不是该账号

                    if (!DzString.equalsIgnoreCase(cacheLogin.loginResult.username, username))
                        continue; // 该用户不是该账号

                    if (!DzString.equalsIgnoreCase(cacheLogin.inputPassword, password))
                        continue; // 密码不同
                }

                // 先设置成上一次登录的用户，再去请求真实的登录接口
                synchronized (DzApplication.LOCK) {
                    // The whole status, including its stored inputs, is replaced by the cached one
                    // before the managers are told.
                    sLoginStatus = cacheLogin;
                }

                // 登录信息改变事件，通知各管理模块
                UserManager.sUserManager.onLoginChanged(cacheLogin.loginResult);
                ModelManager.sModelManager.onLoginChanged(cacheLogin.loginResult);
                LabelsManager.sCloudLabels.onLoginChanged(cacheLogin.loginResult);
                MessageManager.onLoginChanged(cacheLogin.loginResult);

                // 登录状态改变时，发送消息到UI界面。
                piLoginChanged.sendBroadcast(WhatLoginState);

                // Without a network no request is sent, and the cached account stays as the
                // current login.
                if (!DzNetUtil.isNetworkAvailable(null))
                    return true; // 使用之前登录过的账户信息

                // The first matching account wins; the flag later suppresses the "login only"
                // toast and keeps the cached account when the network fails.
                isLoadedByCache.value = true; // 使用之前登录过的账户信息
                break;
            }
        }

        Login.LoginRequest l = new Login.LoginRequest();
        l.factoryName = factoryName;
        l.username = username;
        l.password = password;
        // Tells the server whether this is an automatic login with a saved account.
        l.loginAuto = isUseLocalUser;
        l.clientID = getClientID();
        l.clientOS = getClientOS();
        l.clientType = getClientType();
        l.appName = getAppName();
        l.appVersion = getAppVersion();
        l.printerSerialNo = getPrinterSerialNo();
        l.printerSerialNo = getPrinterSerialNo();
        l.uniDevID = DzApplication.getAndroidID();

        // Posts the login; the result is applied by the listener, and a null return means the
        // request could not be created.
        sLoginRequest = ApiResult.request(sCloudURL + "/api/login", l, Login.LoginResult.class,
                new ApiResult.Listener<Login.LoginResult>() {

                    @Override
                    public void onSucceed(Login.LoginResult result) {
                        if (sLoginRequest != mRequest)
                            return;

                        sLoginRequest = null;

                        if (sLoginBusyView != null) {
                            sLoginBusyView.pop();
                            sLoginBusyView = null;
                        }

                        // The base listener runs before any state change here.
                        super.onSucceed(result);

                        // setLoginResult only fails for a null result, so the else branch handles
                        // an empty success body.
                        if (setLoginResult(result)) {
                            UserManager.sUserManager.onLoginChanged(result);
                            ModelManager.sModelManager.onLoginChanged(result);
                            // The label manager's return value chooses the toast: a sync message
                            // when it returns true, otherwise a plain success toast unless the
                            // cached account had already been applied.
                            if (LabelsManager.sCloudLabels.onLoginChanged(result)) {
                                if (enableShowToast)
                                    DzToast.show(R.string.DzDataController_msg_login_success_sync);
                            } else if (!isLoadedByCache.value) {
                                if (enableShowToast)
                                    DzToast.show(R.string.msg_login_success_only);
                            }

                            // 消息处理
                            MessageManager.onLoginChanged(result);

                            // A second WhatLoginState, sent after all managers have taken the new
                            // result; setLoginResult already broadcast once.
                            piLoginChanged.sendBroadcast(WhatLoginState);
                            // Saved here even before init finishes, unlike inside setLoginResult.
                            saveLoginStatus();
                        } else {
                            if (enableShowToast)
                                DzToast.show(R.string.api_error_unknownError);

                            piLoginChanged.sendBroadcast(WhatLoginState);
                        }
                    }

                    @Override
                    public void onFailed(ApiResult failed) {
                        if (sLoginRequest != mRequest)
                            return;

                        sLoginRequest = null;

                        if (sLoginBusyView != null) {
                            sLoginBusyView.pop();
                            sLoginBusyView = null;
                        }

                        // For an automatic login that failed this way no toast is shown; a cached
                        // account stays in place, otherwise the status before this login,
                        // including its previous login type, is restored and saved.
                        if (isUseLocalUser && failed != null && failed.statusCode >= 90) {
                            // 网络失败状态，未使用本地账户时恢复为登录前的状态
                            if (!isLoadedByCache.value) {
                                synchronized (DzApplication.LOCK) {
                                    sLoginStatus = prevLoginStatus;
                                    saveLoginStatus();
                                }

                                piLoginChanged.sendBroadcast(WhatLoginState);
                            }
                            return;
                        }

                        // The base listener's failure handling runs only while toasts are enabled.
                        if (enableShowToast)
                            super.onFailed(failed);

                        // A NeedFactory status code gives LoginType_NeedFactory; any other failure
                        // gives LoginType_LoginNone. The status is saved only if the type changes,
                        // but the broadcast is always sent.
                        int loginType = Login.LoginResult.LoginType_LoginNone;
                        if (failed != null && failed.statusCode == ApiResult.StatusCode_NeedFactory)
                            loginType = Login.LoginResult.LoginType_NeedFactory;

                        synchronized (DzApplication.LOCK) {
                            if (sLoginStatus.loginResult.loginType != loginType) {
                                sLoginStatus.loginResult.loginType = loginType;
                                saveLoginStatus();
                            }
                        }

                        piLoginChanged.sendBroadcast(WhatLoginState);
                    }
                });

        // A non-null request means it was sent; the login type is marked as ongoing unless the
        // cached account was applied.
        if (sLoginRequest != null) {
            synchronized (DzApplication.LOCK) {
                // 90: 正在登录
                if (!isLoadedByCache.value)
                    sLoginStatus.loginResult.loginType = Login.LoginResult.LoginType_LoginOngoing;

                // Because && binds tighter than ||, this returns early either for an automatic
                // login whose status already has an input user name, or when factory, user name
                // and password equal the stored inputs; in both cases the inputs are not
                // rewritten.
                if (isUseLocalUser && !TextUtils.isEmpty(sLoginStatus.inputUserName) || (DzString.equals(sLoginStatus.inputFactory, l.factoryName) && DzString.equals(sLoginStatus.inputUserName, l.username) && DzString.equals(sLoginStatus.inputPassword, l.password)))
                    return true;

                // A new status object replaces the old one, so a status obtained earlier from
                // getLoginStatus keeps its previous inputs.
                Login.LoginStatus s = (Login.LoginStatus) sLoginStatus.clone();
                s.inputFactory = l.factoryName;
                s.inputUserName = l.username;
                s.inputPassword = l.password;
                sLoginStatus = s;

                saveLoginStatus();
            }
            return true;
        } else {
            // The request could not be created: the user is told, listeners get WhatLoginState,
            // and false is returned.
            if (enableShowToast)
                DzToast.show(R.string.api_error_unknownError);

            piLoginChanged.sendBroadcast(WhatLoginState);
            return false;
        }
    }

    /**
     * 向云平台发送hello请求
     *
     * @return 如果成功发起请求，则返回true，否则返回false
     */
    public static boolean hello() {
        // Sent with or without a login; identifies the device and app the same way a login request
        // does.
        Login.HelloRequest h = new Login.HelloRequest();
        h.loginID = getLoginID();
        // When not logged in getLoginID gives null, so an empty string is sent instead.
        if (DzString.isEmpty(h.loginID))
            h.loginID = "";
        h.clientID = getClientID();
        h.clientOS = getClientOS();
        h.clientType = getClientType();
        h.appName = getAppName();
        h.appVersion = getAppVersion();
        h.printerSerialNo = getPrinterSerialNo();

        // The area saved in shared preferences is only sent when it is not empty.
        String area = (String) DzSharedPreferences.SharedPreferencesUtil.getInstance(DzApplication.getContext()).getData("area", "");
        if (!DzString.isEmpty(area)){
            h.locateAreaName = area;
        }


        // The date is recorded before sending, so a failed hello also counts for today.
        synchronized (DzApplication.LOCK) {
            sLastHelloDate = DzTime.getShownNowTime(DzTime.TimeFormat.Day);
        }

        // Sent as GET; returns whether the request object was created, not whether it succeeded.
        return ApiResult.request(sCloudURL + "/api/login/hello", h, RequestMethod.GET, Login.HelloResult.class,
                new ApiResult.Listener<Login.HelloResult>() {
                    @Override
                    public void onSucceed(Login.HelloResult result) {
                        super.onSucceed(result);

                        // The new result is saved after the usual 100 ms delay, whether or not the
                        // user is logged in.
                        sHelloResult = result;

                        DzPrinter.SupportLaAllowPattern = sHelloResult.laAllowPattern;

                        saveHelloResult();

                        // The handshake info is passed to the printer only when both tokens
                        // convert to non-null byte arrays.
                        byte[] helloToken = DzByte.toByteArray(result.helloToken);
                        byte[] loginToken = DzByte.toByteArray(result.loginToken);
                        if (helloToken != null && loginToken != null)
                            DzPrinter.setDevHandShakeInfo(helloToken, loginToken);

                        // The rest only applies to a logged-in session.
                        if (!isLoginCloud())
                            return;

                        // If any of the user, model or template versions differs, ignoring case,
                        // the stored result is updated in place, including the login ID, and the
                        // managers reload from it outside the lock. If only the login ID differs,
                        // just that field is updated and broadcast.
                        if (!DzString.equalsIgnoreCase(result.userVersion, sLoginStatus.loginResult.userVersion) || !DzString.equalsIgnoreCase(result.modelVersion, sLoginStatus.loginResult.modelVersion) || !DzString.equalsIgnoreCase(result.templateVersion, sLoginStatus.loginResult.templateVersion)) {
                            Login.LoginResult l = null;
                            synchronized (DzApplication.LOCK) {
                                l = sLoginStatus.loginResult;
                                l.loginID = result.loginID;
                                l.userVersion = result.userVersion;
                                l.modelVersion = result.modelVersion;
                                l.templateVersion = result.templateVersion;
                                piLoginChanged.sendBroadcast(WhatLoginInfo, l);
                                saveLoginStatus();
                            }

                            UserManager.sUserManager.onLoginChanged(l);
                            ModelManager.sModelManager.onLoginChanged(l);
                            LabelsManager.sCloudLabels.onLoginChanged(l);
                            MessageManager.onLoginChanged(l);
                        } else if (!DzString.equalsIgnoreCase(result.loginID, sLoginStatus.loginResult.loginID)) {
                            synchronized (DzApplication.LOCK) {
                                sLoginStatus.loginResult.loginID = result.loginID;
                                piLoginChanged.sendBroadcast(WhatLoginInfo, sLoginStatus.loginResult);
                                saveLoginStatus();
                            }
                        }

                    }

                    @Override
                    public void onFailed(ApiResult failed) {
                        // Failures are ignored when not logged in or when there is no failure
                        // object.
                        if (!isLoginCloud())
                            return;

                        if (failed == null)
                            return;

                        // Only these four codes end the session: the base listener reports them
                        // and the login type drops to LoginNone once. Any other failure, such as a
                        // network error, leaves the login unchanged.
                        switch (failed.statusCode) {
                            case ApiResult.StatusCode_NeedUpgrade:
                            case ApiResult.StatusCode_NoPublicVisit:
                            case ApiResult.StatusCode_NeedRelogin:
                            case ApiResult.StatusCode_InvalidObj:
                                super.onFailed(failed);

                                synchronized (DzApplication.LOCK) {
                                    if (sLoginStatus.loginResult.loginType != Login.LoginResult.LoginType_LoginNone) {
                                        sLoginStatus.loginResult.loginType = Login.LoginResult.LoginType_LoginNone;
                                        piLoginChanged.sendBroadcast(WhatLoginState);
                                        saveLoginStatus();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }) != null;
    }

    /**
     * 查询云平台上的数据版本
     *
     * @return 如果已登录并成功发起请求，则返回true，否则返回false
     */
    public static boolean version() {
        // Not logged in: no request is sent and false is returned.
        if (!isLoginCloud())
            return false;

        Map<String, String> params = new HashMap<String, String>();
        params.put("loginID", getLoginID());

        return ApiResult.request(sCloudURL + "/api/version", params, RequestMethod.GET, Login.UserVersion.class,
                new ApiResult.Listener<Login.UserVersion>() {
                    @Override
                    public void onSucceed(Login.UserVersion result) {
                        super.onSucceed(result);

                        // Checked again because the session may have ended while the request was
                        // pending.
                        if (!isLoginCloud())
                            return;

                        // Same version check as in hello, but the login ID is not touched.
                        if (!DzString.equalsIgnoreCase(result.userVersion, sLoginStatus.loginResult.userVersion) || !DzString.equalsIgnoreCase(result.modelVersion, sLoginStatus.loginResult.modelVersion) || !DzString.equalsIgnoreCase(result.templateVersion, sLoginStatus.loginResult.templateVersion)) {
                            Login.LoginResult l = null;
                            synchronized (DzApplication.LOCK) {
                                l = sLoginStatus.loginResult;
                                l.userVersion = result.userVersion;
                                l.modelVersion = result.modelVersion;
                                l.templateVersion = result.templateVersion;
                                piLoginChanged.sendBroadcast(WhatLoginInfo, l);
                                saveLoginStatus();
                            }

                            UserManager.sUserManager.onLoginChanged(l);
                            ModelManager.sModelManager.onLoginChanged(l);
                            LabelsManager.sCloudLabels.onLoginChanged(l);
                            MessageManager.onLoginChanged(l);
                        }
                    }

                    @Override
                    public void onFailed(ApiResult failed) {
                        // The same four codes are reported, but unlike hello the login state is
                        // left as it is.
                        if (failed == null)
                            return;

                        switch (failed.statusCode) {
                            case ApiResult.StatusCode_NeedUpgrade:
                            case ApiResult.StatusCode_NoPublicVisit:
                            case ApiResult.StatusCode_NeedRelogin:
                            case ApiResult.StatusCode_InvalidObj:
                                super.onFailed(failed);
                                break;
                            default:
                                break;
                        }
                    }
                }) != null;
    }

    /**
     * 注销登录
     */
    public static void logout() {
        // Cancelling and clearing the request makes any late callback of that login see itself as
        // stale.
        if (sLoginRequest != null) {
            sLoginRequest.cancel();
            sLoginRequest = null;
        }

        if (sLoginBusyView != null) {
            sLoginBusyView.pop(true);
            sLoginBusyView = null;
        }

        synchronized (DzApplication.LOCK) {
            // Only the login type is reset; the other fields of the result stay in memory and are
            // written to disk.
            sLoginStatus.loginResult.loginType = Login.LoginResult.LoginType_LoginNone;
            piLoginChanged.sendBroadcast(WhatLoginState);
            saveLoginStatus();
        }
    }

    /**
     * 当前是否已登录到云平台
     */
    public static boolean isLoginCloud() {
        synchronized (DzApplication.LOCK) {
            return sLoginStatus.loginResult.isSuccessLogin();
        }
    }

    /**
     * 获取用户登录类型
     */
    public static int getLoginType() {
        synchronized (DzApplication.LOCK) {
            return sLoginStatus.loginResult.loginType;
        }
    }

    /**
     * 获取用户登录时的用户名
     */
    public static String getLoginShown() {
        synchronized (DzApplication.LOCK) {
            if (!sLoginStatus.loginResult.isSuccessLogin())
                return null;

            // Factory-name logins show the factory name; every other type shows the username.
            return sLoginStatus.loginResult.loginType != Login.LoginResult.LoginType_FactoryName ? sLoginStatus.loginResult.username : sLoginStatus.loginResult.factoryName;
        }
    }

    /**
     * 获取登录用户ID
     */
    public static String getLoginID() {
        synchronized (DzApplication.LOCK) {
            if (!sLoginStatus.loginResult.isSuccessLogin())
                return null;

            return sLoginStatus.loginResult.loginID;
        }
    }

    /**
     * 获取登录的工厂ID
     */
    public static String getLoginFactoryID() {
        synchronized (DzApplication.LOCK) {
            if (!sLoginStatus.loginResult.isSuccessLogin())
                return null;

            return sLoginStatus.loginResult.factoryID;
        }
    }

    /**
     * 获取登录用户ID
     */
    public static String getLoginUserID() {
        synchronized (DzApplication.LOCK) {
            if (!sLoginStatus.loginResult.isSuccessLogin())
                return null;

            // Factory logins are identified by factory ID and all others by user ID; this ID also
            // names the per-user folder that saveLoginStatus writes.
            switch (sLoginStatus.loginResult.loginType) {
                case Login.LoginResult.LoginType_FactoryName:
                case Login.LoginResult.LoginType_FactoryPublic:
                    return sLoginStatus.loginResult.factoryID;
                default:
                    return sLoginStatus.loginResult.userID;
            }
        }
    }

    /**
     * 判断是否可以补传或上传至云平台
     */
    public static boolean canUploadTemplate() {
        synchronized (DzApplication.LOCK) {
            // Only these three login types may upload; every other type, including no login, may
            // not.
            switch (sLoginStatus.loginResult.loginType) {
                case Login.LoginResult.LoginType_FactoryName:
                case Login.LoginResult.LoginType_FactoryPassword:
                case Login.LoginResult.LoginType_ManagePassword:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * 判断是否可以删除已保存在云平台上的资源
     */
    public static boolean canDeleteTemplate() {
        // Deleting cloud resources follows exactly the upload rule.
        return canUploadTemplate();
    }

    /**
     * 判断是否可以删除本地已保存资源
     */
    public static boolean canDeleteLocalTemplate() {
        // Fixed answer, whatever the login state.
        return true;
    }

    /**
     * 是否可以删除云端模板
     */
    public static boolean canDeleteOnlineTemplate() {
        // Fixed answer, whatever the login state.
        return false;
    }

    /**
     * 保存登录状态信息
     */
    protected static void saveLoginStatus() {
        synchronized (DzApplication.LOCK) {
            // Only the first call in a window posts a save. The runnable clears the field under
            // the lock before taking its snapshot, so a change made after the snapshot queues a
            // new save; for example, three changes within 100 ms lead to one write of the latest
            // state.
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 为防止频繁保存至磁盘，延迟100ms进行写入
                        String loginUserID;
                        String loginStatusString;
                        synchronized (DzApplication.LOCK) {
                            sAutoSaveRunnable = null;
                            // User ID and text are taken in one locked step so the per-user file
                            // matches the status written.
                            loginUserID = getLoginUserID();
                            loginStatusString = sLoginStatus.toString(false);
                        }

                        // Written outside the lock. The private copy is always written; the
                        // per-user copy only while getLoginUserID returns an ID, and that copy is
                        // what the login cache, getCloudTemplateInfo and getPrinterFactoryID read.
                        DzFile.saveString(GlobalManager.sPrivatePath + fnLoginStatus, loginStatusString);
                        if (!TextUtils.isEmpty(loginUserID)) {
                            String remotePath = DzFile.getSafePath(FilePathManager.sRemotePath + loginUserID);
                            DzFile.ensureDirExist(remotePath);
                            DzFile.saveString(remotePath + fnLoginStatus, loginStatusString);
                        }
                    }
                };
                // Posted to the main handler, so the write happens there 100 ms later.
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * 保存hello结果
     */
    protected static void saveHelloResult() {
        synchronized (DzApplication.LOCK) {
            if (sHelloAutoSaveRunnable == null) {
                sHelloAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 为防止频繁保存至磁盘，延迟100ms进行写入
                        String helloResultString;
                        synchronized (DzApplication.LOCK) {
                            sHelloAutoSaveRunnable = null;
                            helloResultString = sHelloResult.toString(false);
                        }


                        String helloResultPath = DzFile.getSafePath(FilePathManager.sAccountPath + "Local");

                        // RibbonManager is notified only when the folder exists or was created and
                        // the file was written successfully.
                        if (DzFile.ensureDirExist(helloResultPath)) {
                            if (DzFile.saveString(helloResultPath + fnHelloResult, helloResultString)) {
                                RibbonManager.onHelloChanged();
                            }
                        }
                    }
                };
                DzHandler.getMainHandler().postDelayed(sHelloAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * 根据本地保存的登录信息，填充模板的工厂ID和用户ID
     *
     * @param remoteID 用户ID
     * @param ti       模板信息
     * @return 是否填充成功
     */
    public static boolean getCloudTemplateInfo(String remoteID, Print.TemplateInfo ti) {
        // An empty ID or a null target gives false without reading any file.
        if (TextUtils.isEmpty(remoteID) || ti == null)
            return false;

        // Reads the status saved under that user's remote folder; a missing file, a parse failure
        // or a status without a result gives false.
        Login.LoginStatus l = Base.parse(DzFile.loadString(DzFile.getSafePath(FilePathManager.sRemotePath + remoteID) + fnLoginStatus), Login.LoginStatus.class);
        if (l == null || l.loginResult == null)
            return false;

        // Only the two IDs are copied; ti is left unchanged when false is returned.
        ti.factoryID = l.loginResult.factoryID;
        ti.userID = l.loginResult.userID;
        return true;
    }

    /**
     * 获取打印机的工厂ID
     *
     * @param name 打印机的名称（需要在软件中绑定）
     */
    public static Login.LoginResult getPrinterFactoryID(String name) {
        // Without a factory ID bound to that printer name, null is returned.
        String printerFactoryID = ModelManager.getPrinterFactoryID(name);
        if (TextUtils.isEmpty(printerFactoryID))
            return null;

        try {
            // First tries the folder named by the factory ID itself, which is where factory logins
            // are saved, since getLoginUserID returns the factory ID for them.
            Login.LoginStatus l = Base.parse(DzFile.loadString(DzFile.getSafePath(FilePathManager.sRemotePath + printerFactoryID) + fnLoginStatus), Login.LoginStatus.class);
            if (l != null && l.loginResult != null)
                return l.loginResult;

            // 搜索其它用户中是否有该工厂ID的登录账号
            for (String userID : LabelsManager.listCloudUserIDs()) {
                l = Base.parse(DzFile.loadString(DzFile.getSafePath(FilePathManager.sRemotePath + userID) + fnLoginStatus), Login.LoginStatus.class);
                if (l == null || l.loginResult == null)
                    continue;

                if (DzString.equalsIgnoreCase(printerFactoryID, l.loginResult.factoryID))
                    return l.loginResult;
            }
        } catch (Exception e) {
            // Any exception is printed and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取客户端ID
     */
    public static String getClientID() {
        // 序列号@系统内部版本@机型@显示宽高
        String clientID = DzOS.getMarketingName();
        // The build model is used when no marketing name is available.
        if (TextUtils.isEmpty(clientID))
            clientID = Build.MODEL;

        DisplayMetrics dm = DzApplication.getContext().getResources().getDisplayMetrics();

        // Four parts joined with "@", the last being width x height in pixels; for example a 1080
        // by 2400 screen ends the string with "@1080x2400".
        return DzApplication.getSerial() + "@" + Build.DISPLAY + "@" + clientID + "@" + dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * 获取客户端机型
     */
    public static String getClientType() {
        return Build.MODEL;
    }

    /**
     * 获取客户端操作系统版本号
     */
    public static String getClientOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取客户端当前版本号
     */
    public static String getClientVersion() {
        // For example, SDK level 33 with release "13" gives "33@13".
        return Build.VERSION.SDK_INT + "@" + getClientOS();
    }

    /**
     * 获取终端当前版本号
     */
    public static String getAppVersion() {
        String marketName;
        // The first DzOS check that succeeds picks a prefix, "HOM_", "HOO_" or else "And_",
        // followed by the app version string.
        if (DzOS.isHuaweiMatePhone()) {
            marketName = "HOM_";
        } else if (DzOS.isHarmonyOs()) {
            marketName = "HOO_";
        } else {
            marketName = "And_";
        }
        return marketName + DzApplication.getVersion(false);
    }

    /**
     * 获取App名称
     */
    public static String getAppName() {
        return DzResource.getString(R.string.app_name_upload);
    }

    /**
     * 获取打印机序列号
     */
    public static String getPrinterSerialNo() {
        DzPrinterInfo info = DzPrinterInfo.getLastPrinterInfo();
        // Null when no printer info has been recorded.
        return info == null ? null : info.mDeviceName;
    }
}

/*
 * Keeps a per-factory user list for the current login and a separate online user list, and wraps
 * the cloud user API: creating, editing and deleting users, changing flags and passwords, sending
 * verification codes, registering, and rebinding a phone or email. Two static instances share the
 * class: sUserManager follows the logged-in factory through onLoginChanged, and sOnlineUserManager
 * is filled once in init from onlineLoginID. Fetched lists are compared and swapped under
 * DzApplication.LOCK and written to private storage by one pending runnable posted 100 ms later on
 * the main handler; fini runs a pending save at once. Request results reach callers through an
 * OnTreatedCallback or as What codes broadcast on piUserChanged, and list changes are announced as
 * WhatUserChanged on LoginManager.piLoginChanged.
 */
package com.syrovia.cloud.user;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.manager.IDzManager;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance state is mUserInfos plus the pending save runnable, and both are read and replaced
 * under DzApplication.LOCK in most paths; the static helpers read files directly and touch no
 * instance.
 */
public class UserManager implements IDzManager {

    /**
     * Instance bound to the logged-in factory; saveUserInfos checks for this exact instance to
     * pick the factoryID-based file name instead of the online one.
     */
    public final static UserManager sUserManager = new UserManager();

    // 在线用户管理器; 保存在线账户所用户与默认打印员；
    public final static String onlineLoginID = DzResource.getString(R.string.online_login_id);
    /**
     * Filled only by init in this class; the static getShownOnlineUsers readers do not use its
     * memory but reload the file it writes (onlineLoginID + fnOnlineUsers).
     */
    public final static UserManager sOnlineUserManager = new UserManager();
    /**
     * Seeds sUserManager from whatever login result LoginManager holds now (a null or
     * not-logged-in result makes onLoginChanged return without change), then starts an
     * asynchronous fetch of the online user list.
     */
    public static void init(Context context) {
        sUserManager.onLoginChanged(LoginManager.getLoginResult());
        User.UserInfos.getUserInfos(onlineLoginID, new User.OnComplateRequest() {
            @Override
            public void onComplate(Object result) {
                // Any other result, such as a failed fetch, leaves the online list and its file as
                // they were.
                if (result instanceof User.UserInfos) {
                    sOnlineUserManager.mUserInfos = (User.UserInfos) result;
                    // Only schedules the write; the file is updated about 100 ms later on the main
                    // handler.
                    sOnlineUserManager.saveUserInfos();
                }
            }
        });
    }

    /**
     * Flushes a pending save of sUserManager on the calling thread so the list reaches disk before
     * shutdown; the runnable takes DzApplication.LOCK again, which is fine because Java monitors
     * are reentrant.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            UserManager uMan = sUserManager;
            // Running the runnable writes the file now; it also clears mAutoSaveRunnable itself,
            // so the next save after this schedules a fresh one.
            if (uMan.mAutoSaveRunnable != null) {
                uMan.mAutoSaveRunnable.run();
                uMan.mAutoSaveRunnable = null;
            }
        }
    }

    /**
     * Fixed file name under GlobalManager.sPrivatePath holding the last user ID written by
     * saveUserID and read back by getLastUserID.
     */
    public static final String fnLastUserID = "OnlineLastUserID.bin";
    public static String getLastUserID() {
        return DzFile.loadString(GlobalManager.sPrivatePath + fnLastUserID);
    }
    /**
     * The private directory is created first; if that fails nothing is written and false is
     * returned, otherwise the result of DzFile.saveString is returned.
     */
    public static boolean saveUserID(String userID) {
        if (DzDirectory.create(GlobalManager.sPrivatePath)) {
            return DzFile.saveString(GlobalManager.sPrivatePath + fnLastUserID, userID);
        }
        return false;
    }

    /**
     * Passes isFut as false, so every stored online user is returned without language filtering,
     * only sorted by group name.
     */
    public static List<User.UserInfo> getAllOnlineUsers() {
        return getShownOnlineUsers(DzApplication.getActualLanguage().langID, false);
    }

    /**
     * Filters by the language the app is actually showing, so the list follows a language change
     * without the caller passing an ID.
     */
    public static List<User.UserInfo> getShownOnlineUsers() {
        return getShownOnlineUsers(DzApplication.getActualLanguage().langID);
    }

    public static List<User.UserInfo> getShownOnlineUsers(String langID) {
        return getShownOnlineUsers(langID, true);
    }

    /**
     * Returns null for an empty language ID or when the online users file cannot be parsed,
     * otherwise a new sorted list. With isFut true an entry is kept only if groupNameF is
     * non-empty and contains langID followed by "="; for the Simplified Chinese language ID an
     * entry whose groupNameF has no "=" at all is also kept. Example: with langID "en", groupNameF
     * "zh=A;en=B" is kept and "Office" is dropped. The test is a plain substring match, so "en="
     * would also match inside "ten=".
     */
    public static List<User.UserInfo> getShownOnlineUsers(String langID, boolean isFut) {

        if (DzString.isEmpty(langID)) return null;

        // The file is parsed on every call; no parsed copy is kept between calls.
        User.UserInfos infos = loadOnlineUserInfos();
        if (infos == null) return null;

        List<User.UserInfo> users = new ArrayList<>();
        List<User.UserInfo> items = infos.items;
        // In this branch users is the parsed items list itself, so entries are not filtered and
        // the sort below reorders that list in place.
        if (!isFut) {
            users = items;
        } else {
            for (User.UserInfo info : items) {
                if (info == null) continue;

                String gnf = info.groupNameF;
                if (DzString.isEmpty(gnf))
                    continue;

                // Language IDs are compared ignoring case, while the "langID=" search inside
                // groupNameF is case-sensitive.
                if (DzString.equalsIgnoreCase(langID, DzApplication.Language.SIMPLIFIED_CHINESE.langID)) {
                    if (!gnf.contains("=") || DzString.contains(gnf, langID + "=")) {
                        users.add(info);
                    }
                } else {
                    if (DzString.contains(gnf, langID + "=")) {
                        users.add(info);
                    }
                }
            }
        }

        // Collections.sort is stable, so users with equal group names keep their order from the
        // file.
        Collections.sort(users, sUserComparator);
        return users;
    }

    /**
     * Orders users by groupName alone through DzString.compareTo; no secondary key is used.
     */
    private static Comparator<User.UserInfo> sUserComparator = new Comparator<User.UserInfo>() {
        @Override
        public int compare(User.UserInfo o1, User.UserInfo o2) {
            return DzString.compareTo(o1.groupName, o2.groupName);
        }
    };

    /**
     * Broadcast channel for the verify, register and reset flows below; failure broadcasts carry
     * the tip text as an extra argument, which is empty when no ApiResult was given.
     */
    public static final ProcessIntent piUserChanged = new ProcessIntent();

    /**
     * Success and failure codes come in pairs and are sent only on piUserChanged; the revise,
     * create and delete methods report through OnTreatedCallback instead.
     */
    public static final int WhatSendVarifySuccess = 1;
    public static final int WhatSendVarifyFailed = 2;
    public static final int WhatRegisterSuccess = 3;
    public static final int WhatRegisterFailed = 4;
    public static final int WhatResetPasswordSuccess = 5;
    public static final int WhatResetPasswordFailed = 6;
    public static final int WhatResetPhoneNumberSuccess = 7;
    public static final int WhatResetPhoneNumberFailed = 8;
    public static final int WhatResetEmailNumberSuccess = 9;
    public static final int WhatResetEmailNumberFailed = 10;

    /**
     * Passed to the revise, create and delete requests; onStart fires when the request starts,
     * then either onSuccess or onFailed with the ApiResult. Every caller site checks for a null
     * callback, so passing null is allowed.
     */
    public interface OnTreatedCallback {
        void onStart();

        void onSuccess();

        void onFailed(Object result);
    }

    /**
     *
     * @param loginID              用户登录ID
     * @param userID               用户ID
     * @param delFactoryFlag       去掉的工厂权限标志位
     * @param addFactoryFlag       添加的工厂权限标志位
     */
    public void reviseFactoryFlag(String loginID, String userID, int delFactoryFlag, int addFactoryFlag, final OnTreatedCallback callback) {
        // Both masks travel as decimal strings in the PUT body to /api/user/, together with the
        // login and user IDs.
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        params.put("userID", userID);
        params.put("addFactoryFlag", "" + addFactoryFlag);
        params.put("delFactoryFlag", "" + delFactoryFlag);
        String url = LoginManager.sCloudURL + "/api/user/";
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                // The listener's base success handling runs before the callback and before the
                // login result is touched.
                super.onSucceed(response);
                // The callback fires before LoginManager is updated, so code inside onSuccess that
                // reads the login result still sees the old factoryFlag.
                if (callback != null)
                    callback.onSuccess();
                if (response != null) {
                    // The stored login result is cloned and the clone set back, so only
                    // factoryFlag changes and the object other holders may keep is not modified in
                    // place.
                    Login.LoginResult loginRet = (Login.LoginResult) LoginManager.getLoginResult().clone();
                    loginRet.factoryFlag = response.factoryFlag;
                    LoginManager.setLoginResult(loginRet);
                }
            }

            @Override
            public void onFailed(ApiResult failed) {
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    /**
     * 修改工厂默认用户
     */
    public void reviseFactoryDefaultUser(String loginID, String userID, String defaultUser, final OnTreatedCallback callback) {
        // Same PUT to /api/user/ as reviseFactoryFlag but sends defaultUser; on a non-null
        // response only defaultUser is copied into a cloned login result.
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        params.put("userID", userID);
        params.put("defaultUser", defaultUser);
        String url = LoginManager.sCloudURL + "/api/user/";
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                if (callback != null)
                    callback.onSuccess();
                if (response != null) {
                    Login.LoginResult loginRet = (Login.LoginResult) LoginManager.getLoginResult().clone();
                    loginRet.defaultUser = response.defaultUser;
                    LoginManager.setLoginResult(loginRet);
                }
            }

            @Override
            public void onFailed(ApiResult failed) {
                // Base failure handling runs first, then the callback gets the same ApiResult,
                // which may be null.
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void createNewUser(String loginID, String username, String userPhone, String groupName,
                              String userPassword, String managePassword, int userFlag, final OnTreatedCallback callback) {
        // Creates a user with a POST to /api/user/; userFlag is sent as a decimal string and the
        // passwords are passed through as given.
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        params.put("username", username);
        params.put("userPhone", userPhone);
        params.put("groupName", groupName);
        params.put("userPassword", userPassword);
        params.put("managePassword", managePassword);
        params.put("userFlag", "" + userFlag);

        String url = LoginManager.sCloudURL + "/api/user/";
        ApiResult.request(url, params, RequestMethod.POST, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                if (callback != null)
                    callback.onSuccess();
                // The new user is not added locally; the whole list is fetched again
                // asynchronously, so it appears only after that request completes and
                // WhatUserChanged is broadcast.
                updateUserInfos();
            }

            @Override
            public void onFailed(ApiResult failed) {
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void revisePassword(String loginID, String userID, int passwordType, String oldPassword, String newPassword, final OnTreatedCallback callback) {
        // passwordType is an int here and sent as a decimal string in the PUT body.
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        params.put("userID", userID);
        params.put("passwordType", "" + passwordType);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        String url = LoginManager.sCloudURL + "/api/user/";
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                if (callback != null)
                    callback.onSuccess();
                // The login status is cloned, given the returned loginID and the new password as
                // inputPassword, and set back so the stored credentials match the changed password
                // before the list is refreshed.
                Login.LoginStatus loginINfo = (Login.LoginStatus) LoginManager.getLoginStatus().clone();
                loginINfo.loginResult.loginID = response.loginID;
                loginINfo.inputPassword = newPassword;
                LoginManager.setLoginStatus(loginINfo);
                updateUserInfos();
            }

            @Override
            public void onFailed(ApiResult failed) {
                // A wrong old password gets its own toast in place of the base failure handling;
                // every other failure goes to super.onFailed, and the callback is told in both
                // cases.
                if (failed != null && failed.statusCode == ApiResult.StatusCode_WrongPassword) {
                    DzToast.show(DzResource.getString(R.string.DzDataController_api_error_wrong_old_password));
                } else {
                    super.onFailed(failed);
                }
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void reviseUserName(String loginID, String userID, final String userName, final String userPhone, final String userEmail, final String groupName, final OnTreatedCallback callback) {
        // Here loginID and userID are sent in the query string without encoding, while the profile
        // fields go in the PUT body.
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + loginID + "&userID=" + userID;
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("userPhone", userPhone);
        params.put("userEmail", userEmail);
        params.put("groupName", groupName);
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                // Unlike most methods here, the login status (returned loginID and the new name as
                // inputUserName) is updated and the refresh started before the callback's
                // onSuccess runs.
                Login.LoginStatus loginINfo = (Login.LoginStatus) LoginManager.getLoginStatus().clone();
                loginINfo.loginResult.loginID = response.loginID;
                loginINfo.inputUserName = userName;
                LoginManager.setLoginStatus(loginINfo);
                updateUserInfos();
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailed(ApiResult failed) {
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void reviseUserFlag(String loginID, String userID, String addUserFlag, String delUserFlag, final OnTreatedCallback callback) {
        // The add and remove user flags are passed through as strings as given, not as numbers as
        // in reviseFactoryFlag.
        String url = LoginManager.sCloudURL + "/api/user/";
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        params.put("userID", userID);
        params.put("addUserFlag", addUserFlag);
        params.put("delUserFlag", delUserFlag);
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                if (callback != null)
                    callback.onSuccess();
                updateUserInfos();
            }

            @Override
            public void onFailed(ApiResult failed) {
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void deleteUser(String loginID, final String userID, final OnTreatedCallback callback) {
        // The IDs are placed in the query string because the DELETE request carries no body.
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + loginID + "&userID=" + userID;
        // The cast on null selects the request overload that takes a parameter map.
        ApiResult.request(url, (Map<String, String>) null, RequestMethod.DELETE, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                if (callback != null)
                    callback.onSuccess();

                // The deleted user is removed from the local list directly instead of fetching the
                // list again.
                onUserDeleted(userID);
            }

            @Override
            public void onFailed(ApiResult failed) {
                super.onFailed(failed);
                if (callback != null)
                    callback.onFailed(failed);
            }
        });
    }

    public void sendPhoneVerify(String userPhone, String templateCode) {
        // An empty phone number returns at once without a request and without any broadcast.
        if (DzString.isEmpty(userPhone)) return;

        // The phone number is URL-encoded into the query string and the template code goes in the
        // parameters; this call uses the request overload without an explicit method.
        Map<String, String> params = new HashMap<>();
        params.put("templateCode", templateCode);
        String url = LoginManager.sCloudURL + "/api/WDRegisterCode?mobile=" + Uri.encode(userPhone);
        ApiResult.request(url, params, User.RegisterCodeResult.class, new ApiResult.Listener<User.RegisterCodeResult>() {
            @Override
            public void onSucceed(User.RegisterCodeResult response) {
                super.onSucceed(response);
                piUserChanged.sendBroadcast(WhatSendVarifySuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                // Starts empty so that a null ApiResult skips the toast but still broadcasts a
                // failure with an empty tip.
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        // Codes 24, 62 and 99 are matched as literals and mapped to the tips named
                        // beside them; code 62 gives the same tip as StatusCode_Registerd.
                        case 24:
                            tips = DzResource.getString(R.string.DzDataController_api_error_duplicate_name);//重复的用户名
                            break;
                        case ApiResult.StatusCode_Registerd:
                            tips = DzResource.getString(R.string.DzDataController_api_error_phone_number_already_registered);//该手机号已被注册
                            break;
                        case ApiResult.StatusCode_InvalidPhoneNuber2:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_phone_number);//无效的手机号码
                            break;
                        case 62:
                            tips = DzResource.getString(R.string.DzDataController_api_error_phone_number_already_registered);//该手机号已被注册
                            break;
                        case 99:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_frequently);//发送验证码次数过于频繁
                            break;
                        default:
                            // Unmatched codes are formatted into the general network error string,
                            // for example a status of 500 is substituted into that message.
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                // The failure broadcast is always sent, after any toast, so listeners can clear a
                // waiting state.
                piUserChanged.sendBroadcast(WhatSendVarifyFailed, tips);
            }
        });
    }

    public void sendEmailVerify(String userEmail, String templateCode) {
        // As with the phone variant, an empty address returns without a request or broadcast.
        if (DzString.isEmpty(userEmail)) return;

        Map<String, String> params = new HashMap<>();
        // Besides the template code, the body carries a fixed app name, the app_name resource as
        // display name, and the current UI language ID, which is also used for the email text.
        params.put("appName", "WDBQP");
        params.put("displayName", DzResource.getString(R.string.app_name));
        params.put("templateCode", templateCode);
        params.put("language", DzApplication.getActualLanguage().langID);
        String url = LoginManager.sCloudURL + "/api/WDRegisterCode?email=" + Uri.encode(userEmail);
        ApiResult.request(url, params, User.RegisterCodeResult.class, new ApiResult.Listener<User.RegisterCodeResult>() {
            @Override
            public void onSucceed(User.RegisterCodeResult response) {
                super.onSucceed(response);
                piUserChanged.sendBroadcast(WhatSendVarifySuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case 24:
                            tips = DzResource.getString(R.string.DzDataController_api_error_duplicate_name);//重复的用户名
                            break;
                        // Email requests map StatusCode_Email_Registerd to its own tip, while
                        // literal 62 still shows the phone-already-registered tip.
                        case ApiResult.StatusCode_Email_Registerd:
                            tips = DzResource.getString(R.string.DzDataController_api_error_email_number_already_registered);//该邮箱号已被注册
                            break;
                        case 62:
                            tips = DzResource.getString(R.string.DzDataController_api_error_phone_number_already_registered);//该手机号已被注册
                            break;
                        case ApiResult.StatusCode_InvalidEmail:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_email_number);//无效的邮箱号码
                            break;
                        case ApiResult.StatusCode_MailboxNotFound:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_mailbox_not_found);//发送失败，邮箱不存在
                            break;
                        case 99:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_frequently);//发送验证码次数过于频繁
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatSendVarifyFailed, tips);
            }
        });
    }

    public void registerByPhoneVerifyCode(final String userPhone, String verifyCode, String managePassword) {
        // The Android ID is used both as the loginID in the query and as uniDevID in the body,
        // because no account exists yet.
        String uniDevID = DzApplication.getAndroidID();
        Map<String, String> params = new HashMap<>();
        params.put("userPhone", userPhone);
        params.put("managePassword", managePassword);
        params.put("verifyCode", verifyCode);
        params.put("uniDevID", uniDevID);
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + uniDevID;
        ApiResult.request(url, params, RequestMethod.POST, User.RegisterUserInfo.class, new ApiResult.Listener<User.RegisterUserInfo>() {
            // Overridden to do nothing; these flows report only through piUserChanged, never
            // through a callback.
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(User.RegisterUserInfo response) {
                // Success only broadcasts WhatRegisterSuccess; the login state and user list are
                // not changed here.
                piUserChanged.sendBroadcast(WhatRegisterSuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case ApiResult.StatusCode_InvalidVerifyCode:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_incorrectly);//验证码错误，不能注册
                            break;
                        case ApiResult.StatusCode_InvalidPhoneNuber2:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_phone_number);//无效手机号
                            break;
                        case ApiResult.StatusCode_DuplicateName:
                            tips = DzResource.getString(R.string.DzDataController_api_error_duplicate_name);//重复的用户名
                            break;
                        // Both same-password status codes share the invalid-password tip.
                        case ApiResult.StatusCode_SamePassword1:
                        case ApiResult.StatusCode_SamePassword2:
                            tips = DzResource.getString(R.string.DzDataController_invalid_password);//无效密码
                            break;
                        case ApiResult.StatusCode_VerifyCodeTimeout:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_timeout);//验证码超时
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatRegisterFailed, tips);
            }
        });
    }

    public void registerByEmailVerifyCode(final String userEmail, String verifyCode, String managePassword) {
        // Same request as the phone registration with userEmail in place of userPhone; only the
        // failure mapping differs, adding mailbox-not-found and other-error tips.
        String uniDevID = DzApplication.getAndroidID();
        Map<String, String> params = new HashMap<>();
        params.put("userEmail", userEmail);
        params.put("managePassword", managePassword);
        params.put("verifyCode", verifyCode);
        params.put("uniDevID", uniDevID);
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + uniDevID;
        ApiResult.request(url, params, RequestMethod.POST, User.RegisterUserInfo.class, new ApiResult.Listener<User.RegisterUserInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(User.RegisterUserInfo response) {
                piUserChanged.sendBroadcast(WhatRegisterSuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case ApiResult.StatusCode_InvalidVerifyCode:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_incorrectly);//验证码错误，不能注册
                            break;
                        case ApiResult.StatusCode_Email_Registerd:
                            tips = DzResource.getString(R.string.DzDataController_api_error_email_number_already_registered);//该邮箱号已被注册
                            break;
                        case ApiResult.StatusCode_InvalidEmail:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_email_number);//无效邮箱
                            break;
                        case ApiResult.StatusCode_DuplicateName:
                            tips = DzResource.getString(R.string.DzDataController_api_error_duplicate_name);//重复的用户名
                            break;
                        case ApiResult.StatusCode_SamePassword1:
                        case ApiResult.StatusCode_SamePassword2:
                            tips = DzResource.getString(R.string.DzDataController_invalid_password);//无效密码
                            break;
                        case ApiResult.StatusCode_VerifyCodeTimeout:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_timeout);//验证码超时
                            break;
                        case ApiResult.StatusCode_MailboxNotFound:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_mailbox_not_found);//邮箱不存在
                            break;
                        case ApiResult.StatusCode_OtherError:
                            tips = DzResource.getString(R.string.DzDataController_api_error_other_error);//其他错误
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatRegisterFailed, tips);
            }
        });
    }

    /**
     * Rebinds the phone of the given user; the verification code sent earlier by sendPhoneVerify
     * is checked by the server.
     */
    public void resetPhoneNumberByVerifyCode(String loginID, String userID, final String userPhone, String verifyCode) {
        Map<String, String> params = new HashMap<>();
        params.put("userPhone", userPhone);
        params.put("verifyCode", verifyCode);
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + loginID + "&userID=" + userID;
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                // Only userPhone is replaced in a cloned login result; the user list is not
                // fetched again.
                Login.LoginResult lret = (Login.LoginResult) LoginManager.getLoginResult().clone();
                lret.userPhone = userPhone;
                LoginManager.setLoginResult(lret);
                piUserChanged.sendBroadcast(WhatResetPhoneNumberSuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case ApiResult.StatusCode_InvalidVerifyCode:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_incorrectly);//验证码错误
                            break;
                        case ApiResult.StatusCode_InvalidPhoneNuber2:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_phone_number);//无效手机号
                            break;
                        case ApiResult.StatusCode_VerifyCodeTimeout:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_timeout);//验证码超时
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatResetPhoneNumberFailed, tips);
            }
        });
    }

    /**
     * Email counterpart of resetPhoneNumberByVerifyCode; on success only userEmail is replaced in
     * a cloned login result.
     */
    public void resetEmailNumberByVerifyCode(String loginID, String userID, final String userEmail, String verifyCode) {
        Map<String, String> params = new HashMap<>();
        params.put("userEmail", userEmail);
        params.put("verifyCode", verifyCode);
        String url = LoginManager.sCloudURL + "/api/user?loginID=" + loginID + "&userID=" + userID;
        ApiResult.request(url, params, RequestMethod.PUT, User.FactoryUserInfo.class, new ApiResult.Listener<User.FactoryUserInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(User.FactoryUserInfo response) {
                Login.LoginResult lret = (Login.LoginResult) LoginManager.getLoginResult().clone();
                lret.userEmail = userEmail;
                LoginManager.setLoginResult(lret);
                piUserChanged.sendBroadcast(WhatResetEmailNumberSuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case ApiResult.StatusCode_InvalidVerifyCode:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_incorrectly);//验证码错误
                            break;
                        case ApiResult.StatusCode_Email_Registerd:
                            tips = DzResource.getString(R.string.DzDataController_api_error_email_number_already_registered);//该邮箱号已被注册
                            break;
                        case ApiResult.StatusCode_InvalidEmail:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_email_number);//无效邮箱
                            break;
                        case ApiResult.StatusCode_VerifyCodeTimeout:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_timeout);//验证码超时
                            break;
                        case ApiResult.StatusCode_MailboxNotFound:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_mailbox_not_found);//邮箱不存在
                            break;
                        case ApiResult.StatusCode_OtherError:
                            tips = DzResource.getString(R.string.DzDataController_api_error_other_error);//其他错误
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatResetEmailNumberFailed, tips);
            }
        });
    }

    /**
     * Identifies the account by phone and verification code plus the device's Android ID, not by a
     * login ID; passwordType is a String here, unlike the int in revisePassword.
     */
    public void resetPasswordByVerifyCode(String userPhone, String verifyCode, final String passwordType, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("userPhone", userPhone);
        params.put("verifyCode", verifyCode);
        params.put("passwordType", passwordType);
        params.put("newPassword", newPassword);
        String uniDevID = DzApplication.getAndroidID();
        String url = LoginManager.sCloudURL + "/api/user?uniDevID=" + uniDevID;
        ApiResult.request(url, params, RequestMethod.PUT, User.ResetPasswordResult.class, new ApiResult.Listener<User.ResetPasswordResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(User.ResetPasswordResult response) {
                // The stored login status is left as it was, so a caller that needs the new
                // password must log in again or update it itself.
                piUserChanged.sendBroadcast(WhatResetPasswordSuccess);
            }

            @Override
            public void onFailed(ApiResult failed) {
                String tips = "";
                if (failed != null) {
                    switch (failed.statusCode) {
                        case ApiResult.StatusCode_NeedRelogin:
                            tips = DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin);
                            break;
                        case ApiResult.StatusCode_InvalidObj:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
                            break;
                        case ApiResult.StatusCode_InvalidVerifyCode:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_incorrectly);//验证码错误
                            break;
                        case ApiResult.StatusCode_InvalidPhoneNuber2:
                            tips = DzResource.getString(R.string.DzDataController_api_error_invalid_phone_number);//无效手机号
                            break;
                        case ApiResult.StatusCode_SamePassword1:
                        case ApiResult.StatusCode_SamePassword2:
                            tips = DzResource.getString(R.string.DzDataController_invalid_password);//无效密码
                            break;
                        case ApiResult.StatusCode_VerifyCodeTimeout:
                            tips = DzResource.getString(R.string.DzDataController_api_error_sending_verification_timeout);//验证码超时
                            break;
                        default:
                            tips = DzResource.getString(R.string.general_net_error, failed.statusCode);
                            break;
                    }
                }
                if (!DzString.isEmpty(tips)) {
                    DzToast.show(tips);
                }
                piUserChanged.sendBroadcast(WhatResetPasswordFailed, tips);
            }
        });
    }

    /**
     * Does nothing for an empty user ID or an empty or null items list. Otherwise builds a new
     * list of every entry whose userID differs (null entries are dropped too) and swaps it in, so
     * a list reference a caller got earlier keeps its old contents.
     */
    private void onUserDeleted(String userID) {
        if (DzString.isEmpty(userID)) return;

        List<User.UserInfo> items = mUserInfos.items;

        if (items == null || items.size() <= 0) return;

        List<User.UserInfo> newUsers = new ArrayList<>();
        for (User.UserInfo info : items) {
            if (info == null) continue;

            // Exact, case-sensitive comparison; every entry with that ID is removed, not just the
            // first.
            if (!DzString.equals(info.userID, userID)) newUsers.add(info);
        }

        mUserInfos.items = newUsers;

        saveUserInfos();

        // Sends the same WhatUserChanged message on piLoginChanged that updateUserInfos and
        // onLoginChanged send after the user list changes.
        LoginManager.piLoginChanged.sendBroadcast(LoginManager.WhatUserChanged);
    }

    // 响应登录变化
    public boolean onLoginChanged(Login.LoginResult lret) {
        // Every path of this method returns false. A null result, a not-logged-in type or an empty
        // factoryID leaves the list untouched.
        if (lret == null || lret.loginType == Login.LoginResult.LoginType_LoginNone) {
            // 未登录或登录类型为0，忽略该消息
            return false;
        }

        if (TextUtils.isEmpty(lret.factoryID)) return false;

        boolean isChanged = false;
        boolean isNeedUpdate = false;
        synchronized (DzApplication.LOCK) {
            // Factory IDs compare ignoring case. On a switch the cached file for the new factory
            // replaces the list; a missing file or missing items or factoryID are filled with
            // empty values and marked for saving.
            if (!DzString.equalsIgnoreCase(lret.factoryID, mUserInfos.factoryID)) {
                mUserInfos = loadUserInfos(lret.factoryID);
                if (mUserInfos == null) {
                    mUserInfos = new User.UserInfos();
                    isChanged = true;
                }

                if (mUserInfos.items == null) {
                    mUserInfos.items = new ArrayList<>();
                    isChanged = true;
                }

                if (TextUtils.isEmpty(mUserInfos.factoryID)) {
                    mUserInfos.factoryID = lret.factoryID;
                    isChanged = true;
                }
                // Announced on every factory switch, even when the loaded cache needed no repair.
                LoginManager.piLoginChanged.sendBroadcast(LoginManager.WhatUserChanged);
            }

            // version tracks the version the login reports; versionL is the version of the last
            // fetched list, stamped in updateUserInfos. Example: login reports "7" and the cache
            // has version and versionL "6", so version becomes "7", the list is saved and a fetch
            // is started, after which versionL becomes the fetched version.
            if (!DzString.equalsIgnoreCase(mUserInfos.version, lret.userVersion)) {
                mUserInfos.version = lret.userVersion;
                isChanged = true;
            }

            if (!DzString.equalsIgnoreCase(mUserInfos.version, mUserInfos.versionL)) isNeedUpdate = true;
        }
        // Saving and fetching run outside the lock; saveUserInfos takes the lock itself, and
        // updateUserInfos only starts an asynchronous request.
        if (isChanged) {
            saveUserInfos();
        }
        if (isNeedUpdate) {
            updateUserInfos();
        }

        return false;
    }

    /**
     * Starts as an empty object so onLoginChanged can read its factoryID and version before any
     * file is loaded.
     */
    private User.UserInfos mUserInfos = new User.UserInfos();
    /**
     * Returns the live object, not a copy; the lock only guards reading the reference, so a later
     * swap by updateUserInfos or onLoginChanged is not seen by a caller holding the old one.
     */
    public User.UserInfos getUserInfos() {
        synchronized (DzApplication.LOCK) {
            return mUserInfos;
        }
    }

    private void saveUserInfos() {
        // The file name is chosen from the factoryID at this call, but it is only used if a new
        // runnable is created below.
        final String fileName = this == sUserManager ? mUserInfos.factoryID + fnUsers : onlineLoginID + fnOnlineUsers;

        synchronized (DzApplication.LOCK) {

            // While a save is pending, further calls add nothing: the queued runnable serializes
            // the latest list when it runs, but keeps the file name chosen when it was created.
            if (mAutoSaveRunnable == null) {
                mAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String json;

                        synchronized (DzApplication.LOCK) {
                            // The list is serialized and the pending marker cleared together under
                            // the lock, so a change made during the disk write schedules a new
                            // save; the write itself runs outside the lock.
                            json = mUserInfos.toString(false);
                            mAutoSaveRunnable = null;
                        }

                        DzFile.saveString(GlobalManager.sPrivatePath + fileName, json);
                    }
                };
                // The 100 ms delay merges bursts of changes into one write, done on the main
                // thread.
                DzHandler.getMainHandler().postDelayed(mAutoSaveRunnable, 100);
            }
        }
    }

    /** 更新用户信息 */
    public void updateUserInfos() {
        // Without a login ID nothing is fetched. The factory ID is captured now so a result that
        // arrives after a factory switch can be recognised.
        final String loginID = LoginManager.getLoginID();
        if (TextUtils.isEmpty(loginID)) return;

        final String factoryID = LoginManager.getLoginFactoryID();

        User.UserInfos.getUserInfos(loginID, new User.OnComplateRequest() {
            @Override
            public void onComplate(Object result) {
                if (result instanceof User.UserInfos) {
                    User.UserInfos infos = (User.UserInfos) result;

                    synchronized (DzApplication.LOCK) {
                        // The result is dropped if the logged-in factory changed while the request
                        // was running.
                        if (!DzString.equalsIgnoreCase(factoryID, LoginManager.getLoginFactoryID())) return;

                        infos.factoryID = factoryID;
                        // Setting versionL equal to the fetched version marks the list as current,
                        // so onLoginChanged does not fetch again until the login reports another
                        // version.
                        infos.versionL = infos.version;

                        // The serialized forms are compared after stamping; an identical list
                        // causes no save and no broadcast.
                        if (DzString.equals(infos.toString(), mUserInfos.toString())) return;

                        mUserInfos = infos;
                    }

                    saveUserInfos();

                    LoginManager.piLoginChanged.sendBroadcast(LoginManager.WhatUserChanged);
                }
            }
        });
    }

    /**
     * Non-null only while a save is queued on the main handler; read and cleared under
     * DzApplication.LOCK.
     */
    private Runnable mAutoSaveRunnable;

    /**
     * Suffix of the per-factory users file, stored as factoryID followed by this suffix under the
     * private path.
     */
    public final static String fnUsers = "_Users.bin";

    /**
     * Returns null for an empty factory ID; otherwise returns what Base.parse makes of the stored
     * text, which onLoginChanged treats as missing when null.
     */
    private static User.UserInfos loadUserInfos(String factoryID) {
        if (TextUtils.isEmpty(factoryID)) return null;

        return Base.parse(DzFile.loadString(GlobalManager.sPrivatePath + factoryID + fnUsers), User.UserInfos.class);
    }

    public final static String fnOnlineUsers = "_OnlineUsers.bin";

    /**
     * Static reader of the file written by sOnlineUserManager, used by getShownOnlineUsers on
     * every call.
     */
    private static User.UserInfos loadOnlineUserInfos() {
        return Base.parse(DzFile.loadString(GlobalManager.sPrivatePath + onlineLoginID + fnOnlineUsers), User.UserInfos.class);
    }

}

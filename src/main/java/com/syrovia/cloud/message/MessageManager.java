/*
 * Keeps the current login result in one static field, null until the first onLoginChanged. Both
 * methods synchronize on the class, so a reader gets the latest value set.
 */
package com.syrovia.cloud.message;

import com.syrovia.cloud.login.Login;

/**
 * 用户消息管理：登录状态改变时记下当前的登录用户，消息按该用户区分。
 */
public class MessageManager {
    private static Login.LoginResult sLoginResult;

    public static synchronized void onLoginChanged(Login.LoginResult loginResult) {
        sLoginResult = loginResult;
    }

    public static synchronized Login.LoginResult getLoginResult() {
        return sLoginResult;
    }
}

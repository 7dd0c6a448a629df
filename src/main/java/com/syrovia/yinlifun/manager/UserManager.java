/*
 * Holds the shared UserManager with its User.UserInfos, storage file name and pending-save slot.
 */
package com.syrovia.yinlifun.manager;

import com.syrovia.yinlifun.model.User;

public class UserManager {
    public static final UserManager sUserManager = new UserManager();
    public static final String fnUsers = "_Users.bin";

    protected User.UserInfos mUserInfos = new User.UserInfos();

	protected Runnable mAutoSaveRunnable = null;
}

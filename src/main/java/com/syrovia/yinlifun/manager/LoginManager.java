/*
 * Holds constants shared by the login-related code: the message codes sent through piLoginChanged,
 * the cloud server base URL read from configuration with a built-in fallback, and the "loginID"
 * parameter name that FontManager adds to its server requests.
 */
package com.syrovia.yinlifun.manager;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.ChangeNotifier;
import com.syrovia.common.DzConfig;
import com.syrovia.common.StringUtils;

/**
 * 登录相关的常量与通知器。
 */
public abstract class LoginManager {

    // 用户登录状态改变消息的 what 定义
    public static final int WhatLoginState = 11;
    
    // 用户登录信息改变消息的 what 定义
    public static final int WhatLoginInfo  = 12;
    
    // 型号改变消息的 what 定义
    public static final int WhatModelChanged = 51;
    
    // 用户改变消息的 what 定义
    public static final int WhatUserChanged  = 52;
    
    // 用户登录信息改变通知器
    public static final ChangeNotifier piLoginChanged = new ChangeNotifier();
    
    // 云服务器地址
    public static final String sCloudURL = StringUtils.safe(DzConfig.getString(R.string.cloud_url, StringUtils.safe("https://cloud.example:3643")));

    public static final String fnLoginStatus = "LoginStatus.bin";
    
    public static final String sLoginIDName = "loginID";
  
}

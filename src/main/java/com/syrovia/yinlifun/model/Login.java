/*
 * Models for the login flow. Each status class holds the saved input of the login screen and the
 * last result. The request classes hold what is sent. The result classes extend the user info
 * types with the session and version fields. The classes come in pairs, a plain one and an Online
 * one, with the same fields but separate types. Hello requests and results carry session tokens
 * and data versions between logins.
 */
package com.syrovia.yinlifun.model;

import com.alibaba.fastjson.annotation.JSONField;

public interface Login {
    public static class LoginStatus extends Base {
        // 保存登录界面的输入状态
        @JSONField
        public String inputFactory;
        @JSONField
        public String inputUserName;
        @JSONField
        public String inputPassword;

        @JSONField
        public LoginResult loginResult = new LoginResult();

        @Override
        public Base clone() {
            // super.clone() copies shallowly. Without copying loginResult again, edits to the
            // copy's result would also change the original's.
            LoginStatus status = (LoginStatus) super.clone();
            // A failed super.clone() gives null, so the copying is skipped and null is returned.
            if (status != null) {
                status.loginResult = (LoginResult) status.loginResult.clone();
            }
            return status;
        }
    }

    /**
     * The login mode constants are kept here, while the request itself sends loginAuto as a
     * boolean.
     */
    public static class LoginRequest extends Base {
        // 非自动登录
        public final static int LoginMode_Normal = 0;
        // 自动登录
        public final static int LoginMode_Auto = 1;
        // 测试登录
        public final static int LoginMode_Hello = 9;


        @JSONField
        public String printerSerialNo;

        @JSONField
        public String clientOS;

        @JSONField
        public String clientType;

        @JSONField
        public String clientID;

        @JSONField
        public String factoryName;

        @JSONField
        public String username;

        @JSONField
        public String password;

        @JSONField
        public boolean loginAuto;

        @JSONField
        public String appName;

        @JSONField
        public String appVersion;
    }

    /**
     * Values 1 to 6 record how a login succeeded. Values 90 and up mark states that are not yet a
     * login.
     */
    public static class LoginResult extends User.FactoryUserInfo {
        // 未登录
        public final static int LoginType_LoginNone = 0;
        // 使用了出货号登录
        public final static int LoginType_FactoryName = 1;
        // 使用了出货密码登录
        public final static int LoginType_FactoryPassword = 2;
        // 使用了管理密码登录
        public final static int LoginType_ManagePassword = 3;
        // 使用了用户密码登录
        public final static int LoginType_UserPassword = 4;
        // 无密码登录，登录了出货公共帐号
        public final static int LoginType_FactoryPublic = 5;
        // 无密码登录，登录了用户公共帐号
        public final static int LoginType_UserPublic = 6;

        // 登录过程中
        public final static int LoginType_LoginOngoing = 90;
        // 需要设置出货号
        public final static int LoginType_NeedFactory = 91;

        /**
         * 登录类型
         */
        @JSONField
        public int loginType;

        /**
         * 会话ID
         */
        @JSONField
        public String loginID;

        /**
         * 用户组名
         */
        @JSONField
        public String groupName;

        /**
         * 模板版本号
         */
        @JSONField
        public String templateVersion;

        /**
         * 标签版本号
         */
        @JSONField
        public String modelVersion;

        /**
         * 用户版本号
         */
        @JSONField
        public String userVersion;

        /**
         * 登录时间
         */
        @JSONField
        public String loginTime;

        /**
         * 是否成功登录
         *
         * @return 是否成功登录
         */
        @JSONField(serialize = false)
        public boolean isSuccessLogin() {
            // For example, 4 (user password) gives true, while 0, 90 and 91 give false.
            return loginType != LoginType_LoginNone && loginType < LoginType_LoginOngoing;
        }
    }

    /**
     * The Online counterpart of LoginStatus, with the same clone rules.
     */
    public static class OnlineLoginStatus extends Base {
        // 保存登录界面的输入状态
        @JSONField
        public String inputFactory;
        @JSONField
        public String inputUserName;
        @JSONField
        public String inputPassword;

        @JSONField
        public OnlineLoginResult loginResult = new OnlineLoginResult();

        @Override
        public Base clone() {
            OnlineLoginStatus status = (OnlineLoginStatus) super.clone();
            if (status != null) {
                // Copies the nested result for the same reason as in LoginStatus.clone.
                status.loginResult = (OnlineLoginResult) status.loginResult.clone();
            }
            return status;
        }
    }

    public static class OnlineLoginRequest extends Base {
        // 非自动登录
        public final static int LoginMode_Normal = 0;
        // 自动登录
        public final static int LoginMode_Auto = 1;
        // 测试登录
        public final static int LoginMode_Hello = 9;


        @JSONField
        public String printerSerialNo;

        @JSONField
        public String clientOS;

        @JSONField
        public String clientType;

        @JSONField
        public String clientID;

        @JSONField
        public String factoryName;

        @JSONField
        public String username;

        @JSONField
        public String password;

        @JSONField
        public boolean loginAuto;

        @JSONField
        public String appName;

        @JSONField
        public String appVersion;
    }

    /**
     * Uses the same login type codes and success rule as LoginResult, but has no groupName field.
     */
    public static class OnlineLoginResult extends User.OnlineFactoryUserInfo {
        // 未登录
        public final static int LoginType_LoginNone = 0;
        // 使用了出货号登录
        public final static int LoginType_FactoryName = 1;
        // 使用了出货密码登录
        public final static int LoginType_FactoryPassword = 2;
        // 使用了管理密码登录
        public final static int LoginType_ManagePassword = 3;
        // 使用了用户密码登录
        public final static int LoginType_UserPassword = 4;
        // 无密码登录，登录了出货公共帐号
        public final static int LoginType_FactoryPublic = 5;
        // 无密码登录，登录了用户公共帐号
        public final static int LoginType_UserPublic = 6;

        // 登录过程中
        public final static int LoginType_LoginOngoing = 90;
        // 需要设置出货号
        public final static int LoginType_NeedFactory = 91;

        /**
         * 登录类型
         */
        @JSONField
        public int loginType;

        /**
         * 会话ID
         */
        @JSONField
        public String loginID;

        /**
         * 模板版本号
         */
        @JSONField
        public String templateVersion;

        /**
         * 标签版本号
         */
        @JSONField
        public String modelVersion;

        /**
         * 用户版本号
         */
        @JSONField
        public String userVersion;

        /**
         * 登录时间
         */
        @JSONField
        public String loginTime;

        /**
         * 是否成功登录
         *
         * @return 是否成功登录
         */
        @JSONField(serialize = false)
        public boolean isSuccessLogin() {
            return loginType != LoginType_LoginNone && loginType < LoginType_LoginOngoing;
        }
    }

    /**
     * The three data versions a client can compare with its local copies.
     */
    public static class UserVersion extends Base {
        @JSONField
        public String userVersion;

        @JSONField
        public String modelVersion;

        @JSONField
        public String templateVersion;
    }

    public static class OnlineUserVersion extends Base {
        @JSONField
        public String userVersion;

        @JSONField
        public String modelVersion;

        @JSONField
        public String templateVersion;
    }

    /**
     * Every field is sent that is not null once fieldsToMap flattens it.
     */
    public static class HelloRequest extends Base {
        @JSONField
        public String printerSerialNo;   // 打印机序列号

        @JSONField
        public String clientID;          // 客户端ID

        @JSONField
        public String loginID;           // 登录ID

        @JSONField
        public String clientType;        // 客户端类型

        @JSONField
        public String appName;           // 应用程序名

        @JSONField
        public String appVersion;        // 应用程序版本

        @JSONField
        public String clientOS;
    }

    /**
     * Inherits the three version strings from UserVersion, so one hello reply can carry data
     * version changes along with the new tokens.
     */
    public static class HelloResult extends UserVersion {
        @JSONField
        public String loginID;           // 响应的会话ID

        @JSONField
        public String loginToken;        // 响应的登录口令

        @JSONField
        public String helloToken;        // 响应的Hello口令

        @JSONField
        public String helloTime;         // Hello响应时间
    }
}

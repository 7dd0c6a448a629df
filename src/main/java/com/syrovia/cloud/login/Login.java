/*
 * Declares the fastjson-mapped data types used in the login exchange: the client's hello request
 * and the server's hello reply, the username/password request, the login result, and the saved
 * login state. The result type turns its numeric loginType and the inherited flag fields into
 * yes/no answers. Computed getters are marked serialize = false so they do not appear in the JSON.
 * LoginStatus overrides clone so that a copy does not share its nested LoginResult with the
 * original.
 */
package com.syrovia.cloud.login;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.user.User;

public interface Login {
    /**
     * 用户信息，版本号定义
     */
    class UserVersion extends Base {
        @JSONField
        public String userVersion;
        @JSONField
        public String modelVersion;
        @JSONField
        public String templateVersion;
    }

    /**
     * 客户端HELLO的请求信息
     */
    class HelloRequest extends Base {
        @JSONField
        public String appName; // 客户端
        @JSONField
        public String appVersion; // 版本信息
        @JSONField
        public String clientID; // 客户端唯一ID
        @JSONField
        public String clientType; // 客户端类型（电脑、ipad、pad）
        @JSONField
        public String clientOS; // 客户端操作系统
        @JSONField
        public String printerSerialNo; // 打印机唯一码
        @JSONField
        public String loginID; // 登录名
        @JSONField
        public String locateAreaName; // 客户端所在地区
    }

    /**
     * 服务端HELLO的返回信息
     */
    class HelloResult extends UserVersion {
        /**
         * HelloResult extends UserVersion, so a hello reply also carries the user, model and
         * template version strings.
         */
        @JSONField
        public String helloToken; // HELLO操作的token
        @JSONField
        public String helloTime; // HELLO时间
        @JSONField
        public String loginToken; // 登录操作的token
        @JSONField
        public String loginID; // 返回达成一致的LoginID
        @JSONField
        public String clientIp; // 客户端IP
        @JSONField
        public String grayInfo; // 灰度测试信息
        @JSONField
        public String clientArea; // 客户端所在地区
        @JSONField
        public String locateAreaName; // 多域名使用的区域名称
        @JSONField
        public String biaoQianCaiZhiLieBiaoVersion; // 标签材质列表版本
        @JSONField
        public String consumableInfoVersion; // 耗材信息版本
        /**
         * When this is non-empty it holds a comma-separated list of the areas the agreed area must
         * fall within.
         */
        @JSONField
        public String laAllowPattern; // 不为空，则表示达成一致的区域在这些区域范围内，逗号分隔
    }

    /**
     * 用户名密码登录的请求
     */
    class LoginRequest extends Base {
        public static final int LoginMode_Normal = 0; // 0- 普通登录
        public static final int LoginMode_Auto = 1; // 1- 自动登录
        /**
         * Mode 9 is kept apart from the normal and auto modes for logins made during the HELLO
         * exchange.
         */
        public static final int LoginMode_Hello = 9; // 9- HELLO专用的登录

        @JSONField
        public String uniDevID;
        @JSONField
        public String printerSerialNo; // 打印机唯一码（如无，可为空）
        @JSONField
        public String clientID; // 客户端唯一ID
        @JSONField
        public String clientType; // 客户端类型（电脑、ipad、pad）
        @JSONField
        public String clientOS; // 客户端操作系统
        @JSONField
        public String appName; // 客户端
        @JSONField
        public String appVersion; // 版本信息
        @JSONField
        public String username; // 用户名
        @JSONField
        public String password; // 密码
        @JSONField
        public String factoryName; // 厂商名称
        @JSONField
        public boolean loginAuto; // 是否自动登录
    }

    /**
     * 用户登录结果信息
     */
    class LoginResult extends User.FactoryUserInfo {
        // 用户登录方式
        public static final int LoginType_LoginNone = 0; // 当前未登录
        public static final int LoginType_FactoryName = 1; // 厂商名称登录
        public static final int LoginType_FactoryPassword = 2; // 厂商密码登录
        public static final int LoginType_ManagePassword = 3; // 超级用户密码登录
        public static final int LoginType_UserPassword = 4; // 普通用户密码登录
        public static final int LoginType_FactoryPublic = 5; // 游客帐号登录
        public static final int LoginType_UserPublic = 6; // 普通用户游客帐号登录
        /**
         * Values from 90 upward are transitional states, not completed logins, and isSuccessLogin
         * rejects them.
         */
        public static final int LoginType_LoginOngoing = 90; // 正在登录过程
        public static final int LoginType_NeedFactory = 91; // 需要选择公司进行登录

        @JSONField
        public String loginID; // 登录名
        /**
         * Defaults to LoginNone, so a freshly built LoginResult reports that nobody is logged in.
         */
        @JSONField
        public int loginType = LoginType_LoginNone; // 登录帐号类别
        @JSONField
        public String userVersion;
        @JSONField
        public String modelVersion;
        @JSONField
        public String templateVersion;
        @JSONField
        public String loginTime;

        /**
         * fastjson treats is-prefixed getters as properties, so serialize = false keeps this
         * computed value out of the JSON.
         */
        @JSONField(serialize = false)
        public boolean isSuccessLogin() {
            // Only types 1 to 89 count as success. For example, 4 (user password) gives true,
            // while 0, 90 and 91 give false.
            return loginType != LoginType_LoginNone && loginType < LoginType_LoginOngoing;
        }

        /**
         * 当前登录的帐号是否是公共帐号
         */
        @Override
        @JSONField(serialize = false)
        public boolean hasPublicVisit() {
            // Tests bit 0 of the inherited factoryFlag. For example, factoryFlag 3 gives true and
            // 2 gives false.
            return (factoryFlag & 1) != 0;
        }

        // 是否为自行注册的用户（userFlag 的 0x40 位）
        @JSONField(serialize = false)
        public boolean isSelfRegister() {
            // For example, userFlag 0x41 has bit 0x40 set and gives true, while 0x01 gives false.
            return (userFlag & 0x40) != 0;
        }
    }

    /**
     * 用户登录状态信息
     */
    class LoginStatus extends Base {
        @JSONField
        public String inputFactory;
        @JSONField
        public String inputUserName;
        @JSONField
        public String inputPassword;
        /**
         * Starts as a non-null LoginResult, which clone depends on when it calls
         * loginResult.clone().
         */
        @JSONField
        public LoginResult loginResult = new LoginResult();


        @Override
        public Base clone() {
            // The null check guards against super.clone returning null.
            LoginStatus loginStatus = (LoginStatus) super.clone();
            if (loginStatus != null) {
                // Replaces the copied reference with a clone of its own, so changes to the copy's
                // LoginResult do not reach the original.
                loginStatus.loginResult = (LoginResult) loginStatus.loginResult.clone();
            }
            return loginStatus;
        }
    }
}

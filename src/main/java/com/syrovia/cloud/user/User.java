/*
 * Declares the request and result models for the cloud user API, mapped to JSON by fastjson
 * through @JSONField, along with the platform base URL and a user query helper. UserInfo is the
 * shared base: it holds the user's flag bits and a field-by-field change comparison, and the
 * request, extended, registration and factory-user models extend it. UserInfos.getUserInfos sends
 * a GET to sCloudURL + "/api/user" and hands the parsed result to an OnComplateRequest callback.
 */
package com.syrovia.cloud.user;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzString;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户管理。
 */
public interface User {

    /** 云平台URL */
    String sCloudURL = DzString.simpleEncrypt(DzConfig.getString(R.string.cloud_url,
            DzString.simpleEncrypt("https://cloud.example:3643")));

    /**
     * 用户操作请求
     */
    public class UserRequest extends UserInfo {

        // 只查询密码：0无任何密码权限，1任意状态查询工厂密码，2仅补充用户无密码管理时的用户设置，3任意状态查询用户密码
        public static final int PwdType_None = 0;
        /**
         * Values for passwordType below, ordered from factory password, to managing a user without
         * a management password, to the user's own password.
         */
        public static final int PwdType_Factory = 1;
        public static final int PwdType_Manage = 2;
        public static final int PwdType_User = 3;

        /**
         * Holds one of the PwdType_ constants; 0 (PwdType_None) grants no password access.
         */
        @JSONField
        public int passwordType; // 密码类型：1查询工厂密码，2管理用户密码，3查询用户密码

        @JSONField
        public String loginID; // 登录号：手机，邮箱等唯一ID

        @JSONField
        public String oldPassword; // 旧密码：修改用户密码时使用

        @JSONField
        public String newPassword; // 新密码：修改用户密码时使用

        /**
         * The four flags below are plain ints that default to 0, meaning the action is not
         * requested.
         */
        @JSONField
        public int addFactoryFlag; // 是否添加工厂，默认不添加

        @JSONField
        public int delFactoryFlag; // 是否删除工厂，默认不删除

        @JSONField
        public int addUserFlag; // 是否添加用户，默认不添加

        @JSONField
        public int delUserFlag; // 是否删除用户，默认不删除

        @JSONField
        public String defaultUser; // 设置的默认用户
    }

    /**
     * 登录返回值
     */
    public class UserResult extends FactoryUserInfo {
    }

    /**
     * 获取验证码返回结果
     */
    public class RegisterCodeResult extends Base {
        @JSONField
        public String verifyCode; // 发送的验证码

        @JSONField
        public String mobile; // 收到短信的接收端

        @JSONField
        public String signName; // 短信的抬头

        @JSONField
        public int templateCode; // 短信所用的模板

        @JSONField
        public String serverTime; // 服务器时间

        @JSONField
        public String timeoutTime; // 超时时间
    }

    public class ResetPasswordResult extends UserInfo {
        @JSONField
        public String loginID; // 登录号

        @JSONField
        public String userToken; // 重置成功返回token


        @JSONField
        public String uniDevID; // 设备唯一标识

        @JSONField
        public String userState; //状态

        @JSONField
        public String userEmail; // 邮箱
    }

    /**
     * 查询所有用户信息
     */
    public static class UserInfos extends ApiResult.VersionItems<UserInfo> {
        @JSONField
        public String factoryID; // 用户自己的工厂ID

        /**
         * queryWords is sent as loginID, together with the app's current language ID.
         */
        public static void getUserInfos(String queryWords, final OnComplateRequest request) {
            Map<String, String> map = new HashMap<>();
            map.put("loginID", queryWords);
            map.put("language", DzApplication.getActualLanguage().langID);
            ApiResult.request(sCloudURL + "/api/user", map, RequestMethod.GET, UserInfos.class, new ApiResult.Listener<UserInfos>() {
                @Override
                public void onSucceed(UserInfos results) {
                    // The base listener runs first, and only then is the caller's callback
                    // invoked, if it is non-null; only the success path is forwarded to it.
                    super.onSucceed(results);
                    if (request != null) {
                        request.onComplate(results);
                    }
                }
            });
        }
    }

    /**
     * 用户具体信息。
     */
    public class UserInfo extends Base.CBase {
        /**
         * Bit masks within userFlag: 1 is bit 0 and 64 is bit 6.
         */
        public static final int Flag_NoPublicVisit = 1; // 禁止公用访问账户的标志
        public static final int Flag_SelfRegister = 64; // 是否任何人访问注册的标志（否则需要先在平台进行注册）

        @JSONField
        public String userID; // 用户ID

        @JSONField
        public int userFlag; // 用户设置位，从LSB开始定义，默认为0

        /**
         * serialize = false keeps this computed getter from being written as a JSON field.
         */
        @JSONField(serialize = false)
        public boolean hasPublicVisit() {
            // Public access is allowed while bit 0 is clear; for example, userFlag 64 gives true
            // and userFlag 65 gives false.
            return (userFlag & Flag_NoPublicVisit) == 0;
        }

        @JSONField
        public boolean hasManagePassword; // 是否存在管理密码：true为存在 false为没有

        @JSONField
        public String username; // 用户名

        @JSONField
        public String usernameF; // 用户拼音首字母

        @JSONField
        public String userPhone; // 用户手机

        @JSONField
        public String userEmail; // 用户邮箱

        @JSONField
        public String groupName; // 用户组名

        @JSONField
        public String groupNameF; // 用户组名拼音首字母

        @Override
        public Base.CResult compareTo(Base.CBase later) {
            if (later instanceof UserInfo) {
                UserInfo another = (UserInfo) later;
                // Any difference in the flag, the management-password marker, the ID, name, phone,
                // email or group fields is passed to Base.CBase.union as true; usernameF is not
                // compared.
                return Base.CBase.union(
                        (userFlag != another.userFlag) ||
                                (hasManagePassword != another.hasManagePassword) ||
                                !TextUtils.equals(userID, another.userID) ||
                                !TextUtils.equals(username, another.username) ||
                                !TextUtils.equals(userPhone, another.userPhone) ||
                                !TextUtils.equals(userEmail, another.userEmail) ||
                                !TextUtils.equals(groupName, another.groupName) ||
                                !TextUtils.equals(groupNameF, another.groupNameF), false);
            } else {
                // Comparing against anything that is not a UserInfo always reports BothChanged.
                return Base.CResult.BothChanged;
            }
        }
    }

    /**
     * 扩展用户具体信息。
     */
    public class UserInfoEx extends UserInfo {
        @JSONField
        public String loginID; // 登录号

        @JSONField
        public String userPassword; // 用户密码

        @JSONField
        public String managePassword; // 管理密码
    }

    /**
     * 注册用户的具体信息。
     */
    public class RegisterUserInfo extends UserInfo {
        @JSONField
        public String factoryName; // 工厂名称

        @JSONField
        public String factoryNameF; // 工厂首字母

        @JSONField
        public String factoryID; // 用户组ID

        @JSONField
        public int factoryFlag; // 工厂标志位，默认为0

        @JSONField
        public String factoryPhone; // 工厂电话，或者工厂编号

        @JSONField
        public String defaultUser; // 默认用户

    }

    /**
     * 带登录号的注册用户信息。
     */
    public class FactoryUserInfo extends RegisterUserInfo {
        @JSONField
        public String loginID; // 登录号：手机，邮箱等唯一ID
    }

    /**
     * 工厂信息。
     */
    public class FactoryInfo extends Base {
        /**
         * Bit 0 of factoryFlag marks a factory that has a public access account.
         */
        public static final int Flag_PublicVisit = 1; // 是否有公用访问账户的标志

        @JSONField
        public String factoryName; // 工厂名称

        @JSONField
        public String factoryID; // 工厂ID

        @JSONField
        public int factoryFlag; // 工厂设置位，从LSB开始定义，默认为0

        @JSONField
        public String factoryPhone; // 工厂电话

        @JSONField
        public String defaultUser; // 默认用户
    }

    /**
     * 完成请求的回调接口
     */
    public interface OnComplateRequest {
        /**
         * Receives the parsed result as Object, so the caller casts it back, for example to
         * UserInfos.
         */
        public void onComplate(Object obj);
    }
}

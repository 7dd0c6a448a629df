/*
 * Request bodies for reporting a client crash: CrashRequest names the client, the login session
 * and the printer, describes the client and app builds, and carries the error log text in
 * detailInfo.
 */
package com.syrovia.cloud;

import com.alibaba.fastjson.annotation.JSONField;

public interface Crash {

    public static class CrashRequest extends Base {
        /**
         * 客户端ID
         */
        @JSONField
        public String clientID;

        /**
         * 登录ID
         */
        @JSONField
        public String loginID;

        /**
         * 打印机序列号
         */
        @JSONField
        public String printerSerialNo;

        /**
         * 客户端类型、版本，应用程序名字、版本
         */
        @JSONField
        public String clientType;

        /**
         * This field and the next two belong to the group described on clientType: the client's
         * version, then the app's name and version.
         */
        @JSONField
        public String clientVersion;

        @JSONField
        public String appName;

        @JSONField
        public String appVersion;

        /**
         * The meaning of flag's values is not set anywhere here, and an absent key leaves it at 0.
         */
        @JSONField
        public int flag;

        /**
         * 错误日志
         */
        @JSONField
        public String detailInfo;
    }
}

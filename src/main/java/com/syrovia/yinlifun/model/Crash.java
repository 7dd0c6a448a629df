package com.syrovia.yinlifun.model;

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

        @JSONField
        public int flag;

        /**
         * 错误日志
         */
        @JSONField
        public String detailInfo;
    }
}

/*
 * Holds the two settings a .netData file gives as JSON: the address to request and the key path
 * into its reply. parse returns null for text fastjson rejects.
 */
package com.syrovia.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class NetDataInfo {
    /**
     * DzNetData uses this as the full request URL, which must start with http.
     */
    @JSONField
    public String netDataHost;

    /**
     * 服务器响应数据映射路径
     */
    @JSONField
    public String netDataMap;

    public static NetDataInfo parse(String netDataStr) {
        try {
            return JSON.parseObject(netDataStr, NetDataInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getNetDataHost() {
        return netDataHost;
    }

    public void setNetDataHost(String netDataHost) {
        this.netDataHost = netDataHost;
    }

    public String getNetDataMap() {
        return netDataMap;
    }

    public void setNetDataMap(String netDataMap) {
        this.netDataMap = netDataMap;
    }
}

/*
 * Holds an access token read from JSON via fastjson (the access_token and expires_in keys) plus an
 * absolute expiry time in epoch milliseconds. The expiry stays -1 until setExpiresOut or
 * setExpiresTime fills it. isValid then accepts the token only while more than three days remain
 * before that time.
 */
package com.syrovia.cloud.ocr.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;

public class AccessToken extends Base {
    @JSONField(name = "access_token")
    private String accessToken;
    @JSONField(name = "expires_in")
    private int expiresIn;
    /**
     * -1 means no expiry is known, and isValid returns false for it. volatile makes a write from
     * one thread visible to readers on other threads.
     */
    private volatile long expiresTime = -1;

    public AccessToken() {
    }

    public boolean isValid() {
        long nowTime = System.currentTimeMillis();
        //过期前3天不应继续使用
        long expiresThreeDays = 3 * 24 * 3600 * 1000L;
        // Example: an expiry 10 days away leaves 7 days beyond the 3-day margin, so this is true.
        // An expiry 2 days away gives a negative difference, so this is false.
        return expiresTime != -1 && expiresTime - expiresThreeDays - nowTime > 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setExpiresOut(int expiresOut) {
        // Turns seconds-from-now into an absolute time. Multiplying by 1000L does the math in
        // long, so large second counts cannot overflow int.
        expiresTime = System.currentTimeMillis() + expiresOut * 1000L;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}

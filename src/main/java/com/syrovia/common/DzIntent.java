/*
 * Builds an Intent for a URL, a dial number, a mail address or another installed app's launcher
 * and starts it from the given activity. Every launch goes through one helper, which turns a null
 * activity, a null intent or a launch error into false.
 */
package com.syrovia.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开其它程序：浏览器、拨号、邮件、QQ、微信。各函数返回是否打开了其它程序；没有能处理的程序时什么也不做。
 */
public final class DzIntent {

    private DzIntent() {
    }

    private static final String QQPackageName = "com.tencent.mobileqq";
    private static final String WeChatPackageName = "com.tencent.mm";

    private static boolean start(Activity activity, Intent intent) {
        if (activity == null || intent == null) return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static boolean jumpBrowserWithUrl(Activity activity, String url) {
        if (DzString.isTrimEmpty(url)) return false;
        // The input is trimmed before parsing so surrounding spaces don't end up in the Uri.
        return start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
    }

    /**
     * 打开拨号界面并填入号码（不直接拨出）。
     */
    public static boolean jumpDialingWithPhoneNumber(Activity activity, String phoneNumber) {
        if (DzString.isTrimEmpty(phoneNumber)) return false;
        return start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim())));
    }

    public static boolean jumpMailboxWithEmail(Activity activity, String email) {
        if (DzString.isTrimEmpty(email)) return false;
        // ACTION_SENDTO with a mailto Uri limits the choice to apps that handle mail.
        return start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.trim())));
    }

    private static boolean jumpApp(Activity activity, String packageName) {
        if (activity == null) return false;
        // Returns null when the package isn't installed or has no launcher activity; start then
        // returns false.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        return start(activity, intent);
    }

    public static boolean jumpQQApp(Activity activity) {
        return jumpApp(activity, QQPackageName);
    }

    public static boolean jumpWeChatApp(Activity activity) {
        return jumpApp(activity, WeChatPackageName);
    }
}

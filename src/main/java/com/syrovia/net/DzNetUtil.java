/*
 * Answers connectivity questions from ConnectivityManager's active network. Both public checks use
 * getActiveNetworkInfo. It falls back to the application context and returns null when no context
 * or service is available, and both checks then report false.
 */
package com.syrovia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrovia.common.DzApplication;

/**
 * 网络状态工具。
 */
public class DzNetUtil {
    /**
     * A null context is replaced with the application context. If that is null too, or the system
     * service is missing, null is returned.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            context = DzApplication.getContext();
        }
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 网络是否可用；context 为空时使用应用的 Context。
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前使用的网络是否是 WIFI。
     */
    public static boolean isActiveWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The network has to be both connected and of Wi-Fi type, so a connected mobile network
        // returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

/*
 * Holds the log server's most recent notification. init and fini both reset it to null, so nothing
 * carries over between sessions.
 */
package com.syrovia.manager;

import com.syrovia.common.DzLog;

/**
 * 日志服务的状态：日志服务端（北向应用程序）的通知由 {@link com.syrovia.receiver.LogReceiver} 收到后记录在这里。
 */
public class LogManager {
    /**
     * 日志服务端最近一次的通知，没有收到时为null（不广播日志）。
     */
    public static DzLog.ServerNotification mServerNotification;

    public static void init() {
        mServerNotification = null;
    }

    public static void fini() {
        mServerNotification = null;
    }
}

/*
 * Handles broadcasts from the log server. It ignores other actions, reads a JSON payload from a
 * parcelable extra and dispatches on its msgType. A server notification replaces the one stored in
 * LogManager. A log-level message, if aimed at this app, is applied through DzLog.setLevels.
 */
package com.syrovia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzLog;
import com.syrovia.manager.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收日志服务端（北向应用程序）的广播：服务状态通知与日志级别设置。
 */
public class LogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !DzLog.mServerAction.equals(intent.getAction())) return;
        DzLog.BroadcastData data = intent.getParcelableExtra(DzLog.mTag);
        if (data == null || data.data == null) return;
        try {
            JSONObject message = JSON.parseObject(data.data);
            // A msgType that matches neither case falls through with no effect.
            switch (message.getIntValue("msgType")) {
                case DzLog.BroadcastMessage.MSG_TYPE_SERVER_NOTIFICATION:
                    // The same payload is parsed again, this time into the typed notification
                    // class, and it replaces the previously stored notification.
                    LogManager.mServerNotification = JSON.parseObject(data.data, DzLog.ServerNotification.class);
                    break;

                case DzLog.BroadcastMessage.MSG_TYPE_LOG_LEVEL_SETS:
                    String packageName = message.getString("packageName");
                    // A message without packageName applies to this app; one that names a
                    // different package is skipped.
                    if (packageName != null && !packageName.equals(DzApplication.getPackageInfo().packageName)) break;
                    JSONObject levels = message.getJSONObject("moduleLevelDict");
                    if (levels == null) break;
                    Map<String, Integer> moduleLevelDict = new HashMap<>();
                    for (String module : levels.keySet()) {
                        // The module levels are copied from the JSON object into a plain map,
                        // because setLevels takes a map.
                        moduleLevelDict.put(module, levels.getInteger(module));
                    }
                    DzLog.setLevels(moduleLevelDict);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

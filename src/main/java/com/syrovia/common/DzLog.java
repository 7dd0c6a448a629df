/*
 * Provides per-module loggers that write to the Android log and, while a remote log server reports
 * itself open, also broadcast each emitted line to that server as JSON. Loggers come from getLog
 * and are registered in two places: the map mLogs, keyed by the upper-cased name, and a singly
 * linked list headed by mHead, which initDefaultLogLevel, getModuleLevelDict and setLevels walk.
 * Application create and destroy messages reach mLogChangedHandler through piLogIntent once
 * initDefaultLogLevel has registered it. On create the handler registers the server receiver,
 * records the package and app names and announces the client as open; on destroy it undoes these
 * steps and announces the client as closed. Each message type is a small JSON-annotated class,
 * serialized and wrapped in the Parcelable BroadcastData under the extra key mTag.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.manager.LogManager;
import com.syrovia.receiver.LogReceiver;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * 对系统的Log输出进行封装，可按模块、按级别输出，即支持运行时的级别设置。
 * 在模块使用前必须初始化该模块的日志实例，为了方便可将初始化统一放在对象初始化处；
 * 推荐只在模块内部使用模块专用的实例，对外提供功能接口，防止多种接口容易造成混淆；
 * 默认输出级别在DzApplication.isDebuggable()为true时为VERBOSE，否则为INFO。
 * <p>
 * 日志功能的实现使用广播发送的方式，可能有一点延迟。以下介绍服务器端和手机端消息交换的定义：
 * <ol>
 * <li>服务器端向手机端报告服务器运行状态，主要目的是告知服务器端是否启动，参数为：
 * <ul>
 * <li>int msgType = {@link BroadcastMessage#MSG_TYPE_SERVER_NOTIFICATION}，即91</li>
 * <li>int serverState,0表示关闭，其它表示开启（5表示开启）</li>
 * </ul>
 * </li>
 * <li>管理员为一个终端设置日志级别时，需要给手机端发送该指令，参数为：
 * <ul>
 * <li>int msgType = {@link BroadcastMessage#MSG_TYPE_LOG_LEVEL_SETS}，即95</li>
 * <li>String packageName 包名，目的是确定待设置的应用程序</li>
 * <li>Map<String, Integer> moduleLevelDict 设置信息列表</li>
 * </ul>
 * 该消息是服务器使用的，基础类不涉及</li>
 * <li>手机端上报当前所有模块的列表和日志级别，参数为：
 * <ul>
 * <li>int msgType = {@link BroadcastMessage#MSG_TYPE_MODULE_LIST}，即5</li>
 * <li>String packageName 包名，用于确定是哪个应用程序</li>
 * <li>String appName 应用程序名称，用于展示</li>
 * <li>Map<String, Integer> moduleLevelDict 日志模块列表及级别信息</li>
 * </ul>
 * </li>
 * <li>日志输出时会主动将输出信息传递，参数为：
 * <ul>
 * <li>int msgType = {@link BroadcastMessage#MSG_TYPE_LOG_OUTPUT}，即8</li>
 * <li>String packageName 包名，用于确定是哪个应用程序</li>
 * <li>String moduleName 模块名</li>
 * <li>String timeStamp 时间戳</li>
 * <li>int logLevel 日志级别</li>
 * <li>String message 日志信息</li>
 * </ul>
 * </li>
 * <li>手机端还需要向服务器告知当前的应用信息，参数为：
 * <ul>
 * <li>int msgType = {@link BroadcastMessage#MSG_TYPE_CLIENT_NOTIFICATION}，即1</li>
 * <li>String packageName 包名，用于确定是哪个应用程序</li>
 * <li>String appName 应用程序名称，用于展示</li>
 * <li>int clientState 应用程序是否处于开启状态，0表示关闭，5表示开启</li>
 * </ul>
 * </li>
 * </ol>
 */
public class DzLog {

    /**
     * 系统状态为OPEN
     */
    public static final int SystemStateOpened = 5;
    /**
     * 系统状态为CLOSED
     */
    public static final int SystemStateClosed = 0;
    /**
     * 消息编码：应用程序创建
     */
    public static final int What_ApplicationCreate = 1;
    /**
     * 消息编码：应用程序销毁
     */
    public static final int What_ApplicationDestroy = 2;
    /**
     * 广播的action，服务端使用，用于将服务端状态、命令发送给手机端
     */
    public static final String mServerAction = "com.syrovia.log.server.ACTION_SEND";
    /**
     * 广播的action，手机端使用，用于将应用程序的信息及日志输出信息发送给服务端
     */
    public static final String mClientAction = "com.syrovia.log.client.ACTION_SEND";
    /*
    广播的标记，用于区别不同广播参数中的内部对象
    */
    public static final String mTag = "DzLog";
    /**
     * 是否输出手机端所有模块的所有日志信息
     */
    public static final boolean LogAll = false;
    /**
     * 用于向mLogChangedHandler分发应用程序创建、销毁的消息
     */
    public static ProcessIntent piLogIntent = new ProcessIntent();
    /**
     * 默认的日志输出级别，初始为未设置状态
     */
    protected static int mDefaultLogLevel = 1;
    /**
     * 广播的内容
     */
    protected static Intent mIntent = new Intent(mClientAction);
    /**
     * 包名，用于广播上报
     */
    protected static String mPackageName;
    /**
     * 应用程序名，用于广播上报
     */
    protected static String mAppName;
    /**
     * 接收服务端广播的接收器，应用程序销毁时注销
     */
    private static LogReceiver mLogReceiver;
    /**
     * 日志服务变更时的消息处理，用于服务开启、关闭
     */
    protected static Handler mLogChangedHandler = DzHandler.createHandler(new Handler.Callback() {
        // Any what code other than the two handled below falls through, and the message is still
        // reported as handled.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == What_ApplicationCreate) {
                // The receiver reference is kept so that the destroy branch can unregister exactly
                // this instance.
                IntentFilter filter = new IntentFilter(mServerAction);
                LogReceiver receiver = new LogReceiver();
                // From Android O the three-argument registerReceiver overload is available and
                // takes an explicit flag that marks the receiver as reachable by broadcasts from
                // other apps; older releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DzApplication.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    DzApplication.getApplication().registerReceiver(receiver, filter);
                }
                mLogReceiver = receiver;
                LogManager.init();
                // Package and app names stay null until this branch has run, and every later
                // broadcast reuses them.
                mPackageName = DzApplication.getPackageInfo().packageName;
                mAppName = DzResource.getString(R.string.app_name);
                // 通知服务端应用程序已开启
                ClientNotification notification = new ClientNotification();
                notification.appName = mAppName;
                notification.packageName = mPackageName;
                notification.clientState = SystemStateOpened;
                // mIntent is shared, so putExtra overwrites the previous payload under mTag and
                // each send carries only the newest message.
                mIntent.putExtra(mTag, new BroadcastData(JSON.toJSONString(notification)));
                DzApplication.getApplication().sendBroadcast(mIntent);
            } else if (msg.what == What_ApplicationDestroy) {
                // Detaches this handler from piLogIntent, the reverse of the registration done in
                // initDefaultLogLevel.
                piLogIntent.unregisterReceiver(mLogChangedHandler);
                if (mLogReceiver != null) {
                    DzApplication.getApplication().unregisterReceiver(mLogReceiver);
                    mLogReceiver = null;
                }
                LogManager.fini();
                ClientNotification notification = new ClientNotification();
                notification.appName = mAppName;
                notification.packageName = mPackageName;
                notification.clientState = SystemStateClosed;
                mIntent.putExtra(mTag, new BroadcastData(JSON.toJSONString(notification)));
                DzApplication.getApplication().sendBroadcast(mIntent);
            }
            return true;
        }
    });
    /**
     * 模块列表变更时用于广播上报的回调
     */
    public static ModuleChangedCallback mModuleChangedCallback = null;
    /**
     * 所有创建为对象链接数组头日志对象
     */
    protected static DzLog mHead;

    /**
     * 拿到指定模块的日志对象，如果不存在则用默认日志级别进行创建
     *
     * @param module 模块名称，用于标识
     * @return 日志对象
     */
    public static DzLog getLog(String module) {
        // mDefaultLogLevel is read at call time, so loggers made before initDefaultLogLevel get
        // the unset level 1, which that method later raises.
        return getLog(module, mDefaultLogLevel);
    }

    /**
     * 拿到指定模块的日志对象，如果不存在则用指定日志级别进行创建
     *
     * @param module   模块名称，用于标识
     * @param logLevel 指定的模块日志输出等级
     * @return 日志对象
     */
    public static synchronized DzLog getLog(String module, int logLevel) {
        // Lookup ignores case: "Net" and "NET" return the same instance. The first call fixes
        // mModule and the level, and a logLevel passed later for an existing module is ignored.
        String key = module.toUpperCase();
        if (mLogs.containsKey(key)) {
            return mLogs.get(key);
        } else {
            // The constructor itself stores the new logger in mLogs and in the linked list.
            DzLog log = new DzLog(module, logLevel);
            // While the server is open, a new module triggers a module-list broadcast about 100 ms
            // later on the main thread. One callback object is reused while it is still pending,
            // but each new module posts it again.
            if (LogManager.mServerNotification != null
                    && (LogManager.mServerNotification.serverState != SystemStateClosed)) {
                //在服务打开情况下，创建了新的module也要通知一下北向系统
                if (mModuleChangedCallback == null) {
                    mModuleChangedCallback = new ModuleChangedCallback();
                }
                DzHandler.getMainHandler().postDelayed(mModuleChangedCallback, 100);
            }

            return log;
        }
    }

    /*
               各个模块拿到的日志对象，key：大写的模块名称
    */
    protected static Map<String, DzLog> mLogs = new HashMap<>();
    /**
     * 模块名称
     */
    public final String mModule;
    /**
     * 日志输出级别
     */
    public int mLogLevel;

    /**
     * 创建指定模块的日志对象，用默认日志级别
     *
     * @param module 模块名称，用于标识
     */
    public DzLog(String module) {
        this(module, mDefaultLogLevel);
    }

    /**
     * 创建指定模块的日志对象
     *
     * @param module   模块名称，用于标识
     * @param logLevel 指定的模块日志输出等级
     */
    public DzLog(String module, int logLevel) {
        mModule = module;
        mLogLevel = logLevel;

        // Prepending under the class lock keeps the list newest-first. mLogs.put replaces any
        // entry with the same upper-cased name, while the older object stays in the list.
        synchronized (DzLog.class) {
            mNext = mHead;
            mHead = this;
            mLogs.put(module.toUpperCase(), this);
        }
    }

    /**
     * 当前日志级别是否还允许输出VERBOSE消息
     *
     * @return true表示允许输出，false表示不允许
     */
    public boolean vEnabled() {
        // Android priorities rise from VERBOSE 2 to ASSERT 7, and a message passes when the
        // logger's level is at or below its priority. For example, level 4 (INFO) rejects v and d
        // but accepts i, w and e, and the unset level 1 accepts everything.
        return mLogLevel <= Log.VERBOSE;
    }

    /**
     * 输出VERBOSE消息。该类日志可用于排查问题过程，其输出由模块默认日志级别控制
     *
     * @param msg 消息内容
     */
    public void v(String msg) {
        // LogAll is a constant false, so the level alone decides output.
        if (vEnabled() || LogAll) {
            Log.v(mModule, msg);
            sendBroadcast(Log.VERBOSE, msg);
        }

    }

    /**
     * 输出VERBOSE消息。该类日志可用于排查问题过程，其输出由模块默认日志级别控制
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void v(String tag, String msg, Object... args) {
        // Formatting happens before the level check, so a mismatch between format and arguments
        // throws IllegalFormatException even when the line would be suppressed.
        msg = String.format(msg, args);
        if (vEnabled() || LogAll) {
            Log.v(mModule, msg);
            sendBroadcast(Log.VERBOSE, msg);
        }

    }

    /**
     * 当前日志级别是否还允许输出DEBUG消息
     *
     * @return true表示允许输出，false表示不允许
     */
    public boolean dEnabled() {
        return mLogLevel <= Log.DEBUG;
    }

    /**
     * 输出DEBUG消息。该类日志可用于排查问题过程，其输出由模块默认日志级别控制
     *
     * @param msg 消息内容
     */
    public void d(String msg) {
        if (dEnabled() || LogAll) {
            Log.d(mModule, msg);
            sendBroadcast(Log.DEBUG, msg);
        }

    }

    /**
     * 输出DEBUG消息。该类日志可用于排查问题过程，其输出由模块默认日志级别控制
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void d(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        if (dEnabled() || LogAll) {
            Log.d(mModule, msg);
            sendBroadcast(Log.DEBUG, msg);
        }

    }

    /**
     * 当前日志级别是否还允许输出INFO消息
     *
     * @return true表示允许输出，false表示不允许
     */
    public boolean iEnabled() {
        return mLogLevel <= Log.INFO;
    }

    /**
     * 输出INFO消息。该类日志要求简要说明任务或模块进行的内容，调用时机一般为任务或模块的开始和结束，其输出由模块默认日志级别控制
     *
     * @param msg 消息内容
     */
    public void i(String msg) {
        if (iEnabled() || LogAll) {
            Log.i(mModule, msg);
            sendBroadcast(Log.INFO, msg);
        }

    }

    /**
     * 输出INFO消息。该类日志要求简要说明任务或模块进行的内容，调用时机一般为任务或模块的开始和结束，其输出由模块默认日志级别控制
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void i(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        if (iEnabled() || LogAll) {
            Log.i(mModule, msg);
            sendBroadcast(Log.INFO, msg);
        }

    }

    /**
     * 当前日志级别是否还允许输出WARN消息
     *
     * @return true表示允许输出，false表示不允许
     */
    public boolean wEnabled() {
        return mLogLevel <= Log.WARN;
    }

    /**
     * 输出WARN消息。该类日志一般为非法或不预期的数据、输入或状态，并对应用程序不造成影响时，其输出由模块默认日志级别控制
     *
     * @param msg 消息内容
     */
    public void w(String msg) {
        if (wEnabled() || LogAll) {
            Log.w(mModule, msg);
            sendBroadcast(Log.WARN, msg);
        }

    }

    /**
     * 输出WARN消息。该类日志一般为非法或不预期的数据、输入或状态，并对应用程序不造成影响时，其输出由模块默认日志级别控制
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void w(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        if (wEnabled() || LogAll) {
            Log.w(mModule, msg);
            sendBroadcast(Log.WARN, msg);
        }

    }

    /**
     * 当前日志级别是否还允许输出ERROR消息
     *
     * @return true表示允许输出，false表示不允许
     */
    public boolean eEnabled() {
        return mLogLevel <= Log.ERROR;
    }

    /**
     * 输出ERROR消息。该类日志一般为非法或不预期的数据、输入或状态，并对应用程序造成影响时，其输出由模块默认日志级别控制
     *
     * @param msg 消息内容
     */
    public void e(String msg) {
        if (eEnabled() || LogAll) {
            Log.e(mModule, msg);
            sendBroadcast(Log.ERROR, msg);
        }

    }

    /**
     * 输出ERROR消息。该类日志一般为非法或不预期的数据、输入或状态，并对应用程序造成影响时，其输出由模块默认日志级别控制
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void e(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        if (eEnabled() || LogAll) {
            Log.e(mModule, msg);
            sendBroadcast(Log.ERROR, msg);
        }

    }

    /**
     * 输出FATAL消息。总是输出，由调用方控制是否执行
     *
     * @param msg 消息内容
     */
    public void f(String msg) {
        // f skips the level check; it writes at Android's error priority but reports ASSERT (7) in
        // the broadcast.
        Log.e(mModule, msg);
        sendBroadcast(Log.ASSERT, msg);
    }

    /**
     * 输出FATAL消息。总是输出，由调用方控制是否执行
     *
     * @param tag  标记，不参与输出
     * @param msg  消息内容，可带格式化占位符%s
     * @param args 格式化占位符值
     */
    public void f(String tag, String msg, Object... args) {
        msg = String.format(msg, args);
        Log.e(mModule, msg);
        sendBroadcast(Log.ASSERT, msg);
    }

    /**
     * 发送广播，让北向应用程序接收日志输出信息
     *
     * @param logLevel 日志输出级别
     * @param message  日志输出消息内容
     */
    protected void sendBroadcast(int logLevel, String message) {
        // Nothing is broadcast until LogManager holds a server notification whose state is not 0.
        // A fresh Intent is built for each line, so the shared mIntent's extra is left untouched.
        if (LogManager.mServerNotification != null
                && (LogManager.mServerNotification.serverState != SystemStateClosed)) {
            LogOutPut item = new LogOutPut();
            item.logLevel = logLevel;
            item.timeStamp = DzTime.getShownNowTime(DzTime.TimeFormat.MilliSecond);
            item.packageName = mPackageName;
            item.moduleName = mModule;
            item.message = message;

            Intent intent = new Intent(mClientAction);
            // Copying mIntent's flags carries over FLAG_INCLUDE_STOPPED_PACKAGES, which
            // initDefaultLogLevel adds.
            intent.setFlags(mIntent.getFlags());
            intent.putExtra(mTag, new BroadcastData(JSON.toJSONString(item)));
            // A pending module-list callback is run inline first, so the server receives the
            // current module list before this line. run then clears mModuleChangedCallback, but
            // the delayed post still fires later.
            if ((mModuleChangedCallback != null) && !mModuleChangedCallback.isRunning()) {
                mModuleChangedCallback.run();
            }
            DzApplication.getApplication().sendBroadcast(intent);
        }
    }

    /**
     * 链接数组中下一个日志对象
     */
    protected DzLog mNext;

    /**
     * 拿到链接数组中下一个日志对象
     *
     * @return 下一个日志对象
     */
    public DzLog getNext() {
        return mNext;
    }

    /**
     * 手机端初始化日志，将模块默认日志级别封装进来
     */
    public static void initDefaultLogLevel() {
        // 在非Debug模式下默认输出级别为INFO
        mDefaultLogLevel = DzApplication.isDebuggable() ? Log.VERBOSE : Log.INFO;

        // 将所有模块的日志级别为未设置的情况设置为默认级别
        DzLog log = mHead;
        // Only loggers below VERBOSE, meaning those at the unset level 1, are raised. Levels set
        // explicitly through getLog or setLevels are kept; for example, a level-1 logger becomes 2
        // in a debuggable build and 4 otherwise.
        while (log != null) {
            if (log.mLogLevel < Log.VERBOSE)
                log.mLogLevel = mDefaultLogLevel;
            log = log.getNext();
        }
        // 广播同样发送给已停止的应用程序
        mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // 注册应用程序创建、销毁的消息处理
        piLogIntent.registerReceiver(mLogChangedHandler);
    }

    /**
     * 获取一个应用程序的日志模块及日志输出级别列表
     *
     * @return 日志模块及日志输出级别列表
     */
    protected static Map<String, Integer> getModuleLevelDict() {
        // LinkedHashMap keeps list order, newest first. When two loggers share the same mModule
        // text, only the newest one's level is reported.
        Map<String, Integer> moduleLevelDict = new LinkedHashMap<>();
        DzLog log = mHead;
        while (log != null) {
            if (!moduleLevelDict.containsKey(log.mModule))
                moduleLevelDict.put(log.mModule, log.mLogLevel);
            log = log.getNext();
        }

        return moduleLevelDict;
    }

    /**
     * 设置本地的日志输出级别规则
     *
     * @param moduleLevelDict 日志输出级别规则列表
     */
    public static void setLevels(Map<String, Integer> moduleLevelDict) {
        // An empty map changes nothing.
        if (DzArrays.isEmpty(moduleLevelDict))
            return;

        DzLog log = mHead;
        while (log != null) {
            // Matching uses the exact mModule text, not getLog's upper-cased key, so "net" in the
            // map does not reach a module created as "Net". Every logger in the list with a
            // matching name is updated.
            if (moduleLevelDict.containsKey(log.mModule)) {
                // The value goes through DzInteger.parse with the current default level as the
                // fallback.
                log.mLogLevel = DzInteger.parse(moduleLevelDict.get(log.mModule), mDefaultLogLevel);
            }
            log = log.getNext();
        }
    }

    /**
     * 获取所有创建的日志对象链接数组
     *
     * @return 链接对象头
     */
    public static DzLog getHead() {
        return mHead;
    }

    /**
     * 向北向应用程序广播的消息封装
     */
    public static class BroadcastMessage {
        /**
         * 服务信息
         */
        public static final int MSG_TYPE_SERVER_NOTIFICATION = 91;
        /**
         * 单个模块日志输出
         */
        public static final int MSG_TYPE_LOG_OUTPUT = 8;
        /**
         * 设置日志级别
         */
        public static final int MSG_TYPE_LOG_LEVEL_SETS = 95;
        /**
         * 向对方注册自己的模块及日志级别信息
         */
        public static final int MSG_TYPE_MODULE_LIST = 5;
        /**
         * 应用程序相关信息
         */
        public static final int MSG_TYPE_CLIENT_NOTIFICATION = 1;
        /**
         * 消息类型
         */
        @JSONField
        public int msgType;

        /**
         * A BroadcastMessage built without arguments keeps msgType 0; each subclass passes its own
         * type code instead.
         */
        BroadcastMessage() {
        }

        BroadcastMessage(int msgType) {
            this.msgType = msgType;
        }
    }

    /**
     * 北向广播消息，应用程序信息
     */
    public static class ClientNotification extends BroadcastMessage {
        /**
         * 应用程序名
         */
        @JSONField
        public String appName;
        /**
         * 应用程序包名
         */
        @JSONField
        public String packageName;
        /**
         * 应用程序状态
         */
        @JSONField
        public int clientState;

        ClientNotification() {
            super(BroadcastMessage.MSG_TYPE_CLIENT_NOTIFICATION);
        }
    }

    /**
     * Parsed form of the server's state broadcast. A serverState other than 0 lets getLog and
     * sendBroadcast report to the server.
     */
    public static class ServerNotification extends BroadcastMessage {
        /**
         * 服务状态
         */
        @JSONField
        public int serverState;

        ServerNotification() {
            super(BroadcastMessage.MSG_TYPE_SERVER_NOTIFICATION);
        }
    }

    /**
     * 北向广播消息，应用程序模块列表信息
     */
    public static class ModuleList extends BroadcastMessage {
        /**
         * 应用程序的包名
         */
        @JSONField
        public String packageName;
        /**
         * 模块名和日志输出级别信息
         */
        @JSONField
        public Map<String, Integer> moduleLevelDict;

        @JSONField
        public String appName;

        ModuleList() {
            super(BroadcastMessage.MSG_TYPE_MODULE_LIST);
        }
    }

    /**
     * 北向广播消息，收到设置信息
     */
    public static class LogLevelSets extends BroadcastMessage {
        /**
         * 应用程序的包名
         */
        @JSONField
        public String packageName;
        /**
         * 模块名和日志输出级别信息
         */
        @JSONField
        public Map<String, Integer> moduleLevelDict;

        LogLevelSets() {
            super(BroadcastMessage.MSG_TYPE_LOG_LEVEL_SETS);
        }
    }

    /**
     * 北向广播消息，应用程序单个模块输出信息
     */
    public static class LogOutPut extends BroadcastMessage {
        /**
         * 应用程序的包名
         */
        @JSONField
        public String packageName;
        /**
         * 日志模块的名字
         */
        @JSONField
        public String moduleName;
        /**
         * 日志输出时间戳
         */
        @JSONField
        public String timeStamp;
        /**
         * 日志输出级别
         */
        @JSONField
        public int logLevel;
        /**
         * 日志输出信息
         */
        @JSONField
        public String message;

        LogOutPut() {
            super(BroadcastMessage.MSG_TYPE_LOG_OUTPUT);
        }
    }

    /**
     * 向通道中传递的数据对象
     */
    public static class BroadcastData implements Parcelable {
        /**
         * JSON text of one BroadcastMessage subclass; this single field is all that crosses the
         * Parcel.
         */
        @JSONField
        public String data;

        public BroadcastData(String json) {
            data = json;
        }

        public BroadcastData(){}

        /**
         * Reads exactly what writeToParcel writes, so the two methods must change together.
         */
        protected BroadcastData(Parcel in) {
            data = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(data);
        }

        /**
         * CREATOR is the static field Android's Parcelable mechanism uses to rebuild BroadcastData
         * from an Intent's extras.
         */
        public static final Creator<BroadcastData> CREATOR = new Creator<BroadcastData>() {
            @Override
            public BroadcastData createFromParcel(Parcel in) {
                return new BroadcastData(in);
            }

            @Override
            public BroadcastData[] newArray(int size) {
                return new BroadcastData[size];
            }
        };
    }

    /**
     * Sends the current module list through the shared mIntent. It then clears
     * mModuleChangedCallback, so the next new module in getLog creates a fresh instance.
     */
    public static class ModuleChangedCallback implements Runnable {

        /**
         * True only while run executes, which lets sendBroadcast skip an inline run that is
         * already in progress.
         */
        private boolean isRunning = false;

        @Override
        public void run() {
            isRunning = true;
            ModuleList item = new ModuleList();
            item.appName = mAppName;
            item.packageName = mPackageName;
            item.moduleLevelDict = getModuleLevelDict();
            mIntent.putExtra(mTag, new BroadcastData(JSON.toJSONString(item)));
            DzApplication.getApplication().sendBroadcast(mIntent);
            mModuleChangedCallback = null;
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }
    }

}

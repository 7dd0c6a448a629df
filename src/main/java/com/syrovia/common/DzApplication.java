/*
 * Acts as the process-wide Application and as a static hub that other code reaches without a
 * Context: it caches the Application instance, offers package, device-id, private-file, flag and
 * temp-file helpers, and tracks activity lifecycle, visibility and language. Lifecycle callbacks
 * record each activity's status in ActivityList and ActivityInfoMap under ActivityInfoLock and
 * start refreshVisibility. refreshVisibility polls on the main handler and broadcasts visibility
 * and active-activity changes through GlobalIntent. Flags, the poll counter, temp indexes and
 * global-manager setup are guarded by LOCK, which is GlobalIntent itself. onCreate sets
 * sharedPreferencesUtil, the start-up locale and the screen and lifecycle registrations, and the
 * agreement and language code reads these.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.syrovia.manager.IGlobalManager;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzAgreementUtil;
import com.syrovia.view.DzContext;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWindow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Its DzActivityLifecycleCallbacks methods near the end record the plain
 * Create/Start/Resume/Pause/Stop/Destroy statuses. On Android Q and later, the platform callbacks
 * registered in registerAppActivityLifecyclePrePostCallbacks add the Pre and Post statuses in
 * between.
 */
public class DzApplication extends Application implements CmActivity.DzActivityLifecycleCallbacks {
    public static final DzLog Log = DzLog.getLog("DzApplication");

    // 全局广播消息定义
    public static final int
            WhatGI_FlagsChanged = 1,            // Flags改变，参数为新增的位掩码和去除的位掩码
            WhatGI_VisibilityChanged = 2,        // Visibility改变，obj=新的值（Visibility类型）
            WhatGI_ActActivityChanged = 3,        // ActiveActivity改变，obj=新的Activity对象
            WhatGI_LanguageChanged = 4;         // 语言改变时，发送此消息

    // SharedPreferences 工具类
    public static DzSharedPreferences.SharedPreferencesUtil sharedPreferencesUtil;

    /**
     * 系统可见性状态；隐藏：程序不可见。可见：程序可见、屏幕亮、没锁屏。锁定：程序可见、屏幕亮、但已锁屏。
     */
    public enum Visibility {Hidden, Visible, Locked}

    // 全局的Intent消息广播
	public static final ProcessIntent GlobalIntent = new ProcessIntent();
	/**
	 * LOCK and GlobalIntent are one object, so code that synchronizes on either one excludes the
	 * other. Flag changes therefore send their broadcasts while still holding the same monitor
	 * that guards sFlags.
	 */
	public static final Object LOCK = GlobalIntent;

    public static boolean zuoBi_1 = false;
    public static boolean zuoBi_2 = false;
    /**
     * True when either of the two public flags has been set; hasZuoBi2 below reports only the
     * second one.
     */
    public static boolean hasZuoBi() {
        return zuoBi_1 || zuoBi_2;
    }

    public static boolean hasZuoBi2() {
        return zuoBi_2;
    }

    /**
     * Assigned by the constructor; getApplication can also fill it lazily if the static helpers
     * run before that.
     */
    public static Application sApp = null;

    /**
     * When sApp is still null, the static ActivityThread.currentApplication method is looked up
     * and invoked with a null receiver. A non-null result is cached, so the reflection repeats
     * only until it succeeds. Every failure is logged and null is returned, and the many callers
     * that dereference getContext() will then throw.
     */
    public static Application getApplication() {
        if (sApp == null) {
            // 尝试通过反射方法android.app.ActivityThread.currentApplication来取Application对象
            try {
                Method method = DzClass.getMethod(Class.forName("android.app.ActivityThread"), "currentApplication", null);
                if (method == null) {
                    Log.e("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    sApp = (Application) method.invoke(null);
                }
            } catch (ClassNotFoundException e) {
                Log.e("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                Log.e("", "DzApplication.getApplication() failed for %s", e.toString());
            }
        }

        return sApp;
    }

    /**
     * Returns null both when no Application can be found and when the running Application is not a
     * DzApplication, so callers must check for null before using instance members such as
     * initGlobalManager.
     */
    public static DzApplication getDzApplication() {
        Application app = getApplication();
        if (app instanceof DzApplication)
            return (DzApplication) app;
        else
            return null;
    }

    public static Context getContext() {
        return getApplication();
    }

    /**
     * 取用户数据输出路径
     *
     * @param external 是否优先用外部存储路径；否则使用内部存储路径
     */
    public static String getDataPath(boolean external) {
        // With external set, the folder name comes from DzCommon_app_path, or app_name when that
        // is empty, inside app-specific external storage. Any throw in that branch, including one
        // during migration, replaces the result with the internal files directory. With external
        // cleared, the private "data" directory from getDir is used. Both results pass through
        // DzFile.getSafePath.
        String rootPath = null;
        if (external) {
            try {
                String appPath = DzResource.getString(R.string.DzCommon_app_path);
                if (TextUtils.isEmpty(appPath))
                    appPath = DzResource.getString(R.string.app_name);
                // getExternalFilesDir returns null when external storage is unavailable; the
                // getAbsolutePath call then throws, and the catch below switches to internal
                // storage.
                rootPath = DzFile.getSafePath(getContext().getExternalFilesDir(appPath).getAbsolutePath());

                // 将老路径的数据迁移到新的安全路径
                String old = DzResource.getString(R.string.DzCommon_old_path1);
                // Migration happens only when an old-path suffix is configured, the old directory
                // (next to the new root) exists and the new root, which getExternalFilesDir has
                // just created, is still empty. A new root holding files is never overwritten.
                if (!TextUtils.isEmpty(old)) {
                    // 如果老路径存在，新路径为空，则将老路径的内容迁移到新的路径上
                    old = DzFile.getSafePath(new File(rootPath).getParent()) + old;
                    // If DzDirectory.move throws here, the catch replaces rootPath as well, so a
                    // failed migration also makes this call return the internal path instead of
                    // the external one.
                    if (DzDirectory.exists(old) && DzDirectory.listFiles(rootPath).length == 0)
                        DzDirectory.move(old, rootPath);
                }
            } catch (Throwable e) {
                // Fallback for every failure in the external branch, so callers may get an
                // internal path even though they asked for external storage.
                rootPath = getContext().getFilesDir().getAbsolutePath();
            }

        } else {
            // getDir creates the directory when it is missing and keeps it private to the app.
            rootPath = getContext().getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
        }
        return DzFile.getSafePath(rootPath);
    }

    /**
     * 取应用程序的包信息
     *
     * @return 如果应用程序正常运行则返回包信息
     */
    public static PackageInfo getPackageInfo() {
        return getPackageInfo(getContext());
    }

    /**
     * 取应用程序的 targetSdkVersion
     */
    public static int getTargetSdkVersion() {
        // Returns 0 when the package info cannot be read, so a caller that compares the result
        // with an SDK level treats an unknown target as the oldest one.
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null)
            return 0;
        return packageInfo.applicationInfo.targetSdkVersion;
    }

    /**
     * 获取指定上下文的包信息
     *
     * @param context 要求的上下文
     * @return 如果应用程序正常运行则返回包信息
     */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null)
            return null;

        // The overloads all end in getPackageInfo(Context, String), so the context here supplies
        // both the PackageManager and the package name.
        return getPackageInfo(context, context.getPackageName());
    }

    /**
     * 取应用程序指定包的信息
     *
     * @param packageName 包名称
     * @return 返回指定包的信息；失败返回null
     */
    public static PackageInfo getPackageInfo(String packageName) {
        // A null context makes the two-argument overload fall back to the application context.
        return getPackageInfo(null, packageName);
    }

    /**
     * 获取指定上下文指定包的信息
     *
     * @param context 要求的上下文
     * @return 返回指定包的信息；失败返回null
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        // An empty name gives null without any lookup. Flags 0 request only the basic fields, so
        // signatures and component lists are absent from the returned info. A
        // NameNotFoundException is logged and also gives null.
        if (TextUtils.isEmpty(packageName))
            return null;

        if (context == null && (context = getContext()) == null)
            return null;

        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
        }
        return packageInfo;
    }

    /**
     * Unlike isSupportUsbHost, this has no catch, so it throws when no Application can be
     * obtained.
     */
    public static boolean isSupportBLE() {
        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isSupportUsbHost() {
        boolean result = false;
        try {
            result = getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } catch (Throwable e) {
            Log.e(e.getMessage());
        }
        return result;
    }

    /**
     * 取手机的电话号码
     */
    public static String getPhoneNumber() {
        // Any failure, such as a missing phone permission or a null service, gives an empty string
        // rather than null.
        try {
            // 取手机号码
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(TELEPHONY_SERVICE);
            return DzString.noNull(tm.getLine1Number());
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * 取当前Android设备唯一标识码
     */
    public static String getSerial() {
        // On Q and later Build.getSerial is used, which throws a SecurityException without
        // privileged permission; the empty catch then leaves serial null. The value "UNKNOWN" in
        // any case is treated as absent. In that case a code is built from "QDUMS" plus thirteen
        // digits, each the length of one Build field modulo 10. A field of length 7 adds "7" and
        // one of length 12 adds "2". Devices with the same field lengths get the same code. If
        // building it throws, "UNKNOWN" is returned.
        String serial = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                serial = Build.getSerial();
            else
                serial = Build.SERIAL;
            if ("UNKNOWN".equalsIgnoreCase(serial))
                serial = null;
        } catch (Throwable e) {
        }
        if (TextUtils.isEmpty(serial)) {
            serial = "UNKNOWN";
            try {
                // 如果获取到的是"UNKNOWN"，则尝试通过其它方法生成一个标识码
                serial = "QDUMS" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) +
                        (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                        (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                        (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                        (Build.USER.length() % 10);
            } catch (Throwable e) {
            }
        }
        return serial;
    }

    /**
     * 取当前Android设备唯一标识码
     */
    public static String getAndroidID() {
        // The ANDROID_ID setting is joined with thirteen Build fields using "|" and hashed with
        // DzMD5, then wrapped in a two-character prefix and a "==" suffix. The prefix is "==" when
        // no id could be read. Otherwise the DzOS checks decide it in order: "=D", then "=C", else
        // "=A". For example, a readable id where both checks are false gives "=A" + hash + "==".
        // Any throw outside the inner catch returns "=".
        try {
            String androidId = "";
            // 取Android ID
            try {
                androidId = Settings.System.getString(DzContext.getApplicationContext().getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Throwable e) {
            }
            // 将其与硬件标识信息连接起来
            String serial = androidId + "|" + Build.BOARD + "|" + Build.BRAND + "|" + Build.CPU_ABI + "|"
                    + Build.DEVICE + "|" + Build.DISPLAY + "|" + Build.HOST + "|" + Build.ID + "|"
                    + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.PRODUCT + "|"
                    + Build.TAGS + "|" + Build.TYPE + "|" + Build.USER;
            return (TextUtils.isEmpty(androidId) ? "==" : DzOS.isHuaweiMatePhone() ? "=D" : DzOS.isHarmonyOs() ? "=C" : "=A") + DzMD5.getMD5(serial) + "==";
        } catch (Throwable e) {
        }
        return "=";
    }

    /**
     * For versionName "2.1.0" and versionCode 35 this gives "2.1.0(35)" with the build number and
     * "2.1.0" without it; it gives null when the package info is unavailable.
     */
    public static String getVersion(boolean withBuildNo) {
        PackageInfo pkg = getPackageInfo();
        if (pkg == null)
            return null;

        return withBuildNo ? pkg.versionName + "(" + pkg.versionCode + ")" : pkg.versionName;
    }

    /**
     * getMyMemoryState fills in this process's own importance. A pid other than 0 with importance
     * at or below IMPORTANCE_VISIBLE (smaller numbers mean more important) counts as visible at
     * once. Otherwise the top running task decides: it must not report itself invisible and must
     * have a base activity from this package. Any exception gives true.
     */
    public static boolean isAppVisible() {
        // 判断本应用是否可见，即 Task是否在前台运行，并且其基础Activity属于该应用
        try {
            ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcess);
            if (appProcess.pid == 0 || appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                @SuppressWarnings("deprecation")
                List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
                if (tasks == null || tasks.isEmpty())
                    return false;

                ActivityManager.RunningTaskInfo info = tasks.get(0);
                // This test reads the text form of RunningTaskInfo; if that text carries no such
                // field the check is simply passed over.
                if (info.toString().contains("isVisible=false"))
                    return false;

                ComponentName top = info.baseActivity;
                if (top == null)
                    return false;

                return top.getPackageName().equals(getContext().getPackageName());
            }

            return true;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Returns the last value that refreshVisibility committed; it starts as Visible until the
     * first poll changes it.
     */
    public static Visibility getVisibility() {
        return sVisibility;
    }

    /**
     * 休眠指定的时间
     *
     * @param milliseconds 要休眠的毫秒数
     */
    public static void sleep(long milliseconds) {
        // An interrupt ends the sleep early and is only logged, so the caller cannot tell a full
        // sleep from an interrupted one.
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Bit set of process-wide flags. It is written only under LOCK, and it is volatile so that
     * reads outside the lock see the latest value.
     */
    protected static volatile int sFlags = 0;

    /**
     * True only when every bit of flag is set. With sFlags 0b0101, flag 0b0100 gives true and flag
     * 0b0110 gives false. A flag of 0 is always true.
     */
    public static boolean hasFlag(int flag) {
        synchronized (LOCK) {
            return (sFlags & flag) == flag;
        }
    }

    /**
     * Broadcasts only when some bit was actually added, passing the added bits first and 0 as the
     * removed bits. From 0b0001, setFlag(0b0011) stores 0b0011 and reports 0b0011 & ~0b0001 =
     * 0b0010 as added.
     */
    public static void setFlag(int flag) {
        synchronized (LOCK) {
            int preFlags = sFlags;
            sFlags |= flag;
            if (preFlags != sFlags) {
                GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, sFlags & ~preFlags, 0);
            }
        }
    }

    /**
     * Mirror of setFlag that reports only the bits that were really cleared. From 0b0111,
     * resetFlag(0b0101) stores 0b0010 and reports 0b0111 & ~0b0010 = 0b0101 as removed. Clearing
     * bits that are already clear sends nothing.
     */
    public static void resetFlag(int flag) {
        synchronized (LOCK) {
            int preFlags = sFlags;
            sFlags &= ~flag;
            if (preFlags != sFlags) {
                GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, 0, preFlags & ~sFlags);
            }
        }
    }

    /**
     * 当前是否为调试环境
     */
    public static boolean isDebuggable() {
        // Reads sApp directly rather than calling getApplication, so it is false until the
        // constructor has run. Any one of the three checks is enough, and they are tried in order.
        if (sApp == null)
            return false;

        return isAppInfoDebuggable() || isStringDebuggable() || isSignKeyDebuggable();
    }

    public static boolean isAppInfoDebuggable() {
        if (sApp == null)
            return false;

        boolean rtn = false;
        try {
            // FLAG_DEBUGGABLE reflects the debuggable attribute of the installed application.
            rtn = (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {
        }
        return rtn;
    }

    public static boolean isStringDebuggable() {
        if (sApp == null)
            return false;

        // Lets a build switch on debug behaviour through the DzCommon_debuggable boolean resource,
        // whatever the manifest says.
        return DzConfig.getBool(R.string.DzCommon_debuggable);
    }

    /**
     * Parses each signing certificate of this package as X.509 and reports true when any subject
     * equals DEBUG_DN, the subject of the SDK's generated debug key. A parse error or a missing
     * signature array lands in the catch and gives false.
     */
    public static boolean isSignKeyDebuggable() {
        if (sApp == null)
            return false;

        try {
            PackageManager pm = sApp.getPackageManager();
            PackageInfo signInfo = pm.getPackageInfo(sApp.getPackageName(), PackageManager.GET_SIGNATURES);
            //通过密钥信息得到签名
            Signature[] signs = signInfo.signatures;
            for (int i = 0; i < signs.length; i++) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signs[i].toByteArray()));
                if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * X500Principal.equals compares canonical forms, so differences in spacing or case in the
     * certificate subject still match.
     */
    protected static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Reads a file from the app's private files directory in one read sized by available(), which
     * for a file stream is the remaining length. The bytes are decoded as UTF-8. A missing file or
     * any error gives null, and an empty name is rejected before any I/O.
     */
    public static String loadPrivateFile(String filename) {
        if (TextUtils.isEmpty(filename))
            return null;

        String rtn = null;
        FileInputStream stream = null;
        try {
            stream = getContext().openFileInput(filename);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            // Clearing the reference stops the cleanup below from closing the stream a second time
            // after a successful read.
            stream = null;
            rtn = new String(bytes, "UTF-8");
        } catch (Throwable e) {
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
        return rtn;
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. An empty string writes an empty file
     * and returns true. An empty name, null content or a write error returns false. Errors while
     * closing are ignored, so true is still returned if only the close fails.
     */
    public static boolean savePrivateFile(String filename, String content) {
        if (TextUtils.isEmpty(filename) || content == null)
            return false;

        FileOutputStream stream = null;
        try {
            stream = getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] bytes = content.getBytes("UTF-8");
            stream.write(bytes);
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ee) {
                }
            }
            return false;
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
        return true;
    }

    /**
     * Returns what Context.deleteFile reports, which is false when the file did not exist, as well
     * as false on an empty name or an exception.
     */
    public static boolean deletePrivateFile(String filename) {
        if (TextUtils.isEmpty(filename))
            return false;

        try {
            return getContext().deleteFile(filename);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Setting sApp here, before attachBaseContext and onCreate, lets static helpers find this
     * instance early. Calls that need a Context still depend on the base context being attached.
     */
    public DzApplication() {
        super();

        sApp = this;

        android.util.Log.d(null, "Application initialized.");
    }


    //region 可见性变化事件注册
    protected static List<Activity> ActivityList = null;
    /**
     * ActivityList keeps tracked activities in the order they were first seen, and ActivityInfoMap
     * holds each one's latest status. Both are created lazily in updateActivityInfo and are read
     * under ActivityInfoLock.
     */
    protected static Map<Activity, DzActivityInfo> ActivityInfoMap = null;
    /**
     * Set once the lifecycle registration below has run, even on versions where nothing was
     * registered, so later calls return at once.
     */
    protected static boolean hasRegisterActivityLifecycleCallbacks = false;

    /**
     * The Pre and Post callbacks exist only from Android Q, so earlier versions record only the
     * plain statuses. The plain Started/Resumed/Paused/Stopped callbacks here just schedule a
     * visibility refresh. Their statuses are recorded by the instance methods at the end of the
     * class.
     */
    protected static void registerAppActivityLifecyclePrePostCallbacks() {
        if (hasRegisterActivityLifecycleCallbacks) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PreCreate);
                }

                @Override
                public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostCreate);
                }

                @Override
                public void onActivityPreStarted(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PreStart);
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    // Refreshes from here and from onActivityStarted below overlap; while a poll
                    // run is active the second call returns at once because the counter is already
                    // above zero.
                    refreshVisibility(100);
                }

                @Override
                public void onActivityPostStarted(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostStart);
                }

                @Override
                public void onActivityPreResumed(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PreResume);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    refreshVisibility(100);
                }

                @Override
                public void onActivityPostResumed(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostResume);
                }

                @Override
                public void onActivityPrePaused(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PrePause);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    refreshVisibility(100);
                }

                @Override
                public void onActivityPostPaused(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostPause);
                }

                @Override
                public void onActivityPreStopped(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PreStop);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    refreshVisibility(100);
                }

                @Override
                public void onActivityPostStopped(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostStop);
                }

                @Override
                public void onActivityPreDestroyed(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PreDestroy);
                }

                @Override
                public void onActivityPostDestroyed(@NonNull Activity activity) {
                    updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_PostDestroy);
                }

                // Left empty because onActivityCreated and onActivityDestroyed of this class
                // record the plain Create and Destroy statuses.
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }
            });
        }

        hasRegisterActivityLifecycleCallbacks = true;
    }

    /**
     * 注册可见性及Activity变化事件
     *
     * @param observer 要注册的事件接收器
     */
    public static void registerVisibilityChangedAndActivityLifecycleCallbacks(Handler observer) {
        // The handler is added to GlobalIntent, so it receives the WhatGI_* messages: flags,
        // visibility, active activity and language.
        registerVisibilityChangedAndActivityLifecycleCallbacks();
        GlobalIntent.registerReceiver(observer);
    }

    public static void registerVisibilityChangedAndActivityLifecycleCallbacks() {
        // The check and the set happen together under LOCK so that concurrent callers register the
        // screen receiver only once. When no Application is available yet, the flag stays false so
        // that a later call can still register.
        synchronized (LOCK) {
            // 锁屏等系统事件监听仅需要注册一次，多次注册会重复回调监听代码
            if (sVisibilityRegistered) return;
            if (getApplication() == null) return;
            sVisibilityRegistered = true;
        }

        // Screen on/off and unlock (USER_PRESENT) are all turned into a delayed visibility
        // refresh. The platform delivers SCREEN_ON and SCREEN_OFF only to receivers registered at
        // runtime, as this one is.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Log.vEnabled())
                    Log.v("On screen action: " + intent.getAction());
                refreshVisibility(100);
            }
        }, intentFilter);

        registerAppActivityLifecyclePrePostCallbacks();
    }

    /**
     * Kept separate from LOCK so that activity bookkeeping never waits on flag or broadcast work.
     */
    protected static final Object ActivityInfoLock = new Object();

    /**
     * Built lazily: the three destroy statuses remove an activity from tracking instead of
     * updating it.
     */
    protected static int[] ActivityNeedRemoveStatus = null;

    /**
     * Only statuses 1 to 18 are accepted; None and anything at or above Count are ignored. For
     * example, PreCreate adds activity A to the tail with status 1 and PostResume later sets it to
     * 9. PreDestroy removes A from both collections, so the Destroy and PostDestroy calls that
     * follow find nothing to remove.
     */
    protected static void updateActivityInfo(Activity activity, int lifeCycleStatus) {
        synchronized (ActivityInfoLock) {
            if (activity == null || lifeCycleStatus <= 0 || lifeCycleStatus >= DzActivityInfo.LifeCycleStatus_Count)
                return;
            if (ActivityList == null)
                ActivityList = new LinkedList<>();
            if (ActivityInfoMap == null)
                ActivityInfoMap = new HashMap<>();
            if (ActivityNeedRemoveStatus == null)
                ActivityNeedRemoveStatus = new int[]{DzActivityInfo.LifeCycleStatus_PreDestroy, DzActivityInfo.LifeCycleStatus_Destroy, DzActivityInfo.LifeCycleStatus_PostDestroy};
            if (DzArrays.contains(ActivityNeedRemoveStatus, lifeCycleStatus)) {
                ActivityList.remove(activity);
                ActivityInfoMap.remove(activity);
            } else {
                // The contains check keeps the list free of duplicates, so its order stays the
                // order of first appearance and is not changed by later resumes.
                if (!ActivityList.contains(activity))
                    ActivityList.add(activity);
                DzActivityInfo activityInfo = ActivityInfoMap.get(activity);
                if (activityInfo == null) {
                    activityInfo = new DzActivityInfo();
                    activityInfo.lifeCycleStatus = lifeCycleStatus;
                    ActivityInfoMap.put(activity, activityInfo);
                } else {
                    activityInfo.lifeCycleStatus = lifeCycleStatus;
                }
            }
        }
    }

    /**
     * An untracked activity reports None, so putting LifeCycleStatus_None in status also matches
     * activities that were never seen or were already removed. A null or empty array gives false.
     */
    public static boolean isActivityLifeCycleStatusContainInArray(Activity activity, int[] status) {
        if (DzArrays.isEmpty(status)) return false;

        return DzArrays.contains(status, getActivityLifeCycleStatus(activity));
    }

    public static int getActivityLifeCycleStatus(Activity activity){
        synchronized (ActivityInfoLock) {
            if (activity == null || DzCollectionsUtils.isEmpty(ActivityInfoMap))
                return DzActivityInfo.LifeCycleStatus_None;

            DzActivityInfo activityInfo = ActivityInfoMap.get(activity);

            if (activityInfo == null)
                return DzActivityInfo.LifeCycleStatus_None;
            return activityInfo.lifeCycleStatus;
        }

    }

    /**
     * Statuses come in lifecycle order, three per phase: Pre, plain, Post. Count is one past the
     * last value and serves as the exclusive upper bound in updateActivityInfo.
     */
    public static class DzActivityInfo {
        public static final int
                LifeCycleStatus_None = 0,
                LifeCycleStatus_PreCreate = 1,
                LifeCycleStatus_Create = 2,
                LifeCycleStatus_PostCreate = 3,

                LifeCycleStatus_PreStart = 4,
                LifeCycleStatus_Start = 5,
                LifeCycleStatus_PostStart = 6,

                LifeCycleStatus_PreResume = 7,
                LifeCycleStatus_Resume = 8,
                LifeCycleStatus_PostResume = 9,

                LifeCycleStatus_PrePause = 10,
                LifeCycleStatus_Pause = 11,
                LifeCycleStatus_PostPause = 12,

                LifeCycleStatus_PreStop = 13,
                LifeCycleStatus_Stop = 14,
                LifeCycleStatus_PostStop = 15,

                LifeCycleStatus_PreDestroy = 16,
                LifeCycleStatus_Destroy = 17,
                LifeCycleStatus_PostDestroy = 18,


                LifeCycleStatus_Count = 19
                ;
        public int lifeCycleStatus = LifeCycleStatus_None;
    }

    /**
     * Gives the most recently added activity that is still tracked. Because the order is fixed at
     * first appearance, this need not be the activity currently in front.
     */
    public static Activity getAppTopActivity() {
        synchronized (ActivityInfoLock) {
            if (DzCollectionsUtils.isEmpty(ActivityList))
                return null;

            return ActivityList.get(ActivityList.size() - 1);
        }
    }

    /**
     * Gives the earliest-added activity that is still tracked, or null when none are.
     */
    public static Activity getAppBottomActivity() {
        synchronized (ActivityInfoLock) {
            if (DzCollectionsUtils.isEmpty(ActivityList))
                return null;

            return ActivityList.get(0);
        }
    }

    /**
     * Number of polls left in the active refresh run; a value above zero means a run is in
     * progress and new requests are ignored.
     */
    protected static int sRefreshVisibilityTimes = 0;

    /**
     * 刷新可见性状态
     * 延时后按100毫秒间隔轮询5次
     *
     * @param delayTime 首次刷新前的延时毫秒数
     */
    public static void refreshVisibility(long delayTime) {
        // Only one poll run exists at a time. The first run fires after delayTime and each later
        // one 100 ms after the previous, while the counter falls from 5 to 0. That gives six
        // evaluations when nothing stays stable. A changed visibility is committed only once the
        // counter has reached 0, so a short flicker between early polls is not broadcast.
        synchronized (LOCK) {
            if (sRefreshVisibilityTimes > 0)
                return;

            sRefreshVisibilityTimes = 5;
        }

        DzHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (sRefreshVisibilityTimes > 0) {
                        --sRefreshVisibilityTimes;
                        // Reposting happens before the evaluation and while the counter is still
                        // above zero, so the run after the counter reaches 0 is the last one.
                        DzHandler.getMainHandler().postDelayed(this, 100);
                    }
                }

                try {
                    Visibility visibility;
                    // The screen state only matters once the app itself counts as visible. A
                    // screen that is off also yields Locked here, because getScreenVisibility then
                    // returns Hidden, which is not Visible.
                    if (!isAppVisible())
                        visibility = Visibility.Hidden;
                    else if (getScreenVisibility() != Visibility.Visible)
                        visibility = Visibility.Locked;
                    else
                        visibility = Visibility.Visible;

                    if (visibility != sVisibility) {
                        // An early poll that sees a new value does nothing, and the value must
                        // still hold when the counter has reached 0.
                        if (sRefreshVisibilityTimes <= 0) {
                            sVisibility = visibility;

                            if (Log.dEnabled())
                                Log.d("Application's visibility is changed to " + sVisibility);

                            GlobalIntent.sendBroadcast(WhatGI_VisibilityChanged, visibility);
                        }
                    } else if (sRefreshVisibilityTimes > 1) {
                        // A stable value shortens the run. If the first poll sees no change, the
                        // counter drops from 4 to 1, the next poll brings it to 0, and one final
                        // poll ends the run after three evaluations.
                        sRefreshVisibilityTimes = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The active activity is compared on every poll without the delay used for
                    // visibility, so its change is broadcast at the first poll that sees it.
                    Activity activity = DzWindow.getActiveActivity();
                    if (activity != sActiveActivity) {
                        sActiveActivity = activity;

                        if (Log.dEnabled())
                            Log.d("Active activity is changed to " + sActiveActivity);

                        GlobalIntent.sendBroadcast(WhatGI_ActActivityChanged, activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayTime);
    }

    /**
     * Returns Hidden when the screen is off, Locked when it is on but the keyguard restricts
     * input, and Visible otherwise. It throws when no Application is available.
     */
    public static Visibility getScreenVisibility() {
        PowerManager pm = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            KeyguardManager km = (KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode() ? Visibility.Locked : Visibility.Visible;
        } else {
            return Visibility.Hidden;
        }
    }

    /**
     * Obtained lazily from obtainAppActivityLifecycleCallbacks on the first callback that finds it
     * null. While that hook returns null, every callback asks again.
     */
    protected CmActivity.DzActivityLifecycleCallbacks appCallbacks = null;

    /**
     * Returns null in this class; a subclass can supply handlers for a CmActivity.
     */
    public Handler[] obtainDefaultActivityContinuedScannedResultHandlers(CmActivity activity) {
        return null;
    }

    /**
     * Hook that receives the application and the triggering activity. The base returns null, so no
     * callbacks are forwarded unless a subclass overrides it.
     */
    protected CmActivity.DzActivityLifecycleCallbacks obtainAppActivityLifecycleCallbacks(DzApplication app, Activity activity) {
        return null;
    }

    public CmActivity.DzActivityLifecycleCallbacks obtainDefaultAppActivityLifecycleCallbacks(DzApplication app, Activity activity) {
        return null;
    }

    protected static boolean sVisibilityRegistered = false;
    protected static Visibility sVisibility = Visibility.Visible;
    protected static Activity sActiveActivity = null;
    //endregion

    protected IGlobalManager globalManager = null;
    /**
     * Makes initGlobalManager run globalManager.init at most once per instance.
     */
    private boolean hasInitGlobalManager = false;

    /**
     * Has to be called before initGlobalManager takes effect. Without a manager that method
     * returns without marking itself done, so it still works once a manager is set.
     */
    public void setGlobalManager(@NonNull IGlobalManager globalManager) {
        this.globalManager = globalManager;
    }

    /**
     * The outer check skips the lock on later calls. The same check is repeated inside LOCK so
     * that two activities arriving together cannot both run init.
     */
    public void initGlobalManager(CmActivity activity) {
        if (hasInitGlobalManager || globalManager == null)
            return;

        synchronized (LOCK) {
            if (hasInitGlobalManager || globalManager == null)
                return;
            globalManager.init(activity);
            hasInitGlobalManager = true;
        }
    }

    /**
     * Receives agreeAgreement (1) or disagreeAgreement (2) when the agreement flow ends or is
     * skipped.
     */
    public static ProcessIntent piAgreement = new ProcessIntent();
    public static int agreeAgreement = 1, disagreeAgreement = 2;

    /**
     * Logging is set up and DzLog.piLogIntent is notified before super.onCreate. The start-up
     * locale is captured before updateLanguage runs, so setLanguage can later compare the default
     * locale with the one at launch. The first visibility poll is delayed by 2000 ms. Activity
     * callbacks during that time are ignored because the counter is already set.
     */
    @Override
    public void onCreate() {
        // 初始化日志系统
        DzLog.initDefaultLogLevel();
        DzLog.piLogIntent.sendBroadcast(DzLog.What_ApplicationCreate);

        super.onCreate();
        Application app = getApplication();
        sharedPreferencesUtil = DzSharedPreferences.SharedPreferencesUtil.getInstance(app);

        Log.d("Application onCreate()");
        // 初始化
        DzCrashHandler.install(null);

        ReflectionLimit.clearLimit();   //全部的解除限制

        sInitialLocale = Locale.getDefault();
        updateLanguage();
        refreshVisibility(2000);

        registerVisibilityChangedAndActivityLifecycleCallbacks();
    }

    /**
     * The dialog last shown; onActivityDestroyed dismisses it when any activity is destroyed.
     */
    private DzAgreementUtil agreementUtil;
    /**
     * Preference key for the first-start flag, resolved lazily from R.string.isFirstStart with
     * "isFirstStart" as the default.
     */
    private String TAG = null;

    public void showAgreementAndInitGlobalManager(Activity activity) {
        showAgreementAndInitGlobalManager(activity, false);
    }

    /**
     * Runs for every created activity. On a first start, with needShowAgreement true, a dialog is
     * shown. Agreeing stores false, so later launches skip the dialog, sets up the global manager
     * for a CmActivity that asks for it, and broadcasts agree. Disagreeing only broadcasts, so the
     * dialog appears again next time. Otherwise setup and the agree broadcast happen at once, on
     * every activity creation.
     */
    protected void showAgreementAndInitGlobalManager(Activity activity, boolean isCancel) {
        if (TAG == null)
            TAG = DzResource.getStringWithDefaultValue(R.string.isFirstStart, "isFirstStart");
        // The stored flag defaults to true, so an install with no saved value counts as a first
        // start.
        boolean isFirstStart = (boolean) sharedPreferencesUtil.getData(TAG, true);

        if (isFirstStart && needShowAgreement()) {
            String text = configShownAgreementContent();
            agreementUtil = new DzAgreementUtil(activity, text, isCancel, new DzAgreementUtil.OnClickListener() {
                @Override
                public void onAgree() {
                    if (TAG == null)
                        TAG = DzResource.getStringWithDefaultValue(R.string.isFirstStart, "isFirstStart");
                    sharedPreferencesUtil.saveData(TAG, false);

                    if (activity instanceof CmActivity) {
                        CmActivity appActivity = (CmActivity) activity;
                        if (appActivity.isUseToInitGlobalManager())
                            initGlobalManager(appActivity);
                    }
                    piAgreement.sendBroadcast(agreeAgreement);
                }

                @Override
                public void onDisagree() {
                    piAgreement.sendBroadcast(disagreeAgreement);
                }
            });
            agreementUtil.show();
        } else {
            if (activity instanceof CmActivity) {
                CmActivity appActivity = (CmActivity) activity;
                if (appActivity.isUseToInitGlobalManager())
                    initGlobalManager(appActivity);
            }
            piAgreement.sendBroadcast(agreeAgreement);
        }
    }

    /**
     * Text for the agreement dialog; null here, so a subclass supplies the real content.
     */
    protected String configShownAgreementContent() {
        return null;
    }

    protected boolean needShowAgreement() {
        return true;
    }

    /**
     * MultiDex.install runs after super.attachBaseContext, because it needs the attached base
     * context. TAG is still null at this point, so the first log line has no tag.
     */
    @Override
    protected void attachBaseContext(Context base) {
        android.util.Log.d(TAG, "Application attachBaseContext()");
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("Application onLowMemory()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("Application onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        Log.d("Application onTerminate()");
        super.onTerminate();
    }

    /**
     * Records the Create status and then starts the agreement and global-manager flow before
     * forwarding to appCallbacks.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Create);
        showAgreementAndInitGlobalManager(activity);

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityCreated(activity, savedInstanceState);
    }

    /**
     * Records Start and schedules a refresh; on Q and later the platform onActivityStarted also
     * schedules one, and the second call is ignored.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Start);
        refreshVisibility(100);

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityStarted(activity);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Resume);
        refreshVisibility(100);

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityResumed(activity);

    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Pause);
        refreshVisibility(100);

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityPaused(activity);

    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Stop);
        refreshVisibility(100);

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityStopped(activity);

    }

    /**
     * Only forwards to appCallbacks; saving state changes no tracked status.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivitySaveInstanceState(activity, outState);

    }

    /**
     * Removes the activity from tracking and dismisses the agreement dialog, whichever activity
     * was destroyed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        updateActivityInfo(activity, DzActivityInfo.LifeCycleStatus_Destroy);

        if (agreementUtil != null)
            agreementUtil.dismiss();

        if (appCallbacks == null)
            appCallbacks = obtainAppActivityLifecycleCallbacks(this, activity);
        if (appCallbacks != null)
            appCallbacks.onActivityDestroyed(activity);

    }

    /**
     * 语言发生变化了
     */
    public void onAppConfigLanguageChangedDefaultOpeForCmActivity(CmActivity activity) {
    }

    /**
     * Restarts through restartApplication, which relaunches from the top tracked activity when one
     * exists and then ends the process.
     */
    public void onLanguageChanged() {
        // 语言发生变化，重启应用程序
        restartApplication();
    }

    /**
     * Returns to the main activity and then ends the process without requesting a relaunch.
     */
    public void onSystemLanguageChanged() {
        DzWindow.backToMainActivity();
        exitProcess();
    }

    /**
     * 所有实例共用的简单Hash，不保证全局唯一性，使用时注意。
     */
    public static int simpleHash(byte[] buffer) {
        // A null buffer gives 0; otherwise the whole array is hashed.
        if (buffer == null)
            return 0;

        return simpleHash(buffer, 0, buffer.length);
    }

    /**
     * Each byte, converted by DzInteger.toInteger, plus 5, is weighted 2 at even and 3 at odd
     * indexes and summed. If the converted values are 1 and 2, the sum is (1+5)*2 + (2+5)*3 = 33.
     * The weight follows the absolute index rather than the offset from start, so the same bytes
     * hash differently at an odd start. end is exclusive, and start >= end gives 0.
     */
    public static int simpleHash(byte[] buffer, int start, int end) {
        int hash = 0;
        for (int i = start; i < end; ++i) {
            hash += (DzInteger.toInteger(buffer[i]) + 5) * ((i & 1) == 0 ? 2 : 3);
        }
        return hash;
    }

    /**
     * Hashes the UTF-8 bytes; a null or empty text, or an encoding failure, gives 0.
     */
    public static int simpleHash(String text) {
        if (TextUtils.isEmpty(text))
            return 0;

        try {
            return simpleHash(text.getBytes("UTF-8"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Splits DzCommon_supportlocale_names on ";" and keeps enum constants whose names match
     * case-insensitively. The result follows enum declaration order, not config order, so
     * "english;SIMPLIFIED_CHINESE" gives [SIMPLIFIED_CHINESE, ENGLISH]. An empty setting gives an
     * empty array.
     */
    public static Language[] getLanguagesByConfig() {
        List<Language> languages = new ArrayList<Language>();
        Language[] array = Language.values();
        String configLocaleStr = DzConfig.getString(R.string.DzCommon_supportlocale_names);
        String[] configLocale = DzString.isEmpty(configLocaleStr) ? null : configLocaleStr.split(";");
        if (!DzArrays.isEmpty(configLocale)) {
            for (Language language : array) {
                String match = language == null ? null : language.name();
                if (DzArrays.containsIgnoreCase(configLocale, match)) {
                    languages.add(language);
                }
            }
        }
        return languages.toArray(new Language[]{});
    }

    /**
     * 当前实际语言是否为简体中文（AUTO 时按系统语言判断）
     */
    public static boolean isSimpleChinese() {
        // When the actual language is AUTO, the answer comes from the device's system language
        // instead.
        Language actualLanguage = getActualLanguage();
        if (actualLanguage == Language.SIMPLIFIED_CHINESE)
            return true;
        if (actualLanguage == Language.AUTO)
            return getSystemLanguage() == Language.SIMPLIFIED_CHINESE;
        return false;
    }

    /**
     * 当前实际语言是否为中文（简体或繁体，AUTO 时按系统语言判断）
     */
    public static boolean isChinese() {
        Language actualLanguage = getActualLanguage();
        if (actualLanguage == Language.SIMPLIFIED_CHINESE || actualLanguage == Language.TRADITIONAL_CHINESE)
            return true;
        if (actualLanguage == Language.AUTO) {
            Language systemLanguage = getSystemLanguage();
            return systemLanguage == Language.SIMPLIFIED_CHINESE || systemLanguage == Language.TRADITIONAL_CHINESE;
        }
        return false;
    }

    /**
     * 国际化语言（语言、脚本、国家地区定义）
     */
    public enum Language {
        /**
         * AUTO has no locale or charset; updateLanguage uses the system language's locale for it,
         * and getActualCharsetName reports "GBK".
         */
        AUTO(null, R.string.DzCommon_language_auto, null, null),
        /**
         * langID values use the short codes "zh", "tc", "kr", "jp" and so on, the same set that
         * getAutoLanguage returns.
         */
        SIMPLIFIED_CHINESE(new Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("CN").build(), R.string.DzCommon_language_SIMPLIFIED_CHINESE, "zh", "GBK"),
        TRADITIONAL_CHINESE(new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build(), R.string.DzCommon_language_TRADITIONAL_CHINESE, "tc", "BIG5"),
        ENGLISH(Locale.US, R.string.DzCommon_language_ENGLISH, "en", "ISO8859-1"),
        KOREAN(Locale.KOREA, R.string.DzCommon_language_KOREAN, "kr", "EUC-KR"),
        PORTUGAL(new Locale("pt", "PT"), R.string.DzCommon_language_PORTUGAL, "pt", "ISO-8859-1"),
        JAPANESE(Locale.JAPAN, R.string.DzCommon_language_JAPANESE, "jp", "Shift_JIS"),
        GERMAN(Locale.GERMANY, R.string.DzCommon_language_GERMAN, "de", "ISO-8859-1"),
        ITALIAN(Locale.ITALIAN, R.string.DzCommon_language_ITALIAN, "it", "ISO-8859-1"),
        FRANCE(Locale.FRANCE, R.string.DzCommon_language_FRANCE, "fr", "ISO-8859-1"),
        SPANISH(new Locale("es", "ES"), R.string.DzCommon_language_SPANISH, "es", "ISO-8859-1"),
        RUSSIA(new Locale("ru", "RU"), R.string.DzCommon_language_RUSSIA, "ru", "ISO-8859-1"),
        NEDERLANDS(new Locale("nl", "NL"), R.string.DzCommon_language_NEDERLANDS, "nl", "ISO8859-1"),
        NORWAY(new Locale("no", "NO"), R.string.DzCommon_language_NORWAY, "no", "ISO8859-1"),
        VIETNAM(new Locale("vi", "VN"), R.string.DzCommon_language_VIETNAM, "vi", "ISO8859-1");

        public final Locale locale;
        public final int descID;
        public final String langID;
        public final String charsetName;

        Language(Locale locale, int descID, String langID, String charsetName) {
            this.locale = locale;
            this.descID = descID;
            this.langID = langID;
            this.charsetName = charsetName;
        }

        /**
         * Returns the display name from the matching resource; AUTO has no branch and gives null.
         */
        public final String getShownLanguage() {
            String language = null;
            if (this == SIMPLIFIED_CHINESE)
                language = DzResource.getString(R.string.weida_dzcommon_international_language_simplified_chinese);
            else if (this == TRADITIONAL_CHINESE) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_traditional_chinese);
            } else if (this == ENGLISH) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_english);
            } else if (this == PORTUGAL) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_portuguese);
            } else if (this == KOREAN) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_korean);
            } else if (this == JAPANESE) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_japanese);
            } else if (this == GERMAN) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_german);
            } else if (this == ITALIAN) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_italian);
            } else if (this == FRANCE) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_french);
            } else if (this == SPANISH) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_spanish);
            } else if (this == RUSSIA) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_russian);
            } else if (this == NEDERLANDS) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_nederlands);
            } else if (this == NORWAY) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_norway);
            } else if (this == VIETNAM) {
                language = DzResource.getString(R.string.weida_dzcommon_international_language_vietnamese);
            }
            return language;
        }

        /**
         * 指定的 locale 是否支持，返回可支持的 locale 对应的 Language 对象
         *
         * @param locale 要查看的 Locale 对象
         * @return 可支持 locale 的 Language 对象；不支持返回 null。
         */
        public static Language getSupported(Locale locale) {
            // Only configured languages are tried, in enum order, and the first match wins.
            // DzCommon_supportlocale_equalstype picks the comparison: "language", "region" or
            // "all"; any other value, or an empty one, compares language and country. In
            // "language" mode zh-HK skips SIMPLIFIED_CHINESE (zh-Hans-CN), because the Chinese
            // variants differ, and matches TRADITIONAL_CHINESE. In "all" mode it matches neither,
            // since HK differs from both CN and TW.
            if (locale == null)
                return null;

            String supportType = DzConfig.getString(R.string.DzCommon_supportlocale_equalstype);
            Language[] languages = DzApplication.getLanguagesByConfig();
            for (Language language : languages) {
                // The emptiness check also keeps a null string out of the switch, which would
                // throw on null.
                if (!DzString.isEmpty(supportType)) {
                    switch (supportType) {
                        case SupportLocaleEqualsType_Language:
                            if (localeLanguageEquals(locale, language.locale))
                                return language;
                            break;
                        case SupportLocaleEqualsType_Region:
                            if (localeRegionEquals(locale, language.locale))
                                return language;
                            break;
                        case SupportLocaleEqualsType_All:
                            if (localeEquals(locale, language.locale))
                                return language;
                            break;
                        default:
                            if (localeEquals(locale, language.locale))
                                return language;
                            break;
                    }
                } else {
                    if (localeEquals(locale, language.locale))
                        return language;
                }

            }

            return null;
        }

        /**
         * Only the language code "zh" counts, compared without regard to case; script and region
         * are ignored.
         */
        public static boolean isChineseLanguage(Locale locale) {
            if (locale == null)
                return false;

            String[] support = new String[]{"zh"};
            if (DzArrays.containsIgnoreCase(support, locale.getLanguage())) {
                return true;
            }
            return false;
        }

        /**
         * Decided in order: script Hans gives true, script Hant gives false, otherwise any region
         * except HK, MO and TW gives true. So zh-SG is true, zh-TW is false and zh-Hans-TW is
         * true.
         */
        public static boolean isSimplifiedChinese(Locale locale) {
            if (locale == null)
                return false;

            String[] support = new String[]{"zh"};
            if (DzArrays.containsIgnoreCase(support, locale.getLanguage())) {
                String script = locale.getScript();
                if (DzArrays.containsIgnoreCase(new String[]{"Hans"}, script))
                    return true;

                if (DzArrays.containsIgnoreCase(new String[]{"Hant"}, script))
                    return false;

                if (!DzArrays.containsIgnoreCase(new String[]{"HK", "MO", "TW"}, locale.getCountry())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Mirror of isSimplifiedChinese. Script Hant gives true, Hans gives false, otherwise
         * region HK, MO or TW gives true. So zh-HK and zh-Hant-CN are true, and zh-CN is false.
         */
        public static boolean isTraditionalChinese(Locale locale) {
            if (locale == null)
                return false;

            String[] support = new String[]{"zh"};
            if (DzArrays.containsIgnoreCase(support, locale.getLanguage())) {
                String script = locale.getScript();
                if (DzArrays.containsIgnoreCase(new String[]{"Hant"}, script))
                    return true;

                if (DzArrays.containsIgnoreCase(new String[]{"Hans"}, script))
                    return false;

                if (DzArrays.containsIgnoreCase(new String[]{"HK", "MO", "TW"}, locale.getCountry())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Both must be Chinese. Under the rules above each zh locale is exactly one of simplified
         * or traditional, so this compares that variant.
         */
        public static boolean isSameChineseLanguage(Locale locale1, Locale locale2) {
            if (locale1 == null || locale2 == null)
                return false;
            if (!isChineseLanguage(locale1) || !isChineseLanguage(locale2))
                return false;

            if (isSimplifiedChinese(locale1) && isSimplifiedChinese(locale2))
                return true;
            if (isTraditionalChinese(locale1) && isTraditionalChinese(locale2))
                return true;

            return false;
        }

        /**
         * Matched exactly by the switch in getSupported, so the config value must use these
         * lower-case spellings.
         */
        private static final String SupportLocaleEqualsType_Language = "language",
                SupportLocaleEqualsType_Region = "region",
                SupportLocaleEqualsType_All = "all";


    }

    /**
     * Resources.getSystem reflects the device configuration, not the locale that updateLanguage
     * applies to the app. Only the first system locale is tried, and an unsupported one gives
     * ENGLISH.
     */
    public static Language getSystemLanguage() {
        Resources sysRes = Resources.getSystem();
        Configuration sysConfig = sysRes.getConfiguration();
        LocaleList localeList = sysConfig.getLocales();
        if (localeList != null && localeList.size() > 0) {
            Locale systemLocale = localeList.get(0);
            Language lang = Language.getSupported(systemLocale);
            if (lang != null) {
                return lang;
            }
        }
        return Language.ENGLISH;
    }

    /**
     * The fallback is the configured language whose name equals the first config entry exactly;
     * this comparison is case-sensitive, unlike getLanguagesByConfig. If none matches, the
     * fallback is index 0. For "ENGLISH;SIMPLIFIED_CHINESE" the list is [SIMPLIFIED_CHINESE,
     * ENGLISH], so the fallback is ENGLISH. The stored choice is read through DzPrefConfig against
     * the configured languages, and AUTO is the fallback when none are configured.
     */
    public static Language getLanguage() {
        Language[] languagesByConfig = DzApplication.getLanguagesByConfig();
        String configLocaleStr = DzConfig.getString(R.string.DzCommon_supportlocale_names);
        String[] configLocale = DzString.isEmpty(configLocaleStr) ? null : configLocaleStr.split(";");
        int i = 0;
        if (!DzArrays.isEmpty(configLocale) && !DzArrays.isEmpty(languagesByConfig)) {
            for (int langI = 0; langI < languagesByConfig.length; langI++) {
                Language language = languagesByConfig[langI];
                if (language != null && DzString.equals(language.name(), configLocale[0])) {
                    i = langI;
                }
            }
        }
        return DzPrefConfig.getInstance().getEnum(languagesByConfig, LANGUAGE_KEY, DzArrays.isEmpty(languagesByConfig) ? Language.AUTO : languagesByConfig[i]);
    }

    /**
     * Compares language and country only, so zh-Hans-CN equals zh-CN. Two null locales are equal,
     * and one null locale is never equal to a non-null one.
     */
    public static boolean localeEquals(Locale locale1, Locale locale2) {
        if (locale1 == null)
            return locale2 == null;
        if (locale2 == null)
            return false;
        if (!DzString.equals(locale1.getLanguage(), locale2.getLanguage())) {
            return false;
        }
        if (!DzString.equals(locale1.getCountry(), locale2.getCountry())) {
            return false;
        }

        return true;
    }

    /**
     * Compares the country alone, so en-US and es-US are equal here.
     */
    public static boolean localeRegionEquals(Locale locale1, Locale locale2) {
        if (locale1 == null)
            return locale2 == null;
        if (locale2 == null)
            return false;

        if (!DzString.equals(locale1.getCountry(), locale2.getCountry())) {
            return false;
        }

        return true;
    }

    /**
     * Same language is required, and two Chinese locales must also share the simplified or
     * traditional variant. So zh-CN matches zh-SG but not zh-TW, while en-US matches en-GB.
     */
    public static boolean localeLanguageEquals(Locale locale1, Locale locale2) {
        if (locale1 == null)
            return locale2 == null;
        if (locale2 == null)
            return false;

        if (!DzString.equals(locale1.getLanguage(), locale2.getLanguage()))
            return false;

        // zh-CN    zh-TW/HK/MO 不属于一类
        if (Language.isChineseLanguage(locale1) && Language.isChineseLanguage(locale2) && !Language.isSameChineseLanguage(locale1, locale2)) {
            return false;
        }

        return true;
    }

    public static Language getActualLanguage() {
        return sActualLanguage;
    }

    /**
     * Reads the app resource locale, which updateLanguage may have overridden, and maps it to a
     * langID-style code. Traditional Chinese gives "tc", other Chinese "zh", ko "kr", ja "jp", and
     * everything else, pt-PT included, "en".
     */
    public static String getAutoLanguage() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        if (locale == null) {
            return "en";
        }
        String lang = locale.getLanguage();
        if (Language.isChineseLanguage(locale)) {
            if (Language.isTraditionalChinese(locale)) {
                lang = "tc";
            } else {
                lang = "zh";
            }
        }
        if (DzString.equalsIgnoreCase(lang, "zh")) {
            return "zh";
        }
        if (DzString.equalsIgnoreCase(lang, "tc")) {
            return "tc";
        }
        if (DzString.equalsIgnoreCase(lang, "ko")) {
            return "kr";
        }
        if (DzString.equalsIgnoreCase(lang, "ja")) {
            return "jp";
        }
        return "en";
    }

    public static Locale getActualLocale() {
        return sActualLocale;
    }

    /**
     * AUTO or an unset language falls back to "GBK"; otherwise the charset in the enum entry is
     * used.
     */
    public static String getActualCharsetName() {
        return sActualLanguage == null || sActualLanguage == Language.AUTO ? "GBK" : sActualLanguage.charsetName;
    }

    /**
     * A null argument or the already stored choice does nothing. Otherwise the choice is committed
     * and applied. If DzCommon_changeLanguage_restartApp is set, the app restarts only when the
     * actual language or the default locale has changed. If it is not set, each tracked CmActivity
     * refreshes its content and WhatGI_LanguageChanged is broadcast. With no tracked activities
     * the restart rule applies instead.
     */
    public static void setLanguage(Language language) {
        if (language == null || language == getLanguage()) {
            return;
        }
        Language oldLanguage = getActualLanguage();
        DzPrefConfig.getInstance().putEnum(LANGUAGE_KEY, language).commit();
        updateLanguage();

        if (DzConfig.getBool(R.string.DzCommon_changeLanguage_restartApp)) {
            // oldLanguage was taken before updateLanguage, so this detects a real change. The
            // locale test also catches a default locale that differs from the one captured in
            // onCreate.
            if (oldLanguage != getActualLanguage() || !localeEquals(Locale.getDefault(), sInitialLocale)) {
                restartApplication();
            }
        } else {
            if (ActivityList != null && ActivityList.size() > 0) {
                for (Activity activity : ActivityList) {
                    if (activity instanceof CmActivity) {
                        ((CmActivity) activity).refreshContentWithLanguage();
                    }
                }
                GlobalIntent.sendBroadcast(WhatGI_LanguageChanged);
            } else {
                if (oldLanguage != getActualLanguage() || !localeEquals(Locale.getDefault(), sInitialLocale)) {
                    restartApplication();
                }
            }
        }
    }

    protected static final String LANGUAGE_KEY = "dz_language";

    /**
     * Value used until updateLanguage first runs in onCreate.
     */
    protected static Language sActualLanguage = Language.SIMPLIFIED_CHINESE;

    protected static Locale sInitialLocale = null;

    protected static Locale sActualLocale = null;

    /**
     * The locale comes from the selected language, or from the system language when the selection
     * is AUTO. It is written into the app Resources only when language or country differ.
     * sActualLanguage is then read from the DzCommon_actual_language resource among the configured
     * languages. Because the configuration was already updated, a locale-qualified value of that
     * resource follows the new locale. AUTO or null there becomes ENGLISH.
     */
    protected static void updateLanguage() {
        sActualLocale = getLanguage().locale;
        if (sActualLocale == null) {
            sActualLocale = getSystemLanguage().locale;
        }

        Resources res = getApplication().getResources();
        Configuration config = res.getConfiguration();
        if (sActualLocale != null && !localeEquals(sActualLocale, config.locale)) {
            config.setLocale(sActualLocale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        sActualLanguage = DzConfig.getEnum(DzApplication.getLanguagesByConfig(), R.string.DzCommon_actual_language, Language.ENGLISH);
        if (sActualLanguage == null || sActualLanguage == Language.AUTO) {
            sActualLanguage = Language.ENGLISH;
        }
    }

    protected static int sTempFileIndex = 1;

    /**
     * Tracked activities are finished first only when the
     * DzCommon_finish_all_activiyt_exit_process string parses as true. The process is then killed
     * at once.
     */
    public static void exitProcess() {
        boolean isFinishAllActivity = DzBoolean.parse(DzResource.getString(R.string.DzCommon_finish_all_activiyt_exit_process), false);
        if (isFinishAllActivity) {
            // finish全部的 Activity
            if (ActivityList != null && ActivityList.size() > 0) for (Activity activity : ActivityList) {
                if (activity != null)
                    activity.finish();
            }
        }
        // 结束程序
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 应用程序回到前台
     */
    public static boolean moveToFront() {
        // Treats any nonzero result from DzTask.moveTaskToFrontIf as success.
        return DzTask.moveTaskToFrontIf(null) != 0;
    }

    /**
     * The launch intent is started from the top tracked activity with NEW_TASK and CLEAR_TASK,
     * before the process is killed. With no tracked activity or no launch intent the process
     * simply exits without a relaunch. Exceptions are only printed.
     */
    public static void restartApplication() {
        try {
            Activity act = getAppTopActivity();
            if (act != null) {
                Intent intent = act.getPackageManager()
                        .getLaunchIntentForPackage(act.getPackageName());

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    act.startActivity(intent);
                    act.finish();
                }
            }
            exitProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes are handed out under LOCK, from 1 to 999999999, and then wrap to 1. The name is
     * "TEMP_", the index formatted by DzInteger.toString(index, 3), and the extension exactly as
     * given, so the caller supplies any dot. When path is non-empty, an existing file with that
     * name there is deleted first. Only the name is returned, not the full path.
     */
    public static String getTempFileName(String path, String extension) {
        int index;
        synchronized (LOCK) {
            index = sTempFileIndex;
            if (sTempFileIndex >= 999999999) {
                sTempFileIndex = 1;
            } else {
                ++sTempFileIndex;
            }
        }
        String name = "TEMP_" + DzInteger.toString(index, 3) + extension;

        if (!TextUtils.isEmpty(path)) {
            DzFile.delete(path + File.separator + name);
        }

        return name;
    }
}

/*
 * Makes extra DEX files loadable at runtime by merging their dex elements into the application
 * class loader, using reflection on BaseDexClassLoader's pathList field. inject does this for a
 * file path. injectAsset and injectAssets first obtain a local copy of assets named *.dex and then
 * inject it. getDexClassLoaderByAsset performs the same merge and hands back the separate
 * DexClassLoader it built. Results are cached per path in mInjectFiles and per class name in
 * mLoadClasses, and every access to these maps happens under the DzDex class lock.
 */
package com.syrovia.common;

import android.content.Context;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DzDex {

    public static final DzLog Log = DzLog.getLog("DzCommon");

    /**
     * Maps a DEX path to whether its last injection attempt succeeded. An absent path has never
     * been tried, and a false entry blocks retries unless inject is called with force.
     */
    protected static final HashMap<String, Boolean> mInjectFiles = new HashMap<>();
    /**
     * Cache of loadClass results keyed by class name alone, so the first loader to resolve a name
     * wins. A failed lookup is stored as null.
     */
    protected static final HashMap<String, Class<?>> mLoadClasses = new HashMap<>();

    /**
     * 注入指定路径的DEX文件
     *
     * @param dex DEX文件的路径
     * @return 是否注入成功
     */
    public static boolean inject(String dex) {
        return inject(dex, false);
    }

    /**
     * 注入指定路径的DEX文件
     *
     * @param dex   DEX文件的路径
     * @param force true表示之前注入失败时重新尝试注入
     * @return 是否注入成功
     */
    public static boolean inject(String dex, boolean force) {
        if (TextUtils.isEmpty(dex))
            return false;

        synchronized (DzDex.class) {
            // A cached success returns at once. A cached failure returns false unless force asks
            // for a retry.
            if (mInjectFiles.containsKey(dex)) {
                if (mInjectFiles.get(dex)) {
                    return true;
                } else if (!force) {
                    return false;
                }
            }
        }

        boolean ret = false;
        Context context = DzApplication.getContext();
        // A missing context or runtime class returns false without touching the cache, so a later
        // call tries again.
        if (context == null)
            return ret;

        Class<?> clsBaseDex;
        try {
            clsBaseDex = Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            return ret;
        }

        try {
            synchronized (DzDex.class) {
                // The new loader takes the app loader as its parent, and its pathList is read only
                // to borrow its dex elements. If the app loader is not a PathClassLoader, the cast
                // throws, and the catch below handles it like any reflection failure.
                PathClassLoader oldClassLoader = (PathClassLoader) context.getClassLoader();
                DexClassLoader newClassLoader = new DexClassLoader(dex,
                        /* 已优化的DEX缓冲目录 */
                        context.getDir("dex", 0).getAbsolutePath(),
                        null,
                        oldClassLoader);
                Field fPathList = DzClass.getField(clsBaseDex, "pathList");
                Object oPathList1 = fPathList.get(oldClassLoader);
                Object oPathList2 = fPathList.get(newClassLoader);

                Field fDexElements = DzClass.getField(oPathList1.getClass(), "dexElements");
                Object oDexElements1 = fDexElements.get(oPathList1);
                Object oDexElements2 = fDexElements.get(oPathList2);
                // The combined array replaces the app loader's own element array, which makes
                // classes in the injected file findable through the app loader. Nothing is written
                // when combine yields null, and ret then stays false.
                Object oDexElements = DzArrays.combine(oDexElements1, oDexElements2);

                if (oDexElements != null) {
                    fDexElements.set(oPathList1, oDexElements);
                    ret = true;
                }
            }
        } catch (Throwable e) {
            Log.e("", "DzDex.inject(%s) failed for %s", dex, e.toString());
        }

        synchronized (DzDex.class) {
            // Failures are recorded too, so without force a failed path is attempted only once.
            mInjectFiles.put(dex, ret);
        }
        return ret;
    }

    /**
     * 注入放在assets里命名格式为“*.dex”的DEX文件
     */
    public static int injectAssets() {
        int count = 0;
        // Each matched asset is injected on its own; the count covers only successes, and the
        // summary is logged only when some asset matched.
        ArrayList<String> list = DzAssets.getFiles("*.dex");
        if ((list != null) && (list.size() > 0)) {
            for (String assetFile : list) {
                if (injectAsset(assetFile))
                    count++;
            }

            Log.i("", "DzDex.injectAssets() for %d assets dex file(s)", count);
        }

        return count;
    }

    /**
     * 注入放在assets里的DEX文件
     */
    public static boolean injectAsset(String assetFile) {
        if (TextUtils.isEmpty(assetFile))
            return false;

        // 获取位于本地的DEX文件
        String dex = DzAssets.getClonedFile(assetFile);
        if (TextUtils.isEmpty(dex))
            return false;

        // 注入DEX文件
        return DzDex.inject(dex);
    }

    /**
     * 获取assets里DEX文件的类加载器，未注入过时同时进行注入；注入失败或之前已注入时返回null
     */
    public static DexClassLoader getDexClassLoaderByAsset(String assetFile) {
        if (TextUtils.isEmpty(assetFile))
            return null;

        // 获取位于本地的DEX文件
        String mDex = DzAssets.getClonedFile(assetFile);
        if (TextUtils.isEmpty(mDex))
            return null;

        boolean assetValue = false;
        synchronized (DzDex.class) {
            // assetValue is true only when this local path was already injected successfully. In
            // that case the merge is skipped, the cache is left unchanged and null is returned. A
            // path that failed before is retried here with no force flag needed.
            assetValue = (!DzArrays.isEmpty(mInjectFiles)
                    && mInjectFiles.containsKey(mDex))
                    && (mInjectFiles.get(mDex) != null)
                    && mInjectFiles.get(mDex);
        }
        boolean bRet = false;
        Context context = DzApplication.getContext();
        if (context == null)
            return null;

        Class<?> clsBaseDex;
        try {
            clsBaseDex = Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            return null;
        }

        DexClassLoader newClassLoader = null;
        try {
            synchronized (DzDex.class) {
                PathClassLoader oldClassLoader = (PathClassLoader) context.getClassLoader();
                newClassLoader = new DexClassLoader(mDex,
                        /* 已优化的DEX缓冲目录 */
                        context.getDir("dex", 0).getAbsolutePath(),
                        null,
                        oldClassLoader);

                if (!assetValue) {
                    Field fPathList = DzClass.getField(clsBaseDex, "pathList");
                    Object oPathList1 = null;
                    Object oPathList2 = null;
                    if (fPathList != null) {
                        oPathList1 = fPathList.get(oldClassLoader);
                        oPathList2 = fPathList.get(newClassLoader);
                    }
                    if (oPathList1 != null) {
                        Field fDexElements = DzClass.getField(oPathList1.getClass(), "dexElements");
                        Object oDexElements1 = fDexElements.get(oPathList1);
                        Object oDexElements2 = fDexElements.get(oPathList2);
                        Object oDexElements = DzArrays.combine(oDexElements1, oDexElements2);
                        if (oDexElements != null) {
                            fDexElements.set(oPathList1, oDexElements);
                            bRet = true;
                        } else {
                            bRet = false;
                        }
                    } else {
                        bRet = false;
                    }
                } else {
                    bRet = false;
                }
            }
        } catch (Throwable e) {
            Log.e("", "DzDex.inject(%s) failed for %s", mDex, e.toString());
            bRet = false;
        }

        if (!assetValue) {
            synchronized (DzDex.class) {
                mInjectFiles.put(mDex, bRet);
            }
        }

        // The new loader is returned only after a successful merge, ready for use with loadClass.
        return bRet ? newClassLoader : null;
    }

    /**
     * 使用指定的类加载器加载类，加载结果会被缓存
     */
    public static Class<?> loadClass(DexClassLoader dcl, String clsName) {
        if (dcl == null)
            return null;
        if (DzString.isEmpty(clsName))
            return null;

        synchronized (DzDex.class) {
            // A cached name returns its stored class, which may be null from an earlier failure;
            // that name is never retried.
            if (!DzArrays.isEmpty(mLoadClasses)
                    && mLoadClasses.containsKey(clsName)) {
                return mLoadClasses.get(clsName);
            }
        }

        Class<?> clsRet = null;
        try {

            synchronized (DzDex.class) {
                // Loading holds the class lock, so loads through this method run one at a time.
                clsRet = dcl.loadClass(clsName);
            }
        } catch (Throwable e) {
            Log.e("", "DzDex.loadClass(%s) failed for %s", clsName, e.toString());
        }

        synchronized (DzDex.class) {
            mLoadClasses.put(clsName, clsRet);
        }
        return clsRet;
    }


}

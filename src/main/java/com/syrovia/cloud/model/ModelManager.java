/*
 * Keeps the logged-in factory's printer model list in memory and in a per-factory file under the
 * private path, with every access guarded by the shared DzApplication.LOCK. A login change reloads
 * the file when the factory differs and records the model version the login reports. When that
 * version differs from versionL, the version of the list held locally, the list is requested from
 * the cloud API. A reply replaces the list only when its content differs. Saves are merged into
 * one runnable posted on the main handler, which fini runs at once, and getPrinterFactoryID scans
 * every saved file for a printer's model.
 */
package com.syrovia.cloud.model;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.manager.IDzManager;
import com.syrovia.view.DzHandler;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager implements IDzManager
{
    public static final ModelManager sModelManager = new ModelManager();

    /**
     * The full path is sPrivatePath + factoryID + this suffix, and the suffix also serves as the
     * search pattern.
     */
    public static final String fnModels            = "_Models.bin";

    /**
     * 初始化型号管理器。
     */
    public static void init(
        Context _ctx)
    {
        // The context is unused; the current login is applied at once, which may load a file and
        // start a cloud request.
        sModelManager.onLoginChanged(LoginManager.getLoginResult());
    }

    /**
     * 释放型号管理器，立即执行尚未完成的延迟保存。
     */
    public static void fini()
    {
        synchronized (DzApplication.LOCK)
        {
            // A queued delayed save is executed on the calling thread so pending changes reach the
            // file at shutdown.
            if (sModelManager.mAutoSaveRunnable != null)
            {
                sModelManager.mAutoSaveRunnable.run();
                sModelManager.mAutoSaveRunnable = null;
            }
        }
    }

    /** 型号信息 */
    protected Model.ModelInfos  mModelInfos   = new Model.ModelInfos();

    /** 延迟保存 Runnable 的句柄 */
    protected Runnable          mAutoSaveRunnable = null;

    /**
     * 登录信息变化时，加载并按需更新型号信息。
     */
    public boolean onLoginChanged(
        Login.LoginResult loginResult)
    {
        // No login or an empty factory ID leaves the cached list untouched; every path of this
        // method returns false.
        if ((loginResult == null) || (loginResult.loginType == Login.LoginResult.LoginType_LoginNone))
        {
            return false;
        }
        else if (TextUtils.isEmpty(loginResult.factoryID))
        {
            return false;
        }

        boolean needSave   = false;
        boolean needUpdate = false;

        synchronized (DzApplication.LOCK)
        {
            // Factory IDs compare case-insensitively; on a switch a null load result gives a new
            // list, and a missing item list or factory ID is filled in, each marking the list for
            // saving.
            if (!DzString.equalsIgnoreCase(loginResult.factoryID, mModelInfos.factoryID))
            {
                if ((mModelInfos = loadModelInfos(loginResult.factoryID)) == null)
                {
                    mModelInfos = new Model.ModelInfos();
                    needSave = true;
                }

                if (mModelInfos.items == null)
                {
                    mModelInfos.items = new ArrayList<Model.ModelInfo>();
                    needSave = true;
                }

                if (TextUtils.isEmpty(mModelInfos.factoryID))
                {
                    mModelInfos.factoryID = loginResult.factoryID;
                    needSave = true;
                }

                LoginManager.piLoginChanged.sendBroadcast(LoginManager.WhatModelChanged);
            }

            // Example: the login reports version 5 while the file holds version 4 and versionL 4,
            // so version becomes 5, the list is saved, and needUpdate is true because 5 differs
            // from versionL 4.
            if (!DzString.equalsIgnoreCase(mModelInfos.version, loginResult.modelVersion))
            {
                mModelInfos.version = loginResult.modelVersion;
                needSave = true;
            }

            needUpdate = !DzString.equalsIgnoreCase(mModelInfos.version, mModelInfos.versionL);
        }

        if (needSave)
        {
            saveModelInfos();
        }

        if (needUpdate)
        {
            updateModelInfos();
        }

        return false;
    }

    /**
     * 获取当前型号信息。
     */
    public Model.ModelInfos getModelInfos()
    {
        synchronized (DzApplication.LOCK)
        {
            return mModelInfos;
        }
    }

    /**
     * 加载型号信息。
     */
    public static Model.ModelInfos loadModelInfos(
        String _factoryID)
    {
        if (TextUtils.isEmpty(_factoryID))
            return null;

        String s = DzFile.loadString(GlobalManager.sPrivatePath + _factoryID + fnModels);
        return Base.parse(s, Model.ModelInfos.class);
    }

    /**
     * 获取指定设备对应的厂商ID。
     */
    public static String getPrinterFactoryID(String _printer)
    {
        String model = BluetoothUtils.getPrinterModel(_printer);

        if (TextUtils.isEmpty(model))
            return null;

        // Entries are joined to sPrivatePath, so they are names inside that folder; the first file
        // in list order whose items contain the printer's model name, compared case-insensitively,
        // supplies the factory ID, and an unknown model or no files gives null.
        List<String> tmpFactoryFiles = (List<String>) DzFile.listFilesWithPattern(GlobalManager.sPrivatePath, "*" + fnModels);

        if ((tmpFactoryFiles == null) || tmpFactoryFiles.isEmpty())
            return null;

        for (String tmpF : tmpFactoryFiles)
        {
            Model.ModelInfos tmpModels = Base.parse(DzFile.loadString(GlobalManager.sPrivatePath + tmpF), Model.ModelInfos.class);

            if ((tmpModels == null) || (tmpModels.items == null))
                continue;

            for (Model.ModelInfo m : tmpModels.items)
            {
                if (DzString.equalsIgnoreCase(m.modelName, model))
                {
                    return tmpModels.factoryID;
                }
            }
        }

        return null;
    }

    /**
     * 保存型号信息。
     */
    protected void saveModelInfos()
    {
        synchronized (DzApplication.LOCK)
        {
            if (mAutoSaveRunnable == null)
            {
                // The runnable snapshots factory ID and serialized list under the lock and clears
                // the handle, so edits made during the roughly 100 ms delay are included and later
                // calls post a new runnable; the file write happens outside the lock.
                mAutoSaveRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String factoryID;
                        String models;

                        synchronized (DzApplication.LOCK)
                        {
                            factoryID = mModelInfos.factoryID;
                            models = mModelInfos.toString(false);

                            mAutoSaveRunnable = null;
                        }

                        DzFile.saveString(GlobalManager.sPrivatePath + factoryID + fnModels, models);
                    }
                };

                DzHandler.getMainHandler().postDelayed(mAutoSaveRunnable, 100L);
            }
        }
    }

    /**
     * 更新型号信息。
     */
    protected void updateModelInfos()
    {
        String loginID = LoginManager.getLoginID();

        if (TextUtils.isEmpty(loginID))
            return;

        // The factory ID is captured now so that a reply arriving after the login has moved to
        // another factory is dropped.
        final String factoryID = LoginManager.getLoginFactoryID();

        Map<String, String> map = new HashMap<String, String>();
        map.put("loginID", loginID);

        ApiResult.request(LoginManager.sCloudURL + "/api/factory/model", map, RequestMethod.GET, Model.ModelInfos.class, new ApiResult.Listener<Model.ModelInfos>()
        {
            @Override
            public void onSucceed(
                Model.ModelInfos modelInfos)
            {
                super.onSucceed(modelInfos);

                synchronized (DzApplication.LOCK)
                {
                    if (!DzString.equalsIgnoreCase(factoryID, LoginManager.getLoginFactoryID()))
                        return;

                    modelInfos.factoryID = factoryID;
                    // Setting versionL to the received version makes the next onLoginChanged treat
                    // the list as current, so no new request is sent for the same version.
                    modelInfos.versionL = modelInfos.version;

                    // Identical serialized content skips both the save and the broadcast.
                    if (DzString.equals(modelInfos.toString(), mModelInfos.toString()))
                        return;

                    mModelInfos = modelInfos;
                }

                saveModelInfos();
                LoginManager.piLoginChanged.sendBroadcast(LoginManager.WhatModelChanged);
            }
        });
    }
}

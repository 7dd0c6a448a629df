/*
 * Holds the in-memory list of label templates in a shared singleton, along with a slot for a
 * pending auto-save task.
 */
package com.syrovia.yinlifun.manager;

import com.syrovia.yinlifun.model.Model;

/**
 * 标签模板管理
 */

public class ModelManager {

    /**
     * 存放本地模板的文件
     */
    public static final String fnModels = "_Models.bin";

    public static final ModelManager sModelManager = new ModelManager();

    /**
     * 存放所有模板的内存对象
     */
    protected Model.ModelInfos mModelInfos = new Model.ModelInfos();

    protected Runnable mAutoSaveRunnable = null;

}

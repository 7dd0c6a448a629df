/*
 * App-wide manager that is set up with the first activity through init and released through fini.
 */
package com.syrovia.manager;

import com.syrovia.view.CmActivity;

/**
 * 应用程序的全局管理器，由 {@link com.syrovia.common.DzApplication} 在第一个界面创建时初始化。
 */
public interface IGlobalManager {
    void init(CmActivity activity);

    void fini();
}

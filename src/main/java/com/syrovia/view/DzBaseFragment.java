package com.syrovia.view;

import androidx.fragment.app.Fragment;

/**
 * 初始化界面的基类。
 */

public abstract class DzBaseFragment extends Fragment {
    /**
     * 根据当前语言刷新界面。
     */
    public abstract void refreshContentWidthLanguage();
}

/*
 * Base activity for an app's main screen. It initialises the global manager, hides the back icon,
 * sets the app-wide iOS-style flag from itself, and asks for a second back press before leaving.
 * Back handling keeps its state in duringBackPressed, which a timer on the main handler clears two
 * seconds after the first press.
 */
package com.syrovia.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syrovia.common.DzConfig;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzToast;

/**
 * MainActivity使用的类。
 */
@SuppressWarnings("unused")
public class DzMainActivity extends DzActivity {
    @Override
    public boolean isUseToInitGlobalManager() {
        // The base result is ignored, and this activity always reports true.
        super.isUseToInitGlobalManager();
        return true;
    }

    @Override
    protected void dzPostCreate(Bundle savedInstanceState) {
        super.dzPostCreate(savedInstanceState);

        View backButton = DzView.findViewById(this, R.id.title_backicon);
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
        View titleText = DzView.findViewById(this, R.id.title_backtext);
        if (titleText != null) {
            if (!isNeedTitle()) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
            }
        }

        // Overwrites the config default with this activity's style, so preferIOSStyle() reflects
        // the main screen once it has been created.
        sPreferIOSStyle = isIOSStyle();

        if (!sPreferIOSStyle) {
            setTitleIcon(R.drawable.app_icon);
        }
    }

    @Override
    protected void onDestroy() {
        DzToast.hide();
        DzLog.piLogIntent.sendBroadcast(DzLog.What_ApplicationDestroy);
        super.onDestroy();
    }

    protected static boolean sPreferIOSStyle = DzConfig.getBool(R.string.dzview_prefer_iosstyle);

    /**
     * 判断当前程序的全局样式是否为 iOS 样式。
     *
     * @return 返回是否为 iOS 样式。
     */
    public static boolean preferIOSStyle() {
        return sPreferIOSStyle;
    }

    public boolean isNeedTitle() {
        return false;
    }

    protected boolean duringBackPressed = false;

    @Override
    public void performBack() {
        // The first press shows a quit hint and arms the flag for 2000 ms. A second press before
        // the timer fires hides the hint and performs the real back.
        if (!duringBackPressed) {
            duringBackPressed = true;

            Object[] arg = new Object[1];
            arg[0] = DzResource.getString(R.string.app_name);
            Toast toast = DzToast.makeText(this, DzResource.getString(R.string.dzview_back_quit_toast, arg), Toast.LENGTH_LONG);
            DzToast.show(toast, this);

            DzHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    duringBackPressed = false;
                    if (toast != null)
                        toast.cancel();
                }
            }, 2000);

        } else {
            DzToast.hide();
            super.performBack();
        }
    }
}

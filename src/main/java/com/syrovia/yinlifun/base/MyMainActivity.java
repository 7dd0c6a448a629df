/*
 * Base activity for the app's main window. After creation it hides the title back icon and shows
 * the back text only when isNeedTitle returns true. It stores the iOS-style choice in a static
 * field that preferIOSStyle reads, and sets the app icon when that choice is off. Exiting takes
 * two back presses within two seconds. On destroy it hides any toast and broadcasts an
 * application-destroy event before the superclass teardown runs.
 */
package com.syrovia.yinlifun.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syrovia.common.DzConfig;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzToast;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzView;
import com.syrovia.view.R;

/**
 * 程序主窗口的父类
 */
public class MyMainActivity extends MyActivity {
	/**
	 * Starts from the config value, but dzPostCreate overwrites it with isIOSStyle(), so after
	 * that it holds the value of the last main window that was created.
	 */
	protected static boolean sPreferIOSStyle = DzConfig.getBool(R.string.dzview_prefer_iosstyle);

	/**
	 * 是否已经按过回退键了
	 */
	protected boolean duringBackPressed = false;

	@Override
	public boolean isUseToInitGlobalManager() {
		// The superclass result is discarded: every main window reports true.
		super.isUseToInitGlobalManager();
		return true;
	}

	@Override
	protected void dzPostCreate(Bundle savedInstanceState) {
		super.dzPostCreate(savedInstanceState);
		View title_backicon = DzView.findViewById(this, R.id.title_backicon);
		if (null != title_backicon) title_backicon.setVisibility(View.GONE);
		View title_backtext = DzView.findViewById(this, R.id.title_backtext);
		if (null != title_backtext) {
			if (!isNeedTitle()) {
				title_backtext.setVisibility(View.GONE);
			} else {
				title_backtext.setVisibility(View.VISIBLE);
			}
		}
		sPreferIOSStyle = isIOSStyle();
		// The app icon is set only in the non-iOS style; in iOS style the title icon is left as
		// the layout defines it.
		if (!sPreferIOSStyle) setTitleIcon(R.drawable.app_icon);
	}

	@Override
	protected void onDestroy() {
		DzToast.hide();
		// Listeners get this broadcast while the activity has not yet run its superclass teardown.
		DzLog.piLogIntent.sendBroadcast(DzLog.What_ApplicationDestroy);
		super.onDestroy();
	}

	public static boolean preferIOSStyle() {
		return sPreferIOSStyle;
	}

	// 连续按两次回退键退出
	@Override
	public void performBack() {
		// The first press sets the flag and shows the toast. A task 2000 ms later clears the flag
		// and cancels the toast, so only a second press inside that window takes the else branch
		// and leaves through super.performBack.
		if (!duringBackPressed) {
			duringBackPressed = true;
			final Toast toast = DzToast.makeText(this, //
					DzResource.getString(R.string.dzview_back_quit_toast, DzResource.getString(R.string.app_name)), Toast.LENGTH_LONG);
			DzToast.show(toast, this);

			DzHandler.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					duringBackPressed = false;
					if (toast != null) {
						toast.cancel();
					}
				}
			}, 2000);
		} else {
			DzToast.hide();
			super.performBack();
			return;
		}
	}

	public boolean isNeedTitle()
	{
		return false;
	}
}

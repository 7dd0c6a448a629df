/*
 * Finds the app's live window roots through reflection on the platform window manager and wraps
 * each one in a ViewInfo that holds its root view, Context, owning Activity, title and mAppVisible
 * flag. getWindowManager supplies the manager object, and getViewInfos turns its mRoots into a
 * list in the manager's order. Every other query filters or scans that list again on each call, so
 * nothing is cached between calls. getActivity and getActivityByTitle take the last match in the
 * list. backToMainActivity finishes every Activity that sits above the chosen main entry.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.DzClass;
import com.syrovia.common.DzLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 窗口帮助类
 */
public abstract class DzWindow {

	public static final DzLog Log = DzLog.getLog("DzWindow");

	/**
	 * 获取窗口管理对象
	 * @return 窗口管理对象
	 */
	@SuppressWarnings("unchecked")
	protected static Object getWindowManager() {
		// Prefers WindowManagerGlobal and falls back to WindowManagerImpl.getDefault() only when
		// the first class cannot be loaded, so a failure inside the first branch returns null
		// without trying the second.
		Class<?> tClass = null;

		try {
			tClass = Class.forName("android.view.WindowManagerGlobal");
			Log.d("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
		} catch (ClassNotFoundException e) {
			Log.d("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
		}

		Object object = null;

		if (tClass != null) {
			// 通过 android.view.WindowManagerGlobal.getInstance() 获取窗口管理对象
			Method method = DzClass.getMethod(tClass, "getInstance", null);

			if (method == null) {
				Log.e("DzWindow.getWindowManager() failed for getInstance failed.");
				return null;
			}

			try {
				// getInstance is static, so the receiver passed to invoke is null; the same holds
				// for getDefault below.
				object = method.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.e("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
				return null;
			} catch (IllegalAccessException e) {
				Log.e("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
				return null;
			} catch (InvocationTargetException e) {
				Log.e("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
				return null;
			}
		} else {
			try {
				tClass = Class.forName("android.view.WindowManagerImpl");
			} catch (ClassNotFoundException e) {
				Log.e("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
				return null;
			}

			// 如果主类是 android.view.WindowManagerImpl，那么窗口管理对象通过 getDefault() 函数获取
			Method method = DzClass.getMethod(tClass, "getDefault", null);

			if (method == null) {
				Log.e("DzWindow.getWindowManager() failed for getDefault failed.");
				return null;
			}

			try {
				object = method.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.e("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
				return null;
			} catch (IllegalAccessException e) {
				Log.e("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
				return null;
			} catch (InvocationTargetException e) {
				Log.e("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
				return null;
			}
		}

		// Null is logged but still returned, so callers must treat null as no window manager.
		if (object == null)
			Log.e("DzWindow.getWindowManager() failed for return value is null.");

		return object;
	}

	/**
	 * 获取当前主类创建的所有窗口信息列表
	 * @return ArrayList<ViewInfo> 当前主类创建的所有窗口信息列表
	 */
	public static ArrayList<ViewInfo> getViewInfos() {
		// Returns null when the manager is unavailable or reading fails, but an empty list when
		// mRoots is null.
		try {
			Object object = getWindowManager();

			if (object == null)
				return null;

			ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();
			// mRoots is read as an untyped field because the loop below accepts either an Iterable
			// or an Object[].
			Object wmRoots = DzClass.getFieldObject(object, "mRoots");

			if (wmRoots != null) {
				if (wmRoots instanceof Iterable<?>) {
					for (Object root : (Iterable<?>)wmRoots) {
						// A root that cannot be wrapped, such as one whose mView is null or is not
						// a View, is logged and skipped, so the list can be shorter than mRoots.
						try {
							views.add(new ViewInfo(root));
						} catch (Throwable e) {
							Log.w("", "DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
						}
					}
				} else {
					// A value that is neither Iterable nor Object[] throws ClassCastException
					// here; it is caught below and the whole call returns null.
					for (Object root : (Object[])wmRoots) {
						try {
							views.add(new ViewInfo(root));
						} catch (Throwable e) {
							Log.w("", "DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
						}
					}
				}
			}

			return views;
		} catch (ClassCastException e) {
			Log.e("", "DzWindow.getViewInfos() failed for %s", e.toString());
			return null;
		} catch (Throwable e) {
			Log.e("", "DzWindow.getViewInfos() failed for %s", e.toString());
			return null;
		}
	}

	/**
	 * 获取当前主类创建的窗口信息列表的长度
	 * @return 当前主类创建的窗口信息列表的长度
	 */
	public static int getViewCount() {
		// Counts Visible entries by default.
		return getViewCount(ViewInfoType.Visible);
	}

	/**
	 * 获取当前主类创建的窗口信息列表的长度
	 * @param type 长度类型
	 * @return 当前主类创建的窗口信息列表的长度
	 */
	public static int getViewCount(ViewInfoType type) {
		ArrayList<ViewInfo> views = getViewInfos();

		if (views == null)
			return 0;

		int count = 0;

		for (ViewInfo vi : views) {
			// Starting at true makes ViewInfoType.All count every wrapped root, including roots
			// with no Activity.
			boolean t = true;

			switch (type) {
				case Valid:
					t = (vi.mActivity != null);
					break;
				case Visible:
					t = (vi.mActivity != null && vi.mAppVisible);
					break;
			}

			if (t)
				count++;
		}

		return count;
	}

	/**
	 * 获取当前主类中属于指定Activity类创建的所有窗口信息列表
	 * @param cls 指定的Activity类
	 * @return 当前主类中属于指定Activity类创建的所有窗口信息列表
	 */
	public static ArrayList<ViewInfo> getViewInfos(Class<?> cls) {
		if (cls == null)
			return null;

		ArrayList<ViewInfo> viewInfos = getViewInfos();

		if (viewInfos == null)
			return null;

		ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();

		for (ViewInfo vi : viewInfos) {
			// Compares class identity, so a subclass of cls does not match.
			if (vi.mActivity != null && vi.mActivity.getClass() == cls)
				views.add(vi);
		}

		return views;
	}

	/**
	 * 获取当前主类中属于指定Activity类名称创建的所有窗口信息列表
	 * @param className 指定的Activity类名称
	 * @return 当前主类中属于指定Activity类名称创建的所有窗口信息列表
	 */
	public static ArrayList<ViewInfo> getViewInfos(String className) {
		if (TextUtils.isEmpty(className))
			return null;

		// A dot marks a fully qualified name, which is resolved and matched by exact class;
		// otherwise the name is compared with getSimpleName, so "MainActivity" matches a
		// MainActivity in any package.
		if (className.indexOf('.') >= 0) {
			try {
				return getViewInfos(Class.forName(className));
			} catch (ClassNotFoundException e) {
				Log.e("", "DzWindow.getViewInfos(%s) failed for %s", className, e.toString());
				return null;
			}
		}

		ArrayList<ViewInfo> viewInfos = getViewInfos();

		if (viewInfos == null)
			return null;

		ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();

		for (ViewInfo vi : viewInfos) {
			if (vi.mActivity != null && className.equals(vi.mActivity.getClass().getSimpleName()))
				views.add(vi);
		}

		return views;
	}

	/**
	 * 获取指定Activity Title创建的所有窗口信息列表
	 * @param title 指定的Activity title
	 * @return 指定Activity Title创建的所有窗口信息列表
	 */
	public static ArrayList<ViewInfo> getViewInfosByTitle(String title) {
		// An empty or null title returns the unfiltered list, which includes roots with no
		// Activity, unlike the filtered path below.
		if (TextUtils.isEmpty(title))
			return getViewInfos();

		ArrayList<ViewInfo> viewInfos = getViewInfos();

		if (viewInfos == null)
			return null;

		ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();

		for (ViewInfo vi : viewInfos) {
			// Ignores case and uses the title captured when the ViewInfo was built.
			if (vi.mActivity != null && vi.mTitle != null && title.equalsIgnoreCase(vi.mTitle.toString()))
				views.add(vi);
		}

		return views;
	}

	/**
	 * 获取当前最顶层的窗口信息对象
	 * @return 当前最顶层的窗口信息对象
	 */
	public static ViewInfo getActiveViewInfo() {
		ArrayList<ViewInfo> views = getViewInfos();
		ViewInfo result = null;

		if (views != null && views.size() > 0) {
			// Scans from the last root toward the first and returns the first visible Activity it
			// meets; if none is visible, the result is the hidden Activity nearest the end.
			// Example: [A hidden, B hidden, C without Activity] returns B.
			for (int i = views.size() - 1; i >= 0; i--) {
				ViewInfo vi = views.get(i);

				if (vi.mActivity != null) {
					if (vi.mAppVisible)
						return vi;

					if (result == null)
						result = vi;
				}
			}
		}

		return result;
	}

	/**
	 * 获取当前最顶层的Activity
	 * @return 当前最顶层的Activity
	 */
	public static Activity getActiveActivity() {
		ViewInfo vi = getActiveViewInfo();
		return (vi != null) ? vi.mActivity : null;
	}

	/**
	 * 获取主Activity窗口信息对象
	 * @return 主Activity窗口信息对象
	 */
	public static ViewInfo getMainViewInfo() {
		ArrayList<ViewInfo> views = getViewInfos();
		ViewInfo result = null;

		if (views != null && views.size() > 0) {
			// Mirrors getActiveViewInfo but scans from the front: it returns the first visible
			// Activity, or else the first Activity of any visibility.
			for (int i = 0; i < views.size(); i++) {
				ViewInfo vi = views.get(i);

				if (vi.mActivity != null) {
					if (vi.mAppVisible)
						return vi;

					if (result == null)
						result = vi;
				}
			}
		}

		return result;
	}

	/**
	 * 获取主Activity
	 * @return 主Activity
	 */
	public static Activity getMainActivity() {
		ViewInfo vi = getMainViewInfo();
		return (vi != null) ? vi.mActivity : null;
	}

	/**
	 * Activity窗口栈中，返回到主Activity窗口，主Activity上面的所有窗口都关闭
	 * @return 关闭的窗口数量
	 */
	public static int backToMainActivity() {
		ArrayList<ViewInfo> views = getViewInfos();
		int count = 0;

		if (views != null && views.size() > 0) {
			// mainIndex is chosen exactly as getMainViewInfo chooses its entry. Example: [A
			// hidden, B visible, C] gives 1, so A is kept and only C is finished.
			int mainIndex = -1;
			for (int i = 0; i < views.size(); i++) {
				ViewInfo vi = views.get(i);

				if (vi.mActivity != null) {
					if (vi.mAppVisible) {
						mainIndex = i;
						break;
					}

					if (mainIndex < 0)
						mainIndex = i;
				}
			}

			if (mainIndex < 0)
				return count;

			// Finishes entries from the end of the list down to just above the main entry; entries
			// without an Activity are skipped and not counted.
			for (int i = views.size() - 1; i > mainIndex; i--) {
				ViewInfo vi = views.get(i);

				if (vi.mActivity != null) {
					try {
						vi.mActivity.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Counted even when finish() threw, so the result is the number of attempts.
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * 获取指定Activity类的实例对象
	 * @param cls 指定的Activity类
	 * @return 指定类的实例对象
	 */
	public static Activity getActivity(Class<?> cls) {
		ArrayList<ViewInfo> vis = getViewInfos(cls);

		// The last match is the one nearest the end of mRoots, the same end that getActiveViewInfo
		// treats as the top.
		if (vis != null && vis.size() > 0)
			return vis.get(vis.size() - 1).mActivity;

		return null;
	}

	/**
	 * 获取指定Activity类名称的实例对象
	 * @param className 指定Activity的类名
	 * @return 指定类名的实例对象
	 */
	public static Activity getActivity(String className) {
		ArrayList<ViewInfo> vis = getViewInfos(className);

		if (vis != null && vis.size() > 0)
			return vis.get(vis.size() - 1).mActivity;

		return null;
	}

	/**
	 * 通过指定的窗口标题获取所属的Activity
	 * @param title 窗口标题
	 * @return 指定窗口标题的所属Activity
	 */
	public static Activity getActivityByTitle(String title) {
		ArrayList<ViewInfo> vis = getViewInfosByTitle(title);

		if (vis != null && vis.size() > 0)
			return vis.get(vis.size() - 1).mActivity;

		return null;
	}

	//
	// 以下是辅助类和枚举
	//

	// 窗口信息对象
	public static class ViewInfo {
		public final Object  mRoot;                  // ViewRoot 或 Root 对象
		public final View    mView;                  // 根视图 对象
		public final Context mContext;               // 上下文对象(Context)
		public final Activity mActivity;             // 关联的Activity对象
		public final CharSequence mTitle;            // 当前标题
		public final boolean mAppVisible;            // Activity是否可见

		/**
		 * Reads mAppVisible and mView from the root by reflection. A null mView throws
		 * NullPointerException at the getContext call, and getViewInfos catches it for that root.
		 * mActivity and mTitle stay null when DzContext.getActivity returns null.
		 */
		public ViewInfo(Object root) throws ClassCastException {
			mRoot = root;
			mAppVisible = DzClass.getFieldBoolean(root, "mAppVisible");
			// mView 属于 View 类型
			mView = (View)DzClass.getFieldObject(root, "mView");
			// 先获取第一个子视图
			View child = (mView instanceof ViewGroup) ? ((ViewGroup)mView).getChildAt(0) : null;
			// 优先通过子视图获取上下文，没有子视图时使用根视图
			mContext = (child != null ? child : mView).getContext();
			mActivity = DzContext.getActivity(mContext);
			mTitle = (mActivity != null) ? mActivity.getTitle() : null;
		}

		public int getTaskId() {
			// Returns 0 for a root with no Activity.
			return (mActivity == null ? 0 : mActivity.getTaskId());
		}

		@Override
		public String toString() {
			return String.format(
				"ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]"
				, (mContext == null ? null : mContext.getClass().getSimpleName())
				, getTaskId(), mTitle, mAppVisible
				);
		}
	}

	// 窗口信息类型枚举
	public static enum ViewInfoType {
		All,                    // 所有类型的值
		Valid,                  // 正常类型的值
		Visible,                // 可见类型的值
	}
}

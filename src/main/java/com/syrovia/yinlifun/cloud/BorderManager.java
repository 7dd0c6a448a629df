/*
 * Keeps the cloud border list in memory, mirrors it to a per-language cache file and downloads the
 * border images. init loads the cache on a worker thread, sets sInitStage to 2, then asks the
 * server for the list version. A different version fetches the full list; an equal one downloads
 * only the missing files. setBorderInfos swaps in a new list under DzApplication.LOCK, deletes
 * files of dropped borders, broadcasts the change, schedules a delayed save and queues downloads.
 * DownloadStatus runs up to three downloads at a time, and the accessors and server requests block
 * in waitReady until init has loaded the cache.
 */
package com.syrovia.yinlifun.cloud;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzContext;
import com.syrovia.view.DzHandler;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 云端边框的管理对象。<br>
 *
 */
public class BorderManager implements IDzManager {
	public static final DzLog Log = DzLog.getLog("BorderManager");

	/**
	 * Sent as the loginID parameter of both the version request and the list request.
	 */
	public static final String sWebAPI = "inniFunBorder,svg";

	public static final int WhatBorderList = 1;// 边框列表变化
	public static final ProcessIntent piBorderChanged = new ProcessIntent();

	/**
	 * A cached list whose fileVersion compares lower (case-insensitive string compare) is thrown
	 * away in init. setBorderInfos stamps this value on each list it accepts, so the saved cache
	 * passes that check.
	 */
	public static final String FileVersion = "1.3";
	// 边框缓存文件命名规则
	public static final String fnBorders_startName = "Borders.";
	public static final String fnBorders_endExt = ".bin";

	/**
	 * 0 before init, 1 while the cache loads, 2 afterwards. It is volatile because waitReady polls
	 * it from other threads.
	 */
	protected static volatile int sInitStage = 0;

	// 缓存的边框信息列表
	protected static Border.BorderInfos sBorderInfos = new Border.BorderInfos();
	// 缓存的边框信息，以下载地址为键
	protected static Map<String, Border.BorderInfo> sMapInfos = new HashMap<>();

	/**
	 * Only this method sets sInitStage to 2, so every caller of waitReady waits until this worker
	 * has installed a list.
	 */
	public static void init() {
		sInitStage = 1;
		new WorkThread() {
			@Override
			public void loop() {
				String language = DzApplication.getActualLanguage().langID;
				String file = FilePathManager.sBorderPath + fnBorders_startName + language + fnBorders_endExt;
				String s = DzFile.loadString(file);
				Border.BorderInfos infos = TextUtils.isEmpty(s) ? null : Border.BorderInfos.parse(s, Border.BorderInfos.class);
				// For example, a cache saved with "1.2" compares below "1.3" and is dropped; an
				// empty list is used instead.
				if (infos != null && DzString.compareToIgnoreCase(infos.fileVersion, FileVersion) < 0) infos = null;
				if (infos == null) {
					infos = new Border.BorderInfos();
				}
				// Because sInitStage is still 1, setBorderInfos installs the list unconditionally
				// but skips saving and downloading, which need stage 2.
				setBorderInfos(infos);
				sInitStage = 2;

				// 检查服务器上的边框版本号
				checkBorderVersion(true);
			}
		}.start(4);
	}

	/**
	 * Runs a pending delayed save at once, so a list changed within the last 100 ms is still
	 * written to disk.
	 */
	public static void fini() {
		synchronized (DzApplication.LOCK) {
			if (sAutoSaveRunnable != null) {
				sAutoSaveRunnable.run();
				sAutoSaveRunnable = null;
			}
		}
	}

	/**
	 * 检查版本号是否变化，如有变化，自动接受服务器返回的列表信息，清除原缓存的文件，重新下载。<br>
	 */
	public static void checkBorderVersion() {
		checkBorderVersion(false);
	}

	/**
	 * With silence true, failures are not reported, and an unchanged version downloads missing
	 * files only on Wi-Fi. With silence false, downloads run on any network.
	 */
	public static void checkBorderVersion(final boolean silence) {
		waitReady();
		Map<String, String> params = new HashMap<>();
		params.put("loginID", sWebAPI);
		if (GlobalManager.sWebApiLanguage) {
			params.put("language", DzApplication.getActualLanguage().langID);
		}
		ApiResult.request(LoginManager.sCloudURL + "/api/version/logo", params, RequestMethod.GET, ApiResult.Version.class, new ApiResult.Listener<ApiResult.Version>() {
			@Override
			public void onSucceed(ApiResult.Version result) {
				super.onSucceed(result);
				boolean booNew;
				synchronized (DzApplication.LOCK) {
					// Any difference in the version string counts as new, including null against a
					// value.
					booNew = !TextUtils.equals(sBorderInfos.version, result.version);
				}
				if (booNew) {
					refreshBorderInfos();
					return;
				}
				downloadBorders(!silence);
			}

			@Override
			public void onFailed(ApiResult result) {
				if (!silence) super.onFailed(result);
			}
		});
	}

	/**
	 * On success the fetched list goes through setBorderInfos, which installs it only if it
	 * differs from the current list.
	 */
	public static void refreshBorderInfos() {
		waitReady();
		Map<String, String> params = new HashMap<>();
		params.put("loginID", sWebAPI);
		if (GlobalManager.sWebApiLanguage) {
			params.put("language", DzApplication.getActualLanguage().langID);
		}
		ApiResult.request(LoginManager.sCloudURL + "/api/logo", params, RequestMethod.GET, Border.BorderInfos.class, new ApiResult.Listener<Border.BorderInfos>() {
			@Override
			public void onSucceed(Border.BorderInfos result) {
				super.onSucceed(result);
				setBorderInfos(result);
			}

			@Override
			public void onFailed(ApiResult result) {
				super.onFailed(result);
			}
		});
	}

	public static Border.BorderInfos getBorderInfos() {
		waitReady();
		synchronized (DzApplication.LOCK) {
			return sBorderInfos;
		}
	}

	/**
	 * 获取边框分类列表树，最上面一层为一级分类；一级分类下面有二级分类，里面包含具体的边框列表信息。<br>
	 * 二级分类名统一用“/”来建立树结构
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>> getBorderMaps() {
		// A new two-level tree is built on every call from groupName. A name that does not split
		// into exactly two parts is skipped. LinkedHashMap keeps the first-seen order, so "A/x",
		// "B/y", "A/z" gives {A:{x:[..], z:[..]}, B:{y:[..]}}.
		LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>> map = new LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>>();
		Border.BorderInfos borderInfos = getBorderInfos();
		// Null only if getBorderInfos returns null.
		if (borderInfos == null) return null;
		List<Border.BorderInfo> mItems = borderInfos.items;
		if (mItems != null) {
			int size = mItems.size();
			for (int i = 0; i < size; i++) {
				Border.BorderInfo info = mItems.get(i);
				String[] names = DzString.split(info.groupName, "/");
				if ((names == null) || (names.length != 2)) continue;
				String primary = names[0];
				String secondary = names[1];
				if (map.containsKey(primary)) {
					LinkedHashMap<String, List<Border.BorderInfo>> innerMap = map.get(primary);
					if (innerMap.containsKey(secondary)) {
						List<Border.BorderInfo> itemList = innerMap.get(secondary);
						itemList.add(info);
					} else {
						List<Border.BorderInfo> itemList = new ArrayList<Border.BorderInfo>();
						itemList.add(info);
						innerMap.put(secondary, itemList);
					}
				} else {
					LinkedHashMap<String, List<Border.BorderInfo>> innerMap = new LinkedHashMap<String, List<Border.BorderInfo>>();
					List<Border.BorderInfo> itemList = new ArrayList<Border.BorderInfo>();
					itemList.add(info);
					innerMap.put(secondary, itemList);
					map.put(primary, innerMap);
				}
			}
		}
		return map;
	}

	/**
	 * 获取边框的一级分类列表
	 */
	public static List<String> getBorderPrimaryGroupList() {
		// Keys come in first-seen order; the list is empty when no entry has a two-part group
		// name.
		LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>> map = getBorderMaps();
		List<String> list = new ArrayList<String>();
		if (map != null) {
			for (Map.Entry<String, LinkedHashMap<String, List<Border.BorderInfo>>> entry : map.entrySet()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	/**
	 * 获取边框的二级分类列表
	 */
	public static List<String> getBorderSecondaryGroupList(String primaryGroup) {
		List<String> list = new ArrayList<String>();
		// An empty or unknown primary name gives an empty list rather than null.
		if (DzString.isEmpty(primaryGroup)) return list;
		LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>> map = getBorderMaps();
		if (map == null) return list;
		if (!map.containsKey(primaryGroup)) return list;
		LinkedHashMap<String, List<Border.BorderInfo>> internalMap = map.get(primaryGroup);
		if (internalMap == null) return list;
		for (Map.Entry<String, List<Border.BorderInfo>> entry : internalMap.entrySet()) {
			list.add(entry.getKey());
		}
		return list;
	}

	/**
	 * 获取指定分类下的边框列表
	 */
	public static List<Border.BorderInfo> getBorderInfoList(String fullGroupName) {
		// The list returned comes from a freshly built tree, so changing it does not affect later
		// calls.
		List<Border.BorderInfo> infos = new ArrayList<Border.BorderInfo>();
		if (DzString.isEmpty(fullGroupName)) return infos;
		String[] names = DzString.split(fullGroupName, "/");
		// The name must split into two parts; "A" alone gives an empty list.
		if ((names == null) || (names.length != 2)) return infos;
		String primary = names[0];
		String secondary = names[1];
		LinkedHashMap<String, LinkedHashMap<String, List<Border.BorderInfo>>> map = getBorderMaps();
		if (map == null) return infos;
		if (!map.containsKey(primary)) return infos;
		LinkedHashMap<String, List<Border.BorderInfo>> internalMap = map.get(primary);
		if (internalMap == null) return infos;
		if (!internalMap.containsKey(secondary)) return infos;
		infos = internalMap.get(secondary);
		return infos;
	}

	/**
	 * Slashes are flattened so every file sits directly in sBorderPath, e.g. "svg/a.png" becomes
	 * sBorderPath + "svg_a.png_dtmp". The result is null for a null info or an empty downloadURL.
	 */
	public static String getBorderFile(Border.BorderInfo info) {
		if (info == null || TextUtils.isEmpty(info.downloadURL)) return null;
		return FilePathManager.sBorderPath + info.downloadURL.replace('/', '_') + "_dtmp";
	}

	public static Bitmap getBorderImage(Border.BorderInfo info) {
		// Reads only the local cache file and never starts a download.
		return DzBitmap.loadFile(getBorderFile(info));
	}

	public static Bitmap getBorderImage(Border.BorderInfo info, int width, int height, int option) {
		return DzBitmap.loadFile(getBorderFile(info), width, height, option);
	}

	// 以下为内部使用的函数
	protected static int setBorderInfos(String content) {
		// -1 for empty or unparsable content; otherwise the result of the list overload.
		if (TextUtils.isEmpty(content)) return -1;
		Border.BorderInfos imsInfos = Border.BorderInfos.parse(content, Border.BorderInfos.class);
		if (imsInfos == null) return -1;
		return setBorderInfos(imsInfos);
	}

	protected static int setBorderInfos(Border.BorderInfos infos) {
		// The result is -1 when nothing changed and nothing is pending, 0 when the list changed
		// and nothing is pending, and otherwise the number of pending downloads. Before stage 2 a
		// changed list returns 0.
		if (infos == null || infos.items == null) return -1;
		int ret = -1;
		boolean booChanged;
		synchronized (DzApplication.LOCK) {
			// Before init finishes, any list is accepted, so the cached list replaces the initial
			// empty one even when they compare equal.
			booChanged = sInitStage < 2 || infos.compareTo(sBorderInfos) != Base.CResult.Equal;
		}
		if (booChanged) {
			Map<String, Border.BorderInfo> mapNow = new HashMap<>();
			for (Border.BorderInfo info : infos.items) {
				mapNow.put(DzString.toKey(info.downloadURL), info);
			}
			synchronized (DzApplication.LOCK) {
				// Files of borders that no longer appear in the new list are deleted before the
				// maps are swapped.
				for (String key : sMapInfos.keySet()) {
					if (mapNow.containsKey(key)) continue;
					DzFile.delete(getBorderFile(sMapInfos.get(key)));
				}
				sBorderInfos = infos;
				sMapInfos = mapNow;
				sBorderInfos.fileVersion = FileVersion;
			}
			// The broadcast is sent after the lock is released.
			piBorderChanged.sendBroadcast(WhatBorderList, sBorderInfos);// 边框列表变化的通知
			ret = 0;// 边框列表发生变化，返回0
		}
		if (sInitStage >= 2) {
			if (ret == 0) saveBorderInfos();
			// This also runs when the list is unchanged, so interrupted downloads resume.
			int count = downloadBorders(true);// 边框列表变化，或者下载未完成，尝试下载文件
			if (count > 0) ret = count;
		}
		return ret;
	}

	/**
	 * Null when no download status exists. downloadBorders creates it, and onFinished clears it
	 * once nothing is waiting or in flight; it is read and written under DzApplication.LOCK.
	 */
	static DownloadStatus sDownloadStatus;

	/**
	 * waitingBorders holds queued entries and mapRequests holds the in-flight requests, both keyed
	 * by toKey(downloadURL). errorOccured limits the network-error toast to one per status object,
	 * and finishedCount counts moved files.
	 */
	static class DownloadStatus {
		final Map<String, Border.BorderInfo> waitingBorders = new HashMap<>();
		final Map<String, DownloadRequest> mapRequests = new HashMap<>();
		boolean errorOccured;
		int finishedCount;

		void triggerRequests() {
			// Both callers hold DzApplication.LOCK. For example, with 7 waiting, 3 start here and
			// each finished request starts the next through onFinished.
			while (!waitingBorders.isEmpty() && mapRequests.size() < 3) {
				final Border.BorderInfo info = DzArrays.first(waitingBorders.values());
				waitingBorders.remove(DzString.toKey(info.downloadURL));
				final String url = LoginManager.sCloudURL + File.separator + DzString.urlEncode(info.downloadURL);
				// The download goes to a temp name in sTempPath and is moved to the cache path
				// only after it finishes.
				final String fileName = DzApplication.getTempFileName(FilePathManager.sTempPath, DzFile.getExtName(getBorderFile(info)));
				DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, FilePathManager.sTempPath, fileName, false, false);
				RequestUtil.unifyRequestParams(downloadRequest);
				NoHttp.getDownloadQueueInstance().add(/*what*/1, downloadRequest, new DownloadListener() {
					@Override
					public void onDownloadError(int i, Exception e) {
						synchronized (DzApplication.LOCK) {
							if (!errorOccured) {
								errorOccured = true;
								DzToast.show(DzContext.getActiveContext(), R.string.file_download_net_error);
							}
							// onFinished takes the same lock again, which Java monitors allow for
							// the same thread.
							onFinished(info, false);
						}
					}

					@Override
					public void onStart(int i, boolean b, long l, Headers headers, long l1) {
					}

					@Override
					public void onProgress(int i, int i1, long l, long l1) {
					}

					@Override
					public void onFinish(int i, final String filename) {
						new WorkThread() {
							@Override
							public void loop() {
								// The old file is deleted before the move. Only if the border is
								// still listed is versionL set to version and a save scheduled,
								// and every fifth moved file broadcasts the list so views refresh
								// in batches.
								String name = getBorderFile(info);
								DzFile.delete(name);
								if (DzFile.move(filename, name)) {
									synchronized (DzApplication.LOCK) {
										String key = DzString.toKey(info.downloadURL);
										if (sMapInfos.containsKey(key)) {
											sBorderInfos.versionL = sBorderInfos.version;
											saveBorderInfos();
											if (++finishedCount % 5 == 0) {
												piBorderChanged.sendBroadcast(WhatBorderList, sBorderInfos);
											}
										}
									}
								} else {
									DzFile.delete(filename);
								}
							}
						}.start(4);
						// This is called before the worker has moved the file, so the next request
						// starts while the move is still running.
						onFinished(info, true);
					}

					@Override
					public void onCancel(int i) {
						onFinished(info, false);
					}
				});
				if (downloadRequest != null) {
					mapRequests.put(DzString.toKey(info.downloadURL), downloadRequest);
				}
			}
		}

		/**
		 * A border counts as pending while it is queued or in flight.
		 */
		boolean contains(Border.BorderInfo info) {
			String key = DzString.toKey(info.downloadURL);
			synchronized (DzApplication.LOCK) {
				return mapRequests.containsKey(key) || waitingBorders.containsKey(key);
			}
		}

		/**
		 * Frees a slot and starts the next queued border. When both maps are empty it clears
		 * sDownloadStatus, so the next batch gets a fresh error flag and count.
		 */
		void onFinished(Border.BorderInfo info, boolean succeed) {
			synchronized (DzApplication.LOCK) {
				mapRequests.remove(DzString.toKey(info.downloadURL));
				triggerRequests();
				if (mapRequests.isEmpty() && waitingBorders.isEmpty()) {
					sDownloadStatus = null;
				}
			}
		}
	}

	protected static int downloadBorders(boolean force) {
		// Without force, nothing is queued unless Wi-Fi is active, and the method returns 0.
		if (!force && !DzNetUtil.isActiveWifi(DzContext.getApplicationContext())) {
			return 0;
		}
		synchronized (DzApplication.LOCK) {
			if (sDownloadStatus == null) {
				sDownloadStatus = new DownloadStatus();
			}
			for (Border.BorderInfo info : sBorderInfos.items) {
				// Borders already queued or downloading are skipped, so repeated calls do not
				// request the same file twice; a finished download is the file at its place.
				if (sDownloadStatus.contains(info) || DzFile.exists(getBorderFile(info))) continue;
				String key = DzString.toKey(info.downloadURL);
				sDownloadStatus.waitingBorders.put(key, info);
			}
			sDownloadStatus.triggerRequests();
			// For example, 5 missing files give 3 in flight plus 2 waiting, which returns 5.
			return sDownloadStatus.mapRequests.size() + sDownloadStatus.waitingBorders.size();
		}
	}

	protected static void waitReady() {
		// Polls every 50 ms. An exception from sleep, such as an interrupt, ends the wait even if
		// the stage is not yet 2.
		while (sInitStage != 2) {
			try {
				Thread.sleep(50);
			} catch (Throwable ex) {
				break;
			}
		}
	}

	protected static Runnable sAutoSaveRunnable = null;

	protected static void saveBorderInfos() {
		synchronized (DzApplication.LOCK) {
			// While a save is pending, further calls do nothing. The runnable runs 100 ms later on
			// the main handler and serialises the list as it is then, so several changes lead to
			// one write.
			if (sAutoSaveRunnable == null) {
				sAutoSaveRunnable = new Runnable() {
					@Override
					public void run() {
						String s;
						synchronized (DzApplication.LOCK) {
							s = sBorderInfos.toString();
							// Cleared under the lock, so any change after this point schedules a
							// new save.
							sAutoSaveRunnable = null;
						}
						// The file name takes the language stored in the list itself.
						String language = sBorderInfos.language;
						DzFile.saveString(FilePathManager.sBorderPath + fnBorders_startName + language + fnBorders_endExt, s);
					}
				};
				DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
			}
		}
	}

}

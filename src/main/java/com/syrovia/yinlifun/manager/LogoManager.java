/*
 * Keeps the logo list in memory and on disk, keeps it in step with a cloud API, and downloads each
 * logo's image file. init loads the saved list on a background task, or unpacks the bundled zip
 * when the list is absent or older than FileVersion, then sets sInitStage to 2 and checks the
 * server version. checkLogoVersion, refreshLogoInfos and getLogoInfos block in waitReady until
 * that stage. setLogoInfos merges a new list with the local download state, deletes files of
 * dropped logos, notifies listeners, schedules a save and queues downloads, which DownloadStatus
 * runs at most three at a time. Shared state is read and swapped under DzApplication.lock.
 */
package com.syrovia.yinlifun.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.AssetUtils;
import com.syrovia.common.ChangeNotifier;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.FileUtils;
import com.syrovia.common.LoopTask;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ToastUtils;
import com.syrovia.net.NetworkUtils;
import com.syrovia.net.RequestUtils;
import com.syrovia.editor.label.manager.PathConfig;
import com.syrovia.view.ContextHolder;
import com.syrovia.view.MainHandler;
import com.syrovia.view.ResourceUtils;
import com.syrovia.yinlifun.model.ApiResult;
import com.syrovia.yinlifun.model.Base;
import com.syrovia.yinlifun.model.Logo;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 云标签Logo管理器
 */
public class LogoManager {
    public static final Logger Log = Logger.forTag("LogoManager");

    public static final String sWebAPI = StringUtils.normalize(ResourceUtils.getString(R.string.webapi_logo_type, StringUtils.normalize("Label")));
    public static final String fnLogos = "Logos.bin";
    /**
     * A saved list whose fileVersion compares below this value is discarded, and the data
     * directory is rebuilt from the bundled zip.
     */
    public static final String FileVersion = "1.3";
    /**
     * Change code passed to piLogoChanged listeners whenever the list or its download state
     * changes.
     */
    public static final int WhatLogoList = 1;

    public static final ChangeNotifier piLogoChanged = new ChangeNotifier();

    /**
     * Moves from 0 (not started) to 1 (loading) to 2 (ready); waitReady spins until it reaches 2,
     * and setLogoInfos uses it to choose between the merge path and the load-time path.
     */
    protected static volatile int sInitStage = 0;

    protected static Logo.LogoInfos sLogoInfos = new Logo.LogoInfos();
    /**
     * Mirrors sLogoInfos.items, keyed by urlKey of downloadURL; it carries logoVersionL across
     * refreshes and finds the files of removed logos.
     */
    protected static Map<String, Logo.LogoInfo> sMapInfos = new HashMap<>();
    /**
     * Non-null while a debounced save is posted, so repeated saveLogoInfos calls post only one
     * write.
     */
    protected static Runnable sAutoSaveRunnable;
    /**
     * Null when no download batch is active; downloadLogos creates it and onFinished clears it
     * once both of its maps are empty.
     */
    static DownloadStatus sDownloadStatus;

    public static void init(final Context context) {
        sInitStage = 1;
        new LoopTask() {

            @Override
            public void loop() {
                String sourceFile = PathConfig.dataDir + fnLogos;
                String inf = FileUtils.readText(sourceFile);
                Logo.LogoInfos li = null;

                // An empty or unreadable saved file leaves li null, which forces the rebuild
                // below.
                if (!TextUtils.isEmpty(inf)) {
                    li = Logo.LogoInfos.parse(inf, Logo.LogoInfos.class);

                    if (li != null && StringUtils.compareVersion(li.fileVersion, FileVersion) < 0) {
                        li = null;
                    }
                }

                if (li == null) {
                    Log.d("LogoManager.init() clone start ...");
                    // A rebuild keeps no record of earlier downloads, so everything matching the
                    // pattern in the data directory is deleted first.
                    FileUtils.deleteFiles(PathConfig.dataDir, "*.*");

                    String f = PathConfig.dataDir + "Logos.zip";

                    if (AssetUtils.copyAsset(context, "Logos.zip", f) != null) {
                        FileUtils.unzip(f, PathConfig.dataDir, "GBK");
                        FileUtils.delete(f);
                    }

                    Log.d("LogoManager.init() clone finished.");

                    // The bundled zip is expected to unpack fnLogos; if it still cannot be parsed,
                    // an empty list is used.
                    li = Logo.LogoInfos.parse(FileUtils.readText(sourceFile), Logo.LogoInfos.class);

                    if (li == null) {
                        li = new Logo.LogoInfos();
                    } else if (!StringUtils.isSameVersion(li.fileVersion, FileVersion)) {
                        // The debounced save writes whatever sLogoInfos holds when it runs, not
                        // this local li.
                        li.fileVersion = FileVersion;
                        saveLogoInfos();
                    }
                } else {
                    // A logo recorded as downloaded whose file is gone is marked not downloaded,
                    // and the list-level versionL is cleared because the set is no longer
                    // complete.
                    for (Logo.LogoInfo logo : li.items) {
                        if (!TextUtils.isEmpty(logo.logoVersionL)) {
                            String f = getLogoFile(logo);

                            if (!FileUtils.exists(f)) {
                                logo.logoVersionL = null;
                                li.versionL = null;
                            }
                        }
                    }
                }

                // sInitStage is still 1 here, so setLogoInfos only checks files; it neither saves
                // nor queues downloads.
                setLogoInfos(li);
                // Must come after setLogoInfos so that waitReady callers never see the empty
                // initial list.
                sInitStage = 2;

                checkLogoVersion(true);
            }
        }.start(4);
    }

    public static void fini() {
        synchronized (DzApplication.lock) {
            if (sAutoSaveRunnable != null) {
                // Runs the pending save synchronously so the list is written before shutdown.
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }

    public static void checkLogoVersion() {
        checkLogoVersion(false);
    }

    /**
     * If the server version differs from the local one, the whole list is refetched; otherwise
     * only missing downloads are queued. With auto true, failures show nothing and downloads are
     * skipped when there is no network.
     */
    public static void checkLogoVersion(final boolean auto) {
        // Blocks the calling thread in 50 ms steps until init has finished loading.
        waitReady();

        Map<String, Object> args = new HashMap<>();
        args.put("loginID", sWebAPI);

        if (GlobalManager.sWebApiLanguage) {
            args.put("language", DzApplication.getLocaleInfo().language);
        }

        ApiResult.request(LoginManager.sCloudURL + "/api/version/logo", args, RequestMethod.GET, ApiResult.Version.class, new ApiResult.Listener<ApiResult.Version>() {

            @Override
            public void onSucceed(ApiResult.Version v) {
                super.onSucceed(v);
                boolean b = true;

                synchronized (DzApplication.lock) {
                    // Read under the lock because setLogoInfos replaces sLogoInfos from other
                    // threads.
                    b = !TextUtils.equals(sLogoInfos.version, v.version);
                }

                if (b) {
                    // 后台刷新版本号
                    refreshLogoInfos();
                } else {
                    // 版本相同，则不刷新，直接检查
                    downloadLogos(!auto);
                }
            }

            @Override
            public void onFailed(ApiResult r) {
                if (!auto) {
                    super.onFailed(r);
                }
            }
        });
    }

    /**
     * The toast reflects setLogoInfos' result: a positive count of pending downloads, 0 when the
     * list changed with nothing to download, and -1 when it was unchanged or invalid.
     */
    public static void refreshLogoInfos() {
        ToastUtils.show(ResourceUtils.getString(R.string.logo_refresh_now));
        waitReady();

        Map<String, Object> args = new HashMap<>();
        args.put("loginID", sWebAPI);

        if (GlobalManager.sWebApiLanguage) {
            args.put("language", DzApplication.getLocaleInfo().language);
        }

        ApiResult.request(LoginManager.sCloudURL + "/api/logo", args, RequestMethod.GET, Logo.LogoInfos.class, new ApiResult.Listener<Logo.LogoInfos>() {

            @Override
            public void onSucceed(Logo.LogoInfos li) {
                super.onSucceed(li);
                int r = setLogoInfos(li);

                if (r > 0) {
                    ToastUtils.show(ResourceUtils.getString(R.string.logo_refresh_count, r));
                } else if (r == 0) {
                    ToastUtils.show(ResourceUtils.getString(R.string.logo_refresh_over));
                } else {
                    ToastUtils.show(ResourceUtils.getString(R.string.logo_refresh_none));
                }
            }

            @Override
            public void onFailed(ApiResult r) {
                super.onFailed(r);
            }
        });
    }

    /**
     * Returns the shared instance, not a copy; refreshes replace it, but finished downloads still
     * update logoVersionL on its items.
     */
    public static Logo.LogoInfos getLogoInfos() {
        waitReady();

        synchronized (DzApplication.lock) {
            return sLogoInfos;
        }
    }

    public static boolean isLogoReady(Logo.LogoInfo logo) {
        // Ready means some local version is recorded, not that it matches logoVersion.
        return logo != null && !TextUtils.isEmpty(logo.logoVersionL);
    }

    public static String getLogoFile(Logo.LogoInfo logo) {
        // The file name comes from the download URL with slashes replaced; for example "img/a.png"
        // becomes dataDir + "img_a.png_dtmp". Returns null for a null logo or an empty URL.
        return (logo == null || TextUtils.isEmpty(logo.downloadURL)) ? null : PathConfig.dataDir + logo.downloadURL.replace('/', '_') + "_dtmp";
    }

    public static Bitmap getLogoImage(Logo.LogoInfo logo) {
        return DzBitmap.fromFile(getLogoFile(logo));
    }

    /**
     * Returns -1 for empty text or text that does not parse.
     */
    protected static int setLogoInfos(String inf) {
        if (TextUtils.isEmpty(inf)) return -1;

        Logo.LogoInfos li = Logo.LogoInfos.parse(inf, Logo.LogoInfos.class);
        if (li == null) return -1;

        return setLogoInfos(li);
    }

    /**
     * Returns -1 for a null or unchanged list with nothing to download, 0 for a changed list, or,
     * once ready, the positive count of queued and running downloads.
     */
    protected static int setLogoInfos(Logo.LogoInfos li) {
        if (li == null || li.items == null) return -1;
        boolean b = true;

        synchronized (DzApplication.lock) {
            if (sInitStage >= 2) {
                // Once ready, an equal list skips the merge, swap, notify and save.
                b = li.compareTo(sLogoInfos) != Base.CResult.Equal;

                if (b) {
                    // Local download markers come from the previous entries with the same urlKey;
                    // logos new to the list start undownloaded.
                    li.versionL = sLogoInfos.versionL;

                    for (Logo.LogoInfo logo : li.items) {
                        String k = StringUtils.urlKey(logo.downloadURL);

                        if (sMapInfos.containsKey(k)) {
                            logo.logoVersionL = sMapInfos.get(k).logoVersionL;

                            if (isLogoReady(logo)) {
                                String f = getLogoFile(logo);

                                if (!FileUtils.exists(f)) {
                                    logo.logoVersionL = null;
                                    li.versionL = null;
                                }
                            }
                        } else {
                            logo.logoVersionL = null;
                        }
                    }
                }
            } else {
                // At load time there is no previous list, so only file existence is checked.
                for (Logo.LogoInfo logo : li.items) {
                    String f = getLogoFile(logo);

                    if (!FileUtils.exists(f)) {
                        logo.logoVersionL = null;
                        li.versionL = null;
                    }
                }
            }
        }

        if (b) {
            // Built outside the lock; only the swap below needs it.
            Map<String, Logo.LogoInfo> m = new HashMap<>();

            for (Logo.LogoInfo logo : li.items) {
                String k = StringUtils.urlKey(logo.downloadURL);
                m.put(k, logo);
            }

            synchronized (DzApplication.lock) {
                // Files of logos missing from the new list are deleted, matched by urlKey.
                for (String k : sMapInfos.keySet()) {
                    if (!m.containsKey(k)) {
                        Logo.LogoInfo logo = sMapInfos.get(k);
                        String f = getLogoFile(logo);
                        FileUtils.delete(f);
                    }
                }

                sLogoInfos = li;
                sMapInfos = m;
                li.fileVersion = FileVersion;
            }

            piLogoChanged.notifyChanged(WhatLogoList, sLogoInfos);
        }

        // During init, the save and downloads are left to the later checkLogoVersion call.
        if (sInitStage >= 2) {
            if (b) {
                saveLogoInfos();
            }

            // force skips the network check. An unchanged list with two logos still missing
            // returns 2 rather than -1.
            int r = downloadLogos(true);
            if (r > 0) return r;
        }

        return b ? 0 : -1;
    }

    /**
     * Queues each logo whose logoVersionL differs from logoVersion and is not already waiting or
     * running. Returns the running count plus the waiting count, or 0 when not forced and offline.
     */
    protected static int downloadLogos(boolean force) {
        if (!force && !NetworkUtils.isNetworkAvailable(ContextHolder.getContext())) return 0;

        synchronized (DzApplication.lock) {
            if (sDownloadStatus == null) {
                sDownloadStatus = new DownloadStatus();
            }

            for (Logo.LogoInfo logo : sLogoInfos.items) {
                // TextUtils.equals treats two nulls as equal.
                boolean b = TextUtils.equals(logo.logoVersionL, logo.logoVersion);

                if (!b && !sDownloadStatus.contains(logo)) {
                    String k = StringUtils.urlKey(logo.downloadURL);
                    sDownloadStatus.waitingLogos.put(k, logo);
                }
            }

            sDownloadStatus.triggerRequests();
            return sDownloadStatus.mapRequests.size() + sDownloadStatus.waitingLogos.size();
        }
    }

    protected static void waitReady() {
        // Leaves only at stage 2 or when the sleep throws, for example on interrupt.
        while (sInitStage != 2) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
                break;
            }
        }
    }

    protected static void saveLogoInfos() {
        synchronized (DzApplication.lock) {
            if (sAutoSaveRunnable == null) {
                // Calls within the 100 ms delay collapse into one write of the latest state; the
                // runnable clears itself before writing, so a call made during the write posts
                // another save.
                sAutoSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        String s;

                        synchronized (DzApplication.lock) {
                            // Serialized under the lock, while the file write happens outside it.
                            s = sLogoInfos.toString();
                            sAutoSaveRunnable = null;
                        }

                        FileUtils.writeText(PathConfig.dataDir + fnLogos, s);
                    }
                };

                MainHandler.get().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * Tracks one download batch: waiting and active requests keyed by urlKey, with at most three
     * active. finishedCount throttles notifications, and errorOccured limits the network-error
     * toast to one per batch.
     */
    static class DownloadStatus {
        final Map<String, DownloadRequest> mapRequests = new HashMap<>();
        final Map<String, Logo.LogoInfo> waitingLogos = new HashMap<>();
        int finishedCount;
        boolean errorOccured;

        void triggerRequests() {
            while (!waitingLogos.isEmpty() && mapRequests.size() < 3) {
                // Takes any waiting logo; HashMap values have no defined order.
                final Logo.LogoInfo logo = DzArrays.first(waitingLogos.values());
                String k = StringUtils.urlKey(logo.downloadURL);
                waitingLogos.remove(k);

                String url = LoginManager.sCloudURL + "/" + StringUtils.urlPath(logo.downloadURL);
                String logoFile = getLogoFile(logo);
                // Downloads to a name in downloadDir; the file is moved into the data directory
                // once finished.
                String downFile = DzApplication.makeFileName(PathConfig.downloadDir, FileUtils.baseName(logoFile));

                DownloadRequest r = NoHttp.createDownloadRequest(url, PathConfig.downloadDir, downFile, false, false);
                RequestUtils.configure(r);

                Log.d("LogoManager.downloadLogo(" + logo.downloadURL + ") start ...");

                NoHttp.getDownloadQueueInstance().add(1, r, new DownloadListener() {

                    @Override
                    public void onDownloadError(int what, Exception e) {
                        synchronized (DzApplication.lock) {
                            if (!errorOccured) {
                                errorOccured = true;
                                ToastUtils.show(ContextHolder.getCurrentContext(), R.string.file_download_net_error);
                            }

                            onFinished(logo, false);
                        }
                    }

                    @Override
                    public void onFinish(int what, String filePath) {
                        // The move runs on a background task, while onFinished frees the slot
                        // right away without waiting for it.
                        new LoopTask() {

                            @Override
                            public void loop() {
                                String logoFile = getLogoFile(logo);
                                FileUtils.delete(logoFile);

                                if (FileUtils.moveFile(filePath, logoFile)) {
                                    synchronized (DzApplication.lock) {
                                        String k = StringUtils.urlKey(logo.downloadURL);

                                        // The version is recorded only if the logo is still in the
                                        // current list; after a refresh has dropped it, the moved
                                        // file stays but is not tracked.
                                        if (sMapInfos.containsKey(k)) {
                                            sMapInfos.get(k).logoVersionL = logo.logoVersion;

                                            boolean b = true;
                                            // When every item matches its server version, the list
                                            // is marked complete by copying version into versionL.
                                            for (Logo.LogoInfo logo : sLogoInfos.items) {
                                                if (!TextUtils.equals(logo.logoVersionL, logo.logoVersion)) {
                                                    b = false;
                                                    break;
                                                }
                                            }

                                            if (b) {
                                                sLogoInfos.versionL = sLogoInfos.version;
                                                ToastUtils.show(ResourceUtils.getString(R.string.logo_refresh_over));
                                            }

                                            saveLogoInfos();

                                            // Notifies on every fifth move or on completion; with
                                            // 12 downloads that is after 5, 10 and 12.
                                            if (++finishedCount % 5 == 0 || b) {
                                                piLogoChanged.notifyChanged(WhatLogoList, sLogoInfos);
                                            }
                                        }
                                    }
                                } else {
                                    FileUtils.delete(filePath);
                                }
                            }
                        }.start(4);

                        onFinished(logo, true);
                    }

                    @Override
                    public void onProgress(int what, int progress, long fileCount, long speed) {
                    }

                    @Override
                    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                    }

                    @Override
                    public void onCancel(int what) {
                        onFinished(logo, false);
                    }
                });

                if (r != null) {
                    String k2 = StringUtils.urlKey(logo.downloadURL);
                    // Registered as active so that contains and the three-slot limit count it.
                    mapRequests.put(k2, r);
                }
            }
        }

        boolean contains(Logo.LogoInfo logo) {
            String k = StringUtils.urlKey(logo.downloadURL);

            synchronized (DzApplication.lock) {
                return mapRequests.containsKey(k) || waitingLogos.containsKey(k);
            }
        }

        /**
         * Frees the slot, starts the next waiting logo, and drops the batch when idle so that a
         * later batch starts with fresh counters and error flag.
         */
        void onFinished(Logo.LogoInfo logo, boolean success) {
            synchronized (DzApplication.lock) {
                String k = StringUtils.urlKey(logo.downloadURL);
                mapRequests.remove(k);
                triggerRequests();

                if (mapRequests.isEmpty() && waitingLogos.isEmpty()) {
                    sDownloadStatus = null;
                }
            }
        }
    }
}

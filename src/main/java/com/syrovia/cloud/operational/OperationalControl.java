/*
 * Keeps a version number per URL in a map, stored in Version.bin under the base path, so callers
 * can tell whether content at a URL is newer than last seen. init loads the file once into the
 * map. checkVersion compares an incoming version, stores the higher one and tells a callback.
 * removeVersion drops an entry. Each change schedules one deferred save on the main handler
 * through a static runnable guarded by DzApplication.LOCK, and fini runs any pending save at once.
 */
package com.syrovia.cloud.operational;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.common.ProcessIntent;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OperationalControl {

    /**
     * Non-null only between scheduling a save and running it, so several changes within the delay
     * collapse into one write.
     */
    protected static Runnable sAutoSaveRunnable;

    public static String dataPath = DzResource.getString(R.string.DzCommon_app_path);
    public static String basePath = FilePathManager.sBasePath;

    public final ProcessIntent piLabelChanged = new ProcessIntent();

    /**
     * Shared instance. init must run before checkVersion, or every URL starts from version 0.
     */
    public static OperationalControl sOpControl = new OperationalControl();

    public static void init() {
        sOpControl.loadCache();
    }

    /**
     * Runs the pending save on the calling thread instead of waiting for the delay. Holding the
     * lock keeps onVersionChange from scheduling another save meanwhile.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            if (null != sAutoSaveRunnable) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }


    /**
     * 是否需要更新操作
     */
    public static abstract class OnOperationalNeedUpdateCallback {
        public void onUpdate() {
        }

        public void onNoUpdate() {
        }
    }

    private final String versionControl = "Version.bin";
    private final String operationalSeparator = ";";
    private final String versionSeparator = "=";
    private Map<String, Integer> versionMap = new HashMap<>();

    /**
     * The file holds entries separated by ";", each "url=version". For example "a=3;b=5;" loads
     * a→3 and b→5. Entries without "=" are skipped, and a version that DzInteger.parse cannot read
     * falls back to its default of 0.
     */
    private void loadCache() {
        String file = DzFile.getSafePath(FilePathManager.sBasePath) + versionControl;
        if (DzFile.exists(file)) {
            String content = DzFile.loadString(file);
            if (!DzString.isEmpty(content)) {
                String[] arrays = new String[0];
                if (content != null) {
                    arrays = content.split(operationalSeparator);
                }
                if (DzArrays.size(arrays) > 0) {
                    for (int i = 0, length = arrays.length; i < length; i++) {
                        String[] itemString = arrays[i].split(versionSeparator);
                        String key = itemString[0];
                        if (itemString.length > 1) {
                            int version = DzInteger.parse(itemString[1], 0);
                            versionMap.put(key, version);
                        }
                    }
                }
            }
        }
    }

    /**
     * A URL with no cached entry counts as version 0, so any positive version reports onUpdate the
     * first time. Example: cached 2 and incoming 3 calls onUpdate, stores 3 and schedules a save.
     * Incoming 2 or lower calls onNoUpdate and changes nothing.
     */
    public void checkVersion(String url, int version, OnOperationalNeedUpdateCallback callback) {
        Integer temp = null;
        if (!DzArrays.isEmpty(versionMap)) {
             temp = versionMap.get(url);
        }
        int cacheVersion = temp != null ? temp.intValue() : 0;
        if (cacheVersion < version) {
            if (null != callback)
                callback.onUpdate();
            // The callback runs before the new version is stored and before the save is scheduled.
            versionMap.put(url, version);
            onVersionChange();
        } else {
            if (null != callback)
                callback.onNoUpdate();
        }
    }

    public void removeVersion(String url) {
        if (!DzArrays.isEmpty(versionMap)) {
            boolean containKey = versionMap.containsKey(url);
            if (containKey) {
                versionMap.remove(url);
                onVersionChange();
            }
        }
    }

    private void onVersionChange() {


        synchronized (DzApplication.LOCK) {
            // 自动保存不是实时的，延迟100毫秒执行！
            if (null == sAutoSaveRunnable) {
                // The map is turned into "key=version;" text under the lock, then written outside
                // it. When the map is empty, data stays empty and the file is left as it was.
                sAutoSaveRunnable = () -> {
                    String data = "";
                    synchronized (DzApplication.LOCK) {
                        sAutoSaveRunnable = null;
                        if (!DzArrays.isEmpty(versionMap)) {
                            Set<String> keys = versionMap.keySet();
                            StringBuilder sb = new StringBuilder("");
                            for (String key : keys) {
                                Integer itemVersion = versionMap.get(key);
                                sb.append(key).append(versionSeparator).append(itemVersion).append(operationalSeparator);
                            }
                            data = sb.toString();
                        }
                    }
                    if (!DzString.isEmpty(data)) {
                        String filePath = basePath;
                        String file = DzFile.getSafePath(filePath) + versionControl;
                        DzFile.saveString(file, data); // 保存！
                    }
                };

                // The 100 ms delay batches changes that happen in quick succession; only the first
                // change in that window creates the runnable.
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }


}

/*
 * Loads a table from the bundled Ribbons.json asset that maps each ribbon number to its list of
 * color entries, and serves lookups from it. init builds the new map in a local variable and only
 * then swaps it into the shared static map under that map's lock. Lookups take the same lock, so
 * they never see a half-filled table. onHelloChanged just reruns init.
 */
package com.syrovia.cloud.ribbon;

import com.syrovia.cloud.Base;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 色带编号与颜色带的对应表，随应用发布在 assets/Ribbons.json 中。
 */
public class RibbonManager {
    public static final DzLog Log = DzLog.getLog("RibbonManager");
    public static final String fnRibbons = "Ribbons.json";

    protected static final Map<Integer, List<Ribbon.ColorInfo>> sRibbons = new HashMap<>();

    public static void init() {
        Map<Integer, List<Ribbon.ColorInfo>> ribbons = new HashMap<>();
        try (InputStream in = DzApplication.getContext().getAssets().open(fnRibbons)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole asset into memory before decoding it as UTF-8 text.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            Ribbon.RibbonInfos infos = Base.parse(new String(out.toByteArray(), StandardCharsets.UTF_8), Ribbon.RibbonInfos.class);
            if (infos != null && infos.items != null) {
                for (Ribbon.RibbonInfo info : infos.items) {
                    // If a ribbon number appears twice, the later entry's colors replace the
                    // earlier ones.
                    ribbons.put(info.no, info.colors);
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a missing asset or bad JSON, is only logged. The table is still
            // replaced with whatever was collected, which may be empty.
            Log.w("", "load %s failed for %s", fnRibbons, e.toString());
        }
        synchronized (sRibbons) {
            sRibbons.clear();
            sRibbons.putAll(ribbons);
        }
    }

    /**
     * 云端的版本信息改变后重新加载色带信息。
     */
    public static void onHelloChanged() {
        init();
    }

    /**
     * 色带编号对应的颜色带，没有时为null。
     */
    public static List<Ribbon.ColorInfo> getColorInfosWidthNo(int ribbonColor) {
        synchronized (sRibbons) {
            return sRibbons.get(ribbonColor);
        }
    }
}

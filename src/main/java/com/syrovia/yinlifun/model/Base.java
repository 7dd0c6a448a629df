/*
 * Root of the model classes. It turns objects into JSON with fastjson and flattens @JSONField
 * fields into string maps for request parameters. Its parse helpers log errors and return null
 * instead of throwing. CResult and CBase describe how two versions of an item differ, and union
 * combines several such results into one for a whole list.
 */
package com.syrovia.yinlifun.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Base implements Cloneable {

    /**
     * The copy is shallow, so object fields are shared with the original; the Login status classes
     * copy their loginResult again for this reason. If super.clone() fails, null is returned.
     */
    @Override
    public Base clone() {
        Base clone = null;
        try {
            clone = (Base) super.clone();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return clone;
    }

    @Override
    public String toString() {
        // Default text is pretty-printed JSON of the object.
        return toString(true);
    }

    public String toString(boolean prettyFormat) {
        return JSON.toJSONString(this, prettyFormat);
    }

    public void fieldsToMap(Map<String, String> map) {
        fieldsToMap(this, map);
    }

    /**
     * Starts at the runtime class and walks up to, but not including, Base, so a subclass's own
     * fields are read before those it inherits. Null values are skipped. Every other value becomes
     * its toString(), so a boolean false is sent as "false". A nested Base value is sent as its
     * JSON text, unless its class overrides toString.
     */
    public static void fieldsToMap(Object obj, Map<String, String> map) {
        if (obj == null) {
            return;
        }
        for (Class<?> clazz = obj.getClass(); clazz != null && clazz != Base.class && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                JSONField annotation = f.getAnnotation(JSONField.class);
                // Only fields are scanned, so annotated getters such as isSuccessLogin are never
                // added. A field marked serialize = false is left out too.
                if (annotation != null && annotation.serialize()) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(obj);
                        if (v != null) {
                            map.put(f.getName(), v.toString());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Gives null for malformed text instead of throwing.
     */
    public static JSONObject parse(String s) {
        try {
            return JSON.parseObject(s);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives null when the text fails to parse, when it parses to null, or when the subclass's
     * parse() hook rejects the result.
     */
    public static <T extends Base> T parse(String s, Class<T> clazz) {
        try {
            T t = JSON.parseObject(s, clazz);
            if (t == null) {
                return null;
            }
            if (!t.parse()) {
                return null;
            }
            return t;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A hook that runs after fastjson fills the fields. A subclass can override it to check or
     * finish the object; returning false makes parse(String, Class) return null.
     */
    protected boolean parse() {
        return true;
    }

    /**
     * The result of comparing an item with its earlier version. VersionChanged means only version
     * fields differ, ContentChanged means other compared fields differ, and BothChanged means both
     * differ or the two items can't be matched.
     */
    public enum CResult {
        Equal,
        VersionChanged,
        ContentChanged,
        BothChanged,
    }

    public static abstract class CBase extends Base {
        public abstract CResult compareTo(CBase another);

        /**
         * Merges two results so neither kind of change is lost. Equal yields the other result, and
         * BothChanged absorbs everything. VersionChanged with ContentChanged gives BothChanged,
         * and VersionChanged with Equal gives VersionChanged.
         */
        public static CResult union(CResult result1, CResult result2) {
            switch (result1) {
                default:
                case Equal:
                    return result2;
                case BothChanged:
                    return CResult.BothChanged;
                case VersionChanged:
                    switch (result2) {
                        case ContentChanged:
                        case BothChanged:
                            return CResult.BothChanged;
                        default:
                            return CResult.VersionChanged;
                    }
                case ContentChanged:
                    switch (result2) {
                        case VersionChanged:
                        case BothChanged:
                            return CResult.BothChanged;
                        default:
                            return CResult.ContentChanged;
                    }
            }
        }

        /**
         * flag1 is the content change and flag2 is the version change. For example, (true, false)
         * gives ContentChanged.
         */
        public static CResult union(boolean flag1, boolean flag2) {
            if (flag1) {
                return flag2 ? CResult.BothChanged : CResult.ContentChanged;
            } else {
                return flag2 ? CResult.VersionChanged : CResult.Equal;
            }
        }
    }
}

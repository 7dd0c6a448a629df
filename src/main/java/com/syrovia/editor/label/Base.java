/*
 * Provides a common base for label data objects: shallow cloning, JSON text through fastjson,
 * copying annotated fields into a string map, and parsing JSON into a subclass with a post-parse
 * check. The static parse(String, Class) lets fastjson build the object and then calls the
 * instance parse() hook that subclasses override; a false result from that hook makes the caller
 * receive null. Every failure is printed and turned into a null result rather than thrown. The
 * nested CBase adds change comparison, whose CResult values can be merged with union.
 */
package com.syrovia.editor.label;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Base：基类
 */
public abstract class Base implements Cloneable {
    /**
     * 获取该对象的一份拷贝。
     */
    @Override
    public Base clone() {
        // Object.clone makes a shallow field-by-field copy, so referenced objects such as lists
        // are shared by the original and the copy. Because Base implements Cloneable the call does
        // not raise CloneNotSupportedException here; anything thrown is printed and null is
        // returned.
        try {
            return (Base) super.clone();
        } catch (Throwable e) { // 这个是不可能出现的异常
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取该对象字符串表示（包括属性名）。
     */
    @Override
    public String toString() {
        // Pretty-printed JSON of the object's serializable properties; toString(false) gives the
        // compact single-line form.
        return JSON.toJSONString(this, true);
    }

    /**
     * 获取该对象字符串表示（包括属性名）。
     *
     * @param format 格式化文件
     */
    public String toString(boolean format) {
        return JSON.toJSONString(this, format);
    }

    /**
     * 获取该对象所有的属性到映射表中。
     *
     * @param map 映射表
     */
    public void fieldsToMap(Map<String, String> map) {
        fieldsToMap(this, map);
    }

    /**
     * 获取指定对象所有的属性到映射表中。
     *
     * @param object 对象
     * @param map    映射表
     */
    public static Map<String, String> fieldsToMap(Object object, Map<String, String> map) {// 没有对象时不处理
        // A null object leaves the map untouched and returns it as passed, which may itself be
        // null.
        if (object == null) return map;
        // 创建新的映射表
        if (map == null) map = new HashMap<>();

        // 获取该类所有声明的属性（包括私有的）
        Class<?> findClass = object.getClass();
        // Walks from the runtime class up through its superclasses and stops before Base and
        // Object, so fields declared in those two are never collected. Subclass fields are read
        // first, so a same-named annotated field in a superclass is read later and its non-null
        // value overwrites the entry.
        for (; findClass != null && findClass != Object.class && findClass != Base.class; findClass = findClass.getSuperclass())
            for (Field f : findClass.getDeclaredFields()) {
                if (f == null) continue;
                // 没有JSONField注解的不计
                JSONField jsonField = f.getAnnotation(JSONField.class);
                // Only fields carrying a fastjson JSONField annotation with serialize enabled are
                // taken; fields without the annotation are skipped.
                if (jsonField == null) continue;
                // 只返回要序列化输出的属性字段
                if (!jsonField.serialize()) continue;

                // 获取属性值
                try {
                    // setAccessible lets private fields be read. A failure on one field is printed
                    // and the loop goes on with the next, so the map may be partial; null values
                    // are left out and others are stored through toString, e.g. an Integer 5
                    // becomes "5".
                    f.setAccessible(true);
                    Object fieldObj = f.get(object);
                    // 未设置值的不计
                    if (fieldObj == null) continue;
                    // 获取字符串格式
                    String value = fieldObj.toString();
                    // 加入映射表
                    map.put(f.getName(), value);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        return map;
    }

    /**
     * 解析JSON字符串中的对象。
     *
     * @param s     JSON格式字符串。必须是{}
     * @param clazz 派生类型
     *
     * @return 对象
     */
    public static <T extends Base> T parse(String s, Class<T> clazz) {
        try {
            // fastjson builds the subclass instance, then the subclass parse() hook checks or
            // completes it; a false hook result, a null object or any exception all give null.
            T ret = JSON.parseObject(s, clazz);
            if (ret == null) return null;
            if (ret.parse()) return ret;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析JSON字符串。
     *
     * @param s JSON字符串
     *
     * @return 对象
     */
    public static JSONObject parse(String s) {
        try {
            // Returns the generic JSONObject; text that fastjson cannot parse gives null after the
            // stack trace is printed.
            return JSON.parseObject(s);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析当前对象（在子类中实现）。
     *
     * @return false表示解析不正确，返回null
     */
    protected boolean parse() {
        // The default hook accepts every parsed object.
        return true;
    }

    /**
     * Outcome of a comparison, with version and content changes tracked separately and BothChanged
     * meaning both.
     */
    public enum CResult {Equal, VersionChanged, ContentChanged, BothChanged}

    /**
     * CBase：可比较对象基类，可判断两个对象是否改变（内容改变）
     */
    public static abstract class CBase extends Base {
        /**
         * 比较两个对象是否有改变。
         *
         * @param base 比较的对象
         *
         * @return 比较结果
         */
        public abstract CResult compareTo(CBase base);

        /**
         * 取两个比较结果的联合结果（都发生改变）。
         *
         * @param result 比较结果1
         * @param base   比较结果2
         *
         * @return 比较结果
         */
        public static CResult union(CResult result, CResult base) {
            // Acts as an OR of the two change flags: VersionChanged with ContentChanged gives
            // BothChanged, VersionChanged with Equal stays VersionChanged. When the first argument
            // is Equal the second is returned unchanged. A null first argument throws
            // NullPointerException from the enum switch.
            switch (result) {
                case VersionChanged:
                    switch (base) {
                        case ContentChanged:
                        case BothChanged:
                            return CResult.BothChanged;
                    }
                    return CResult.VersionChanged;
                case ContentChanged:
                    switch (base) {
                        case VersionChanged:
                        case BothChanged:
                            return CResult.BothChanged;
                    }
                    return CResult.ContentChanged;
                case BothChanged:
                    return CResult.BothChanged;
            }
            return base;
        }

        /**
         * 取两个比较结果的联合结果（都发生改变）。
         *
         * @param result1 比较结果1
         * @param result2 比较结果2
         *
         * @return 比较结果
         */
        public static CResult union(boolean result1, boolean result2) {
            // The first flag stands for a content change and the second for a version change, so
            // (true, false) gives ContentChanged and (false, true) gives VersionChanged.
            return result1 ? (result2 ? CResult.BothChanged : CResult.ContentChanged) : (result2 ? CResult.VersionChanged : CResult.Equal);
        }
    }

    ;
}

/*
 * Keeps a process-wide registry of serializable classes. Each ClassCreator registers itself when
 * it is constructed, under every alias in its tag string and under its class. The static lookups
 * and the createInstance overloads read those two maps to build objects by tag or by class. Both
 * maps are guarded by the lock on the tag map.
 */
package com.syrovia.editor;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 可序列化类的登记：由标签名（不区分大小写，任一别名）或类找到创建器。
 */
public class DzFactory {
    /**
     * Keys are trimmed, lower-cased aliases. A later creator with the same alias replaces the
     * earlier one, and the same holds for the class map.
     */
    private static final Map<String, ClassCreator> sCreatorsByTag = new LinkedHashMap<>();
    private static final Map<Class<?>, ClassCreator> sCreatorsByClass = new LinkedHashMap<>();

    public static class ClassCreator {
        public final Class<?> ObjectClass;
        public final DzSerializer.DzSerializeClass Creator;
        /** 保存时使用的标签名（第一个别名） */
        public final String TagName;

        public ClassCreator(Class<?> cls, DzSerializer.DzSerializeClass creator) {
            ObjectClass = cls;
            Creator = creator;
            // Aliases are separated by semicolons, so "Text;Label" registers "text" and "label"
            // and saves as "Text". Blank aliases are skipped.
            String[] names = creator.getTagName().split(";");
            TagName = names[0].trim();
            synchronized (sCreatorsByTag) {
                for (String name : names) {
                    if (!name.trim().isEmpty()) sCreatorsByTag.put(name.trim().toLowerCase(), this);
                }
                sCreatorsByClass.put(cls, this);
            }
        }

        public Object createInstance(DzSerializer.DzEnvironment environment) {
            return Creator.createInstance(environment);
        }
    }

    public static ClassCreator getClassCreator(String tagName) {
        if (tagName == null) return null;
        synchronized (sCreatorsByTag) {
            // The name is trimmed and lower-cased the same way as at registration, so " LABEL"
            // finds "label".
            return sCreatorsByTag.get(tagName.trim().toLowerCase());
        }
    }

    public static ClassCreator getClassCreator(Class<?> cls) {
        synchronized (sCreatorsByTag) {
            return sCreatorsByClass.get(cls);
        }
    }

    public static Object createInstance(DzSerializer.DzEnvironment environment, Class<?> cls) {
        ClassCreator creator = getClassCreator(cls);
        // An unknown class or tag gives null rather than an exception.
        return creator == null ? null : creator.createInstance(environment);
    }

    public static Object createInstance(DzSerializer.DzEnvironment environment, String tagName) {
        ClassCreator creator = getClassCreator(tagName);
        return creator == null ? null : creator.createInstance(environment);
    }

    /**
     * Lists each creator's primary tag name in class-registration order. The names are copied
     * under the lock and logged outside it.
     */
    public static void logClassCreators() {
        List<String> names = new ArrayList<>();
        synchronized (sCreatorsByTag) {
            for (ClassCreator creator : sCreatorsByClass.values()) names.add(creator.TagName);
        }
        Log.d("DzFactory", "class creators: " + names);
    }
}

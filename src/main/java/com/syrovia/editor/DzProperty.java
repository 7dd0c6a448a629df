/*
 * Describes a property and keeps the per-class registry that DzObject relies on. Each constructor
 * call registers the descriptor under its owner class. An overriding descriptor points at its Base
 * and shares that Base's Root, which is the key DzObject stores values under. getProperties builds
 * a class's list from its superclass's list plus its own descriptors and caches it, getEffective
 * maps a Root to that class's descriptor, and both caches are dropped whenever a new descriptor
 * registers. The remaining methods convert raw values and text to the property's type and back.
 */
package com.syrovia.editor;

import com.syrovia.common.DzEnum;
import com.syrovia.common.DzFloat;
import com.syrovia.common.DzInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性描述符。创建时登记在所属类下；派生类可用覆盖构造函数修改默认值、名称或标志，覆盖的属性与被覆盖的属性共用存储。
 * <p>
 * Flags：1 影响环境，2 影响显示，4 位置，8 尺寸，0x20 结构，0x40 数据/子控件，0x80 日期时间，0x100 方向，0x200 背景，
 * 0x1000 用户可编辑。带 2 或 0x1000 的属性会被保存、复制和撤销。
 */
public class DzProperty {
    /** 需要保存的属性的标志 */
    public static final int PersistentFlags = 0x1002;

    /**
     * The descriptor is listed for this class and for its subclasses.
     */
    public final Class<?> Owner;
    /** 保存时使用的名称（第一个别名） */
    public final String Name;
    /**
     * Holds every non-blank alias in declaration order. An override constructed with null names
     * shares its base's array.
     */
    public final String[] Names;
    /**
     * The default is stored already normalized, so it has the same type that setValue stores.
     */
    public final Object DefValue;
    public final int Flags;
    /**
     * When no values are given, they are taken from an enum default's declaring class.
     */
    public final Object[] EnumValues;
    /**
     * When set, the parser handles both parsing and formatting ahead of the enum and default-type
     * rules.
     */
    public final DzParser Parser;
    /** 被覆盖的属性，根属性为 null */
    public final DzProperty Base;
    /** 存储值所用的根属性 */
    public final DzProperty Root;

    public DzProperty(Class<?> owner, String names, Object defValue, int flags) {
        this(owner, names, null, defValue, flags, null, null);
    }

    public DzProperty(Class<?> owner, String names, Object defValue, int flags, DzParser parser) {
        this(owner, names, null, defValue, flags, parser, null);
    }

    public DzProperty(Class<?> owner, String names, Object[] enumValues, Object defValue, int flags) {
        this(owner, names, enumValues, defValue, flags, null, null);
    }

    public DzProperty(Class<?> owner, DzProperty base, Object newDefValue) {
        // Overrides copy the base's enum values, flags and parser unless the constructor replaces
        // one of them.
        this(owner, null, base.EnumValues, newDefValue, base.Flags, base.Parser, base);
    }

    public DzProperty(Class<?> owner, DzProperty base, String newNames, Object newDefValue) {
        this(owner, newNames, base.EnumValues, newDefValue, base.Flags, base.Parser, base);
    }

    public DzProperty(Class<?> owner, int newFlags, DzProperty base) {
        this(owner, null, base.EnumValues, base.DefValue, newFlags, base.Parser, base);
    }

    protected DzProperty(Class<?> owner, String names, Object[] enumValues, Object defValue, int flags, DzParser parser, DzProperty base) {
        Owner = owner;
        Base = base;
        // Root follows the chain back to the first descriptor, so an override of an override still
        // shares the original slot.
        Root = base == null ? this : base.Root;
        if (names == null) {
            Names = base.Names;
        } else {
            List<String> list = new ArrayList<>();
            for (String n : names.split(";")) {
                if (!n.trim().isEmpty()) list.add(n.trim());
            }
            Names = list.toArray(new String[0]);
        }
        // A descriptor with no non-blank alias gets an empty Name.
        Name = Names.length > 0 ? Names[0] : "";
        if (enumValues == null && defValue instanceof Enum) {
            enumValues = ((Enum<?>) defValue).getDeclaringClass().getEnumConstants();
        }
        EnumValues = enumValues;
        Parser = parser;
        Flags = flags;
        // Parser, EnumValues and Flags are assigned before this call because normalize reads them.
        // DefValue is still null at this point, so a String default is kept as text.
        DefValue = normalize(defValue);
        // Registration comes last so the descriptor is fully built before lookups can see it.
        register(this);
    }

    //region 登记

    private static final Map<Class<?>, List<DzProperty>> sRegistered = new HashMap<>();
    /**
     * Caches the per-class lists built by getProperties.
     */
    private static final Map<Class<?>, List<DzProperty>> sClassProperties = new HashMap<>();
    /**
     * Caches, per class, a map from Root to that class's descriptor for the Root.
     */
    private static final Map<Class<?>, Map<DzProperty, DzProperty>> sEffective = new HashMap<>();

    private static void register(DzProperty property) {
        synchronized (sRegistered) {
            List<DzProperty> list = sRegistered.get(property.Owner);
            if (list == null) sRegistered.put(property.Owner, list = new ArrayList<>());
            list.add(property);
            // A new descriptor can change any class's list, so both caches are cleared entirely.
            sClassProperties.clear();
            sEffective.clear();
        }
    }

    /**
     * 获取一个类（含基类）的全部属性：覆盖的属性替换被覆盖者，同名的新属性隐藏基类的属性。
     */
    public static List<DzProperty> getProperties(Class<?> cls) {
        synchronized (sRegistered) {
            List<DzProperty> result = sClassProperties.get(cls);
            if (result != null) return result;
            // Starts from a copy of the superclass's list, built recursively and cached as well,
            // so the inherited order is kept.
            result = cls.getSuperclass() == null ? new ArrayList<DzProperty>() : new ArrayList<>(getProperties(cls.getSuperclass()));
            List<DzProperty> own = sRegistered.get(cls);
            if (own != null) {
                for (DzProperty p : own) {
                    int index = -1;
                    for (int i = 0; i < result.size(); i++) {
                        DzProperty q = result.get(i);
                        // An override replaces the entry with its Root in place, keeping that
                        // entry's position. A new root property whose name matches an inherited
                        // one, ignoring case, also takes that entry's place.
                        if (q.Root == p.Root || (p.Base == null && q.Name.equalsIgnoreCase(p.Name))) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) result.set(index, p);
                    else result.add(p);
                }
            }
            // The cached list itself is returned, so every caller gets the same instance.
            sClassProperties.put(cls, result);
            return result;
        }
    }

    /**
     * 在类的属性中查找与 property 共用存储的那个（最派生的覆盖），找不到时返回 property 本身。
     */
    public static DzProperty getEffective(Class<?> cls, DzProperty property) {
        synchronized (sRegistered) {
            Map<DzProperty, DzProperty> effective = sEffective.get(cls);
            if (effective == null) {
                effective = new HashMap<>();
                for (DzProperty p : getProperties(cls)) effective.put(p.Root, p);
                sEffective.put(cls, effective);
            }
            DzProperty p = effective.get(property.Root);
            // A property the class does not list, such as one hidden by name or one from an
            // unrelated class, is returned unchanged.
            return p != null ? p : property;
        }
    }

    /**
     * 按名称（任一别名，不区分大小写）查找类的属性。
     */
    public static DzProperty findProperty(Class<?> cls, String name) {
        if (name == null) return null;
        for (DzProperty p : getProperties(cls)) {
            // The first match in list order wins.
            if (p.matches(name)) return p;
        }
        return null;
    }

    //endregion

    public boolean matches(String name) {
        if (name == null) return false;
        for (String n : Names) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * 与字符串比较时按标签名称匹配任一别名；与其他对象比较时按同一对象。
     */
    @Override
    public boolean equals(Object obj) {
        // A String argument matches against the aliases; any other object compares by identity,
        // which hashCode mirrors so descriptors work as HashMap keys.
        if (obj instanceof String) return matches((String) obj);
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public boolean hasFlag(int mask) {
        return (Flags & mask) != 0;
    }

    public boolean isAffectEnv() {
        return hasFlag(1);
    }

    public boolean isAffectView() {
        return hasFlag(2);
    }

    public boolean isAffectPosition() {
        return hasFlag(4);
    }

    public boolean isAffectDimension() {
        return hasFlag(8);
    }

    public boolean isPersistent() {
        // True when either the 2 bit or the 0x1000 bit is set.
        return hasFlag(PersistentFlags);
    }

    //region 值转换

    /**
     * 把任意输入转换为本属性使用的值类型：有转换器时由转换器转换，枚举属性转换为枚举常量，文本按默认值的类型解析。
     */
    public Object normalize(Object value) {
        // The parser also receives null and decides what null becomes.
        if (Parser != null) return Parser.valueOf(value);
        if (value == null) return null;
        if (EnumValues != null) {
            Object e = toEnum(EnumValues, value);
            // Input that matches no enum constant is kept as given rather than dropped.
            return e != null ? e : value;
        }
        if (value instanceof String) return valueOf((String) value);
        return value;
    }

    /**
     * 解析文件中读出的文本。
     */
    public Object valueOf(String text) {
        if (Parser != null) return Parser.valueOf(text);
        if (text == null) return null;
        if (EnumValues != null) return toEnum(EnumValues, text);
        Object def = DefValue;
        if (def instanceof Boolean) return toBoolean(text);
        if (def instanceof Integer) {
            DzInteger v = DzInteger.parse(text.trim());
            // Integer properties also accept decimal text truncated toward zero, so "2.7" gives 2.
            // Text that parses as neither number gives null.
            if (v != null) return v.value;
            DzFloat f = DzFloat.parse(text.trim());
            return f == null ? null : (int) f.value;
        }
        if (def instanceof Float || def instanceof Double) {
            DzFloat f = DzFloat.parse(text.trim());
            // For a Double default, the parsed value is converted to double.
            return f == null ? null : (def instanceof Float ? (Object) f.value : (Object) (double) f.value);
        }
        // Any other default type, including a null default, keeps the text.
        return text;
    }

    /**
     * 把属性值转换为保存用的文本。
     */
    public String toText(Object value) {
        if (Parser != null) return Parser.toString(value);
        if (value == null) return null;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Float || value instanceof Double) return DzFloat.toString(((Number) value).doubleValue(), 3);
        return value.toString();
    }

    public String getString(Object raw) {
        // A null raw value yields the default; anything else is normalized first.
        Object v = raw == null ? DefValue : normalize(raw);
        return v == null ? null : (v instanceof String ? (String) v : toText(v));
    }

    public int getInteger(Object raw) {
        return toInteger(raw == null ? DefValue : normalize(raw), toInteger(DefValue, 0));
    }

    public float getFloat(Object raw) {
        return toFloat(raw == null ? DefValue : normalize(raw), toFloat(DefValue, 0));
    }

    public <E extends Enum<E>> E getEnum(E[] values, Object raw) {
        E e = raw == null ? null : toEnum(values, raw);
        return e != null ? e : toEnum(values, DefValue);
    }

    public <E extends Enum<E>> E getEnum(Class<E> cls, Object raw) {
        return getEnum(cls.getEnumConstants(), raw);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // A number is true when its int value is non-zero, so 0.5 is false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Only "true" and "yes" in any case, and "1", count as true; the text "2" is false
            // even though the number 2 is true.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
        }
        return false;
    }

    public static int toInteger(Object value, int def) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof DzFloat) return (int) ((DzFloat) value).value;
        if (value instanceof DzInteger) return ((DzInteger) value).value;
        if (value instanceof DzEnum.ValueEnum) return ((DzEnum.ValueEnum) value).value();
        if (value instanceof Enum) return ((Enum<?>) value).ordinal();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            // Text tries an integer parse, then a decimal parse truncated to int, and otherwise
            // returns def.
            DzInteger v = DzInteger.parse(((String) value).trim());
            if (v != null) return v.value;
            DzFloat f = DzFloat.parse(((String) value).trim());
            if (f != null) return (int) f.value;
        }
        return def;
    }

    public static float toFloat(Object value, float def) {
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof DzFloat) return ((DzFloat) value).value;
        if (value instanceof DzInteger) return ((DzInteger) value).value;
        // Text is parsed by DzFloat, with def as the fallback.
        if (value instanceof String) return DzFloat.parse(value, def);
        return def;
    }

    /**
     * 枚举值可以是枚举常量、名称，或数字（先按 ValueEnum.value()，再按序号）。
     */
    @SuppressWarnings("unchecked")
    public static <E> E toEnum(E[] values, Object value) {
        if (values == null || value == null) return null;
        for (E e : values) {
            if (e == value) return e;
        }
        // A constant of another enum type is matched by its name.
        if (value instanceof Enum) value = ((Enum<?>) value).name();
        if (value instanceof String) {
            String s = ((String) value).trim();
            for (E e : values) {
                if (((Enum<?>) e).name().equalsIgnoreCase(s)) return e;
            }
            DzInteger v = DzInteger.parse(s);
            if (v == null) return null;
            // Numeric text falls through to the numeric lookup; any other text gives null.
            value = v.value;
        }
        if (value instanceof Number) {
            int n = ((Number) value).intValue();
            for (E e : values) {
                // ValueEnum constants match by value(), and other constants match by ordinal. For
                // example, "2" on a plain three-constant enum gives the third constant.
                if (e instanceof DzEnum.ValueEnum && ((DzEnum.ValueEnum) e).value() == n) return e;
            }
            for (E e : values) {
                if (((Enum<?>) e).ordinal() == n && !(e instanceof DzEnum.ValueEnum)) return e;
            }
            if (n >= 0 && n < values.length && !(values[0] instanceof DzEnum.ValueEnum)) return values[n];
        }
        return null;
    }

    //endregion

    @Override
    public String toString() {
        // Shows the owner's simple class name, a dot and the primary name.
        return Owner.getSimpleName() + "." + Name;
    }
}

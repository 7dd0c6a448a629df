/*
 * Holds per-instance property values for subclasses, keyed by each descriptor's Root so that
 * overriding descriptors read and write the same slot. When nothing is stored, it falls back to
 * the class's effective default. Writes go through setValue, which normalizes the value with the
 * effective descriptor and notifies registered observers unless an init level is open. Saving
 * walks the class's property list and writes persistent non-null values, plus the unmatched tags
 * kept from loading. deserialize opens an init level, reads child tags into properties or leftover
 * strings, and then hands the properties absent from the file to initUndefinedProperty.
 */
package com.syrovia.editor;

import com.syrovia.data.DzTagObject;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性对象的基类：按类登记的属性（{@link DzProperty}），带类型的读写，未设置时取该类的默认值；
 * 值改变时通知订阅者；以 XML 读写自身。
 */
public abstract class DzObject implements DzProvider.DzPropertyProvider, DzSerializer.DzSerializeObject {
    /** 已设置的属性值，以根属性为键 */
    private final Map<DzProperty, Object> mValues = new LinkedHashMap<>();
    /** 读入时没有对应属性的标签 */
    private final Map<String, String> mDummyStrings = new LinkedHashMap<>();
    /**
     * Observers are kept in registration order without duplicates, judged by their equals.
     */
    private final List<DzObserver.DzPropertyObserver> mObservers = new ArrayList<>();
    /** beginInit/endInit 的层数，大于 0 时不发出改变通知 */
    private int mInitLevel = 0;

    //region 属性

    /**
     * 本对象所属类的全部属性。
     */
    public List<DzProperty> getProperties() {
        return DzProperty.getProperties(getClass());
    }

    protected DzProperty getEffectiveProperty(DzProperty property) {
        return DzProperty.getEffective(getClass(), property);
    }

    public boolean containProperty(DzProperty property) {
        return property != null && mValues.containsKey(property.Root);
    }

    public Object getValue(DzProperty property) {
        if (property == null) return null;
        // containsKey is checked rather than a null result, so an explicitly stored null overrides
        // a non-null default.
        if (mValues.containsKey(property.Root)) return mValues.get(property.Root);
        return getEffectiveProperty(property).DefValue;
    }

    /**
     * 设置属性值，返回值是否改变。与当前值相等时不通知，但会记下该属性已被设置。
     */
    public boolean setValue(DzProperty property, Object value) {
        return setValue(property, value, true);
    }

    /**
     * notify 为 false 时不发出改变通知，用于由其他属性计算出的值（例如自动高度）。
     */
    protected boolean setValue(DzProperty property, Object value, boolean notify) {
        if (property == null) return false;
        // The class's most derived descriptor sharing this Root supplies the parser, enum values
        // and default used for normalizing and for the notification.
        DzProperty effective = getEffectiveProperty(property);
        Object newValue = effective.normalize(value);
        boolean contained = mValues.containsKey(property.Root);
        // The comparison is against the visible value, default included. Setting a property to its
        // default (for example 0 when the default is 0) stores it but returns false and notifies
        // no one.
        Object oldValue = getValue(property);
        if (valueEquals(oldValue, newValue)) {
            // Storing the value here makes containProperty true afterwards even though the visible
            // value did not change.
            if (!contained) mValues.put(property.Root, newValue);
            return false;
        }
        mValues.put(property.Root, newValue);
        // Observers receive the effective descriptor, which is not necessarily the one the caller
        // passed.
        if (notify && mInitLevel == 0) onPropertyChanged(effective, oldValue, newValue, DzProvider.ChangedType.Set);
        return true;
    }

    /**
     * 移除属性值，使其恢复为默认值。返回是否移除了已设置的值。
     */
    public boolean removeProperty(DzProperty property) {
        if (property == null || !mValues.containsKey(property.Root)) return false;
        Object oldValue = mValues.remove(property.Root);
        DzProperty effective = getEffectiveProperty(property);
        // A notification is sent only when the visible value actually changes. Removing a stored
        // value equal to the default returns true silently.
        if (mInitLevel == 0 && !valueEquals(oldValue, effective.DefValue))
            onPropertyChanged(effective, oldValue, effective.DefValue, DzProvider.ChangedType.Remove);
        return true;
    }

    public void removeAllProperties() {
        // The keys are copied first because removeProperty deletes from mValues during the loop.
        for (DzProperty property : new ArrayList<>(mValues.keySet())) {
            removeProperty(property);
        }
        mDummyStrings.clear();
    }

    /**
     * 复制 src 中需保存的属性值（见 {@link DzProperty#isPersistent()}）。
     */
    public void copyProperties(DzObject src) {
        if (src == null || src == this) return;
        // Entries are snapshotted and filtered by src's own effective descriptor. Each one goes
        // through setValue, so this object notifies its observers for every value that differs.
        for (Map.Entry<DzProperty, Object> entry : new ArrayList<>(src.mValues.entrySet())) {
            if (!src.getEffectiveProperty(entry.getKey()).isPersistent()) continue;
            setValue(entry.getKey(), copyValue(entry.getValue()));
        }
        // Leftover tags from src are merged in and replace same-named ones here.
        mDummyStrings.putAll(src.mDummyStrings);
    }

    protected static Object copyValue(Object value) {
        if (value instanceof int[]) return ((int[]) value).clone();
        // ArrayList.clone is shallow: the list is new but its elements are shared.
        if (value instanceof ArrayList) return ((ArrayList<?>) value).clone();
        return value;
    }

    protected static boolean valueEquals(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof int[] && b instanceof int[]) return Arrays.equals((int[]) a, (int[]) b);
        // Mixed numeric types compare by float value, so Integer 1 equals Float 1.0f and Double
        // 0.1 equals Float 0.1f. Two Integers fall through to equals.
        if (a instanceof Number && b instanceof Number && !(a instanceof Integer && b instanceof Integer))
            return Float.compare(((Number) a).floatValue(), ((Number) b).floatValue()) == 0;
        return a.equals(b);
    }

    public boolean getBoolean(DzProperty property) {
        return DzProperty.toBoolean(getValue(property));
    }

    public boolean setBoolean(DzProperty property, boolean value) {
        return setValue(property, value);
    }

    public int getInteger(DzProperty property) {
        // If the stored value cannot be converted, the default converted to int is used, and 0 if
        // that fails too.
        return DzProperty.toInteger(getValue(property), DzProperty.toInteger(getEffectiveProperty(property).DefValue, 0));
    }

    public boolean setInteger(DzProperty property, int value) {
        return setValue(property, value);
    }

    public float getFloat(DzProperty property) {
        return DzProperty.toFloat(getValue(property), DzProperty.toFloat(getEffectiveProperty(property).DefValue, 0));
    }

    public boolean setFloat(DzProperty property, float value) {
        return setValue(property, value);
    }

    public boolean setFloat(DzProperty property, double value) {
        return setValue(property, (float) value);
    }

    public String getString(DzProperty property) {
        Object value = getValue(property);
        if (value == null || value instanceof String) return (String) value;
        // Non-text values are rendered with the effective descriptor's toText; an enum constant,
        // for example, gives its name.
        return getEffectiveProperty(property).toText(value);
    }

    public boolean setString(DzProperty property, String value) {
        return setValue(property, value);
    }

    public <E extends Enum<E>> E getEnum(E[] values, DzProperty property) {
        E e = DzProperty.toEnum(values, getValue(property));
        // A stored value that maps to no constant in values falls back to the default's constant,
        // which can also be null.
        return e != null ? e : DzProperty.toEnum(values, getEffectiveProperty(property).DefValue);
    }

    public <E extends Enum<E>> E getEnum(Class<E> cls, DzProperty property) {
        return getEnum(cls.getEnumConstants(), property);
    }

    public int[] getColor(DzProperty property) {
        // The color parser accepts a stored int[], a single number or color text, so a value set
        // as text still comes back as an array.
        Object value = DzParser.sColorParser.valueOf(getValue(property));
        return value instanceof int[] ? (int[]) value : null;
    }

    public boolean setColor(DzProperty property, int color) {
        return setValue(property, new int[]{color});
    }

    public boolean setColor(DzProperty property, int[] colors) {
        // The array is cloned so later changes by the caller do not alter the stored value. An
        // empty array is stored as null.
        return setValue(property, colors == null || colors.length == 0 ? null : colors.clone());
    }

    //endregion

    //region 生命周期

    /**
     * 对象类创建器，可以序列化的类覆盖此方法。
     */
    public DzFactory.ClassCreator getCreator() {
        return null;
    }

    /**
     * 新创建的对象初始化。
     */
    public void init() {
        // Runs one empty init cycle; subclasses override beginInit and endInit to do their setup.
        beginInit(false);
        endInit(false);
    }

    public void beginInit(boolean loading) {
        // Levels nest, and each beginInit needs a matching endInit before notifications resume.
        ++mInitLevel;
    }

    public void endInit(boolean loaded) {
        if (mInitLevel > 0) --mInitLevel;
    }

    protected boolean isInitializing() {
        return mInitLevel > 0;
    }

    /**
     * 加载后，文件中没有出现的属性。
     */
    public void initUndefinedProperty(List<DzProperty> properties) {
    }

    //endregion

    //region 改变通知

    @Override
    public void registerPropertyChanged(DzObserver.DzPropertyObserver observer) {
        if (observer != null && !mObservers.contains(observer)) mObservers.add(observer);
    }

    @Override
    public void unregisterPropertyChanged(DzObserver.DzPropertyObserver observer) {
        mObservers.remove(observer);
    }

    public boolean hasPropertyChangedObserver() {
        return !mObservers.isEmpty();
    }

    /**
     * 属性值改变后调用；基类通知所有订阅者。
     */
    protected void onPropertyChanged(DzProperty property, Object oldValue, Object newValue, DzProvider.ChangedType changedType) {
        firePropertyChanged(new DzProvider.DzPropertyChangedInfo(this, property, oldValue, newValue, changedType));
    }

    protected void firePropertyChanged(DzProvider.DzPropertyChangedInfo info) {
        // The loop runs over a copy so an observer can register or unregister observers during its
        // callback.
        for (DzObserver.DzPropertyObserver observer : new ArrayList<>(mObservers)) {
            observer.onPropertyChanged(info);
        }
    }

    /**
     * 把集合改变通知给同时订阅集合改变的属性订阅者。
     */
    protected void fireCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
        for (DzObserver.DzPropertyObserver observer : new ArrayList<>(mObservers)) {
            // Collection changes reach only those property observers that also implement the
            // collection interface.
            if (observer instanceof DzObserver.DzCollectionObserver) {
                ((DzObserver.DzCollectionObserver) observer).onCollectionChanged(info);
            }
        }
    }

    //endregion

    //region 序列化

    public String getTagName() {
        DzFactory.ClassCreator creator = getCreator();
        // Without a creator, the simple class name is used as the tag.
        return creator != null ? creator.TagName : getClass().getSimpleName();
    }

    /**
     * 是否需要保存此对象。
     */
    public boolean needSerialize() {
        return true;
    }

    /**
     * 是否需要保存此属性：需保存的属性（见 {@link DzProperty#isPersistent()}），值（包括默认值）不为 null。
     */
    protected boolean needSerialize(DzProperty property) {
        // Because getValue falls back to the default, a persistent property with a non-null
        // default is written even if it was never set.
        return property.isPersistent() && getValue(property) != null;
    }

    @Override
    public void serialize(XmlSerializer serializer, String namespace) throws IOException {
        // Head, body and tail run in this order so the property tags land inside the object's
        // container element.
        List<DzProperty> properties = getProperties();
        String tagName = getTagName();
        serializeHead(serializer, tagName, properties);
        serializeBody(serializer, namespace, properties);
        serializeTail(serializer, tagName, properties);
    }

    public void serializeHead(XmlSerializer serializer, String tagName, Iterable<DzProperty> properties) throws IOException {
        DzSerializer.startContainer(serializer, tagName, null);
    }

    public void serializeBody(XmlSerializer serializer, String namespace, Iterable<DzProperty> properties) throws IOException {
        for (DzProperty property : properties) {
            // Properties are written in the class's list order under their primary names, followed
            // by the leftover tags in the order they were read.
            if (needSerialize(property)) serializeProperty(serializer, property, namespace);
        }
        for (Map.Entry<String, String> entry : mDummyStrings.entrySet()) {
            DzSerializer.serializeText(serializer, entry.getKey(), entry.getValue(), namespace);
        }
    }

    public void serializeProperty(XmlSerializer serializer, DzProperty property, String namespace) throws IOException {
        DzSerializer.serializeText(serializer, property.Name, property.toText(getValue(property)), namespace);
    }

    public void serializeTail(XmlSerializer serializer, String tagName, Iterable<DzProperty> properties) throws IOException {
        DzSerializer.endContainer(serializer, tagName, null);
    }

    @Override
    public void deserialize(DzTagObject tag) throws XmlPullParserException {
        // The open init level keeps setValue from notifying observers while the file is read.
        beginInit(true);
        try {
            serializeProperties(tag.safeChildren());
        } finally {
            endInit(true);
        }
    }

    /**
     * 读入属性标签；没有对应属性的标签留作 dummy string，文件中缺少的属性交给 initUndefinedProperty。
     */
    public void serializeProperties(Iterable<DzTagObject> tags) throws XmlPullParserException {
        List<DzProperty> properties = getProperties();
        List<DzProperty> defined = new ArrayList<>();
        for (DzTagObject tag : tags) {
            // Container tags are offered to subclasses first. Those they decline are not kept,
            // because only non-container tags become leftovers.
            if (serializeContainer(tag)) continue;
            DzProperty property = DzProperty.findProperty(getClass(), tag.TagName);
            if (property != null && tag.TagType != DzTagObject.Type.Container) {
                // valueOf parses the text by the descriptor's type, and setValue then normalizes
                // the result again with the effective descriptor.
                setValue(property, property.valueOf(tag.TagValue));
                defined.add(property);
            } else if (tag.TagType != DzTagObject.Type.Container) {
                // When an unmatched tag name repeats, only its last value is kept.
                mDummyStrings.put(tag.TagName, tag.TagValue);
            }
        }
        List<DzProperty> undefined = new ArrayList<>();
        for (DzProperty property : properties) {
            // DzProperty compares by identity here, so a property counts as present if any of its
            // aliases appeared in the file.
            if (!defined.contains(property)) undefined.add(property);
        }
        initUndefinedProperty(undefined);
    }

    /**
     * 读入一个容器标签，返回是否已处理。
     */
    protected boolean serializeContainer(DzTagObject tag) throws XmlPullParserException {
        return false;
    }

    /**
     * 取出并移除一个读入时没有对应属性的标签值（名称不区分大小写）。
     */
    protected String popDummyString(String tagName) {
        for (String key : new ArrayList<>(mDummyStrings.keySet())) {
            // The first key in read order that matches, ignoring case, is removed and returned.
            // The result is null when none matches.
            if (key.equalsIgnoreCase(tagName)) return mDummyStrings.remove(key);
        }
        return null;
    }

    //endregion
}

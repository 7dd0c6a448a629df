package com.syrovia.weidabase.prop;

/**
 * A list of property groups that a PropGroupListBuilder fills: it opens a group, the builder
 * creates items on it, and endGroup keeps the group when it got items.
 */
public interface DzPropGroupList {
    PropertyGroup beginGroup();

    void endGroup(PropertyGroup group);
}

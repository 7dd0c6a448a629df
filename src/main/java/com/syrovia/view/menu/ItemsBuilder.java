/*
 * Builds a flat list of menu items in which header, divider, footer and hint items mark out
 * groups, then wraps the list in an ItemsAdapter. No separate group state is kept: groupType looks
 * at the last item to tell whether no group is open, a header is still empty, or the group already
 * holds an item. The begin methods first close any open group through endGroupIf. add puts a
 * divider only between items of the same group, and the end methods append a footer or hint, or
 * remove a header that never received an item.
 */
package com.syrovia.view.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：用于构建列表的每一项的列表构建器。 使用此类库，可以方便地在统一的风格下构建功能列表。
 */
public class ItemsBuilder {
    // 列表项的样式。
    public ItemMode itemMode = ItemMode.Rectangle;
    public ItemsBuilder() {
    }

    public ItemsBuilder(ItemMode itemMode) {
        this.itemMode = itemMode;
    }

    /** 获取指定位置参照的上一项显示项位置，如果没有，则返回-1. */
    public static int findPrevShown(List<ItemBase> items, int position) {
        // Returns the nearest earlier index that is not a divider or margin; a position past the
        // end is clamped to size, so the search starts at the last item. Example: for [header, x,
        // divider, y] and position 3 it skips index 2 and returns 1; if only dividers and margins
        // come before, it returns -1.
        if (position <= 0)
            return -1;
        if (position >= items.size())
            position = items.size();
        int preIndex = position - 1;
        for (; preIndex >= 0; --preIndex) {
            ItemBase item = items.get(preIndex);
            if (!(item instanceof ItemListDivider) && !(item instanceof ItemListMargin))
                break;
        }
        return preIndex;
    }

    /** 获取指定位置参照的上一项显示项位置，如果没有，则返回-1. */
    public int findPrevShown(int position) {
        return findPrevShown(getItems(), position);
    }

    /**
     * 开始一个功能项分组。
     */
    public ItemsBuilder beginGroup() {
        return beginGroup(null);
    }

    /**
     * 开始一个功能项分组。
     */
    public ItemsBuilder beginGroup(Object title) {
        return beginGroup(title, true);
    }

    /**
     * 开始一个功能项分组。
     */
    public ItemsBuilder beginGroup(Object title, boolean autoHide) {
        // Closes the previous group first: an empty header at the end is removed or turned into a
        // hint, and a group that holds items receives its footer.
        endGroupIf();

        switch (itemMode) {
        case Customize:
        case Rectangle:
            if (autoHide) {
                // 没有组内项时，分组头部项会被自动移除
                mItems.add(new ItemListHeader(title));
            } else {
                // 保留显示的头部项
                mItems.add(new ItemListHeader.KeepShownHeader(title));
            }
            break;
        case RoundedRectangle: {
            if (autoHide) {
                // Rounded mode passes the item mode and a false flag to the header, while the
                // rectangle modes use the title-only constructors.
                ItemListHeader header = new ItemListHeader(itemMode, title, false);
                mItems.add(header);
            } else {
                ItemListHeader.KeepShownHeader shownHeader = new ItemListHeader.KeepShownHeader(itemMode, title, false);
                mItems.add(shownHeader);
            }
            break;
        }
        }

        return this;
    }

    /**
     * 开始一个没有功能项分割线的分组。
     */
    public ItemsBuilder beginNoDividerGroup() {
        return beginNoDividerGroup(null);
    }

    /**
     * 开始一个没有功能项分割线的分组。
     */
    public ItemsBuilder beginNoDividerGroup(Object title) {
        return beginNoDividerGroup(title, true);
    }

    /**
     * 开始一个没有功能项分割线的分组。
     */
    public ItemsBuilder beginNoDividerGroup(Object title, boolean autoHide) {
        endGroupIf();

        // Headers here use the false-flag constructors whatever the builder's itemMode is.
        if (autoHide) {
            // 没有组内项时，分组头部项会被自动移除
            mItems.add(new ItemListHeader(title, false));
        } else {
            // 保留显示的头部项
            mItems.add(new ItemListHeader.KeepShownHeader(title, false));
        }

        return this;
    }

    /**
     * 添加一个功能项。
     */
    public ItemsBuilder add(ItemBase item) {
        return add(item, itemMode);
    }

    /**
     * 添加一个功能项。
     */
    public ItemsBuilder add(ItemBase item, ItemMode itemMode) {
        // The mode argument, not the builder field, sets the item's mode and chooses which divider
        // type is inserted.
        item.setItemMode(itemMode);

        switch (itemMode) {
        case Customize:
        case Rectangle:
            // A divider goes in only when the last item is a regular item of an open group, so the
            // first item after a header gets none. Example: beginGroup, add(x), add(y) yields
            // [header, x, divider, y].
            if (GroupType.Group.equals(groupType())) {
                mItems.add(new ItemListDivider());
            }

            mItems.add(item);
            break;
        case RoundedRectangle: {
            if (GroupType.Group.equals(groupType())) {
                ItemListADivider aDivider = new ItemListADivider(itemMode);
                mItems.add(aDivider);
            }

            mItems.add(item);
            break;
        }
        }

        return this;
    }

    /**
     * 添加一个功能项，功能项和功能项之间不显示分割线。
     */
    public ItemsBuilder addNoDivider(ItemBase item) {
        // This overload always assigns RoundedRectangle, whatever the builder's itemMode is, and
        // never inserts a divider.
        item.setItemMode(ItemMode.RoundedRectangle);
        mItems.add(item);
        return this;
    }

    /**
     * 添加一个功能项，功能项和功能项之间不显示分割线。
     */
    public ItemsBuilder addNoDivider(ItemBase item, ItemMode itemMode) {
        item.setItemMode(itemMode);
        mItems.add(item);
        return this;
    }

    /**
     * 结束一个带分组提示信息的分组。
     */
    public ItemsBuilder endGroup() {
        return endGroup(null);
    }

    /**
     * 结束一个带分组提示信息的分组。
     */
    public ItemsBuilder endGroup(Object title) {
        // Branches on the builder's itemMode, not on the modes of the items added.
        switch (itemMode) {
        case Customize:
        case Rectangle: {
            switch (groupType()) {
            case None: {
                // With no open group, a hint is added only for a real title; NoPaddingHint is
                // matched by reference and suppresses the hint just as null does.
                if (title == null || title == NoPaddingHint) {
                    // 如果没有指定分组提示信息，则不显示
                } else {
                    mItems.add(new ItemListHinter(title));
                }
                break;
            }
            case Group: {
                mItems.add(new ItemListFooter(title));
                break;
            }
            default: {
                // An empty header is cleaned up instead of receiving a footer, and the title
                // passed here is ignored.
                endGroupIf();
                break;
            }
            }
            break;
        }
        case RoundedRectangle: {
            switch (groupType()) {
            case None: {
                if (title == null || title == NoPaddingHint) {
                    // 如果没有指定分组提示信息，则不显示
                } else {
                    mItems.add(new ItemListHinter(title));
                }
                break;
            }
            case Group: {
                ItemListFooter footer = new ItemListFooter(itemMode, title, false);
                mItems.add(footer);
                break;
            }
            default: {
                endGroupIf();
                break;
            }
            }
            break;
        }
        }
        return this;
    }

    /**
     * 结束一个没有功能项分割线的分组。
     */
    public ItemsBuilder endNoDividerGroup() {
        return endNoDividerGroup(null);
    }

    /**
     * 结束一个没有功能项分割线的分组。
     */
    public ItemsBuilder endNoDividerGroup(Object title) {
        switch (groupType()) {
        case None: {
            if (title == null || title == NoPaddingHint) {
                // 如果没有指定分组提示信息，则不显示
            } else {
                // 如果指定了非空的分组提示信息，则显示
                mItems.add(new ItemListHinter(title));
            }
            break;
        }
        case Group: {
            mItems.add(new ItemListFooter(title, false));
            break;
        }
        default: {
            endGroupIf();
            break;
        }
        }

        return this;
    }

    /**
     * 获取与功能项列表对应的适配器。
     */
    public ItemsAdapter getAdapter() {
        // The adapter gets the builder's own list, not a copy made here; an open group is not
        // closed first, so its footer exists only if an end method was called.
        return new ItemsAdapter(getItems());
    }

    /**
     * 获取与功能项列表对应的适配器。
     */
    public static ItemsAdapter getAdapter(ItemsBuilder... builders) {
        // Joins the lists of all builders in argument order; each builder's groups stay as built,
        // with no closing step between them.
        List<ItemBase> allItems = new ArrayList<ItemBase>();
        for (ItemsBuilder builder : builders) {
            allItems.addAll(builder.getItems());
        }
        return new ItemsAdapter(allItems);
    }

    /**
     * 获取当前功能项列表。
     */
    public List<ItemBase> getItems() {
        return mItems;
    }

    public int indexOf(ItemBase item) {
        return mItems.indexOf(item);
    }

    /**
     * Closing rule shared by the begin and end methods. Group appends an untitled footer through
     * endGroup, and AutoHide removes the empty header. NoItem replaces an empty kept header with a
     * hint carrying its title, or removes it when the title is null. None leaves the list as it
     * is.
     */
    protected void endGroupIf() {
        switch (groupType()) {
        case None: {
            break;
        }
        case Group: {
            endGroup();
            break;
        }
        case AutoHide: {
            // 移除多余的分组头部项
            mItems.remove(mItems.size() - 1);
            break;
        }
        case NoItem: {
            ItemBase header = lastItem();
            mItems.remove(mItems.size() - 1);
            if (header.itemName != null) {
                // 设置了分组头部标题，则仅替换掉分组头部项为分组提示项
                mItems.add(new ItemListHinter(header.itemName));
            }
            break;
        }
        }
    }

    /**
     * Derives the group state from the last item only: an empty list, or a footer, hint, margin or
     * divider of either kind, means no open group. A header means an empty group, split by its
     * autoHide flag, and anything else is an item inside an open group.
     */
    protected GroupType groupType() {
        ItemBase item = lastItem();
        if (item == null)
            return GroupType.None;
        if (item instanceof ItemListFooter)
            return GroupType.None;
        if (item instanceof ItemListHinter)
            return GroupType.None;
        if (item instanceof ItemListMargin)
            return GroupType.None;
        if (item instanceof ItemListDivider)
            return GroupType.None;
        if (item instanceof ItemListADivider)
            return GroupType.None;
        if (item instanceof ItemListHeader) {
            ItemListHeader header = (ItemListHeader) item;
            if (header.autoHide()) {
                return GroupType.AutoHide;
            } else {
                return GroupType.NoItem;
            }
        }
        return GroupType.Group;
    }

    protected ItemBase lastItem() {
        if (mItems.isEmpty())
            return null;
        return mItems.get(mItems.size() - 1);
    }

    /**
     * The single backing list; getItems and getAdapter() hand out this same instance.
     */
    protected final List<ItemBase> mItems = new ArrayList<ItemBase>();

    /**
     * None: no open group; NoItem: a kept header with no items; AutoHide: an auto-hiding header
     * with no items; Group: the last item is a regular item.
     */
    protected static enum GroupType {
        None, NoItem, AutoHide, Group
    }

    /** 无填充的提示项标识。 */
    public static final Object NoPaddingHint = new Object();
}

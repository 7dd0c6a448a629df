package com.syrovia.view.menu;

/**
 * 圆角样式下组内两项之间的分割线。
 */
public class ItemListADivider extends ItemListDivider {
    public ItemListADivider(ItemMode itemMode) {
        setItemMode(itemMode);
    }
}

/*
 * Builds the property-editor groups for the current selection in a label container: each group
 * holds PropertyItem objects for all selected controls, and only items that every selected control
 * supports are kept. The public constructor collects the selected BaseControls, or the root
 * control when nothing is selected, then prepare builds groups for the first control, intersects
 * them through join with a temporary list built for each other control, lets any registered
 * PropGroupListBuilder for the controls' common ancestor add groups, and refreshes every group.
 * getAdapter turns the result into menu items, and onPropertyChanged forwards change notices to
 * the groups.
 */
package com.syrovia.yinlifun.prop;

import com.syrovia.common.DzClass;
import com.syrovia.editor.DzCollection;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.editor.label.control.LineControl;
import com.syrovia.editor.label.control.QRCodeControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.manager.RootContainer;
import com.syrovia.view.CmActivity;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.prop.DzPropGroupList;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;
import com.syrovia.weidabase.prop.base.PAntiColor;
import com.syrovia.weidabase.prop.base.PFontStyle;
import com.syrovia.weidabase.prop.content.PVerDisplay;
import com.syrovia.weidabase.prop.date.PDateFormat;
import com.syrovia.weidabase.prop.date.PDateOffset;
import com.syrovia.weidabase.prop.date.PHourOffset;
import com.syrovia.weidabase.prop.date.PTimeFormat;
import com.syrovia.weidabase.prop.font.PAutoReturn;
import com.syrovia.weidabase.prop.font.PCharSpace;
import com.syrovia.weidabase.prop.font.PFontName;
import com.syrovia.weidabase.prop.line.PLineType;
import com.syrovia.weidabase.prop.rectangle.PCornerWidth;
import com.syrovia.weidabase.prop.rectangle.PFilled;
import com.syrovia.weidabase.prop.rectangle.PLineWidth;
import com.syrovia.weidabase.prop.rectangle.PRectangleType;
import com.syrovia.yinlifun.prop.barcode.PBarcodeType;
import com.syrovia.yinlifun.prop.base.PHorAlignment;
import com.syrovia.yinlifun.prop.base.PVerAlignment;
import com.syrovia.yinlifun.prop.content.PContent;
import com.syrovia.yinlifun.prop.font.PFontHeight;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class PropGroupList implements DzPropGroupList {
    //mControls用于保存目标控件集, 它将包含所有用于生成属性组（mGroups）的控件
    public final List<BaseControl> mControls;

    //mGroups保存此控件集的公共属性组，它由 0~n 个属性组PropertyGroup组成，每个属性组为一组（也许只有一个属性）
    //它的生成过程如下：
    //a). 创建一个mControls.get(0)（即主选控件）的属性组，为PropGroupList.mGroups
    //b). 创建另一个mControls.get(x)（即选中控件集合的第x个控件）的属性组，为PropGroupList.mGroups
    //c). 比较b)步生成的PropGroupList（以下简称b-pgl）和a)步生成的PropGroupList（以下简称a-pgl）
    //d). 在c)步中，将a-pgl中和b-pgl中没有的属性去掉
    //e). 回到b)步直至mControls.get(x)所有的控件生成的属性组已参与过从b)~e)的过程
    //如此进行则生成了PropGroupList.mGroups（它保存的各个属性必然为所有选择的控件所共有的属性）
    public final List<PropertyGroup> mGroups;

    /**
     * Passed to property items that take an activity and to the temporary lists built in prepare.
     */
    public CmActivity mActivity;

    public PropGroupList(CmActivity activity, RootContainer container) {
        // Throws InvalidParameterException when any required input is missing; the same exception
        // follows when the selection holds no BaseControl or the first collected control is null.
        if (activity == null
                || container == null
                || container.getSelectionManager() == null) {
            throw new InvalidParameterException();
        }

        mActivity = activity;

        mControls = new ArrayList<>();
        mGroups = new ArrayList<>();
        DzCollection selectedItems = container.getSelectionManager().getSelectedItems();
        if (selectedItems != null &&
                !selectedItems.isEmpty()){
            for (Object item : selectedItems) {
                if (item instanceof BaseControl) {
                    mControls.add((BaseControl) item);
                }
            }
        }else {
            // With an empty or null selection, the root control alone is edited.
            mControls.add(container.getRootControl());
        }

        if (mControls.size() == 0 || mControls.get(0) == null) {
            throw new InvalidParameterException();
        }

        prepare();
    }

    /**
     * prepare uses this for intersection: it copies controls, moves control to index 0 (removing
     * its first occurrence first so it is not listed twice), and builds that one control's groups
     * without join, builder groups or refresh.
     */
    protected PropGroupList(CmActivity activity, List<BaseControl> controls, BaseControl control) {
        mActivity = activity;

        mControls = new ArrayList<BaseControl>();
        mControls.addAll(controls);
        mControls.remove(control);
        mControls.add(0, control);

        mGroups = new ArrayList<PropertyGroup>();
        preparePropGroupList(control);
    }

    public PropertyGroup beginGroup() {
        // Each group receives the whole mControls list, not just the control whose type chose its
        // items.
        return new PropertyGroup(mControls);
    }

    public void endGroup(PropertyGroup group) {
        // Null or empty groups are dropped, so mGroups only gains groups with at least one item.
        if (group != null && !group.mAllItems.isEmpty()) {
            mGroups.add(group);
        }
    }

    /**
     * Each non-empty group becomes one divider-less section with its header hint, every item shown
     * in Rectangle mode, closed by the group's footer hint.
     */
    public ItemsAdapter getAdapter() {
        ItemsBuilder itemsBuilder = new ItemsBuilder();

        for (PropertyGroup group : mGroups) {
            if (group.mAllItems.isEmpty()) {
                continue;
            }
            itemsBuilder.beginNoDividerGroup(group.mHeaderHint);
            for (PropertyItem item : group.mAllItems) {
                itemsBuilder.addNoDivider(item.getItemBase(), ItemMode.Rectangle);
                // A group without a footer takes the first non-null footer hint among its items,
                // e.g. hints null, A, B give footer A; it is stored in the group, so later calls
                // reuse it.
                if (group.mFooterHint == null) {
                    group.mFooterHint = item.getFooterHint();
                }
            }
            itemsBuilder.endNoDividerGroup(group.mFooterHint);
        }

        return itemsBuilder.getAdapter();
    }

    public void onPropertyChanged(int action) {
        for (PropertyGroup group : mGroups) {
            group.onPropertyChanged(action);
        }
    }

    protected void prepare() {
        // 创建一个主选控件的属性组，为PropGroupList.mGroups
        preparePropGroupList(mControls.get(0));

        // 至少选中两个控件时处理，分别处理其它被选中的控件，从而生成各组被选中控件都有而共有的属性组
        if (mControls.size() > 1) {
            // b). 创建另一个mControls.get(x)（即选中控件集合的第x个控件）的属性组，为PropGroupList.mGroups
            // c). 比较b)步生成的PropGroupList（以下简称b-pgl）和a)步生成的PropGroupList（以下简称a-pgl）
            // d). 在c)步中，将a-pgl中和b-pgl中没有的属性去掉
            // e). 回到b)步直至mControls.get(x)所有的控件生成的属性组已参与过从b)~e)的过程
            for (int i = mControls.size() - 1; i >= 1; --i) {
                // Control i is moved to the front of a temporary list so its own type picks the
                // items, and join strips from this list any item class that control lacks; e.g. a
                // TextControl first and a BarcodeControl second leave only PContent and
                // PFontHeight, while a TextControl with a LineControl leaves no group at all.
                PropGroupList pgl = new PropGroupList(mActivity, mControls, mControls.get(i));
                join(pgl);
            }

            // Builder groups for the common ancestor are added only for multi-selection and after
            // the intersection, so join never removes them; includeUniform false lets them be
            // added even when all controls share one class.
            preparePropGroupList(mControls, false, this);
        }

        // 生成完毕，刷新显示值
        for (PropertyGroup group : mGroups) {
            // Runs after all groups exist, builder groups included, so every surviving item has
            // its displayed value refreshed once.
            group.onPropertyChanged(2);
        }
    }

    /**
     * Items match by exact runtime class, not by value: a class present in any group of other
     * keeps the item in whatever group it sits in here.
     */
    protected void join(PropGroupList other) {
        HashMap<Class<? extends PropertyItem>, Boolean> newItemMap = new HashMap<Class<? extends PropertyItem>, Boolean>();
        for (PropertyGroup otherGroup : other.mGroups) {
            for (PropertyItem item : otherGroup.mAllItems) {
                newItemMap.put(item.getClass(), true);
            }
        }

        // Both loops run backwards so removing index j or i does not shift entries still to be
        // visited; a group left with no items is removed.
        for (int i = mGroups.size() - 1; i >= 0; --i) {
            PropertyGroup myGroup = mGroups.get(i);
            for (int j = myGroup.mAllItems.size() - 1; j >= 0; --j) {
                PropertyItem myItem = myGroup.mAllItems.get(j);
                if (!newItemMap.containsKey(myItem.getClass())) {
                    myGroup.mAllItems.remove(j);
                }
            }

            if (myGroup.mAllItems.size() == 0) {
                mGroups.remove(i);
            }
        }
    }

    /**
     * Only the first matching branch builds, so a subclass tested after its superclass would get
     * the superclass's items; a control matching no branch adds no group.
     */
    protected void preparePropGroupList(BaseControl control) {
        if (control instanceof BarcodeControl) {
            buildBarcodeControlPropGroupList();
        } else if (control instanceof QRCodeControl) {
            buildQRCodeControlPropGroupList();
        } else if (control instanceof DateControl) {
            buildDateControlPropGroupList();
        } else if (control instanceof TextControl) {
            buildTextControlPropGroupList();
        } else if (control instanceof LineControl) {
            buildLineControlPropGroupList();
        } else if (control instanceof RectangleControl) {
            buildRectangleControlPropGroupList((RectangleControl) control);
        }
    }

    private void buildBarcodeControlPropGroupList() {
        PropertyGroup group = beginGroup();

        new PContent(group);
        new PBarcodeType(group);
        new PFontHeight(group);

        endGroup(group);
    }

    private void buildQRCodeControlPropGroupList() {
        PropertyGroup group = beginGroup();

        new PContent(group);
        new PAntiColor(group);

        endGroup(group);
    }

    private void buildDateControlPropGroupList() {
        PropertyGroup group = beginGroup();

        new PDateFormat(group);
        new PTimeFormat(group);
        new PDateOffset(mActivity, group);
        new PHourOffset(mActivity, group);

        new PFontName(group);
        new PFontHeight(group);
        new PFontStyle(group);

        new PHorAlignment(group);
        new PVerAlignment(group);
        new PAntiColor(group);

        endGroup(group);
    }

    private void buildTextControlPropGroupList() {
        PropertyGroup group = beginGroup();

        new PContent(group);

        new PFontName(group);
        new PFontHeight(group);
        new PFontStyle(group);

        new PHorAlignment(group);
        new PVerAlignment(group);

        new PCharSpace(mActivity, group);

        new PVerDisplay(group);
        new PAutoReturn(group);

        new PAntiColor(group);

        endGroup(group);
    }

    private void buildLineControlPropGroupList() {
        PropertyGroup group = beginGroup();

        new PLineType(group);

        endGroup(group);
    }

    private void buildRectangleControlPropGroupList(RectangleControl c) {
        PropertyGroup group = beginGroup();

        new PRectangleType(group);
        new PFilled(group);

        new PLineWidth(mActivity, group);
        // requireNonNull throws NullPointerException when the rectangle type is null; the
        // corner-width item is added only for RoundRectangle, so in a multi-selection it survives
        // join only when every selected control yields it.
        switch (Objects.requireNonNull(c.getRectangleType())) {
            case RoundRectangle:
                new PCornerWidth(mActivity, group);
                break;
        }
        endGroup(group);
    }

    /**
     * Subclasses register themselves for a class on construction; getPropGroupListBuilder later
     * finds the builder for the nearest registered superclass of the selection's common ancestor.
     */
    public abstract static class PropGroupListBuilder {
        public final Class<?> Owner;

        public PropGroupListBuilder(Class<?> owner) {
            Owner = owner;

            synchronized (sMPropGroupsBuilders) {
                // A second builder for the same class replaces the first.
                sMPropGroupsBuilders.put(owner, this);
            }
        }

        public abstract void preparePropGroupList(DzPropGroupList propGroupList, Class<?> owner);
    }

    /**
     * Does nothing for a null or empty list or when no builder is registered for the ancestor or
     * its superclasses; with includeUniform true it also does nothing when every object's class
     * equals the ancestor exactly.
     */
    public static void preparePropGroupList(List<?> list, boolean includeUniform, DzPropGroupList propGroupList) {
        if (list != null && !list.isEmpty()) {
            Class<?> owner = getObjectsAncestor(list);
            PropGroupListBuilder builder = getPropGroupListBuilder(owner);
            if (builder == null) {
                return;
            }

            // 所有对象的类型都与共同祖先相同时不处理
            if (includeUniform && !list.isEmpty()) {
                boolean allTheSame = true;
                for (Object obj : list) {
                    if (owner != obj.getClass()) {
                        allTheSame = false;
                        break;
                    }
                }

                if (allTheSame) {
                    return;
                }
            }

            builder.preparePropGroupList(propGroupList, owner);
        }
    }

    /**
     * Starts from the first non-null item's class and, for each later item, climbs superclasses
     * until the item is a subclass of the current ancestor; e.g. two classes that both directly
     * extend BaseControl give BaseControl. A null or empty list, only null items, or climbing past
     * Object all give Object.class.
     */
    public static Class<?> getObjectsAncestor(List<?> items) {
        if (items == null || items.isEmpty()) {
            return Object.class;
        }

        Class<?> ancestor = null;
        for (Object item : items) {
            if (item == null) {
                continue;
            }

            Class<?> itemClass = item.getClass();
            if (ancestor != null) {
                while (ancestor != null && !DzClass.isSubclassOf(itemClass, ancestor)) {
                    ancestor = ancestor.getSuperclass();
                }
            } else {
                ancestor = itemClass;
            }

            if (ancestor == null) {
                break;
            }
        }

        return ancestor != null ? ancestor : Object.class;
    }

    /**
     * Keyed by the exact class passed to a builder; every access synchronizes on this map.
     */
    private static final HashMap<Class<?>, PropGroupListBuilder> sMPropGroupsBuilders = new HashMap<Class<?>, PropGroupListBuilder>();

    public static PropGroupListBuilder getPropGroupListBuilder(Class<?> pClass) {
        synchronized (sMPropGroupsBuilders) {
            // Walks up from pClass, so the nearest registered class wins and a builder for a
            // superclass serves each subclass without its own; null when nothing up to Object is
            // registered.
            while (pClass != null) {
                PropGroupListBuilder builder = sMPropGroupsBuilders.get(pClass);
                if (builder != null) {
                    return builder;
                }
                pClass = pClass.getSuperclass();
            }
            return null;
        }
    }
}

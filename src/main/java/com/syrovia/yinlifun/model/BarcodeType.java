/*
 * Supplies a fixed set of fifteen BarcodeControl.BarcodeType values both as strings in a fixed
 * order and as a lookup from those strings back to the enum values. Both collections are built
 * lazily on first use and then shared, and getKeyFromMap reverses the map lookup.
 */
package com.syrovia.yinlifun.model;

import com.syrovia.editor.label.control.BarcodeControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeType {

    /**
     * Cached list handed out by reference; callers that change it change what later calls return,
     * and an emptied list is rebuilt on the next call.
     */
    private static List<String> mBarCodeTypeList;

    /**
     * Keys are each type's toString value, the same strings that appear in mBarCodeTypeList.
     */
    private static Map<String, BarcodeControl.BarcodeType> maps;

    public static List<String> getBarCodeTypeList(){
        // Rebuilt when null or empty, so the first call builds the fifteen entries; the order
        // added here is the order callers receive.
        if (mBarCodeTypeList == null ||
                mBarCodeTypeList.size() <= 0){
            mBarCodeTypeList = new ArrayList<>();
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.CODE128.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.CODE39.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.ITF25.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.EAN13.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.EAN8.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.UPCA.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.UPCE.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.ISBN.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.CODABAR.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.CODE93.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.ECODE39.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.ITF14.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.ChinaPost.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.Matrix25.toString());
            mBarCodeTypeList.add(BarcodeControl.BarcodeType.Industrial25.toString());
        }
        return mBarCodeTypeList;
    }

    public static Map<String, BarcodeControl.BarcodeType> getBarcodeTypeMaps(){
        // Same lazy rule as the list; as a HashMap its iteration order is unrelated to the list
        // order, so getBarCodeTypeList is the source for display order.
        if (maps == null ||
                maps.size() <= 0){
            maps = new HashMap<>();
            maps.put(BarcodeControl.BarcodeType.CODE128.toString(), BarcodeControl.BarcodeType.CODE128);
            maps.put(BarcodeControl.BarcodeType.CODE39.toString(), BarcodeControl.BarcodeType.CODE39);
            maps.put(BarcodeControl.BarcodeType.ITF25.toString(), BarcodeControl.BarcodeType.ITF25);
            maps.put(BarcodeControl.BarcodeType.EAN13.toString(), BarcodeControl.BarcodeType.EAN13);
            maps.put(BarcodeControl.BarcodeType.EAN8.toString(), BarcodeControl.BarcodeType.EAN8);
            maps.put(BarcodeControl.BarcodeType.UPCA.toString(), BarcodeControl.BarcodeType.UPCA);
            maps.put(BarcodeControl.BarcodeType.UPCE.toString(), BarcodeControl.BarcodeType.UPCE);
            maps.put(BarcodeControl.BarcodeType.ISBN.toString(), BarcodeControl.BarcodeType.ISBN);
            maps.put(BarcodeControl.BarcodeType.CODABAR.toString(), BarcodeControl.BarcodeType.CODABAR);
            maps.put(BarcodeControl.BarcodeType.CODE93.toString(), BarcodeControl.BarcodeType.CODE93);
            maps.put(BarcodeControl.BarcodeType.ECODE39.toString(), BarcodeControl.BarcodeType.ECODE39);
            maps.put(BarcodeControl.BarcodeType.ITF14.toString(), BarcodeControl.BarcodeType.ITF14);
            maps.put(BarcodeControl.BarcodeType.ChinaPost.toString(), BarcodeControl.BarcodeType.ChinaPost);
            maps.put(BarcodeControl.BarcodeType.Matrix25.toString(), BarcodeControl.BarcodeType.Matrix25);
            maps.put(BarcodeControl.BarcodeType.Industrial25.toString(), BarcodeControl.BarcodeType.Industrial25);
        }
        return maps;
    }

    /**
     * Linear scan over the fifteen entries comparing enum identity; e.g. EAN13 returns
     * EAN13.toString(), while a null argument or a type not registered here returns null. Each
     * value appears once, so map order does not affect the result.
     */
    public static String getKeyFromMap(BarcodeControl.BarcodeType value){
        Map<String, BarcodeControl.BarcodeType> map = getBarcodeTypeMaps();
        if (map != null && map.size() > 0){
            for (Map.Entry<String,BarcodeControl.BarcodeType> entry : map.entrySet()){
                if (entry.getValue() == value){
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}

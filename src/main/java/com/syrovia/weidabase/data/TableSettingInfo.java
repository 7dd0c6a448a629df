package com.syrovia.weidabase.data;

import java.util.List;

/**
 * Result of the table row/column size screen: the sizes of the rows or columns, in millimetres.
 */
public class TableSettingInfo {
    public List<Float> values;
}

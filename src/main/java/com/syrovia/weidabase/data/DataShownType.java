package com.syrovia.weidabase.data;

/**
 * The data file types that the data list can show, one radio each; DATA_ALL shows every type.
 */
public enum DataShownType {
    DATA_ALL,
    DATA_EXCEL,
    DATA_PDF,
    DATA_CSV,
    DATA_NET
}

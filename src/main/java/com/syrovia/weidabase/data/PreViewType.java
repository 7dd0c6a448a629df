package com.syrovia.weidabase.data;

/**
 * How the data rows preview picks rows: several rows to print, or one row (page) to show.
 */
public enum PreViewType {
    MultiSelect,
    SingleSelect
}

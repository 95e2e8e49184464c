/*
 * Fixes the column order of the cursor rows given to settings search; each row's values go in this
 * same order.
 */
package com.drariro.data;

/**
 * Columns of the rows that SettingSearchProvider hands to settings search. The names are those of
 * the platform's search indexables raw data.
 */
public class SettingSearchContract {

    /**
     * Positions matter: the value at index i is read as the column named here at index i.
     */
    public static final String[] SEARCH_RESULT_COLUMNS = new String[]{
            "rank",
            "title",
            "summaryOn",
            "summaryOff",
            "entries",
            "keywords",
            "screenTitle",
            "className",
            "iconResId",
            "intentAction",
            "intentTargetPackage",
            "intentTargetClass",
            "key",
    };

    private SettingSearchContract() {
    }
}

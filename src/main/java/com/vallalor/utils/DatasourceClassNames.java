/*
 * Defines the identifier strings for each supported data source type, so callers compare against
 * one shared spelling.
 */
package com.vallalor.utils;

public class DatasourceClassNames {
    public static final String ATTR_BIGQUERY = "bigquery";
    public static final String ATTR_BOX = "box";
    public static final String ATTR_DROPBOX = "dropbox";
    /**
     * Google identifiers use a hyphen, except the Drive one below, which has none.
     */
    public static final String ATTR_GOOGLESHEETS = "google-sheets";
    public static final String ATTR_GOOGLEANALYTICS = "google-analytics";
    public static final String ATTR_ONEDRIVE = "onedrive";
    public static final String ATTR_SALESFORCE = "salesforce";
    public static final String ATTR_SNOWFLAKE = "snowflake";
    public static final String ATTR_GOOGLEDRIVE = "googledrive";
}

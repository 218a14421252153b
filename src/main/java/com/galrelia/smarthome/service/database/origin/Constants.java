/*
 * Names the database, its schema version and the chart table as constants.
 */
package com.galrelia.smarthome.service.database.origin;

public class Constants {
    public static final String DB_NAME = "SMARTHOME_DATABASE_NAME";
    public static final int DB_VERSION = 1;
    public static final String CHART_DEVICE_TABLE = "CHART_DEVICE_TABLE";
}

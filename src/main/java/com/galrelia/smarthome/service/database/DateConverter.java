package com.galrelia.smarthome.service.database;

/**
 * The type converters named by AppDatabase; its tables hold no type that needs one.
 */
public class DateConverter {
}

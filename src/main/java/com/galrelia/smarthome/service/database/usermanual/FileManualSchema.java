/*
 * Names the FILE_MANUAL table and its eight columns as shared constants, used in FileManualDao's
 * query strings so the SQL and the schema use the same names.
 */
package com.galrelia.smarthome.service.database.usermanual;

public interface FileManualSchema {
    String NAME_TABLE = "FILE_MANUAL";
    String ID = "ID";
    String FILE_NAME = "FILE_NAME";
    String CREATED_BY = "CREATED_BY";
    String STATUS = "STATUS";
    String UPDATED_BY = "UPDATED_BY";
    String CREATED_TIME = "CREATED_TIME";
    String UPDATED_TIME = "UPDATED_TIME";
    String LIST_IMAGE = "LIST_IMAGE";
}

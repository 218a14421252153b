/*
 * Operation that a repository background task runs; AreaRepository handles INSERT, UPDATE, DELETE
 * and both area syncs.
 */
package com.galrelia.smarthome.service.database;

public enum ExecuteDatabaseType {
    GET,
    INSERT,
    UPDATE,
    DELETE,
    DELETE_ALL_DEVICE,
    DELETE_ALL_SCENE,
    SYNC_DATA_HOME,
    SYNC_DATA_ROOM,
    SYNC_DATA_DEVICE,
    SYNC_DATA_PROVINCE,
    SYNC_FAVOURITE_SCENE,
    SYNC_FAVOURITE_DEVICE,
    SYNC_ROLE
}

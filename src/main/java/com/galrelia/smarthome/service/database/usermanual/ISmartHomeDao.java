package com.galrelia.smarthome.service.database.usermanual;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Update;

import java.util.List;

/**
 * Shared write operations for an entity type T, built by Room from these annotations. Delete and
 * update match rows by primary key and return how many rows they affected, 0 when none match.
 */
public interface ISmartHomeDao<T> {

    /**
     * This method is used to insert the object passed as a parameter in the database.
     *
     * @param t The entity object to be inserted in the database.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(T t);

    /**
     * This method is used to insert the objects passed as a parameter in the database,
     * replacing existing rows on conflict.
     *
     * @param t The entity objects to be inserted in the database.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<T> t);

    /**
     * This method is used to delete the object passed as a parameter from the database.
     *
     * @param t The entity object to be deleted from the database.
     */
    @Delete
    int delete(T t);

    /**
     * This method is used to update the object passed as a parameter in the database.
     *
     * @param t The entity object to be updated in the database.
     */
    @Update
    int update(T t);
}

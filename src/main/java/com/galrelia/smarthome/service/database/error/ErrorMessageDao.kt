/*
 * Room DAO for the error_message table: a LiveData of all rows, a bulk insert and a full delete.
 */
package com.galrelia.smarthome.service.database.error

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galrelia.smarthome.service.model.error.ErrorMessage

@Dao
interface ErrorMessageDao {

    @Query("SELECT * FROM error_message")
    fun getListErrorMessage(): LiveData<List<ErrorMessage>>

    /**
     * Rows whose primary key already exists are overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertListErrorMessage(deviceTypes: List<ErrorMessage>)

    @Query("DELETE FROM error_message")
    fun deleteTable()

}

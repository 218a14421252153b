/*
 * Wraps ErrorMessageDao from DeviceInfraredDatabase for reading, inserting, clearing or replacing
 * error messages. The insert, deleteAll and syncData calls each hand their work to a new
 * AsyncTask, which runs the DAO on a background thread while the call returns at once. deleteTable
 * instead runs the delete on the caller's thread, as DeleteTableService does from its IO
 * coroutine.
 */
package com.galrelia.smarthome.service.database.error

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.galrelia.smarthome.service.database.IDeleteTable
import com.galrelia.smarthome.service.database.infrared.DeviceInfraredDatabase
import com.galrelia.smarthome.service.model.error.ErrorMessage

class ErrorMessageRepository(application: Application) : IDeleteTable {
    private val errorMessageDao: ErrorMessageDao
    /**
     * Each read asks the DAO again, returning a new LiveData instead of a shared one.
     */
    val listErrorMessage: LiveData<List<ErrorMessage>>
        get() = errorMessageDao.getListErrorMessage()

    fun insertListErrorMessage(deviceTypes: List<ErrorMessage>) {
        InsertAllAsyncTask(errorMessageDao).execute(deviceTypes)
    }

    fun deleteAll() {
        DeleteAllAsyncTask(errorMessageDao).execute()
    }

    fun syncData(deviceTypes: List<ErrorMessage>) {
        SyncDataAsyncTask(errorMessageDao).execute(deviceTypes)
    }

    private class InsertAllAsyncTask(private val deviceTypeDao: ErrorMessageDao) :
        AsyncTask<List<ErrorMessage>, Void, Void>() {
        override fun doInBackground(vararg lists: List<ErrorMessage>): Void? {
            deviceTypeDao.insertListErrorMessage(lists[0])
            return null
        }
    }

    private class DeleteAllAsyncTask(private val deviceTypeDao: ErrorMessageDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg voids: Void): Void? {
            deviceTypeDao.deleteTable()
            return null
        }
    }

    private class SyncDataAsyncTask(private val deviceTypeDao: ErrorMessageDao) :
        AsyncTask<List<ErrorMessage>, Void, Void>() {
        override fun doInBackground(vararg lists: List<ErrorMessage>): Void? {
            // Delete, then insert, in one task, so the table ends up holding exactly the given
            // list: three stored rows plus a two-item list leave two rows.
            deviceTypeDao.deleteTable()
            deviceTypeDao.insertListErrorMessage(lists[0])
            return null
        }
    }

    override fun deleteTable() {
        errorMessageDao.deleteTable()
    }

    init {
        val db = DeviceInfraredDatabase.getDatabase(application)
        errorMessageDao = db.errorMessageDao()
    }
}

/*
 * Contract for running a home mode by its id, with an optional completion callback.
 */
package com.galrelia.smarthome.service.common.stt.service

interface IExecuteModeService {
    fun setCommandName(name: String)
    fun executeMode(modeId: String, callback: IExecuteListener?)
}

/*
 * Holds one success flag; omitting it yields false.
 */
package com.galrelia.smarthome.service.event.scene

data class MsgExecSuccess(val isSuccess: Boolean = false)

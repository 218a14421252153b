/*
 * Pairs a success flag, false by default, with optional string data that is null by default.
 */
package com.galrelia.smarthome.service.event.scene

data class MsgExecSceneResult(val isSuccess: Boolean = false, val data: String?=null)

/*
 * Carries the outcome of one API call: the API's name, its status and optional error text.
 */
package com.galrelia.smarthome.ui.device

data class ResultCallApiModel(
    val apiName: String,
    val status: CallApiStatus,
    val errorDes: String? = null
)

/*
 * Wraps one nullable token string, empty by default.
 */
package com.galrelia.smarthome.service.model.device.learn

data class TestCommandOH(
  val thing_token : String? = ""
)

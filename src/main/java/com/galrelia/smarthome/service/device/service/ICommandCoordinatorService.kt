/*
 * Declares two builders that turn LED level, intensity and period lists, a vib value, a persit
 * value defaulting to 1 and a flag map keyed by TypeLedConfig into a list of command strings. The
 * coordinator variant also takes ledOn and ledOff texts, and both may return null.
 */
package com.galrelia.smarthome.service.device.service

import com.galrelia.smarthome.service.device.CoordinatorService
import java.util.HashMap

interface ICommandCoordinatorService {
	fun generateCommandCoordinator(listLedLevel: List<Int>?, listLedIntensity: List<Int>?,
								   listPeriod: List<Int>?, vib : Int?,
								   persit : Int? = 1,
								   ledOn: String?, ledOff : String?,
								   map: HashMap<CoordinatorService.TypeLedConfig, Boolean>?) : MutableList<String>?

	fun generateCommandSwitch(listLedLevel: List<Int>?,
							  listLedIntensity: List<Int>?,
							  listPeriod: List<Int>?,
							  vib : Int?,
							  persit : Int? = 1,
							  map: HashMap<CoordinatorService.TypeLedConfig, Boolean>?) : MutableList<String>?
}

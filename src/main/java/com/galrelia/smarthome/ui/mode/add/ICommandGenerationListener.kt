package com.galrelia.smarthome.ui.mode.add

import com.galrelia.smarthome.service.model.mode.Command

/**
 * Receives generated commands; the list and each entry may be null.
 */
interface ICommandGenerationListener {
    fun onGenSuccess(lstCmd: List<Command?>?)
}

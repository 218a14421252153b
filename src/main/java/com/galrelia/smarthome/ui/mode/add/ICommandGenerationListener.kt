/*
 * One callback, handed a mutable Command list when generation succeeds.
 */
package com.galrelia.smarthome.ui.mode.add

import com.galrelia.smarthome.service.model.mode.Command

/**
 * Receives the generated commands.
 */
interface ICommandGenerationListener {
    fun onGenSuccess(lstCmd: MutableList<Command>)
}

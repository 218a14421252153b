package com.galrelia.smarthome.service.event.mode

/**
 * The ids of the automations chosen for a scene.
 */
data class MsgAutoSelected(val ids: List<String>)

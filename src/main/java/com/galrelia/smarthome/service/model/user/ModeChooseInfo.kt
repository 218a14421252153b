package com.galrelia.smarthome.service.model.user

/**
 * A context a scene can be chosen for: its name and a line that explains it.
 */
data class ModeChooseInfo(val name: String?, val detail: String?)

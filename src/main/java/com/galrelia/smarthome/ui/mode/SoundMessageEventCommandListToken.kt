package com.galrelia.smarthome.ui.mode

import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.service.model.mode.Command

/**
 * Gives Gson the List<Command> type, including its element type, at runtime.
 */
internal class SoundMessageEventCommandListToken : TypeToken<List<Command>>()

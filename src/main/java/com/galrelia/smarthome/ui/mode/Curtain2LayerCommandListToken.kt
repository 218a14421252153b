/*
 * Gson type token for reading a JSON array as List<Command>.
 */
package com.galrelia.smarthome.ui.mode

import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.service.model.mode.Command

internal class Curtain2LayerCommandListToken : TypeToken<List<Command>>()

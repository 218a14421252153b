/*
 * Gives Gson the generic type of a nullable String-to-String HashMap for deserialization.
 */
package com.galrelia.smarthome.ui.setting.led

import com.google.gson.reflect.TypeToken

import java.util.HashMap

class StringMapTypeToken : TypeToken<HashMap<String?, String?>?>()

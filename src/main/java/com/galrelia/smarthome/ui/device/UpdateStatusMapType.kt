/*
 * Gson type token that keeps the HashMap<String, String> generics for deserialization.
 */
package com.galrelia.smarthome.ui.device

import com.google.gson.reflect.TypeToken

import java.util.HashMap

class UpdateStatusMapType : TypeToken<HashMap<String, String>>()

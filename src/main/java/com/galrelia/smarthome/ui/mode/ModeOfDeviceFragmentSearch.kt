/*
 * Filters the fragment's server mode list for the search box. handleSearch runs computeSearchList
 * on the IO dispatcher, then on Main fills the adapter, sets the empty state and shows the count.
 * When a device channel map is present, modes are first flagged through isChoose by matching their
 * command values to this device, and only flagged modes are returned.
 */
package com.galrelia.smarthome.ui.mode

import android.text.TextUtils
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.StringUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Without a channel map every mode is a candidate; otherwise only modes whose commands target this device are marked and kept.
private fun ModeOfDeviceFragment.computeSearchList(text: String): MutableList<ModeHomeInfo>? {
    val channelMap = mDeviceChannelMap
    if (channelMap == null || channelMap.isEmpty()) {
        val infos = mModeInfoServer ?: return null
        return if (!TextUtils.isEmpty(text)) {
            infos.filter { it.id != null && matchesName(it, text) }.toMutableList()
        } else {
            // With empty text, an active search mode yields an empty list; otherwise every mode
            // with an id is kept.
            infos.filter { !searchModeEnable && it.id != null }.toMutableList()
        }
    }
    val infos = mModeInfoServer!!
    for (info in infos) {
        val commands = info.commands ?: continue
        for (command in commands) {
            try {
                // Serializing and reparsing turns commandValues into CommandValues whatever its
                // runtime shape; a parse failure goes to the catch below and skips only that
                // command.
                val valuesObj = mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
                val itemName = valuesObj.itemName ?: continue
                val paramToken = valuesObj.deviceToken
                if (mDeviceType == ThingType.IrDevice.type) {
                    if (paramToken == mDeviceToken) info.isChoose = true
                } else {
                    for ((_, value) in channelMap.entries) {
                        if (!value.isNullOrEmpty() && value.contains(itemName)) {
                            // isChoose is only set to true here and never cleared, so marks from
                            // earlier calls stay on these objects.
                            info.isChoose = true
                        }
                    }
                }
            } catch (e: JsonSyntaxException) {
            }
        }
    }
    return if (!TextUtils.isEmpty(text)) {
        infos.filter { it.id != null && it.isChoose && matchesName(it, text) }.toMutableList()
    } else {
        infos.filter { !searchModeEnable && it.id != null && it.isChoose }.toMutableList()
    }
}

suspend fun ModeOfDeviceFragment.handleSearch(text: String) {
    if (mModeInfoServer == null) return
    val filteredList = withContext(Dispatchers.IO) {
        computeSearchList(text)
    }
    withContext(Dispatchers.Main) {
        mModeAdapter?.addAll(filteredList)
        // A null result counts as size 0, so the empty layout is shown.
        val isEmpty = (filteredList?.size ?: 0) == 0
        if (!searchModeEnable) {
            isEmptyData = isEmpty
        }
        showLayoutNoScene(isEmpty, text)
        updateNumberItem(filteredList?.size ?: 0)
    }
}

/**
 * Both strings are lowercased and passed through StringUtils.unaccent before the substring test.
 */
private fun matchesName(info: ModeHomeInfo, text: String): Boolean {
    val itemNameMod = StringUtils.unaccent(info.name.lowercase(Locale.getDefault()))
    val textMod = StringUtils.unaccent(text.lowercase(Locale.getDefault()))
    return itemNameMod.contains(textMod)
}

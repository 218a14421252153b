/*
 * Base for command builders that implement ICommandValues: it keeps a Gson instance per object,
 * built on first use, and maps a channel link back to the item key that owns it.
 */
package com.galrelia.smarthome.service.device.command

import com.google.gson.Gson

abstract class BaseCommandImpl : ICommandValues {
    protected val mGson: Gson by lazy {
        Gson()
    }

    // Returns the first key whose linked channels are exactly [channelLink], or "" if none.
    fun getCommandToken(
        itemChannelLinkMap: java.util.HashMap<String, List<String>>?,
        channelLink: String?
    ): String {
        var commandToken = ""
        if (itemChannelLinkMap != null && itemChannelLinkMap.isNotEmpty() && !channelLink.isNullOrEmpty()) {
            commandToken = itemChannelLinkMap.filter {
                // Only a single-entry list matches. With {"t1":["a"],"t2":["a","b"]} and "a", the
                // result is "t1". If several keys match, HashMap order decides which one is
                // returned.
                it.value == listOf(channelLink)
            }.keys.firstOrNull() ?: ""
        }
        return commandToken
    }
}

/*
 * Builds a Command whose command token and itemName come from a blocking device-list request, not
 * from the DeviceEntity's own link data. getCommand calls generateCmdValue, which calls
 * getItemNameHomeStatus. That lookup sets mCommandToken as a side effect, and the field is read
 * afterwards. The constructor's CommandValues is mutated and returned on each call.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

class HomeStatusCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    /**
     * Set only as a side effect of getItemNameHomeStatus. It is cleared at the start of each
     * lookup, so it stays empty when no matching channel is found.
     */
    private var mCommandToken:String = ""

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        return try {
            val assignmentToken: String = deviceEntity?.token ?: ""
            // Must run before the Command is built, because it fills mCommandToken, which the next
            // statement but one reads.
            val cmdValues: CommandValues = generateCmdValue(context, deviceEntity)
            val device: String = deviceEntity?.deviceToken ?: ""

            Command(assignmentToken, "", mCommandToken, cmdValues, device)

        } catch (ex: Exception) {
            null
        }
    }

    private fun generateCmdValue(context: Context?, deviceEntity: DeviceEntity?): CommandValues {
        val itemName: String = getItemNameHomeStatus(context, deviceEntity)
        oldCommand.itemName = itemName
        return oldCommand
    }

    // Finds this device in the home's device list and takes the first item of its first non-empty channel link.
    private fun getItemNameHomeStatus(context: Context?, deviceEntity: DeviceEntity?): String {
        // Missing tokens become empty strings and are still sent, so the response decides the
        // outcome.
        val token: String = AppTokenManager.getInstance().getAccessToken(context) ?: ""
        val homeToken: String = AppTokenManager.getInstance().getHomeToken(context) ?: ""
        mCommandToken = ""
        try {
            // Runs the request synchronously with the arguments 0 and 500, blocking the calling
            // thread until it returns.
            var response = ApiUtils.getDeviceService().getDeviceEntitiesString(token, homeToken, 0, 500).execute()
            // A null or unsuccessful response throws here. The outer catch rethrows it, so
            // getCommand returns null.
            if (response == null || !response.isSuccessful) {
                throw IllegalStateException("Device list request failed")
            }
            if (response != null && response.body() != null) {
                // The body is read as {data: {content: [devices]}}. A missing data or content
                // level falls through to the empty result, and a non-object body throws on the
                // cast.
                val jsonObject = response.body() as JsonObject
                val daDa: JsonObject? = jsonObject.getAsJsonObject("data")
                if (daDa != null) {
                    val jsonArray: JsonArray? = daDa.getAsJsonArray("content")
                    if (jsonArray != null) {
                        try{
                            for (i in 0 until jsonArray.size()){
                                try{
                                    val element: JsonElement = jsonArray.get(i)
                                    // Devices are matched on assignmentToken against the entity's
                                    // token, with both sides defaulting to "". An entity without a
                                    // token therefore matches the first device that lacks the
                                    // field.
                                    val jsonAssignToken: String = element.asJsonObject?.get("assignmentToken")?.asString ?: ""
                                    val assignToken: String = deviceEntity?.token ?: ""
                                    if(!(jsonAssignToken == assignToken)){
                                        continue
                                    }
                                    // A matched device without itemChannelLink throws here, which
                                    // ends the scan through the per-device catch below.
                                    val jsonItemChannelLinkH: JsonElement = element.asJsonObject.get("itemChannelLink")
                                    LogUtils.d("Num of Channel: " + jsonItemChannelLinkH.asJsonObject.size())
                                    try{
                                        // Entries are scanned in the JSON object's key order. The
                                        // first key whose array has an element becomes
                                        // mCommandToken, and that element becomes the name. For
                                        // example, {"a": [], "b": ["x"]} gives token b and name x.
                                        jsonItemChannelLinkH.asJsonObject.entrySet().forEach { entry ->
                                            val childArray: JsonArray? = entry.value.asJsonArray
                                            if(childArray != null && childArray.size() > 0){
                                                mCommandToken = entry.key
                                                // Because forEach is inline, this return leaves
                                                // getItemNameHomeStatus directly.
                                                return childArray.get(0).asString
                                            }
                                        }
                                    }catch(ex: Exception){
                                        // A link value that is not an array makes asJsonArray
                                        // throw, so the lookup returns an empty name with
                                        // mCommandToken still empty.
                                        return ""
                                    }

                                }catch(ex: Exception){
                                    // A failure while reading any element, matched or not, stops
                                    // scanning the rest of the list.
                                    break
                                }
                            }
                        }catch(ex: Exception){

                        }
                    }
                }
            }
        }catch(ex: Exception){
            // Rethrown so that getCommand's catch returns null instead of a Command with an empty
            // token.
            throw ex
        }
        // Reached when no device matches or none of its channel arrays has an element.
        // mCommandToken is then empty.
        return ""
    }
}

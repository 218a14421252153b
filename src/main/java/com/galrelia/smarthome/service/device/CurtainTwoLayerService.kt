/*
 * Keeps a command type string for a two-layer curtain on top of CurtainService, and offers two
 * static helpers. One helper reduces two layer commands to a single state by converting each
 * layer's commandValues through JSON into CommandValues. The other finds the token of the
 * CommandType whose name matches a channel.
 */
package com.galrelia.smarthome.service.device

import com.google.gson.Gson
import com.galrelia.smarthome.service.device.service.ICommandCurtainTwoLayer
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandType
import com.galrelia.smarthome.service.model.mode.CommandValues

class CurtainTwoLayerService: CurtainService(), ICommandCurtainTwoLayer {

    /**
     * Holds the string last passed to setTypeCommand; it is empty until then.
     */
    private var mTypeCommand: String = ""

    override fun setTypeCommand(type: String) {
        this.mTypeCommand = type
    }

    companion object{
        const val COMMAND1 = "command1"
        const val COMMAND2 = "command2"

        // Returns 0 when both layers report 0 (or the values cannot be read), otherwise 1.
        fun getStateCurtain(gson: Gson?, curtain1: Command?, curtain2: Command?): Int {

            if (gson == null ) return 0
            if (curtain1 == null && curtain2 == null) return 0

            var commandValues1: CommandValues?
            var commandValues2: CommandValues?

            var value1 = -1
            var value2 = -1

            try {
                // The Gson round trip turns commandValues into CommandValues; a null layer
                // serializes to "null", fromJson gives null, and the value access then throws, so
                // a single null layer also returns 0.
                commandValues1 = gson.fromJson(gson.toJson(curtain1?.commandValues), CommandValues::class.java)

                // The value must parse as an integer: "50" gives 50, while "50.5" throws and
                // returns 0.
                value1 = commandValues1.value.toInt()

                commandValues2 = gson.fromJson(gson.toJson(curtain2?.commandValues) , CommandValues::class.java)
                value2 = commandValues2.value.toInt()
            } catch (e: Exception){
                return 0
            }

            // For example, 0 and 30 give 1.
            if (value1 == 0 && value2 == 0) return 0

            return 1
        }

        fun getCommandTokenChannel(channelName: String, commands: List<CommandType>?): String {

            if (commands == null || commands.isEmpty()) return ""

            // first() throws NoSuchElementException when no name matches; only a null or empty
            // list gives an empty string.
            return commands
                .filter { commandType -> commandType.name == channelName }
                .map { commandType -> commandType.token }.first()
        }
    }


}

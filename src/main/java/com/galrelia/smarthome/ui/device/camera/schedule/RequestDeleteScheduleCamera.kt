/*
 * Has the same shape as the create request, but cmd_type defaults to "delete" and its Schcam
 * carries only an id and a channel.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

class RequestDeleteScheduleCamera {
    var isWifi = true
    var deviceToken = ""
    var commandToken = "setValue"
    var parentThingToken = ""
    var commandValues: CommandValues? = null

    class CommandValues {
        var item_name = ""
        var value: Value? = null

        class Value {
            var cmd_type = "delete"
            var schcam: Schcam? = null

            class Schcam {
                var id = 0
                var channel = ""
            }
        }
    }
}

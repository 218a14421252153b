/*
 * Holds the body of a create request for a camera schedule. It carries the device and parent
 * tokens, the "setValue" command, and nested command values whose Schcam holds an id, start and
 * end times, days, value and channel.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

class RequestAddScheduleCamera {
    var isWifi = true
    var deviceToken = ""
    var commandToken = "setValue"
    var parentThingToken = ""
    var commandValues: CommandValues? = null

    class CommandValues {
        var item_name = ""
        var value: Value? = null

        class Value {
            var cmd_type = "create"
            var schcam: Schcam? = null

            class Schcam {
                var id = 0
                var timer_start = ""
                var timer_end = ""
                var days = ""
                var value = ""
                var channel = ""
            }
        }
    }
}

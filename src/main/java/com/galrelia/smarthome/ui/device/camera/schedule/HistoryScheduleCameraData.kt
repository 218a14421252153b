/*
 * Mutable holder for one schedule history record: identifiers, command and item fields, status,
 * creation and update strings, and a nested Config. The Config holds timer start and end, days and
 * a value. Every string field defaults to empty instead of null. Only config and old_config are
 * nullable, and old_config stays a raw string while config is a typed object. Both toString
 * overrides print every field, and the outer one includes the nested Config.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

class HistoryScheduleCameraData {
     var id: String = ""
     var trans_code: String = ""
     var cmd_name: String = ""
     var cmd_type: String = ""
     var thing_token: String = ""
     var parent_thing_token: String = ""
     var event_type: String = ""
     var item_name: String = ""
     var type: String = ""
     var status: String = ""
     var config: Config? = null
     var old_config: String? = null
     var createdAt: String = ""
     var updatedAt: String = ""
    override fun toString(): String {
        return "HistoryScheduleCameraData(id='$id', trans_code='$trans_code', cmd_name='$cmd_name', cmd_type='$cmd_type', thing_token='$thing_token', parent_thing_token='$parent_thing_token', event_type='$event_type', item_name='$item_name', type='$type', old_config='$old_config', status='$status', createdAt='$createdAt', updatedAt='$updatedAt', config=$config)"
    }

    class Config {
        var id: String = ""
        var timer_start: String = ""
        var timer_end: String = ""
        var days: String = ""
        var value: String = ""

        override fun toString(): String {
            return "Config(id='$id', timer_start='$timer_start', timer_end='$timer_end', days='$days', value='$value')"
        }

    }
}

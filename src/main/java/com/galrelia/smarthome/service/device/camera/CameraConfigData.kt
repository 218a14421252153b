/*
 * Carries a set of camera settings, each one nullable, covering video encoding, a scheduled hour
 * and minute, night vision, recording, detection lines, uploads, Wi-Fi and storage targets.
 */
package com.galrelia.smarthome.service.device.camera

/**
 * Every field defaults to null, so an instance can carry only the settings being set and leave all
 * others unset.
 */
data class CameraConfigData(
    val video_codec:String? = null,
    val image_quality:String? = null,
    val position:String? = null,
    val auto_upgrade:String? = null,
    val hour:Int? = null,
    val minute:Int? = null,

    val en_night_vision:String? = null,
    val en_recording:String? = null,
    val sensitivity:String? = null,
    val resolution:Int? = null,
    val bitrate:String? = null,
    val fps:Int? = null,
    val line_position:List<String>? = null,

    val enable:Boolean? = null,
    val append:Boolean? = null,

    val video_file_name: List<String>?=null,

    val image_upload:Boolean?=null,

    val ssid:String? =null,
    val password:String? =null,

    val sdcard:Boolean? = null,
    val cloud:Boolean? = null,
) {
    // Wi-Fi credentials and storage flags are left out of the string form
    override fun toString(): String {
        // This replaces the generated data-class toString, and ssid, password, sdcard and cloud
        // are never interpolated, so text built from it never contains them.
        return "CameraConfigData(video_codec=$video_codec, image_quality=$image_quality, position=$position, " +
                "auto_upgrade=$auto_upgrade, hour=$hour, minute=$minute, en_night_vision=$en_night_vision, " +
                "en_recording=$en_recording, sensitivity=$sensitivity, resolution=$resolution, bitrate=$bitrate, " +
                "fps=$fps, line_position=$line_position, enable=$enable, append=$append, " +
                "video_file_name=$video_file_name, image_upload=$image_upload)"
    }
}

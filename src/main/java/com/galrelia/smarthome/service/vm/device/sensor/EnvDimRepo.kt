/*
 * Builds the option lists for an environment sensor's screen settings and maps the device's
 * key/value strings onto those options. genListTime pairs fixed IDs and labels with the seconds in
 * LIST_TIME by index, and getDataTimeDimSync matches the "onscreen" value against that list.
 * Display mode and screen-on time are read from the "screen" and "onscreen" keys, and text that
 * fails to parse falls back to a default. Labels come from the activity's string resources, so
 * each list is rebuilt on every call.
 */
package com.galrelia.smarthome.service.vm.device.sensor

import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.sensor.EnvSetting
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSetting
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSync
import com.galrelia.smarthome.service.vm.BaseRepository
import com.galrelia.smarthome.utils.AppUtils

class EnvDimRepo(val activity: FragmentActivity): BaseRepository<DeviceEntity>() {
    companion object {
        const val MODE_SCREEN_DUST = 1
        const val MODE_SCREEN_TEMP = 2
        const val MODE_SCREEN_HUMIDITY = 3
        const val MODE_SCREEN_BRIGHTNESS = 4
        const val ID_DISPLAY_SEQUENCE = 0
        const val ID_DISPLAY_ALL = 1

        const val ID_10_SECOND = 1
        const val ID_30_SECOND = 2
        const val ID_60_SECOND = 3
        const val ID_5_MINUTE = 4
        const val ID_10_MINUTE = 5
        const val ID_30_MINUTE = 6
        const val ID_NEVER_DIM_OFF = 11
        const val ID_PROXIMITY_SENSOR = 21
        /**
         * Seconds per time option, read by position in genListTime, so entry order must match the
         * order of the list.add calls there, not ascending time.
         */
        private val LIST_TIME = arrayListOf(
                10f,    //10s
                60f,    //60s
                600f,   //10 minute
                30f,    //30s
                300f,   //5 minute
                1800f,  //30m
            )
    }

    override fun getData(onResult: (Boolean, ResultOf<DeviceEntity>) -> Unit) {
    }

    fun getIdModeChoose(mode: Int): Int {
        // Only 0 maps to ID_DISPLAY_SEQUENCE; every other value, including unknown ones, maps to
        // ID_DISPLAY_ALL.
        return when (mode) {
            ID_DISPLAY_SEQUENCE -> ID_DISPLAY_SEQUENCE
            else -> ID_DISPLAY_ALL
        }
    }

    fun getDataTimeDimSync(map: HashMap<String, String>): TimeDimSync {
        val time = AppUtils.getValueFromKey(map, "onscreen")
        // Non-numeric text keeps 60, which then matches the 60s option.
        var timeFloat = 60f
        try {
            timeFloat = time.toFloat()
        }catch (e: NumberFormatException) { }
        // Used when no option matches, so "0" or "45" both give ID_60_SECOND.
        var timeRes = TimeDimSync(true, ID_60_SECOND)
        genListTime().forEach {
            // Exact float match, for example "300" gives 300f, which matches LIST_TIME[4] and
            // returns ID_5_MINUTE.
            if (timeFloat == it.value) {
                timeRes = TimeDimSync(true, it.id)
                return timeRes
            }
        }
        return timeRes
    }

    fun initDataTime(onResult: (Boolean, ResultOf<List<TimeDimSetting>>) -> Unit) {
        onResult(true, ResultOf.Success(genListTime()))
    }

    fun getListDisplay(): List<EnvSetting> {
        val list = arrayListOf<EnvSetting>()
        // The sequence option is flagged true as the preselected entry.
        list.add(EnvSetting(
            ID_DISPLAY_SEQUENCE,
            activity.getString(R.string.display_sequence),
            true))
        list.add(EnvSetting(
            ID_DISPLAY_ALL,
            activity.getString(R.string.display_main_param),
            false))
        return list
    }

    fun getListSetting(): List<EnvSetting> {
        val list = arrayListOf<EnvSetting>()
        // Never-dim-off is flagged true as the preselected entry.
        list.add(EnvSetting(
            ID_NEVER_DIM_OFF,
            activity.getString(R.string.never_dim_off),
            true))
        list.add(EnvSetting(
            ID_PROXIMITY_SENSOR,
            activity.getString(R.string.proximity_sensor),
            false))
        return list
    }

    private fun genListTime(): List<TimeDimSetting> {
        val list = arrayListOf<TimeDimSetting>()
        list.add(TimeDimSetting(ID_10_SECOND,"10s", LIST_TIME[0], false))
        // The 60s option is the only one flagged true, which matches the 60s fallback in
        // getDataTimeDimSync.
        list.add(TimeDimSetting(ID_60_SECOND,"60s",  LIST_TIME[1], true))
        list.add(TimeDimSetting(ID_10_MINUTE,
            "10 ${activity.getString(R.string.minute)}",  LIST_TIME[2], false))
        list.add(TimeDimSetting(ID_30_SECOND,"30s",  LIST_TIME[3], false))
        list.add(TimeDimSetting(ID_5_MINUTE,
            "5 ${activity.getString(R.string.minute)}",  LIST_TIME[4], false))
        list.add(TimeDimSetting(ID_30_MINUTE,
            "30 ${activity.getString(R.string.minute)}",  LIST_TIME[5], false))
        return list
    }

    fun getDisplayMode(map: HashMap<String, String>?): Int {
        // When the value is missing or not an integer, the result stays 0, which equals
        // ID_DISPLAY_SEQUENCE.
        var displayMode = 0
        val mode = AppUtils.getValueFromKey(map, "screen")
        try {
            displayMode = mode.toInt()
        }catch (e: NumberFormatException) {
        }
        return displayMode
    }

    fun isScreenAlwaysOn(map: HashMap<String, String>?): Boolean {
        // Stays true on parse failure; any numeric zero, such as "0" or "0.0", also gives true.
        var alwaysOn = true
        try {
            val keyData = AppUtils.getValueFromKey(map, "onscreen")
            alwaysOn = keyData.toFloat() == 0f
        }catch (e: NumberFormatException) { }
        return alwaysOn
    }

    fun getTimeScreenOn(map: HashMap<String, String>?): Int {
        var timeScreenOn = 0
        try {
            val keyData = AppUtils.getValueFromKey(map, "onscreen")
            // toInt rejects decimal text such as "10.0", which leaves 0, while the float parsing
            // above accepts it.
            timeScreenOn = keyData.toInt()
        }catch (e: NumberFormatException) { }
        return timeScreenOn
    }
}

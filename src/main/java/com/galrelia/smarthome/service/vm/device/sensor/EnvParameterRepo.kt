/*
 * Builds the preset setting rows shown for dust, temperature, humidity and brightness sensors, and
 * marks which row is active. The public handlers run a generator inside try/catch. They report
 * either true with Success and the list, or false with Failure and the device_error string,
 * through the callback. The map-based generators first build fixed rows. They then parse the
 * device config map by substring-matching each key and set isActive by comparing each row's bounds
 * or id with the parsed result. The position-based temperature variants skip parsing and mark the
 * row at the given list index instead.
 */
package com.galrelia.smarthome.service.vm.device.sensor

import androidx.fragment.app.FragmentActivity

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting
import com.galrelia.smarthome.service.model.device.sensor.ParamLuxSetting
import com.galrelia.smarthome.service.model.device.sensor.ParamSetting
import com.galrelia.smarthome.service.vm.BaseRepository

/**
 * Holds the activity only for getString calls, which supply every localized label and unit suffix
 * in the generated rows.
 */
class EnvParameterRepo(val activity: FragmentActivity) : BaseRepository<Any?>() {

    /**
     * The parse functions match these keys against map keys with contains, not equality, so a key
     * that merely includes one of them also matches.
     */
    companion object {

        const val OPERATE_LARGE = ">"
        const val OPERATE_SMALLER = "<"

        const val KEY_MODE_TEMP = "temperature_text"
        const val KEY_MODE_HUD = "humidity_text"
        const val KEY_MODE_LUX = "light_text"

        const val KEY_TEMP_LOW = "temperature_low"
        const val KEY_TEMP_HIGH = "temperature_high"

        const val KEY_HUD_LOW = "humidity_low"
        const val KEY_HUD_HIGH = "humidity_high"

        const val KEY_DUST_LOW = "dust_low"
        const val KEY_DUST_MED = "dust_med"
        const val KEY_DUST_HIGH = "dust_high"

        const val KEY_LUX_OPER = "light_equ"
        const val KEY_LUX_VALUE = "light_limit"

        const val TEMP_UNIT = "temperature_unit"
        const val TEMP_C = "C"
        const val TEMP_F = "F"

    }

    /**
     * Tags passed into the dust, humidity and brightness rows.
     */
    private val DUST_EPA = "epa"
    private val DUST_WHO = "who"
    private val BRIGHT_STD = "bright"
    private val HUD_STD = "hud"

    /**
     * Temperature row ids also equal list positions: header 0, then rows 1 to 3. This is what lets
     * the position-based builders mark a row by index.
     */
    private val TEMP_TYPE_HEADER = 0
    private val TEMP_HIGH = 3
    private val TEMP_MED = 2
    private val TEMP_LOW = 1

    private val DUST_HIGH = 3
    private val DUST_MED = 2
    private val DUST_LOW = 1

    private val HUD_HIGH = 3
    private val HUD_MED = 2
    private val HUD_LOW = 1

    /**
     * These ids are also reused for the three dust rows.
     */
    private val BRIGHT_HIGH = 3
    private val BRIGHT_MED = 2
    private val BRIGHT_LOW = 1


    /**
     * The entry point for device config data. type chooses the generator, std matters only for
     * Temperature, and map holds the device's key/value config. Any exception while building, such
     * as from a resource lookup, becomes false plus Failure. A sensor type not listed in
     * genListByType gives true with an empty list.
     */
    fun handleConfigData(
        type: ParamsConstant.Sensor,
        std: String,
        map: HashMap<String, String>,
        onResult: (Boolean, ResultOf<List<EnvParamSetting>>) -> Unit
    ) {
        try {
            val list = genListByType(type, std, map)
            onResult.invoke(true, ResultOf.Success(list))
        } catch (ex: Exception) {
            onResult.invoke(false, ResultOf.Failure(activity.getString(R.string.device_error)))
        }
    }

    /**
     * Used when a temperature row is picked by position rather than from device data. With the
     * default posSelected of 0, only the header row is active. A position outside 0 to 3 leaves
     * every row inactive.
     */
    fun handleConfigDataTemp(
        std: String,
        posSelected: Int = TEMP_TYPE_HEADER,
        onResult: (Boolean, ResultOf<List<EnvParamSetting>>) -> Unit
    ) {
        try {
            val list = genListTempWithPosSelect(std, posSelected)
            onResult.invoke(true, ResultOf.Success(list))
        } catch (ex: Exception) {
            onResult.invoke(false, ResultOf.Failure(activity.getString(R.string.device_error)))
        }
    }


    private fun genListByType(
        type: ParamsConstant.Sensor,
        std: String,
        map: HashMap<String, String>
    ): List<EnvParamSetting> {
        return when (type) {
            ParamsConstant.Sensor.Dust -> getListDustWHO(map)
            // Only an exact TEMP_C match picks Celsius. Any other std, including lowercase c or an
            // empty string, yields the Fahrenheit rows.
            ParamsConstant.Sensor.Temperature -> if (std == TEMP_C) getListTempCelsius(map) else getListTempF(map)
            ParamsConstant.Sensor.Humidity -> getListHud(map)
            ParamsConstant.Sensor.Brightness -> getListBright(map)
            else -> java.util.ArrayList()
        }
    }

    private fun genListTempWithPosSelect(std: String, posSelect: Int): List<EnvParamSetting> {
        return if (std == TEMP_C) getListTempCelsius(posSelect) else getListTempF(posSelect)
    }


    /**
     * Dust bounds are kept as raw strings and never parsed, so a non-numeric value appears
     * verbatim in the descriptions. Example: dust_low=15 and dust_high=35 give < 15 ug/m3, the
     * from/to text around 15 and 35, and > 35 ug/m3.
     */
    private fun getListDustWHO(map: HashMap<String, String>): List<EnvParamSetting> {
        var vLow = "25"
        var vMed = "37.5"
        for (entry in map.entries) {
            val key = entry.key
            if (key.contains(KEY_DUST_LOW)) vLow = entry.value
            // The dust_high entry sets both the middle row's upper bound and the bad row's
            // threshold. If several keys contain the same substring, whichever the HashMap yields
            // last wins.
            if (key.contains(KEY_DUST_HIGH)) vMed = entry.value
        }

        val desGood = "< $vLow ug/m3"
        val desAverage = "${activity.getString(R.string.from)} $vLow ${activity.getString(R.string.to)} $vMed ug/m3"
        val desBad = "> $vMed ug/m3"

        val list = ArrayList<EnvParamSetting>()
        // These rows keep the isActive state they were constructed with; nothing below changes it.
        list.add(EnvParamSetting(BRIGHT_LOW, activity.getString(R.string.good_healthy), 0f, 0f, DUST_WHO, false, desGood, false))
        list.add(EnvParamSetting(BRIGHT_MED, activity.getString(R.string.sensor_normal), 0f, 0f, DUST_WHO, false, desAverage, false))
        list.add(EnvParamSetting(BRIGHT_HIGH, activity.getString(R.string.not_good_healthy), 0f, 0f, DUST_WHO, false, desBad, false))
        return list
    }

    private fun getListTempCelsius(map: HashMap<String, String>): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()
        // The header row sits at index 0 with zero bounds. Because the match loop also compares
        // its 0f bounds, it becomes the only active row when the map has no parseable
        // temperature_low or temperature_high.
        list.add(EnvParamSetting(TEMP_TYPE_HEADER, "", 0f, 0f, TEMP_C, true, ""))

        val desGood = "25${activity.getString(R.string.celcius)} - 28${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_LOW, activity.getString(R.string.good_everyone), 25f, 28f, "", false, desGood))

        val desInfant = "26${activity.getString(R.string.celcius)} - 28${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_MED, activity.getString(R.string.good_infant), 26f, 28f, "", false, desInfant))

        val desOld = "26${activity.getString(R.string.celcius)} - 27${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_HIGH, activity.getString(R.string.good_old_and_patient), 26f, 27f, "", false, desOld))

        val envSetting = parseDataTemp(map)
        for (item in list) {
            // Uses exact float equality. temperature_low=26 and temperature_high=28 parse to 26f
            // and 28f, matching only the infant row, while 26 and 27.5 match no row. Every row's
            // isActive is overwritten, whatever was passed to the constructor.
            item.isActive = item.value1 == envSetting.valueLow && item.value2 == envSetting.valueHigh
        }

        return list
    }

    private fun getListTempCelsius(pos: Int): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()
        list.add(EnvParamSetting(TEMP_TYPE_HEADER, "", 0f, 0f, TEMP_C, true, ""))

        val desGood = "25${activity.getString(R.string.celcius)} - 28${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_LOW, activity.getString(R.string.good_everyone), 25f, 28f, "", false, desGood))

        val desInfant = "26${activity.getString(R.string.celcius)} - 28${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_MED, activity.getString(R.string.good_infant), 26f, 28f, "", false, desInfant))

        val desOld = "26${activity.getString(R.string.celcius)} - 27${activity.getString(R.string.celcius)}"
        list.add(EnvParamSetting(TEMP_HIGH, activity.getString(R.string.good_old_and_patient), 26f, 27f, "", false, desOld))
        // Marks exactly the row at index pos. Since ids equal indexes here, pos 2 activates the
        // TEMP_MED infant row.
        for (i in 0 until list.size) {
            list[i].isActive = i == pos
        }

        return list
    }

    /**
     * Same layout as the Celsius rows but with Fahrenheit bounds. Parsed bounds are compared as
     * stored with no unit conversion, so temperature_low=25 and temperature_high=28 match nothing
     * in this list.
     */
    private fun getListTempF(map: HashMap<String, String>): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()
        list.add(EnvParamSetting(TEMP_TYPE_HEADER, "", 0f, 0f, TEMP_F, true, ""))

        val desGood = "77${activity.getString(R.string.fahrenheit)} - 82.4${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_LOW, activity.getString(R.string.good_everyone), 77f, 82.4f, "", false, desGood))

        val desInfant = "78.8${activity.getString(R.string.fahrenheit)} - 82.4${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_MED, activity.getString(R.string.good_infant), 78.8f, 82.4f, "", false, desInfant))

        val desOld = "78.8${activity.getString(R.string.fahrenheit)} - 80.6${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_HIGH, activity.getString(R.string.good_old_and_patient), 78.8f, 80.6f, "", false, desOld))

        val envSetting = parseDataTemp(map)
        for (item in list) {
            item.isActive = item.value1 == envSetting.valueLow && item.value2 == envSetting.valueHigh
        }

        return list
    }

    private fun getListTempF(pos: Int): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()
        list.add(EnvParamSetting(TEMP_TYPE_HEADER, "", 0f, 0f, TEMP_F, true, ""))

        val desGood = "77${activity.getString(R.string.fahrenheit)} - 82.4${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_LOW, activity.getString(R.string.good_everyone), 77f, 82.4f, "", false, desGood))

        val desInfant = "78.8${activity.getString(R.string.fahrenheit)} - 82.4${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_MED, activity.getString(R.string.good_infant), 78.8f, 82.4f, "", false, desInfant))

        val desOld = "78.8${activity.getString(R.string.fahrenheit)} - 80.6${activity.getString(R.string.fahrenheit)}"
        list.add(EnvParamSetting(TEMP_HIGH, activity.getString(R.string.good_old_and_patient), 78.8f, 80.6f, "", false, desOld))

        for (i in 0 until list.size) {
            list[i].isActive = i == pos
        }

        return list
    }


    /**
     * Humidity has no header row. When the map lacks humidity bounds, the parsed 0f/0f matches no
     * row and all rows end inactive.
     */
    private fun getListHud(map: HashMap<String, String>): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()

        val desGood = "40% - 70%"
        list.add(EnvParamSetting(HUD_LOW, activity.getString(R.string.good_everyone), 40f, 70f, HUD_STD, false, desGood))

        val desInfant = "40% - 60%"
        list.add(EnvParamSetting(HUD_MED, activity.getString(R.string.good_infant), 40f, 60f, HUD_STD, false, desInfant))

        val desOld = "45% - 55%"
        list.add(EnvParamSetting(HUD_HIGH, activity.getString(R.string.good_old_and_patient), 45f, 55f, HUD_STD, false, desOld))

        val envSetting = parseDataHumidity(map)
        for (item in list) {
            item.isActive = item.value1 == envSetting.valueLow && item.value2 == envSetting.valueHigh
        }

        return list
    }


    private fun getListBright(map: HashMap<String, String>): List<EnvParamSetting> {
        val list = ArrayList<EnvParamSetting>()

        // The first Int is the id compared with the parsed light_text index; ids 1 to 14 are not
        // in list order. Each threshold pairs with its operator string, e.g. 100f with < for the
        // rested row and with > for the stair row.
        list.add(EnvParamSetting(12, activity.getString(R.string.go_sleep), 10f, 0f, BRIGHT_STD, true, "<10 lux", true, OPERATE_SMALLER))
        list.add(EnvParamSetting(8, activity.getString(R.string.watch_movie), 50f, 0f, BRIGHT_STD, false, "<50 lux", true, OPERATE_SMALLER))
        list.add(EnvParamSetting(1, activity.getString(R.string.rested), 100f, 0f, BRIGHT_STD, false, "<100 lux", true, OPERATE_SMALLER))
        list.add(EnvParamSetting(2, activity.getString(R.string.for_stair_and_lobby), 100f, 0f, BRIGHT_STD, false, ">100 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(14, activity.getString(R.string.eat_rice), 200f, 0f, BRIGHT_STD, false, ">200 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(10, activity.getString(R.string.go_home), 300f, 0f, BRIGHT_STD, false, ">300 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(11, activity.getString(R.string.sensor_normal), 300f, 0f, BRIGHT_STD, false, ">300 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(3, activity.getString(R.string.do_exercise), 300f, 0f, BRIGHT_STD, false, ">300 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(13, activity.getString(R.string.for_kitchen), 500f, 0f, BRIGHT_STD, false, ">500 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(9, activity.getString(R.string.receive_guest), 550f, 0f, BRIGHT_STD, false, ">550 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(4, activity.getString(R.string.work), 550f, 0f, BRIGHT_STD, false, ">550 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(5, activity.getString(R.string.read_book), 550f, 0f, BRIGHT_STD, false, ">550 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(6, activity.getString(R.string.research), 700f, 0f, BRIGHT_STD, false, ">700 lux", true, OPERATE_LARGE))
        list.add(EnvParamSetting(7, activity.getString(R.string.work_in_detail), 1000f, 0f, BRIGHT_STD, false, ">1000 lux", true, OPERATE_LARGE))

        val envSetting = parseDataLux(map)
        for (item in list) {
            // Matches by id, not position. For example, light_text=5 activates only the read_book
            // row at list index 11. A missing or non-integer light_text leaves index 0, which no
            // row has, so none is active.
            item.isActive = envSetting.index == item.id
        }

        return list
    }

    /**
     * Each entry's checks run inside their own try. A non-numeric value only leaves that field at
     * its default, and parsing continues with the next entry.
     */
    private fun parseDataTemp(map: HashMap<String, String>): ParamSetting {
        var unit = TEMP_C
        var valueLow = 0f
        var valueHigh = 0f

        for (entry in map.entries) {
            val key = entry.key
            try {
                // The unit is uppercased, so c becomes C.
                if (key.contains(TEMP_UNIT)) unit = entry.value.uppercase()
                if (key.contains(KEY_TEMP_LOW)) valueLow = entry.value.toFloat()
                if (key.contains(KEY_TEMP_HIGH)) valueHigh = entry.value.toFloat()
            } catch (ex: NumberFormatException) {
                // Ignore values that are not numbers
            }
        }
        return ParamSetting(unit, valueLow, valueHigh)
    }

    /**
     * Same per-entry parsing as temperature. Missing or bad values stay 0f, and the unit is an
     * empty string.
     */
    private fun parseDataHumidity(map: HashMap<String, String>): ParamSetting {
        var valueLow = 0f
        var valueHigh = 0f

        for (entry in map.entries) {
            val key = entry.key
            try {
                if (key.contains(KEY_HUD_LOW)) valueLow = entry.value.toFloat()
                if (key.contains(KEY_HUD_HIGH)) valueHigh = entry.value.toFloat()
            } catch (ex: NumberFormatException) {
                // Ignore values that are not numbers
            }
        }
        return ParamSetting("", valueLow, valueHigh)
    }


    /**
     * light_text is read with toInt, so a decimal such as 5.0 throws, is ignored, and leaves index
     * 0. A malformed light_limit likewise leaves value at 0f.
     */
    private fun parseDataLux(map: HashMap<String, String>): ParamLuxSetting {
        var operate = ""
        var value = 0f
        var index = 0

        for (entry in map.entries) {
            val key = entry.key
            try {
                if (key.contains(KEY_LUX_OPER)) operate = entry.value
                if (key.contains(KEY_LUX_VALUE)) value = entry.value.toFloat()
                if (key.contains(KEY_MODE_LUX)) index = entry.value.toInt()
            } catch (ex: NumberFormatException) {
                // Ignore values that are not numbers
            }
        }
        return ParamLuxSetting(operate, value, index)
    }


    override fun getData(onResult: (Boolean, ResultOf<*>) -> Unit) {

    }

}

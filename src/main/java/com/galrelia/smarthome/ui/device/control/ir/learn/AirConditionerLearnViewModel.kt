/*
 * Builds air-conditioner IR learn and confirm requests from the user's current selections, then
 * records which setting combinations already have a learned code. doLearn and doConfirm turn the
 * selectors into a text payload, store it in dataLearn or dataServerLearn, and then fire a
 * one-shot event that tells the screen to make the matching API call. Learned results come back
 * through updateStateLearnOH or updateStateLearnServer. These mark keys in mapStateLearn, and
 * checkStateLearn then turns the map into the list of learned temperatures for the current mode,
 * fan and swing selection. The key format "mode-fan-swingH-swingV-temp" is shared by every method
 * that touches the map.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.galrelia.smarthome.service.database.SingleLiveEvent
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataOH
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataServer
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils

/**
 * Holds the air-conditioner IR learning state. learnMode 1 sends through the gateway payload
 * (IrDeviceAirDataOH); any other value sends through the server payload (IrDeviceAirDataServer).
 */
class AirConditionerLearnViewModel(
    application: Application
) : AndroidViewModel(application) {
    var firstChangeConfig: Boolean = false
    var isLearnedPower: Boolean = false
    var isEditLean: Boolean = false
    /**
     * The selectable temperatures. checkStateLearn walks this list, so it stays empty until
     * fetchTemperatures has run.
     */
    val temperatures = MutableLiveData<List<Int>>()
    /**
     * The mode and fan selectors both start at the AUTO constant. Fan speed reuses the
     * ModeFanValue constants as its own codes, with the meaning given by the fanSpeed mapping in
     * doLearn.
     */
    val mode = MutableLiveData<Int>(ModeFanValue.AUTO.value)
    val fan = MutableLiveData<Int>(ModeFanValue.AUTO.value)
    /**
     * Swing selectors hold SwingValue codes. Only ON is sent as text; every other value is sent as
     * an empty string.
     */
    val swingHoz = MutableLiveData<Int>(SwingValue.OFF.value)
    val swingVer = MutableLiveData<Int>(SwingValue.OFF.value)
    /**
     * Starts at 18, the lowest value that fetchTemperatures offers.
     */
    val temp = MutableLiveData<Int>(18)
    /**
     * When true, doLearn and doConfirm send a bare power-off payload that carries no temperature,
     * mode, fan or swing fields.
     */
    var learnPower: Boolean = false
    var learnMode: Int = 1

    val airLearnDevice = MutableLiveData<DeviceIrInfo>()
    val airDevice = MutableLiveData<DeviceEntity>()

    /**
     * These four one-shot events are fired only at the end of doLearn and doConfirm, one per learn
     * mode and action. Their handlers are expected to read the payload that was stored just
     * before.
     */
    val callApiLearnEvent = SingleLiveEvent<Unit>()
    val callApiServerLearnEvent = SingleLiveEvent<Unit>()
    val callApiOhConfirmEvent = SingleLiveEvent<Unit>()
    val callApiServerConfirmEvent = SingleLiveEvent<Unit>()

    /**
     * Hold the most recent request built by doLearn or doConfirm. Only the field that matches
     * learnMode is refreshed on each call.
     */
    val dataLearn = MutableLiveData<IrDeviceAirDataOH>()
    val dataServerLearn = MutableLiveData<IrDeviceAirDataServer>()
    /**
     * Holds the millisecond timestamp, as text, of the last server-mode request. It is renewed on
     * every server payload, so a learn and a later confirm never share one.
     */
    var transCode: String = ""

    //map theo mode - fan - swing h- swing v-temp
    var mapStateLearn: HashMap<String, Boolean> = hashMapOf()
    /**
     * Values are true when the combination has been learned, and false when checkStateLearn has
     * looked at it and found no learned code.
     */
    var mapStateLearnFromEdit: HashMap<String, Boolean> = hashMapOf()
    /**
     * The temperatures learned for the current mode, fan and swing selection, as published by
     * checkStateLearn.
     */
    val tempsLearned: MutableLiveData<List<Int>> = MutableLiveData()
    /**
     * Fires once for each power-off entry found in a learned-result list.
     */
    val updatePowerLearned: SingleLiveEvent<Unit> = SingleLiveEvent()

    fun fetchTemperatures() {
        // Offers thirteen whole degrees, 18 through 30. checkStateLearn only looks at these
        // values, so a learned key for any other temperature never reaches tempsLearned.
        temperatures.value = listOf(18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30)
    }

    fun doLearn() {
        // The gateway value read here goes into the power-off payloads only. The power-on payloads
        // leave the gateway field out.
        val moduleUUID = AppTokenManager.getInstance().getGatewayPw(getApplication())
        if (learnPower) {
            if (learnMode == 1) {
                // In gateway mode, the thing token comes from the gateway configuration uid. In
                // server mode, it comes from the "hardwareId" entry of the configuration map.
                dataLearn.value = IrDeviceAirDataOH(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "OFF",
                    gatewayId = moduleUUID,
                    typeCode = LearnType.AirConditioner.type,
                    thing_token = airDevice.value?.configurationGatewayClass?.uid ?: "",
                )
            } else {
                transCode = (System.currentTimeMillis()).toString()
                dataServerLearn.value = IrDeviceAirDataServer(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "OFF",
                    gateway = moduleUUID,
                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thingToken = AppUtils.getValueFromKey(airDevice.value?.configurationGatewayHashMap, "hardwareId"),
                    transCode = transCode
                )
            }
        } else {
            if (learnMode == 1) {
                dataLearn.value = IrDeviceAirDataOH(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "ON",
                    temp = temp.value.toString(),
                    mode = when (mode.value) {
                        ModeFanValue.AUTO.value -> "AUTO"
                        ModeFanValue.HEAT.value -> "HEAT"
                        ModeFanValue.COOL.value -> "COOL"
                        else -> "DRY"

                    },
                    fanSpeed = when (fan.value) {
                        ModeFanValue.AUTO.value -> "FAN_AU"
                        ModeFanValue.HEAT.value -> "FAN_MED"
                        ModeFanValue.COOL.value -> "FAN_LO"
                        else -> "FAN_HI"
                    },
                    swingV = when (swingVer.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },
                    swingH = when (swingHoz.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },

                    typeCode = LearnType.AirConditioner.type,
                    thing_token = airDevice.value?.configurationGatewayClass?.uid ?: "",
                )
            } else {
                transCode = (System.currentTimeMillis()).toString()
                dataServerLearn.value = IrDeviceAirDataServer(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "ON",
                    temp = temp.value.toString(),
                    mode = when (mode.value) {
                        ModeFanValue.AUTO.value -> "AUTO"
                        ModeFanValue.HEAT.value -> "HEAT"
                        ModeFanValue.COOL.value -> "COOL"
                        else -> "DRY"

                    },
                    fanSpeed = when (fan.value) {
                        ModeFanValue.AUTO.value -> "FAN_AU"
                        ModeFanValue.HEAT.value -> "FAN_MED"
                        ModeFanValue.COOL.value -> "FAN_LO"
                        else -> "FAN_HI"
                    },
                    swingV = when (swingVer.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },
                    swingH = when (swingHoz.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },

                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thingToken = AppUtils.getValueFromKey(airDevice.value?.configurationGatewayHashMap, "hardwareId"),
                    transCode = transCode,
                )
            }
        }

        // The payload is assigned above before the event fires. Because setting a MutableLiveData
        // value is synchronous, a handler that reads dataLearn or dataServerLearn sees this
        // request.
        if (learnMode == 1) {
            callApiLearnEvent.call()
        } else {
            callApiServerLearnEvent.call()
        }
    }


    /**
     * Builds the same payloads as doLearn, except that gateway-mode payloads also carry brandCode,
     * and then fires the confirm events instead of the learn events.
     */
    fun doConfirm() {
        val moduleUUID = AppTokenManager.getInstance().getGatewayPw(getApplication())
        if (learnPower) {
            if (learnMode == 1) {
                dataLearn.value = IrDeviceAirDataOH(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "OFF",
                    gatewayId = moduleUUID,
                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thing_token = airDevice.value?.configurationGatewayClass?.uid ?: "",
                )
            } else {
                // A new transCode is made here, so the confirm request does not reuse the
                // timestamp from the learn step.
                transCode = (System.currentTimeMillis()).toString()
                dataServerLearn.value = IrDeviceAirDataServer(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "OFF",
                    gateway = moduleUUID,
                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thingToken = AppUtils.getValueFromKey(airDevice.value?.configurationGatewayHashMap, "hardwareId"),
                    transCode = transCode,
                )
            }
        } else {
            if (learnMode == 1) {
                dataLearn.value = IrDeviceAirDataOH(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "ON",
                    temp = temp.value.toString(),
                    mode = when (mode.value) {
                        ModeFanValue.AUTO.value -> "AUTO"
                        ModeFanValue.HEAT.value -> "HEAT"
                        ModeFanValue.COOL.value -> "COOL"
                        else -> "DRY"

                    },
                    fanSpeed = when (fan.value) {
                        ModeFanValue.AUTO.value -> "FAN_AU"
                        ModeFanValue.HEAT.value -> "FAN_MED"
                        ModeFanValue.COOL.value -> "FAN_LO"
                        else -> "FAN_HI"
                    },
                    swingV = when (swingVer.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },
                    swingH = when (swingHoz.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },
                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thing_token = airDevice.value?.configurationGatewayClass?.uid ?: "",
                )
            } else {
                transCode = (System.currentTimeMillis()).toString()
                dataServerLearn.value = IrDeviceAirDataServer(
                    codeSetName = airLearnDevice.value?.ir_codeset ?: "",
                    brandName = airLearnDevice.value?.brand ?: "",
                    power = "ON",
                    temp = temp.value.toString(),
                    mode = when (mode.value) {
                        ModeFanValue.AUTO.value -> "AUTO"
                        ModeFanValue.HEAT.value -> "HEAT"
                        ModeFanValue.COOL.value -> "COOL"
                        else -> "DRY"

                    },
                    fanSpeed = when (fan.value) {
                        ModeFanValue.AUTO.value -> "FAN_AU"
                        ModeFanValue.HEAT.value -> "FAN_MED"
                        ModeFanValue.COOL.value -> "FAN_LO"
                        else -> "FAN_HI"
                    },
                    swingV = when (swingVer.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },
                    swingH = when (swingHoz.value) {
                        SwingValue.ON.value -> "ON"
                        else -> ""
                    },

                    typeCode = LearnType.AirConditioner.type,
                    brandCode = airLearnDevice.value?.brandCode ?: "",
                    thingToken = AppUtils.getValueFromKey(airDevice.value?.configurationGatewayHashMap, "hardwareId"),
                    transCode = transCode,
                )
            }
        }

        // As in doLearn, the event goes out only after the payload is set.
        if (learnMode == 1) {
            callApiOhConfirmEvent.call()
        } else {
            callApiServerConfirmEvent.call()
        }
    }

    /**
     * Marks the currently selected combination as learned. It returns without changing anything if
     * any of the five selectors is null.
     */
    fun updateStateLearn() {
        //map theo mode - fan - swing h- swing v-temp
        val modeValue = mode.value ?: return
        val fanValue = fan.value ?: return
        val swingHozValue = swingHoz.value ?: return
        val swingVerValue = swingVer.value ?: return
        val tempValue = temp.value ?: return
        // For example, with temp at 24 the key is the mode, fan, horizontal swing and vertical
        // swing codes followed by "-24", all joined by dashes.
        val key = "$modeValue-$fanValue-$swingHozValue-$swingVerValue-$tempValue"
        mapStateLearn[key] = true


    }

    /**
     * Entries are only added to mapStateLearn and are never cleared, so combinations from earlier
     * calls stay marked.
     */
    fun updateStateLearnOH(learns: List<IrDeviceAirDataOH>) {
        val tempLearned: MutableList<Int> = mutableListOf()
        learns.forEach { ele ->
            if (ele.power == "OFF") {
                updatePowerLearned.call()

            }
            // An entry missing any of the five fields adds no key. A power-only entry therefore
            // counts only through the check above.
            if (ele.mode != null && ele.fanSpeed != null && ele.swingH != null && ele.swingV != null && ele.temp != null) {
                // Text that is not COOL, DRY or AUTO falls back to the HEAT code. This matches
                // doLearn, which sends the HEAT code as "HEAT".
                val mode = when (ele.mode) {
                    "COOL" -> ModeFanValue.COOL.value
                    "DRY" -> ModeFanValue.DRY.value
                    "AUTO" -> ModeFanValue.AUTO.value
                    else -> ModeFanValue.HEAT.value
                }
                // FAN_MED and any unknown text map to the HEAT code, which reverses doLearn's
                // FAN_MED encoding.
                val fanSpeed = when (ele.fanSpeed) {
                    "FAN_HI" -> ModeFanValue.DRY.value
                    "FAN_AU" -> ModeFanValue.AUTO.value
                    "FAN_LO" -> ModeFanValue.COOL.value
                    else -> ModeFanValue.HEAT.value
                }
                val swingH = when (ele.swingH) {
                    "ON" -> SwingValue.ON.value
                    else -> SwingValue.OFF.value
                }
                val swingV = when (ele.swingV) {
                    "ON" -> SwingValue.ON.value
                    else -> SwingValue.OFF.value
                }
                //map theo mode - fan - swing h- swing v-temp
                val key = "${mode}-${fanSpeed}-$swingH-$swingV-${ele.temp}"
                mapStateLearn[key] = true
                var temp: Int = 0
                try {
                    temp = ele.temp!!.toInt()
                } catch (e: Exception) {
                }
                tempLearned.add(temp)
            }

        }
        // Recomputes tempsLearned right away, so the screen reflects the keys added above.
        checkStateLearn()
    }


    /**
     * Applies the same decoding and key rules as updateStateLearnOH to server results.
     */
    fun updateStateLearnServer(learns: List<IrDeviceAirDataServer>) {
        val tempLearned: MutableList<Int> = mutableListOf()
        learns.forEach { ele ->
            if (ele.power == "OFF") {
                // Fires once for every power-off entry, so a list with two such entries triggers
                // the event twice.
                updatePowerLearned.call()

            }
            if (ele.mode != null && ele.fanSpeed != null && ele.swingH != null && ele.swingV != null && ele.temp != null) {
                val mode = when (ele.mode) {
                    "COOL" -> ModeFanValue.COOL.value
                    "DRY" -> ModeFanValue.DRY.value
                    "AUTO" -> ModeFanValue.AUTO.value
                    else -> ModeFanValue.HEAT.value
                }
                val fanSpeed = when (ele.fanSpeed) {
                    "FAN_HI" -> ModeFanValue.DRY.value
                    "FAN_AU" -> ModeFanValue.AUTO.value
                    "FAN_LO" -> ModeFanValue.COOL.value
                    else -> ModeFanValue.HEAT.value
                }
                val swingH = when (ele.swingH) {
                    "ON" -> SwingValue.ON.value
                    else -> SwingValue.OFF.value
                }
                val swingV = when (ele.swingV) {
                    "ON" -> SwingValue.ON.value
                    else -> SwingValue.OFF.value
                }
                //map theo mode - fan - swing h- swing v-temp
                val key = "${mode}-${fanSpeed}-$swingH-$swingV-${ele.temp}"
                mapStateLearn[key] = true
                var temp: Int = 18
                try {
                    temp = ele.temp!!.toInt()
                } catch (e: Exception) {
                }
                tempLearned.add(temp)
            }

        }
        // Like the gateway variant, this refreshes tempsLearned from the updated map.
        checkStateLearn()
    }


    /**
     * For each offered temperature, looks up the key for the current mode, fan and swing. Unseen
     * keys are stored as false, and temperatures whose key is true are collected. For example, if
     * keys for 20 and 24 are true under the current selection, tempsLearned becomes [20, 24] and
     * the other eleven temperatures gain false entries if they were absent.
     */
    fun checkStateLearn() {
        val tempLearned: MutableList<Int> = mutableListOf()
        temperatures.value?.forEach { ele ->
            if (mode.value != null && fan.value != null && swingHoz.value != null && swingVer.value != null) {
                val key = "${mode.value!!}-${fan.value!!}-${swingHoz.value!!}-${swingVer.value!!}-${ele}"
                // A false entry is never turned into true here. Only updateStateLearn or the two
                // result handlers can set a key to true.
                if (!mapStateLearn.containsKey(key)) {
                    mapStateLearn[key] = false
                } else {
                    if (mapStateLearn[key] == true) {
                        tempLearned.add(ele)
                    }
                }
            }
        }
        // This runs even when temperatures is null, in which case it publishes an empty list.
        tempsLearned.value = tempLearned
    }
}

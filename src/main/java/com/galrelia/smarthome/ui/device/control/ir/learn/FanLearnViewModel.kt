/*
 * Holds the state for learning infrared fan commands and turns it into request payloads for the
 * view to send. doLearn and doConfirm read the codeset and brand from fanLearnDevice and the
 * gateway data from fanDevice. They choose the function name (the power command or the current
 * fanMode name) and then branch on learnMode. Mode 1 fills dataLearn or dataConfirmOh keyed by the
 * gateway uid; any other value fills dataServerLearn with a hardwareId and a fresh transCode. Each
 * path then fires a one-shot event so the view makes the API call. The updateStateLearn methods
 * map learned function names back to modes through mapData, so mapData must be filled first.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.galrelia.smarthome.service.database.SingleLiveEvent
import com.galrelia.smarthome.service.device.FanService.IrFanCommand
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import java.util.UUID
import kotlin.Unit

class FanLearnViewModel(application: Application) : AndroidViewModel(application) {
    val fanLearnDevice = MutableLiveData<DeviceIrInfo>()
    val fanDevice = MutableLiveData<DeviceEntity>()

    val callApiLearnEvent = SingleLiveEvent<Unit>()
    val callApiServerLearnEvent = SingleLiveEvent<Unit>()
    val callApiOhConfirmEvent = SingleLiveEvent<Unit>()
    val callApiServerConfirmEvent = SingleLiveEvent<Unit>()
    /**
     * The mode currently being learned; it is only read when learnPower is false.
     */
    var fanMode: ModeAirInfo? = null
    var fanModes = ArrayList<ModeAirInfo>()
    var isEditLean = false
    var isLearnedPower = false
    /**
     * When true, doLearn and doConfirm send the power command instead of fanMode's name.
     */
    var learnPower = false
    /**
     * A value of 1 takes the gateway path; any other value takes the server path with a transCode.
     */
    var learnMode = 1
    val dataLearn = MutableLiveData<IrDeviceTvData>()
    val dataServerLearn = MutableLiveData<IrDeviceTvDataServer>()
    val dataConfirmOh = MutableLiveData<CodeSetData>()
    /**
     * Id of the latest server-path request, replaced by a new UUID on each server-path doLearn or
     * doConfirm.
     */
    var transCode = ""
    /**
     * Maps a function name to its mode; learned names that are missing here are skipped when
     * building updateModesLearned.
     */
    var mapData = HashMap<String, ModeAirInfo>()
    val updatePowerLearned = SingleLiveEvent<Unit>()
    val updateModesLearned = SingleLiveEvent<List<ModeAirInfo>>()
    /**
     * Walks the learned entries once, firing updatePowerLearned for each power entry and
     * collecting mapped modes in input order. For example, [power, "Swing"] with only "Swing" in
     * mapData fires power once and posts [SwingMode]. An empty input posts an empty list.
     */
    fun updateStateLearnOH(learns: List<IrDeviceTvDataServer>){
        val modes = ArrayList<ModeAirInfo>()
        learns.forEach { irData ->
            if (irData.functionName == IrFanCommand.POWER.command) {
                updatePowerLearned.call()
            }
            if (mapData.containsKey(irData.functionName)) {
                mapData[irData.functionName]?.let { modes.add(it) }
            }
        }
        updateModesLearned.value = modes
    }
    /**
     * Same mapping as updateStateLearnOH, applied to results from the server path.
     */
    fun updateStateLearnServer(learns: List<IrDeviceTvDataServer>) {
        val modes = ArrayList<ModeAirInfo>()
        learns.forEach { irData ->
            if (irData.functionName == IrFanCommand.POWER.command) {
                updatePowerLearned.call()
            }
            if (mapData.containsKey(irData.functionName)) {
                mapData[irData.functionName]?.let { modes.add(it) }
            }
        }
        updateModesLearned.value = modes
    }

    fun doLearn() {
        val gateway = AppTokenManager.getInstance().getGatewayPw(getApplication())
        // A missing device or codeset becomes an empty string rather than null, so the payload is
        // always built.
        val irCode: String = fanLearnDevice.value?.ir_codeset ?: ""
        val deviceCode: String = LearnType.Fan.type
        val brand: String = fanLearnDevice.value?.brand ?: ""
        // If learnPower is false and fanMode is null, the function name is an empty string.
        val functionName: String =
            if (!learnPower) (fanMode?.modeName) ?: "" else IrFanCommand.POWER.command
        if (learnMode == 1) {
            dataLearn.value = IrDeviceTvData(
                functionName = functionName,
                codeSetName = irCode,
                typeCode = deviceCode,
                brandName = brand,
                gatewayId = gateway,
                thing_token = fanDevice.value?.configurationGatewayClass?.uid ?: ""
            )
            callApiLearnEvent.call()
        } else {
            // The server path identifies the device by the gateway map's hardwareId instead of the
            // gateway uid.
            val hardwareId = AppUtils.getValueFromKey(fanDevice.value?.configurationGatewayHashMap, "hardwareId")
            // A new UUID is made on every call, so two learn attempts never share a transCode.
            transCode = UUID.randomUUID().toString()
            dataServerLearn.value = IrDeviceTvDataServer(
                functionName = functionName,
                codeSetName = irCode,
                brandName = brand,
                gateway = gateway,
                thingToken = hardwareId,
                typeCode = deviceCode,
                transCode = transCode
            )
            callApiServerLearnEvent.call()
        }
    }

    /**
     * Mirrors doLearn but also sends brandCode. On the gateway path, CodeSetData carries no
     * gateway or brand name. The server path writes to dataServerLearn, replacing any pending
     * learn payload.
     */
    fun doConfirm() {
        val gateway = AppTokenManager.getInstance().getGatewayPw(getApplication())
        val irCode: String = fanLearnDevice.value?.ir_codeset ?: ""
        val deviceCode: String = LearnType.Fan.type
        val brand: String = fanLearnDevice.value?.brand ?: ""
        val brandCode: String = fanLearnDevice.value?.brandCode ?: ""
        val functionName: String =
            if (!learnPower) (fanMode?.modeName) ?: "" else IrFanCommand.POWER.command
        if (learnMode == 1) {
            dataConfirmOh.value = CodeSetData(
                functionName = functionName,
                typeCode = deviceCode,
                brandCode = brandCode,
                codeSetName = irCode,
                thing_token = fanDevice.value?.configurationGatewayClass?.uid ?: ""
            )
            callApiOhConfirmEvent.call()
        } else {
            val hardwareId = AppUtils.getValueFromKey(fanDevice.value?.configurationGatewayHashMap, "hardwareId")
            transCode = UUID.randomUUID().toString()
            dataServerLearn.value = IrDeviceTvDataServer(
                functionName = functionName,
                codeSetName = irCode,
                brandName = brand,
                gateway = gateway,
                thingToken = hardwareId,
                typeCode = deviceCode,
                brandCode = brandCode,
                transCode = transCode
            )
            callApiServerConfirmEvent.call()
        }
    }

}

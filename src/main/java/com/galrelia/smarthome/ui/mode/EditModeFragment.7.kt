package com.galrelia.smarthome.ui.mode

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.AutomationService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import java.util.Locale

class EditModeFragment : BaseFragment(), View.OnClickListener,
    DeviceModeAdapter.ItemClickListener,
    AutoAdapter.ItemClickListener {

    private var mSceneService: SceneService? = null
    private var mMapCommand: HashMap<String, String>? = hashMapOf()
    private var mListDevice: List<DeviceEntity>? = null

    private var mListAutomation: List<RuleModel>? = null

    // Switches and IR controllers carry the token of the controlled device in their command values.
    internal fun getTokenFromController(viewModel: DeviceViewModel?, command: Command): String {
        var token = command.deviceToken ?: ""

        // The cached list is used when it has entries. Otherwise the view model is asked
        // synchronously for the device.
        val deviceController: DeviceEntity? =
            if (mListDevice.isNullOrEmpty()) {
                viewModel?.getDeviceSync(token)
            } else {
                mListDevice!!.firstOrNull {
                    (it.deviceToken ?: "") == token
                }
            }
        val typeToken = deviceController?.deviceTypeToken ?: ""

        if (typeToken == ThingType.VinsmartSwitch1.type ||
            typeToken == ThingType.VinsmartSwitch2.type ||
            typeToken == ThingType.VinsmartSwitch2OneWire.type ||
            typeToken == ThingType.VinsmartSwitch1OneWire.type ||
            typeToken == ThingType.VinsmartSwitch3.type ||
            typeToken == ThingType.VinsmartSwitch4.type ||
            typeToken == ThingType.SmartPlug.type ||
            typeToken == ThingType.VsmartPlug.type
        ) {
            val commandValues = DeviceUtils.getCommandValues(mGson, command)
            // For switches and plugs, the command values hold the real target. When the token is
            // missing, the slave device is found by item name.
            token = commandValues.deviceToken ?: ""
            if (token.isEmpty()) {
                val itemName = commandValues.itemName
                VirtualService.getSlaveDevice(itemName ?: "", mListDevice)
                    ?.let { token = it.deviceToken ?: "" }
            }
        } else if (typeToken == ThingType.IrController2.type) {
            val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, command)
            token = commandValues.deviceToken ?: ""

            if (token.isEmpty()) {
                // With no token, the IR device uid is read from the control request JSON in the
                // value.
                val controlRequest = mGson.fromJson(
                    commandValues.value,
                    IrDeviceControlRequest::class.java
                )
                val deviceUid = controlRequest.deviceThingUid
                AirService.getInstance().getIrDevice(
                    deviceUid,
                    mListDevice
                )?.let { token = it.deviceToken ?: "" }
            }
        }

        // For other types, the command's own device token is returned, or an empty string when it
        // is null.
        return token
    }

    internal fun getDevices(
        viewModel: DeviceViewModel?,
        mode: ModeHomeInfo?,
        deviceTokens: List<String>?
    ): List<DeviceEntity>? {
        var devices: MutableList<DeviceEntity>? =
            (if (mListDevice.isNullOrEmpty()) {
                viewModel?.getDeviceChosen(deviceTokens)?.toMutableList()
            } else {
                mListDevice!!.filter {
                    // A null token list matches nothing, which leads to a null return below.
                    deviceTokens?.contains(it.deviceToken) ?: false
                }.toMutableList()
            })

        if (devices.isNullOrEmpty()) return null

        // A mode without commands yields null rather than devices without state.
        val commands: MutableList<Command> = mode?.commands ?: return null

        for (i in devices.indices) {
            try {
                var command: Command?
                val type = devices[i]?.deviceTypeToken ?: ""

                if (type == ThingType.VirtualDevice.type) {
                    val itemName = devices[i].configurationGatewayClass?.item_name ?: ""
                    command = commands.first {
                        DeviceUtils.getCommandValues(mGson, it).itemName == itemName
                    }
                } else if (type == ThingType.IrDevice.type) {
                    val uid = devices[i]?.configurationGatewayClass?.uid ?: ""
                    command = null

                    // There is no break, so when several commands name the same uid, the last one
                    // in the list wins.
                    for (cmd in commands) {
                        val commandValues = DeviceUtils.getCommandValues(mGson, cmd)
                        val value = commandValues.value

                        // Commands with no value cannot name an IR device.
                        if (value.isNullOrEmpty()) continue

                        try {
                            val controlRequest = mGson.fromJson(
                                commandValues.value,
                                IrDeviceControlRequest::class.java
                            )

                            if (controlRequest.deviceThingUid == uid) {
                                command = cmd
                            }
                        } catch (e: JsonSyntaxException) {
                            // Commands whose value is not valid request JSON are skipped, so one
                            // bad command cannot hide a later match.
                            continue
                        }
                    }
                } else {
                    command = commands.first { cmd ->
                        cmd.deviceToken == devices[i]?.deviceToken
                    }
                }

                // Always set device state for all device types
                val deviceWithState = getDeviceWithState(devices[i]!!, command!!, commands)
                // The original entity is kept when no stateful copy is produced.
                if (deviceWithState != null) {
                    devices[i] = deviceWithState
                }
            } catch (e: Exception) {
                continue
            }
        }
        return devices
    }

    internal fun getAuto(mode: ModeHomeInfo?, ids: List<String>?): List<DeviceEntity>? {

        LogUtils.d("EditModeFragment", "getAuto ids: ${ids?.size ?: 0}")
        LogUtils.d("EditModeFragment", "getAuto mListAutomation: ${mListAutomation?.size ?: 0}")

        val autos: List<RuleModel>? =
            mListAutomation?.filter {
                // Null ids select no rules.
                ids?.contains(it.uid) ?: false
            }

        LogUtils.d("EditModeFragment", "getAuto autos: ${autos?.size ?: 0}")

        val devices = mutableListOf<DeviceEntity>()

        try {
            // A mode without commands yields an empty list, not null.
            val commands: MutableList<Command> = mode?.commands ?: return devices


            // A null `mListAutomation` throws here. The catch logs it and an empty list is
            // returned.
            for (i in 0 until autos!!.size) {
                val listCommand = arrayListOf<Command>()
                for (command in commands) {
                    if (getRuleIdFromValue(
                            DeviceUtils.getCommandValues(
                                mGson,
                                command
                            ).value
                        ) == autos[i].uid
                    ) {
                        listCommand.add(command)
                    }
                }

                if (listCommand.isEmpty()) continue

                // Only the first command naming this rule decides its row. Later matches are
                // ignored.
                val command = listCommand[0]
                // The command values are serialized and parsed back to get a typed `CommandValues`
                // from whatever `commandValues` holds.
                val commandValue = mGson.fromJson(
                    mGson.toJson(command.commandValues),
                    CommandValues::class.java
                )

                // The whole command is stored as JSON, keyed by rule uid, and replaces any earlier
                // entry for that rule.
                mMapCommand!![autos[i].uid] = mGson.toJson(command)

                val device = DeviceEntity()
                // Automation rows use the rule uid as both token and device token. That uid is
                // their key.
                device.token = autos[i].uid
                device.isChoose = commandValue.value.let { value -> getStateAuto(value) }
                device.deviceToken = autos[i].uid
                device.deviceTypeToken = mPersistenceDevice?.deviceTypeToken
                device.rule = autos[i]
                devices.add(device)
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }

        LogUtils.d("EditModeFragment", "getAuto devices: ${devices.size}")

        return devices.toMutableList()
    }

    private fun getStateAuto(value: String): Boolean {
        return AutomationService.isActive(value)
    }

    override fun onTurnOnOffClick(position: Int, isOn: Boolean) {
        val item = mAdapter?.getItem(position)

        if (item != null) {
            val type = listOf(
                ThingType.VirtualDevice.type,
                ThingType.IrDevice.type,
                ThingType.VinSmartDimmer.type,
                ThingType.VinsmartRgbController.type,
                ThingType.GoogleHome.type
            )

            // The type token is lowercased before the check, so entries in the list match only if
            // they are lowercase too. Other types open the device screen instead of toggling. A
            // null item falls through to the toggle.
            if (item.deviceTypeToken.toString().lowercase(Locale.getDefault()) !in type) {
                onItemDeviceClick(position)
                return
            }
        }

        updateStateDevices(position, isOn)
        enableBtnEdit()
    }

    override fun onItemDeviceClick(position: Int) {
        // Taps within 1000 ms of the last one are ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
        lastClickTime = SystemClock.elapsedRealtime()
        enableBtnEdit()
        mDeviceCurrentSelect = position
        val item = mAdapter?.getItem(position)

        if (item != null) {
            mSceneService?.handleDeviceModeClick(item)
        }
    }

    override fun onAddDevice() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return

        lastClickTime = SystemClock.elapsedRealtime()
        transitToSetupDevice()
    }

    override fun onTurnOnOffAuto(position: Int, isOn: Boolean) {
        try {
            // With no baseline or a position past it, any toggle enables editing. Otherwise
            // editing is enabled only when the state differs from the baseline.
            if (mListAutoBefore.isNullOrEmpty() || position >= mListAutoBefore?.size ?: 0) {
                enableBtnEdit()
            } else {
                if (hasAuto()) {
                    if (mListAutoBefore!![position].isChoose != isOn) {
                        enableBtnEdit()
                    }
                }
            }

            // The state is applied whether or not editing was enabled.
            updateStateAuto(position, isOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAddAuto() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return

        lastClickTime = SystemClock.elapsedRealtime()
        transitToSetupAuto()
    }

    private fun updateStateDevices(
        position: Int,
        isOn: Boolean,
        command: Command? = null
    ) {
        try {
            // The list is not changed while RecyclerView is laying out, because
            // `notifyItemChanged` at that time throws. The toggle is then dropped.
            if (requireView().findViewById<RecyclerView>(R.id.list_device) != null &&
                !requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout
            ) {
                mAdapter?.getItem(position)?.isChoose = isOn
                mAdapter?.notifyItemChanged(position)

                val device = mAdapter?.getItem(position) ?: return

                if (device.rule == null) {
                    // When a command is given, it is pushed into the service before the device
                    // command is rebuilt from the updated row.
                    if (command != null) {
                        mSceneService?.hotUpdateCommand(
                            device.deviceToken,
                            command
                        )
                    }
                    mSceneService?.updateCommandDevice(device)
                } else {
                    mSceneService?.updateCommandAuto(device, isOn)
                }
            }

        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("updateStateIrAirConditioner exception: $e")
        }
    }

    private fun updateStateAuto(position: Int, isOn: Boolean) {
        try {
            val device = mAutoAdapter?.getItem(position) ?: return
            // The service is updated before the layout check, so it records the new state even
            // when the row is not redrawn.
            if (device.rule != null) {
                mSceneService?.updateCommandAuto(device, isOn)
            }

            if (requireView().findViewById<RecyclerView>(R.id.list_auto) == null ||
                requireView().findViewById<RecyclerView>(R.id.list_auto).isComputingLayout
            ) return

            mAutoAdapter!!.getItem(position)!!.isChoose = isOn
            mAutoAdapter!!.notifyDataSetChanged()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    var mAdapter: DeviceModeAdapter? = null
    private var mAutoAdapter: AutoAdapter? = null

    private var mListAutoBefore: MutableList<DeviceEntity>? = null
    private var mDeviceCurrentSelect = 0
    private var mPersistenceDevice: DeviceEntity? = null
}

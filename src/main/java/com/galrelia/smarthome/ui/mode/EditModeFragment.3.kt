package com.galrelia.smarthome.ui.mode

import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.CurtainService
import com.galrelia.smarthome.service.device.CurtainTwoLayerService
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.LampService
import com.galrelia.smarthome.service.device.SirentService
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.SoundPlugService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.mode.MsgCommandSound
import com.galrelia.smarthome.service.event.mode.MsgCurtainTwoLayer
import com.galrelia.smarthome.service.event.mode.MsgRefreshScene
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.ConfigurationGateway
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.reflect.Type
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener,
    AutoAdapter.ItemClickListener {
    /**
     * Maps a device token to the JSON of the command chosen for it. Writes are skipped while the
     * map is null, except in the Google Home branch.
     */
    private var mMapCommand: HashMap<String, String>? = null
    internal var mModeInfo: ModeHomeInfo? = null
    internal var mAdapter: DeviceModeAdapter? = null
    internal var mAutoAdapter: AutoAdapter? = null
    /**
     * Adapter position of the device that the command, sound and curtain events apply to. Every
     * handler reads and updates this one position.
     */
    private var mDeviceCurrentSelect = 0

    /**
     * Handles a command picked for the device at mDeviceCurrentSelect. The device type token picks
     * how its on/off or status is shown, and the command JSON is then stored under its token.
     * Types not listed below change neither the view nor the map.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: Command?) {
        if (command != null) {
            // The whole Command is serialized up front, so the map keeps the full command JSON for
            // the device, not just its value.
            val data = mGson.toJson(command)
            val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, command)
            try {
                if (mAdapter != null) {
                    val deviceInfo: DeviceEntity? = mAdapter?.getItem(mDeviceCurrentSelect)
                    if (deviceInfo != null) {
                        val deviceToken = deviceInfo.getDeviceToken()
                        val deviceTypeToken: String? = deviceInfo.getDeviceTypeToken()

                        // IR devices are split by ir_type: "TV" reads isOn(), air conditioners get
                        // the full command as well, and any other IR type is judged by the TV rule
                        // on the raw value.
                        if (deviceTypeToken == ThingType.IrDevice.getType()) {
                            val conf: ConfigurationGateway = deviceInfo.getConfigurationGatewayClass()
                            val type = conf.ir_type
                            val value = commandValues.getValue()
                            when (type) {
                                "TV" -> {
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        commandValues.isOn()
                                    )
                                }

                                "AC", "Air Conditioner" -> {
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        !AirService.isAirOff(value),
                                        command
                                    )
                                }

                                else -> {
                                    updateStateDevices(
                                        mDeviceCurrentSelect,
                                        TelevisionService.isTvOn(value)
                                    )
                                }
                            }
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.LightPhilipsZigbee.getType()
                            || deviceTypeToken == ThingType.LightPhilips.getType()
                            || deviceTypeToken == ThingType.VinsmartRgbController.getType()
                        ) {
                            val value: String? = commandValues.getValue()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                LampService.isLampActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.Curtain1.getType()
                            || deviceTypeToken == ThingType.Curtain1New.getType()
                        ) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = CurtainService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VirtualDevice.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = VirtualService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.AreaStatus.getType()) {
                            val value = commandValues.getValue()
                            updateStateHomeStatus(
                                mDeviceCurrentSelect,
                                value
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.Irobot.getType()) {
                            val value = commandValues.getValue()
                            updateStateIrobotStatus(
                                mDeviceCurrentSelect,
                                value
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.GoogleHome.getType()) {
                            val value: String? = (command.getCommandValues() as CommandValues).getValue()
                            val service: ICommandService = GoogleHomeService()
                            updateStateGoogleStatus(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            // Unlike the other branches, this write has no null check: with a null
                            // map the !! throws and the catch at the end swallows it, after the
                            // Google status has already been updated.
                            mMapCommand!![deviceToken] = data
                        } else if (deviceTypeToken == ThingType.SmartPlug.getType() || deviceTypeToken == ThingType.XiaomiPlug.getType() || deviceTypeToken == ThingType.VsmartPlug.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = SmartPlugService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.XiaomiGeneric1.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric2.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric3.getType()
                            || deviceTypeToken == ThingType.XiaomiGeneric4.getType()
                        ) {
                            // Xiaomi cleaning devices show a status from the raw value instead of
                            // a plain active flag.
                            if (DeviceUtils.isXiaomiCleanDevice(deviceInfo)) {
                                val value = commandValues.getValue()
                                updateStateXiaomiCleanStatus(
                                    mDeviceCurrentSelect,
                                    value
                                )
                                if (mMapCommand != null) {
                                    mMapCommand!![deviceToken] = data
                                }
                            } else {
                                val value: String? = commandValues.getValue()
                                val service: ICommandService = XiaomiGenericService()
                                updateStateDevices(
                                    mDeviceCurrentSelect,
                                    service.isActive(value)
                                )
                                if (mMapCommand != null) {
                                    mMapCommand!![deviceToken] = data
                                }
                            }
                        } else if (deviceTypeToken == ThingType.ValveWaterGeekLink.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = ValveWaterGeekLinkService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VinsmartSiren.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = SirentService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        } else if (deviceTypeToken == ThingType.VinSmartDimmer.getType()) {
                            val value: String? = commandValues.getValue()
                            val service: ICommandService = DimmerService()
                            updateStateDevices(
                                mDeviceCurrentSelect,
                                service.isActive(value)
                            )
                            if (mMapCommand != null) {
                                mMapCommand!![deviceToken] = data
                            }
                        }
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(eventType: Message?) {
        // what == 99 asks to redraw both lists and the mode icon
        if (eventType != null && eventType?.what == 99) {
            mAdapter?.notifyDataSetChanged()
            mAutoAdapter?.notifyDataSetChanged()
            mModeInfo?.let { updateIcon(it) }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: MsgCommandSound) {
        // The order of this list is the stored format: index 0 is voice and index 1 is music, so
        // readers of the map entry depend on it.
        val values: MutableList<Any?> = ArrayList()
        values.add(command.voice)
        values.add(command.music)
        if (mAdapter != null) {
            val deviceInfo: DeviceEntity? = mAdapter?.getItem(mDeviceCurrentSelect)
            if (deviceInfo != null) {
                val deviceToken = deviceInfo.getDeviceToken()
                // The TypeToken gives Gson the declared List type for serializing the list.
                val type1: Type = object : TypeToken<List<*>>() {}.type
                try {
                    // If serialization fails, the map keeps its previous entry for the device, but
                    // the sound status below is still updated.
                    if (mMapCommand != null) mMapCommand!![deviceToken] = mGson.toJson(values, type1)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                updateSoundStatus(
                    mDeviceCurrentSelect,
                    SoundPlugService.getStateSoundDevice(mGson, command.voice, command.music)
                )
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(command: MsgCurtainTwoLayer) {
        // Index 0 is curtain1 and index 1 is curtain2. The stored JSON array depends on this
        // order.
        val values: MutableList<Any?> = ArrayList()
        values.add(command.curtain1)
        values.add(command.curtain2)
        val deviceInfo: DeviceEntity? = if (mAdapter != null) {
            mAdapter?.getItem(mDeviceCurrentSelect)
        } else {
            null
        }
        // The try below covers only the map write, so if there is no adapter or no item at the
        // selected index, this !! throws out of the event handler.
        val deviceToken = deviceInfo!!.getDeviceToken()
        val type1: Type = object : TypeToken<List<*>>() {}.type
        try {
            if (mMapCommand != null) mMapCommand!![deviceToken] = mGson.toJson(values, type1)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        updateCurtain2LayerStatus(
            mDeviceCurrentSelect,
            CurtainTwoLayerService.getStateCurtain(mGson, command.curtain1, command.curtain2)
        )
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msg: MsgRefreshScene) {
        // Every event is logged, including those meant for other screens.
        LogUtils.e("EVENT BUS DATA FROM " + msg.fromClass.toString() +
                " and check destination is " + (msg.toClass == Companion::class.java)
        )
        // The match is against the companion object's class, not EditModeFragment's own class, so
        // a sender has to set toClass to EditModeFragment.Companion::class.java for a refresh to
        // happen here.
        if (msg.toClass == Companion::class.java) {
            refreshScene()
        }
    }


    companion object {
        /**
         * The "mode_data" and "area_token" keys must match whatever reads these arguments back.
         */
        fun newInstance(mode: ModeHomeInfo, areaToken: String): Fragment {
            val fragment = EditModeFragment()
            val bundle = Bundle()
            bundle.putSerializable("mode_data", mode)
            bundle.putString("area_token", areaToken)
            fragment.arguments = bundle
            return fragment
        }
    }
}

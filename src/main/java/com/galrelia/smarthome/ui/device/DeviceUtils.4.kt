package com.galrelia.smarthome.ui.device

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.chart.BrightnessChartFragment
import com.galrelia.smarthome.ui.device.airpurifier.AirPurifierFragment
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.control.ir.DeviceIrChooseFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerFragment
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment
import com.galrelia.smarthome.ui.device.gateway.GatewayDetailFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirConditionerFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.SmartAirConditionerFragment
import com.galrelia.smarthome.ui.device.ir.fan.IrFanFragment
import com.galrelia.smarthome.ui.device.ir.television.IrTelevisionFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.lamp.LampFragment
import com.galrelia.smarthome.ui.device.other.IrobotFragment
import com.galrelia.smarthome.ui.device.other.XiaomiCleanRobotFragment
import com.galrelia.smarthome.ui.device.sensor.SensorBaseFragment
import com.galrelia.smarthome.ui.device.template.GoogleHomeFragment
import com.galrelia.smarthome.ui.device.template.IrTemplateBasicFragment
import com.galrelia.smarthome.ui.device.template.IrTemplateFragment
import com.galrelia.smarthome.ui.device.template.SirenTemplateFragment
import com.galrelia.smarthome.ui.device.template.ValveGeekFragment
import com.galrelia.smarthome.ui.device.template.VirtualTemplateFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiGenericFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragment
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.SwitchDetailFragment
import com.galrelia.smarthome.ui.device.vinswitch.curtain.SwitchCurtainFragment
import com.galrelia.smarthome.ui.device.vinswitch.scene.SwitchSceneFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import java.io.Serializable
import java.lang.ref.WeakReference

object DeviceUtils {
    /**
     * The camera screen is cached across clicks. Holding it weakly lets it be reclaimed once no
     * screen holds it, so every read must handle a cleared reference.
     */
    private var newCameraFragment: WeakReference<NewCameraFragment>? = null

    /**
     * Opens the screen that controls the tapped device, chosen by its type token.
     */
    fun onItemDeviceClick(
        deviceAssignment: DeviceEntity,
        lstDevice: List<DeviceEntity>,
        context: Context,
        fm: FragmentManager?
    ) {
        try {
            // A null token is treated as an empty string, so the comparisons below need no null
            // checks.
            val deviceTypeToken: String = deviceAssignment.deviceTypeToken ?: ""
            Log.d("deviceTypeToken", deviceTypeToken)
            // Without a fragment manager no screen can be added, so nothing happens after the
            // token is logged.
            if (fm == null) {
                return
            }
            when {
                deviceTypeToken == ThingType.IrController2.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        DeviceIrChooseFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.AirPurifier.getType()
                        || deviceTypeToken == ThingType.AirPurifier_BA400.getType()
                        || deviceTypeToken == ThingType.AirPurifier_PO600.getType()
                        || deviceTypeToken == ThingType.AirPurifier_PO800.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        AirPurifierFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // Branches are tried in order and the first match wins. These three contains()
                // checks match the type text anywhere in the token, so such a token opens their
                // screen even if it also equals a type tested further down.
                deviceTypeToken.contains(ThingType.LumiSensorHt.getType()) -> {
                    // This chart screen is created without the device.
                    FragmentUtils.addFragment(
                        fm,
                        BrightnessChartFragment(),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken.contains(ThingType.VirtualDevice.getType()) -> {
                    FragmentUtils.addFragment(
                        fm,
                        VirtualTemplateFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken.contains(ThingType.Airconditioner.getType()) -> {
                    FragmentUtils.addFragment(
                        fm,
                        SmartAirConditionerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // All six switch variants, one-wire included, share the same detail screen.
                deviceTypeToken == ThingType.VinsmartSwitch1.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch2.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch3.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch4.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Curtain1.getType() || deviceTypeToken == ThingType.Curtain1New.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        CurtainOneLayerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Curtain2Layer.getType() || deviceTypeToken == ThingType.Curtain2LayerNew.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        CurtainTwoLayerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.LightPhilipsZigbee.getType() || deviceTypeToken == ThingType.LightPhilips.getType()
                        || deviceTypeToken == ThingType.VinsmartRgbController.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        LampFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // Old and new scene switch variants, one to four buttons, share one screen.
                deviceTypeToken == ThingType.VinsmartScene4.getType() || deviceTypeToken == ThingType.VinsmartScene4Old.getType()
                        || deviceTypeToken == ThingType.VinsmartScene2.getType() || deviceTypeToken == ThingType.VinsmartScene3.getType()
                        || deviceTypeToken == ThingType.VinsmartScene1.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchSceneFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.GoogleHome.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        GoogleHomeFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.SmartPlug.getType() || deviceTypeToken == ThingType.VsmartPlug.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SmartPlugSwitchFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.XiaomiPlug.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        XiaomiPlugFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.XiaomiGeneric1.getType() || deviceTypeToken == ThingType.XiaomiGeneric2.getType()
                        || deviceTypeToken == ThingType.XiaomiGeneric3.getType() || deviceTypeToken == ThingType.XiaomiGeneric4.getType() -> {
                    // All four Xiaomi generic types share this split. Clean devices get the robot
                    // screen and every other device gets the generic one.
                    if (isXiaomiCleanDevice(deviceAssignment)) {
                        FragmentUtils.addFragment(
                            fm,
                            XiaomiCleanRobotFragment.newInstance(deviceAssignment),
                            R.id.content,
                            true
                        )
                    } else {
                        FragmentUtils.addFragment(
                            fm,
                            XiaomiGenericFragment.newInstance(deviceAssignment),
                            R.id.content,
                            true
                        )
                    }
                }

                deviceTypeToken == ThingType.ValveWaterGeekLink.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        ValveGeekFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.VinDoorSensor.getType() || deviceTypeToken == ThingType.SensorMagnet.getType() ||
                        deviceTypeToken == ThingType.XiaomiLock.getType() || deviceTypeToken == ThingType.MotionSensor.getType() ||
                        deviceTypeToken == ThingType.SmokeSensor.getType() || deviceTypeToken == ThingType.LumiMotionSensor.getType() ||
                        deviceTypeToken == ThingType.XiaomiSmoke.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SensorDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Camera.getType() || deviceTypeToken == ThingType.VsmCamera.getType() -> {
                    // Reuse the cached camera screen when it is still alive, otherwise create a new one
                    if (newCameraFragment != null && newCameraFragment?.get() != null) {
                        val bundle = Bundle()
                        bundle.putSerializable("ARGUMENT_DEVICE", deviceAssignment as Serializable)
                        newCameraFragment?.get()?.arguments = bundle
                    } else {
                        newCameraFragment =
                            WeakReference(NewCameraFragment.newInstance(deviceAssignment))
                    }
                    // The cache is updated before this check, so a disconnected camera still
                    // replaces the cached screen's arguments or caches a new one. It only shows
                    // the alert and never adds the screen.
                    if (!deviceAssignment.isDisconnected) {
                        fm?.let {
                            // The weak reference may already be cleared here because nothing else
                            // holds the new instance strongly, so a fresh instance is built as a
                            // fallback. The camera screen is the only one added with a tag and
                            // with false as the fourth argument.
                            FragmentUtils.addFragment(
                                it,
                                newCameraFragment?.get() ?: NewCameraFragment.newInstance(
                                    deviceAssignment
                                ),
                                R.id.content,
                                false,
                                tag = "NewCameraFragment"
                            )
                        }
                    } else {
                        AppUtils.showAlertMsg(
                            context,
                            context.getString(R.string.notification),
                            context.getString(R.string.devices_disconnect)
                        )
                    }
                }

                deviceTypeToken == ThingType.VinSmartDimmer.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        DimmerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Irobot.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        IrobotFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.CurtainSwitch2.getType() || deviceTypeToken == ThingType.CurtainSwitch1New.getType()
                        || deviceTypeToken == ThingType.CurtainSwitch2New.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchCurtainFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // Water leak sensors use the base sensor screen, not the detail screen used by the
                // door, motion and smoke sensors above.
                deviceTypeToken == ThingType.VinWaterLeak.getType() ||
                        deviceTypeToken == ThingType.XiaomiWaterLeak.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SensorBaseFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )

                }

                deviceTypeToken == ThingType.VinsmartSiren.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SirenTemplateFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Gateway.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        GatewayDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.IrDevice.getType() -> {
                    // "AC" and "Air Conditioner" both open the IR air conditioner screen, with its
                    // parent looked up in lstDevice. Any other value, including null, falls to the
                    // generic IR template.
                    val ir_type: String? = deviceAssignment.configurationGatewayClass.ir_type
                    val fragment = when (ir_type) {
                        "AC" -> IrAirConditionerFragment.newInstance(
                            deviceAssignment,
                            DeviceEntitySearchUtil.getInstance()
                                .getParentDeviceFromID(deviceAssignment, lstDevice)
                        )

                        "TV" -> IrTelevisionFragment.newInstance(deviceAssignment)
                        "FAN" -> IrFanFragment.newInstance(deviceAssignment)
                        "AR" -> IrTemplateBasicFragment.newInstance(deviceAssignment)
                        "Air Conditioner" -> IrAirConditionerFragment.newInstance(
                            deviceAssignment,
                            DeviceEntitySearchUtil.getInstance()
                                .getParentDeviceFromID(deviceAssignment, lstDevice)
                        )

                        else -> IrTemplateFragment.newInstance(deviceAssignment)
                    }
                    // This list must name the same ir_type values that map to
                    // IrAirConditionerFragment above. Otherwise the cast throws and the catch
                    // shows the system error alert. The availability check runs before the screen
                    // is added.
                    if (listOf(
                            "AC",
                            "Air Conditioner"
                        ).contains(ir_type)
                    ) (fragment as IrAirConditionerFragment).checkOpenHabAvailable()
                    FragmentUtils.addFragment(fm, fragment, R.id.content, true)
                }

            }
        } catch (e: Exception) {
            // Any exception during routing is printed and shown as a generic system error. A
            // screen may not have been added.
            e.printStackTrace()
            AppUtils.showAlertMsg(
                context,
                context.getString(R.string.notification),
                context.getString(R.string.system_error)
            )
        }
    }

}

/*
 * Builds a fixed table that maps device thing-type strings to SensorTypeInfo records, and answers
 * lookups against it. Construction runs initList, which fills the lazily created HashMap. After
 * that, getSensorType only reads from the map, and nothing else in the class writes to it. Display
 * names that come from string resources are resolved once, at construction. They are null when no
 * Context was passed, but entries with literal names keep their text either way.
 */
package com.galrelia.smarthome.service.adddevice.data

import android.content.Context
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SmartPlugType
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import java.util.HashMap

/**
 * The Context is optional and is used only for getString while the table is filled. Without it,
 * every resource-based name in the table is stored as null, so these names are not re-resolved
 * later even if a Context becomes available.
 */
class QrTypeImpl(val context: Context? = null) : IQrTypeService {
    /**
     * The lazy delegate creates the map on first access, which happens inside init through
     * initList. This declaration must stay above the init block, because Kotlin runs property
     * initializers and init blocks in source order. Moving init higher would touch the delegate
     * before it is assigned.
     */
    private val mMapType by lazy {
        HashMap<String, SensorTypeInfo>()
    }

    init {
        initList()
    }

    /**
     * The lookup is an exact, case-sensitive equals match on the String key. An unknown or
     * differently cased thing type returns null, so callers must handle the absent case.
     */
    override fun getSensorType(thingType: String): SensorTypeInfo? {
        return mMapType?.get(thingType)
    }

    /**
     * Each put is keyed by a ThingType type string, and a later put with an equal key replaces the
     * earlier entry. The first SensorTypeInfo argument is not unique across entries: 3 appears
     * twice, 26 appears twice, and 8 appears four times. It cannot serve as an identifier for a
     * row.
     */
    private fun initList(){
        mMapType?.put(ThingType.VinsmartSwitch1.type,SensorTypeInfo(1, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW1.type,context?.getString(R.string.vsm_switch_1),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSwitch2.type,SensorTypeInfo(2, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW2.type,context?.getString(R.string.vsm_switch_2),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSwitch2OneWire.type,SensorTypeInfo(3, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW2WIRE.type,context?.getString(R.string.vsm_switch_2_wire_1),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSwitch1OneWire.type,SensorTypeInfo(3, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW1WIRE.type,context?.getString(R.string.vsm_switch_1_wire_1),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSwitch3.type,SensorTypeInfo(4, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW3.type,context?.getString(R.string.vsm_switch_3),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSwitch4.type,SensorTypeInfo(5, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SW4.type,context?.getString(R.string.vsm_switch_4),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartScene2.type,SensorTypeInfo(6, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VIN_2SWITCH_SCENE.type,context?.getString(R.string.vsm_switch_2_scene),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartScene4.type,SensorTypeInfo(7, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VIN_4SWITCH_SCENE.type,context?.getString(R.string.vsm_switch_4_scene),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This entry shares VIN_4SWITCH_SCENE with the entry above and differs only in its key,
        // its first argument and its name. The name is a literal, so it is present even when
        // context is null.
        mMapType?.put(ThingType.VinsmartScene4Old.type,SensorTypeInfo(72, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VIN_4SWITCH_SCENE.type,"Vinsmart Switch 4 Scene Old",R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartScene3.type,SensorTypeInfo(61, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VIN_3SWITCH_SCENE.type,context?.getString(R.string.vsm_switch_3_scene),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartScene1.type,SensorTypeInfo(71, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VIN_1SWITCH_SCENE.type,context?.getString(R.string.vsm_switch_1_scene),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartRgbController.type,SensorTypeInfo(8, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_RGB.type,context?.getString(R.string.vsm_rgb_lamp),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinSmartDimmer.type,SensorTypeInfo(9, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_DIMMER.type,context?.getString(R.string.vsm_dimmer),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinsmartSiren.type,SensorTypeInfo(10, SensorTypeInfo.SensorType.Vinsmart,SwitchType.VINSMART_SIRENT.type,context?.getString(R.string.vsm_siren),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This name is a literal rather than a string resource, so it is neither localized nor
        // dependent on context.
        mMapType?.put(ThingType.Irobot.type,SensorTypeInfo(11, SensorTypeInfo.SensorType.Vinsmart,SwitchType.IROBOT.type,"iRobot",R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This entry also has a literal name and does not depend on context.
        mMapType?.put(ThingType.SensorEnvironment.type,SensorTypeInfo(14, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_EVN_V3.type,"Vinsmart Enviroment Sensor v3",R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinWaterLeak.type,SensorTypeInfo(15, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_WATER.type,context?.getString(R.string.vsm_water_leak_sensor),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.VinDoorSensor.type,SensorTypeInfo(16, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_DOOR.type,context?.getString(R.string.vsm_door_sensor),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.MotionSensor.type,SensorTypeInfo(17, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_MOTION.type,context?.getString(R.string.vsm_motion_sensor),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.SmokeSensor.type,SensorTypeInfo(18, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_SMOKE.type,context?.getString(R.string.vsm_smoke_sensor),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This is the only entry that uses the Xiaomi drawable and the co2_title colour. Every
        // other entry uses the Vinsmart icon and the vinsmart_red colour.
        mMapType?.put(ThingType.XiaomiLock.type,SensorTypeInfo(20, SensorTypeInfo.SensorType.Vinsmart, SwitchType.XIAOMI_OPCL.type,"Xiaomi Switch Sensor",R.drawable.ic_xiaomi_sensor,R.color.co2_title))
        mMapType?.put(ThingType.IrController2.type,SensorTypeInfo(23, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_IR_V3.type,context?.getString(R.string.vsm_ir),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.Curtain1New.type,SensorTypeInfo(24, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR1_NEW.type, context?.getString(R.string.vsm_curtain_1),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.Curtain2LayerNew.type,SensorTypeInfo(25, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR2_NEW.type, context?.getString(R.string.vsm_curtain_2),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        mMapType?.put(ThingType.CurtainSwitch1New.type,SensorTypeInfo(26, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR1_SWITCH.type, context?.getString(R.string.vsm_curtain_1_switch),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // Both curtain switch entries pass 26 as the first argument but use different SwitchType
        // values.
        mMapType?.put(ThingType.CurtainSwitch2New.type,SensorTypeInfo(26, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR2_SWITCH_NEW.type, context?.getString(R.string.vsm_curtain_2_switch),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // The plug entries take their third argument from SmartPlugType instead of SwitchType.
        // Both supply the string through .type, so the record holds a string from either enum.
        mMapType?.put(ThingType.SmartPlug.type,SensorTypeInfo(27, SensorTypeInfo.SensorType.Vinsmart, SmartPlugType.SMART_PLUG_V1.type, context?.getString(R.string.vsm_smartplug),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This entry has a literal name, so the text survives a null context. Unlike the Xiaomi
        // lock entry above, it keeps the Vinsmart icon and colour.
        mMapType?.put(ThingType.XiaomiPlug.type,SensorTypeInfo(28, SensorTypeInfo.SensorType.Vinsmart, SmartPlugType.XIAOMI_PLUG.type, "Xiaomi Smart Plug",R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This entry resolves the same vsm_smartplug resource as the SmartPlug entry, so both show
        // the same name.
        mMapType?.put(ThingType.VsmartPlug.type,SensorTypeInfo(29, SensorTypeInfo.SensorType.Vinsmart, SmartPlugType.VSMART_PLUG.type, context?.getString(R.string.vsm_smartplug),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // For the air purifiers, the third argument is the ThingType constant's name (for example
        // "AirPurifier_BA400") rather than a SwitchType or SmartPlugType type string. All three
        // pass 8L, the same value the RGB controller entry uses.
        mMapType?.put(ThingType.AirPurifier_BA400.type,SensorTypeInfo(8L, SensorTypeInfo.SensorType.Vinsmart,
                ThingType.AirPurifier_BA400.name,context?.getString(R.string.vsm_airpurifier_ba400),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This entry follows the same pattern as BA400. Only the key, the constant name and the
        // string resource change.
        mMapType?.put(ThingType.AirPurifier_PO600.type,SensorTypeInfo(8L, SensorTypeInfo.SensorType.Vinsmart,
                ThingType.AirPurifier_PO600.name,context?.getString(R.string.vsm_airpurifier_po600),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
        // This is the last entry put into the map. Any new device type must be added to initList
        // to become visible through getSensorType.
        mMapType?.put(ThingType.AirPurifier_PO800.type,SensorTypeInfo(8L, SensorTypeInfo.SensorType.Vinsmart,
                ThingType.AirPurifier_PO800.name,context?.getString(R.string.vsm_airpurifier_po800),R.drawable.ic_vinsmart_sensor,R.color.vinsmart_red))
    }
}

/*
 * Defines compile-time string constants that name device models and device kinds. No two constants
 * in the file share a value. Because each is a const val, its value is inlined at every place that
 * reads it.
 */
package com.galrelia.smarthome.ui.device.helper

/**
 * Values shaped HS-...-VNM are full model codes. The digit group after the letters matches the
 * number in the constant name, so SW3 maps to 300 and SW4 to 400. Entries ending in N or B use
 * different letters in the code (SWN, SRW, SWB).
 */
const val VINSMART_SW1 = "HS-SWL100ZB-VNM"
const val VINSMART_SW2 = "HS-SWL200ZB-VNM"
const val VINSMART_SW3 = "HS-SWL300ZB-VNM"
const val VINSMART_SW4 = "HS-SWL400ZB-VNM"
const val VINSMART_SW1N = "HS-SWN100ZB-VNM"
const val VINSMART_SW2N = "HS-SWN200ZB-VNM"
/**
 * Several values, this one included, simply repeat the constant's own name in uppercase.
 */
const val GEEKLINK_VALVE = "GEEKLINK_VALVE"

const val VINSMART_SWITCH1WB = "HS-SRW100ZB-VNM"
const val VINSMART_SWITCH2WB = "HS-SRW200ZB-VNM"
const val VINSMART_SWITCH1B = "HS-SWB100ZB-VNM"
const val VINSMART_SWITCH2B = "HS-SWB200ZB-VNM"
/**
 * These two use a dotted lowercase form, unlike the HS-style codes of the other switches above.
 */
const val VINSMART_CUR1 = "vsm.switch_1b"
const val VINSMART_CUR2 = "vsm.switch_2b"
const val VINSMART_SPLUG_ZIGBEE = "HS-PLP100ZB-VNM"
const val XIAOMI_OPCL = "lumi.sensor_magnet"
const val XIAOMI_EVN = "lumi.sensor_ht"
const val XIAOMI_LOCK = "XIAOMI_LOCK"
const val BRAAVAJETM6 = "BRAAVAJETM6"
const val XIAOMI_DEVICE = "XIAOMI_DEVICE"
const val XIAOMI_MOTION = "XIAOMI_MOTION"
const val XIAOMI_SMARTPLUG = "lumi.plug"
const val XIAOMI_WATERLEAK = "XIAOMI_WATERLEAK"
const val XIAOMI_SMOKE = "XIAOMI_SMOKE"
const val VSM_CAMERA = "vsm_camera"

/**
 * Two of these values contain spaces, so text compared against them must keep those spaces
 * exactly.
 */
const val VINSMART_EVN2 = "VSM 2 ENV"
const val VINSMART_IR2 = "VSM 2 IR"
/**
 * Values wrapped in underscores are short tokens, not complete HS-style codes.
 */
const val VINSMART_SPLUG = "_PL_"
const val VINSMART_NEW_ENV = "_EN_"
const val VINSMART_AIR_PO8 = "_PO8_"
const val VINSMART_AIR_PO6 = "_PO6_"
const val VINSMART_AIR_BA4 = "_BA4_"
const val VINSMART_NEW_IR = "_IR_"
const val VINSMART_EVN = "VinSmart ENV"
const val VINSMART_IR = "VinSmart-IR"


const val GOOGLEHOME = "GOOGLEHOME"

/**
 * Scene switch codes use SWS in place of SWL and run from 400 down to 100.
 */
const val VIN_4SWITCH_SCENE = "HS-SWS400ZB-VNM"
const val VIN_3SWITCH_SCENE = "HS-SWS300ZB-VNM"
const val VIN_2SWITCH_SCENE = "HS-SWS200ZB-VNM"
const val VIN_1SWITCH_SCENE = "HS-SWS100ZB-VNM"
const val VINSMART_SMOKE = "HS-SESD00ZB-VNM"
const val VINSMART_MOTION = "HS-SEOC00ZB-VNM"
const val VINSMART_WATER = "HS-SEWL00ZB-VNM"
const val VINSMART_SIREN = "HS-SIREN0ZB-VNM"
const val VINSMART_RGB = "HS-CLRG00ZB-VNM"
const val VINSMART_DOOR = "HS-SEDR00ZB-VNM"
const val VINSMART_CUR1_CONTROL = "HS-CLC100ZB-VNM"
const val VINSMART_CUR2_CONTROL = "HS-CLC200ZB-VNM"
const val VINSMART_SW_CURTAIN_1 = "HS-SWC100ZB-VNM"
const val VINSMART_SW_CURTAIN_2 = "HS-SWC200ZB-VNM"

const val VINSMART_DIMMER = "HS-SWDI00ZB-VNM"

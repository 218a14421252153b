/*
 * Maps each kind of device or service to the exact text code that names it. Each constant holds
 * one code, and no two constants share one. Codes keep their exact case and separators, so
 * "Water-Heater", "AirConditionerDeviceTypes" and "miio:generic" differ in form from the
 * lower-case codes. Java callers can read a code through either type() or getType().
 */
package com.galrelia.smarthome.service.model

enum class ThingType(@get:JvmName("type") val type: String) {
    // device unknown
    Unknown(""),

    //device gateway
    Gateway("smhgateway"),
    UdpBridge("udpbridge"),
    WeatherApi("weather-api"),
    SensorEnvironment("environment2"),

    // device IR
    IrController2("ir2"),
    //device airpurifier,smart plug
    AirPurifier_BA400("vsmart_airpurifier_ba400"),
    AirPurifier_PO600("vsmart_airpurifier_po600"),
    AirPurifier_PO800("vsmart_airpurifier_po800"),
    AirPurifier("airpurifier"),
    SmartPlug("vsmart_smartplug_wifi"),
    XiaomiPlug("xiaomi_lumiplug"),
    VsmartPlug("vsmart_smartplug"),
    IrDevice("irdevice"),
    SmokeSensor("vsmart_smoke"),
    XiaomiSmoke("xiaomi_lumismoke"),
    Sensor("sensor"),
    SensorMagnet("sensormagnet"),
    Airconditioner("airconditioner"),
    LightPhilips("huelight"),
    LumiSensorHt("sensorht"),
    VinsmartSwitch1("vsmart_switch1"),
    VinsmartSwitch2("vsmart_switch2"),
    VinsmartSwitch3("vsmart_switch3"),
    VinsmartSwitch4("vsmart_switch4"),
    VinsmartSwitch2OneWire("vsmart_switch2n"),
    VinsmartSwitch1OneWire("vsmart_switch1n"),
    VirtualDevice("virtualdevice"),
    Curtain1("vsmart_switch1b"),
    Curtain1New("vsmart_curtainctl1"),
    Curtain2Layer("vsmart_switch2b"),
    Curtain2LayerNew("vsmart_curtainctl2"),
    LightPhilipsZigbee("philipshue_rgbbulb"),
    VinsmartRgbController("vsmart_rgbcontroller"),
    MqttBroker("broker"),
    Persistence("persistence"),
    WeatherForecast("weather-and-forecast"),
    AreaStatus("areastatus"),
    VinsmartScene4Old("vsmart_scene"),
    VinsmartScene4("vsmart_scene4"),
    VinsmartScene2("vsmart_scene2"),
    VinsmartScene1("vsmart_scene1"),
    VinsmartScene3("vsmart_scene3"),
    Camera("camera"),
    VsmCamera("vsm_camera"),
    VinDoorSensor("vsmart_doorsensor"),
    XiaomiLock("xiaomi_lumilock"),
    VinWaterLeak("vsmart_waterleak"),
    XiaomiWaterLeak("xiaomi_lumiwleak"),
    GoogleHome("chromecast"),
    Coordinator("coordinator_nxp"),
    CoordinatorEmber("coordinator_ember"),
    MotionSensor("vsmart_occupancy"),
    LumiMotionSensor("lumimotion"),
    VinSmartDimmer("vsmart_dimmer"),
    CurtainSwitch1("vsmart_switch1w"),
    CurtainSwitch2("vsmart_switch2w"),
    CurtainSwitch1New("vsmart_switch1c"),
    CurtainSwitch2New("vsmart_switch2c"),
    VinsmartSiren("vsmart_siren1"),
    Irobot("braavajetm6"),
    /**
     * Colons, hyphens and capitals can appear in codes, so each code has to be matched exactly as
     * written.
     */
    XiaomiCleanRobot("miio:generic"),
    ValveWaterGeekLink("wifi2f"),
    XiaomiGeneric1("basic"),
    XiaomiGeneric2("generic"),
    XiaomiGeneric3("vacuum"),
    XiaomiGeneric4("unsupported"),

    HideDevice("hidedevice"),
    Huelight3("0210"),
    VinAirCon("AirConditionerDeviceTypes"),
    XiaomiDoorSensor("xiaomi_lumisensormagnet"),
    XiaomiEnviromentSensor("xiaomi_lumisensorht"),
    LumiEnviromentSensor("lumisensorht"),
    Mediacontroller("media_controller"),
    IrControl("ir"),
    WaterHeater("Water-Heater"),
    Dehumidifiers("Dehumidifiers"),
    Washing("Washing"),
    AirFilter("Air-filter"),
    /**
     * This semicolon ends the constant list, which Kotlin requires before the member that follows.
     */
    Environmentsensor("environmentsensor");
    /**
     * Returns the same value as the type property and gives Java callers the usual getType()
     * accessor.
     */
    fun getType() = type
}

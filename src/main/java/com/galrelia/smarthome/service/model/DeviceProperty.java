/*
 * Nine device categories; a DeviceTypeInfo holds one of them, or null.
 */
package com.galrelia.smarthome.service.model;

public enum DeviceProperty {
    Gateway, Smartlock, Camera, Switch, Socket, Security, Environment, Curtain, Controller
}

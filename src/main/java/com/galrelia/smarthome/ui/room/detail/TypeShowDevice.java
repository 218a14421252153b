/*
 * Three modes for which devices a list shows: all, end devices, or physical devices.
 */
package com.galrelia.smarthome.ui.room.detail;

public enum TypeShowDevice {
    TYPE_SHOW_ALL,
    TYPE_SHOW_END_DEVICE,
    TYPE_SHOW_PHYSICAL_DEVICE
}

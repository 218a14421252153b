/*
 * Device list callbacks: open, toggle power, or open settings by position; add, remove and
 * long-press default to doing nothing.
 */
package com.galrelia.smarthome.ui.device;

import android.view.View;

import com.galrelia.smarthome.service.model.device.DeviceEntity;

public interface ItemClickListener {

    void onItemDeviceClick(int pos);

    void onTurnOnOffClick(int pos, boolean isChecked);

    void onItemSettingClick(int pos);

    default void onAddDevice() {}

    default void onRemoveDevice(DeviceEntity deviceEntity) {}

    default void onItemLongClick(int position, View view) {}
}

/*
 * Contract for building the Command that a given device item should send, using a Context.
 */
package com.galrelia.smarthome.service.device.command;

import android.content.Context;

import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.mode.Command;

public interface ICommandValues {
    public Command getCommand(Context activity, DeviceEntity deviceItem);
}

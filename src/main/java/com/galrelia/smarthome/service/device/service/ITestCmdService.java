/*
 * Command-sending contract; the overload with isOverrideRemote has an empty default body unless an
 * implementer overrides it.
 */
package com.galrelia.smarthome.service.device.service;

public interface ITestCmdService {
    void sendCmd(boolean isFromModes, String hardwardLink, String command, String site_token);

    default void sendCmd(boolean isFromModes, String hardwardLink, String command, String site_token, boolean isOverrideRemote) {
    }
}

/*
 * Callbacks that let deploy screens go to home management or back to settings.
 */
package com.galrelia.smarthome.ui.deploy;

public interface DeployInterface {
    void goToHomeManagement(String msg);
    void backToSettingFragment();
}

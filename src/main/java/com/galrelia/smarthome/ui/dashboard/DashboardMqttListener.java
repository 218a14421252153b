/*
 * Callback for the MQTT account server request that records success by setting hasGetMQTT on the
 * given dashboard fragment. Failure and error responses leave that flag untouched, so only a
 * successful reply marks the account as fetched.
 */
package com.galrelia.smarthome.ui.dashboard;

import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.others.MqttAccountServer;

class DashboardMqttListener implements ApiResponseListener<BaseResponse<MqttAccountServer>> {
    final DashboardFragment dashboardFragment;

    DashboardMqttListener(DashboardFragment dashboardFragment) {
        this.dashboardFragment = dashboardFragment;
    }

    @Override
    public void success(String s, BaseResponse<MqttAccountServer> mqttAccountServerBaseResponse) {
        dashboardFragment.hasGetMQTT = true;
    }

    @Override
    public void failure(String s, String s1) {

    }

    @Override
    public void error(String s, String s1) {

    }
}

package com.galrelia.smarthome.ui.device;

import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the tests of a device's screen opened from the dashboard's device list: the cloud stand-in and the
 * broker running; each test signs in, makes its devices and starts the dashboard as host.
 */
public abstract class DeviceListScreenTest {
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    protected final CloudServer cloud;
    protected ActivityController<DashboardActivity> host;

    protected DeviceListScreenTest() throws Exception {
        cloud = CloudServer.start(0);
        Wait.serialTasksDropped();
    }

    @After
    public void tearDown() {
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
        PersistenceService.INSTANCE.removePersistenceDevice(null);
    }
}

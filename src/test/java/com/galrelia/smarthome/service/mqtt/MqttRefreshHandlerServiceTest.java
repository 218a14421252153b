package com.galrelia.smarthome.service.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttRefreshHandlerServiceTest {

    @Test
    public void stateMessageOfAStoredLightGivesItsSwitchAndConnection() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppTokenManager.getInstance().setHomeToken(activity, "home-1");
        DeviceEntity lamp = new DeviceEntity();
        lamp.setToken("assignment-1");
        lamp.setDeviceToken("lamp-1");
        lamp.setHomeToken("home-1");
        lamp.setDeviceTypeToken(ThingType.LightPhilips.getType());
        DeviceViewModel devices = new ViewModelProvider(activity).get(DeviceViewModel.class);
        devices.insertDeviceEntity(lamp);
        // getDevice waits for the write queued before it.
        devices.getDevice("lamp-1");

        MqttMsgInfo message = new Gson().fromJson("{\"thing_token\":\"lamp-1\",\"type\":\"DeviceMeasurement\","
                + "\"values\":{\"light_switch\":\"ON\",\"status\":\"OFFLINE\"}}", MqttMsgInfo.class);

        GeneralSave save = null;
        long end = System.currentTimeMillis() + 5000;
        // The handler is one object for the whole run: a dashboard left by an earlier test may still hand it
        // its own home's list after a write, so the list of this home is asked for again until the light is known.
        while ((save == null || save.isActive() == null) && System.currentTimeMillis() < end) {
            MqttRefreshHandlerService.INSTANCE.initData(activity);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            save = MqttRefreshHandlerService.INSTANCE.handleResponseState(message);
        }

        assertTrue(save.isActive());
        assertTrue(save.isDisconnect());
        assertEquals("OFFLINE", save.getStatusRealFromMQTT());
    }
}

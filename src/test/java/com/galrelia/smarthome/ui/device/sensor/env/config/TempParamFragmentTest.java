/*
 * Builds a three-row threshold list by hand, moves the active mark from the first row to the
 * third, and checks the four temperature keys the page writes into the sensor's gateway
 * configuration map. The page is never shown: its adapter and device are set straight on it, so
 * updateDataBeforeConfig is the only page code that runs.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config;

import static org.junit.Assert.assertEquals;

import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Environment sensor thresholds: the row chosen on the temperature page is what goes into
 * the device's configuration before the update is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TempParamFragmentTest {

    @Test
    public void chosenTemperatureRangeIsWrittenToTheDeviceConfiguration() {
        List<EnvParamSetting> rows = new ArrayList<>();
        rows.add(new EnvParamSetting(0, "", 0f, 0f, "C", true, "", true, null));
        rows.add(new EnvParamSetting(1, "everyone", 25f, 28f, "", false, "", true, null));
        rows.add(new EnvParamSetting(2, "infant", 26f, 28f, "", false, "", true, null));
        ParamEnvAdapter adapter = new ParamEnvAdapter(RuntimeEnvironment.getApplication());
        adapter.addItems(rows);
        DeviceEntity sensor = new DeviceEntity();
        // The map starts empty, so each key read below can only have been put there by
        // updateDataBeforeConfig.
        sensor.setConfigurationGatewayHashMap(new HashMap<>());
        TempParamFragment page = new TempParamFragment();
        page.setMEnvParamAdapter(adapter);
        page.setMDeviceEnv(sensor);

        // Row 2 becomes the chosen one. The text is its first field, 2, and the range is its
        // floats 26f and 28f, written as "26.0" and "28.0". The unit "C" is the one that only row
        // 0 carries.
        rows.get(0).setActive(false);
        rows.get(2).setActive(true);
        page.updateDataBeforeConfig();

        HashMap<String, String> config = sensor.getConfigurationGatewayHashMap();
        assertEquals("2", config.get("temperature_text"));
        assertEquals("26.0", config.get("temperature_low"));
        assertEquals("28.0", config.get("temperature_high"));
        assertEquals("C", config.get("temperature_unit"));
    }
}

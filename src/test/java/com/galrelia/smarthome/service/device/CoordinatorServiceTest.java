package com.galrelia.smarthome.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrelia.smarthome.service.device.CoordinatorService.TypeLedConfig;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Waits on the build: CoordinatorService (BaseService, DeviceEntity, DeviceUtils) must compile
 * first; then move this file to src/test/java.
 *
 * The gateway LED settings: only the groups the user changed become command lines, in the
 * order the gateway takes them, and nothing is sent when nothing changed.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinatorServiceTest {

    @Test
    public void onlyChangedGroupsAreSentInTheGatewaysOrder() {
        CoordinatorService service = new CoordinatorService();
        HashMap<TypeLedConfig, Boolean> changed = new HashMap<>();
        changed.put(TypeLedConfig.Time, true);
        changed.put(TypeLedConfig.ColorOff, true);
        changed.put(TypeLedConfig.Vib, false);

        assertEquals(Arrays.asList("LED OFF 0 0 50", "PERIOD 4 8 12"),
                service.generateCommandCoordinator(null, null, Arrays.asList(1, 0, 2, 0, 3), 100, 1,
                        "120 100 100", "0 0 50", changed));
        assertNull(service.generateCommandCoordinator(null, null, null, 100, 1, "", "", new HashMap<>()));
    }
}

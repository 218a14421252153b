/*
 * Checks that syncing a home's devices with a server list replaces that home's stored devices and
 * leaves other homes' devices alone. Two devices in different homes are stored, home-1 is synced
 * with two new ones, and then single lookups and the home's observed list are checked.
 */
package com.galrelia.smarthome.service.vm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelia.smarthome.service.model.device.DeviceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceViewModelTest {

    /**
     * Names each device after its token, so the list's order by name matches its order by token.
     */
    private static DeviceEntity device(String token, String home) {
        DeviceEntity device = new DeviceEntity();
        device.setToken("assignment-" + token);
        device.setDeviceToken(token);
        device.setHomeToken(home);
        device.setDeviceName(token);
        return device;
    }

    @Test
    public void syncReplacesTheHomesDevicesWithTheServerListAndKeepsOtherHomes() throws Exception {
        DeviceViewModel vm = new DeviceViewModel();
        vm.insertDeviceEntity(device("gone", "home-1"));
        vm.insertDeviceEntity(device("other", "home-2"));
        // The server list comes as b before a, so the a-then-b order checked below comes from the
        // store, not from the input.
        vm.syncDeviceEntities("home-1", Arrays.asList(device("b", "home-1"), device("a", "home-1")));

        // getDevice waits for the writes queued before it.
        assertNull(vm.getDevice("gone"));
        assertEquals("other", vm.getDevice("other").getDeviceToken());

        List<List<DeviceEntity>> home = new ArrayList<>();
        vm.getDeviceHome("home-1").observeForever(home::add);
        // Observer callbacks run on the main looper, which Robolectric runs only when idled. The
        // loop idles it every 20 ms, for up to five seconds, until a first list arrives.
        long end = System.currentTimeMillis() + 5000;
        while (home.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The home's list comes back ordered by name.
        List<String> tokens = new ArrayList<>();
        // Only the first list the observer received is read.
        for (DeviceEntity device : home.get(0)) tokens.add(device.getDeviceToken());
        assertEquals(Arrays.asList("a", "b"), tokens);
    }
}

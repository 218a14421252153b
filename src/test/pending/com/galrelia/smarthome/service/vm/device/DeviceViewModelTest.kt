package com.galrelia.smarthome.service.vm.device

import android.os.Looper
import com.galrelia.smarthome.service.model.device.DeviceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Pending (kept out of src/test/java) until DeviceEntity, DeviceDao_Impl and DeviceRepository compile.
@RunWith(RobolectricTestRunner::class)
class DeviceViewModelTest {

    private fun device(token: String, home: String) = DeviceEntity().apply {
        deviceToken = token
        homeToken = home
        deviceName = token
    }

    @Test
    fun syncReplacesTheHomesDevicesWithTheServerListAndKeepsOtherHomes() {
        val vm = DeviceViewModel()
        vm.insertDeviceEntity(device("gone", "home-1"))
        vm.insertDeviceEntity(device("other", "home-2"))
        vm.syncDeviceEntities("home-1", mutableListOf(device("a", "home-1"), device("b", "home-1")))

        // getDevice waits for the writes queued before it.
        assertNull(vm.getDevice("gone"))
        assertEquals("other", vm.getDevice("other")?.deviceToken)

        var home: List<DeviceEntity>? = null
        vm.getDeviceHome("home-1").observeForever { home = it }
        val end = System.currentTimeMillis() + 5000
        while (home == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("a", "b"), home?.map { it.deviceToken })
    }
}

/*
 * Runs DeviceCheckedWork for one toggled device on Dispatchers.Default, keeping its list filtering
 * off the caller's thread; the work posts its own UI changes.
 */
package com.galrelia.smarthome.ui.setting.invitation

import com.galrelia.smarthome.service.model.device.DeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceCheckedCoroutine(
    private val fragment: ChooseDeviceInvitationFragment,
    private val item: DeviceEntity,
    private val isChecked: Boolean
) {
    suspend fun execute() {
        withContext(Dispatchers.Default) {
            DeviceCheckedWork(fragment, item, isChecked).execute()
        }
    }
}

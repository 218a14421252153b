/*
 * Tears down the previous home's state after a home switch and then asks the app to reload. The
 * extension clears the stored openHAB IP and gateway value, disconnects MQTT, and empties the
 * area, device and favourite tables. It also stops the MQTT and singleton services and rechecks
 * openHAB availability. After a three-second wait it switches to the main thread, dismisses the
 * progress dialog, stops discovery and posts a reload event on EventBus. The task function runs
 * all of this on Dispatchers.Default.
 */
package com.galrelia.smarthome.ui.setting.home

import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.vm.FavDataViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.network.ScanOpenHabIP
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import org.greenrobot.eventbus.EventBus

internal suspend fun SettingMyHomeFragment.reloadScreenAfterChangeHome(
    favDataViewModel: Ref.ObjectRef<FavDataViewModel>
) {
    PreferencesUtiles.setSpString(requireContext(), "openhab_ip", "")
    AppTokenManager.getInstance().setGatewayPw(requireContext(), "")
    MQTTServiceCommand.disconnect(requireContext())
    mAreaViewModel?.deleteAllDB()
    mDeviceViewModel?.deleteAllDB()
    stopDeviceMqttService()
    stopAllMqttService()
    AppUtils.stopSingletonService(requireContext())
    OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
    favDataViewModel.element.deleteAllDeviceFav()
    favDataViewModel.element.deleteAllSceneFav()

    // This suspends without blocking the Default thread, and the teardown calls above are issued
    // before it.
    delay(3000L)

    // Dialog dismissal and the EventBus post run on the main thread.
    withContext(Dispatchers.Main) {
        dismissProcessDialog()
        // A null activity means the fragment is no longer attached, so discovery is left running
        // and no reload event is posted.
        if (activity != null) {
            ScanOpenHabIP.getInstance().stopDiscoveryService()
            ScanOpenHabIP.getInstance().releaseMulticastDNS()
            EventBus.getDefault()
                .post("KEY_EVENT_BUS_RELOAD_SCREEN_AFTER_CHANGE_HOME")
        }
    }
}

// Runs the reload work for the newly selected home on the default dispatcher
internal suspend fun reloadScreenAfterChangeHomeTask(
    fragment: SettingMyHomeFragment,
    mFavDataViewModel: FavDataViewModel
) = coroutineScope {
    withContext(Dispatchers.Default) {
        // The view model is wrapped in an ObjectRef because the extension reads it through
        // element.
        fragment.reloadScreenAfterChangeHome(Ref.ObjectRef<FavDataViewModel>().apply { element = mFavDataViewModel })
    }
}

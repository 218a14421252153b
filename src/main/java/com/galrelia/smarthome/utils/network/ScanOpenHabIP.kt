/*
 * Finds an openHAB server on the local network with DNS-SD through NsdManager and saves its
 * resolved IP in preferences under "openhab_ip". Callers take the shared object from getInstance,
 * then call build for the system services and multicast lock, then initializeListener for the
 * callbacks. Only after those can discoveryService or resolveOpenhabService work; before that they
 * return early or reach a null manager and do nothing. Each discovery takes a reference-counted
 * multicast lock that releaseMulticastDNS gives back. Results come only through the resolve
 * callback writing to preferences.
 */
package com.galrelia.smarthome.utils.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager

import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

class ScanOpenHabIP {
    companion object {
        private var instance: ScanOpenHabIP? = null

        /**
         * Creates the shared instance on the first call and returns that same object on every
         * later call.
         */
        fun getInstance(): ScanOpenHabIP {
            if (instance == null) {
                instance = ScanOpenHabIP()
            }
            return instance!!
        }
    }

    private var nsdManager: NsdManager? = null
    private var wifiManager: WifiManager? = null
    private var multicastLoc: WifiManager.MulticastLock? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val LOG_TAG = "ScanOpenHabIP"
    private var resolveListener: NsdManager.ResolveListener? = null
    /**
     * A fixed description of the SSL openHAB service. resolveOpenhabService resolves it directly,
     * without running discovery first.
     */
    private val serviceInfo = NsdServiceInfo().apply {
        serviceName = "openHAB-ssl"
        serviceType = "_openhab-server-ssl._tcp"
        port = 443
    }

    /**
     * Each manager is fetched only once, so later calls keep the services from the first context.
     * Returns the shared instance so calls can be chained.
     */
    fun build(context: Context): ScanOpenHabIP? {
        if (nsdManager == null) {
            nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        }
        if (wifiManager == null) {
            wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        wifiManager?.let {
            if (multicastLoc == null) {
                multicastLoc = it.createMulticastLock("mDnsLock")
            }
        }
        return instance
    }


    /**
     * The resolve listener is replaced on every call and captures this context for writing
     * preferences. The discovery listener is built only once. Discovery reads the resolveListener
     * field when a service is found, so it always uses the newest listener.
     */
    fun initializeListener(context: Context): ScanOpenHabIP? {
        resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                LogUtils.e("${LOG_TAG} onResolveFailed: ${errorCode}")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                serviceInfo?.let {
                    // A missing host stores an empty string, which overwrites any address saved
                    // earlier.
                    val hostAddress = it.host?.hostAddress?: ""
                    PreferencesUtiles.setSpString(context, "openhab_ip", hostAddress)
                    LogUtils.e("${LOG_TAG} IP OPENHAB IS ${it.host.hostAddress}:${it.port}")
                }
            }
        }

        if (discoveryListener == null) {
            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}

                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                }

                override fun onDiscoveryStarted(regType: String?) {}

                override fun onServiceFound(service: NsdServiceInfo) {
                    LogUtils.e("${LOG_TAG} onServiceFound: ${service}")
                    // Case-insensitive substring match, so the type still matches with a trailing
                    // dot or a different letter case.
                    if (service.serviceType.contains("_openhab-server-ssl", true)) {
                        try {
                            // Resolve errors, such as a listener that is still busy with another
                            // resolve, are swallowed and that service is skipped.
                            nsdManager?.resolveService(service, resolveListener)
                        } catch (e: Exception) {
                        }
                    }
                }

                override fun onDiscoveryStopped(serviceType: String) {}

                override fun onServiceLost(service: NsdServiceInfo) {}
            }
        }
        return instance
    }

    fun resolveOpenhabService() {
        if (resolveListener == null) {
            return
        }
        try {
            nsdManager?.resolveService(serviceInfo, resolveListener)
        } catch (e: Exception) {
        }
    }

    /**
     * Needs both build and initializeListener to have run first.
     */
    fun discoveryService() {
        LogUtils.e("${LOG_TAG} discoveryService")
        if (discoveryListener == null) {
            return
        }

        // Any running discovery is stopped first so that the same listener can be registered
        // again.
        stopDiscoveryService()

        try {
            lockMulticastDNS()
            nsdManager?.discoverServices("_openhab-server-ssl._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            // After a failure the listener is dropped, so later calls return early until
            // initializeListener creates a new one.
            discoveryListener = null
        }
    }

    fun stopDiscoveryService() {
        LogUtils.e("${LOG_TAG} stopDiscoveryService")
        if (discoveryListener == null) {
            return
        }

        try {
            // Stopping a listener that is not registered throws; that exception is only logged.
            nsdManager?.stopServiceDiscovery(discoveryListener)
        } catch (ex: Exception) {
            LogUtils.e("${LOG_TAG} stopDiscoveryService exception: $ex")

        }
    }

    private fun lockMulticastDNS() {
        LogUtils.e("${LOG_TAG} lockMulticastDNS")
        multicastLoc?.let {
            try {
                // With reference counting, each acquire needs its own release. Three
                // discoveryService calls need three releaseMulticastDNS calls before the lock is
                // freed.
                it.setReferenceCounted(true)
                it.acquire()
            } catch (ex: Exception) {
                LogUtils.e("${LOG_TAG} lockMulticastDNS exception: $ex")
            }
        }

    }

    fun releaseMulticastDNS() {
        LogUtils.e("${LOG_TAG} releaseMulticastDNS")
        multicastLoc?.let {
            try {
                // Releasing a reference-counted lock that is not held throws, and the catch just
                // logs it.
                it.release()
            } catch (ex: Exception) {
                LogUtils.e("${LOG_TAG} releaseMulticastDNS exception: $ex")

            }
        }

    }
}

/*
 * Wraps a nullable list of scan results, so receivers must treat null apart from an empty list.
 */
package com.galrelia.smarthome.service.event.device

import com.rtk.btconfigbluetooth.ScanResults.ScanObj

data class MsgBleScan(val list : List<ScanObj>?)

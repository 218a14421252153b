package com.galrelia.smarthome.service.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.service.adddevice.QrCodeResult

/**
 * Needs no Application, and the result holds no value until one is posted.
 */
class QrCodeResultViewModel : ViewModel() {
    //liveData that holds the scanned QR code result
    val result: MutableLiveData<QrCodeResult> by lazy { MutableLiveData() }
}

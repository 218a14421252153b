/*
 * Singleton holder of observable state for the deployment flow: apartment, transferer, receiver
 * and user data. Each LiveData is created on first access and seeded with an empty default object,
 * so observers start with a non-null value. Being a Kotlin object, every caller reads and writes
 * the same four instances.
 */
package com.galrelia.smarthome.service.model.deploy

import androidx.lifecycle.MutableLiveData
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.service.model.invitation.UserDataInfo

object DeploymentRepository {

    /**
     * by lazy synchronizes its initializer by default, so concurrent first accesses still build
     * only one instance.
     */
    val liveApartmentInfo: MutableLiveData<ApartmentInfo> by lazy {
        MutableLiveData<ApartmentInfo>().apply {
            this.value = ApartmentInfo()
        }
    }

    val liveTransfererInfo: MutableLiveData<TransfererInfo> by lazy {
        MutableLiveData<TransfererInfo>().apply {
            this.value = TransfererInfo()
        }
    }

    val liveReceiverInfo: MutableLiveData<ReceiverInfo> by lazy {
        MutableLiveData<ReceiverInfo>().apply {
            this.value = ReceiverInfo()
        }
    }

    val liveUserDataInfo: MutableLiveData<UserDataInfo> by lazy {
        MutableLiveData<UserDataInfo>().apply {
            this.value = UserDataInfo()
        }
    }
}

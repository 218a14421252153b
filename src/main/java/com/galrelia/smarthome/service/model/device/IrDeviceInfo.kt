/*
 * Holds a device's mac and ip and lets an Android Parcel carry them.
 */
package com.galrelia.smarthome.service.model.device

import android.os.Parcel
import android.os.Parcelable

data class IrDeviceInfo(
    val mac: String?,
    val ip: String?,
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: mac, then ip.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(mac)
        writeString(ip)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IrDeviceInfo> = object : Parcelable.Creator<IrDeviceInfo> {
            override fun createFromParcel(source: Parcel): IrDeviceInfo = IrDeviceInfo(source)
            override fun newArray(size: Int): Array<IrDeviceInfo?> = arrayOfNulls(size)
        }
    }
}

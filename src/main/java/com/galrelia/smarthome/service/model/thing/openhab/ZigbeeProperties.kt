/*
 * Holds nullable vendor, MAC address and model id strings and makes them Parcelable, writing and
 * reading the three strings in one fixed order.
 */
package com.galrelia.smarthome.service.model.thing.openhab

import android.os.Parcel
import android.os.Parcelable

data class ZigbeeProperties(
        val vendor:String?,
        val zigbee_macaddress:String?,
        val modelId:String?
) : Parcelable { constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
) {
}

    /**
     * The order must match the parcel constructor; null strings are allowed and come back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vendor)
        parcel.writeString(zigbee_macaddress)
        parcel.writeString(modelId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZigbeeProperties> = object : Parcelable.Creator<ZigbeeProperties> {
            override fun createFromParcel(parcel: Parcel): ZigbeeProperties {
                return ZigbeeProperties(parcel)
            }

            override fun newArray(size: Int): Array<ZigbeeProperties?> {
                return arrayOfNulls(size)
            }
        }
    }
}

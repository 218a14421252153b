/*
 * Describes a device as a Parcelable so it can pass between Android components: writeToParcel
 * writes seven fields, and the parcel constructor reads them back in the same order, nesting
 * ZigbeeProperties through its own Parcelable support.
 */
package com.galrelia.smarthome.service.model.thing.openhab

import android.os.Parcel
import android.os.Parcelable

data class ZigbeeDevice(
        val bridgeUID:String,
        val flag:String,
        val label:String,
        val properties: ZigbeeProperties?,
        val representationProperty:String,
        val thingUID:String,
        val thingTypeUID:String
) : Parcelable { constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable(ZigbeeProperties::class.java.classLoader),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
) {
}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // These strings are read back by position with !!, so the write order must match the
        // constructor exactly.
        parcel.writeString(bridgeUID)
        parcel.writeString(flag)
        parcel.writeString(label)
        // Properties may be null; the reading side uses the ZigbeeProperties class loader to
        // rebuild it.
        parcel.writeParcelable(properties, 0)
        parcel.writeString(representationProperty)
        parcel.writeString(thingUID)
        parcel.writeString(thingTypeUID)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZigbeeDevice> = object : Parcelable.Creator<ZigbeeDevice> {
            override fun createFromParcel(parcel: Parcel): ZigbeeDevice {
                return ZigbeeDevice(parcel)
            }

            override fun newArray(size: Int): Array<ZigbeeDevice?> {
                return arrayOfNulls(size)
            }
        }
    }
}

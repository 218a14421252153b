/*
 * Mutable set of five nullable strings that Android can carry in a Parcel. CREATOR rebuilds an
 * instance through the parcel constructor, which must read the strings in exactly the order
 * writeToParcel writes them.
 */
package com.galrelia.smarthome.service.model.device

import android.os.Parcel
import android.os.Parcelable

data class DeviceIrInfo(
    var token: String? = "",
    var type: String? = "",
    var brand: String? = "",
    var ir_codeset: String? = "",
    var brandCode: String? = ""
) : Parcelable {
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable mechanism needs in
         * order to find it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<DeviceIrInfo> {
            override fun createFromParcel(source: Parcel) = DeviceIrInfo(source)

            override fun newArray(size: Int) = arrayOfNulls<DeviceIrInfo>(size)
        }
    }

    /**
     * Any change to the field order here or in writeToParcel silently swaps values after a round
     * trip.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(type)
        dest.writeString(brand)
        dest.writeString(ir_codeset)
        dest.writeString(brandCode)
    }

    override fun describeContents() = 0
}

/*
 * Camera type record that Android can pass through a Parcel, written and read field by field in
 * one fixed order.
 */
package com.galrelia.smarthome.service.model

import android.os.Parcel
import android.os.Parcelable

data class CameraTypeInfo(val id: Long, val name: String, val iconRes: Int): Parcelable {
    companion object CREATOR : Parcelable.Creator<CameraTypeInfo> {
        override fun createFromParcel(parcel: Parcel): CameraTypeInfo {
            return CameraTypeInfo(parcel)
        }

        override fun newArray(size: Int): Array<CameraTypeInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a null name throws here.
     */
    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString()!!, parcel.readInt())

    /**
     * Zero, since the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeInt(iconRes)
    }

}

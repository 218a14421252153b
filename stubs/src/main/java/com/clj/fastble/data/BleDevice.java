// Stand-in for FastBle (com.clj.fastble), a BLE library no registry serves: only what the app calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A device found by a scan: the system's BluetoothDevice with its signal strength and advertisement. */
public class BleDevice implements Parcelable {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestampNanos;

    public BleDevice(BluetoothDevice device) {
        this(device, 0, null, 0);
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        timestampNanos = in.readLong();
    }

    public String getName() { return device == null ? null : device.getName(); }

    public String getMac() { return device == null ? null : device.getAddress(); }

    /** Name and address together: what tells two devices apart. */
    public String getKey() { return device == null ? "" : device.getName() + device.getAddress(); }

    public BluetoothDevice getDevice() { return device; }

    public int getRssi() { return rssi; }

    public byte[] getScanRecord() { return scanRecord; }

    public long getTimestampNanos() { return timestampNanos; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timestampNanos);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override public BleDevice createFromParcel(Parcel in) { return new BleDevice(in); }

        @Override public BleDevice[] newArray(int size) { return new BleDevice[size]; }
    };
}

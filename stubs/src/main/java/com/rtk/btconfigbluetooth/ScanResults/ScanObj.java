// Stand-in for the Realtek Bluetooth Wi-Fi configuration SDK (com.rtk.btconfigbluetooth), a vendor SDK no registry serves: only what the app calls.
package com.rtk.btconfigbluetooth.ScanResults;

/**
 * An access point or Bluetooth peripheral seen by a scan: name, MAC, signal, encryption and band,
 * with a time-to-live that counts the scans it may still be missed in.
 */
public class ScanObj {
    /** When true, two objects are the same when their MACs match; otherwise name and MAC must both match. */
    public static boolean CompareFlag;

    private final String ssid;
    private final String mac;
    private int rssi;
    private byte encrpytType;
    private byte band;
    private final byte type;
    private int ttl = 5;
    /** What the peripheral reports of an access point it was given: none without a peripheral. */
    private byte configureStatus;
    private byte connectStatus;

    public ScanObj(String ssid, String mac, int rssi, byte encrpytType, byte band, byte type) {
        this.ssid = ssid;
        this.mac = mac;
        this.rssi = rssi;
        this.encrpytType = encrpytType;
        this.band = band;
        this.type = type;
    }

    public String getSSID() { return ssid; }

    public String getMac() { return mac; }

    public int getRssi() { return rssi; }

    public void setRssi(int rssi) { this.rssi = rssi; }

    public byte getEncrpytType() { return encrpytType; }

    public void setEncrpytType(byte type) { encrpytType = type; }

    public byte getBand() { return band; }

    public void setBand(byte band) { this.band = band; }

    public byte getConfigureStatus() { return configureStatus; }

    public byte getConnectStatus() { return connectStatus; }

    /** What the peripheral reports of the access point it was given. */
    public void setStatus(byte configure, byte connect) {
        configureStatus = configure;
        connectStatus = connect;
    }

    public byte getType() { return type; }

    public int getTTL() { return ttl; }

    public void resetTTL(int ttl) { this.ttl = ttl; }

    public void decreaseTTL() {
        if (ttl > 0) ttl--;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScanObj)) return false;
        ScanObj other = (ScanObj) o;
        boolean sameMac = mac == null ? other.mac == null : mac.equalsIgnoreCase(other.mac);
        return CompareFlag ? sameMac : sameMac && (ssid == null ? other.ssid == null : ssid.equals(other.ssid));
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.toLowerCase().hashCode();
    }
}

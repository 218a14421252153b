package com.galrelia.smarthome.service.ble.rtk.config;

/**
 * Checks a Wi-Fi password's format for the access point's encryption before it is sent to the
 * device: 0 open, 1 WPA, 2 WEP.
 */
public class APPasswordCheck {
    /** 1 when the password fits the encryption, 0 when it does not. */
    public static int checkWifiPassWord(byte[] password, byte encrypt) {
        int length = password == null ? 0 : password.length;
        if (encrypt == 0) return 1;
        if (encrypt == 2) {
            // WEP: 5 or 13 characters, or 10 or 26 hex digits
            if (length == 5 || length == 13) return 1;
            return (length == 10 || length == 26) && isHex(password) ? 1 : 0;
        }
        // WPA: 8 to 63 characters, or 64 hex digits
        if (length >= 8 && length <= 63) return 1;
        return length == 64 && isHex(password) ? 1 : 0;
    }

    private static boolean isHex(byte[] data) {
        for (byte b : data) {
            if (Character.digit((char) b, 16) < 0) return false;
        }
        return true;
    }
}

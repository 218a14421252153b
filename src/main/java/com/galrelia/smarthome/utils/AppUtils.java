package com.galrelia.smarthome.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide helpers: alerts, keyboard, network and Wi-Fi state, device values, colours and hex.
 */
public class AppUtils {
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    private static final int NAME_MAX_LENGTH = 100;

    private AppUtils() {
    }

    // ---------------------------------------------------------------- alerts

    public static void showAlertMsg(Context context, String title, String msg) {
        SingletonAlertDialog.getInstance().show(context, title, msg);
    }

    public static void showAlertMsg(Context context, String title, String msg, String positive) {
        SingletonAlertDialog.getInstance().show(context, title, msg, positive);
    }

    public static void showAlertMsg(Context context, String title, String msg,
                                    SingletonAlertDialog.AlertConfirmListener listener) {
        SingletonAlertDialog.getInstance().show(context, title, msg, null, listener);
    }

    public static void showAlertMsg(Context context, String title, String msg, String positive,
                                    SingletonAlertDialog.AlertConfirmListener listener) {
        SingletonAlertDialog.getInstance().show(context, title, msg, positive, listener);
    }

    /**
     * formatMsg holds one %d that counts down from seconds.
     */
    public static void showAlertMsgWithCountDown(Context context, String title, String formatMsg, int seconds) {
        SingletonAlertDialog.getInstance().showWithCountDown(context, title, formatMsg, seconds);
    }

    public static void showAlertMsgSessionExpired(Context context, String title, String msg,
                                                  SingletonAlertDialog.AlertConfirmListener listener) {
        if (context == null) return;
        SingletonAlertDialog.getInstance().showDialogDisAllowCancelable(context, title, msg, listener);
    }

    public static void dismissAllAlertMessage(Context context) {
        SingletonAlertDialog.getInstance().dismiss();
    }

    // ---------------------------------------------------------------- keyboard and screen

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        hideSoftKeyboard(activity, view);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The keyboard counts as open when it hides more than a quarter of the view's screen.
     */
    public static boolean isKeyboardOpen(Context context, View view) {
        if (context == null || view == null) return false;
        android.graphics.Rect visible = new android.graphics.Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int screenHeight = view.getRootView().getHeight();
        return screenHeight - visible.bottom > screenHeight / 4;
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(convertDpToPx(context, dp));
    }

    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** The screen's diagonal in inches, which callers compare with 5.5 (phone) and 9.9 (tablet). */
    public static double getHeightDevice(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    // ---------------------------------------------------------------- app state

    public static boolean isFirstOpenApp(Context context) {
        return PreferencesUtiles.getSpBoolean(context, PreferencesUtiles.PREF_FIRST_OPEN_APP, true);
    }

    public static void setFirstOpenApp(Context context) {
        PreferencesUtiles.setSpBoolean(context, PreferencesUtiles.PREF_FIRST_OPEN_APP, false);
    }

    /**
     * The saved "language" setting wins; without one the device locale decides.
     */
    public static boolean isCurrentLanguageVi(Context context) {
        String setting = PreferencesUtiles.getSpString(context, PreferencesUtiles.PREF_LANGUAGE, "");
        if (!TextUtils.isEmpty(setting)) return "vi".equals(setting);
        return "vi".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) return name;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    /**
     * Stops the MQTT services, which outlive the screens that start them.
     */
    public static void stopSingletonService(Context context) {
        for (String service : new String[]{"net.quavidex.mqttservice.MQTTService",
                "net.quavidex.mqttservice.MQTTServiceSiteWhere"}) {
            context.stopService(new Intent().setClassName(context, service));
        }
    }

    public static boolean isLocationChange(AreaEntity oldHome, AreaEntity home) {
        return !TextUtils.equals(oldHome.getCityId(), home.getCityId());
    }

    public static boolean isNameLengthValid(String name) {
        return name != null && name.trim().length() <= NAME_MAX_LENGTH;
    }

    // ---------------------------------------------------------------- device values

    /** The value of the key; a key's ending ("_warning") stands for "&lt;item&gt;_warning". "" when none matches. */
    public static String getValueFromKey(Map<String, String> map, String key) {
        String value = key != null && key.startsWith("_") ? getValueFromKeyUndefined(map, key) : map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    /**
     * For keys that carry a prefix (e.g. "&lt;thing&gt;_battery"): the value of the key itself, else of
     * the first key that ends with it; null when none does.
     */
    public static String getValueFromKeyUndefined(Map<String, String> map, String key) {
        if (map == null || key == null) return null;
        if (map.containsKey(key)) return map.get(key);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getKey().endsWith(key)) return entry.getValue();
        }
        return null;
    }

    public static List<String> getItemValueList(Map<String, List<String>> map, String key) {
        return map == null ? null : map.get(key);
    }

    // ---------------------------------------------------------------- colours

    /**
     * "h,s,v": hue in degrees, saturation and value in percent, e.g. red gives "0,100,100".
     */
    public static String convertRgbToHsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return Math.round(hsv[0]) + "," + Math.round(hsv[1] * 100) + "," + Math.round(hsv[2] * 100);
    }

    /**
     * The same hue and saturation at full value.
     */
    public static int convertRgbToHsvMax(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Parses "h,s,v" (as convertRgbToHsv writes it) into {hue, saturation 0..1, value in percent}:
     * Color.HSVToColor then gives the colour at full value, and the value is the brightness.
     * Null when the text is not three numbers.
     */
    public static float[] convertStringHSVtoHSVColor(String hsvText) {
        if (hsvText == null) return null;
        String[] parts = hsvText.split(",");
        if (parts.length < 3) return null;
        try {
            return new float[]{Float.parseFloat(parts[0].trim()),
                    Float.parseFloat(parts[1].trim()) / 100f, Float.parseFloat(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- hex, hashes, stored values

    public static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The text whose characters the hex pairs encode, e.g. "4142" gives "AB".
     */
    public static String hexToString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    public static String Md5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encodes a stored preference name or value so it does not read as plain text; decrypt undoes
     * it. The same input always gives the same output, so it can name a key.
     */
    public static String encrypt(String text) {
        if (text == null) return null;
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        if (text == null) return null;
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- device identity

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getIMEI(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? getAndroidId(context) : id;
        } catch (SecurityException e) {
            return getAndroidId(context);
        }
    }

    @SuppressWarnings("MissingPermission")
    public static boolean isFingerprintAuthAvailable(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    // ---------------------------------------------------------------- network, Wi-Fi, location

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean checkGPSIsOpen(Context context) {
        if (context == null) return false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The SSID as Android reports it, in quotes for a UTF-8 name; "" when not on Wi-Fi.
     */
    public static String getCurrentSsid(Context context) {
        if (context == null) return "";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid == null || UNKNOWN_SSID.equals(ssid) ? "" : ssid;
    }

    /**
     * The current Wi-Fi name without the quotes.
     */
    public static String getNameWifi(Context context) {
        return unquote(getCurrentSsid(context));
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static byte[] getOriginalSsidBytes(WifiInfo info) {
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) return new byte[0];
        return unquote(ssid).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A Wi-Fi name has 1 to 32 bytes.
     */
    public static boolean isWifiNameValid(String name) {
        if (TextUtils.isEmpty(name)) return false;
        return name.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    /**
     * An open network has no password; a WPA password has 8 to 63 characters.
     */
    public static boolean isPwWifiValid(String password) {
        return password != null && (password.isEmpty() || (password.length() >= 8 && password.length() <= 63));
    }

    /**
     * The first IPv4 address of this device that is not the loopback one; "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("getLocalIpAddress " + e.getMessage());
        }
        return "";
    }

    /** The colour resource as the "#RRGGBB" text a scene's backgroundColor holds. */
    public static String hex2Rgb(Context context, int colorRes) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
    }

    /**
     * "r g b" of a colour without its alpha, as the LED commands take it.
     */
    public static String hex2RgbWithoutAlpha(int color) {
        return Color.red(color) + " " + Color.green(color) + " " + Color.blue(color);
    }
}

/*
 * Holds the app's preference keys and provides thin typed getters and setters over one cached
 * default SharedPreferences. Readers return the stored value or the given default, and most
 * helpers catch failures, returning a fixed fallback or skipping the write. Writes go through
 * apply, so memory is updated at once and the disk write happens in the background. Beyond plain
 * access, the class keeps a short list of recent home tokens, clears a fixed set of account, home
 * and device keys, and records when the camera screen was last left.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PreferencesUtiles {
    public static final String ID_TOKEN = "id_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String CUSTOMER_TOKEN = "customer_token";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String PREF_WIFI_INFO = "wifi_info";
    public static final String DEVICE_STATES = "device_states";
    public static final String DEVICE_STATES_NO_GW = "device_states_no_gw";
    public static final String DEVICE_COMMANDS = "device_commands";
    public static final String AREA_DATA = "area_data";
    public static final String DEVICE_CHOSEN = "device_chosen";
    public static final String MODE_CHOSEN = "mode_chosen";
    public static final String DEVICE_ICON_TYPE = "device_icon_type";
    public static final String DEVICE_ICON_2D = "2D";
    public static final String DEVICE_ICON_1D = "1D";
    public static final String DEVICE_ICON_3D = "3D";
    public static final String OPENHAB_IP = "openhab_ip";
    public static final String HOME_TOKEN = "home_token";
    public static final String ACCOUNT_LOGIN_COMPLETE = "ACCOUNT_LOGIN_COMPLETE";
    public static final String ACCOUNT_TYPE_DEMO = "ACCOUNT_TYPE_DEMO";
    public static final String ACCOUNT_TYPE_NORMAL = "ACCOUNT_TYPE_NORMAL";
    public static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String HOME_NAME = "home_name";
    public static final String CAMERA_TURN_SERVER = "camera_turn_server";
    public static final String CAMERA_TOKEN = "camera_token";
    public static final String HOME_GATEWAY_PW = "gw_pw";
    public static final String OPENHAB_PW = "oh_pw";
    public static final String OPENHAB_USER = "gw_user";
    public static final String SERVER_MQTT_USER = "sv_mqtt_user";
    public static final String MQTT_APP = "mqtt_app";
    public static final String MQTT_GW = "mqtt_gw";
    public static final String HASH_FINGER = "hash_finger";
    public static final String FIRE_BASE_KEY = "firebase";
    public static final String OVERLAY_ENABLE = "overlay_enable";
    public static final String NOTIFICATION_TRIGGER = "notification_trigger";
    public static final String NOTIFICATION_TRIGGER_FORCE = "notification_trigger_force";
    public static final String ADD_DEVICE_SUCCESS = "add_device_success";
    public static final String NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME = "NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME";
    public static final String NOTIFICATION_MODEL = "notification_model";
    public static final String PREF_THEME = "theme";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_FIRST_OPEN_APP = "PREF_FIRST_OPEN_APP";
    public static final String PREF_CAMERA_DECODER_ACTIVITY = "pref_camera_decoder_activity";
    public static final String PREF_DON_NOT_ASK_PERMISSION_DECODER_ACTIVITY = "pref_don_not_ask_permission_decoder_activity";
    public static final String GUIDE_VOICE = "guide_voice";
    public static final String CAMERA_ONBOARD_WIFI_PASS = "camera_onboard_wifi_pass";
    public static final String CAMERA_ONBOARD_FAILED = "camera_onboard_failed";
    public static final String HOME_RECENT_TOKEN = "home_recent_token";
    public static final String QRCODE_KEY = "qrcode";
    public static final String PREF_IS_REMEMBER_ACC = "is_remember_acc";
    public static final String PREF_REMEMBER_ACC = "remember_acc";
    public static final String PREF_REMEMBER_PASS = "remember_pass";
    public static final String PREF_UPDATE_EDIT_ROOM = "edit_room";
    public static final String ACCOUNT_ROLE = "account_role";
    private static final String KEY_LATEST_TIME_EXIT_CAMERA = "KEY_LATEST_TIME_EXIT_CAMERA";
    /**
     * Cached on first use and then returned for every context. It is the default preferences file
     * of the first context passed.
     */
    private static SharedPreferences sInstance;

    @Nullable
    public static SharedPreferences getSp(Context mContext) {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        try {
            if (sInstance == null) {
                synchronized (PreferencesUtiles.class) {
                    if (sInstance == null)
                        sInstance = PreferenceManager.getDefaultSharedPreferences(mContext);
                }
            }
            return sInstance;
        } catch (Exception ex) {
            return null;
        }
    }

    @Nullable
    private static SharedPreferences.Editor getEdit(Context mContext) {
        try {
            // If getSp returned null, edit() throws, and the catch turns that into a null editor.
            return getSp(mContext).edit();
        } catch (Exception ex) {
            return null;
        }
    }

    public static int getSpInt(Context context, final String key, int defaultValue) {
        // Has no catch, unlike the string and boolean getters, so a null from getSp reaches the
        // caller as an exception.
        return getSp(context).getInt(key, defaultValue);
    }

    public static void setSpInt(Context context, final String key, final int value) {
        getEdit(context).putInt(key, value).apply();
    }

    public static String getSpString(Context context, final String key, final String defaultValue) {
        try {
            return getSp(context).getString(key, defaultValue);
        } catch (Exception e) {
            // On failure the result is an empty string, not defaultValue.
            return "";
        }
    }

    public static void setSpString(Context context, final String key, final String value) {
        try {
            // A null editor throws here and is caught, so the value is simply not saved.
            getEdit(context).putString(key, value).apply();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Takes the same steps as setSpString; apply already makes the disk write asynchronous.
     */
    public static void setSpStringAsync(Context context, final String key, final String value) {
        try {
            getEdit(context).putString(key, value).apply();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    public static boolean getSpBoolean(Context context, final String key, final boolean defaultValue) {
        try {
            return getSp(context).getBoolean(key, defaultValue);
        } catch (Exception ex) {
            // On failure the result is false, whatever defaultValue was passed.
            return false;
        }
    }

    public static void setSpBoolean(Context context, final String key, final boolean value) {
        try {
            getEdit(context).putBoolean(key, value).apply();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Puts the new token first and keeps at most the first two stored ones, so the list never
     * holds more than three entries. With "b,c,d" stored and "a" new, the result is "a,b,c"; with
     * nothing stored it is just "a". Duplicates are not removed, so "a,b" stored plus "a" gives
     * "a,a,b".
     */
    public static void updateHomeRecent(Context context, String homeIdToken) {
        StringBuilder updateTokens = new StringBuilder(homeIdToken);
        // Read through getSpString, so a failed read gives an empty string and the new token is
        // stored alone.
        String recentToken = PreferencesUtiles.getSpString(context, HOME_RECENT_TOKEN, "");
        if (!TextUtils.isEmpty(recentToken)) {
            String[] arrToken = recentToken.split(",");
            if (arrToken != null && arrToken.length > 0) {
                for (int i = 0; i < arrToken.length; i++) {
                    // Only indexes 0 and 1 are copied, and the break at 1 ends the loop once both
                    // are appended.
                    if (i <= 1) {
                        updateTokens.append(",");
                        updateTokens.append(arrToken[i]);
                        if (i == 1) {
                            break;
                        }
                    }
                }
            }
        }

        PreferencesUtiles.setSpString(context, HOME_RECENT_TOKEN, updateTokens.toString());
    }

    public static void removeAllPref(Context mContext) {
        try {
            // Removes every listed key in one batch that is applied together. Keys not listed
            // here, such as theme, language and the remembered-account entries, survive.
            getEdit(mContext).remove(PREF_WIFI_INFO)
                    .remove(OPENHAB_IP)
                    .remove(ADD_DEVICE_SUCCESS)
                    .remove(ACCOUNT_TYPE_DEMO)
                    .remove(ACCOUNT_LOGIN_COMPLETE)
                    .remove(ACCESS_TOKEN)
                    .remove(REFRESH_TOKEN)
                    .remove(CUSTOMER_TOKEN)
                    .remove(CUSTOMER_ID)
                    .remove(ID_TOKEN)
                    .remove(HOME_TOKEN)
                    .remove(NOTIFICATION_MODEL)
                    .remove(HOME_NAME)
                    .remove(HOME_GATEWAY_PW)
                    .remove(DEVICE_ICON_TYPE)
                    .remove(DEVICE_ICON_1D)
                    .remove(DEVICE_ICON_2D)
                    .remove(DEVICE_ICON_3D)
                    .remove(DEVICE_STATES)
                    .remove(DEVICE_STATES_NO_GW)
                    .remove("user_data_info")
                    .apply();
        } catch (Exception e) {
            LogUtils.e("SharePreference Error");
        }
    }

    public static void removePref(Context context, final String key) {
        try {
            PreferencesUtiles.getEdit(context).remove(key).apply();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    public static long getLatestTimeExitCamera(@NonNull Context mContext) {
        // Returns 0 when no exit time has been recorded yet.
        return getSp(mContext).getLong(KEY_LATEST_TIME_EXIT_CAMERA, 0);
    }

    public static void putLatestTimeExitCamera(@NonNull Context mContext) {
        // Stores wall-clock milliseconds, so the value shifts if the device clock is changed.
        getEdit(mContext).putLong(KEY_LATEST_TIME_EXIT_CAMERA, System.currentTimeMillis()).apply();
    }
}

/*
 * Holds no state of its own: each getter and setter pair goes straight through PreferencesUtiles
 * with a fixed key constant, so a write is seen by every later read from any caller. String reads
 * share the private get, which turns a null result into "", so callers test for emptiness rather
 * than null. A value is cleared by storing "" through its setter. The login-complete flag is the
 * only boolean value, and the account type is a string compared against a constant.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * The session store: tokens, account, current home and its gateway, kept in the default
 * SharedPreferences under the keys of {@link PreferencesUtiles}. Getters return "" when nothing is
 * stored.
 */
public class AppTokenManager {
    /**
     * Created once when the class loads, and being public it is reachable directly as well as
     * through getInstance.
     */
    public static final AppTokenManager instance = new AppTokenManager();

    /**
     * Private so that instance stays the only object of this class.
     */
    private AppTokenManager() {
    }

    public static AppTokenManager getInstance() {
        return instance;
    }

    private String get(Context context, String key) {
        // The "" default covers a missing key, and the null check below covers any null that
        // getSpString returns, so no string getter here returns null.
        String value = PreferencesUtiles.getSpString(context, key, "");
        return value == null ? "" : value;
    }

    /**
     * The value of the Authorization header: "Bearer " and the access token, or "" without one.
     */
    public String getAccessToken(Context context) {
        String token = getAccessTokenOnly(context);
        // For example, a stored "abc" gives "Bearer abc", while a missing or empty token gives ""
        // rather than "Bearer ".
        return TextUtils.isEmpty(token) ? "" : "Bearer " + token;
    }

    public String getAccessTokenOnly(Context context) {
        // The stored token alone, with no "Bearer " prefix.
        return get(context, PreferencesUtiles.ACCESS_TOKEN);
    }

    public void setAccessToken(Context context, String token) {
        // Storing "" makes both getAccessToken and getAccessTokenOnly return "".
        PreferencesUtiles.setSpString(context, PreferencesUtiles.ACCESS_TOKEN, token);
    }

    public String getRefreshToken(Context context) {
        return get(context, PreferencesUtiles.REFRESH_TOKEN);
    }

    public void setRefreshToken(Context context, String token) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.REFRESH_TOKEN, token);
    }

    public String getIdToken(Context context) {
        return get(context, PreferencesUtiles.ID_TOKEN);
    }

    public void setIdToken(Context context, String token) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.ID_TOKEN, token);
    }

    public String getCustomerToken(Context context) {
        return get(context, PreferencesUtiles.CUSTOMER_TOKEN);
    }

    public void setCustomerToken(Context context, String token) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.CUSTOMER_TOKEN, token);
    }

    public String getCustomerId(Context context) {
        return get(context, PreferencesUtiles.CUSTOMER_ID);
    }

    public void setCustomerId(Context context, String customerId) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.CUSTOMER_ID, customerId);
    }

    public String getAccountRole(Context context) {
        return get(context, PreferencesUtiles.ACCOUNT_ROLE);
    }

    public void setAccountRole(Context context, String role) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.ACCOUNT_ROLE, role);
    }

    /**
     * type is ACCOUNT_TYPE_DEMO or ACCOUNT_TYPE_NORMAL.
     */
    public void setTypeAccount(Context context, String type) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.ACCOUNT_TYPE, type);
    }

    public boolean isDemoAccount(Context context) {
        // Any other stored type, or none at all, reads as not demo.
        return PreferencesUtiles.ACCOUNT_TYPE_DEMO.equals(get(context, PreferencesUtiles.ACCOUNT_TYPE));
    }

    public void setAccountLoginComplete(Context context) {
        // Only ever writes true, and no method of this class sets the flag back to false.
        PreferencesUtiles.setSpBoolean(context, PreferencesUtiles.ACCOUNT_LOGIN_COMPLETE, true);
    }

    public boolean isAccountLoginComplete(Context context) {
        // False until setAccountLoginComplete has run.
        return PreferencesUtiles.getSpBoolean(context, PreferencesUtiles.ACCOUNT_LOGIN_COMPLETE, false);
    }

    public String getHomeToken(Context context) {
        return get(context, PreferencesUtiles.HOME_TOKEN);
    }

    public void setHomeToken(Context context, String homeToken) {
        // An empty homeToken is stored as it is and reads back as "", the same as one never set.
        PreferencesUtiles.setSpString(context, PreferencesUtiles.HOME_TOKEN, homeToken);
    }

    public String getHomeName(Context context) {
        return get(context, PreferencesUtiles.HOME_NAME);
    }

    public void setHomeName(Context context, String homeName) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.HOME_NAME, homeName);
    }

    /**
     * The current home as the JSON of its AreaEntity.
     */
    public String getArea(Context context) {
        // Gives "" instead of JSON when no home is stored, so check isEmpty before parsing.
        return get(context, PreferencesUtiles.AREA_DATA);
    }

    public void setArea(Context context, String areaJson) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.AREA_DATA, areaJson);
    }

    /**
     * The gateway id of the current home.
     */
    public String getGatewayPw(Context context) {
        return get(context, PreferencesUtiles.HOME_GATEWAY_PW);
    }

    public void setGatewayPw(Context context, String gatewayId) {
        // The value passed as gatewayId is what getGatewayPw returns.
        PreferencesUtiles.setSpString(context, PreferencesUtiles.HOME_GATEWAY_PW, gatewayId);
    }

    public String getOpenHabUser(Context context) {
        return get(context, PreferencesUtiles.OPENHAB_USER);
    }

    public void setOpenHabUser(Context context, String user) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.OPENHAB_USER, user);
    }

    public String getOpenHabPw(Context context) {
        return get(context, PreferencesUtiles.OPENHAB_PW);
    }

    public void setOpenHabPw(Context context, String password) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.OPENHAB_PW, password);
    }

    /**
     * The MQTT server account as the JSON of a MqttAccountServer.
     */
    public String getMqttAccServer(Context context) {
        // The JSON is stored and returned as text, and this class never parses it.
        return get(context, PreferencesUtiles.SERVER_MQTT_USER);
    }

    public void setMqttAccServer(Context context, String accountJson) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.SERVER_MQTT_USER, accountJson);
    }

    public String getCameraToken(Context context) {
        return get(context, PreferencesUtiles.CAMERA_TOKEN);
    }

    public void setCameraToken(Context context, String token) {
        PreferencesUtiles.setSpString(context, PreferencesUtiles.CAMERA_TOKEN, token);
    }

    public String getCameraTurnServer(Context context) {
        return get(context, PreferencesUtiles.CAMERA_TURN_SERVER);
    }

    public void setCameraTurnServer(Context context, String turnServerJson) {
        // Like the MQTT account, the TURN server JSON is kept as unparsed text.
        PreferencesUtiles.setSpString(context, PreferencesUtiles.CAMERA_TURN_SERVER, turnServerJson);
    }
}

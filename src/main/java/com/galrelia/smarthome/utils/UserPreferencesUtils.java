/*
 * Persists the signed-in user's profile and the per-home role list as Gson JSON strings through
 * PreferencesUtiles and reads them back. Profile updates are read-modify-write: load UserData,
 * change one field, then save through setUserData, which re-stamps the account role from
 * AppTokenManager. Role checks parse the stored role list on every call and resolve one home by
 * its resToken, falling back to OWNER.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.galrelia.smarthome.SmartApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.service.common.jwt.Role;
import com.galrelia.smarthome.service.model.user.FirebaseData;
import com.galrelia.smarthome.service.model.user.RoleModel;
import com.galrelia.smarthome.service.model.user.UserData;

import java.util.List;

public class UserPreferencesUtils {
    private static final String TAG = UserPreferencesUtils.class.getSimpleName();
    public static final String USER_DATA_PREFERENCES = "user_data_info";
    public static final String ROLES_DATA_PREFERENCES = "roles_data";

    /**
     * The role from the current token overwrites whatever role userData carried. A null userData
     * is saved as the JSON text "null", which getUserData turns back into null.
     */
    public static void setUserData(Context context, UserData userData) {

        Gson gson = new Gson();
        if (userData != null) {
            String role = AppTokenManager.getInstance().getAccountRole(context);
            userData.setRole(role);
        }

        String currentUserData = gson.toJson(userData);
        Log.d(TAG, "setUserData: " + currentUserData);
        PreferencesUtiles.setSpString(context, USER_DATA_PREFERENCES, currentUserData);
    }

    /**
     * With nothing stored, the default "" parses to null, so callers must check for null.
     */
    public static UserData getUserData(Context context) {

        String userDataJson = PreferencesUtiles.getSpString(context, USER_DATA_PREFERENCES, "");
        Gson gson = new Gson();
        return gson.fromJson(userDataJson, UserData.class);
    }

    /**
     * Does nothing until a profile has been saved; the device is tagged "ANDROID-" plus the
     * Android id.
     */
    public static void updateFirebaseToken(Context context, String token) {
        UserData userData = getUserData(context);
        if (userData == null) {
            return;
        }
        userData.setFirebaseTokens(new FirebaseData(token, "ANDROID-" + AppUtils.getAndroidId(context)));
        setUserData(context, userData);
    }

    /**
     * Same read-modify-write as updateFirebaseToken; skipped when no profile is stored.
     */
    public static void setMustRequestChangeLanguage(Context context, boolean mustRequest) {
        UserData userData = getUserData(context);
        if (userData == null) {
            return;
        }
        userData.setNeedUpdateLanguage(mustRequest);
        setUserData(context, userData);
    }

    public static void setListRoleData(Context context, List<RoleModel> listRole) {
        String json = new Gson().toJson(listRole);
        PreferencesUtiles.setSpString(context, ROLES_DATA_PREFERENCES, json);
    }

    /**
     * Returns null, not an empty list, when no roles were saved.
     */
    public static List<RoleModel> getListRoleData(Context context) {
        String listRoleJson = PreferencesUtiles.getSpString(context, ROLES_DATA_PREFERENCES, "");
        List<RoleModel> listRoleModel = null;
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(listRoleJson)) {
            listRoleModel = gson.fromJson(listRoleJson, new TypeToken<List<RoleModel>>() {
            }.getType());
        }

        return listRoleModel;
    }

    /**
     * Each of these checks reloads and parses the role list. With no stored list the home resolves
     * to OWNER, so isAdmin and isMember are false and isOwner is true.
     */
    public static boolean isAdmin(Context context, String resToken) {
        List<RoleModel> listRoleModel = getListRoleData(context);
        Role roleOfHome = getRoleOfHome(listRoleModel, resToken);
        return Role.ADMIN == roleOfHome;
    }

    public static boolean isMember(Context context, String resToken) {
        List<RoleModel> listRoleModel = getListRoleData(context);
        Role roleOfHome = getRoleOfHome(listRoleModel, resToken);
        return Role.MEMBER == roleOfHome;
    }

    public static boolean isOwner(Context context, String resToken) {
        List<RoleModel> listRoleModel = getListRoleData(context);
        Role roleOfHome = getRoleOfHome(listRoleModel, resToken);
        return Role.OWNER == roleOfHome;
    }

    /**
     * Takes the first entry whose resToken matches and maps only the exact strings "MEMBER" and
     * "ADMIN". No match or any other string gives OWNER: for entries [{h1, ADMIN}], asking for h2
     * returns OWNER. resToken and each matched role must be non-null, or equals throws.
     */
    private static Role getRoleOfHome(List<RoleModel> listRoleModel, String resToken) {
        if (listRoleModel == null || listRoleModel.isEmpty()) {
            return Role.OWNER;
        }
        List<RoleModel> rolesHome = Stream.of(listRoleModel)
                .filter(p -> resToken.equals(p.getResToken()))
                .toList();

        if (!rolesHome.isEmpty()) {
            RoleModel roleModel = rolesHome.get(0);
            String role = roleModel.getRole();
            if (role.equals(Role.MEMBER.name())) {
                return Role.MEMBER;
            } else if (role.equals(Role.ADMIN.name())) {
                return Role.ADMIN;
            }
        }
        return Role.OWNER;
    }

    /**
     * Same resolution as getRoleOfHome but returns the enum name, such as "ADMIN".
     */
    public static String getRoleOfHomeToString(List<RoleModel> listRoleModel, String resToken) {
        if (listRoleModel == null || listRoleModel.isEmpty()) {
            return Role.OWNER.name();
        }
        List<RoleModel> rolesHome = Stream.of(listRoleModel)
                .filter(p -> resToken.equals(p.getResToken()))
                .toList();

        if (!rolesHome.isEmpty()) {
            RoleModel roleModel = rolesHome.get(0);
            String role = roleModel.getRole();
            if (role.equals(Role.MEMBER.name())) {
                return Role.MEMBER.name();
            } else if (role.equals(Role.ADMIN.name())) {
                return Role.ADMIN.name();
            }
        }
        return Role.OWNER.name();
    }

    /**
     * Keeps the gateway's MQTT server account (JSON of username, password hash and server).
     */
    public static void insertMQTTServerInfo(String serverInfoJson) {
        // Uses the application context from SmartApplication, so it needs no caller context.
        PreferencesUtiles.setSpString(SmartApplication.self(), PreferencesUtiles.MQTT_GW, serverInfoJson);
    }
}

/*
 * Checks, with Robolectric's application context, how AppTokenManager and UserPreferencesUtils
 * keep the login's tokens, account type and per-home roles in the app's shared preferences. It
 * also checks what they read back once PreferencesUtiles.removeAllPref has cleared them.
 */
package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrelia.smarthome.service.common.jwt.Role;
import com.galrelia.smarthome.service.model.user.RoleModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTokenManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests use the instance getInstance returns here, and each getter and setter is given the
     * context whose preferences it reads or writes.
     */
    private final AppTokenManager tokens = AppTokenManager.getInstance();

    @Test
    public void accessTokenIsSentAsBearerAndLogoutClearsIt() {
        tokens.setAccessToken(context, "abc");
        assertEquals("abc", tokens.getAccessTokenOnly(context));
        // getAccessToken puts "Bearer " in front of the stored value, while getAccessTokenOnly
        // gives it bare: "abc" reads back as "abc" and as "Bearer abc".
        assertEquals("Bearer abc", tokens.getAccessToken(context));

        // After the clearing, both getters give "" and not null, and the bearer form is not left
        // as a lone "Bearer ".
        PreferencesUtiles.removeAllPref(context);
        assertEquals("", tokens.getAccessTokenOnly(context));
        assertEquals("", tokens.getAccessToken(context));
    }

    @Test
    public void homeAndGatewayAreStoredUnderTheKeysTheRestOfTheAppReads() {
        tokens.setHomeToken(context, "home-1");
        tokens.setGatewayPw(context, "gw-1");
        // Reads the raw keys "home_token" and "gw_pw" directly, so this fails if AppTokenManager
        // writes under other keys, even when its own getter still matches.
        assertEquals("home-1", PreferencesUtiles.getSpString(context, "home_token", ""));
        assertEquals("gw-1", PreferencesUtiles.getSpString(context, "gw_pw", ""));
        assertEquals("home-1", tokens.getHomeToken(context));
    }

    @Test
    public void onlyTheDemoTypeIsADemoAccount() {
        tokens.setTypeAccount(context, PreferencesUtiles.ACCOUNT_TYPE_DEMO);
        assertTrue(tokens.isDemoAccount(context));
        // A type other than ACCOUNT_TYPE_DEMO, here the normal one, turns isDemoAccount back to
        // false.
        tokens.setTypeAccount(context, PreferencesUtiles.ACCOUNT_TYPE_NORMAL);
        assertFalse(tokens.isDemoAccount(context));
    }

    /**
     * A home's role comes from the list the cloud gives (myresources), a home not in it is the user's own;
     * the staff role of the login is what the screens compare, and the logout's clearing leaves "" for them.
     */
    @Test
    public void rolesAreReadPerHomeAndTheStaffRoleFromTheLogin() {
        // Gson fills each RoleModel from the JSON names resToken and role, so these names must be
        // the ones RoleModel maps.
        List<RoleModel> roles = new Gson().fromJson("[{\"resToken\":\"home-1\",\"role\":\"MEMBER\"},"
                + "{\"resToken\":\"home-2\",\"role\":\"ADMIN\"}]", new TypeToken<List<RoleModel>>() { }.getType());
        UserPreferencesUtils.setListRoleData(context, roles);
        assertTrue(UserPreferencesUtils.isMember(context, "home-1"));
        assertTrue(UserPreferencesUtils.isAdmin(context, "home-2"));
        assertFalse(UserPreferencesUtils.isOwner(context, "home-2"));
        // home-3 is missing from the stored list, so isOwner is true for it, while home-2, listed
        // as ADMIN, is not an owner.
        assertTrue(UserPreferencesUtils.isOwner(context, "home-3"));

        tokens.setAccountRole(context, Role.DEPLOY.name());
        assertEquals(Role.DEPLOY.name(), tokens.getAccountRole(context));
        // A null role is read back as "", so code that compares the role with Role names never
        // gets null.
        tokens.setAccountRole(context, null);
        assertEquals("", tokens.getAccountRole(context));
    }
}

package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTokenManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppTokenManager tokens = AppTokenManager.getInstance();

    @Test
    public void accessTokenIsSentAsBearerAndLogoutClearsIt() {
        tokens.setAccessToken(context, "abc");
        assertEquals("abc", tokens.getAccessTokenOnly(context));
        assertEquals("Bearer abc", tokens.getAccessToken(context));

        PreferencesUtiles.removeAllPref(context);
        assertEquals("", tokens.getAccessTokenOnly(context));
        assertEquals("", tokens.getAccessToken(context));
    }

    @Test
    public void homeAndGatewayAreStoredUnderTheKeysTheRestOfTheAppReads() {
        tokens.setHomeToken(context, "home-1");
        tokens.setGatewayPw(context, "gw-1");
        assertEquals("home-1", PreferencesUtiles.getSpString(context, "home_token", ""));
        assertEquals("gw-1", PreferencesUtiles.getSpString(context, "gw_pw", ""));
        assertEquals("home-1", tokens.getHomeToken(context));
    }

    @Test
    public void onlyTheDemoTypeIsADemoAccount() {
        tokens.setTypeAccount(context, PreferencesUtiles.ACCOUNT_TYPE_DEMO);
        assertTrue(tokens.isDemoAccount(context));
        tokens.setTypeAccount(context, PreferencesUtiles.ACCOUNT_TYPE_NORMAL);
        assertFalse(tokens.isDemoAccount(context));
    }
}

/*
 * Checks AppUtils helpers one case at a time under Robolectric: the first-open flag, lookup by key
 * suffix, colour text in hue,saturation,value form, reversible encoding of names, Wi-Fi field
 * lengths, and hex and MD5 conversion. It also checks DeviceUtils' choice of the devices a scene
 * may offer.
 */
package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.device.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void introShowsOnlyOnTheFirstOpening() {
        Context context = RuntimeEnvironment.getApplication();
        // Relies on this test's preferences starting without the first-open flag; setFirstOpenApp
        // then turns it off.
        assertTrue(AppUtils.isFirstOpenApp(context));
        AppUtils.setFirstOpenApp(context);
        assertFalse(AppUtils.isFirstOpenApp(context));
    }

    @Test
    public void prefixedValueKeysAreFoundBySuffix() {
        Map<String, String> values = new HashMap<>();
        values.put("thing1_battery", "80");
        values.put("_config", "exact");
        // No key equals "_battery", so the lookup finds "thing1_battery" by its ending; "_config"
        // is found by an exact match, and a suffix that no key ends with gives null.
        assertEquals("80", AppUtils.getValueFromKeyUndefined(values, "_battery"));
        assertEquals("exact", AppUtils.getValueFromKeyUndefined(values, "_config"));
        assertNull(AppUtils.getValueFromKeyUndefined(values, "_area_status"));
    }

    @Test
    public void lampColoursTravelAsHueSaturationValueText() {
        // Saturation and value come out as 0..100, so pure red gives "0,100,100".
        assertEquals("0,100,100", AppUtils.convertRgbToHsv(Color.RED));
        // The parsed array keeps the text's numbers unscaled, so value 80 stays 80f, yet
        // Color.HSVToColor still turns it into pure green.
        float[] hsv = AppUtils.convertStringHSVtoHSVColor("120,100,80");
        assertEquals(Color.GREEN, Color.HSVToColor(hsv));
        assertEquals(80f, hsv[2], 0f);
        // Text that is not numbers, such as "OFF", gives null and throws nothing.
        assertNull(AppUtils.convertStringHSVtoHSVColor("OFF"));
    }

    @Test
    public void storedNamesAreEncodedTheSameWayEachTimeAndDecodeBack() {
        String key = AppUtils.encrypt("remember_acc");
        // The same input gives the same encoded key each time, so a stored name can be found
        // again, and decrypt turns the key back into the name.
        assertEquals(key, AppUtils.encrypt("remember_acc"));
        assertNotEquals("remember_acc", key);
        assertEquals("remember_acc", AppUtils.decrypt(key));
    }

    @Test
    public void wifiCredentialsFollowTheWpaLengths() {
        // An empty password passes, 7 characters fail and 8 pass, 8 being the WPA minimum; a Wi-Fi
        // name of 0 or 33 characters fails, against the 32-byte SSID limit.
        assertTrue(AppUtils.isPwWifiValid(""));
        assertFalse(AppUtils.isPwWifiValid("1234567"));
        assertTrue(AppUtils.isPwWifiValid("12345678"));
        assertFalse(AppUtils.isWifiNameValid(""));
        assertFalse(AppUtils.isWifiNameValid("123456789012345678901234567890123"));
    }

    @Test
    public void hexFromDevicesDecodes() {
        // Each pair of hex digits becomes one byte, "FF" being the signed byte -1; hexToString
        // reads the bytes as characters, so 0x41 0x42 gives "AB".
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x10}, AppUtils.hexStringToByteArray("FF10"));
        assertEquals("AB", AppUtils.hexToString("4142"));
        // Md5Hash gives the digest as 32 lowercase hex digits.
        assertEquals("098f6bcd4621d373cade4e832627b4f6", AppUtils.Md5Hash("test"));
    }

    /** A scene offers the home's devices by their type, leaving out the gateway and the cloud's services. */
    @Test
    public void scenesOfferDevicesButNotTheGatewayOrServices() {
        DeviceEntity device = new DeviceEntity();
        device.setDeviceTypeToken(ThingType.LightPhilips.getType());
        // isDeviceValid judges by the device type token alone: a light passes, but the gateway and
        // weather-forecast types do not.
        assertTrue(DeviceUtils.INSTANCE.isDeviceValid(device));
        device.setDeviceTypeToken(ThingType.Gateway.getType());
        assertFalse(DeviceUtils.INSTANCE.isDeviceValid(device));
        device.setDeviceTypeToken(ThingType.WeatherForecast.getType());
        assertFalse(DeviceUtils.INSTANCE.isDeviceValid(device));
    }
}

/*
 * Holds one process-wide static flag, false until some code sets it.
 */
package com.galrelia.smarthome.config;

public class Contants {
    public static boolean mEnableCountDownCamera;
}

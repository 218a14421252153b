/*
 * Event carrying a lamp brightness, and optionally a color and a color maximum, depending on the
 * constructor used.
 */
package com.galrelia.smarthome.service.event.device;

public class MsgLampBrightnessChange {

    /**
     * The -1 initializer is always replaced, because every constructor takes a brightness.
     */
    private int brightness = -1;
    /**
     * Stays -1 unless the three-argument constructor or setColorMax sets it, so receivers can tell
     * that no maximum was supplied.
     */
    private int colorMax = -1;
    /**
     * Left at 0 by the one-argument constructor.
     */
    private int color;

    public MsgLampBrightnessChange(int brightness) {
        this.brightness = brightness;
    }

    public MsgLampBrightnessChange(int brightness, int color) {
        this.brightness = brightness;
        this.color = color;
    }

    public MsgLampBrightnessChange(int brightness, int color, int colorMax) {
        this.brightness = brightness;
        this.color = color;
        this.colorMax = colorMax;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColorMax() {
        return colorMax;
    }

    public void setColorMax(int colorMax) {
        this.colorMax = colorMax;
    }
}

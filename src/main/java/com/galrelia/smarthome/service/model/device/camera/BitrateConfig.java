/*
 * Holds the recording quality a camera is set to. Resolution is a primitive int, bitrate is a
 * string and fps is a boxed Integer.
 */
package com.galrelia.smarthome.service.model.device.camera;

import java.io.Serializable;

/**
 * The video quality a camera records with: resolution, bitrate and frames per second.
 */
public class BitrateConfig implements Serializable {
    private int resolution;
    private String bitrate;
    /**
     * Being boxed, fps can be null when unset; unboxing getFps() into an int then throws
     * NullPointerException.
     */
    private Integer fps;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }
}

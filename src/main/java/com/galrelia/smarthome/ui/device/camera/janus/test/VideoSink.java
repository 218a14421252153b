/*
 * An empty class; VideoRoomTest's explicit org.webrtc.VideoSink import takes precedence over it.
 */
package com.galrelia.smarthome.ui.device.camera.janus.test;

public class VideoSink {
}

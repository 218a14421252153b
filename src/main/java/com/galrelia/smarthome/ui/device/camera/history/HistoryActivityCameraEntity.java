/*
 * A mutable bean, with a getter and setter per field, for one event. It holds the event id, the
 * camera's device token, the image location, the event time in seconds since the epoch, and the
 * event type as text. Every field starts null. The time is a boxed Long, so a missing time stays
 * null rather than becoming zero.
 */
package com.galrelia.smarthome.ui.device.camera.history;

/**
 * One camera event (motion, line crossing, ...) as the camera's activity list shows it.
 */
public class HistoryActivityCameraEntity {
    private String id;
    private String deviceToken;
    private String imageUri;
    private Long timeEpochSecond;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public Long getTimeEpochSecond() {
        return timeEpochSecond;
    }

    public void setTimeEpochSecond(Long timeEpochSecond) {
        this.timeEpochSecond = timeEpochSecond;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

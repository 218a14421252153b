/*
 * Wraps the list of NotificationData entries that a notification response carries as its content.
 */
package com.galrelia.smarthome.service.model.setting;

import java.util.List;

public class NotificationContent {
    private List<NotificationData> content;

    public List<NotificationData> getContent() {
        return content;
    }

    public void setContent(List<NotificationData> content) {
        this.content = content;
    }
}

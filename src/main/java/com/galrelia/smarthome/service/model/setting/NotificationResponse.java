/*
 * Binds the shared BaseResponse wrapper to NotificationContent as its payload type.
 */
package com.galrelia.smarthome.service.model.setting;

import com.galrelia.smarthome.service.model.BaseResponse;

public class NotificationResponse extends BaseResponse<NotificationContent> {
}

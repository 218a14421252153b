/*
 * Types the payload as Object, so Gson reads whatever the response carries as maps, lists or plain
 * values.
 */
package com.galrelia.smarthome.service.model.mode;

import com.galrelia.smarthome.service.model.BaseResponse;

public class ModeDeleteResponse extends BaseResponse<Object> {
}

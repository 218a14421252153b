/*
 * Typed response wrapper whose BaseResponse payload is a list of FileManualDataContainer items.
 */
package com.galrelia.smarthome.service.model.usermanual.response;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class UserManualResponseWithImage extends BaseResponse<List<FileManualDataContainer>> {
}

/*
 * Typed response wrapper whose BaseResponse payload is a list of FileManualData items.
 */
package com.galrelia.smarthome.service.model.usermanual.response;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class UserManualResponseWithPdf extends BaseResponse<List<FileManualData>> {
}

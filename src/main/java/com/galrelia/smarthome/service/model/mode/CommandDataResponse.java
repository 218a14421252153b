/*
 * Binds the shared response wrapper's payload type to a list of CommandData entries.
 */
package com.galrelia.smarthome.service.model.mode;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class CommandDataResponse extends BaseResponse<List<CommandData>> {
}

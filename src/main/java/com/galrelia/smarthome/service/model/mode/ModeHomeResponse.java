/*
 * Binds the shared response wrapper's payload type to a list of ModeHomeInfo entries.
 */
package com.galrelia.smarthome.service.model.mode;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class ModeHomeResponse extends BaseResponse<List<ModeHomeInfo>> {
}

/*
 * Binds the shared response wrapper's payload type to a list of InviteeData entries.
 */
package com.galrelia.smarthome.service.model.invitation;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class InviteeDataResponse extends BaseResponse<List<InviteeData>> {
}

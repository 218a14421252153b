/*
 * Typed response wrapper whose payload, through BaseResponse, is a Data object.
 */
package com.galrelia.smarthome.service.model.user;

import com.galrelia.smarthome.service.model.BaseResponse;

public class UserRefreshResponse extends BaseResponse<Data> {
}

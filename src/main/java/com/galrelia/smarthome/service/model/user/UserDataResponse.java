/*
 * Typed response wrapper whose payload, through BaseResponse, is a UserData.
 */
package com.galrelia.smarthome.service.model.user;

import com.galrelia.smarthome.service.model.BaseResponse;

public class UserDataResponse extends BaseResponse<UserData> {}

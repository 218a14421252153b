/*
 * Subclass with no members that fixes BaseResponse's type parameter to a list of RoleModel.
 */
package com.galrelia.smarthome.service.model.user

import com.galrelia.smarthome.service.model.BaseResponse

class ListRoleResponse : BaseResponse<List<RoleModel>>()

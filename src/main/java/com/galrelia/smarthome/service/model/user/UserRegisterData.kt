package com.galrelia.smarthome.service.model.user

/**
 * The account a registration creates.
 */
class UserRegisterData

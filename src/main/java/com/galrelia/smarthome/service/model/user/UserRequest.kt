package com.galrelia.smarthome.service.model.user

/**
 * The account data of a registration.
 */
class UserRequest

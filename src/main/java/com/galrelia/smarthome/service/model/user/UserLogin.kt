package com.galrelia.smarthome.service.model.user

/**
 * The credentials of a sign-in.
 */
class UserLogin

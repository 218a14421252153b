package com.galrelia.smarthome.service.model.user

/**
 * The answer to a sign-in.
 */
class UserSigninResponse

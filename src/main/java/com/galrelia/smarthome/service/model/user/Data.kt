package com.galrelia.smarthome.service.model.user

/**
 * The tokens a verification gives back.
 */
class Data

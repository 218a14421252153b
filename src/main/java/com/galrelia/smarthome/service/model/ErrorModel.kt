package com.galrelia.smarthome.service.model

/**
 * The error a failed call reports.
 */
class ErrorModel

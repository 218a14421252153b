/*
 * Wraps a non-null list of OtaDataRequest entries in one request object.
 */
package com.galrelia.smarthome.service.model.ota

class SpecNameRequest(val otas: List<OtaDataRequest>)

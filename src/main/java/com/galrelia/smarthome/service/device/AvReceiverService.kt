/*
 * Reuses TelevisionService unchanged; an AV receiver adds no behaviour of its own.
 */
package com.galrelia.smarthome.service.device

class AvReceiverService : TelevisionService()

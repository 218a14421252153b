/*
 * Declares a plug command generator that inherits BaseGenCommand unchanged.
 */
package com.galrelia.smarthome.service.common.stt.command

class SmartPlugGenCommand: BaseGenCommand()

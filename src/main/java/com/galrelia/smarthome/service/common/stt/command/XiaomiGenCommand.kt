/*
 * Xiaomi command generation reuses BaseGenCommand's behaviour, adding nothing of its own.
 */
package com.galrelia.smarthome.service.common.stt.command

class XiaomiGenCommand : BaseGenCommand()

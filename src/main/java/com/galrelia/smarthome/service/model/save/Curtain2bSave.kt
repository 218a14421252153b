/*
 * Holds two independent nullable switch values for a curtain device, each defaulting to -1.
 */
package com.galrelia.smarthome.service.model.save

class Curtain2bSave(
    var switch1: Int? = -1,
    var switch2: Int? = -1,
) : GeneralSave() {}

/*
 * Holds one nullable switch value for a curtain device, defaulting to -1.
 */
package com.galrelia.smarthome.service.model.save

class Curtain1bSave(
    var `switch`: Int? = -1,
) : GeneralSave() {}

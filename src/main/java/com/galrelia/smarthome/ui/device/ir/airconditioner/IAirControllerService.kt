/*
 * Air-conditioner control actions; both swing toggles default to no-ops, and the other actions
 * must be implemented.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner

interface IAirControllerService {
    fun doOnOffHorSwing() {
    }

    fun doOnOffVerSwing() {
    }

    fun doSendCmdSw(channelName:String?, command:String?)

    fun doChangeFan();

    fun doChangeMode(position:Int)

    fun doChangeTemp();
}

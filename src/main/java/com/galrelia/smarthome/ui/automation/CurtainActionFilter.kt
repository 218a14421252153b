/*
 * Predicate that accepts an action only when its configuration item name contains the
 * Curtain2Layer type string and equals one of the two given command item names. Every other action
 * is rejected. A null configuration throws through the !! operator.
 */
package com.galrelia.smarthome.ui.automation

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.Action

private class CurtainActionFilter(
  private val finalItemNameCommand1: String?,
  private val finalItemNameCommand2: String?
) : Predicate<Action> {

  override fun test(a: Action): Boolean {
    val concatActionItemName =
      a.configuration!!.itemName

    //Check if this is a curtain 2 layer device
    val isCurtain2LayerDevice =
      concatActionItemName.contains(ThingType.Curtain2Layer.type)
    return if (isCurtain2LayerDevice) {
      (a.configuration!!.itemName == finalItemNameCommand1
          || a.configuration!!.itemName == finalItemNameCommand2)
    } else {
      false
    }
  }
}

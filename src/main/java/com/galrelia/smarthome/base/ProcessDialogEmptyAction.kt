/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.galrelia.smarthome.base

object ProcessDialogEmptyAction : () -> Unit {
    override fun invoke() {

    }
}

/*
 * A zero-argument function object whose invoke body is empty.
 */
package com.galrelia.smarthome.ui.device.addble

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}

package com.galrelia.smarthome.ui.device.plan.countdown

// Callback rỗng, không làm gì
internal object HandleClickPercentageAction: () -> Unit {
    /**
     * Shared no-op callback for places that need a handler; invoking it has no effect.
     */
    override fun invoke() {}
}

/*
 * Supplies a fresh, empty mutable string set on each call.
 */
package com.galrelia.smarthome.ui.device.vinswitch

internal fun newMapTranscode(): HashSet<String> = hashSetOf()

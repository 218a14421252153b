/*
 * Holds a tag and a resumeRoom flag that defaults to false; it does not implement IEvent.
 */
package com.galrelia.smarthome.ui.device.camera.event

class PopBackFragment(val tag: String, val resumeRoom: Boolean = false)

/*
 * Back-press camera event whose isHardBack flag starts false and is set after creation.
 */
package com.galrelia.smarthome.ui.device.camera.event

class PrevScreenBackPressEvent : IEvent {
    var isHardBack = false
}

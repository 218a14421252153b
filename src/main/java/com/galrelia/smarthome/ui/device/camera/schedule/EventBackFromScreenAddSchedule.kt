/*
 * IEvent implementation with no fields; its type alone identifies the event.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import com.galrelia.smarthome.ui.device.camera.event.IEvent

class EventBackFromScreenAddSchedule : IEvent {
}

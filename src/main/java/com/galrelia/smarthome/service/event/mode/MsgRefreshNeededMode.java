/*
 * Carries no data; its type alone is the whole signal.
 */
package com.galrelia.smarthome.service.event.mode;

public class MsgRefreshNeededMode {
}

/*
 * Serializable class with no fields or methods of its own.
 */
package com.galrelia.smarthome.service.model.automation;

import java.io.Serializable;

public class Inputs implements Serializable {
}

package com.galrelia.smarthome.service.model.automation;

import java.io.Serializable;

/**
 * The description of one configuration parameter of a rule template.
 */
public class ConfigDescription implements Serializable {
}

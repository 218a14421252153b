package com.galrelia.smarthome.service.model.automation;

/**
 * Adds no members to BaseRule; only the type differs.
 */
public class Trigger extends BaseRule {
}

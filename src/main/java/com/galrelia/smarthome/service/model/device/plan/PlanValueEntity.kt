/*
 * Empty open base type that ValueCountdownEntity extends to share one plan-value type.
 */
package com.galrelia.smarthome.service.model.device.plan

open class PlanValueEntity

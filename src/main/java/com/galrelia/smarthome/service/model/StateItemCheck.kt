/*
 * Three check states for items: unchanged, all checked, none checked.
 */
package com.galrelia.smarthome.service.model

enum class StateItemCheck {
    NoChange,
    AllCheck,
    NothingCheck
}

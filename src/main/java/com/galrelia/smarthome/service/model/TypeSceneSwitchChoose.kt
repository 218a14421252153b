/*
 * Three selection states: none, choose, or edit.
 */
package com.galrelia.smarthome.service.model

enum class TypeSceneSwitchChoose {
    None, Choose, Edit
}

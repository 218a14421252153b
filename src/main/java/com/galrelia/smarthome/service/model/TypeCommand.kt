/*
 * Names a command kind and its text value, such as learn or confirm.
 */
package com.galrelia.smarthome.service.model

enum class TypeCommand(val type:String) {
    Learn("learn"),
    Confirm("confirm"),
    ConfirmYes("YES"),
    ConfirmNo("NO"),
}

/*
 * Maps command-result key names to their exact string keys.
 */
package com.galrelia.smarthome.service.model

enum class KeyResultCommand(val key: String) {
    Result("result"),
    Data("data"),
    CodeSetName("codesetName"),
    FunctionName("FUNCTION_NAME")
}

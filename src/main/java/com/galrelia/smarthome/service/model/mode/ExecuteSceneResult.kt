/*
 * Every field is nullable and defaults to null, so a partly filled result still constructs.
 */
package com.galrelia.smarthome.service.model.mode

import androidx.annotation.Keep
import java.util.HashMap

@Keep
data class ExecuteSceneResult(
    val trans_code: String? = null,
    val name: String? = null,
    val id: String? = null,
    val syncId: String? = null,
    val results: HashMap<String, String>? = null
)

/*
 * Stream consumer that resets isEdited to false on every ModeHomeInfo passed to accept.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Consumer
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

object HandleResponseConsumer : Consumer<ModeHomeInfo> {
    override fun accept(m: ModeHomeInfo) {
        m.isEdited = false
    }
}

/*
 * Clears the edited flag on each ModeHomeInfo this Stream consumer receives.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Consumer
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

object ClearEditedFlag : Consumer<ModeHomeInfo> {
    override fun accept(m: ModeHomeInfo) {
        m.setEdited(false)
    }
}

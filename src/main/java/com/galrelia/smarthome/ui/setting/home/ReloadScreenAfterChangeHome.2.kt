package com.galrelia.smarthome.ui.setting.home

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// Runs the reload work for the newly selected home on the default dispatcher
internal suspend fun reloadScreenAfterChangeHome(
    fragment: SettingMyHomeFragment,
    mFavDataViewModel: Ref.ObjectRef<*>
) = coroutineScope {
    // Moves the reload off the main thread; coroutineScope returns only after this block finishes.
    withContext(Dispatchers.Default) {
        reloadScreenAfterChangeHomeBlock(fragment, mFavDataViewModel)
    }
}

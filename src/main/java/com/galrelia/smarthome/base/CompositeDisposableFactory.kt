/*
 * Factory lambda that returns a fresh CompositeDisposable each time it is invoked.
 */
package com.galrelia.smarthome.base

import io.reactivex.disposables.CompositeDisposable

internal val compositeDisposableFactory = {
    CompositeDisposable()
}

/*
 * Data source factory that returns the same DefaultHttpDataSource instance on every call rather
 * than creating a new source.
 */
package com.galrelia.smarthome.ui.device.camera

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class PlaybackDataSourceFactory(private val defaultHttpDataSource: DefaultHttpDataSource) :
    DataSource.Factory {

    override fun createDataSource(): DataSource = defaultHttpDataSource

}

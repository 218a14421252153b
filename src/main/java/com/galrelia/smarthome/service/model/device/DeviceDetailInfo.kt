/*
 * Holds a titled entry with status text, an enabled flag, an optional image resource and optional
 * nested entries. The JvmName annotations rename the generated getters so that the explicit
 * Java-style get methods can exist without signature clashes.
 */
package com.galrelia.smarthome.service.model.device

data class DeviceDetailInfo(
    @get:JvmName("idValue")
    val id: Int,
    val title: String?,
    var info: String = "",
    @get:JvmName("enableValue")
    val enable: Boolean = true
) {
    private var imageRes: Int? = null
    private var plugItems: List<DeviceDetailInfo>? = null

    /**
     * A null info becomes an empty string and a null enable becomes true, the same values as the
     * primary defaults.
     */
    constructor(id: Int, title: String?, info: String?, enable: Boolean?, imageRes: Int?) :
        this(id, title, info ?: "", enable ?: true) {
        this.imageRes = imageRes
    }

    fun getId() = id
    fun getEnable() = enable
    fun getStringName() = title
    fun getStatus() = info
    fun isShowMode() = enable
    fun getImageRes() = imageRes
    fun setPlugItems(items: List<DeviceDetailInfo>) {
        plugItems = items
    }
}

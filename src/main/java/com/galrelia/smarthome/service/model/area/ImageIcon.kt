/*
 * A Gson model for one image record: its icon variants, ids, name and type. Every field is
 * nullable and starts as null, so a key missing from the JSON stays null. Serializable lets
 * instances be passed through Java serialization.
 */
package com.galrelia.smarthome.service.model.area

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ImageIcon : Serializable {
    @Expose
    @SerializedName("icon1D")
    var icon1D: String? = null
    @Expose
    @SerializedName("icon2D")
    var icon2D: String? = null
    @Expose
    @SerializedName("icon3D")
    var icon3D: String? = null
    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("imageId")
    var imageId: String? = null
    @Expose
    @SerializedName("imageName")
    var imageName: String? = null
    @Expose
    @SerializedName("imageType")
    var imageType: String? = null
}

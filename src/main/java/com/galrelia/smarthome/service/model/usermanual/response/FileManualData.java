/*
 * Gson target for one manual item of the list response; id is boxed, so a missing id stays null
 * until a converter unboxes it.
 */
package com.galrelia.smarthome.service.model.usermanual.response;

import com.google.gson.annotations.SerializedName;

public class FileManualData {
    @SerializedName(value = "id")
    public Integer id;
    @SerializedName(value = "fileName")
    public String fileName;
    @SerializedName(value = "createdBy")
    public String createdBy;
    @SerializedName(value = "status")
    public String status;
    @SerializedName(value = "updatedBy")
    public String updatedBy;
    @SerializedName(value = "createdTime")
    public String createdTime;
    @SerializedName(value = "updatedTime")
    public String updatedTime;
}

/*
 * Same fields as FileManualData, except that the name is read from the "name" key into fileName,
 * so both converters fill the same entity field.
 */
package com.galrelia.smarthome.service.model.usermanual.response;

import com.google.gson.annotations.SerializedName;

public class FileManualDataWithImage {
    @SerializedName(value = "id")
    public Integer id;
    @SerializedName(value = "name")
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

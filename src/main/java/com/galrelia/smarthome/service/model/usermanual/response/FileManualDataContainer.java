/*
 * Gson target pairing a manual's metadata under "userManual" with its image URLs under
 * "imageUrls"; either may be null.
 */
package com.galrelia.smarthome.service.model.usermanual.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileManualDataContainer {
    @SerializedName(value = "userManual")
    public FileManualDataWithImage fileManualDataWithImage;

    @SerializedName(value = "imageUrls")
    public List<String> mListImage;
}

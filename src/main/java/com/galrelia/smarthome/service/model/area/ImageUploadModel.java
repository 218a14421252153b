package com.galrelia.smarthome.service.model.area;

/**
 * Where an uploaded image is stored on the server.
 */
public class ImageUploadModel {
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
